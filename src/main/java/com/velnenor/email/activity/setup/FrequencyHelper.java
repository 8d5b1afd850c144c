/*
 * Runs a pair of two-row radio buttons that choose between checking mail automatically, at a
 * frequency picked from a spinner, and checking it manually. The constructor fills the automatic
 * button's spinner from the configured frequency values, with the manual value -1 removed. It then
 * selects the stored frequency and wires the two buttons so that checking one unchecks the other.
 * The field checkFrequency records the last chosen frequency; the spinner listener compares new
 * choices against it, and saveState and restoreState carry it across recreation.
 */
package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.sonyericsson.email.utils.AccountProvider;
import com.sonyericsson.email.utils.customization.AccountData;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.view.RadioButtonTwoRows;
import com.velnenor.emailcommon.provider.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FrequencyHelper {
    /** Last selected check frequency */
    private int checkFrequency = Integer.MIN_VALUE;

    private final RadioButtonTwoRows automaticButton;
    private final RadioButtonTwoRows manualButton;

    /**
     * Initializes the buttons and populates the spinner
     */
    public FrequencyHelper(final Context context, final Account account,
            final RadioButtonTwoRows button1,
            final RadioButtonTwoRows button2) {
         automaticButton = button1;
         manualButton = button2;
         initialize(context, account);
    }

    /**
     * The listener's checks compare each new choice with checkFrequency before overwriting it, so
     * the warning reflects the change from the previous selection.
     */
    private AdapterView.OnItemSelectedListener createItemSelectedListener(
            final Context context,
            final Spinner checkFrequencyView,
            RadioButtonTwoRows button) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerOption spinnerOption = (SpinnerOption) checkFrequencyView
                        .getItemAtPosition(position);
                int updatedCheckFrequency = (Integer) spinnerOption.value;

                // A warning appears only when cost warnings are enabled and one of these holds:
                // the frequency drops to a smaller positive value, manual (-1) changes to anything
                // else, or the choice becomes -2 from something else. Example: 15 then 5 warns
                // because 5 > 0 and 5 < 15; 5 then 15 does not.
                if (UiUtilities.isCostWarningEnabled(context)
                        && ((updatedCheckFrequency > 0 && updatedCheckFrequency < checkFrequency)
                        || (checkFrequency == -1
                                && updatedCheckFrequency != -1)
                        || (checkFrequency != -2
                                && updatedCheckFrequency == -2))) {

                    AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
                    alertbox.setMessage(R.string.email_string_account_settings_mail_check_frequency_reminder_txt);
                    alertbox.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertbox.show();
                }

                // Updated after the comparison, so the next selection is measured against this
                // one.
                checkFrequency = updatedCheckFrequency;

                String texts = context
                        .getString(R.string.account_setup_options_mail_check_frequency_automatically);
                texts += " (" + spinnerOption.toString() + ")";
                // The label shows the chosen entry in parentheses after the "automatically" text,
                // and the option's tag becomes the second row.
                button.setTexts(texts, spinnerOption.getTag());
                // Picking any frequency selects automatic mode; its checked-change listener then
                // unchecks the manual button.
                automaticButton.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };
    }

    /**
     * The values and entries arrays are read in parallel by index. Each entry becomes an option
     * holding its integer value, its display text and the shared automatic-sync help text.
     */
    private static ArrayAdapter<SpinnerOption> createAdapter(Context context, Account account,
            boolean backgroundDataOn, AccountData accountCustomizationData) {
        String[] frequencyValues = AccountSettingsUtils.getCheckFrequencyValues(context,
                backgroundDataOn, accountCustomizationData);
        String[] frequencyEntries = AccountSettingsUtils.getCheckFrequencyEntries(context,
                backgroundDataOn, accountCustomizationData);

        SpinnerOption[] checkFrequencies = new SpinnerOption[frequencyEntries.length];

        for (int i = 0; i < frequencyEntries.length; i++) {
            // Integer.valueOf throws NumberFormatException for a non-numeric value, and the values
            // array must be at least as long as the entries array.
            int frequency = Integer.valueOf(frequencyValues[i].toString());
            checkFrequencies[i] = new SpinnerOption(frequency,
                    frequencyEntries[i].toString(),
                    context.getString(R.string.account_setup_options_automatically_sync_help_text));
        }
        // Manual checking has its own radio button, so its -1 option is dropped from the spinner.
        checkFrequencies = withoutManualOption(checkFrequencies);
        ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(
                context, android.R.layout.simple_spinner_item, checkFrequencies);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void initialize(final Context context, final Account account) {
        populateSpinner(context, account, automaticButton);
        manualButton.setTexts(context
                .getString(R.string.account_setup_options_mail_check_frequency_manually), context
                .getString(R.string.account_setup_options_mail_check_frequency_manually_help_text));

        // CompoundButton notifies only on an actual state change, so the two listeners setting
        // each other settle after one round instead of looping.
        automaticButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mutual exclusiveness of the radio buttons
                manualButton.setChecked(!isChecked);
            }
        });

        manualButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mutual exclusiveness of the radio buttons
                automaticButton.setChecked(!isChecked);
            }
        });
    }

    private void populateSpinner(final Context context, final Account account,
            final RadioButtonTwoRows button) {
        final Spinner spinner = button.getSpinner();
        spinner.setAdapter(createAdapter(context,
                account,
                account.isBackgroundDataOn(),
                AccountProvider.getDefaultAccountData(context)));
        int frequency;

        // Setup type 10 takes the frequency from SetupData's account flags instead of from the
        // account itself.
        if (SetupData.getSetupType() == 10) {
            frequency = SetupData.getInstance().getAccountFlags();
        } else {
            frequency = AccountSettingsUtils.getAccountSyncInterval(account, context);
        }

        // Select the option matching the current setting
        SpinnerOption.selectValue(spinner, Integer.valueOf(frequency));

        // -1 means manual, so exactly one of the two buttons ends up checked.
        manualButton.setChecked(frequency == -1);
        automaticButton.setChecked(frequency != -1);

        SpinnerOption spinnerOption = (SpinnerOption) spinner.getSelectedItem();
        // Seeds the comparison baseline used by the selection listener's warning logic.
        if (checkFrequency == Integer.MIN_VALUE) {
            checkFrequency = (Integer) spinnerOption.value;
        }

        String texts = context.getString(R.string.account_setup_options_mail_check_frequency_automatically);
        texts += " (" + spinnerOption.toString() + ")";
        button.setTexts(texts, spinnerOption.getTag());

        // The listener is attached in a posted Runnable, after the current message finishes, so a
        // selection callback from this setup pass doesn't go through it. Attached directly, that
        // callback could force automatic mode on even when manual is stored.
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setOnItemSelectedListener(createItemSelectedListener(context,
                        spinner, button));
            }
        });
    }

    /**
     * Goes through all SpinnerOptions in the array looking for a SpinnerOption
     * whose value is the manual option (-1).
     * Returns all SpinnerOptions in array not including the first manual option.
     *
     * @param checkFrequencies array of SpinnerOptions
     * @return an array of SpinnerOptions without the manual option
     */
    private static SpinnerOption[] withoutManualOption(
            SpinnerOption[] checkFrequencies) {
        // The list is copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and can't remove elements.
        List<SpinnerOption> spinnerOptions = new ArrayList<SpinnerOption>(Arrays.asList(checkFrequencies));
        // remove manual option
        for (SpinnerOption spinnerOption : spinnerOptions) {
            Object option = spinnerOption.value;
            // The value is held as Object, so its type is checked before it is unboxed and
            // compared.
            if (option instanceof Integer && (Integer)option == -1) {
                // Removing inside the for-each loop is only safe because of the immediate break;
                // continuing to iterate would throw ConcurrentModificationException. Only the
                // first -1 is removed.
                spinnerOptions.remove(spinnerOption);
                break;
            }
        }

        return spinnerOptions.toArray(new SpinnerOption[spinnerOptions.size()]);
    }

    public void show() {
        automaticButton.getSpinner().setVisibility(View.VISIBLE);
        automaticButton.getDivider().setVisibility(View.VISIBLE);
    }

    /**
     * Only the last selected frequency is saved, not which button is checked; restoreState reads
     * the same key.
     */
    public void saveState(Bundle outState) {
        outState.putInt("AccountSetupOptions.old_check_frequency", checkFrequency);
    }

    public int getCheckFrequency() {
        // Returns the spinner's integer value in automatic mode and -1 for manual, the same
        // encoding used when reading the stored setting.
        if (automaticButton.isChecked()) {
            return (Integer) automaticButton.getSelectedSpinnerOption().value;
        } else {
            return -1;
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        // The bundle must be non-null; a missing key restores the MIN_VALUE marker.
        checkFrequency = savedInstanceState.getInt(
                "AccountSetupOptions.old_check_frequency", Integer.MIN_VALUE);

    }

    public boolean isManual() {
        return manualButton.isChecked();
    }
}
