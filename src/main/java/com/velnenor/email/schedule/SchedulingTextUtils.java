package com.velnenor.email.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Helper methods for scheduling string translations.
 */

public class SchedulingTextUtils {

    /**
     * The type of the scheduling.
     */
    private enum SchedulingType {
        /**
         * The first three follow the boundary order as scan index 0, 1 and 2. MULTIPLE is never
         * produced by the scan.
         */
        TODAY,
        TOMORROW,
        FUTURE,
        MULTIPLE,
    }

    private SchedulingTextUtils() {}

    // Holds all boundary dates for schedule sections. Recalculated on every call.
    private static long[] boundaries;

    private static long getMidnightOffsetMillis(int offset, int field) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(field, offset);
        return c.getTimeInMillis();
    }

    private static SchedulingType getSchedulingType(long time, int numberOfScheduledMessages) {
        // Use multiple type if there is more than one message
        if (numberOfScheduledMessages > 1) {
            return SchedulingType.MULTIPLE;
        }

        // Recomputed on each call so the labels follow the current date.
        initBoundaries();
        int i;
        // A time exactly at a boundary keeps the earlier type. At 15:00 on day D the boundaries
        // are D+1 00:00 and D+2 00:00, so D+1 09:00 gives TOMORROW and D+3 gives FUTURE.
        for (i = 0; i < boundaries.length && time > boundaries[i]; i++) {
            // Todo: Use binary search instead of linear one.
        }
        return SchedulingType.values()[i]; // Returns the exact item in the enum/array
    }

    /**
     * Gets correctly formatted text when user selected on scheduling send time
     * @param context Application context
     * @param time Timestamp of when the item is scheduled
     */
    public static String getScheduledText(Context context, long time) {
        return getScheduledText(context, time, 1); // Normal single message.
    }

    /**
     * Gets correctly formatted text when user selected on scheduling send time
     * @param context Application context
     * @param time Timestamp of when the item is scheduled
     * @param numberofMessages The number of messages that are scheduled when this text applies.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getScheduledText(Context context, long time, int numberofMessages) {

        SchedulingType type = getSchedulingType(time, numberofMessages);
        String pattern = DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
        SimpleDateFormat timePattern = new SimpleDateFormat(Utilities.getBestDatePattern(pattern));
        // DateFormat.format accepts a Number as epoch millis, so the long is formatted without
        // building a Date.
        String timeText = timePattern.format(time);
        String res;

        switch (type) {
            case TODAY:
                res = context.getString(R.string.undo_snack_bar_scheduled_for_today, timeText);
                break;
            case TOMORROW:
                res = context.getString(R.string.undo_snack_bar_scheduled_for_tomorrow, timeText);
                break;
            case FUTURE:
                String datePattern = Utilities.getBestDatePattern("EEE, MMM d");
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                String dateText = sdf.format(time);
                res = context.getString(R.string.undo_snack_bar_scheduled_for, dateText, timeText);
                break;
            case MULTIPLE:
                // The count is passed twice: once to pick the plural form, once as the format
                // argument.
                res = context.getResources().getQuantityString(
                        R.plurals.undo_snack_bar_number_of_scheduled, numberofMessages,
                        numberofMessages);
                break;
            default:
                throw new IllegalStateException("Unresolvable scheduling type: " + type);
        }

        return res;
    }

    /**
     * Gets correctly formatted plural text when user selected on scheduling send time.
     * @param context Application context.
     * @param messageIds The id's of the messages that are scheduled.
     */
    public static String getUnscheduledText(Context context, long[] messageIds) {
        // A null array throws; an empty one passes a count of 0.
        return context.getResources().getQuantityString(
                R.plurals.undo_snack_bar_number_of_unscheduled, messageIds.length,
                messageIds.length);
    }

    private static void initBoundaries() {
        boundaries = new long[]{
                getMidnightOffsetMillis(1, Calendar.DAY_OF_YEAR),
                getMidnightOffsetMillis(2, Calendar.DAY_OF_YEAR),
        };
    }
}
