/*
 * Builds the quick send-time suggestions for the schedule dialog and its default custom time.
 * proposeTimes wraps the given date in a Calendar and hands it to addProposedTimes. That method
 * derives each candidate from clones of the calendar and adds later today, tomorrow, weekend and
 * next week, in that order, skipping those that would coincide with an earlier one. getDefaultTime
 * separately rounds up to the next whole hour.
 */
package com.velnenor.email.schedule.dialog;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.collect.ImmutableList;
import com.velnenor.email.R;
import com.velnenor.email.schedule.ScheduleDateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DefaultScheduleTimeStrategy implements ScheduleTimeStrategy {
    private final Context context;
    private final Resources resources;

    public DefaultScheduleTimeStrategy(Context context) {
        this.context = context;
        this.resources = this.context.getResources();
    }

    /**
     * Mutates the passed calendar by zeroing minute and second, so every clone below starts at the
     * top of the current hour; milliseconds are left as they are.
     */
    private void addProposedTimes(ImmutableList.Builder<ProposedTimeEntry> timeList, Calendar today) {

        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        final Calendar todayInThreeHours = (Calendar)today.clone();
        todayInThreeHours.add(Calendar.HOUR_OF_DAY, 3);

        // Tomorrow at 9
        final Calendar tomorrowAtNine = (Calendar)today.clone();
        tomorrowAtNine.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowAtNine.set(Calendar.HOUR_OF_DAY, 9);

        // Weekend day at 9
        final Calendar saturdayAtNine = (Calendar)today.clone();
        ScheduleDateUtils.setToWeekendDay(resources, saturdayAtNine);
        saturdayAtNine.set(Calendar.HOUR_OF_DAY, 9);

        // First day of the next week at 9
        final Calendar nextWeekAtNine = (Calendar)today.clone();
        ScheduleDateUtils.setToFirstDayOfWeek(resources, nextWeekAtNine);
        nextWeekAtNine.set(Calendar.HOUR_OF_DAY, 9);

        // Example: at 22:15 the base is 22:00 and three hours later is 01:00 the next day, which
        // isSameDay matches with tomorrow at 9, so only Tomorrow is offered; at 20:40 the result
        // is 23:00 today and both entries are added.
        if (ScheduleDateUtils.isSameDay(todayInThreeHours, tomorrowAtNine)) {
            timeList.add(new ProposedTimeEntry.Tomorrow(context, tomorrowAtNine.getTime()));
        } else {
            timeList.add(new ProposedTimeEntry.Today(context, todayInThreeHours.getTime()));
            timeList.add(new ProposedTimeEntry.Tomorrow(context, tomorrowAtNine.getTime()));
        }

        // Day before the first day of the week, wrapping around to Saturday.
        int firstDayOfWeek = resources.getInteger(R.integer.first_day_of_week) - 1;
        // Example: a resource value of 2 gives 1 here, while a value of 1 gives 0, which is
        // replaced by Calendar.SATURDAY (7) because DAY_OF_WEEK values run from 1 to 7.
        if (firstDayOfWeek == 0) {
            firstDayOfWeek = Calendar.SATURDAY;
        }

        if (!ScheduleDateUtils.isSameDay(saturdayAtNine, tomorrowAtNine)
                && !ScheduleDateUtils.isWeekendDay(today, resources)) {
            timeList.add(new ProposedTimeEntry.Weekend(context, saturdayAtNine.getTime()));
        }

        // Next week is skipped when it coincides with the weekend suggestion or when today is the
        // day computed above.
        if (!ScheduleDateUtils.isSameDay(nextWeekAtNine, saturdayAtNine)
                && today.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            timeList.add(new ProposedTimeEntry.NextWeek(context, nextWeekAtNine.getTime()));
        }
    }

    @Override
    public List<ProposedTimeEntry> proposeTimes(Date today) {
        ImmutableList.Builder<ProposedTimeEntry> timeList = ImmutableList.builder();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        addProposedTimes(timeList, cal);

        return timeList.build();
    }

    @Override
    public Date getDefaultTime(Date today) {
        // Example: 14:37:20 plus one hour is 15:37:20, then minute and second are zeroed to give
        // 15:00:00.
        final Calendar plusOneHour = Calendar.getInstance();
        plusOneHour.setTime(today);
        plusOneHour.add(Calendar.HOUR, 1);
        plusOneHour.set(Calendar.MINUTE, 0);
        plusOneHour.set(Calendar.SECOND, 0);

        return plusOneHour.getTime();
    }
}
