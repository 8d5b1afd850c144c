/*
 * Shows and edits the settings of one email account as a preference screen, writing edits back to
 * the account's provider row and to the platform's automatic sync flags. onCreatePreferences reads
 * the account id from the arguments and starts a background load. loadPreferences inflates and
 * fills the preference tree only once the account has arrived and the fragment is started,
 * whichever of the two happens last. Change listeners update summaries and set settingsChanged,
 * and onPause then saves through saveSettings. Clicks that open other screens go through Callback
 * and set accountNeedsReload, so the UpdateAccountTask started in onResume merges what those
 * screens changed in the provider.
 */
package com.velnenor.email.activity.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Email;
import com.velnenor.email.R;
import com.velnenor.email.RefreshManager;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.attachment.AttachmentStorage;
import com.velnenor.email.mail.Sender;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.notification.channel.ChannelUtils;
import com.velnenor.email.utils.BaseWeakTask;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.PermissionsHelper;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

public class AccountSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Hooks the hosting screen implements for navigation, load failure, renaming and deletion.
     * setCallback substitutes a no-op instance for null, so the fragment calls these without null
     * checks.
     */
    public interface Callback {
        void onAccountDeleted(Account account);
        void onLoadFailed();
        void onDescriptionChanged(String description);
        void onOutgoingRequested(Account account);
        void onSecurityRequested(long accountId);
        void onCheckFrequencyRequested(long accountId);
        void onIncomingRequested(Account account);
        void onNotifyRequested(long accountId);
        void onQuickResponsesRequested(Account account);
    }

    /**
     * Bundle keys written by createArguments. onCreatePreferences reads only the id; the static
     * getters read the other two.
     */
    private static final String ARG_ACCOUNT_ID = "AccountSettingsFragment.AccountId";
    private static final String ARG_EMAIL = "AccountSettingsFragment.Email";
    private static final String ARG_ACCOUNT_NAME = "AccountSettingsFragment.AccountName";

    /**
     * Keys of preferences in the account_settings_preferences XML. loadPreferences casts each
     * findPreference result to a concrete type, so a renamed key or a changed preference type in
     * the XML fails there.
     */
    private static final String DISPLAY_NAME_PREFERENCE = "account_description";
    private static final String ACCOUNT_NAME_PREFERENCE = "account_name";
    private static final String SIGNATURE_PREFERENCE = "account_signature";
    private static final String QUICK_RESPONSES_PREFERENCE = "account_quick_responses";
    private static final String CHECK_FREQUENCY_PREFERENCE = "account_check_frequency_eas";
    private static final String NOTIFY_PREFERENCE = "account_notify";
    private static final String INCOMING_PREFERENCE = "incoming";
    private static final String OUTGOING_PREFERENCE = "outgoing";
    private static final String SYNC_CONTACTS_PREFERENCE = "account_sync_contacts";
    private static final String SYNC_CALENDAR_PREFERENCE = "account_sync_calendar";
    private static final String SYNC_EMAIL_PREFERENCE = "account_sync_email";
    private static final String SYNC_TASK_PREFERENCE = "account_sync_task";
    private static final String FORWARD_CALENDAR_PREFERENCE = "account_sync_forward_calendar_event";
    private static final String DAYS_TO_SYNC_PREFERENCE = "days_to_sync";
    private static final String PRE_DOWNLOAD_PREFERENCE = "account_pre_download_email";
    private static final String SECURITY_PREFERENCE = "security";
    private static final String DELETE_ACCOUNT_PREFERENCE = "delete_account";
    private static final String TEMPORARY_FILES_PREFERENCE = "temporary_files";
    private static final String SYNC_SETTINGS_CATEGORY = "sync_settings";
    private static final String GENERAL_SETTINGS_CATEGORY = "general_settings";
    private static final String BACKGROUND_ATTACHMENTS_PREFERENCE = "account_background_attachments";
    private static final String SIDESYNC_FOLDER_BUTTON_PREFERENCE = "folder_button_preference";
    private static final String OOF_PREFERENCE = "out_of_office";

    /**
     * Taken from the arguments in onCreatePreferences. It is -1 when the key is absent, which
     * skips both background loads.
     */
    private long accountId;
    /**
     * Null until LoadAccountTask succeeds. loadPreferences, saveSettings and the click handlers
     * dereference it without checks, so they rely on that load having finished.
     */
    private Account account;
    /**
     * Never null: it starts as the no-op instance and setCallback keeps it that way.
     */
    private Callback callback = EmptyCallback.INSTANCE;
    /**
     * Set when the system notification channel screen is opened, so the next onResume rebuilds the
     * notification summary from the channel.
     */
    private boolean pendingNotificationSettings;
    @VisibleForTesting
    boolean preferencesLoaded;
    /**
     * True between onStart and onStop. LoadAccountTask inflates preferences only while this is
     * set; otherwise onStart does it when the account is already present.
     */
    private boolean started;
    /**
     * Set by every change listener through markSettingsChanged. It is cleared after inflating, on
     * load failure and on delete, so onPause does not write the account back in those cases.
     */
    private boolean settingsChanged;
    /**
     * Set just before handing off to another settings screen. UpdateAccountTask then re-reads the
     * account from the provider and clears it again.
     */
    private boolean accountNeedsReload;
    /**
     * Held so that a newer loadAccount call, or onDestroy, can cancel a load still in flight.
     */
    private AsyncTask<?, ?, ?> loadTask;

    /**
     * Captured in onAttach. Listeners, summary builders and saveSettings use it instead of calling
     * getContext each time.
     */
    private Context context;
    /**
     * Always the same object as this, set in onAttach. UpdateAccountTask passes it to the
     * activity's onAttachFragment.
     */
    private AccountSettingsFragment self;

    private EditTextPreference descriptionPreference;
    private EditTextPreference namePreference;
    private EditTextSwitchPreference signaturePreference;
    private Preference checkFrequencyPreference;
    private Preference notifyPreference;
    private SwitchPreferenceCompat syncContactsPreference;
    private SwitchPreferenceCompat syncCalendarPreference;
    private SwitchPreferenceCompat syncEmailPreference;
    private SwitchPreferenceCompat syncTaskPreference;
    private ListPreference daysToSyncPreference;
    private ListPreference forwardCalendarPreference;
    private ListPreference preDownloadPreference;
    private Preference temporaryFilesPreference;

    /**
     * Interval whose label the check frequency summary shows. LoadCheckFrequency fills it from the
     * sync schedule, and onResume fills it from a live AccountCheckFrequencyFragment.
     */
    private int checkFrequency;
    private SwitchPreferenceCompat backgroundAttachmentsPreference;

    /**
     * Email and account name travel in the bundle only for the static getters below; the fragment
     * itself reads just the id.
     */
    public static Bundle createArguments(long accountId, String email, String accountName) {
        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_ACCOUNT_NAME, accountName);
        return args;
    }

    /**
     * A null bundle gives null rather than throwing. The same holds for getAccountName.
     */
    public static String getAccountEmail(Bundle args) {
        return (args == null) ? null : args.getString(ARG_EMAIL);
    }

    public static String getAccountName(Bundle args) {
        return (args == null) ? null : args.getString(ARG_ACCOUNT_NAME);
    }

    /**
     * Cancels any earlier load before starting a new one on the thread pool, so only the latest
     * request can deliver an account to onAccountLoaded.
     */
    private void loadAccount(long accountId) {
        Utility.cancelTask(loadTask);
        loadTask = new LoadAccountTask(getContext(), this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[] { accountId });
    }

    /**
     * Opens the apply-to-all-folders dialog for this account id; the clicked view is not used.
     */
    private void showApplyToAllFoldersDialog(View parent) {
        NotificationPreferenceFragment.ApplyToAllFoldersDialog.showDialog(
                getFragmentManager(), accountId);
    }

    /**
     * Sets the value first, because getEntry looks up the label of the current value. For example,
     * a value of "1" shows the entry paired with "1" in the list arrays. The null check covers
     * calls made before loadPreferences has looked the preference up.
     */
    private void setPreDownloadValue(String value) {
        if (preDownloadPreference != null) {
            preDownloadPreference.setValue(value);
            preDownloadPreference.setSummary(preDownloadPreference.getEntry());
        }
    }

    /** Kicks off a calculation of the temporary file use of this account. */
    private void calculateTemporaryFilesSize(boolean clearFirst) {
        // With clearFirst false the task only measures the files. With true it deletes them first.
        // Either way, the summary is updated when the task finishes.
        new CalculateTemporaryFilesSize(getContext(), this, clearFirst).execute(new Long[] { accountId });
    }

    // ------------------------------------------------------------------------
    // OnClick
    // ------------------------------------------------------------------------

    private boolean onAccountNameChanged(Preference pref, Object newValue) {
        // Blank or whitespace-only input is ignored and the old name stays. Returning false tells
        // the preference library not to apply the value itself, since text and summary were
        // already set here with the trimmed name.
        String name = newValue.toString().trim();
        if (!TextUtils.isEmpty(name)) {
            namePreference.setSummary(name);
            namePreference.setText(name);
            markSettingsChanged();
        }
        return false;
    }

    /**
     * An empty description falls back to the account's email address. For example, "   " becomes
     * the address, which is shown, passed to the callback and saved later by saveSettings.
     */
    private boolean onDescriptionChanged(Preference pref, Object newValue) {
        String name = newValue.toString().trim();
        if (TextUtils.isEmpty(name)) {
            name = account.emailAddress;
        }
        descriptionPreference.setSummary(name);
        descriptionPreference.setText(name);
        callback.onDescriptionChanged(name);
        markSettingsChanged();
        return false;
    }

    /**
     * Sets accountNeedsReload before leaving this screen, so onResume re-reads the account with
     * whatever the quick responses screen changed.
     */
    private boolean onQuickResponsesClicked(Preference pref) {
        accountNeedsReload = true;
        callback.onQuickResponsesRequested(account);
        return true;
    }

    /**
     * The signature text and switch are read back directly in saveSettings, so here only the
     * change is recorded and the library applies the value (true).
     */
    private boolean onSignatureChanged(Preference pref, Object newValue) {
        markSettingsChanged();
        return true;
    }

    /**
     * Unlike the other navigation handlers, this one returns false. The new interval comes back
     * through onResume, from the frequency fragment or from the reload.
     */
    private boolean onCheckFrequencyClicked(Preference pref) {
        accountNeedsReload = true;
        callback.onCheckFrequencyRequested(accountId);
        return false;
    }

    /**
     * On platforms with notification channels, the system channel settings screen owns sound,
     * light and vibration, so no account reload is needed. The summary is redrawn from the channel
     * on the next onResume. Older platforms go to the app's own notification screen and reload the
     * account afterwards.
     */
    private boolean onNotifyClicked(Preference pref) {
        if(ApiHelper.supportsNotificationChannels()) {
            startActivity(ChannelUtils.createAccountChannelSettingsIntent(
                    context, accountId));
            pendingNotificationSettings = true;
            return false;
        } else {
            accountNeedsReload = true;
            callback.onNotifyRequested(accountId);
            return true;
        }
    }

    /**
     * The incoming and outgoing server screens may change host auth rows, which UpdateAccountTask
     * re-reads on resume because accountNeedsReload is set here.
     */
    private boolean onIncomingClicked(Preference pref) {
        accountNeedsReload = true;
        callback.onIncomingRequested(account);
        return true;
    }

    private boolean onOutgoingClicked(Preference preference) {
        accountNeedsReload = true;
        callback.onOutgoingRequested(account);
        return true;
    }

    /**
     * Switch state is read in saveSettings, where it is written to the platform sync flag for
     * email and also decides whether a mailbox refresh runs.
     */
    private boolean onSyncEmailChanged(Preference pref, Object newValue) {
        markSettingsChanged();
        return true;
    }

    private boolean onSyncTaskChanged(Preference pref, Object newValue) {
        markSettingsChanged();
        return true;
    }

    /**
     * The value comes from the list's own entry values, so its index selects the label for the
     * summary. setValue applies it here, and returning false keeps the library from applying it a
     * second time.
     */
    private boolean onForwardCalendarChanged(Preference pref, Object newValue) {
        String newSyncKey = newValue.toString();
        int index = forwardCalendarPreference.findIndexOfValue(newSyncKey);
        forwardCalendarPreference.setSummary(forwardCalendarPreference.getEntries()[index]);
        forwardCalendarPreference.setValue(newSyncKey);
        markSettingsChanged();
        return false;
    }

    // Asks for the missing permission before contacts or calendar sync can be turned on
    private final Preference.OnPreferenceChangeListener permissionChangeListener =
            new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Both permissions are checked on every change, but only the one matching the switch's
            // key decides the outcome below.
            boolean contactsPermissionGranted = PermissionsHelper.hasPermission(context,
                    Manifest.permission.READ_CONTACTS);
            boolean calendarPermissionGranted = PermissionsHelper.hasPermission(context,
                    Manifest.permission.READ_CALENDAR);

            int text;
            // The change is refused and an explanation dialog is shown only when the switch's own
            // read permission is missing. This applies to switching off as well as on, since
            // newValue is not read. Any other case is accepted and marked for saving.
            if ((preference.getKey().equals(SYNC_CALENDAR_PREFERENCE))
                    && !calendarPermissionGranted) {
                text = R.string.email_calendar_permission_txt;
            } else if ((preference.getKey().equals(SYNC_CONTACTS_PREFERENCE))
                    && !contactsPermissionGranted) {
                text = R.string.email_contact_permission_txt;
            } else {
                markSettingsChanged();
                return true;
            }

            // The dialog is shown on the activity's fragment manager with no tag, so repeated
            // refused changes each add a dialog.
            EmailPermissionsContinueDialogFragment
                    .newInstance(text).show(getActivity().getSupportFragmentManager(), null);
            return false;
        }
    };

    /**
     * Same pattern as the forward calendar list: the summary shows the label of the chosen value,
     * setValue applies it, and false avoids a second apply.
     */
    private boolean onDaysToSyncChanged(Preference pref, Object newValue) {
        String newSyncKey = newValue.toString();
        int index = daysToSyncPreference.findIndexOfValue(newSyncKey);
        daysToSyncPreference.setSummary(daysToSyncPreference.getEntries()[index]);
        daysToSyncPreference.setValue(newSyncKey);
        markSettingsChanged();
        return false;
    }

    /**
     * Unlike the list handlers above, this returns true, so the library applies the value again
     * after setPreDownloadValue has set value and summary.
     */
    private boolean onPreDownloadChanged(Preference pref, Object newValue) {
        setPreDownloadValue(newValue.toString());
        markSettingsChanged();
        return true;
    }

    private boolean onBackgroundAttachmentsChanged(Preference pref, Object newValue) {
        markSettingsChanged();
        return true;
    }

    /**
     * Opens the security screen by id and reloads the account on return, since that screen may
     * change security flags copied back in onAccountRefreshed.
     */
    private boolean onSecurityClicked(Preference pref) {
        accountNeedsReload = true;
        callback.onSecurityRequested(accountId);
        return true;
    }

    /**
     * The dialog shows the current summary, which is the last formatted size. On confirm it calls
     * calculateTemporaryFilesSize(true). The settings are marked changed on every click, so
     * onPause saves even if the dialog is cancelled.
     */
    private boolean onTemporaryFilesClicked(Preference pref) {
        DeleteTemporaryFilesDialog dialog = DeleteTemporaryFilesDialog.newInstance(pref.getSummary(), this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        dialog.show(transaction, "DeleteTemporaryFilesDialog");

        markSettingsChanged();
        return true;
    }

    /**
     * An existing dialog with the same tag is reused, so repeated taps do not stack confirmation
     * dialogs. Deletion itself happens only in onDeleteConfirmed.
     */
    private boolean onDeleteAccountClicked(Preference pref) {
        DeleteAccountFragment f = (DeleteAccountFragment)
                getFragmentManager().findFragmentByTag(DeleteAccountFragment.FRAGMENT_TAG);
        if (f == null) {
            f = DeleteAccountFragment.newInstance(account, this);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            f.show(transaction, DeleteAccountFragment.FRAGMENT_TAG);
        }
        return true;
    }

    /**
     * Casts the attach context to Activity, so this relies on the fragment being attached to an
     * activity context.
     */
    private boolean onOutOfOfficeClicked(Preference preference) {
        AccountSetupOof.start((Activity) context, account);
        return true;
    }

    // ------------------------------------------------------------------------
    // Load task
    // ------------------------------------------------------------------------

    private static class LoadAccountTask extends BaseWeakTask {

        LoadAccountTask(@NonNull Context context, @NonNull AccountSettingsFragment parent) {
            super(context, parent);
        }

        /**
         * Returns null, which the fragment treats as a failed load, when the context is gone, the
         * account row is missing, or either host auth row is missing. A policyKey of 0 means no
         * policy row, so the policy is cleared explicitly rather than left from the restored
         * object.
         */
        protected Account loadAccount(Long... args) {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            Account account = Account.restoreAccountWithId(context, args[0]);
            if (account != null) {
                if (account.policyKey != 0L) {
                    account.policy = Policy.restorePolicyWithId(context, account.policyKey);
                } else {
                    account.policy = null;
                }
                account.hostAuthRecv = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);
                account.hostAuthSend = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeySend);
                if (account.hostAuthRecv == null || account.hostAuthSend == null) {
                    account = null;
                }
            }
            return account;
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return LoadAccountTask.class;
        }

        /**
         * Results arriving after cancellation or after the fragment is gone are dropped. On
         * failure, settingsChanged is cleared so onPause does not save a half-loaded state. On
         * success the preferences are inflated now only if the fragment is started and not yet
         * inflated; otherwise onStart does it.
         */
        protected void onAccountLoaded(Account account) {
            AccountSettingsFragment parent = (AccountSettingsFragment) getParent();
            if (parent == null) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            if (account == null) {
                parent.settingsChanged = false;
                parent.callback.onLoadFailed();
            } else {
                parent.account = account;
                if (parent.started && !parent.preferencesLoaded) {
                    parent.loadPreferences();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAccount((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAccountLoaded((Account) result);
        }
    }

    /**
     * Started on every onResume. It merges changes made by other settings screens into the
     * in-memory account and refreshes the summaries that depend on them.
     */
    private static class UpdateAccountTask extends BaseWeakTask {

        public UpdateAccountTask(@NonNull Context context, @NonNull AccountSettingsFragment parent) {
            super(context, parent);
        }

        /**
         * Runs on a worker thread. When a reload is needed, it writes fresh host auth rows
         * straight into parent.account and returns a separately restored account copy for
         * onAccountRefreshed to merge from. Otherwise it returns the fragment's own account
         * unchanged.
         */
        protected Account refreshAccount(Void... args) {
            Pair<Context, AccountSettingsFragment> contextAndParent = getContextAndParent();
            if (contextAndParent == null) {
                return null;
            }
            Context context = contextAndParent.first;
            AccountSettingsFragment parent = contextAndParent.second;

            Account result = parent.account;
            if (parent.accountNeedsReload) {
                parent.account.hostAuthRecv = HostAuth.restoreHostAuthWithId(context, parent.account.hostAuthKeyRecv);
                parent.account.hostAuthSend = HostAuth.restoreHostAuthWithId(context, parent.account.hostAuthKeySend);
                result = Account.restoreAccountWithId(context, parent.account.id);
            }
            return result;
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return UpdateAccountTask.class;
        }

        /**
         * Runs on the main thread. After a reload, only security flags, flags, delete policy,
         * ringtone, LED and vibrate are copied from the fresh copy, so in-memory edits made on
         * this screen, such as name or signature, are kept. The EAS sync switches are refreshed on
         * every resume, not only after a reload.
         */
        protected void onAccountRefreshed(Account account) {
            Pair<Context, AccountSettingsFragment> contextAndParent = getContextAndParent();
            if (contextAndParent == null) {
                return;
            }
            Context context = contextAndParent.first;
            AccountSettingsFragment parent = contextAndParent.second;

            Account savedAccount = parent.account;
            if (parent.accountNeedsReload) {
                // A missing fresh copy or a missing host auth row is handled like a failed initial
                // load: unsaved changes are dropped and the host is told.
                if (account == null || savedAccount.hostAuthRecv == null || parent.account.hostAuthSend == null) {
                    parent.settingsChanged = false;
                    parent.callback.onLoadFailed();
                    return;
                }
                // The whole flag word is replaced. Background attachment and signature-disabled
                // bits edited here but not yet saved are overwritten too, while their switches
                // keep their state, and saveSettings rebuilds those bits from the switches.
                savedAccount.setSecurityFlags(account.getSecurityFlags());
                int flags = account.getFlags();
                savedAccount.setFlags(flags);
                parent.updateNotificationSummary(flags);
                savedAccount.setDeletePolicy(account.getDeletePolicy());
                savedAccount.setRingtone(account.getRingtone());
                savedAccount.setNotificationLed(account.getNotificationLed());
                savedAccount.setVibrate(account.getVibrate());
                parent.accountNeedsReload = false;
            }
            if (savedAccount != null && savedAccount.hostAuthRecv != null) {
                if (Protocol.isEas(context, savedAccount.hostAuthRecv.mProtocol)) {
                    parent.updateSyncPreferences();
                }
            }

            // Only tells the activity which fragment is current when the fragment still has one.
            FragmentActivity activity = parent.getActivity();
            if (activity != null) {
                activity.onAttachFragment(parent.self);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return refreshAccount((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAccountRefreshed((Account) result);
        }
    }

    /**
     * Measures the temporary attachment files of one account, deleting them first when asked, and
     * puts the formatted size into the temporary files summary.
     */
    private static class CalculateTemporaryFilesSize extends BaseWeakTask {

        private boolean clearFirst;

        /**
         * @param parent is used to update the {@link Preference}.
         */
        CalculateTemporaryFilesSize(@NonNull Context context,
                                    @NonNull AccountSettingsFragment parent,
                                    boolean clearFirst) {
            super(context, parent);
            this.clearFirst = clearFirst;
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return CalculateTemporaryFilesSize.class;
        }

        /**
         * Runs on a worker thread. It returns null only when the context is gone, which makes
         * onSizeCalculated do nothing.
         */
        protected String calculateSize(Long... params) {
            final long accountId = params[0];

            Context context = getContext();
            if (context == null) {
                return null;
            }

            if (clearFirst) {
                // Clear the temporary files for this account.
                AttachmentStorage.deleteTemporaryFiles(
                        context,
                        accountId);
            }

            // Calculate the size.
            long sum = AttachmentStorage.getTemporaryFilesSize(
                    context,
                    accountId);

            return UiUtilities.formatFileSize(context, sum);
        }

        /**
         * The size is applied only while the fragment is added and the preference has been looked
         * up. A result that arrives after the screen closed is discarded.
         */
        protected void onSizeCalculated(String formattedSize) {
            super.onPostExecute(formattedSize);

            final AccountSettingsFragment parent = (AccountSettingsFragment) getParent();
            if (formattedSize == null
                    || parent == null
                    || !parent.isAdded()
                    || parent.temporaryFilesPreference == null) {
                return;
            }

            parent.temporaryFilesPreference.setSummary(formattedSize);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return calculateSize((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSizeCalculated((String) result);
        }
    }

    private static class LoadCheckFrequency extends BaseWeakTask {
        // Given the accountId it loads the checkFrequency setting for the account
        // and then updates the checkFrequencyPreference summary.
        public LoadCheckFrequency(@NonNull Context context,
                                  @NonNull AccountSettingsFragment parent) {
            super(context, parent);
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return LoadCheckFrequency.class;
        }

        /**
         * Runs on a worker thread. The offsyncinterval column of the first sync schedule row for
         * the account wins. Without a row, the account's own sync interval is used. If neither
         * exists, checkFrequency keeps its old value. The cursor is closed in finally even when
         * reading fails.
         */
        protected Void loadCheckFrequency(Long... args) {
            Pair<Context, AccountSettingsFragment> contextAndParent = getContextAndParent();
            if (contextAndParent == null) {
                return null;
            }
            Context context = contextAndParent.first;
            AccountSettingsFragment parent = contextAndParent.second;
            long accountId = args[0];
            Account account = Account.restoreAccountWithId(context, accountId);
            final ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(SyncSchedule.syncScheduleUri, SyncSchedule.projection,
                    "accountId=?", new String[] { String.valueOf(accountId) },
                    null);
            try {
                if (c != null && c.moveToFirst()) {
                    // Writes the fragment field from the worker thread. The summary itself is only
                    // touched in onFrequencyLoaded on the main thread.
                    parent.checkFrequency = c.getInt(c.getColumnIndex(
                            "offsyncinterval"));
                } else if (account != null) {
                    parent.checkFrequency = account.getSyncInterval();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        /**
         * The summary can only be set once loadPreferences has looked the preference up. If this
         * task finishes first, loadPreferences shows the value itself when it runs.
         */
        protected void onFrequencyLoaded(Void args) {
            super.onPostExecute(args);
            final AccountSettingsFragment parent = (AccountSettingsFragment) getParent();
            if (parent == null || parent.checkFrequencyPreference == null
                    || !parent.isAdded()) {
                return;
            }
            parent.updateCheckFrequencySummary();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCheckFrequency((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFrequencyLoaded((Void) result);
        }
    }

    /**
     * Dialog which asks the user once more to confirm deletion of an Account.
     */
    public static class DeleteAccountFragment extends DialogFragment {

        /**
         * Tag used by onDeleteAccountClicked to find a dialog already showing instead of opening a
         * second one.
         */
        private static final String FRAGMENT_TAG = "DeleteAccountFragment";
        private static final String DELETE_ACCOUNT_NAME = "DeleteAccountFragment.Name";

        /**
         * @param account whose display name is shown in the dialog.
         * @param target is notified when user confirms deletion.
         */
        public static DeleteAccountFragment newInstance(Account account, Fragment target) {
            DeleteAccountFragment f = new DeleteAccountFragment();

            Bundle args = new Bundle();
            args.putString(DELETE_ACCOUNT_NAME, account.getDisplayName());

            f.setArguments(args);
            f.setTargetFragment(target, 0);

            return f;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments are only set by newInstance, so a dialog created any other way is rejected
            // here.
            if (getArguments() == null) {
                throw new IllegalArgumentException("Call CostWarningDialog.newInstance()");
            }

            Context context = getActivity();
            String name = getArguments().getString(DELETE_ACCOUNT_NAME);

            return new AlertDialog.Builder(context)
                    .setTitle(R.string.account_delete_dlg_title)
                    .setMessage(
                            context.getString(R.string.account_delete_dlg_instructions_fmt, name))
                    .setPositiveButton(
                            R.string.okay_action,
                            (dialog, which) -> onOkConfirmed(dialog, which))
                    .setNegativeButton(
                            R.string.cancel_action,
                            (dialog, which) -> onCancelConfirmed(dialog, which))
                    .create();
        }

        private void onCancelConfirmed(DialogInterface dialog, int which) {
            dismiss();
        }

        /**
         * Only an AccountSettingsFragment target is told about the confirmation. The dialog closes
         * in both cases.
         */
        private void onOkConfirmed(DialogInterface dialog, int which) {
            Fragment target = getTargetFragment();
            if (target instanceof AccountSettingsFragment) {
                ((AccountSettingsFragment) target).onDeleteConfirmed();
            }
            dismiss();
        }
    }

    /**
     * Used until setCallback supplies a real host, and whenever it is given null, so callback
     * calls never need a null check.
     */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();
        @Override public void onAccountDeleted(Account account) {}
        @Override public void onLoadFailed() {}
        @Override public void onDescriptionChanged(String description) {}
        @Override public void onOutgoingRequested(Account account) {}
        @Override public void onSecurityRequested(long accountId) {}
        @Override public void onCheckFrequencyRequested(long accountId) {}
        @Override public void onIncomingRequested(Account account) {}
        @Override public void onNotifyRequested(long accountId) {}
        @Override public void onQuickResponsesRequested(Account account) {}
    }

    /**
     * Asks before deleting an account's temporary files. On confirm, the target fragment deletes
     * and re-measures through calculateTemporaryFilesSize(true).
     */
    public static class DeleteTemporaryFilesDialog extends DialogFragment {
        public static DeleteTemporaryFilesDialog newInstance(CharSequence fileSize, Fragment target) {
            DeleteTemporaryFilesDialog f = new DeleteTemporaryFilesDialog();

            Bundle arguments = new Bundle();
            // The size text is passed in as a char sequence, so the message shows exactly the
            // summary the user saw.
            arguments.putCharSequence("DeleteTemporaryFilesDialog.FileSize", fileSize);

            f.setArguments(arguments);
            f.setTargetFragment(target, 0);

            return f;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            CharSequence fileSize = getArguments().getCharSequence("DeleteTemporaryFilesDialog.FileSize");

            return new AlertDialog.Builder(context)
                    .setTitle(R.string.account_clear_temp_files_dlg_title)
                    .setMessage(context.getString(R.string.account_clear_temp_files_dlg_instructions_fmt, fileSize))
                    .setPositiveButton(
                            R.string.clear_action,
                            (dialog, which) -> onClearConfirmed(dialog, which))
                    .setNegativeButton(
                            R.string.cancel_action,
                            null)
                    .create();
        }

        private void onClearConfirmed(DialogInterface dialog, int which) {
            Fragment target = getTargetFragment();
            if (target instanceof AccountSettingsFragment) {
                ((AccountSettingsFragment) target).calculateTemporaryFilesSize(true);
            }
            dismiss();
        }
    }

    /**
     * Looks up the label for checkFrequency by position: the decimal string is compared with each
     * value, and the entry at the same index becomes the summary. For example, checkFrequency 15
     * matches "15" at index i and shows entries[i]. A value not in the list leaves an empty
     * summary.
     */
    private void updateCheckFrequencySummary() {
        CharSequence[] checkFrequencyValues =
                getResources().getTextArray(R.array.account_settings_check_frequency_values_push);
        CharSequence[] checkFrequencyEntries =
                getResources().getTextArray(R.array.account_settings_check_frequency_entries_push);
        int x = 0;
        String value = Integer.toString(checkFrequency);
        CharSequence summary = "";
        // Relies on these lists being of identical size. If you add, must add both.
        for (CharSequence checkVal : checkFrequencyValues) {
            if (checkVal.equals(value)) {
                summary = checkFrequencyEntries[x];
                break;
            }
            x++;
        }
        checkFrequencyPreference.setSummary(summary);
    }

    /**
     * On channel platforms the summary comes from the account-level channel, with folder id -1L,
     * and flags are ignored; that is why onResume can pass 0 after the channel screen. On older
     * platforms four bits of flags are read. For example, flags 3 turns on sound and vibrate and
     * turns off LED and silent subject.
     */
    private void updateNotificationSummary(int flags) {
        if (notifyPreference == null) {
            return;
        }

        String summary;

        if (ApiHelper.supportsNotificationChannels()) {
            NotificationController ctr = NotificationController.getInstance(context);
            NotificationChannel channel = ctr.getChannel(accountId, -1L);
            boolean vibrationSupported = ctr.isVibrationSupported();
            summary = ChannelUtils.getChannelSummary(context, channel, vibrationSupported);
        } else {
            boolean soundEnabled =
                    (flags & 1) != 0;
            boolean ledEnabled =
                    (flags & 0x1000000) != 0;
            boolean silentSubject =
                    (flags & 0x10000000) != 0;
            boolean vibrateEnabled =
                    (flags & 2) != 0;
            summary = ChannelUtils.buildSummary(
                    context,
                    soundEnabled,
                    ledEnabled,
                    silentSubject,
                    vibrateEnabled);
        }
        notifyPreference.setSummary(summary);
    }

    // ------------------------------------------------------------------------

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences are not inflated here, because their values need the account. Inflation
        // waits for the account load and onStart.
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSettingsFragment.class, "onCreate");
        }

        // Read the arguments and start loading the account they name
        Bundle args = getArguments();
        if (args != null) {
            accountId = args.getLong(ARG_ACCOUNT_ID, -1);
            // Loading is skipped for a missing id (-1) and when preferences are already inflated.
            // The check frequency is loaded by a separate task, because it comes from the sync
            // schedule rather than the account row.
            if (accountId >= 0 && !preferencesLoaded) {
                loadAccount(accountId);
                new LoadCheckFrequency(getContext(), this).execute(new Long[] { accountId });
            }
        }
        // Starts clear, so the first onResume only refreshes without re-reading the account.
        accountNeedsReload = false;
    }

    public void setCallback(Callback callback) {
        // A null argument restores the no-op callback instead of storing null.
        this.callback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSettingsFragment.class, "onActivityCreated");
        }

        // Parent padding is reset on the fragment's view before the superclass finishes setting
        // up.
        UiUtilities.resetParentPadding(getView());

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both fields are set before any listener or task can use them, since attach comes before
        // onCreatePreferences.
        this.context = context;
        this.self = this;
    }

    @Override
    public void onDestroy() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSettingsFragment.class, "onDestroy");
        }

        super.onDestroy();
        // Cancels the account load so that a result arriving after destruction is not applied. The
        // other tasks check isAdded or their parent themselves.
        Utility.cancelTask(loadTask);
        loadTask = null;
    }

    @Override
    public void onPause() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSettingsFragment.class, "onPause");
        }

        // Saves only when a listener recorded a change. Load failure and account deletion clear
        // the flag, so those paths skip saving.
        if (settingsChanged) {
            saveSettings();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSettingsFragment.class, "onResume");
        }

        super.onResume();

        // The host must be an AccountSettings activity, because its currentFragment is read here.
        AccountSettings activity = (AccountSettings) getActivity();
        if (accountNeedsReload) {
            AccountCheckFrequencyFragment accountCheckFrequencyFragment = null;
            // If the AccountCheckFrequencyFragment is alive, retrieve the off peak frequency.
            if (activity.currentFragment instanceof AccountCheckFrequencyFragment) {
                accountCheckFrequencyFragment = (AccountCheckFrequencyFragment)
                        activity.currentFragment;
                checkFrequency = accountCheckFrequencyFragment.getOffPeakSyncInterval();
                updateCheckFrequencySummary();
            }
        }
        activity.onAttachFragment(this);
        // Runs on every resume. It merges external changes only when accountNeedsReload is set,
        // but always refreshes the EAS sync switches.
        new UpdateAccountTask(activity.getBaseContext(), this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        // Redraws the summary from the notification channel after the system channel screen; the
        // flags argument is unused on that path.
        if (pendingNotificationSettings) {
            updateNotificationSummary(0);
            pendingNotificationSettings = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSettingsFragment.class, "onSaveInstanceState");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSettingsFragment.class, "onStart");
        }

        super.onStart();
        started = true;
        // Inflates here when the account finished loading before the fragment started. A partly
        // restored account without host auth rows is not used.
        if (account != null && account.hostAuthRecv != null
                && account.hostAuthSend != null && !preferencesLoaded) {
            loadPreferences();
        }
    }

    @Override
    public void onStop() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSettingsFragment.class, "onStop");
        }
        super.onStop();
        // Cleared so that a load finishing while stopped waits for the next onStart instead of
        // inflating right away.
        started = false;
    }

    /**
     * Inflates the preferences and fills them with the values of the loaded account.
     */
    private void loadPreferences() {
        // The XML is inflated before any findPreference call. The flags are set right after, so
        // the initial values filled in below are not treated as user edits.
        addPreferencesFromResource(R.xml.account_settings_preferences);
        preferencesLoaded = true;
        settingsChanged = false;

        // General UI preferences
        PreferenceCategory syncCategory = (PreferenceCategory)
                findPreference(SYNC_SETTINGS_CATEGORY);
        PreferenceCategory generalCategory = (PreferenceCategory)
                findPreference(GENERAL_SETTINGS_CATEGORY);

        descriptionPreference = (EditTextPreference) findPreference(DISPLAY_NAME_PREFERENCE);
        // The display name fills both summary and edit text; onDescriptionChanged keeps them in
        // step afterwards.
        descriptionPreference.setSummary(account.getDisplayName());
        descriptionPreference.setText(account.getDisplayName());
        descriptionPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onDescriptionChanged(preference, newValue));

        namePreference = (EditTextPreference) findPreference(ACCOUNT_NAME_PREFERENCE);
        String accountName = account.getSenderName();
        // A missing sender name is shown as an empty string, and saveSettings then stores the
        // trimmed text, which is "".
        if (accountName == null) {
            accountName = "";
        }
        namePreference.setSummary(accountName);
        namePreference.setText(accountName);
        namePreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onAccountNameChanged(preference, newValue));

        signaturePreference = (EditTextSwitchPreference) findPreference(SIGNATURE_PREFERENCE);
        String signature = account.getSignature();
        // With no stored signature, the device default is shown. saveSettings maps unchanged
        // default text back to null, so nothing device-specific is written.
        if (signature == null) {
            signature = UiUtilities.getSignatureForDevice(context);
        }
        signaturePreference.setText(signature);
        signaturePreference.setChecked(!account.isSignatureDisabled()); // NOT operator because the setting is inverted
        signaturePreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onSignatureChanged(preference, newValue));

        // The protocol read here decides which preferences stay. EAS-only items are removed for
        // other protocols further down.
        String protocol = Account.getProtocol(context, account.id);

        boolean isEasAccount = Protocol.isEas(context, protocol);

        checkFrequencyPreference = findPreference(CHECK_FREQUENCY_PREFERENCE);
        checkFrequencyPreference.setOnPreferenceClickListener(
                (preference ) -> onCheckFrequencyClicked(preference));
        // Set summary to current value (may be overridden if new value is loaded from provider)
        updateCheckFrequencySummary();

        Preference oof = findPreference(OOF_PREFERENCE);
        // Out of office is only offered for EAS accounts and is removed from the general category
        // otherwise.
        if (isEasAccount) {
            oof.setOnPreferenceClickListener(preference -> onOutOfOfficeClicked(preference));
        } else {
            generalCategory.removePreference(oof);
        }

        findPreference(QUICK_RESPONSES_PREFERENCE)
                .setOnPreferenceClickListener(
                        (preference) -> onQuickResponsesClicked(preference));

        // The pre-download list shows the account's stored value through setPreDownloadValue
        // before its listener is attached.
        preDownloadPreference = (ListPreference) findPreference(PRE_DOWNLOAD_PREFERENCE);
        setPreDownloadValue(String.valueOf(account.preDownload));
        preDownloadPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onPreDownloadChanged(preference, newValue));
        syncCategory.addPreference(preDownloadPreference);

        daysToSyncPreference = (ListPreference) findPreference(DAYS_TO_SYNC_PREFERENCE);
        final boolean pop3 = Protocol.isPop3(context, protocol);
        final boolean imap = Protocol.isImap(context, protocol);
        // POP3 accounts get a different title and dialog title for the same list.
        if (pop3) {
            daysToSyncPreference.setTitle(R.string.account_setup_options_mail_window_pop3_label);
            daysToSyncPreference.setDialogTitle(R.string.account_setup_options_mail_window_pop3_label);
        }
        if (isEasAccount) {
            // A policy with a positive maximum email lookback limits the choices to the first
            // maxCount entries of the resource arrays, so those arrays must hold at least maxCount
            // items. The stored lookback is capped. For example, maxCount 3 with stored lookback 5
            // offers three entries and selects "3".
            if (account.policy != null && account.policy.maxEmailLookback > 0) {
                final int maxCount = account.policy.maxEmailLookback;
                CharSequence[] val = context.getResources().
                        getTextArray(R.array.account_settings_mail_window_values);
                CharSequence[] entries = context.getResources().
                        getTextArray(R.array.account_settings_mail_window_entries);
                CharSequence[] valueArray = new CharSequence[maxCount];
                CharSequence[] entryArray = new CharSequence[maxCount];
                for (int i = 0; i < maxCount; i++) {
                    valueArray[i] = val[i];
                    entryArray[i] = entries[i];
                }
                daysToSyncPreference.setEntries(entryArray);
                daysToSyncPreference.setEntryValues(valueArray);
                int lookBack = account.getSyncLookback();
                daysToSyncPreference.setValue((lookBack > maxCount)
                        ? String.valueOf(maxCount) : String.valueOf(lookBack));
            } else {
                daysToSyncPreference.setEntries(R.array.account_settings_mail_window_entries);
                daysToSyncPreference.setEntryValues(R.array.account_settings_mail_window_values);
                daysToSyncPreference.setValue(String.valueOf(account.getSyncLookback()));
            }
        } else {
            // Accounts that are neither EAS, IMAP nor POP3 keep the entries declared in the XML;
            // only the value is set.
            if (imap) {
                daysToSyncPreference.setEntries(R.array.account_settings_imap_window_entries);
                daysToSyncPreference.setEntryValues(R.array.account_settings_imap_window_values);
            } else if (pop3) {
                daysToSyncPreference.setEntries(R.array.account_settings_pop3_window_entries);
                daysToSyncPreference.setEntryValues(R.array.account_settings_pop3_window_values);
            }
            daysToSyncPreference.setValue(String.valueOf(account.getSyncLookback()));
        }
        // Set after the entries and value are final, so the label matches the list actually
        // offered.
        daysToSyncPreference.setSummary(daysToSyncPreference.getEntry());
        daysToSyncPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onDaysToSyncChanged(preference, newValue));
        syncCategory.addPreference(daysToSyncPreference);

        backgroundAttachmentsPreference
                = (SwitchPreferenceCompat) findPreference(BACKGROUND_ATTACHMENTS_PREFERENCE);
        // POP3 accounts lose the background attachments switch. The others show flag bit 0x100,
        // which saveSettings rebuilds from the switch.
        if (Protocol.isPop3(context, account.hostAuthRecv.mProtocol)) {
            syncCategory.removePreference(backgroundAttachmentsPreference);
        } else {
            backgroundAttachmentsPreference.setChecked(
                    (account.getFlags() & 0x100) != 0);
            backgroundAttachmentsPreference.setOnPreferenceChangeListener(
                    (preference, newValue) -> onBackgroundAttachmentsChanged(preference, newValue));
        }

        PreferenceScreen security = (PreferenceScreen) findPreference(SECURITY_PREFERENCE);
        // The listener is attached before the check, so the S/MIME setting only decides whether
        // the item is shown.
        security.setOnPreferenceClickListener((preference) -> onSecurityClicked(preference));
        if (!SmimeUtility.isSmimeEnabled(context)) {
            generalCategory.removePreference(security);
        }

        notifyPreference = findPreference(NOTIFY_PREFERENCE);
        // Initial summary from the loaded account's flags; UpdateAccountTask recomputes it after a
        // reload.
        updateNotificationSummary(account.flags);
        notifyPreference.setOnPreferenceClickListener(
                (preference) -> onNotifyClicked(preference));

        if (ApiHelper.supportsNotificationChannels()) {
            // The folder button is only wired on channel platforms. Elsewhere it keeps whatever
            // the XML gives it.
            FolderButtonPreference folderPreference = (FolderButtonPreference)
                    findPreference(SIDESYNC_FOLDER_BUTTON_PREFERENCE);
            folderPreference.setOnClickListener(
                    (v) -> showApplyToAllFoldersDialog(v));
        }

        findPreference(INCOMING_PREFERENCE)
                .setOnPreferenceClickListener((preference) -> onIncomingClicked(preference));
        Preference outgoingPreference = findPreference(OUTGOING_PREFERENCE);
        boolean outgoingConfigurable = true;
        // The outgoing item is removed only when a sender is created and reports no settings
        // activity. A null sender or a MessagingException keeps the item clickable.
        try {
            Sender sender = Sender.getInstance(context, account);
            if (sender != null && sender.getSettingsActivity() == null) {
                outgoingConfigurable = false;
            }
        } catch (MessagingException ignore) {
            // Keep the outgoing preference when the sender cannot be created
        }
        if (outgoingConfigurable) {
            outgoingPreference.setOnPreferenceClickListener(
                    (preference) -> onOutgoingClicked(preference));

        } else {
            generalCategory.removePreference(outgoingPreference);
        }

        syncContactsPreference = (SwitchPreferenceCompat) findPreference(SYNC_CONTACTS_PREFERENCE);
        syncCalendarPreference = (SwitchPreferenceCompat) findPreference(SYNC_CALENDAR_PREFERENCE);
        syncEmailPreference = (SwitchPreferenceCompat) findPreference(SYNC_EMAIL_PREFERENCE);
        syncTaskPreference = (SwitchPreferenceCompat) findPreference(SYNC_TASK_PREFERENCE);

        // Only EAS accounts show sync switches, read from the platform sync flags. The tasks
        // switch also needs the tasks app installed. Other protocols lose all four switches.
        if (Protocol.isEas(context, account.hostAuthRecv.mProtocol)) {
            updateSyncPreferences();

            if (!Utilities.isTasksAppInstalled(context)) {
                syncCategory.removePreference(syncTaskPreference);
            }
        } else {
            syncCategory.removePreference(syncContactsPreference);
            syncCategory.removePreference(syncCalendarPreference);
            syncCategory.removePreference(syncEmailPreference);
            syncCategory.removePreference(syncTaskPreference);
        }

        forwardCalendarPreference = (ListPreference) findPreference(FORWARD_CALENDAR_PREFERENCE);
        if (Protocol.isEas(context, protocol)) {
            // A valid policy calendar age limits the choices to the first maxCalendarAgeFilter - 3
            // entries of the resource arrays. A stored look-forward of 0, or one above the limit,
            // is replaced by the limit. For example, a limit of 6 offers three entries, and a
            // stored 0 selects "6".
            if (account.policy != null && (Policy.MaxCalendarAgeFilter.isValid(account
                    .policy.maxCalendarLookback))) {
                // Only offer the values allowed by the policy's maximum calendar age.
                final int maxCalendarAgeFilter = account.policy.maxCalendarLookback;
                final int lookForwardAfterAccountSetup = account.getCalendarLookForward();
                CharSequence[] values = context.getResources().
                        getTextArray(R.array.account_settings_forward_calendar_window_values);
                CharSequence[] entries = context.getResources().
                        getTextArray(R.array.account_settings_forward_calendar_window_entries);

                CharSequence[] valuesArray = new CharSequence[maxCalendarAgeFilter - 3];
                CharSequence[] entriesArray = new CharSequence[maxCalendarAgeFilter - 3];
                for (int i = 0; i < maxCalendarAgeFilter - 3; i++) {
                    valuesArray[i] = values[i];
                    entriesArray[i] = entries[i];
                }

                forwardCalendarPreference.setEntries(entriesArray);
                forwardCalendarPreference.setEntryValues(valuesArray);
                if (lookForwardAfterAccountSetup == 0 ||
                        lookForwardAfterAccountSetup > maxCalendarAgeFilter) {
                    forwardCalendarPreference.setValue(String.valueOf(maxCalendarAgeFilter));
                } else {
                    forwardCalendarPreference.setValue(String.valueOf(
                            lookForwardAfterAccountSetup));
                }
            } else {
                forwardCalendarPreference.setEntries(
                        R.array.account_settings_forward_calendar_window_entries);
                forwardCalendarPreference.setEntryValues(
                        R.array.account_settings_forward_calendar_window_values);

                forwardCalendarPreference.setValue(String.valueOf(account.getCalendarLookForward()));
            }

            // The summary is taken after the value is set, so it shows the label of the selected
            // window.
            forwardCalendarPreference.setSummary(forwardCalendarPreference.getEntry());

            forwardCalendarPreference.setOnPreferenceChangeListener(
                    (preference, newValue) -> onForwardCalendarChanged(preference, newValue));
        } else {
            syncCategory.removePreference(forwardCalendarPreference);
        }

        Preference deletePreference = findPreference(DELETE_ACCOUNT_PREFERENCE);
        // The delete item is shown for every account, but enabled only when account modification
        // is allowed.
        deletePreference.setEnabled(Utilities.isAccountModificationAllowed(context));
        deletePreference.setOnPreferenceClickListener(
                (preference) -> onDeleteAccountClicked(preference));

        temporaryFilesPreference = findPreference(TEMPORARY_FILES_PREFERENCE);
        // Fills the summary with the current size without deleting anything. The summary is
        // updated asynchronously when the task finishes.
        calculateTemporaryFilesSize(false /* don't clear files */);
        temporaryFilesPreference.setOnPreferenceClickListener(
                (preference) -> onTemporaryFilesClicked(preference));
    }

    /**
     * Builds the platform account from the email address and the Exchange account type, and
     * mirrors its automatic sync flags into the four switches. Without the read permission for
     * contacts or calendar, that switch shows off whatever the stored flag is.
     */
    private void updateSyncPreferences() {
        final android.accounts.Account androidAccount = new android.accounts.Account(
                account.emailAddress, Protocol.getExchangeAccountType(context));

        boolean contactsPermissionGranted =
                PermissionsHelper.hasPermission(context, Manifest.permission.READ_CONTACTS);
        boolean calendarPermissionGranted =
                PermissionsHelper.hasPermission(context, Manifest.permission.READ_CALENDAR);

        if (contactsPermissionGranted) {
            syncContactsPreference.setChecked(ContentResolver.getSyncAutomatically(
                    androidAccount, ContactsContract.AUTHORITY));
        } else {
            syncContactsPreference.setChecked(false);
        }
        // Contacts and calendar share the permission-checking listener, so a change is refused
        // while the read permission is missing.
        syncContactsPreference.setOnPreferenceChangeListener(permissionChangeListener);

        if (calendarPermissionGranted) {
            syncCalendarPreference.setChecked(ContentResolver.getSyncAutomatically(
                    androidAccount, CalendarContract.AUTHORITY));
        } else {
            syncCalendarPreference.setChecked(false);
        }
        syncCalendarPreference.setOnPreferenceChangeListener(permissionChangeListener);

        syncEmailPreference.setChecked(ContentResolver.getSyncAutomatically(androidAccount,
                EmailContent.CONTENT_AUTHORITY));
        syncEmailPreference.setOnPreferenceChangeListener((preference, newValue) ->
                onSyncEmailChanged(preference, newValue));

        // Tasks sync uses a fixed provider authority string rather than a constant, and
        // saveSettings writes the same string.
        syncTaskPreference.setChecked(ContentResolver.getSyncAutomatically(androidAccount,
                "com.velnenor.tasks.provider"));
        syncTaskPreference.setOnPreferenceChangeListener((preference, newValue) ->
                onSyncTaskChanged(preference, newValue));
    }

    private void markSettingsChanged() {
        // Only sets the flag; the actual write happens in onPause.
        settingsChanged = true;
    }

    /**
     * Save user modifications to accounts based on current values in the UI.
     */
    private void saveSettings() {
        // Clear the background attachments and signature flags before setting them again
        int modflags = account.getFlags() & ~0x02000100;
        if (backgroundAttachmentsPreference.isChecked()) {
            modflags |= 0x100;
        }

        account.setDisplayName(descriptionPreference.getText().trim());
        account.setSenderName(namePreference.getText().trim());
        String signature = signaturePreference.getText();
        // Whitespace-only text is stored as "". Text equal to the device default is stored as
        // null, so loadPreferences shows the current device default again. Any other text is
        // stored as typed, untrimmed.
        if (signature.trim().isEmpty()) {
            signature = "";
        } else if (signature.equals(UiUtilities.getSignatureForDevice(context))) {
            signature = null;
        }
        account.setSignature(signature);
        account.preDownload = Integer.valueOf(
                preDownloadPreference.getValue());

        // Use the isChecked state of the signature preference to set
        // the signature disabled flag.
        modflags |= signaturePreference.isChecked()
                ? 0
                : 0x02000000;
        // Store modifications into the account.
        account.setFlags(modflags);

        int syncWindow = Integer.parseInt(daysToSyncPreference.getValue());
        // The old lookback is compared before setSyncLookback overwrites it. A refresh is needed
        // only when email sync is on and the window changed, and lookBackIncreased tells POP3
        // whether the window grew.
        boolean refreshNeeded = syncEmailPreference.isChecked()
                && account.getSyncLookback() != syncWindow;
        boolean lookBackIncreased = account.getSyncLookback() < syncWindow;
        account.setSyncLookback(syncWindow);

        boolean isEasAccount = Protocol.isEas(context, account.hostAuthRecv.mProtocol);
        // Only EAS accounts have the forward calendar preference
        boolean forwardCalendarChanged = false;
        // Only EAS accounts have a forward calendar list. A changed value triggers an immediate
        // calendar sync below.
        if (isEasAccount) {
            int forwardCalendar = Integer.parseInt(
                    forwardCalendarPreference.getValue());
            forwardCalendarChanged = forwardCalendar != account
                    .getCalendarLookForward();
            account.setCalendarLookForward(forwardCalendar);
        }

        // Save changes to provider
        ContentValues cv = AccountSettingsUtils.toContentValues(account);
        // The sync interval is dropped from the values written, so this save leaves the stored
        // interval unchanged; the check frequency screen manages it.
        cv.remove("syncInterval");
        account.update(context, cv);

        // Update the automatic sync flags of the account's sync adapters.
        if (isEasAccount) {
            final android.accounts.Account androidAccount = new android.accounts.Account(
                    AccountSettingsFragment.this.account.emailAddress,
                    Protocol.getExchangeAccountType(context));
            // Writes the four switch states to the platform sync flags, using the same account
            // identity that updateSyncPreferences read from.
            ContentResolver.setSyncAutomatically(
                    androidAccount, ContactsContract.AUTHORITY, syncContactsPreference.isChecked());
            ContentResolver.setSyncAutomatically(
                    androidAccount, CalendarContract.AUTHORITY, syncCalendarPreference.isChecked());
            ContentResolver.setSyncAutomatically(
                    androidAccount, EmailContent.CONTENT_AUTHORITY, syncEmailPreference.isChecked());
            ContentResolver.setSyncAutomatically(
                    androidAccount, "com.velnenor.tasks.provider",
                    syncTaskPreference.isChecked());

            if (forwardCalendarChanged) {
                // ensure that changes to calendar window are pushed immediately
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(
                        androidAccount, CalendarContract.AUTHORITY, extras);
            }
        }

        if (refreshNeeded) {
            // The visible-limit reset is started asynchronously before the account refresh is
            // requested, so the two are not ordered against each other.
            refreshMailboxIfNeeded(lookBackIncreased);
            RefreshManager.getInstance(context).refreshAccount(context, account.id, false);
        }

        // Always runs at the end of a save, even when no sync-related value changed.
        Email.setServicesEnabledAsync(context);
    }

    /**
     * Resets the visible limit of the account's mailboxes for IMAP accounts,
     * and for POP3 accounts when the sync window grew.
     */
    private void refreshMailboxIfNeeded(boolean lookBackIncreased) {
        // IMAP always resets after a window change. POP3 resets only when the window grew; for
        // example, going from the first to the third list value resets, while going back does not.
        final String protocol = account.hostAuthRecv.mProtocol;
        final boolean showRefreshButton =
                Protocol.isImap(context, protocol) ||
                        (Protocol.isPop3(context, protocol) && lookBackIncreased);
        if (showRefreshButton) {
            EmailAsyncTask.runAsync(
                    () -> resetVisibleLimit());
        }
    }

    /**
     * Runs off the main thread through EmailAsyncTask. It sets visibleLimit to 0 on every mailbox
     * row whose accountKey is this account's id.
     */
    private void resetVisibleLimit() {
        ContentValues cv = new ContentValues();
        cv.put("visibleLimit", 0);
        context.getContentResolver().update(Mailbox.CONTENT_URI, cv,
                "accountKey=?",
                new String[] {
                        Long.toString(account.id) });
    }

    /**
     * Clears the flag before reporting the deletion, so the onPause that follows does not write
     * the deleted account back to the provider.
     */
    private void onDeleteConfirmed() {
        settingsChanged = false;
        callback.onAccountDeleted(account);
    }
}
