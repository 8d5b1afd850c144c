/*
 * Shows and saves one account's notification settings: the status bar, ringtone, LED and vibrate
 * switches are read from and written back to bits of the account's flags word. The account id
 * comes from the fragment arguments, and the account is taken from saved state or loaded by
 * LoadAccountTask, which then calls setupPreferences to bind the switches. The ringtone title is
 * looked up off the main thread by LoadRingtoneTask. Changes mark settingsChanged, and onPause
 * saves only when it is set. A separate confirmation dialog writes one fixed notification value to
 * every mailbox of the account.
 */
package com.velnenor.email.activity.setup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

public class NotificationPreferenceFragment extends PreferenceFragmentCompat {

    private Context context;
    private Account account;
    /**
     * Set by every switch listener, the ringtone picker result and the ringtone title task;
     * onPause saves only while it is true, and both setupPreferences and saveSettings reset it.
     */
    private boolean settingsChanged;
    private RingtoneSwitchPreference ringtonePreference;
    private SwitchPreferenceCompat vibratePreference;
    private SwitchPreferenceCompat ledPreference;
    /**
     * The account load started by loadAccount, kept so onDestroy can cancel it.
     */
    private AsyncTask loadTask;
    private SwitchPreferenceCompat statusBarPreference;
    /**
     * The last ringtone URI chosen or shown; saveSettings writes it to the account only when it is
     * non-null.
     */
    private Uri ringtoneUri;
    /**
     * Stays -1 until loadAccount reads the "accountId" argument; the folder button passes it to
     * the apply-to-all dialog.
     */
    private long accountId = -1;

    /**
     * Turns a ringtone URI into its display title off the main thread, then puts it in the
     * ringtone summary on the main thread.
     */
    private static class LoadRingtoneTask extends AsyncTask<Void, Void, String> {

        private final NotificationPreferenceFragment fragment;
        private Uri ringtoneUri;

        LoadRingtoneTask(final NotificationPreferenceFragment fragment,
                         final Uri uri) {
            this.fragment = fragment;
            this.ringtoneUri = uri;
        }

        @Override
        protected String doInBackground(final Void... params) {
            return loadRingtoneTitle();
        }

        /**
         * Returns an empty title when RingtoneManager cannot resolve the URI, so the summary is
         * blank rather than null.
         */
        protected String loadRingtoneTitle() {
            String value = "";
            Ringtone ringtone = RingtoneManager.getRingtone(fragment.context, ringtoneUri);
            if (ringtone != null) {
                value = ringtone.getTitle(fragment.context);
            }
            return value;
        }

        @Override
        protected void onPostExecute(final String title) {
            applyTitle(title);
        }

        /**
         * Besides showing the title, this copies the URI into the fragment and marks the settings
         * changed. So a title load started by setupPreferences also leads onPause to save.
         */
        protected void applyTitle(final String title) {
            fragment.ringtonePreference.setSummary(title);
            fragment.ringtoneUri = ringtoneUri;
            fragment.settingsChanged = true;
        }
    }

    /**
     * AsyncTask for applying notification preferences to all folders of an account.
     * This sets the notification flags of every folder in the given account.
     */
    private static class ApplyToAllFoldersAsyncTask extends EmailAsyncTask<Void, Void, Void> {
        /**
         * Both fields are set through the setters, because the constructor takes no arguments.
         */
        private long accountId;
        private Context context;

        ApplyToAllFoldersAsyncTask() {
            super(null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContentValues contentValues = new ContentValues();
            // The same fixed value replaces notificationFlags in every mailbox row whose
            // accountKey equals the id, so each folder's earlier value is overwritten.
            contentValues.put("notificationFlags", Integer.valueOf(1073741824));
            context.getContentResolver().update(Mailbox.CONTENT_URI, contentValues,
                    "accountKey=" + accountId,
                    null);

            // Runs after the mailbox update, so the account's notification channel is rebuilt from
            // the new folder values.
            NotificationController notificationController =
                    NotificationController.getInstance(context);
            notificationController.updateAccountChannel(accountId);

            return null;
        }

        /**
         * Both setters must run before execution, because doInBackground reads the id and the
         * context.
         */
        public void setAccountId(long accountId) {
            this.accountId = accountId;
        }

        public void setContext(Context context) {
            this.context = context;
        }
    }

