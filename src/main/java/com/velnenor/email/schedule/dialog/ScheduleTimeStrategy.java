/*
 * Defines how schedule suggestions are produced and displayed. An implementation returns a list of
 * proposed times and a default custom time for a reference date. Each ProposedTimeEntry turns its
 * date into the label, icon, formatted time and millisecond value shown by ScheduleAdapter. The
 * four entry kinds differ in label and icon, and Today also shows only the time of day.
 */
package com.velnenor.email.schedule.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.text.format.DateFormat;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

interface ScheduleTimeStrategy {

    abstract class ProposedTimeEntry {

        protected final Date time;
        protected final SimpleDateFormat timeFormat;
        protected final SimpleDateFormat dayFormat;
        protected final SimpleDateFormat dayTimeFormat;
        protected final Resources resources;

        /**
         * Private, so only the nested entry classes can extend this type. Each entry builds its
         * own formats from the device's 24-hour setting, for example HH:mm versus h:mm a, passed
         * through Utilities.getBestDatePattern.
         */
        @SuppressLint("SimpleDateFormat")
        private ProposedTimeEntry(Context context, Date date) {
            this.time = date;

            boolean is24HourFormat = DateFormat.is24HourFormat(context);

            timeFormat = new SimpleDateFormat(Utilities
                    .getBestDatePattern(is24HourFormat ? "HH:mm" : "h:mm a"));
            dayFormat = new SimpleDateFormat(Utilities.getBestDatePattern("EEE "));
            dayTimeFormat = new SimpleDateFormat(Utilities
                    .getBestDatePattern("EEE " + (is24HourFormat ? "HH:mm" : "h:mm a")));

            this.resources = context.getResources();
        }

        /**
         * Snapshots all display values at once; ScheduleAdapter calls this for every entry in its
         * constructor.
         */
        public ScheduleAdapter.ProposedTimeEntryVM toViewModel() {
            return new ScheduleAdapter.ProposedTimeEntryVM(getIconRes(), getLabel(), getTimeText(),
                    getTimeMillis());
        }

        protected abstract String getLabel();

        @DrawableRes
        protected abstract int getIconRes();

        /**
         * The default text combines weekday and time, as used by Tomorrow, Weekend and NextWeek.
         */
        protected String getTimeText() {
            return dayTimeFormat.format(this.time);
        }

        /**
         * Final, so every kind reports the stored instant that is passed on when its row is
         * picked.
         */
        public final long getTimeMillis() {
            return this.time.getTime();
        }

        public static final class Today extends ProposedTimeEntry {

            public Today(Context context, Date date) {
                super(context, date);
            }

            @Override
            protected String getLabel() {
                return resources.getString(R.string.schedule_later_today);
            }

            @Override
            protected int getIconRes() {
                return R.drawable.ic_schedule_today;
            }

            @Override
            protected String getTimeText() {
                // The weekday is left out here, leaving only the preposition string followed by
                // the time.
                return resources.getString(R.string.schedule_at_preposition) + " " +
                        timeFormat.format(time);
            }
        }

        public static final class Tomorrow extends ProposedTimeEntry {

            public Tomorrow(Context context, Date date) {
                super(context, date);
            }

            @Override
            protected String getLabel() {
                return resources.getString(R.string.schedule_tomorrow);
            }

            @Override
            protected int getIconRes() {
                return R.drawable.ic_schedule_tomorrow;
            }
        }

        public static final class Weekend extends ProposedTimeEntry {

            public Weekend(Context context, Date date) {
                super(context, date);
            }

            @Override
            protected String getLabel() {
                return resources.getString(R.string.schedule_this_weekend);
            }

            @Override
            protected int getIconRes() {
                return R.drawable.ic_schedule_weekend;
            }
        }

        public static final class NextWeek extends ProposedTimeEntry {

            public NextWeek(Context context, Date date) {
                super(context, date);
            }

            @Override
            protected final String getLabel() {
                return resources.getString(R.string.schedule_next_week);
            }

            @Override
            protected final int getIconRes() {
                return R.drawable.ic_schedule_next_week;
            }
        }
    }

    /**
     * Implementations decide which kinds appear and in what order; DefaultScheduleTimeStrategy
     * returns an immutable list.
     */
    List<ProposedTimeEntry> proposeTimes(Date referenceTime);

    /**
     * Starting value for the custom date and time pane in ScheduleDialog.
     */
    Date getDefaultTime(Date referenceTime);
}
