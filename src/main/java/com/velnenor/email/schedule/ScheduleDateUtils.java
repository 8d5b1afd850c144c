package com.velnenor.email.schedule;

import android.content.res.Resources;

import com.velnenor.email.R;

import java.util.Calendar;

/**
 * ScheduleDateUtils is a class created to help you set and compare date for scheduling.
 */
public class ScheduleDateUtils {

    /**
     * Sets the {@link Calendar} to the first week day in the week given by the
     * {@link Calendar#add(int, int)} method. This means also that current week day
     * will be iterate.
     * @param resources Resources for getting values
     * @param calendar Calendar to be set to the first day of the week.
     */
    public static void setToFirstDayOfWeek(Resources resources, Calendar calendar) {
        int firstDayOfWeek = resources.getInteger(R.integer.first_day_of_week);
        // Always advances at least one day, so a calendar already on the first day moves a full
        // week ahead. The resource must hold a Calendar.DAY_OF_WEEK value (1 to 7), otherwise the
        // loop never ends.
        do {
            calendar.add(Calendar.DATE, 1);
        } while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek);
    }

    /**
     * Function to tell if {@link Calendar} date is weekend day or not
     * @param calendar Calendar to be checked, time of the day is ignored.
     * @param resources Resources for getting the weekend values
     * @return True if calendar date is weekend day
     */
    public static boolean isWeekendDay(Calendar calendar, Resources resources) {
        int[] weekendDays = resources.getIntArray(R.array.weekend_days_in_week);
        // An empty array means no day counts as a weekend day.
        for (int i = 0; i < weekendDays.length; i++) {
            if (calendar.get(Calendar.DAY_OF_WEEK) == weekendDays[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Function to tell if two {@link Calendar} date are same date or not
     * @param one Calendar to be checked
     * @param two The other Calendar to be checked
     * @return True if one and two are same date
     */
    public static boolean isSameDay(Calendar one, Calendar two) {
        // ERA is compared too, since the same YEAR and DAY_OF_YEAR repeat across eras.
        return one.get(Calendar.ERA) == two.get(Calendar.ERA) &&
                one.get(Calendar.YEAR) == two.get(Calendar.YEAR) &&
                one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Sets the {@link Calendar} to the weekend day. The first day of
     * the weekend will be used if there are more than one.
     * @param resources Resources for getting values
     * @param calendar Calendar to be set to the weekend day.
     */
    public static void setToWeekendDay(Resources resources, Calendar calendar) {
        int[] weekendDays = resources.getIntArray(R.array.weekend_days_in_week);
        // An empty array throws here. Setting DAY_OF_WEEK keeps the calendar's current week, so
        // the date may move backward.
        calendar.set(Calendar.DAY_OF_WEEK, weekendDays[0]);
    }

}
