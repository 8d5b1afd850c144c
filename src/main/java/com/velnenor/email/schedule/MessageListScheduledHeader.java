package com.velnenor.email.schedule;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.mail.log.Elog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds information and logic about what headers should be shown in the message list.
 */
public class MessageListScheduledHeader {

    /**
     * Types of headers used in the message list.
     */
    public enum Type {
        TODAY,
        TOMORROW,
        THIS_WEEK,
        NEXT_WEEK,
        LATER,
    }

    // Holds all boundary dates for schedule sections. Recalculated on every lookup.
    private static long[] boundaries;

    /**
     * Returns the first day of the end week as a long value.
     */
    @VisibleForTesting
    public static long getEndOfWeek() {
        int daysUntilEndOfWeek = getDaysUntilWeekEnd();
        return getMidnightOffsetMillis(daysUntilEndOfWeek, Calendar.DAY_OF_YEAR);
    }

    /**
     * Truncates the current local time to midnight and then adds offset units of field, so offset
     * 1 with DAY_OF_YEAR gives the start of tomorrow.
     */
    private static long getMidnightOffsetMillis(int offset, int field) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(field, offset);
        return c.getTimeInMillis();
    }

    /**
     * Gets the appropriate header for the supplied date.
     * @param time The time stamp to decide the header for.
     * @return The matching header type.
     */
    public static Type getTypeForTime(long time) {
        // Type order must match the boundary order: the index runs 0 to 4, and one past the last
        // boundary means LATER.
        return Type.values()[findBucketIndex(time)];
    }

    private static int findBucketIndex(long time) {
        initBoundaries();
        int i;
        // A time exactly on a boundary stays in the earlier bucket, so the midnight that starts
        // tomorrow still counts as TODAY.
        for (i = 0; i < boundaries.length && time > boundaries[i]; i++) {
            // Todo: Use binary search instead of linear one.
        }
        return i;
    }

    private static void initBoundaries() {
        boundaries = new long[]{
                getMidnightOffsetMillis(1, Calendar.DAY_OF_YEAR),
                getMidnightOffsetMillis(2, Calendar.DAY_OF_YEAR),
                getEndOfWeek(),
                getEndOfNextWeek(),
        };
        if (Elog.isDebugBuild()) {
            for (long line : boundaries) {
                Elog.logInfo(MessageListScheduledHeader.class, new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.", Locale.getDefault()).format(
                        new Date(line - 100)));
            }
        }
    }

    private static int getDaysUntilWeekEnd() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();

        Elog.logInfo(MessageListScheduledHeader.class, "day: " + day
                + " first: " + firstDayOfWeek);
        // With Monday (2) as first day and Wednesday (4) today, 7 - 2 = 5 days to next Monday; on
        // Sunday (1) the result 8 is reduced to 1. The result is always 1 to 7.
        int daysUntilEndOfWeek = 7 - (day - firstDayOfWeek);
        if (firstDayOfWeek > day) {
            daysUntilEndOfWeek -= 7;
        }

        return daysUntilEndOfWeek;
    }

    private static long getEndOfNextWeek() {
        int daysUntilEndOfWeek = getDaysUntilWeekEnd();
        return getMidnightOffsetMillis(daysUntilEndOfWeek + 7, Calendar.DAY_OF_YEAR);
    }
}
