/*
 * Shows the general mail settings screen, backed by the "AndroidMail.Main" shared preferences
 * file, together with an account list that a loader fills in the background. onCreatePreferences
 * first upgrades that file's stored version if needed, then inflates the XML, reads the debug and
 * open-screen arguments and starts the account loader. onLoadFinished rebuilds the accounts
 * category and appends the add-account and debug entries. On each resume, initPreferences binds
 * the setting widgets to the Preferences object, and onPreferenceChange writes user changes back.
 * The host hears about account clicks, an empty list and debug clicks through Callback, and static
 * helpers read or write some boolean settings after running the same upgrade.
 */
package com.velnenor.email.activity.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.ResourceHelper;
import com.velnenor.email.activity.ActivityHelper;
import com.velnenor.email.activity.AttachmentPreferenceFragment;
import com.velnenor.email.activity.PromotionActivity;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.helper.CalendarPermissionHelper;
import com.velnenor.email.provider.AddressCache;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.SearchHistory;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.PermissionsHelper;
import com.velnenor.mail.ui.MailAsyncTaskLoader;

import java.util.Map;
import java.util.Set;

/**
 * Acts as its own loader callback for the account array and as the change listener for every
 * setting that initPreferences binds.
 */
public class GeneralPreferences extends PreferenceFragmentCompat
        implements LoaderManager.LoaderCallbacks<Account[]>,
        Preference.OnPreferenceChangeListener {

    /**
     * No-op Callback used whenever no host callback is set, so calls on mCallback never need a
     * null check.
     */
    private static class EmptyCallback implements  Callback {
        /**
         * Shared instance that setCallback falls back to when it is passed null.
         */
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onAccountListEmpty() {
        }

        @Override
        public void onAccountSettingsRequested(Bundle accountInformation) {
        }

        @Override
        public void onDebugRequested() {
        }
    }

    /**
     * Events forwarded to the host: a settings request for a clicked account, a null account list
     * outside debug mode, and a click on the debug entry.
     */
    public interface Callback {
        void onAccountSettingsRequested(Bundle accountInformation);
        void onAccountListEmpty();
        void onDebugRequested();
    }

    /**
     * findPreference looks up these keys in the inflated general_preferences resource, and
     * initPreferences uses each result without a null check, so each bound key must exist there.
     */
    private static final String KEY_MESSAGELIST_CHECKBOX_PREFERENCE = "messagelist_checkbox";
    private static final String KEY_CLEAR_CACHED_ADDRESS = "clear_cached_addresses";
    private static final String KEY_CLEAR_CACHED_SEARCH_TERMS = "clear_cached_search_terms";
    private static final String KEY_AUTO_ADVANCE_PREFERENCE = "auto_advance";
    private static final String KEY_TEXT_ZOOM_PREFERENCE = "text_zoom";
    private static final String KEY_FITSCREEN_ENABLED_PREFERENCE = "fit_to_screen";
    private static final String KEY_CLEAR_TRUSTED_SENDERS = "clear_trusted_senders";
    private static final String KEY_SHOW_PROMOTION_PREFERENCE = "show_promotion";
    private static final String KEY_DISPLAY_DELETE_PREFERENCE = "display_delete_message_dialog";
    private static final String KEY_CHOOSE_THEME_PREFERENCE = "choose_theme";
    private static final String KEY_SWIPE_TO_DELETE_PREFERENCE = "messagelist_swipe_to_delete";
    private static final String KEY_SHOW_AGENDA_PREFERENCE = "show_agenda";
    private static final String KEY_DIRECT_REPLY_PREFERENCE = "enable_direct_reply";
    private static final String KEY_ATTACHEMENT_STORAGE_LOCATION = "attachment_temp_files_location";
    private static final String KEY_MESSAGE_PREVIEW_ROWS = "message_preview_rows";
    private static final String KEY_IMAGE_ATTACHMENT_SIZE = "image_attachment_size";
    private static final String KEY_DEFAULT_NOTIFICATION_ACTION = "default_notification_action";
    /**
     * The switch under this key is shown as the inverse of Preferences.isSenderAboveSubject,
     * unlike the "SenderAboveSubject" key that the static helpers accept.
     */
    private static final String KEY_SUBJECT_ABOVE_SENDER_PREFERENCE = "SubjectAboveSender";
    /**
     * Argument naming a sub-screen to open at once; showAttachmentPreferences acts only on
     * ATTACHMENT_PREFERENCES.
     */
    private static final String KEY_PREFERENCE_TO_OPEN = "preference_to_open_key";
    private static final String ATTACHMENT_PREFERENCES = "attachment_preferences";

    /**
     * Category that holds the account entries, the add-account entry and the debug entry;
     * populateAccounts empties it before refilling.
     */
    private static final String CATEGORY_ACCOUNTS = "category_accounts";

    /**
     * Shared preferences file name used both by the inflated widgets and by the static upgrade
     * code.
     */
    private static final String MAIN_PREFS = "AndroidMail.Main";

    /**
     * Stored version number; a file that has never been upgraded has no value, reads as 0 and so
     * counts as out of date.
     */
    private static final String KEY_VERSION_PREFERENCE = "pref_version";
    private static final String DEBUG = "debug";
    private static final String ADD_ACCOUNT = "add_account";
    private static final String DIALOG_CLEAR_CACHED_ADDRESS = "ClearCachedAddressesDialog";
    private static final String DIALOG_CLEAR_CACHED_SEARCH_TERMS = "ClearCachedSearchHistoryDialog";
    /**
     * Target version: after migrating, upgradePreferences throws unless the version it reached
     * equals this.
     */
    private static final int PREF_VERSION = 1;

    /**
     * onCreateLoader only builds a loader for this id and returns null for any other.
     */
    private static final int LOADER_ID_ACCOUNT_LIST = 13;

    /**
     * Assigned in initPreferences on each resume; the click and change handlers dereference it, so
     * they rely on onResume having run first.
     */
    private Preferences mPreferences;

    private ListPreference mChooseThemePref;
    private ListPreference mAutoAdvancePref;
    private ListPreference mTextZoomPref;
    private ListPreference mMessagePreviewRowsPref;
    private ListPreference mImageAttachmentSizePref;
    private ListPreference mDefaultNotificationPref;

    private SwitchPreferenceCompat mFitToScreenPref;
    private SwitchPreferenceCompat mSubjectAboveSenderPref;
    private SwitchPreferenceCompat mShowAgendaPref;
    private SwitchPreferenceCompat mDirectReplyPref;
    private SwitchPreferenceCompat mDisplayDeleteDialogPref;
    private SwitchPreferenceCompat mMessageListCheckboxPref;

    /**
     * Summary used for an account whose stored address has no '@'; it is read once in
     * onCreatePreferences.
     */
    private String mNoAddressSummary;

    /**
     * Taken from the DEBUG argument and also set true by addDebugPreference. While it is true, a
     * null account list does not trigger onAccountListEmpty.
     */
    private boolean mDebugMode = false;
    private boolean mResumed;
    /**
     * Never null: it starts as the no-op callback and setCallback keeps it that way.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    /**
     * Text zoom labels, loaded on the first call to updateTextZoomSummary and cached afterwards.
     */
    CharSequence[] mTextZoomEntries;

    /**
     * Loads every account with Account.loadAllAccounts on the loader's background thread, passing
     * Account.ADD_ACCOUNT_URI to MailAsyncTaskLoader.
     */
    public static class LoadAccountListLoader extends MailAsyncTaskLoader<Account[]> {

        LoadAccountListLoader(Context context) {
            super(context, Account.ADD_ACCOUNT_URI);
        }

        @Override
        public Account[] loadInBackground() {
            return loadAccounts();
        }

        public Account[] loadAccounts() {
            return Account.loadAllAccounts(getContext());
        }

        @Override
        protected void releaseResources(Account[] data) {
            // Passes the array being dropped to onAccountsLoaded, which is an empty hook in this
            // class.
            onAccountsLoaded(data);
        }

        protected void onAccountsLoaded(Account[] account) {
        }
    }

    @Override
    public Loader<Account[]> onCreateLoader(int id, Bundle args) {
        // Only the account list loader is known; an unknown id falls through to the null return.
        switch (id) {
            case LOADER_ID_ACCOUNT_LIST:
                return new LoadAccountListLoader(getContext());
        }
        return null;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Activity activity = getActivity();
        // Migrates legacy values before the XML is inflated, so that switches such as
        // messagelist_checkbox find booleans rather than the old strings.
        if (isUpgradeNeeded(activity)) {
            upgradeMainPreferences(activity);
        }

        mNoAddressSummary = getContext().getResources().getString(
                R.string.email_string_mailbox_list_account_push_account_hint_txt);

        // Must come before addPreferencesFromResource, so the inflated widgets read and write
        // AndroidMail.Main instead of the default preferences file.
        getPreferenceManager().setSharedPreferencesName(MAIN_PREFS);
        addPreferencesFromResource(R.xml.general_preferences);

        String preferenceToOpen = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            mDebugMode = arguments.getBoolean(DEBUG);
            preferenceToOpen = arguments.getString(KEY_PREFERENCE_TO_OPEN);
        }
        // initLoader reuses a loader that already exists under this id, so an existing account
        // list is delivered again to onLoadFinished instead of a second loader being started.
        initLoader();

        // With the attachment key, this replaces the activity content with the attachment screen
        // straight away.
        showAttachmentPreferences(preferenceToOpen);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Keeps the debug entry visible after a reset; addDebugPreference returns early if the
        // entry is already present.
        if (mDebugMode) {
            addDebugPreference();
        }
    }

    /**
     * Add the "add account" preference object in UI.
     */
    private void addAddAccountPreference() {
        PreferenceCategory category = (PreferenceCategory) findPreference(CATEGORY_ACCOUNTS);

        // onLoadFinished may run many times, and this guard stops the entry from being added twice
        // when populateAccounts did not clear the category first.
        if (category.findPreference(ADD_ACCOUNT) != null) {
            return;
        }

        Preference preference = createAddAccountPreference();

        category.addPreference(preference);
        preference.setOnPreferenceClickListener(preference1 -> onAddAccountClicked(preference1));
    }

    /**
     * Creates an "add account" preference object with appropriate layout and text.
     *
     * @return The account preference.
     */
    private Preference createAddAccountPreference() {
        Preference preference = new Preference(getContext());

        preference.setLayoutResource(R.layout.account_add_new_preference);
        preference.setTitle(R.string.add_account_action);
        preference.setKey(ADD_ACCOUNT);
        // Make sure "add account" is last in the list.
        preference.setOrder(100);

        return preference;
    }

    @Override
    public void onLoadFinished(Loader<Account[]> loader, Account[] account) {
        // Only a null array while not in debug mode is reported as empty. An array of length 0
        // goes to populateAccounts, which clears the list without calling onAccountListEmpty, and
        // with debug on a null array just empties the category.
        if (account == null && !mDebugMode) {
           mCallback.onAccountListEmpty();
        } else {
            populateAccounts(account);
        }

        // The add-account entry is re-added after populateAccounts cleared it, but only when
        // Utilities.isAccountModificationAllowed agrees.
        if (Utilities.isAccountModificationAllowed(getContext())) {
            addAddAccountPreference();
        }

        if (mDebugMode) {
            addDebugPreference();
        }
    }

    public void setCallback(Callback callback) {
        // Passing null resets the field to the no-op callback.
        mCallback = callback == null ? EmptyCallback.INSTANCE : callback;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Returns false when detached, before any key is compared.
        if (getActivity() == null) {
            return false;
        }
        final String key = preference.getKey();
        // Clearing trusted senders happens at once, with no confirmation dialog, and then shows a
        // toast.
        if (key.equals(KEY_CLEAR_TRUSTED_SENDERS)) {
            mPreferences.clearTrustedSenders();
            Toast.makeText(getActivity(),
                    R.string.trusted_senders_cleared,
                    Toast.LENGTH_SHORT).show();
            return true;
        } else if (key.equals(KEY_ATTACHEMENT_STORAGE_LOCATION)) {
            StorageSelectDialog dialog = StorageSelectDialog.newInstance();
            // The dialog can reach this fragment through getTargetFragment, with request code 1.
            dialog.setTargetFragment(this, 1);
            dialog.show(getFragmentManager(), StorageSelectDialog.TAG);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Populates the preferences UI with the provided set of accounts.
     * Existing child preferences are removed from the container and re-added.
     *
     * @param accounts The available accounts.
     */
    private void populateAccounts(Account[] accounts) {
        PreferenceCategory category = (PreferenceCategory) findPreference(CATEGORY_ACCOUNTS);
        // Removes everything in the category, including the add-account and debug entries, which
        // onLoadFinished adds back after this returns.
        category.removeAll();

        if (accounts == null) {
            return;
        }

        for (Account account : accounts) {
            Preference preference = createAccountPreference(account);

            category.addPreference(preference);
            // The lambda captures this loop's account, so each entry opens the settings of its own
            // account.
            preference.setOnPreferenceClickListener(preference1 -> onAccountClicked(account, preference1));
        }
    }

    /**
     * Creates an account preference object with appropriate layout and text.
     *
     * @param account The account.
     * @return The account preference.
     */
    private Preference createAccountPreference(Account account) {
        Context context = getContext();
        long id = account.getId();
        String name = account.getDisplayName();
        String email = account.getEmailAddress();
        Preference preference = new Preference(context);

        preference.setTitle(name);
        // For example, an address "a@b" is shown as is, while a value without '@' is replaced by
        // the push account hint.
        preference.setSummary(email.contains("@") ? email : mNoAddressSummary);
        preference.setLayoutResource(R.layout.account_header_preference);
        // The icon is a flat colour that ResourceHelper picks from the account id.
        preference.setIcon(new ColorDrawable(
                ResourceHelper.getInstance(context).getAccountColor(id, getContext())));
        // The key is the numeric account id as text.
        preference.setKey(String.valueOf(id));

        return preference;
    }

    /**
     * Called when an account section header clicked.
     *
     * @param account The account.
     * @param preference The preference object associated with this view.
     * @return True.
     */
    private boolean onAccountClicked(Account account, Preference preference) {
        // Reloads the account by id so that its current flags are checked rather than the copy
        // from load time. If it no longer exists, nothing opens, but the click is still reported
        // as handled.
        Account accountContent = Account.loadAccount(getContext(), account.getId());

        // Settings are only opened for accounts without flag bit 0x40000000
        if (accountContent != null && (accountContent.getFlags() & 0x40000000) == 0) {
            // The summary passed on may be the hint text rather than an address when the account's
            // address had no '@'.
            Bundle accountInformation = AccountSettingsFragment.createArguments(account.getId(),
                    (String) preference.getSummary(),
                    (String) preference.getTitle());
            mCallback.onAccountSettingsRequested(accountInformation);
        }
        return true;
    }

    private boolean onAddAccountClicked(Preference preference) {
        openAddAccount();
        return true;
    }

    /**
     * Opens the account setup activity.
     */
    private void openAddAccount() {
        ActivityHelper.openAccountSetup(getActivity());
    }

    private boolean onDebugClicked(Preference preference) {
        mCallback.onDebugRequested();
        return true;
    }

    private void initLoader() {
        final LoaderManager mLoaderManager = getLoaderManager();

        mLoaderManager.initLoader(LOADER_ID_ACCOUNT_LIST, null, this);
    }

    /**
     * Initialize the preferences currently implemented.
     */
    private void initPreferences() {
        // Every widget is bound again on each resume, so values changed elsewhere while the screen
        // was paused show up here.
        mPreferences = Preferences.getPreferences(getActivity());
        SwitchPreferenceCompat swipePref = (SwitchPreferenceCompat)
                findPreference(KEY_SWIPE_TO_DELETE_PREFERENCE);
        swipePref.setOnPreferenceChangeListener(this);
        // Setting the checked state from code does not go through the change listener, so setting
        // it after the listener is attached causes no write-back.
        swipePref.setChecked(mPreferences.isSwipeToOrganizeOrDelete());

        mAutoAdvancePref = (ListPreference) findPreference(KEY_AUTO_ADVANCE_PREFERENCE);
        // Auto advance and text zoom are stored as indexes into the entry values, not as value
        // strings.
        mAutoAdvancePref.setValueIndex(mPreferences.getAutoAdvance());
        mAutoAdvancePref.setOnPreferenceChangeListener(this);

        mTextZoomPref = (ListPreference) findPreference(KEY_TEXT_ZOOM_PREFERENCE);
        mTextZoomPref.setValueIndex(mPreferences.getTextZoom());
        mTextZoomPref.setOnPreferenceChangeListener(this);

        mFitToScreenPref = (SwitchPreferenceCompat) findPreference(KEY_FITSCREEN_ENABLED_PREFERENCE);
        mFitToScreenPref.setOnPreferenceChangeListener(this);
        mFitToScreenPref.setChecked(mPreferences.isFitToScreen());

        mSubjectAboveSenderPref = (SwitchPreferenceCompat)
                findPreference(KEY_SUBJECT_ABOVE_SENDER_PREFERENCE);
        mSubjectAboveSenderPref.setOnPreferenceChangeListener(this);
        // Shown inverted: the switch is on when the sender is not above the subject.
        mSubjectAboveSenderPref.setChecked(!mPreferences.isSenderAboveSubject());

        mShowAgendaPref = (SwitchPreferenceCompat) findPreference(KEY_SHOW_AGENDA_PREFERENCE);
        mShowAgendaPref.setOnPreferenceChangeListener(this);
        mShowAgendaPref.setChecked(mPreferences.isShowAgendaItem());

        // When direct reply is unsupported, mDirectReplyPref stays null and the switch gets no
        // listener, so the direct-reply branch of onPreferenceChange is only reached when this
        // block ran.
        if (ApiHelper.isDirectReplySupported()) {
            mDirectReplyPref = (SwitchPreferenceCompat) findPreference(KEY_DIRECT_REPLY_PREFERENCE);
            mDirectReplyPref.setOnPreferenceChangeListener(this);
            mDirectReplyPref.setChecked(mPreferences.isDirectReply());
        }

        mDisplayDeleteDialogPref = (SwitchPreferenceCompat)
                findPreference(KEY_DISPLAY_DELETE_PREFERENCE);
        mDisplayDeleteDialogPref.setChecked(mPreferences.isDeleteDialog(getActivity()));
        mDisplayDeleteDialogPref.setOnPreferenceChangeListener(this);

        mMessagePreviewRowsPref =
                (ListPreference) findPreference(KEY_MESSAGE_PREVIEW_ROWS);
        mMessagePreviewRowsPref.setValueIndex(mPreferences.getMessagePreviewRows());
        mMessagePreviewRowsPref.setOnPreferenceChangeListener(this);

        updateMessagePreviewSummary();

        mImageAttachmentSizePref =
                (ListPreference) findPreference(KEY_IMAGE_ATTACHMENT_SIZE);
        // Image size is stored as the value string itself, unlike preview rows, which are stored
        // as an index.
        mImageAttachmentSizePref.setValue(mPreferences.getImageAttachmentSize());
        mImageAttachmentSizePref.setOnPreferenceChangeListener(this);
        updateImageAttachmentSummary();

        mDefaultNotificationPref = (ListPreference)
                findPreference(KEY_DEFAULT_NOTIFICATION_ACTION);
        mDefaultNotificationPref.setOnPreferenceChangeListener(this);
        // The notification action summary comes from the widget's own value; onPreferenceChange
        // keeps this setting only in the ListPreference and never passes it to mPreferences.
        updateNotificationSummary(mDefaultNotificationPref.getValue());

        mMessageListCheckboxPref = (SwitchPreferenceCompat)
                findPreference(KEY_MESSAGELIST_CHECKBOX_PREFERENCE);
        mMessageListCheckboxPref.setOnPreferenceChangeListener(this);
        mMessageListCheckboxPref.setChecked(mPreferences.isMessageListCheckboxEnabled());

        updateTextZoomSummary();

        Preference clearCachedAddress =
                findPreference(KEY_CLEAR_CACHED_ADDRESS);
        // Reuses a dialog already shown under this tag, so repeated taps do not stack copies. The
        // transaction is added to the back stack before show commits it.
        clearCachedAddress.setOnPreferenceClickListener(to_Preference -> {
            ClearCachedAddressesDialog  dialogFragment = (ClearCachedAddressesDialog )
                    getFragmentManager().findFragmentByTag(DIALOG_CLEAR_CACHED_ADDRESS);
            if (dialogFragment == null) {
                dialogFragment = new ClearCachedAddressesDialog ();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                dialogFragment.show(ft, DIALOG_CLEAR_CACHED_ADDRESS);
            }
            return true;
        });
        Preference clearCachedSearchTerms = findPreference(KEY_CLEAR_CACHED_SEARCH_TERMS);
        clearCachedSearchTerms.setOnPreferenceClickListener(to_Preference -> {
            ClearCachedSearchHistoryDialog  dialogFragment = (ClearCachedSearchHistoryDialog )
                    getFragmentManager().findFragmentByTag(DIALOG_CLEAR_CACHED_SEARCH_TERMS);
            if (dialogFragment == null) {
                dialogFragment = new ClearCachedSearchHistoryDialog ();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                dialogFragment.show(ft, DIALOG_CLEAR_CACHED_SEARCH_TERMS);
            }
            return true;
        });
        // Returning false after starting the activity lets the framework carry on with its default
        // click handling.
        findPreference(KEY_SHOW_PROMOTION_PREFERENCE).setOnPreferenceClickListener(
                preference -> {
                    PromotionActivity.start(getActivity());
                    return false;
                });

        // Replaces the whole activity content and adds the change to the back stack, so Back
        // returns to this list.
        findPreference(ATTACHMENT_PREFERENCES).setOnPreferenceClickListener(
                preference -> {
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction()
                            .addToBackStack(null)
                            .replace(android.R.id.content, new AttachmentPreferenceFragment())
                            .commit();
                    return true;
                });

        mChooseThemePref = (ListPreference) findPreference(KEY_CHOOSE_THEME_PREFERENCE);
        mChooseThemePref.setOnPreferenceChangeListener(this);
        // Index 1 is the dark theme and 0 the other one, matching the value == 1 test in
        // onPreferenceChange.
        mChooseThemePref.setValueIndex(mPreferences.isUseDarkTheme() ? 1 : 0);
    }

    /**
     * Sets the summary of the text zoom preference.
     */
    private void updateTextZoomSummary() {
        final int index = mPreferences.getTextZoom();
        if (mTextZoomEntries == null) {
            mTextZoomEntries = getActivity().getResources().getTextArray(
                    R.array.general_preference_text_zoom_entries);
        }
        CharSequence textZoomText;
        // An out-of-range index clears the summary; for example, with five labels a stored index
        // of 5 or -1 gives a null summary.
        if (index >= 0 && index < mTextZoomEntries.length) {
            textZoomText = mTextZoomEntries[index];
        } else {
            textZoomText = null;
        }
        mTextZoomPref.setSummary(textZoomText);
    }

    private void updateMessagePreviewSummary() {
        setSummaryFromArray(mPreferences.getMessagePreviewRows(),
                R.array.general_preference_message_preview_rows_entries,
                mMessagePreviewRowsPref);
    }

    private void updateChooseThemeSummary() {
        setSummaryFromArray(mPreferences.isUseDarkTheme() ? 1 : 0,
                R.array.general_preference_choose_theme_entries,
                mChooseThemePref);
    }

    /**
     * Shows the label at index in the given array, so index must lie within that array's bounds.
     */
    private void setSummaryFromArray(int index, int stringArrayRes, ListPreference pref) {
        CharSequence[] summaries = getResources().getTextArray(stringArrayRes);
        if (summaries != null) {
            pref.setSummary(summaries[index]);
        }
    }

    /**
     * Walks the values array until it finds the stored size and shows the label at the same
     * position in the parallel entries array. For example, a match on the third value gives
     * entries[2], and no match leaves an empty summary.
     */
    private void updateImageAttachmentSummary() {
        int index = 0;
        CharSequence[] entryValues = getResources().getTextArray(
                R.array.general_preference_image_attachment_size_values);
        CharSequence[] entries = getResources().getTextArray(
                R.array.general_preference_image_attachment_size_entries);
        String value = mPreferences.getImageAttachmentSize();
        CharSequence text = "";
        for (CharSequence entryValue : entryValues) {
            if (entryValue.equals(value)) {
                text = entries[index];
                break;
            }
            index++;
        }
        mImageAttachmentSizePref.setSummary(text);
    }

    /**
     * Updates the summary of the default notification action preference.
     */
    private void updateNotificationSummary(String defaultValue) {
        // Values and labels are parallel arrays. The loop does not break, so if values repeat, the
        // last match sets the summary, and with no match the old summary stays.
        CharSequence[] defaultValues = getResources()
                .getTextArray(R.array.general_preference_default_notification_action_values);
        CharSequence[] summary = getResources()
                .getTextArray(R.array.general_preference_default_notification_action_entries);
        for (int i = 0; i < defaultValues.length; i++) {
            if (defaultValue.equals(defaultValues[i].toString())) {
                 mDefaultNotificationPref.setSummary(summary[i]);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mResumed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stores the changed value and updates the preference UI.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (KEY_SWIPE_TO_DELETE_PREFERENCE.equals(key)) {
            mPreferences.setSwipeToOrganizeOrDelete((Boolean) newValue);
            return true;
        } else if (KEY_AUTO_ADVANCE_PREFERENCE.equals(key)) {
            // findIndexOfValue gives the position of the chosen value string among the entry
            // values, or -1 if it is absent, and that index is what Preferences stores.
            mPreferences.setAutoAdvance(mAutoAdvancePref.findIndexOfValue((String) newValue));
            return true;
        } else if (KEY_TEXT_ZOOM_PREFERENCE.equals(key)) {
            mPreferences.setTextZoom(mTextZoomPref.findIndexOfValue((String) newValue));
            // The summary reads the index back from Preferences, so it must be refreshed after
            // setTextZoom.
            updateTextZoomSummary();
            return true;
        } else if (KEY_FITSCREEN_ENABLED_PREFERENCE.equals(key)) {
            boolean checked = (Boolean) newValue;
            mFitToScreenPref.setChecked(checked);
            mPreferences.setFitToScreen(checked);
            return false;
        } else if (KEY_SUBJECT_ABOVE_SENDER_PREFERENCE.equals(key)) {
            // Turning the switch on stores sender-above-subject as false, and turning it off
            // stores true.
            mPreferences.setSenderAboveSubject(!(Boolean) newValue);
            mSubjectAboveSenderPref.setChecked((Boolean) newValue);
            return false;
        } else if (KEY_MESSAGELIST_CHECKBOX_PREFERENCE.equals(key)) {
            mPreferences.setMessageListCheckboxEnabled((Boolean) newValue);
            mMessageListCheckboxPref.setChecked((Boolean) newValue);
            return false;
        } else if (KEY_SHOW_AGENDA_PREFERENCE.equals(key)) {
            // Turning the switch on shows the agenda at once if calendar permission is held.
            // Without permission, it only saves the rationale state when calendar sync is enabled,
            // and otherwise requests the missing permissions with code 2. The switch stays off
            // until setShowAgenda runs.
            if ((Boolean) newValue) {
                if (CalendarPermissionHelper.hasCalendarPermission(getContext())) {
                    setShowAgenda(true);
                } else {
                    if (CalendarPermissionHelper.isCalendarSyncEnabled(getContext())) {
                        CalendarPermissionHelper.saveCalendarRationaleState(getActivity());
                    } else {
                        requestPermissions(CalendarPermissionHelper
                                .getMissingCalendarPermissions(getContext()), 2);
                    }
                }
            } else {
                setShowAgenda(false);
            }
            return false;
        } else if (KEY_DIRECT_REPLY_PREFERENCE.equals(key)) {
            setDirectReply((Boolean) newValue);
            return false;
        } else if (KEY_DISPLAY_DELETE_PREFERENCE.equals(key)) {
            mPreferences.setDeleteDialog((Boolean) newValue);
            mDisplayDeleteDialogPref.setChecked((Boolean) newValue);
            return false;
        } else if (KEY_MESSAGE_PREVIEW_ROWS.equals(key)) {
            String strValue = (String) newValue;
            // Preview rows are stored as an index; the widget is set by hand because returning
            // false skips the framework's update.
            int value = mMessagePreviewRowsPref.findIndexOfValue(strValue);
            mPreferences.setMessagePreviewRows(value);
            // For changed summary
            mMessagePreviewRowsPref.setValue(strValue);
            updateMessagePreviewSummary();
            return false;
        } else if (KEY_IMAGE_ATTACHMENT_SIZE.equals(key)) {
            String value = (String) newValue;
            mPreferences.setImageAttachmentSize(value);
            // For changed summary
            mImageAttachmentSizePref.setValue(value);
            updateImageAttachmentSummary();
            return false;
        } else if (KEY_DEFAULT_NOTIFICATION_ACTION.equals(key)) {
            String strValue =  newValue.toString();
            // Only the widget keeps this value; nothing is written to mPreferences.
            mDefaultNotificationPref.setValue(strValue);
            updateNotificationSummary(strValue);
            return false;
        } else if (KEY_CHOOSE_THEME_PREFERENCE.equals(key)) {
            String strValue = (String) newValue;
            // Index 1 turns on the dark theme. After the summary is updated, the host activity is
            // finished, so the host must be a ThemedAppCompatActivity, and the branch then falls
            // through to return false.
            int value = mChooseThemePref.findIndexOfValue(strValue);
            mPreferences.setUseDarkTheme(value == 1);
            mChooseThemePref.setValue(strValue);
            updateChooseThemeSummary();
            ((ThemedAppCompatActivity) getActivity()).finishWithAnimation();
        }
        return false;
    }

    /**
     * Keeps the stored flag and the switch in step; the change handler and the permission result
     * both use it.
     */
    private void setShowAgenda(boolean showAgenda) {
        mPreferences.setShowAgendaItem(showAgenda);
        mShowAgendaPref.setChecked(showAgenda);
    }

    private void setDirectReply(boolean showAgenda) {
        mPreferences.setDirectReply(showAgenda);
        mDirectReplyPref.setChecked(showAgenda);
    }

    /**
     * Method to get current state of Boolean type preferences
     * from MainPreference
     * @param context Context
     * @param key String
     * @return boolean value of corresponding preference
     */
    public static boolean getBooleanPreference(Context context, String key) {
        if (isUpgradeNeeded(context)) {
            upgradeMainPreferences(context);
        }

        boolean defValue = false;
        Preferences prefs = Preferences.getPreferences(context);
        if ("SenderAboveSubject".equals(key)) {
            defValue = prefs.isSenderAboveSubject();
        } else if (KEY_DISPLAY_DELETE_PREFERENCE.equals(key)) {
            defValue = prefs.isDeleteDialog(context);
        } else if (KEY_MESSAGELIST_CHECKBOX_PREFERENCE.equals(key)) {
            defValue = prefs.isMessageListCheckboxEnabled();
        } else if (KEY_DIRECT_REPLY_PREFERENCE.equals(key)) {
            defValue = prefs.isDirectReply();
        }
        return defValue;
    }

    /**
     * Method to set current state of Boolean type preferences
     * of MainPreference
     * @param context Context
     * @param key String
     * @param value set boolean value
     */
    public static void setBooleanPreference(Context context, String key, boolean value) {
        if (isUpgradeNeeded(context)) {
            upgradeMainPreferences(context);
        }

        Preferences prefs = Preferences.getPreferences(context);

        if ("SenderAboveSubject".equals(key)) {
            prefs.setSenderAboveSubject(value);
        } else if (KEY_MESSAGELIST_CHECKBOX_PREFERENCE.equals(key)) {
            prefs.setMessageListCheckboxEnabled(value);
        }
    }

    private static boolean isUpgradeNeeded(Context context) {
        SharedPreferences p = context.getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE);
        // For example, a file with no version value reads 0, and 0 < 1 means an upgrade is needed.
        return p.getInt(KEY_VERSION_PREFERENCE, 0) < PREF_VERSION;
    }

    private static void upgradeMainPreferences(Context context) {
        upgradePreferences(context, MAIN_PREFS);
    }

    /**
     * Migration edits and the new version number go into one editor and are written by a single
     * synchronous commit. For example, version 0 is migrated, becomes 1 and is committed, version
     * 1 just rewrites 1, and a stored 2 makes the version check throw IllegalStateException.
     */
    static void upgradePreferences(Context context, String preferenceName) {
        SharedPreferences p = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        int oldVersion = p.getInt(KEY_VERSION_PREFERENCE, 0);
        // A snapshot taken before any edits, so migration reads the old values.
        Map<String, ?> prefMap = p.getAll();

        Editor edit = p.edit();
        if (oldVersion == 0) {
            migrateLegacyValues(prefMap, edit);
            oldVersion = 1;
        }
        if (oldVersion != PREF_VERSION) {
            throw new IllegalStateException("Preferences in't updated to latest version. OldVersion: "
                    + oldVersion + " , CurrentVersion: " + PREF_VERSION);
        }
        edit.putInt(KEY_VERSION_PREFERENCE, oldVersion);
        synchronized (edit) {
            edit.commit();
        }
    }

    /**
     * Converts legacy values in place. "checkbox_on" becomes true and any other string false,
     * "confirm_enabled" becomes true and any other string false, and an Integer deleteDialog
     * becomes true only for 0. switch_sender_subject is removed whatever its type, and values that
     * are already booleans are left alone.
     */
    private static void migrateLegacyValues(Map<String, ?> oldPrefs, Editor edit) {
        Object switchSenderSubject = oldPrefs.get("switch_sender_subject");
        Object checkbox = oldPrefs.get("messagelist_checkbox");
        Object deleteConfirm = oldPrefs.get("display_delete_message_dialog");
        Object deleteDialog = oldPrefs.get("deleteDialog");

        if (switchSenderSubject != null) {
            edit.remove("switch_sender_subject");
        }
        if (checkbox instanceof String) {
            boolean state = "checkbox_on".equals(checkbox);
            edit.putBoolean("messagelist_checkbox", state);
        }
        if (deleteConfirm instanceof String) {
            boolean state = "confirm_enabled".equals(deleteConfirm);
            edit.putBoolean("display_delete_message_dialog", state);
        }
        if (deleteDialog instanceof Integer) {
            boolean state = deleteDialog.equals(0); // Default YES
            edit.putBoolean("deleteDialog", state);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        Set<String> grantedPermissions;
        grantedPermissions = PermissionsHelper.getGrantedPermissions(permissions, grantResults);

        switch (requestCode) {
            case 2:
                // Only READ_CALENDAR decides the outcome, even though the request may have
                // included other calendar permissions.
                if (grantedPermissions.contains(Manifest.permission.READ_CALENDAR)) {
                    setShowAgenda(true);
                } else {
                    CalendarPermissionHelper.saveCalendarRationaleState(getActivity());
                    setShowAgenda(false);
                }
                break;
            case 3:
                // When write access is denied, temp files go to internal storage. Never-ask-again
                // is recorded as true when the system would no longer show a rationale after this
                // denial.
                if (grantedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mPreferences.setAttachmentTempFilesLocation("sdcard");
                } else {
                    mPreferences.setAttachmentTempFilesLocation("internal");
                    boolean neverAgain = !shouldShowRequestPermissionRationale(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    mPreferences.setStoragePermissionNeverAskAgain(neverAgain);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Binds the widgets before super.onResume runs.
        mResumed = true;
        initPreferences();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = getListView();
        if (recyclerView != null) {
            // Removing the item animator means the list does not animate changes, including when
            // the account entries are rebuilt.
            recyclerView.setItemAnimator(null);
        }
    }

    private void showAttachmentPreferences(String preferenceKeyToOpen) {
        if (preferenceKeyToOpen != null) {
            switch (preferenceKeyToOpen) {
                case ATTACHMENT_PREFERENCES:
                    FragmentManager fragmentManager = getFragmentManager();
                    // Unlike the click handler in initPreferences, this transaction is not added
                    // to the back stack, so Back does not return to the general list.
                    fragmentManager.beginTransaction()
                            .replace(android.R.id.content,
                                    new AttachmentPreferenceFragment())
                            .commit();
                    break;
            }
        }
    }

    public void addDebugPreference() {
        PreferenceCategory category = (PreferenceCategory) findPreference(CATEGORY_ACCOUNTS);

        // Also ensures the debug entry appears only once across repeated loads and resets.
        if (category.findPreference(DEBUG) != null) {
            return;
        }

        // Once the entry is added, later null account lists no longer call onAccountListEmpty.
        mDebugMode = true;

        Context context = getContext();
        Preference preference = new Preference(context);

        preference.setTitle(getText(R.string.debug_title));
        preference.setKey(DEBUG);
        // Order 101 places the debug entry after add-account, which uses 100.
        preference.setOrder(101);

        category.addPreference(preference);
        preference.setOnPreferenceClickListener(preference1 -> onDebugClicked(preference1));
    }

    public static class ClearCachedAddressesDialog extends DialogFragment {

        private static void clearAddressCache(Context appContext) {
            AddressCache.clear(appContext);
        }

        private void onPositiveClick(Context context, DialogInterface dialogInterface, int i) {
            // The address cache is cleared on a new thread, and the toast and dismiss do not wait
            // for it to finish.
            new Thread(() -> clearAddressCache(context)).start();
            Toast.makeText(context, R.string.email_ics_cache_address_cleared_history_toast_txt, Toast.LENGTH_SHORT).show();
            dismiss();
        }

        private void onNegativeClick(DialogInterface dialogInterface, int i) {
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.email_ics_cache_address_clear_history_dialog_title_txt)
                    .setMessage(R.string.email_ics_cache_address_clear_history_dialog_content_txt)
                    .setPositiveButton(R.string.okay_action,
                            (dialogInterface, i) -> onPositiveClick(context, dialogInterface, i))
                    .setNegativeButton(R.string.cancel_action,
                            (dialogInterface, i) -> onNegativeClick(dialogInterface, i))
                    .create();
        }
    }

    /**
     * Confirms and then deletes all stored search history through EmailAsyncTask, using the
     * application context, with the toast shown before the work completes.
     */
    public static class ClearCachedSearchHistoryDialog extends DialogFragment {

        private static void clearSearchHistory(Context context) {
            SearchHistory.deleteAll(context.getApplicationContext());
        }

        private void onPositiveClick(Context context, DialogInterface dialogInterface, int i) {
            EmailAsyncTask.runAsync(() -> clearSearchHistory(context));
            Toast.makeText(context, R.string.email_clear_search_history_toast_txt,
                    Toast.LENGTH_SHORT).show();
            dismiss();
        }

        private void onNegativeClick(DialogInterface dialogInterface, int i) {
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.email_clear_search_history_dialog_title_txt)
                    .setMessage(R.string.email_clear_search_history_dialog_content_txt)
                    .setPositiveButton(R.string.okay_action,
                            (dialogInterface, i) -> onPositiveClick(context, dialogInterface, i))
                    .setNegativeButton(R.string.cancel_action,
                            (dialogInterface, i) -> onNegativeClick(dialogInterface, i))
                    .create();
        }
    }

    /**
     * @param debugMode whether the debug preference is shown
     * @param preferenceToOpen key of the preference screen to open, or null
     * @return new GeneralPreferences object
     */
    public static GeneralPreferences newInstance(boolean debugMode, String preferenceToOpen) {
        // onCreatePreferences reads these arguments back; a null preferenceToOpen opens no
        // sub-screen.
        GeneralPreferences fragment = new GeneralPreferences();
        Bundle bundle = new Bundle();

        bundle.putBoolean(DEBUG, debugMode);
        bundle.putString(KEY_PREFERENCE_TO_OPEN, preferenceToOpen);
        fragment.setArguments(bundle);

        return fragment;
    }
}
