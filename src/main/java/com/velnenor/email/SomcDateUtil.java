package com.velnenor.email;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.common.annotations.VisibleForTesting;

import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SomcDateUtil Class provides functionality to express date and time
 * in a more user-friendly fashion.
 */
public class SomcDateUtil {
    /**
     * Shared by all instances. The key does not hold the locale or flags, so strings survive
     * locale changes until clearCache is called.
     */
    private static final ConcurrentHashMap<Integer, String> cache =
            new ConcurrentHashMap<Integer, String>();

    private final Context context;

    /**
     * Reused on every call, so one instance must not be used from several threads at once.
     */
    private final GregorianCalendar nowCalendar = new GregorianCalendar();
    private final GregorianCalendar thenCalendar = new GregorianCalendar();
    private final StringBuilder builder = new StringBuilder(50);
    private final Formatter formatter = new Formatter(builder, Locale.getDefault());

    /**
     * Constructs a new instance.
     * @param context The util context.
     */
    public SomcDateUtil(final Context context) {
        this.context = context;
    }

    /**
     * Clear the date caching.
     */
    public static void clearCache() {
        cache.clear();
    }


    /**
     * Formats date/time to show in list.
     * @param when A time value in milliseconds
     * @return Formatted date/time
     */
    public String formatDate(final long when) {
        return formatRelative(when, System.currentTimeMillis());
    }

    /**
     * Formats a date or a time according to the local conventions,
     * caching the formatted strings.
     * @param then A time value in milliseconds
     * @param now Relative time
     * @return A string to describe the date.
     */
    @VisibleForTesting
    String formatRelative(final long then, final long now) {
        long durationMillis = Math.abs(now - then);
        nowCalendar.setTimeInMillis(now);
        thenCalendar.setTimeInMillis(then);

        int flags = DateUtils.FORMAT_SHOW_TIME;
        int timeStamp;

        // Under 24 hours apart with the same weekday means the same calendar day.
        if (durationMillis < DateUtils.DAY_IN_MILLIS && nowCalendar.get(Calendar.DAY_OF_WEEK)
                == thenCalendar.get(Calendar.DAY_OF_WEEK)) {
            // The display date is within the same day. Only time is required,
            // cached by the minute of the day.
            timeStamp = (int) (then % DateUtils.DAY_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS)
                    | 0x8000000;
        } else if (nowCalendar.get(Calendar.YEAR) != thenCalendar.get(Calendar.YEAR)) {
            // The display date is in a different year. Show the date with the year too
            int yearDiff = nowCalendar.get(Calendar.YEAR) - thenCalendar.get(Calendar.YEAR);
            flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR;
            // Tagged with bit 0x40000000 so it cannot clash with this-year keys 1..366. For
            // example, day 45 of last year gives 0x40000000 | (45 + 366) = 0x40000000 | 411. A
            // future year makes yearDiff negative.
            timeStamp = 0x40000000 | (thenCalendar.get(Calendar.DAY_OF_YEAR) + yearDiff * 366);
        } else {
            // The display date is in this year. Show the month and day.
            flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
            timeStamp = thenCalendar.get(Calendar.DAY_OF_YEAR);
        }
        // Start and end are equal, so formatDateRange renders one instant.
        return getResult(then, then, flags, timeStamp);
    }

    /**
     * Gets the result,
     * first check in cache,
     * if not, get it.
     * @param startDate - start of the range in milliseconds.
     * @param endDate - end of the range in milliseconds.
     * @param flags - formatting flags.
     * @param timeStamp - cache key.
     * @return resultant string.
     */
    private String getResult(
            final long startDate,
            final long endDate,
            final int flags,
            final int timeStamp) {
        String result = cache.get(timeStamp);
        if (result == null) {
            // The formatter writes into builder, so it must be emptied before each use.
            builder.setLength(0);
            DateUtils.formatDateRange(context, formatter, startDate, endDate, flags, null);
            result = builder.toString();

            // A concurrent miss may format twice; both threads store the same string.
            cache.put(timeStamp, result);
        }
        return result;
    }
}
