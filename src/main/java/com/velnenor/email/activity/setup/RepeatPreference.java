package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.AbsSavedState;
import android.support.v7.preference.ListPreference;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.velnenor.email.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * UX element to allow users to select which days of week they want the action (eg. alarm) to occur (can be on
 * multiple days of the week).
 */
public class RepeatPreference extends ListPreference implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {
    /**
     * The state for where the user selects which days they want to repeat.
     */
    static final class DaysOfWeek {
        /**
         * Committed selection. Bit 0 is Monday up to bit 6 for Sunday, matching calendarDays and
         * the dialog entry order; 0x7F means every day.
         */
        private int days;
        /**
         * Selection being edited in the open dialog. It becomes days only on commit().
         */
        private int pendingDays;
        private boolean[] checked = new boolean[0];
        /**
         * Maps a bit index to its Calendar day constant, Monday first.
         */
        private static int[] calendarDays = new int[] {
                Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
        };

        /**
         * {@link DaysOfWeek} constructor.
         *
         * @param days The bitmask of the days of week to repeat on.
         */
        DaysOfWeek(int days) {
            this.days = days;
        }

        /**
         * Checks if sent in day was activated for this.
         *
         * @param day Day of week to check.
         * @return true if it was check, false otherwise.
         */
        private boolean isDaySet(int day) {
            return (days & (1 << day)) > 0;
        }

        /**
         * Returns the number of days from c's date to the next selected day. This is 0 when c's
         * own day is selected and -1 when no day is selected.
         */
        public int daysUntilNext(Calendar c) {
            if (this.days == 0) {
                return -1;
            }

            // Converts Calendar's Sunday=1..Saturday=7 to this class's Monday=0..Sunday=6 index.
            // Monday (2) gives 0, and Sunday (1) gives 6.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;

            for (int i = 0; i < 7; i++) {
                int day = (today + i) % 7;
                if (isDaySet(day)) {
                    return i;
                }
            }
            // Reached only when days has bits set but none of bits 0 to 6.
            return 7;
        }

        /**
         * Returns String that represents given day combination
         *
         * @param context Context for getting static strings.
         * @param allString True if an empty combination should return the "never" string.
         * @return Returns combination of days in string format.
         */
        public String describe(Context context, boolean allString) {
            StringBuilder ret = new StringBuilder();

            // no days
            if (this.days == 0) {
                if (allString) {
                    return context.getString(R.string.eas_email_pick_time_repeat_days_never_txt);
                } else {
                    return "";
                }
            }

            // every day
            if (this.days == 0x7F) {
                return context.getString(R.string.eas_email_pick_time_repeat_days_every_day_txt);
            }

            // count selected days
            int dayCount = 0;
            // Counts set bits; for example 0b0010101 (Mon, Wed, Fri) gives 3.
            int metaDays = this.days;
            while (metaDays > 0) {
                if ((metaDays & 1) == 1 ) {
                    dayCount += 1;
                }
                metaDays >>= 1;
            }

            // get the day strings we're going to use
            DateFormatSymbols dfs = new DateFormatSymbols();
            // Several days use short names and a single day uses the full name; both arrays are
            // indexed by Calendar day constants. For example, 0b0000101 gives "Mon, Wed" in an
            // English locale.
            String[] dayList =
                    (dayCount > 1) ? dfs.getShortWeekdays() : dfs.getWeekdays();

            // selected days
            for (int i = 0; i < 7; i++) {
                if ((this.days & (1 << i)) != 0) {
                    ret.append(dayList[calendarDays[i]]);
                    dayCount -= 1;
                    // dayCount counts down the days still to print, so no separator follows the
                    // last one.
                    if (dayCount > 0) {
                        ret.append(", ");
                    }
                }
            }
            return ret.toString();
        }

        public int getDays() {
            return days;
        }

        public void setDay(int day, boolean set) {
            // Changes the committed days directly, bypassing pendingDays.
            this.days = set ? (days | (1 << day)) : (days & ~(1 << day));
        }

        public void commit() {
            // Replaces days entirely, so a reopened dialog starts from the committed value.
            this.days = this.pendingDays;
        }

        public void setPendingDay(int day, boolean set) {
            this.pendingDays = set ? (pendingDays | (1 << day)) : (pendingDays & ~(1 << day));
        }

        /**
         * Copies given {@link DaysOfWeek} contents to this.
         *
         * @param value {@link DaysOfWeek} set.
         */
        public void copyFrom(DaysOfWeek value) {
            // Only the committed days are copied. pendingDays is reset when the dialog next opens.
            this.days = value.days;
        }

        /**
         * Called when the dialog opens. Pending edits restart from the committed days, so changes
         * from a cancelled dialog are dropped.
         */
        public boolean[] getCheckedFromDays() {
            // update pending days and checked
            this.pendingDays = this.days;
            this.checked = new boolean[7];
            for (int i = 0; i < 7; i++) {
                this.checked[i] = isDaySet(i);
            }
            return this.checked;
        }

        /**
         * Used when restoring an open dialog, so the in-progress selection is shown rather than
         * the committed one.
         */
        public boolean[] getPendingChecked() {
            this.checked = new boolean[7];
            for (int i = 0; i < 7; i++) {
                this.checked[i] = (this.pendingDays & (1 << i)) > 0;
            }
            return this.checked;
        }

        public void setCheckedDays(boolean[] checked) {
            this.checked = checked;
        }
    }

    private Context mContext;
    /**
     * Starts with no days selected until setDaysOfWeek is called.
     */
    private DaysOfWeek mNewDaysOfWeek = new DaysOfWeek(0);
    /**
     * True while the multi-choice dialog is open. It is saved so the dialog can be reopened after
     * recreation.
     */
    private boolean mIsMultiChoiceDialogShown = false;
    /**
     * The multi-choice dialog currently shown, if any.
     */
    private AlertDialog mMultiChoiceDialog;

