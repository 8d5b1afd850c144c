package com.velnenor.email.activity.setup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.velnenor.email.Controller;
import com.velnenor.email.Email;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.email.service.MailService;
import com.velnenor.emailcommon.provider.Account;

/**
 * Last setup step: asks whether new mail is notified, then saves the setup account (its rows
 * and its Android account) and closes the setup flow.
 */
public class AccountSetupNotification extends AccountSetupActivity {
    /** Account flag: notify when new mail arrives. */
    private static final int FLAG_NOTIFY = 1;

    private CheckBox mNotifyCheckBox;
    private boolean mSaving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SetupData.getAccount() == null) {
            finish();
            return;
        }
        setContentView(R.layout.account_setup_option_container);
        mNotifyCheckBox = new CheckBox(this);
        mNotifyCheckBox.setId(R.id.account_notify);
        mNotifyCheckBox.setText(R.string.account_settings_notify_label);
        mNotifyCheckBox.setChecked(true);
        ((ViewGroup) findViewById(R.id.settings_fragment_container)).addView(mNotifyCheckBox);
        super.setupButtons(R.string.previous_action, R.string.next_action);
    }

    @Override
    public void onFirstButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onSecondButtonClicked() {
        if (mSaving) {
            return;
        }
        mSaving = true;
        final Account account = SetupData.getAccount();
        account.setFlags(mNotifyCheckBox.isChecked()
                ? account.flags | FLAG_NOTIFY : account.flags & ~FLAG_NOTIFY);
        final Context context = getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveAccount(context, account);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                SetupData.setAccountSaved(true);
                setResult(RESULT_OK);
                // The new account's mail is checked and the app's services are switched on for
                // the accounts; the first screen opens its inbox and closes the setup screens
                Controller.getInstance(context).checkMail(context, account.id, false);
                Email.hasAccounts(context);
                AccountSetupBasics.startWithAccount(AccountSetupNotification.this, account, false);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the account, with the check frequency and sync window of the options step (flow 8
     * shows no options), its host auths, its sync schedule and its notification channel, then
     * adds its Android account and starts its mail checks with the sync choices of that step.
     */
    static void saveAccount(Context context, Account account) {
        SetupData data = SetupData.getInstance();
        if (SetupData.getFlowMode() != 8) {
            account.setSyncInterval(data.getAccountFlags());
            account.setSyncLookback(data.getSyncWindow());
        }
        account.save(context);
        // Mail that is older than the account is not new mail to notify about
        Preferences.getPreferences(context).setAccountCreationTime(account.id);
        ManagedConfiguration.updateSyncSchedule(context, account.getSyncInterval(), account.id);
        ChannelManager.getInstance(context).accountCreated(account.id);
        MailService.startAccountServices(context, account, data.isSyncEmail(),
                data.isSyncCalendar(), data.isSyncContacts(), null);
    }
}
