package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Pair;
import android.widget.Switch;
import android.widget.TimePicker;

import com.sonyericsson.email.utils.AccountProvider;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.customization.AccountData;
import com.velnenor.email.R;
import com.velnenor.email.activity.TimePickerDialogFragment;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.service.EmailBroadcastProcessor;
import com.velnenor.email.utils.BaseWeakTask;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.mail.log.Elog;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Class which controls the account check frequency options.
 * Extends PreferenceFragmentCompat to display preferences.
 */
public class AccountCheckFrequencyFragment extends PreferenceFragmentCompat
        implements TimePickerDialog.OnTimeSetListener,
        PeakTimePreferenceCategory.PeakTimePreferenceSwitchCallback {

    /**
     * LOGTAG
     */
    public static final String TAG = "AccountCheckFrequencyFragment";

    /** Frequency preference for off peak time */
    private ListPreference offPeakTimeFrequency;
    /** Frequency preference for peak time */
    private ListPreference peakTimeFrequency;
    /** Preference for the peak time starting hour */
    private Preference peakStartPreference;
    /** Preference for the peak time ending hour */
    private Preference peakEndPreference;
    /** Preference for the peak time weekdays */
    private RepeatPreference repeatDaysPreference;
    /** Preference for the peak time category */
    private PeakTimePreferenceCategory peakTimeCategory;

    private long accountId;
    private long peakStartMillis;
    private long peakEndMillis;
    private boolean peakTimeEnabled;
    private int daysOfWeekMask;
    private boolean masterAutoSync;
    private boolean accountAutoSync;
    private android.accounts.Account syncAccount;
    private Context context;
    private com.velnenor.emailcommon.provider.Account account;
    private boolean pickingStartTime;
    private int pickerHour;
    private int pickerMinute;

    private int startHour;
    private int endHour;

    /** Whether settings have been modified and need to be saved */
    private boolean settingsChanged = false;

    /**
     * Indicates that the Peak time set by user is available.
     */
    public boolean loaded;

    /** An array representing the indexes of the days in the WeekDays bitmask. */
    private static int[] weekdayIndexes = {
            Calendar.MONDAY,
            Calendar.TUESDAY,
            Calendar.WEDNESDAY,
            Calendar.THURSDAY,
            Calendar.FRIDAY,
            Calendar.SATURDAY,
            Calendar.SUNDAY
    };

    /**
     * Returns bitmask representing for what days the peak time will apply.
     * @param daysOfWeek days to apply the peak time
     * @return bitmask representing for what days the peak time will apply
     */
    public static int daysToMask(String[] daysOfWeek) {
        // Each day sets bit (Calendar constant - 1), so Sunday is bit 0 and Saturday is bit 6. For
        // example, Monday and Friday give (1 << 1) | (1 << 5) = 2 + 32 = 34. An empty array gives
        // 0, a repeated day changes nothing, and any other spelling, including another case,
        // throws.
        int days = 0;
        for (String day : daysOfWeek) {
            switch (day) {
            case "Monday":
                days |= 1 << (Calendar.MONDAY - 1);
                break;
            case "Tuesday":
                days |= 1 << (Calendar.TUESDAY - 1);
                break;
            case "Wednesday":
                days |= 1 << (Calendar.WEDNESDAY - 1);
                break;
            case "Thursday":
                days |= 1 << (Calendar.THURSDAY - 1);
                break;
            case "Friday":
                days |= 1 << (Calendar.FRIDAY - 1);
                break;
            case "Saturday":
                days |= 1 << (Calendar.SATURDAY - 1);
                break;
            case "Sunday":
                days |= 1 << (Calendar.SUNDAY - 1);
                break;
            default:
                throw new IllegalArgumentException("Not a proper day: " + day);
            }
        }
        return days;
    }

    /**
     * Milliseconds since midnight. For example, 9:30 gives 9 * 3,600,000 + 30 * 60,000 =
     * 34,200,000.
     */
    private long toMillis(int hourOfDay, int minute) {
        return hourOfDay * 3600000L + minute
                * 60000L;
    }

    /**
     * Returns an instance of AccountCheckFrequencyFragment with correct arguments set.
     * @param accountId the id for the current account in the database
     * @return an instance of AccountCheckFrequencyFragment
     */
    public static AccountCheckFrequencyFragment newInstance(long accountId) {
        AccountCheckFrequencyFragment accountCheckFrequencyFragment =
                new AccountCheckFrequencyFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreatePreferences.
        args.putLong("accountId", accountId);
        accountCheckFrequencyFragment.setArguments(args);
        return accountCheckFrequencyFragment;
    }

    /**
     * This method returns the time in string format for passed alarm time
     * @param context
     * @param hour the selected hour
     * @param minute the selected minute
     * @param daysOfWeek weekdays for include for peak time
     * @return time in string format
     */
    private String formatAlarm(final Context context, int hour, int minute,
            RepeatPreference.DaysOfWeek daysOfWeek) {
        // Upper-casing with Locale.US keeps the conversion the same whatever the default locale
        // is.
        return formatTime(context,
                repeatDaysPreference.calculateAlarm(hour, minute, daysOfWeek)).toUpperCase(
                Locale.US);
    }

    /**
     * Format a Calendar instance to Time String.
     * @param context
     * @param time
     * @return time as String
     */
    private String formatTime(Context context, Calendar time) {
        String skeleton = (android.text.format.DateFormat.is24HourFormat(context)) ? "kk:mm" : "h:mm a";
        // A null time gives an empty string.
        String resultTime = (time == null) ? "" : (String) android.text.format.DateFormat.format(skeleton, time);
        return resultTime;
    }

    /**
     * Takes the list of checked days, Monday first, and returns the names of
     * the checked days.
     * @param checkedValues a state list of days
     * @return a list of checked day names
     */
    private ArrayList<String> boolsToDays(boolean[] checkedValues) {
        // Index 0 is Monday and index 6 is Sunday. Entries after index 6 are skipped, and null
        // gives an empty list.
        ArrayList<String> simulatedClicks = new ArrayList<>();
        if (checkedValues != null) {
            for (int i = 0; i < checkedValues.length; i++) {
                if (checkedValues[i]) {
                    int day = i + 1;
                    String simulatedClick = "";
                    switch (day) {
                    case 1:
                        simulatedClick = "Monday";
                        break;
                    case 2:
                        simulatedClick = "Tuesday";
                        break;
                    case 3:
                        simulatedClick = "Wednesday";
                        break;
                    case 4:
                        simulatedClick = "Thursday";
                        break;
                    case 5:
                        simulatedClick = "Friday";
                        break;
                    case 6:
                        simulatedClick = "Saturday";
                        break;
                    case 7:
                        simulatedClick = "Sunday";
                        break;
                    default:
                        continue;
                    }
                    simulatedClicks.add(simulatedClick);
                }
            }
        }
        return simulatedClicks;
    }

    /**
     * OnClick handler for popup ok button. Dismisses the given dialog.
     *
     * @param dialog The dialog to dismiss.
     * @param which Which button was pressed.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Checks that the cursor is usable and moves it before the first row.
     *
     * @param c The incoming cursor.
     * @return True if the cursor is not null, false otherwise.
     */
    private boolean isCursorUsable(Cursor c) {
        if (c == null) {
            return false;
        }
        // Moving before the first row makes the caller's moveToNext land on row 0.
        c.moveToPosition(-1);
        return true;
    }

    /**
     * Stores the new peak time days and turns off peak time if no day is selected.
     * @param preference The preference changed.
     * @param newValue The new value of preference.
     * @return <code>false</code>
     */
    private boolean onRepeatDaysChanged(Preference preference, Object newValue) {
        daysOfWeekMask = (((RepeatPreference.DaysOfWeek) newValue).getDays());
        // When no day is left, the peak switch is turned off. Returning false means the framework
        // does not store the value itself.
        if(daysOfWeekMask == 0) {
            peakTimeCategory.mSwitch.setChecked(false);
        }
        settingsChanged = true;
        return false;
    }

    /**
     * Converts a list of day names into the checked state of each weekday, Monday first.
     * @param daysList a list of days when peak time is applied
     * @return a list of checked days for peak time
     */
    private boolean[] daysToBools(ArrayList<String> daysList) {
        // The inverse of boolsToDays, with Monday at index 0. Unknown names are ignored and
        // repeats change nothing.
        boolean[] checkedDays = new boolean[7];
        for (int i = 0; i < daysList.size(); ++i) {
            String day = daysList.get(i);
            if ("Monday".equals(day)) {
                checkedDays[0] = true;
            } else if ("Tuesday".equals(day)) {
                checkedDays[1] = true;
            } else if ("Wednesday".equals(day)) {
                checkedDays[2] = true;
            } else if ("Thursday".equals(day)) {
                checkedDays[3] = true;
            } else if ("Friday".equals(day)) {
                checkedDays[4] = true;
            } else if ("Saturday".equals(day)) {
                checkedDays[5] = true;
            } else if ("Sunday".equals(day)) {
                checkedDays[6] = true;
            }
        }
        return checkedDays;
    }

    /**
     * Shortens the week day names to short string and it adds a comma between each day.
     * @param days list of selected days
     * @return a shortened list of selected days
     */
    private String formatDaysSummary(ArrayList<String> days) {
        StringBuilder result = new StringBuilder();
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();

        String[] weekDays;
        // Several days use short names and a single day uses the full name, taken from the default
        // locale.
        if (days.size() > 1){
            weekDays = dateFormatSymbols.getShortWeekdays();
        } else {
            weekDays = dateFormatSymbols.getWeekdays();
        }

        String day;
        for (int i = 0; i < days.size(); i++) {
            String s = days.get(i);
            if ("Monday".equals(s)) {
                day = weekDays[weekdayIndexes[0]];
            } else if ("Tuesday".equals(s)) {
                day = weekDays[weekdayIndexes[1]];
            } else if ("Wednesday".equals(s)) {
                day = weekDays[weekdayIndexes[2]];
            } else if ("Thursday".equals(s)) {
                day = weekDays[weekdayIndexes[3]];
            } else if ("Friday".equals(s)) {
                day = weekDays[weekdayIndexes[4]];
            } else if ("Saturday".equals(s)) {
                day = weekDays[weekdayIndexes[5]];
            } else if ("Sunday".equals(s)) {
                day = weekDays[weekdayIndexes[6]];
            } else {
                continue;
            }
            result.append(day).append(", ");
        }

        // Removes the trailing ", ". For example, Monday and Friday in English give "Mon, Fri".
        // Unknown names are skipped, and an empty list gives "".
        return (result.length() > 0) ? result.substring(0, result.lastIndexOf(",")).toString() : "";
    }

    private void showTimePicker(long millis) {
        FragmentManager fm = getFragmentManager();
        TimePickerDialogFragment dialogFragment =
                (TimePickerDialogFragment) fm.findFragmentByTag("TimePickerDialogFrag");
        // Any open picker with the same tag is dismissed first, so only one is shown.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        int title = pickingStartTime ? R.string.eas_email_settings_set_peak_time_start_dialog_title_txt
                : R.string.eas_email_settings_peak_time_set_end_dialog_title_txt;
        // A positive value opens the picker at that time. Zero or a negative value opens it at the
        // last picked hour and minute.
        dialogFragment = TimePickerDialogFragment.newInstance(this, millis > 0 ? millisToHour(millis) : pickerHour,
                millis > 0 ? millisToMinute(millis) : pickerMinute,
                android.text.format.DateFormat.is24HourFormat(getActivity()), title);

        dialogFragment.show(getFragmentManager(), "TimePickerDialogFrag");

    }

    private int millisToHour(long millis) {
        // Whole hours in a since-midnight value. For example, 34,200,000 / 3,600,000 = 9.
        return (int) (millis / 3600000L);
    }

    /**
     * Handles {@link Preference.OnPreferenceClickListener} for end hour preference.
     * @param preference The preference it is clicked.
     * @return <code>false</code>
     */
    private boolean onEndClick(Preference preference) {
        pickingStartTime = false;
        // For the end time, 0 is treated as unset as well, because a midnight end could never come
        // after a start.
        showTimePicker(peakEndMillis <= 0 ? toMillis(endHour, 0)
                : peakEndMillis);
        return false;
    }

    /**
     * Returns the names of the days set in the given bitmask.
     * @param maskedDays bitmask of days
     * @return names of the days
     */
    public static String[] maskToDays(int maskedDays) {
        // This is the inverse of daysToMask and always returns names Monday first, whatever order
        // they were set in. Bits above bit 6 are ignored, and 0 gives an empty array.
        ArrayList<String> days = new ArrayList<>();
        if ((maskedDays & 1 << (Calendar.MONDAY - 1)) != 0) {
            days.add("Monday");
        }
        if ((maskedDays & 1 << (Calendar.TUESDAY - 1)) != 0) {
            days.add("Tuesday");
        }
        if ((maskedDays & 1 << (Calendar.WEDNESDAY - 1)) != 0) {
            days.add("Wednesday");
        }
        if ((maskedDays & 1 << (Calendar.THURSDAY - 1)) != 0) {
            days.add("Thursday");
        }
        if ((maskedDays & 1 << (Calendar.FRIDAY - 1)) != 0) {
            days.add("Friday");
        }
        if ((maskedDays & 1 << (Calendar.SATURDAY - 1)) != 0) {
            days.add("Saturday");
        }
        if ((maskedDays & 1 << (Calendar.SUNDAY - 1)) != 0) {
            days.add("Sunday");
        }
        return days.toArray(new String[]{});
    }

    private int millisToMinute(long millis) {
        // Minutes left after whole hours are removed. For example, 34,200,000 % 3,600,000 =
        // 1,800,000, and 1,800,000 / 60,000 = 30.
        return (int) (millis % 3600000L / 60000L);
    }

    /**
     * Handles {@link Preference.OnPreferenceClickListener} for start hour preference.
     * @param preference The preference it is clicked.
     * @return <code>false</code>
     */
    private boolean onStartClick(Preference preference) {
        pickingStartTime = true;
        // A start of 0 is a real value, midnight, so only a negative start falls back to the
        // default start hour.
        showTimePicker(peakStartMillis < 0 ? toMillis(startHour, 0) : peakStartMillis);
        return false;
    }

    /**
     * Creates the system account used for the sync settings, if not created yet.
     */
    private void ensureSyncAccount() {
        if (syncAccount == null) {
            // The account type depends on the protocol. The result is cached, so later calls reuse
            // the first one built.
            boolean isEas = AccountUtilities.isExchangeAccount(account, context);
            syncAccount = new android.accounts.Account(account.emailAddress,
                    isEas ? Protocol.getExchangeAccountType(context) : Protocol.getImapAccountType(context));
        }
    }

    /**
     * Inner class to handle preference changes for the Frequency pickers.
     * It can show a cost warning dialog and a sync warning dialog.
     */
    private class PeakFrequencyChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * The frequency preference this listener is operating on.
         */
        private final ListPreference listPreference;

        /**
         * Determines whether cost warning dialog will be displayed when changing frequency.
         */
        private final boolean showCostWarning;

        /**
        * Basic constructor for this inner class.
        *
        * @param listPreference The preference this listener is operating on.
        * @param  showCostWarning Whether the cost warning dialog will be displayed
        *                         when changing frequency.
        */
       PeakFrequencyChangeListener(ListPreference listPreference, boolean showCostWarning) {
           this.listPreference = listPreference;
           this.showCostWarning = showCostWarning;
       }
       /**
        * Called when the selection for a listPreference has changed.
        * When the new value syncs more often than the previous one, a dialog is presented to inform about possible
        * extra cost.
        *
        * @param preference The peak frequency preference check.
        * @param newValue The new selected peak frequency value check.
        *
        * @return Always returns false; the value and summary are set here.
        */
       @Override
       public boolean onPreferenceChange(Preference preference, Object newValue) {
           String newValueString = newValue.toString();
           int entryIndex = listPreference.findIndexOfValue(newValueString);
           int origValue = Integer.parseInt(listPreference.getValue());
           int newValueInt = Integer.parseInt(newValueString);
           // Check whether sync value is lower/higher os the same.
           boolean lowerValue = newValueInt > 0 && newValueInt < origValue
                   || origValue == -1 &&
                   newValueInt != -1
                   || origValue != -2 && newValueInt == -2;
           if (showCostWarning && lowerValue) {
               // Show warning if selected value require sync more often.
               CostWarningDialog.newInstance()
                       .show(getFragmentManager(), "costDialog");
           }
           // The auto-sync checks are skipped only for -1. Every other value, including -2, can
           // show the sync warning.
           if (newValueInt != -1) {
               masterAutoSync = ContentResolver.getMasterSyncAutomatically();

               ensureSyncAccount();

               accountAutoSync = ContentResolver.getSyncAutomatically(syncAccount, EmailContent.AUTHORITY);

               if (!masterAutoSync || !accountAutoSync) {
                   int warningMessage = UiUtilities.isCostWarningEnabled(context)
                           ? R.string.email_dialog_autosync_message_setup_txt_with_cost_warning
                           : R.string.email_dialog_autosync_message_setup_txt_no_cost_warning;
                   SyncWarningDialog.showWarning(getFragmentManager(), warningMessage);
               }
           }
           // newValue must be one of the entry values. findIndexOfValue returns -1 otherwise, and
           // indexing the entries would fail.
           listPreference.setSummary(listPreference.getEntries()[entryIndex]);
           listPreference.setValue(newValueString);
           settingsChanged = true;
           // False to avoid default callback being called.
           return false;
       }
    }

    /**
     * Initializes the two frequency preference objects. Extracts the current
     * frequency value of the current account and displays it.
     * Creates a listener to verify changes to the settings.
     */
    private void setupPreferences() {
        offPeakTimeFrequency = (ListPreference) findPreference("off_peak_time_frequency");

        // This falls back to SetupData when there were no arguments or the account could not be
        // loaded.
        if (account == null) {
            account = SetupData.getAccount();
        }

        AccountData accountData = AccountProvider.getDefaultAccountData(context);
        boolean isEas = account.isEasAccount();
        String[] entries = AccountSettingsUtils.getCheckFrequencyEntries(context, isEas, accountData);
        String[] values = AccountSettingsUtils.getCheckFrequencyValues(context, isEas, accountData);
        offPeakTimeFrequency.setEntries(entries);
        offPeakTimeFrequency.setEntryValues(values);
        // Both frequencies start from the account's sync interval. LoadPeakTimeTask later
        // overwrites them with the stored schedule.
        offPeakTimeFrequency.setValue(String.valueOf(account.getSyncInterval()));
        offPeakTimeFrequency.setSummary(offPeakTimeFrequency.getEntry());
        // Decide whether to show the warning message when changing account check settings.
        boolean isCostWarningEnabled = getActivity().getSharedPreferences("com.velnenor.email_preferences"
                , Context.MODE_PRIVATE).getBoolean("enable_cost_warning", true);
        offPeakTimeFrequency.setOnPreferenceChangeListener(
                new AccountCheckFrequencyFragment.PeakFrequencyChangeListener(offPeakTimeFrequency,
                        isCostWarningEnabled));

        peakTimeFrequency = (ListPreference) findPreference("peak_time_frequency");
        peakTimeFrequency.setEntries(entries);
        peakTimeFrequency.setEntryValues(values);
        peakTimeFrequency.setValue(String.valueOf(account.getSyncInterval()));
        peakTimeFrequency.setSummary(peakTimeFrequency.getEntry());
        peakTimeFrequency.setOnPreferenceChangeListener(
                new AccountCheckFrequencyFragment.PeakFrequencyChangeListener(peakTimeFrequency,
                        isCostWarningEnabled));

        peakStartPreference = findPreference("peak_time_start");
        peakStartPreference.setOnPreferenceClickListener(preference -> onStartClick(preference));

        peakEndPreference = findPreference("peak_time_end");
        peakEndPreference.setOnPreferenceClickListener(preference -> onEndClick(preference));

        repeatDaysPreference = (RepeatPreference) findPreference("peak_time_repeat_days");
        repeatDaysPreference.setOnPreferenceChangeListener((preference, newValue) ->
                onRepeatDaysChanged (preference, newValue));

        peakTimeCategory = (PeakTimePreferenceCategory) findPreference("peak_time_category");
        peakTimeCategory.setPeakTimePreferenceSwitchCallback(this);
        peakTimeCategory.setSummary(R.string.eas_email_settings_peak_time_smallheader_txt);
    }

    /**
     * Retrieves the peak synchronization interval
     * @return the peak synchronization interval
     */
    private int getPeakSyncInterval() {
        // Returns 0 before the preferences are set up. Otherwise the stored value must be numeric.
        return peakTimeFrequency != null
                ? Integer.parseInt(peakTimeFrequency.getValue()) : 0;
    }

    /**
     * Retrieves the days mask.
     * @return days mask
     */
    private int getDaysMask() {
        ArrayList<String> daysList = boolsToDays(repeatDaysPreference
                .getDaysOfWeek().getCheckedFromDays());
        return daysToMask(daysList.toArray(new String[daysList.size()]));
    }

    /**
     * This is the "constructor" of the class. This is required for a Fragment.
     *
     * @param savedInstanceState The saved instance if it exists.
     * @param rootKey The key of the preference screen root.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(AccountCheckFrequencyFragment.class, "onCreatePreferences");
        }
        addPreferencesFromResource(R.xml.account_check_frequency_fragment);
        Bundle args = getArguments();
        if (args != null) {
            // A missing id becomes -1. The loader queries it as 0, and SavePeakTimeTask writes
            // nothing for it.
            accountId = args.getLong("accountId", -1);
            account = com.velnenor.emailcommon.provider.Account.loadAccount(getActivity(), accountId);
        }

        if (savedInstanceState != null) {
            // After recreation, start, end and days come from the saved state, and the default
            // hours are read from resources.
            startHour = getResources().getInteger(R.integer.peak_time_start_time);
            endHour = getResources().getInteger(R.integer.peak_time_end_time);
            peakStartMillis = savedInstanceState.getLong("timeStart");
            peakEndMillis = savedInstanceState.getLong("timeEnd");
            daysOfWeekMask = savedInstanceState.getInt("days");
        } else {
            startHour = getResources().getInteger(R.integer.peak_time_start_time);
            endHour = getResources().getInteger(R.integer.peak_time_end_time);
            peakStartMillis = toMillis(startHour, 0);
            // An end hour of 24 is stored as 23:59 so the end stays inside the same day. The full
            // 24 * 3,600,000 = 86,400,000 would be the next midnight and could not come after any
            // start.
            peakEndMillis = toMillis(endHour == 24 ? 23 : endHour,
                    endHour == 24 ? 59 : 0);
        }

        setupPreferences();
        refreshTimeSummaries();
    }

    /**
     * PeakTimePreferenceSwitchCallback interface's method implementation.
     * @param checked State of the switch.
     */
    @Override
    public void onSwitchChanged(boolean checked) {
        peakTimeEnabled = checked;
        peakStartPreference.setEnabled(checked);
        peakStartPreference.setSelectable(checked);
        peakEndPreference.setEnabled(checked);
        peakEndPreference.setSelectable(checked);
        peakTimeFrequency.setEnabled(checked);
        peakTimeFrequency.setSelectable(checked);
        repeatDaysPreference.setEnabled(checked);
        repeatDaysPreference.setSelectable(checked);
        settingsChanged = true;
    }

    /**
     * Turns on the automatic sync that was off and removes the sync warning dialog.
     */
    public void onSyncWarningConfirmed() {
       // Only what was off when last checked is turned on. These flags are captured in
       // PeakFrequencyChangeListener and restored in onActivityCreated.
       if (!masterAutoSync) {
           ContentResolver.setMasterSyncAutomatically(true);
       }
       if (!accountAutoSync) {
           ensureSyncAccount();
           ContentResolver.setSyncAutomatically(syncAccount, EmailContent.AUTHORITY, true);
       }
       FragmentTransaction transaction = getFragmentManager().beginTransaction();
       transaction.remove(getFragmentManager().findFragmentByTag("SyncWarningDialog"));
       transaction.commit();
   }

    /**
     * Removes the sync warning dialog.
     */
    public void onSyncWarningCancelled() {
       FragmentTransaction transaction = getFragmentManager().beginTransaction();
       transaction.remove(getFragmentManager().findFragmentByTag("SyncWarningDialog"));
       transaction.commit();
   }

    /**
     * Get the current external synchronization interval.
     *
     * @return The sync interval.
     */
    public int getOffPeakSyncInterval() {
        return offPeakTimeFrequency != null
                ? Integer.parseInt(offPeakTimeFrequency.getValue()) : 0;
    }

    /**
     * Sets up the action bar and restores the saved sync states.
     *
     * @param savedInstanceState The saved instance state of the fragment if it exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setTitle(R.string.account_check_frequency_title);
        actionBar.setSubtitle(null);
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            masterAutoSync = savedInstanceState.getBoolean("AccountCheckFrequencyFragment.masterAutoSyncOn");
            accountAutoSync =
                    savedInstanceState.getBoolean("AccountCheckFrequencyFragment.currentAccountAutoSyncOn");
            pickingStartTime = savedInstanceState.getBoolean("mIsTimePickerStartTime");
        }
    }

    /**
     * Save the context when attaching.
     *
     * @param context The context attached to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Resets the peak time values.
     */
    @Override
    public void onDestroy() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(AccountCheckFrequencyFragment.class, " onDestroy");
        }
        super.onDestroy();

        // These -1 markers mean "unset". The click handlers, updatePeakTimeSummary and
        // SavePeakTimeTask all replace them with the default hours.
        peakStartMillis = -1;
        peakEndMillis = -1;
    }

    @Override
    public void onResume() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(AccountCheckFrequencyFragment.class, "onResume");
        }
        // The schedule is reloaded on every resume, so loaded values replace anything set in
        // onCreatePreferences.
        new LoadPeakTimeTask(context, this).execute(accountId);
        super.onResume();
    }

    /**
     * Save the states of the settings on exiting the app for later restore.
     *
     * @param outState The {@link Bundle} object where states are put to save them for later restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("AccountCheckFrequencyFragment.masterAutoSyncOn", masterAutoSync);
        outState.putBoolean("AccountCheckFrequencyFragment.currentAccountAutoSyncOn", accountAutoSync);
        outState.putBoolean("mIsTimePickerStartTime", pickingStartTime);
        outState.putLong("timeStart", peakStartMillis);
        outState.putLong("timeEnd", peakEndMillis);
        outState.putInt("days", daysOfWeekMask);
    }

    @Override
    public void onStart() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(AccountCheckFrequencyFragment.class, "AccountCheckFrequencyFragment onStart");
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(AccountCheckFrequencyFragment.class, "onStop");
        }

        // Only user-facing changes, and loads that call onSwitchChanged, trigger a save. The flag
        // is cleared right away so the next stop does not save again.
        if (settingsChanged) {
            // The days mask is taken from the preference just before saving, so later changes to
            // it while stopped are not saved.
            daysOfWeekMask = repeatDaysPreference.getDaysOfWeek().getDays();
            // The argument order must match savePeakTimes: account id, start, end. All three are
            // autoboxed to Long.
            new SavePeakTimeTask(context, this).execute(accountId, peakStartMillis, peakEndMillis);
            settingsChanged = false;
        }
        super.onStop();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        pickerHour = hourOfDay;
        pickerMinute = minute;
        updatePeakTimeSummary();
    }

    /**
     * Retrieves the user's input for peak and non peak time and displays a summary on
     * the fragment.
     */
    private void updatePeakTimeSummary() {
        PreferenceManager preferenceManager = getPreferenceManager();
        Preference changedPreference = pickingStartTime ? preferenceManager.findPreference("peak_time_start") :
            preferenceManager.findPreference("peak_time_end");

        String lang = Locale.getDefault().getLanguage();
        String summary;

        Calendar nextAlarmTime = Calendar.getInstance();

        SimpleDateFormat timeFormat = (SimpleDateFormat) android.text.format.DateFormat
                .getTimeFormat(context);

        // For Hindi and Bengali, the summary is built from the system time pattern in the default
        // locale instead of formatAlarm, which upper-cases with Locale.US.
        if (lang.equals("hi") || lang.equals("bn")) {
            Calendar alarmTime = repeatDaysPreference.calculateAlarm(pickerHour, pickerMinute,
                    repeatDaysPreference.getDaysOfWeek());
            String timePattern = timeFormat.toLocalizedPattern();
            SimpleDateFormat sdf = new SimpleDateFormat(timePattern, Locale.getDefault());
            summary = sdf.format(alarmTime.getTime());
        } else {
            summary = formatAlarm(getActivity(),
                    pickerHour,
                    pickerMinute,
                    repeatDaysPreference.getDaysOfWeek());
        }

        // The summary is set before validation, so a rejected time shows briefly until the restore
        // below overwrites it.
        changedPreference.setSummary(summary);

        // Unset start or end values are filled with the default hours before the comparison below,
        // so a -1 left over from onDestroy never counts as a real time.
        if (peakStartMillis < 0) {
            peakStartMillis = toMillis(startHour, 0);
        }
        if (peakEndMillis <= 0) {
            peakEndMillis = toMillis(endHour, 0);
        }

        String skeleton = android.text.format.DateFormat.is24HourFormat(getActivity()) ? "kk:mm" : "h:mm a";
        if ("peak_time_start".equals(changedPreference.getKey())) {
            long tempStartMillis = peakStartMillis;
            peakStartMillis = toMillis(pickerHour, pickerMinute);
            // The start must be strictly before the end. An equal or later start is rejected: the
            // previous start is put back, and its summary replaces the one set above.
            if (peakStartMillis >= peakEndMillis) {
                // the start time is after or equal to end time.
                showPickTimeDialog();
                int hour = millisToHour(tempStartMillis);
                int minute = millisToMinute(tempStartMillis);
                nextAlarmTime.set(Calendar.HOUR_OF_DAY, hour);
                nextAlarmTime.set(Calendar.MINUTE, minute);
                CharSequence resultTime = android.text.format.DateFormat.format(skeleton, nextAlarmTime);
                peakStartMillis = tempStartMillis;
                peakStartPreference.setSummary(resultTime);
            }
        } else if ("peak_time_end".equals(changedPreference.getKey())) {
            long tempEndMillis = peakEndMillis;
            peakEndMillis = toMillis(pickerHour, pickerMinute);
            // The end must be strictly after the start. On rejection the previous end and its
            // summary are restored.
            if (peakEndMillis <= peakStartMillis) {
                // the end time is before or equal to start time.
                showPickTimeDialog();
                int h = millisToHour(tempEndMillis);
                int m = millisToMinute(tempEndMillis);
                nextAlarmTime.set(Calendar.HOUR_OF_DAY, h);
                nextAlarmTime.set(Calendar.MINUTE, m);
                CharSequence resultTime = android.text.format.DateFormat.format(skeleton, nextAlarmTime);
                peakEndMillis = tempEndMillis;
                peakEndPreference.setSummary(resultTime);
            }
        }
        settingsChanged = true;
    }

    /**
     * Pick time invalid dialog appears.
     */
    private void showPickTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.eas_email_pick_time_dialog_txt);
        builder.setPositiveButton(R.string.okay_action, (dialog, which) -> dismissDialog(dialog, which));
        builder.show();
    }

    /**
     * Refreshes the shown values of the end and start time
     */
    private void refreshTimeSummaries() {
        Calendar nextAlarmTime = Calendar.getInstance();
        nextAlarmTime.set(Calendar.HOUR_OF_DAY, startHour);
        String skeleton = android.text.format.DateFormat.is24HourFormat(getActivity()) ? "kk:mm" : "h:mm a";

        int minute = 0;
        nextAlarmTime.set(Calendar.MINUTE, minute);
        CharSequence resultTime = android.text.format.DateFormat.format(skeleton, nextAlarmTime);
        peakStartPreference.setSummary(resultTime);
        if (endHour == 24) {
            nextAlarmTime.set(Calendar.HOUR_OF_DAY, 23);
            minute = 59;
        } else {
            nextAlarmTime.set(Calendar.HOUR_OF_DAY, endHour);
        }
        nextAlarmTime.set(Calendar.MINUTE, minute);
        resultTime = android.text.format.DateFormat
                .format(skeleton, nextAlarmTime);
        peakEndPreference.setSummary(resultTime);
    }

    private static class LoadPeakTimeTask extends BaseWeakTask<Object, Void, Object[],
            AccountCheckFrequencyFragment> {
        private int offSyncInterval;
        private int syncInterval;
        private boolean isPeakTime;

        public LoadPeakTimeTask(@NonNull Context context,
                @NonNull AccountCheckFrequencyFragment parent) {
            super(context, parent);
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return LoadPeakTimeTask.class;
        }

        /**
         * Reads a sync schedule row to extract needed data to peak time.
         * @param parent
         * @param daysList
         * @param c
         */
        private void readPeakTimeRow(AccountCheckFrequencyFragment parent,
                ArrayList<String> daysList, Cursor c) {
            offSyncInterval = c.getInt(c
                    .getColumnIndex("offsyncinterval"));
            syncInterval = c.getInt(c
                    .getColumnIndex("syncinterval"));
            parent.peakStartMillis = c.getLong(c
                    .getColumnIndex("peaktimestart"));
            parent.peakEndMillis = c.getLong(c
                    .getColumnIndex("peaktimeend"));
            parent.daysOfWeekMask = c.getInt(c
                    .getColumnIndex("dayofweek"));
            isPeakTime = c.getInt(c
                    .getColumnIndex("ispeaktime")) == 1;
            Collections.addAll(daysList, maskToDays(parent.daysOfWeekMask));
        }

        protected Object[] loadInBackground(Object[] params) {
            Pair<Context, AccountCheckFrequencyFragment> pair = getContextAndParent();
            if (pair == null) {
                return null;
            }
            Context context = pair.first;
            AccountCheckFrequencyFragment parent = pair.second;
            // loaded stays false from the start of a load until applyLoadedPeakTimes finishes. If
            // the fragment is gone, it stays false.
            parent.loaded = false;
            boolean hasSchedule = false;
            Long longId = (Long)params[0];
            // A negative account id, such as the -1 default, is queried as 0. This and newArgs
            // always hold the same value.
            String[] args = new String[]{String.valueOf(longId < 0 ? 0 : longId)};
            String[] newArgs = new String[]{String.valueOf(longId >= 0 ? longId :
                    0)};
            Cursor syncScheduleC = null;
            Cursor scheduleByIdC = null;
            Cursor accC = null;
            // These are the defaults when no row is found: off-peak -1, peak switch off, and the
            // peak interval from resources. offSyncInterval only changes if a row is read.
            offSyncInterval = -1;
            isPeakTime = false;
            syncInterval = context.getResources().getInteger(R.integer.peak_time_interval);
            ArrayList<String> daysList = new ArrayList<>();

            ContentResolver resolver = context.getContentResolver();
            try {
                // See if there's an existing sync schedule for this account.
                syncScheduleC = resolver.query(SyncSchedule.syncScheduleUri,
                        SyncSchedule.projection,
                        "accountId= ?", args, null);
                // The lookup goes in order: a schedule row whose accountId matches, then a
                // schedule row whose _id matches the same value if it is this account's, then the
                // account row itself. Only the first matching row is read.
                if (parent.isCursorUsable(syncScheduleC) && syncScheduleC.moveToNext()) {
                    hasSchedule = true;
                    readPeakTimeRow(parent, daysList, syncScheduleC);
                // Otherwise look up the sync schedule by id, then fall back to the account's values.
                } else {
                    scheduleByIdC = resolver.query(SyncSchedule.syncScheduleUri,
                            SyncSchedule.projection,
                            "_id= ?", newArgs, null);
                    if (parent.isCursorUsable(scheduleByIdC) && scheduleByIdC.moveToFirst()
                            && scheduleByIdC.getLong(
                                    scheduleByIdC.getColumnIndex("accountId")) == longId) {
                        hasSchedule = true;
                        readPeakTimeRow(parent, daysList, scheduleByIdC);
                    } else {
                        accC = resolver.query(
                                com.velnenor.emailcommon.provider.Account.CONTENT_URI,
                                com.velnenor.emailcommon.provider.Account.CONTENT_PROJECTION,
                                "_id= ?",
                                newArgs, null);
                        if (parent.isCursorUsable(accC) && accC.moveToNext()) {
                            offSyncInterval = accC.getInt(accC
                                    .getColumnIndex("syncInterval"));
                        }
                        // With no schedule, the switch state comes from resources instead of the
                        // database.
                        isPeakTime = context.getResources().getBoolean(R.bool.peak_time_switch);
                    }
                }
            } catch (Exception e) {
                Elog.error(AccountCheckFrequencyFragment.class, e.getMessage());
            } finally {
                if (syncScheduleC != null) {
                    syncScheduleC.close();
                }
                if (scheduleByIdC != null) {
                    scheduleByIdC.close();
                }
                if (accC != null) {
                    accC.close();
                }
            }

            // The result slots are fixed: 0 off-peak interval, 1 peak interval, 2 day names or
            // null, 3 switch state, 4 start millis, 5 end millis. applyLoadedPeakTimes reads them
            // by these indexes, so the order must stay the same.
            Object[] result = new Object[6];
            result[0] = offSyncInterval;
            result[1] = syncInterval;
            // When no schedule row was found, the day list is null. applyLoadedPeakTimes then
            // shows the "never" summary with every day unchecked.
            result[2] = hasSchedule ? daysList : null;
            result[3] = isPeakTime;
            result[4] = parent.peakStartMillis;
            result[5] = parent.peakEndMillis;

            return result;
        }

        protected void applyLoadedPeakTimes(Object[] result) {
            if (result == null) {
                return;
            }
            Pair<Context, AccountCheckFrequencyFragment> pair = getContextAndParent();
            if (pair == null) {
                return;
            }
            Context context = pair.first;
            AccountCheckFrequencyFragment parent = pair.second;

            if (result.length > 0 && result[0] != null) {
                // Update off peak time frequency
                parent.offPeakTimeFrequency.setValue(String.valueOf(result[0]));
                parent.offPeakTimeFrequency.setSummary(parent.offPeakTimeFrequency.getEntry());
            }
            if (result.length > 1 && result[1] != null) {
                // Update peak time frequency
                parent.peakTimeFrequency.setValue(String.valueOf(result[1]));
                parent.peakTimeFrequency.setSummary(parent.peakTimeFrequency.getEntry());
            }
            if (result.length > 2) {
                // Update the peak time days preference.
                String summary = context.getString(R.string.eas_email_pick_time_repeat_days_never_txt);
                boolean[] daysState = {false, false, false, false, false, false, false};
                // The week starts from the resource mask. When a day list was loaded, each of the
                // seven days is then set from it, Monday at index 0.
                RepeatPreference.DaysOfWeek week = new RepeatPreference.DaysOfWeek(
                        context.getResources().getInteger(R.integer.repeat_days));

                ArrayList<String> daysList = result[2] != null ? (ArrayList<String>)result[2]
                        : null;
                if (daysList != null) {
                    summary = parent.formatDaysSummary(daysList);
                    daysState = parent.daysToBools(daysList);
                    for (int i = 0; i < daysState.length; i++) {
                        week.setDay(i, daysState[i]);
                    }
                }
                parent.repeatDaysPreference.setSummary(summary);
                parent.repeatDaysPreference.getDaysOfWeek().setCheckedDays(daysState);
                parent.repeatDaysPreference.setDaysOfWeek(week);
            }
            if (result.length > 3 && result[3] != null) {
                boolean checked = (boolean)result[3];
                Switch peakTimeSwitch = parent.peakTimeCategory.mSwitch;
                // The switch is only set when it differs, but onSwitchChanged is still called so
                // the dependent preferences match the loaded state. That call also sets
                // settingsChanged, so onStop will write the schedule back.
                if (peakTimeSwitch != null && peakTimeSwitch.isChecked() != checked) {
                    peakTimeSwitch.setChecked(checked);
                }
                parent.onSwitchChanged(checked);
            }
            Calendar nextAlarmTime = Calendar.getInstance();
            String skeleton =
                    android.text.format.DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm a";
            if (result.length > 4 && result[4] != null) {
                // A negative start shows the default start hour. A stored 0 shows 00:00.
                int h = (long)result[4] < 0 ? parent.startHour : parent.millisToHour(
                        (long)result[4]);
                int m = (long)result[4] <= 0 ? 0 : parent.millisToMinute((long)result[4]);
                nextAlarmTime.set(Calendar.HOUR_OF_DAY, h);
                nextAlarmTime.set(Calendar.MINUTE, m);
                CharSequence resultTime =
                        android.text.format.DateFormat.format(skeleton, nextAlarmTime);
                // Update peak time start preference summary.
                parent.peakStartPreference.setSummary(resultTime);
            }
            if (result.length > 5 && result[5] != null) {
                // Zero or negative end values show the default end hour with minute 0.
                int h = (long)result[5] <= 0 ? parent.endHour : parent.millisToHour(
                        (long)result[5]);
                int m = (long)result[5] > 0 ? parent.millisToMinute((long)result[5]) : 0;
                nextAlarmTime.set(Calendar.HOUR_OF_DAY, h);
                nextAlarmTime.set(Calendar.MINUTE, m);
                CharSequence resultTime =
                        android.text.format.DateFormat.format(skeleton, nextAlarmTime);
                // Update peak time end preference summary.
                parent.peakEndPreference.setSummary(resultTime);
            }
            parent.loaded = true;

        }

        @Override
        protected Object[] doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            applyLoadedPeakTimes(result);
        }

    }

    private static class SavePeakTimeTask extends BaseWeakTask<Object, Void, Object[],
            AccountCheckFrequencyFragment> {

        public SavePeakTimeTask(@NonNull Context context,
                @NonNull AccountCheckFrequencyFragment parent) {
            super(context, parent);
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return SavePeakTimeTask.class;
        }

        private void addPeakTimeOperations(long mailboxKey, ContentValues settingsValues,
                ArrayList<ContentProviderOperation> ops) {
            // All operations are for the same sync schedule account key
            String[] args = new String[]{String.valueOf(settingsValues.getAsLong(
                    "accountId")
                    >= 0 ? settingsValues.getAsLong("accountId") : 0)};
            // Schedules saved here are not tied to a mailbox and always use -1.
            settingsValues.put("mailboxKey", mailboxKey);

            // Clean up any existing syncSchedules associated with this accountId.
            ContentProviderOperation clean = ContentProviderOperation
                    .newDelete(SyncSchedule.syncScheduleUri)
                    .withSelection("accountId= ?", args)
                    .build();

            // Create syncSchedule.
            ContentProviderOperation insert = ContentProviderOperation
                    .newInsert(SyncSchedule.syncScheduleUri)
                    .withValues(settingsValues)
                    .build();
            ops.add(clean);
            ops.add(insert);
        }

        protected Object[] savePeakTimes(Object[] params) {
            long accountId = (long)params[0];
            long peakStartMillis = (long)params[1];
            long peakEndMillis = (long)params[2];
            // Only ids above 0 are saved. Other ids write nothing, but onPostExecute still sends
            // the broadcast.
            if (accountId > 0) {
                AccountCheckFrequencyFragment parent = getParent();
                if (parent == null) {
                    return null;
                }
                // The same unset rules as the click handlers apply: a negative start, or a zero or
                // negative end, is saved as the default hour.
                peakStartMillis = peakStartMillis < 0 ?
                        parent.toMillis(parent.startHour, 0) : peakStartMillis;
                peakEndMillis = peakEndMillis <= 0 ?
                        parent.toMillis(parent.endHour, 0) : peakEndMillis;
                // The mask is rebuilt from the checked days in the preference, not from the
                // daysOfWeekMask field.
                int daysMask = parent.getDaysMask();
                boolean isPeakEnabled = parent.peakTimeEnabled;
                int peakSyncInterval = parent.getPeakSyncInterval();
                int nonPeakSyncInterval = parent.getOffPeakSyncInterval();

                ContentValues syncSchedule = new ContentValues();
                syncSchedule.put("offsyncinterval",
                        nonPeakSyncInterval);
                syncSchedule.put("syncinterval",
                        peakSyncInterval);
                syncSchedule.put("peaktimestart", peakStartMillis);
                syncSchedule.put("peaktimeend", peakEndMillis);
                syncSchedule.put("dayofweek", daysMask);
                // A boolean is stored here, and the loader reads the column back with "== 1".
                syncSchedule.put("ispeaktime", isPeakEnabled);
                syncSchedule.put("accountId", accountId);

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                addPeakTimeOperations(-1, syncSchedule, ops);

                try {
                    Context context = getContext();
                    if (context == null) {
                        return null;
                    }
                    ContentResolver resolver = context.getContentResolver();
                    // The refresh update runs only after the batch succeeds. A failure in either
                    // is logged and not reported to the caller.
                    resolver.applyBatch(EmailContent.AUTHORITY,
                            ops);

                    // Refresh the sync schedule.
                    context.getContentResolver().update(SyncSchedule.refreshSyncScheduleUri,
                            null, null, null);
                } catch (Exception e) {
                    Elog.error(AccountCheckFrequencyFragment.class, e.getMessage());
                }
            }
            return null;
        }

        protected void notifySyncScheduleChanged(Object[] result) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            // Notify about the change in the sync schedule
            Intent intent = new Intent("com.velnenor.email.SYNC_SCHEDULE_INTENT");
            EmailBroadcastProcessor.dispatchBroadcastIntent(context, intent);
        }

        @Override
        protected Object[] doInBackground(Object[] params) {
            return savePeakTimes(params);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            notifySyncScheduleChanged(result);
        }

    }

    public static class CostWarningDialog extends DialogFragment {

        /**
         * Display a warning about excess data costs associated with more frequent sync.
         *
         * @return an instance of the {@code CostWarningDialog}.
         */
        public static CostWarningDialog newInstance() {
            final CostWarningDialog costWarningDialog = new CostWarningDialog();
            final Bundle args = new Bundle();
            args.putInt("dialogMessage",
                    R.string.email_string_account_settings_mail_check_frequency_reminder_txt);
            costWarningDialog.setArguments(args);
            return costWarningDialog;
        }

        /**
         * OnClick handler for the ok button. Dismisses the given dialog.
         *
         * @param dialog The dialog to dismiss.
         * @param which Which button was pressed.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * This is the "constructor" of the class.
         *
         * @param savedInstanceState The saved instance if it exists.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() == null) {
                // The message id only comes through newInstance, so a dialog built any other way
                // fails here.
                throw new IllegalArgumentException("Call CostWarningDialog.newInstance()");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getArguments().getInt("dialogMessage"));
            builder.setPositiveButton(R.string.okay_action,
                    (dialog, which) ->
            CostWarningDialog.dismissDialog(dialog, which));
            return builder.create();
        }
    }
}
