package com.velnenor.email.activity;

import java.util.Calendar;

/**
 * A helper class for creating date boundaries from today and before.
 */
public class CalendarHolder {

    private long[] dayBoundaries;

    /**
     * Instantiates a new Calendar holder.
     */
    public CalendarHolder() {
        initBoundaries();
    }

    /**
     * Returns local midnight today, shifted by days units of field. Example: (-1, WEEK_OF_YEAR)
     * gives midnight seven days ago.
     */
    private long dayStartMillis(final int days, final int field) {
        Calendar backBoundary = createCalendar();
        backBoundary.set(Calendar.HOUR_OF_DAY, 0);
        backBoundary.set(Calendar.MINUTE, 0);
        backBoundary.set(Calendar.SECOND, 0);
        backBoundary.set(Calendar.MILLISECOND, 0);

        backBoundary.add(field, days);
        return backBoundary.getTimeInMillis();
    }

    private void initBoundaries() {
        // Ordered newest to oldest, and bucketIndex depends on that order. The values are computed
        // once at construction, so they do not move when the day changes.
        dayBoundaries = new long[]{
            dayStartMillis(0, Calendar.DAY_OF_YEAR),
        dayStartMillis(-1, Calendar.DAY_OF_YEAR),
        dayStartMillis(-2, Calendar.DAY_OF_YEAR),
        dayStartMillis(-3, Calendar.DAY_OF_YEAR),
        dayStartMillis(-4, Calendar.DAY_OF_YEAR),
        dayStartMillis(-5, Calendar.DAY_OF_YEAR),
        dayStartMillis(-6, Calendar.DAY_OF_YEAR),
        dayStartMillis(-1, Calendar.WEEK_OF_YEAR),
        dayStartMillis(-2, Calendar.WEEK_OF_YEAR),
        dayStartMillis(-3, Calendar.WEEK_OF_YEAR),
        dayStartMillis(-1, Calendar.MONTH)
        };
    }

    /**
     * Gets the index of the first boundary that the timestamp is not before.
     *
     * @param timestamp the timestamp
     * @return the index
     */
    public int bucketIndex(final long timestamp) {
        // Gives 0 for today or later and 1 for yesterday. It returns dayBoundaries.length (11) for
        // anything before one month ago.
        int index = 0;
        while (index < dayBoundaries.length && timestamp < dayBoundaries[index]) {
            index ++;
        }
        return index;
    }

    /**
     * Creates the calendar the boundaries are computed from.
     *
     * @return the calendar
     */
    protected Calendar createCalendar() {
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialized.
        return Calendar.getInstance();
    }
}
