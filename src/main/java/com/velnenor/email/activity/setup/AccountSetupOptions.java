/*
 * Runs the sync-options step of account setup. onCreate requires an account in SetupData, then
 * builds the check-frequency radio buttons, the sync checkboxes and a sync-window spinner chosen
 * by the receive protocol. Next first checks the master auto-sync setting and may show
 * SyncWarningDialog. Its callbacks, like a plain Next, end in proceed, which is guarded by
 * mNavigating. finishSetup stores the chosen options in SetupData (except in flow mode 8) and
 * starts AccountSetupNotification. The frequency state and whether the extra options are shown
 * survive activity recreation through the saved-state bundle.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.view.RadioButtonTwoRows;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.utility.PermissionsHelper;

/**
 * Provides UI for the sync options step of setting up an account.
 */
public class AccountSetupOptions extends AccountSetupActivity implements
        SyncWarningDialog.Callback {

    /**
     * Built in setupViews; it supplies the check frequency, the manual flag and saved state, so it
     * must exist before onRestoreInstanceState or saveSyncOptions run.
     */
    private FrequencyHelper mFrequencyHelper;
    private Button mShowMoreButton;
    private ViewGroup mMoreSyncOptionsContainer;
    private TextView mSyncWindowLabel;
    private Spinner mSyncWindowSpinner;
    private CheckBox mSyncEmailCheckBox;
    private CheckBox mSyncCalendarCheckBox;
    private CheckBox mSyncContactsCheckBox;
    private CheckBox mSyncTaskCheckBox;
    private CheckBox mBackgroundAttachmentsCheckBox;
    // defend against multiple clicks.
    private boolean mNavigating = false;

    /**
     * Starts this screen only when SetupData holds an account with both receive and send host
     * auth; otherwise it returns without starting anything.
     */
    public static void launch(Activity fromActivity) {
        Account account = SetupData.getAccount();
        if (account == null || account.hostAuthRecv == null || account.hostAuthSend == null) {
            return;
        }
        fromActivity.startActivity(new ForwardingIntent(fromActivity, AccountSetupOptions.class));
    }

    private void onShowMoreClicked(final View view) {
        showMoreOptions();
    }

    /**
     * Creates mFrequencyHelper and wires the show-more button, so the button handler and state
     * restore depend on this running first in onCreate.
     */
    private void setupViews(final Account account) {
        final RadioButtonTwoRows rbAutomatic =
                (RadioButtonTwoRows)findViewById(R.id.radio_button_automatic);
        final RadioButtonTwoRows rbManual =
                (RadioButtonTwoRows)findViewById(R.id.radio_button_manual);
        mFrequencyHelper = new FrequencyHelper(this, account, rbAutomatic, rbManual);

        mShowMoreButton = (Button)findViewById(R.id.btn_show_more_sync_options);
        mMoreSyncOptionsContainer = (ViewGroup)findViewById(R.id.more_sync_options_container);

        mShowMoreButton.setOnClickListener((v)-> AccountSetupOptions.this.onShowMoreClicked(v));
    }

    /**
     * Takes a receive protocol string. An empty one hides the label and spinner and sets no
     * adapter. Otherwise the EAS, IMAP or fallback arrays are chosen, each value is parsed to an
     * int and paired with its entry, and the entry whose value equals getInitialMessageCount is
     * selected. For example, IMAP outside flow mode 10 looks for the value 30 in the IMAP values.
     */
    private void loadSyncWindowOptions(final String hostAuthRecv) {
        if (TextUtils.isEmpty(hostAuthRecv)) {
            mSyncWindowLabel.setVisibility(View.GONE);
            mSyncWindowSpinner.setVisibility(View.GONE);
            return;
        }
        final boolean isEas = Protocol.isEas(this, hostAuthRecv);
        final boolean isImap = Protocol.isImap(this, hostAuthRecv);
        final CharSequence[] entryValues;
        final CharSequence[] entries;
        if (isEas) {
            entryValues = getResources().getTextArray(R.array.account_settings_mail_window_values);
            entries = getResources().getTextArray(R.array.account_settings_mail_window_entries);
        } else if (isImap) {
            entryValues = getResources().getTextArray(R.array.account_settings_imap_window_values);
            entries = getResources().getTextArray(R.array.account_settings_imap_window_entries);
        } else {
            // Any protocol that is neither EAS nor IMAP lands here, so it gets the POP3 label and
            // arrays.
            mSyncWindowLabel.setText(R.string.account_setup_options_mail_window_pop3_label);
            entryValues = getResources().getTextArray(R.array.account_settings_pop3_window_values);
            entries = getResources().getTextArray(R.array.account_settings_pop3_window_entries);
        }

        // Find the index that matches the initial value
        final int initialValue = getInitialMessageCount(this, isEas, isImap);
        int currentIndex = -1;

        CharSequence finalValues[] = entryValues;
        CharSequence finalEntries[] = entries;

        // A policy with maxEmailLookback above zero keeps only the first N values and entries; for
        // example, a limit of 2 keeps indexes 0 and 1. No policy, or a limit of zero or less,
        // keeps the full lists.
        if (isEas) {
            // Limit the choices to the first entries allowed by the policy, if it sets a limit.
            if (SetupData.getPolicy() != null) {
                int defaultSyncWindow = SetupData.getPolicy().maxEmailLookback;
                if (defaultSyncWindow > 0) {
                    // copy the items...
                    finalValues = new CharSequence[defaultSyncWindow];
                    finalEntries = new CharSequence[defaultSyncWindow];
                    for (int i = 0; i < defaultSyncWindow; i++) {
                        finalValues[i] = entryValues[i];
                        finalEntries[i] = entries[i];
                    }
                }
            }
        }

        SpinnerOption spinnerOptions[] = new SpinnerOption[finalEntries.length];
        for (int i = 0; i < finalEntries.length; i++) {
            // Each value must be an integer string; Integer.parseInt throws NumberFormatException
            // otherwise.
            int value = Integer.parseInt(finalValues[i].toString());
            spinnerOptions[i] = new SpinnerOption(value, finalEntries[i].toString());
            if (value == initialValue) {
                // Exact match found
                currentIndex = i;
            }
        }

        // Set up the spinner
        ArrayAdapter<SpinnerOption> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerOptions);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mSyncWindowSpinner.setAdapter(spinnerAdapter);
        // With no matching value the spinner keeps the adapter's default selection.
        if (currentIndex >= 0) {
            mSyncWindowSpinner.setSelection(currentIndex);
        }
    }

    /**
     * Reached from the button and from state restore; hiding the button makes the reveal one-way
     * for this screen.
     */
    private void showMoreOptions() {
        mMoreSyncOptionsContainer.setVisibility(View.VISIBLE);
        mShowMoreButton.setVisibility(View.GONE);
        mFrequencyHelper.show();
    }

    /**
     * Check the master auto-sync setting.  If work is required, perform it, and
     * return true. Otherwise return false, so the caller can proceed.
     *
     * @return true if we are putting up a dialog warning the user about this setting, which they
     * will need to fix. The dialog will also notify us what the user wants to happen via the
     * SyncWarningDialog.Callback interface.
     */
    private boolean shouldWarnAutosync() {
        if (mFrequencyHelper.isManual()) {
            // No warning for manual refresh
            return false;
        }

        // Warn the user if auto-sync is disabled
        if (!ContentResolver.getMasterSyncAutomatically()) {
            // Picks the dialog text by whether cost warnings are enabled.
            int warningString = UiUtilities.isCostWarningEnabled(this)
                    ? R.string.email_dialog_autosync_message_setup_txt_with_cost_warning
                    : R.string.email_dialog_autosync_message_setup_txt_no_cost_warning;
            // The dialog reports back through onAutosyncDeclined or onAutosyncActivated, both of
            // which call proceed.
            SyncWarningDialog.showWarning(getSupportFragmentManager(), warningString);
            return true;
        }
        return false;
    }

    @Override
    public void onAutosyncDeclined() {
        proceed();
    }

    @Override
    public void onAutosyncActivated() {
        // turn on the master auto-sync setting
        ContentResolver.setMasterSyncAutomatically(true);
        // Proceeds only after the master auto-sync setting has been turned on.
        proceed();
    }

    /**
     * In flow mode 8 the options are not saved, matching onCreate hiding them in that mode. The
     * next step is started without finishing this activity, so Back can return here.
     */
    private void finishSetup() {
        if (SetupData.getFlowMode() != 8) {
            saveSyncOptions();
        }
        startActivity(new ForwardingIntent(this, AccountSetupNotification.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared when this screen resumes, so coming back to this screen allows another Next.
        mNavigating = false;
    }

    /**
     * Lets repeated Next clicks or dialog callbacks start the notification step only once, until
     * onResume clears the flag.
     */
    private void proceed() {
        if (!mNavigating) {
            mNavigating = true;
            finishSetup();
        }
    }

    /**
     * Reads every control and passes them to SetupData in one call. The spinner's selected item is
     * cast to SpinnerOption, so the spinner needs its adapter and a selection.
     */
    private void saveSyncOptions() {
        final int frequency = mFrequencyHelper.getCheckFrequency();
        int syncInterval = (Integer) ((SpinnerOption)mSyncWindowSpinner.getSelectedItem()).value;
        final boolean syncMail = mSyncEmailCheckBox.isChecked();
        final boolean syncCalendar = mSyncCalendarCheckBox.isChecked();
        final boolean syncContacts = mSyncContactsCheckBox.isChecked();
        final boolean syncTasks = mSyncTaskCheckBox.isChecked();
        final boolean enableBackgroundAttachments = mBackgroundAttachmentsCheckBox.isChecked();
        SetupData.getInstance().setOptions(frequency, syncInterval, syncMail, syncCalendar,
                syncContacts, syncTasks, enableBackgroundAttachments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Since we use the Account record, make sure it exists.
        Account account = SetupData.getAccount();
        // Unlike launch, only the receive host auth is required. Finishing here happens before any
        // view is built, so the view fields stay null.
        if (account == null || account.hostAuthRecv == null) {
            finish();
            return;
        }

        setContentView(R.layout.account_setup_option_container);

        ViewGroup options = (ViewGroup)findViewById(R.id.settings_fragment_container);
        // The common options layout is attached inside the container so that the container's
        // visibility controls it as a whole.
        LayoutInflater.from(this).inflate(R.layout.account_setup_options_common, options, true);

        // Flow mode 8 hides the whole options group while keeping the buttons.
        if (SetupData.getFlowMode() == 8) {
            options.setVisibility(View.GONE);
        }

        super.setupButtons(R.string.previous_action, R.string.next_action);

        final SetupData setupData = SetupData.getInstance();

        setupViews(account);

        mSyncContactsCheckBox =
                (CheckBox)UiUtilities.findRequiredActivityView(this, R.id.account_sync_contacts);
        mSyncCalendarCheckBox =
                (CheckBox)UiUtilities.findRequiredActivityView(this, R.id.account_sync_calendar);

        mSyncEmailCheckBox = (CheckBox)UiUtilities.findRequiredActivityView(this,
                R.id.account_sync_email);
        // Only the email box is loaded from SetupData here; contacts, calendar and tasks are
        // loaded only in the EAS branch below.
        mSyncEmailCheckBox.setChecked(setupData.isSyncEmail());

        mSyncTaskCheckBox = (CheckBox)UiUtilities.findRequiredActivityView(this,
                R.id.account_sync_task);

        // Default attachment store preference
        mBackgroundAttachmentsCheckBox = (CheckBox)UiUtilities.findRequiredActivityView(this,
                R.id.account_background_attachments);
        // Turn on attachments by default
        mBackgroundAttachmentsCheckBox.setChecked(true);

        // Load the sync window options
        mSyncWindowLabel = (TextView)UiUtilities.findRequiredActivityView(this,
                R.id.account_sync_window_label);
        mSyncWindowSpinner = (Spinner)UiUtilities.findRequiredActivityView(this,
                R.id.account_sync_window_spinner);

        // A missing receive host auth gives an empty protocol, which hides the sync-window row and
        // fails every protocol check below.
        HostAuth har = account.getHostAuthRecv(this);
        String hostAuthRecv = (har != null) ? har.mProtocol : "";
        loadSyncWindowOptions(hostAuthRecv);

        final boolean hasContactsPermission =
                PermissionsHelper.hasPermission(this, "android.permission.READ_CONTACTS");
        final boolean hasCalendarPermission =
                PermissionsHelper.hasPermission(this, "android.permission.READ_CALENDAR");
        // Show the right checkboxes depending on protocol (EAS or POP/IMAP), and permissions.
        if (Protocol.isEas(this, hostAuthRecv)) {   // EAS
            // Each EAS box is shown and loaded only with its permission, or with the Tasks app for
            // tasks. Otherwise it keeps its layout visibility and unloaded checked state, which
            // saveSyncOptions still reads.
            if (hasContactsPermission) {
                mSyncContactsCheckBox.setVisibility(View.VISIBLE);
                mSyncContactsCheckBox.setChecked(setupData.isSyncContacts());
            }
            if (hasCalendarPermission) {
                mSyncCalendarCheckBox.setVisibility(View.VISIBLE);
                mSyncCalendarCheckBox.setChecked(setupData.isSyncCalendar());
            }
            // show task box only if the Tasks application is installed
            if (Utilities.isTasksAppInstalled(this.getApplicationContext())) {
                mSyncTaskCheckBox.setVisibility(View.VISIBLE);
                mSyncTaskCheckBox.setChecked(setupData.isSyncTasks());
            }
        }

        // POP3 overrides the default of true set above, forcing background attachments off and
        // hiding the box.
        if (Protocol.isPop3(this, hostAuthRecv)) {
            mBackgroundAttachmentsCheckBox.setChecked(false);
            mBackgroundAttachmentsCheckBox.setVisibility(View.GONE);
        }

        // Flow modes 4 and 8 call finishSetup straight from onCreate, without the Next button, the
        // auto-sync warning or the mNavigating flag.
        if (SetupData.getFlowMode() == 4
                || SetupData.getFlowMode() == 8) {
            // finish without asking the user for input.
            finishSetup();
        }
    }

    /**
     * Runs after onCreate, so mFrequencyHelper and the container already exist when a full
     * onCreate has run.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mFrequencyHelper.restoreState(savedInstanceState);
        // The key must match the one written in onSaveInstanceState.
        if (savedInstanceState.getBoolean("AccountSetupOptions.show_more_options")) {
            showMoreOptions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the extra options were visible so that onRestoreInstanceState can
        // re-show them.
        mFrequencyHelper.saveState(outState);
        outState.putBoolean("AccountSetupOptions.show_more_options",
                mMoreSyncOptionsContainer.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onFirstButtonClicked() {
        // Previous behaves exactly like the system Back action.
        onBackPressed();
    }

    @Override
    public void onSecondButtonClicked() {
        if (!shouldWarnAutosync()) {
            // Just go ahead and proceed. If shouldWarnAutosync() is showing the warning,
            // the callback will invoke proceed().
            proceed();
        }
    }

    /**
     * Returns the initial value of the message count spinner
     */
    @VisibleForTesting
    int getInitialMessageCount(final Context context, final boolean isEas, final boolean isImap) {
        // Flow mode 10 reuses the sync window already stored in SetupData. Other modes use 3 for
        // EAS, 30 for IMAP and a resource integer for POP3. The result only selects an item when
        // it equals one of the parsed spinner values.
        final int result;
        if (SetupData.getFlowMode() == 10) {
            // Load the existing value.
            result = SetupData.getInstance().getSyncWindow();
        } else {
            if (isEas) {
                result = 3;
            } else if (isImap) {
                result = 30;
            } else {
                result = context.getResources().getInteger(R.integer.pop3_initial_message_count);
            }
        }
        return result;
    }
}