    /**
     * Confirmation dialog for applying notification settings to all folders of the account.
     */
    public static class ApplyToAllFoldersDialog extends DialogFragment {
        /**
         * The tag lets showDialog find a dialog that is already showing; the argument key is built
         * from it so it stays unique to this class.
         */
        public static final String FRAGMENT_TAG =
                "NotificationPreferenceFragment$ApplyToAllFoldersDialog";
        public static final String ACCOUNT_ID_ARG = FRAGMENT_TAG + "ACCOUNT_ID";

        private long accountId;

        /**
         * The id goes into the arguments rather than a field, so it is still there when the system
         * recreates the dialog.
         */
        private static ApplyToAllFoldersDialog newInstance(long accountId) {
            ApplyToAllFoldersDialog fragment = new ApplyToAllFoldersDialog();
            Bundle args = new Bundle(1);
            args.putLong(ACCOUNT_ID_ARG, accountId);
            fragment.setArguments(args);
            return fragment;
        }

        public static ApplyToAllFoldersDialog showDialog(FragmentManager fm, long accountId) {
            ApplyToAllFoldersDialog dialog = (ApplyToAllFoldersDialog)
                    fm.findFragmentByTag(FRAGMENT_TAG);
            // Only one dialog is created; if one with the tag already exists, it is returned and
            // the id passed in is ignored.
            if (dialog == null) {
                dialog = newInstance(accountId);
                dialog.show(fm, FRAGMENT_TAG);
            }
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Requires the host activity to be AccountSettings; any other activity fails this
            // cast.
            AccountSettings accountSettings = (AccountSettings) getActivity();
            final Context ctx = getContext();
            accountId = getArguments().getLong(ACCOUNT_ID_ARG);

            return new AlertDialog.Builder(accountSettings)
                    .setTitle(R.string.apply_to_all_folders_title)
                    .setMessage(R.string.apply_to_all_folders_dialog_description)
                    .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ApplyToAllFoldersAsyncTask applyToAllFoldersAsyncTask =
                                    new ApplyToAllFoldersAsyncTask();
                            applyToAllFoldersAsyncTask.setContext(ctx);
                            applyToAllFoldersAsyncTask.setAccountId(accountId);
                            // The folder update runs on a parallel executor, and the toast and
                            // dismiss below do not wait for it to finish.
                            applyToAllFoldersAsyncTask.executeParallel((Void[]) null);

                            String toastMessage =
                                    ctx.getString(R.string.apply_to_all_folders_toast);
                            Toast.makeText(ctx, toastMessage, Toast.LENGTH_SHORT).show();

                            ApplyToAllFoldersDialog.this.dismiss();
                        }
                    })
                    .setNegativeButton(accountSettings.getString(R.string.cancel_action), null)
                    .create();
        }
    }

    /**
     * Loads the account in the background and migrates the old vibrate setting.
     */
    private static class LoadAccountTask extends AsyncTask<Void, Void, Account> {

        private final NotificationPreferenceFragment fragment;
        private final long accountId;

        LoadAccountTask(final NotificationPreferenceFragment fragment, long accountId) {
            this.fragment = fragment;
            this.accountId = accountId;
        }

        /**
         * Translates the old "vibrate when" string setting to a boolean and stores it in
         * the "account_settings_vibrate" key.
         */
        private void migrateVibrateSetting(SharedPreferences prefs) {
            // The migration runs once: after the boolean key has been written, later loads return
            // here.
            if (prefs.contains("account_settings_vibrate")) {
                // preference exists, we are good
                return;
            }

            // no boolean preference yet, migrate from old preference

            String vibrateWhen = prefs.getString("account_settings_vibrate_when", "");

            // Only the old value "always" becomes true; any other value, or a missing key (read as
            // ""), becomes false.
            boolean vibrate = "always".equals(vibrateWhen);
            prefs.edit().putBoolean("account_settings_vibrate", vibrate).apply();
        }

        @Override
        protected Account doInBackground(final Void... params) {
            return loadAccountInBackground();
        }

        /**
         * Runs on a worker thread, so both the account query and the shared-preferences migration
         * stay off the main thread.
         */
        protected Account loadAccountInBackground() {
            Account account = Account.restoreAccountWithId(fragment.context, accountId);
            migrateVibrateSetting(fragment.getPreferenceManager().getSharedPreferences());
            return account;
        }

        @Override
        protected void onPostExecute(final Account account) {
            applyAccount(account);
        }

        /**
         * Skipped when the task was cancelled in onDestroy, so a destroyed fragment is never given
         * an account or asked to set up its switches.
         */
        protected void applyAccount(final Account result) {
            if (!isCancelled()) {
                fragment.account = result;
                fragment.setupPreferences();
            }
        }
    }

    /**
     * With the switch off, the summary is the "None" string and no task runs. With it on, the
     * title is loaded asynchronously from the given URI.
     */
    private void updateRingtoneSummary(final Uri uri) {
        if (!ringtonePreference.isChecked()) {
            // ringtone switch is unchecked so set summary to 'None'
            ringtonePreference.setSummary(context.getString(R.string.account_notification_settings_ringtone_none));
            return;
        }
        // ringtone switch is checked so load/set the title of the current ringtone
        new LoadRingtoneTask(this, uri).execute();
    }

    /**
     * With null arguments nothing loads. A saved account with the same id is reused without a
     * query. A null saved account or a saved account with a different id is reloaded.
     */
    private void loadAccount(final Bundle savedInstanceState, final Bundle arguments) {
        // The id defaults to -1 when the argument is missing, and that id is then loaded like any
        // other.
        if (arguments != null) {
            accountId = arguments.getLong("accountId", -1);

            AsyncTask<Void, ?, ?> task;
            if (savedInstanceState != null) {
                Bundle savedArguments = savedInstanceState;
                account = savedArguments.getParcelable("account");
                // After a configuration change the parcelled account is reused only when its id
                // matches the current argument, which avoids a second database read.
                if (account != null && account.getId() == accountId) {
                    setupPreferences();
                    return;
                }

                task = new LoadAccountTask(this, accountId);
            } else {
                task = new LoadAccountTask(this, accountId);
            }
            // Runs on the thread pool executor so this load is not queued behind other serial
            // AsyncTasks.
            loadTask = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The status bar switch is not included, so it always stays usable to turn the other three
     * back on.
     */
    private void setPreferencesEnabled(final boolean enabled) {
        ringtonePreference.setEnabled(enabled);
        ledPreference.setEnabled(enabled);
        vibratePreference.setEnabled(enabled);
    }

    private void updateTitle() {
        getActivity().setTitle(getString(R.string.account_settings_notify_label));
    }

    /**
     * Precondition: account must be non-null; it is called only after loadAccount or
     * LoadAccountTask has set it.
     */
    @SuppressLint("WrongConstant")
    private void setupPreferences() {
        // Prevent onPreferenceChange events from considering this a "change"
        settingsChanged = false;

        // Each switch reads its own bit of the flags word: 1 for the status bar, 0x1000000 for the
        // ringtone, 0x10000000 for the LED and 2 for vibrate.
        boolean showNotifications = (account.getFlags() & 1) != 0;
        statusBarPreference = (SwitchPreferenceCompat) findPreference("account_statusbar_notifications");
        statusBarPreference.setChecked(showNotifications);
        statusBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                setPreferencesEnabled((boolean) newValue);
                settingsChanged = true;
                return true;
            }
        });

        // ringtone preference
        ringtonePreference = (RingtoneSwitchPreference) findPreference("account_ringtone");
        ringtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // A new ringtone value always turns the ringtone switch on before the summary is
                // refreshed.
                ringtonePreference.setChecked(true);
                updateRingtoneSummary(getRingtoneUri());
                return true;
            }
        });
        ringtonePreference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                ringtonePreference.setChecked(isChecked);
                updateRingtoneSummary(getRingtoneUri());
            }
        });
        // The switch state comes from the flag bit, but the summary URI comes from the stored
        // ringtone string, falling back to the system default.
        final boolean ringTone = (account.getFlags() & 0x1000000) != 0;
        ringtonePreference.setChecked(ringTone);
        updateRingtoneSummary(getRingtoneUri());

        ledPreference = (SwitchPreferenceCompat) findPreference("account_led");
        ledPreference.setChecked((account.getFlags() & 0x10000000) != 0);
        ledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                settingsChanged = true;
                return true;
            }
        });

        // vibrate preference
        vibratePreference = (SwitchPreferenceCompat) findPreference("account_settings_vibrate");
        // On a device without vibration the preference is removed or hidden. It is still found, so
        // saveSettings can read its checked state.
        if (NotificationController.getInstance(context).isVibrationSupported()) {
            // does device support vibrate?
            boolean vibrate = (account.getFlags() & 2) != 0;
            vibratePreference.setChecked(vibrate);
            vibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference,
                                                  final Object newValue) {
                    settingsChanged = true;
                    vibratePreference.setChecked((boolean) newValue);
                    // Returns false so the framework does not store the value itself; the switch
                    // is set here by hand and saved later with the account flags.
                    return false;
                }
            });
        } else { // if no hardware no reason to show!
            // Removing it from its parent group takes it off the screen; hiding is used only when
            // no parent group is found.
            PreferenceGroup preferenceGroup =
                    UiUtilities.findParentPreferenceGroup(getPreferenceScreen(), vibratePreference);
            if (preferenceGroup != null) {
                preferenceGroup.removePreference(vibratePreference);
            } else {
                vibratePreference.setVisible(false);
            }
        }

        // if status bar is not checked then disable ringtone, led and vibrate settings
        setPreferencesEnabled(showNotifications);
    }

    /**
     * A null stored ringtone maps to the system default notification sound, so callers never
     * receive a null URI.
     */
    private Uri getRingtoneUri() {
        String ringTone = account.getRingtone();
        Uri currentRingtone = null;

        if (ringTone != null) {
            currentRingtone = Uri.parse(ringTone);
        } else {
            currentRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return currentRingtone;
    }

    /**
     * Rebuilds the four switch bits, keeps all other flag bits, and writes the whole account back.
     * For example, flags 0x13 with the LED and vibrate on and the rest off: 0x13 & 0xeefffffc =
     * 0x10, then OR 0x10000000 and OR 2 gives 0x10000012.
     */
    private void saveSettings() {
        settingsChanged = false;

        // clear the flags configured here (notify, vibrate, ringtone, led) and set them from the switches
        int newFlags = account.getFlags() & 0xeefffffc
                | (ledPreference.isChecked() ? 0x10000000 : 0)
                | (statusBarPreference.isChecked() ? 1 : 0)
                | (vibratePreference.isChecked() ? 2 : 0);
        // The ringtone bit is ORed in separately from the other three switches; the mask above has
        // already cleared it.
        int newValue = (ringtonePreference.isChecked() ? 0x1000000 : 0) | newFlags;
        account.setFlags(newValue);

        // ringtone URI/string
        if (ringtoneUri != null) {
            // Stored as the URI string, which getRingtoneUri parses back with Uri.parse.
            account.setRingtone(ringtoneUri.toString());
        }

        // save account
        ContentValues contentValues = AccountSettingsUtils.toContentValues(account);
        account.update(context, contentValues);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Stored for the tasks and setupPreferences, which need a Context for string, ringtone and
        // database lookups.
        context = getActivity();
        addPreferencesFromResource(R.xml.notification_preferences);

        addPreferencesFromResource(R.xml.folder_button_preferences);
        FolderButtonPreference folderButtonPreference =
                (FolderButtonPreference) findPreference("folder_button_preference");

        // the button opens the dialog for applying the settings to all folders
        folderButtonPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the id from the arguments, not from the loaded account, so the button
                // works before the load finishes.
                ApplyToAllFoldersDialog.showDialog(getFragmentManager(), accountId);
            }
        });

        // Runs after both XML resources are added, so setupPreferences can find every switch by
        // key.
        loadAccount(savedInstanceState, getArguments());
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();

        // The picker offers the default sound but not "silent", and starts on the current
        // ringtone. Request code 1 is matched in onActivityResult.
        if (key.equals("account_ringtone")) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getRingtoneUri());
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.account_notification_settings_ringtone_label));
            this.startActivityForResult(intent, 1);
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns no data and leaves the account unchanged.
        if (requestCode == 1 && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The account is updated at once, and the pick marks the screen as changed.
            account.setRingtone(uri.toString());
            ringtoneUri = uri;
            settingsChanged = true;
            updateRingtoneSummary(uri);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling lets LoadAccountTask skip setupPreferences once the fragment is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saving on pause means leaving the screen is enough to store changes; nothing is written
        // if no listener marked a change.
        if (settingsChanged) {
            saveSettings();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back by loadAccount on recreation and reused when its id still matches the
        // arguments.
        outState.putParcelable("account", account);
        super.onSaveInstanceState(outState);
    }
}