    /**
     * Default {@link RepeatPreference} constructor.
     *
     * @param context {@link Context} containing strings needed for render.
     * */
    public RepeatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Indexed by Calendar constants, which start at SUNDAY = 1, so index 0 is a blank filler.
        String[] daysShort = new String[] {"",
                DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_LONG),
                DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_LONG),
                DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_LONG),
                DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_LONG),
                DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_LONG),
                DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_LONG),
                DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_LONG),
        };

        // Reordered Monday first so the entry index equals the DaysOfWeek bit index.
        String[] days = new String[] {
                daysShort[Calendar.MONDAY],
                daysShort[Calendar.TUESDAY],
                daysShort[Calendar.WEDNESDAY],
                daysShort[Calendar.THURSDAY],
                daysShort[Calendar.FRIDAY],
                daysShort[Calendar.SATURDAY],
                daysShort[Calendar.SUNDAY]
        };

        this.setEntries(days);
        // Values equal the display names; the selection itself is tracked in DaysOfWeek.
        this.setEntryValues(days);
    }

    private void showMultiChoiceDialog(final boolean[] checkedItems) {
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        adb.setTitle(this.getTitle());
        // Only the pending days change until the positive button is pressed
        adb.setMultiChoiceItems(this.getEntries(), checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mNewDaysOfWeek.setPendingDay(which, isChecked);
                    }
                });
        adb.setPositiveButton(this.getPositiveButtonText(), this);
        // Cancel only dismisses. pendingDays stays uncommitted and is reset on the next open.
        adb.setNegativeButton(this.getNegativeButtonText(), null);
        adb.setOnDismissListener(this);
        mMultiChoiceDialog = adb.show();
        mIsMultiChoiceDialogShown = true;
    }

    @Override
    public void onDetached() {
        super.onDetached();
        if (mMultiChoiceDialog != null) {
            mMultiChoiceDialog.dismiss();
            mMultiChoiceDialog = null;
        }
    }

    /**
     *
     * @param hourOfDay Hour of the day.
     * @param minute Minute in given hour.
     * @return Calendar object for given data
     */
    public Calendar calculateAlarm(int hourOfDay, int minute, DaysOfWeek doWeek) {
        // Returns the next hourOfDay:minute on a selected day, or the next such time on any day
        // when none are selected.
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());

        // Find the current time
        int currentTimeHours = currentTime.get(Calendar.HOUR_OF_DAY);
        int currentTimeMinutes = currentTime.get(Calendar.MINUTE);

        // the requested time has already passed today
        boolean useCurrentTimeDefault = (hourOfDay < currentTimeHours)
                || (hourOfDay == currentTimeHours && minute <= currentTimeMinutes);

        // A time in the current minute counts as passed, so the result is always later than now.
        if (useCurrentTimeDefault) {
            // set alarm to next day
            currentTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        // set configured hour and minute
        currentTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);

        // get the number of days until next
        int day = doWeek.daysUntilNext(currentTime);
        // Counted from the already adjusted day. Example: on Tuesday at 10:00, asking for 09:00
        // with only Monday set moves to Wednesday (index 2), and i = 5 lands on Monday. Results of
        // -1 and 0 leave the date as is.
        if (day > 0) {
            currentTime.add(Calendar.DAY_OF_WEEK, day);
        }

        return currentTime;
    }

    /**
     * Gets selected days from this to be used elsewhere.
     *
     * @return Returns set stored inside this.
     */
    public DaysOfWeek getDaysOfWeek() {
        return mNewDaysOfWeek;
    }

    @Override
    protected void onClick() {
        showMultiChoiceDialog(mNewDaysOfWeek.getCheckedFromDays());
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        mIsMultiChoiceDialogShown = false;
        mNewDaysOfWeek.commit();
        // Listeners receive the DaysOfWeek object itself.
        this.callChangeListener(mNewDaysOfWeek);
        setSummary(mNewDaysOfWeek.describe(getContext(), true));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mIsMultiChoiceDialogShown = false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state type holds only the superclass state and is passed through unchanged.
        if ((state == null) || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Only pendingDays is restored; the committed days come from setDaysOfWeek.
        mNewDaysOfWeek.pendingDays = myState.daysOfWeek;
        mIsMultiChoiceDialogShown = (myState.dialogShown == 1) ? true : false;
        if (mIsMultiChoiceDialogShown) {
            showMultiChoiceDialog(mNewDaysOfWeek.getPendingChecked());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.daysOfWeek = mNewDaysOfWeek.pendingDays;
        myState.dialogShown = mIsMultiChoiceDialogShown ? 1 : 0;
        return myState;
    }

    /**
     * Can be called programatically to set the days of week you want to repeat on.
     *
     * @param doWeek The days to repeat on. No days will be considered non-repeating. see
     * {@link RepeatPreference.DaysOfWeek}.
     */
    public void setDaysOfWeek(DaysOfWeek doWeek) {
        mNewDaysOfWeek.copyFrom(doWeek);
        this.setSummary(doWeek.describe(getContext(), true));
    }

    /**
     * Object to save information needed on when state of preference changes.
     */
    public static class SavedState extends AbsSavedState {
        int daysOfWeek;
        int dialogShown;

        public SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            // Fields are read in the same order writeToParcel writes them.
            this.daysOfWeek = source.readInt();
            this.dialogShown = source.readInt();
        }

        /**
         * Constructor called from onSaveInstanceState().
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.daysOfWeek);
            dest.writeInt(this.dialogShown);
        }

        /**
         * A ClassLoaderCreator, so the framework can pass the class loader needed for the
         * superclass state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source, getClass().getClassLoader());
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
