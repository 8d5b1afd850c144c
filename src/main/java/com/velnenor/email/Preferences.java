/*
 * Stores the mail app's user settings and one-time dialog and permission flags in two private
 * SharedPreferences files: one for general settings and one for permission-related flags. A single
 * process-wide instance, created lazily by getInstance, owns both files, and the instance methods
 * read and write them directly. A few static helpers instead use the default shared preferences of
 * the given Context. Each getter supplies a default when its key was never written, and each
 * setter writes through an editor with apply, except the dark-theme setter, which commits. Trusted
 * senders and per-account static folders are kept as JSON strings and cached in memory once first
 * parsed, so later reads and writes go through those caches.
 */
package com.velnenor.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.JsonHelper;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.FilterUtilities;
import com.velnenor.mail.log.Elog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach it through getInstance or getPreferences, which share the same static instance.
 */
public class Preferences {
    /**
     * The strings below are the names values are saved under; renaming one makes already saved
     * values unreachable, and reads then fall back to their defaults.
     */
    private final static String LAST_ACCOUNT_USED_KEY = "lastAccountUsed";
    private final static String AUTO_ADVANCE_KEY = "autoAdvance";
    private final static String TEXT_ZOOM_KEY = "textZoom";
    private final static String MESSAGE_PREVIEW_ROWS_KEY = "messagePreviewRows";
    private final static String DEBUG_LOG_KEY = "enableDebugLogging";
    private final static String EXCHANGE_LOG_KEY = "enableExchangeLogging";
    private final static String EXCHANGE_FILE_LOG_KEY = "enableExchangeFileLogging";
    private final static String PLAIN_DEBUG_LOG_KEY = "enablePlainDebugLogging";
    private final static String ACCOUNT_UUIDS_KEY = "accountUuids";
    private final static String IS_TRUSTED_SENDER_KEY = "trustedSenders";
    private final static String STATIC_FOLDERS_KEY = "staticFolders";
    private final static String IS_PHONE_PERMISSION_GRANTED_KEY = "is_phone_permission_granted_key";
    private final static String IMAGE_ATTACHMENT_SIZE = "imageAttachmentSize";
    private final static String IS_SHOW_BCC_FIELD = "isShowBccField";
    private final static String IS_SHOW_CC_FIELD = "isShowCcField";
    private final static String USE_DATE_SORT = "useDateSort";
    private final static String USE_DARK_THEME = "use_dark_theme";
    /**
     * Combined with an extension and "packagename" by the attachment helpers; for extension "pdf"
     * the key is "attachment_preferences_pdf_packagename", held in the default shared preferences.
     */
    private final static String ATTACHMENT_PREFERENCES_NAME = "attachment_preferences_";
    private static final String SHOW_INITIAL_SMS_DIALOG_FOR_POP_ACCOUNT_KEY =
            "show_initial_sms_dialog_for_pop_account";
    private static final String DEFAULT_NOTIFICATION_ACTION_KEY = "default_notification_action";
    private static final String ATTACHMENT_PREFERRED_TEMP_FILES_LOCATION_KEY =
            "attachment_temp_files_location";
    private static final String ONE_TIME_INITIALIZATION_PROGRESS_KEY =
            "oneTimeInitializationProgress";
    /**
     * Joined to the account id with no separator, so account 7 uses the key
     * "accountCreationTime7".
     */
    private static final String ACCOUNT_CREATION_TIME_PREFIX = "accountCreationTime";
    private static final String ENABLE_STRICT_MODE = "enableStrictMode";
    private static final String SHOW_AGENDA_ITEM = "showAgendaItem";
    private static final String DIRECT_REPLY = "directReply";
    private static final String SENDER_ABOVE_SUBJECT = "senderAboveSubject";
    private static final String FORCE_ONE_MINUTE_REFRESH = "forceOneMinuteRefresh";
    private static final String FIT_TO_SCREEN = "fitToScreen";
    private static final String EXTERNAL_STORAGE_PERMISSION_SHOWN =
            "external_storage_permission_shown";
    private static final String EXTERNAL_STORAGE_PERMISSION_ADD_ATTACHMENT_SHOWN =
            "email_external_storage_permission_add_attachment_shown";
    private static final String SWIPE_TO_ORGANIZE_OR_DELETE = "swipeToOrganizeOrDelete";
    private static final String REQUIRE_MANUAL_SYNC_DIALOG_SHOWN_KEY =
            "requireManualSyncDialogShown";
    /**
     * Name of the second file, the one the permission and dialog flags go to; clearAllPreferences
     * empties it along with the main file.
     */
    private static final String PRIVATE_PREFS_NAME = "com.velnenor.email_permissions_preferences";
    private static final String REFRESH_SORTING = "refreshSorting";
    private static final String PERMISSION_READ_CALENDAR_DONT_SHOW_AGAIN =
            "permission_read_calendar_dont_show_again";
    private static final String PERMISSION_READ_CONTACTS_DONT_SHOW_AGAIN =
            "permission_read_contacts_dont_show_again";
    private static final String CALENDAR_PERMISSION_REVOKE_DIALOG_SHOWN =
            "calendar_permission_revoked_dialog_dissmissed";
    private static final String CONTACTS_PERMISSION_REMINDER_SHOWN_MESSAGECOMPOSE =
            "contacts_permission_reminder_shown_messagecompose";
    private static final String CONTACTS_PERMISSION_REMINDER_SHOWN_MESSAGEVIEW =
            "contacts_permission_reminder_shown_messageview";
    private static final String CONTACTS_PERMISSION_SYSTEM_SHOWN =
            "contacts_permission_system_shown";
    /**
     * Joined directly to an account id and kept in the default shared preferences, not in prefs;
     * for account 7 the key is "emptyTrashDismissed7".
     */
    private static final String EMPTY_TRASH_STRING_PREFIX = "emptyTrashDismissed";
    /**
     * Used as a complete key with no suffix, so it holds one flag for all accounts.
     */
    private static final String DISPLAY_MOVE_TO_DRAFT_POPUP_PREFIX = "displayMoveToDraftsPopup";
    private static final String PERMISSIONS_DIALOG_FOR_SMIME_CERTIFICATES_SHOW =
            "permissions_dialog_for_smime_certificates_show";
    private static final String DEVICE_UID = "deviceUID";
    private static final String SHOW_PROMOTION_HINT = "showPromotionHint";
    private static final String RTE_TOOLBAR_SHOW_KEY = "rteToolbarVisibility";
    private static final String SHOW_EAS_PHONE_PERMISSION_DIALOG_KEY =
            "show_eas_phone_permission_dialog_key";
    private static final String ENABLE_DELETE_DIALOG = "deleteDialog";
    /**
     * Saved as a string set; getPromotionNotifiedEmails and getDismissedEmails both read it.
     */
    private static final String PROMOTION_NOTIFIED_EMAILS = "promotion.notified_emails";
    private static final String TRUST_ALL_CERTS_KEY = "enableTrustAllCerts";
    private static final String LAYOUT_MODE_KEY = "layoutMode";
    private static final String ALTERNATE_FLAG_COLOR_KEY = "alternateFlagColor";
    private static final String LIGHT_ACCOUNT_COLORS_KEY = "lightAccountColors";
    private static final String ALL_MESSAGES_KEY = "showAllMessages";
    private static final String UNREAD_ONLY_KEY = "showUnreadOnly";
    private static final String CALENDAR_SYNC_KEY = "calendarSyncEnabled";
    private static final String CALENDAR_PERMISSION_SKIPPED_KEY = "calendarPermissionSkipped";
    private static final String LOAD_IMAGES_KEY = "loadImages";
    private static final String RICH_TEXT_KEY = "richTextEnabled";
    /**
     * Saved as an int rather than a boolean: 0 or absent means the request is still due, and any
     * other value means it was made.
     */
    private static final String SHOULD_REQUEST_EXCHANGE_PERMISSIONS_AFTER_MERGE =
            "shouldRequestExchangePermissionsAfterMerge";

    /**
     * Public and writable so tests can swap or reset the instance; getInstance builds a new one
     * only while this is null.
     */
    @VisibleForTesting
    public static Preferences instance;

    /**
     * Read once from resources in the constructor and used as the default for isShowCcField; the
     * RTE toolbar flag below does the same for isRteToolbarVisibility.
     */
    private final boolean showCcByDefault;
    private final boolean showRteToolbarByDefault;

    /**
     * The main settings file, "AndroidMail.Main", opened once in the constructor; permissionPrefs
     * is the file named by PRIVATE_PREFS_NAME.
     */
    private final SharedPreferences prefs;
    private final SharedPreferences permissionPrefs;

    /**
     * In-memory copy of the JSON array saved under IS_TRUSTED_SENDER_KEY. It stays null until
     * isTrustedSender loads it or clearTrustedSenders resets it, and addTrustedSender reads it
     * directly, so one of those must run first.
     */
    private HashSet<String> trustedSenders = null;

    /**
     * Maps account id to folder ids, mirroring the JSON object under STATIC_FOLDERS_KEY; null
     * until getStaticFolders parses it, after which every read and write goes through this map.
     */
    private Map<Long, HashSet<Long>> staticFolders;

    /**
     * Synchronized so that two threads calling for the first time still share one instance. The
     * constructor is given the application context and uses it only to read resources and open the
     * two files; it keeps no reference to any context.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Resource defaults are captured once here, so a resource value that changes later does not
     * change what isShowCcField or isRteToolbarVisibility return.
     */
    private Preferences(Context context) {
        showCcByDefault =
            context.getResources().getBoolean(R.bool.message_compose_show_cc_default);
        showRteToolbarByDefault =
            context.getResources().getBoolean(
                R.bool.message_compose_show_rte_toolbar_default);
        prefs = context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
        permissionPrefs = context.getSharedPreferences(PRIVATE_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty set for null or empty input. Otherwise it parses a JSON array and casts
     * each element to String, so ["a","b","a"] gives a set of two. Malformed text throws
     * JSONException to the caller; isTrustedSender catches it and clears the stored value.
     */
    HashSet<String> parseTrustedSenders(String jsonTrustedSenders)
            throws JSONException {
        HashSet<String> emails = new HashSet<String>();
        if (!TextUtils.isEmpty(jsonTrustedSenders)) {
            JSONArray trustedSenders = new JSONArray(jsonTrustedSenders);
            int length = trustedSenders.length();
            for (int i = 0; i < length; i++) {
                Object o = trustedSenders.get(i);
                emails.add((String)o);
            }
        }
        return emails;
    }

    /**
     * Expects a JSON object whose keys are decimal account ids and whose values are lists of
     * folder ids, e.g. {"5":[12,"13"]} becomes 5 -> {12, 13}. Empty or null input gives an empty
     * map, and malformed JSON throws JSONException to the caller.
     */
    @SuppressWarnings("unchecked")
    @VisibleForTesting
    Map<Long, HashSet<Long>> parseStaticFolders(String jsonStaticFolders)
            throws JSONException {
        Map<Long, HashSet<Long>> idsPerAccount = new HashMap<Long, HashSet<Long>>();
        if (!TextUtils.isEmpty(jsonStaticFolders)) {
            JSONObject staticFolders = new JSONObject(jsonStaticFolders);
            Map<String, Object> staticFolderMap = JsonHelper.toMap(staticFolders);
            for (Map.Entry<String, Object> entry : staticFolderMap.entrySet()) {
                Long accountId = Long.valueOf(entry.getKey());
                HashSet<Long> folderIds = new HashSet<Long>();
                // An account whose value is not a list is left out of the result entirely, so
                // getStaticFolders reports no folders for it.
                if (entry.getValue() instanceof List) {
                    for (Object folderId : (List<Object>) entry.getValue()) {
                        try {
                            Long newFolderId;
                            if (folderId instanceof Long) {
                                newFolderId = (Long) folderId;
                            } else if (folderId instanceof Integer) {
                                newFolderId = Long.valueOf((Integer) folderId);
                            } else if (folderId instanceof String) {
                                // A numeric string such as "13" is accepted. A non-numeric string
                                // makes Long.valueOf throw NumberFormatException, which is logged
                                // below, and that single id is skipped.
                                newFolderId = Long.valueOf((String) folderId);
                            } else {
                                // Unsupported value type, skip it
                                continue;
                            }
                            folderIds.add(newFolderId);
                        } catch (ClassCastException e) {
                            Object[] args = { folderId };
                            Elog.printErrorFormatted(Preferences.class, "Invalid static folder id %s", args);
                        } catch (NumberFormatException e) {
                            Object[] args = { folderId };
                            Elog.printErrorFormatted(Preferences.class, "Invalid static folder id %s", args);
                        }
                    }
                    // Stored even when every id was skipped or the list was empty, so {"5":[]}
                    // yields 5 -> an empty set.
                    idsPerAccount.put(accountId, folderIds);
                }
            }
        }
        return idsPerAccount;
    }

    /**
     * The array order follows HashSet iteration, not insertion order, so the saved JSON may list
     * senders in any order.
     */
    String toJsonString(HashSet<String> trustedSenders) {
        return new JSONArray(trustedSenders).toString();
    }

    /**
     * A null prefix leaves the key unchanged; otherwise the two are joined with a hyphen, so
     * prefix "p" and key "requireManualSyncDialogShown" give "p-requireManualSyncDialogShown".
     */
    private String prefixedKey(String prefix, String key) {
        String result = key;
        if (prefix != null) {
            result = prefix + "-" + key;
        }
        return result;
    }

    /**
     * Writes to the main file under the prefixed key, which keeps a separate value for each
     * prefix, e.g. one per account.
     */
    private void setBooleanForKey(Context context, String prefix, String key, Boolean value) {
        prefs.edit().putBoolean(prefixedKey(prefix, key), value).apply();
    }

    private boolean getBooleanForKey(Context context, String prefix, String key, boolean defValue) {
        return prefs.getBoolean(prefixedKey(prefix, key), defValue);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return Preferences.getInstance(context).prefs;
    }

    /**
     * Keyed by the account's preference prefix, so each account has its own flag; the getter below
     * returns false until this is set.
     */
    public void setRequireManualSyncDialogShown(Context context, Account account, boolean dialogShown) {
        setBooleanForKey(context, account.getPreferencePrefix(), REQUIRE_MANUAL_SYNC_DIALOG_SHOWN_KEY,
                dialogShown);
    }

    public boolean isRequireManualSyncDialogShown(Context context, Account account) {
        return getBooleanForKey(context, account.getPreferencePrefix(), REQUIRE_MANUAL_SYNC_DIALOG_SHOWN_KEY,
                false);
    }


    /**
     * True only when Account reports that manual sync is required and this account's dialog has
     * not yet been marked shown; when sync is not required the flag is never read.
     */
    public boolean shouldRequireManualSync(Context context, Account account) {
        return Account.isManualSyncRequired(context, account.id)
           && !isRequireManualSyncDialogShown(context, account);
    }

    /**
     * Returns a new HashSet because the set handed back by SharedPreferences must not be modified.
     * Callers may change the copy freely, and it is empty when nothing was saved.
     */
    public Set<String> getPromotionNotifiedEmails() {
        return new HashSet<>(prefs.getStringSet(PROMOTION_NOTIFIED_EMAILS, Collections.<String>emptySet()));
    }

    /**
     * Read-modify-write of the whole set: it copies the saved set, adds the address, and stores
     * the copy. Adding an address that is already there leaves the set unchanged. apply sits in
     * finally, so the editor is applied even when building the set throws.
     */
    public void addPromotionNotifiedEmail(String address) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            Set<String> set = getPromotionNotifiedEmails();
            set.add(address);
            editor.putStringSet(PROMOTION_NOTIFIED_EMAILS, set);
        } finally {
            editor.apply();
        }
    }


    /**
     * A null set is stored as an empty one, which records the account as having no static folders.
     * The cache is loaded first so put has a map to go into. The caller's set itself is placed in
     * the cache.
     */
    public void setStaticFolders(long accountId, HashSet<Long> folderIds) {
        if (folderIds == null) {
            folderIds = new HashSet<Long>();
        }

        if (staticFolders == null) {
            getStaticFolders(accountId);
        }

        try {
            // Serialize the set to JSON and save it
            staticFolders.put(accountId, folderIds);
            // Every call serializes and rewrites the whole map, for all accounts, under a single
            // key.
            JSONObject jsonObject = (JSONObject) JsonHelper.toJson(staticFolders);
            prefs.edit().putString(STATIC_FOLDERS_KEY, jsonObject.toString()).apply();
        } catch (JSONException jsone) {
            getStaticFolders(accountId);
            Elog.printError(Preferences.class, "Could not convert static folders to JSON");
        }
    }

    /**
     * On the first call it parses the saved JSON into the cache; later calls just read the cache.
     * It returns the cached set itself, not a copy, or FilterUtilities.EMPTY_FOLDER_IDS when the
     * account has no entry.
     */
    public HashSet<Long> getStaticFolders(long accountId) {
        if (staticFolders == null) {
            try {
                // Load the JSON set from the preferences
                String savedFolders = prefs.getString(STATIC_FOLDERS_KEY, "");
                staticFolders = parseStaticFolders(savedFolders);
            } catch (JSONException e) {
                Elog.printError(Preferences.class, "Static folders set corrupted. Clearing");
                // The unreadable value is overwritten with an empty string, which parses to an
                // empty map, so later loads do not hit the same error again.
                prefs.edit().putString(STATIC_FOLDERS_KEY, "").apply();
                staticFolders = new HashMap<Long, HashSet<Long>>();
            }
        }
        HashSet<Long> folders = staticFolders.get(accountId);
        return folders != null
            ? folders
            : FilterUtilities.EMPTY_FOLDER_IDS;
    }

    /**
     * Loads the cache on the first call, as getStaticFolders does. The lookup is an exact HashSet
     * match on the given string, so addresses that differ only in letter case count as different
     * senders.
     */
    public boolean isTrustedSender(String emailAddress) {
        if (trustedSenders == null) {
            try {
                String savedSenders = prefs.getString(IS_TRUSTED_SENDER_KEY, "");
                trustedSenders = parseTrustedSenders(savedSenders);
            } catch (JSONException e) {
                Elog.printError(Preferences.class, "Trusted sender set corrupted. Clearing");
                prefs.edit().putString(IS_TRUSTED_SENDER_KEY, "").apply();
                trustedSenders = new HashSet<String>();
            }
        }
        return trustedSenders.contains(emailAddress);
    }

    /**
     * Logs every key and value of both files at info level, with the two section markers logged at
     * error level.
     */
    public void dumpPreferences() {
        Elog.printError(getClass(), "Dumping shared prefs");
        for (String pref : prefs.getAll().keySet()) {
            Elog.info(Preferences.class, pref + " = " + prefs.getAll().get(pref));
        }
        Elog.printError(getClass(), "Dumping permissions shared prefs");
        for (String pref : permissionPrefs.getAll().keySet()) {
            Elog.info(Preferences.class, pref + " = " + permissionPrefs.getAll().get(pref));
        }
    }

    /**
     * The same listener is attached to both files so it hears changes from either;
     * unregisterListener removes it from both. Keys in the default shared preferences are not
     * covered.
     */
    public void registerListener(
            SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        permissionPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public void unregisterListener(
            SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        permissionPrefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Empties only the two files; keys the static helpers keep in the default shared preferences
     * stay as they are.
     */
    public void clearAllPreferences() {
        Elog.printError(getClass(), "Cleared shared preferences");
        prefs.edit().clear().apply();
        permissionPrefs.edit().clear().apply();
    }

    /**
     * Generates a random UUID on the first call and saves it, and every later call returns that
     * same value. Synchronized so that two first callers cannot generate and save two different
     * ids. After clearAllPreferences, a new id is generated.
     */
    public synchronized String getDeviceUid() {
        String deviceUid = prefs.getString(DEVICE_UID, null);
        if (deviceUid == null) {
            deviceUid = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_UID, deviceUid).apply();
        }
        return deviceUid;
    }

    /**
     * Rewrites the full JSON array only when the address is new, so adding a duplicate causes no
     * write.
     */
    public void addTrustedSender(String emailAddress) {
        if (!trustedSenders.contains(emailAddress)) {
            trustedSenders.add(emailAddress);
            String jsonSenders = toJsonString(trustedSenders);
            prefs.edit().putString(IS_TRUSTED_SENDER_KEY, jsonSenders).apply();
        }
    }

    public boolean isDebugLogging() {
        return prefs.getBoolean(DEBUG_LOG_KEY, false);
    }

    public void setDebugLogging(boolean debugLogging) {
        prefs.edit().putBoolean(DEBUG_LOG_KEY, debugLogging).apply();
    }

    public boolean isExchangeLogging() {
        return prefs.getBoolean(EXCHANGE_LOG_KEY, false);
    }

    /**
     * The level is stored as a string. When none is stored it falls back to Elog's current minimum
     * level. The result is true only when that level's name equals DEBUG's: a stored "PRODUCTION"
     * gives false, and with nothing stored and Elog at DEBUG it gives true.
     */
    public boolean isPlainDebugLogging() {
        final String debugActive = prefs.getString(PLAIN_DEBUG_LOG_KEY, null);
        final String level = debugActive != null ? debugActive : Elog.getMinLevel().toString();
        return level.equals(Elog.LogLevel.DEBUG.toString());
    }

    /**
     * Stores the name of a level rather than a boolean, which is the form isPlainDebugLogging
     * compares against.
     */
    public void setPlainDebugLogging(boolean debugLogging) {
        prefs.edit().putString(PLAIN_DEBUG_LOG_KEY,
                (debugLogging ? Elog.LogLevel.DEBUG : Elog.LogLevel.PRODUCTION).toString()).apply();
    }

    public void setStrictMode(boolean enableIfTrue) {
        prefs.edit().putBoolean(ENABLE_STRICT_MODE, enableIfTrue).apply();
    }

    public boolean isStrictMode() {
        return prefs.getBoolean(ENABLE_STRICT_MODE, false);
    }

    public void setExchangeLogging(boolean b) {
        prefs.edit().putBoolean(EXCHANGE_LOG_KEY, b).apply();
    }

    public boolean isExchangeFileLogging() {
        return prefs.getBoolean(EXCHANGE_FILE_LOG_KEY, false);
    }

    public void setExchangeFileLogging(boolean b) {
        prefs.edit().putBoolean(EXCHANGE_FILE_LOG_KEY, b).apply();
    }

    public int getAutoAdvance() {
        return prefs.getInt(AUTO_ADVANCE_KEY, 2);
    }

    public void setAutoAdvance(int value) {
        prefs.edit().putInt(AUTO_ADVANCE_KEY, value).apply();
    }

    public boolean isForceOneMinuteRefresh() {
        return prefs.getBoolean(FORCE_ONE_MINUTE_REFRESH, false);
    }

    public void setForceOneMinuteRefresh(boolean forceRefresh) {
        prefs.edit().putBoolean(FORCE_ONE_MINUTE_REFRESH, forceRefresh).apply();
    }

    public int getTextZoom() {
        return prefs.getInt(TEXT_ZOOM_KEY, 2);
    }

    public void setTextZoom(int textZoomIndex) {
        prefs.edit().putInt(TEXT_ZOOM_KEY, textZoomIndex).apply();
    }

    public int getMessagePreviewRows() {
        return prefs.getInt(MESSAGE_PREVIEW_ROWS_KEY, 1);
    }

    public void setMessagePreviewRows(int messagePreviewRows) {
        prefs.edit().putInt(MESSAGE_PREVIEW_ROWS_KEY, messagePreviewRows).apply();
    }

    public String getImageAttachmentSize() {
        return prefs.getString(IMAGE_ATTACHMENT_SIZE, "ALWAYS_ASK");
    }

    public void setImageAttachmentSize(String attachmentDownloadSize) {
        prefs.edit().putString(IMAGE_ATTACHMENT_SIZE, attachmentDownloadSize).apply();
    }

    public void setShowBccField(boolean showHideBccField) {
        prefs.edit().putBoolean(IS_SHOW_BCC_FIELD, showHideBccField).apply();
    }

    public void setShowCcField(boolean showHideCcField) {
        prefs.edit().putBoolean(IS_SHOW_CC_FIELD, showHideCcField).apply();
    }

    public boolean isShowBccField() {
        return prefs.getBoolean(IS_SHOW_BCC_FIELD, false);
    }

    /**
     * Unlike the Bcc flag, which defaults to false, the default here comes from the resource value
     * captured in the constructor.
     */
    public boolean isShowCcField() {
        return prefs.getBoolean(IS_SHOW_CC_FIELD, showCcByDefault);
    }

    /**
     * Returns null when no UUID list is saved; after clearAccountUuids removes the key, it returns
     * null again.
     */
    public static String getAccountUuids(Context context) {
        return Preferences.getInstance(context).prefs.getString(ACCOUNT_UUIDS_KEY, null);
    }

    public static void clearAccountUuids(Context context) {
        Preferences.getInstance(context).prefs.edit().remove(ACCOUNT_UUIDS_KEY).apply();
    }

    public void setLastAccountUsed(long lastAccount) {
        prefs.edit().putLong(LAST_ACCOUNT_USED_KEY, lastAccount).apply();
    }

    /**
     * Returns -1 until an account has been recorded.
     */
    public long getLastAccountUsed() {
        return prefs.getLong(LAST_ACCOUNT_USED_KEY, -1);
    }

    /**
     * The default comes from a resource and is looked up on every call, so it applies only while
     * no value has been stored.
     */
    public boolean isUseDateSort(Context context) {
        return prefs.getBoolean(USE_DATE_SORT, context.getResources()
                .getBoolean(R.bool.use_date_default_sort_type));
    }

    /**
     * Also raises the refresh-sorting flag so that readers of isRefreshSorting see the change; the
     * flag stays raised until someone calls setRefreshSorting(false).
     */
    public void setUseDateSort(boolean useDateSort) {
        prefs.edit().putBoolean(USE_DATE_SORT, useDateSort).apply();
        setRefreshSorting(true);
    }

    /**
     * Uses commit rather than apply, so the write finishes before returning, and the result
     * reports whether it succeeded.
     */
    public boolean setUseDarkTheme(boolean useDarkTheme) {
        return prefs.edit().putBoolean(USE_DARK_THEME, useDarkTheme).commit();
    }

    public boolean isUseDarkTheme() {
        return prefs.getBoolean(USE_DARK_THEME, false);
    }

    public boolean isPermissionReadCalendarDontShowAgain() {
        return permissionPrefs.getBoolean(PERMISSION_READ_CALENDAR_DONT_SHOW_AGAIN, false);
    }

    public void setPermissionReadCalendarDontShowAgain(boolean dontShowAgain) {
        permissionPrefs.edit().putBoolean(PERMISSION_READ_CALENDAR_DONT_SHOW_AGAIN,
                dontShowAgain).apply();
    }

    public boolean isPermissionReadContactsDontShowAgain() {
        return permissionPrefs.getBoolean(PERMISSION_READ_CONTACTS_DONT_SHOW_AGAIN, false);
    }

    public void setPermissionReadContactsDontShowAgain(boolean dontShowAgain) {
        permissionPrefs.edit().putBoolean(PERMISSION_READ_CONTACTS_DONT_SHOW_AGAIN,
                dontShowAgain).apply();
    }

    /**
     * There is no setter for false here; the flag goes back to its default only when the
     * permission file is cleared.
     */
    public void setCalendarPermissionRevokedDialogDismissed() {
        permissionPrefs.edit().putBoolean(CALENDAR_PERMISSION_REVOKE_DIALOG_SHOWN,
                true).apply();
    }

    public boolean isCalendarPermissionRevokedDialogDismissed() {
        return permissionPrefs.getBoolean(CALENDAR_PERMISSION_REVOKE_DIALOG_SHOWN,
                false);
    }

    /**
     * Static, and reads the default shared preferences rather than prefs. For extension "pdf" it
     * reads "attachment_preferences_pdf_packagename" and returns defaultPackageName when that key
     * is absent. The extension is used as given, so "PDF" and "pdf" are different keys.
     */
    public static String getAttachmentPackageName(Context context, String extension,
            String defaultPackageName) {
        SharedPreferences p =
                PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString(attachmentPreferencesPrefix(extension)
                + "packagename", defaultPackageName);
    }

    public static String attachmentPreferencesPrefix(String extension) {
        return ATTACHMENT_PREFERENCES_NAME + extension + "_";
    }

    /**
     * Writes the key the getter above reads, built in the same way from the extension.
     */
    public static void setAttachmentPackageName(Context context, String extension,
            String packageName) {
        SharedPreferences p =
                PreferenceManager.getDefaultSharedPreferences(context);

        String name = attachmentPreferencesPrefix(extension) + "packagename";
        p.edit().putString(name, packageName).apply();
    }

    /**
     * Defaults to true, so the dialog counts as due until a value is stored.
     */
    public boolean isShowInitialSmsDialogForPopAccount() {
        return permissionPrefs.getBoolean(SHOW_INITIAL_SMS_DIALOG_FOR_POP_ACCOUNT_KEY,
                true);
    }

    /**
     * Stores the argument itself as the show flag: passing false makes
     * isShowInitialSmsDialogForPopAccount return false.
     */
    public void setShowInitialSmsDialogForPopAccount(boolean dontShowAgain) {
        permissionPrefs.edit().putBoolean(SHOW_INITIAL_SMS_DIALOG_FOR_POP_ACCOUNT_KEY,
                dontShowAgain).apply();
    }

    public boolean isPermissionsDialogForSmimeCertificatesShow() {
        return permissionPrefs.getBoolean(PERMISSIONS_DIALOG_FOR_SMIME_CERTIFICATES_SHOW,false);
    }

    public void setPermissionsDialogForSmimeCertificatesShow(boolean showDialog) {
        permissionPrefs.edit().putBoolean(PERMISSIONS_DIALOG_FOR_SMIME_CERTIFICATES_SHOW, showDialog).apply();

    }

    public boolean isPhonePermissionGranted() {
        return permissionPrefs.getBoolean(IS_PHONE_PERMISSION_GRANTED_KEY, false);
    }

    /**
     * Sets the flag to true only; there is no way here to set it back to false other than clearing
     * the permission file.
     */
    public void setPhonePermissionGranted() {
        permissionPrefs.edit().putBoolean(IS_PHONE_PERMISSION_GRANTED_KEY, true).apply();
    }

    /** The name most callers use for getInstance. */
    public static Preferences getPreferences(Context context) {
        return getInstance(context);
    }

    /** The phone permission was asked for: recorded on each result of the request. */
    public void onPhoneStatePermissionResult() {
        // This flag and the other literal keys below live in the permission file, even though they
        // have no named constant.
        permissionPrefs.edit().putBoolean("phone_permission_requested", true).apply();
    }

    public void onPhoneStatePermissionGranted() {
        setPhonePermissionGranted();
    }

    /**
     * Reads the flag written by onPhoneStatePermissionResult; after clearPhonePermissionRequested
     * removes it, this returns false again.
     */
    public boolean isPhonePermissionRequested() {
        return permissionPrefs.getBoolean("phone_permission_requested", false);
    }

    public void clearPhonePermissionRequested() {
        permissionPrefs.edit().remove("phone_permission_requested").apply();
    }

    /** After the SMS (WAP push) permission was refused once, its rationale is to be shown. */
    public void setShowWapPushPermissionRationale(boolean show) {
        permissionPrefs.edit().putBoolean("show_wap_push_permission_rationale", show).apply();
    }

    /**
     * Reads the same "show_wap_push_permission_rationale" flag that
     * setShowWapPushPermissionRationale writes.
     */
    public boolean isSmsPermissionRequested() {
        return permissionPrefs.getBoolean("show_wap_push_permission_rationale", false);
    }

    /** The storage permissions refused with "never ask again". */
    public void setStoragePermissionNeverAskAgain(boolean neverAskAgain) {
        // Writes only the write-storage flag that isWriteStoragePermissionBlocked reads; the
        // read-storage flag is set on its own by setReadStoragePermissionBlocked.
        permissionPrefs.edit().putBoolean("write_storage_permission_blocked", neverAskAgain)
                .apply();
    }

    public boolean isWriteStoragePermissionBlocked() {
        return permissionPrefs.getBoolean("write_storage_permission_blocked", false);
    }

    public void setReadStoragePermissionBlocked(boolean blocked) {
        permissionPrefs.edit().putBoolean("read_storage_permission_blocked", blocked).apply();
    }

    public boolean isReadStoragePermissionBlocked() {
        return permissionPrefs.getBoolean("read_storage_permission_blocked", false);
    }

    /** Check boxes in the message list (general settings). */
    public boolean isMessageListCheckboxEnabled() {
        // Kept in the main file, not the permission file.
        return prefs.getBoolean("messagelist_checkbox", false);
    }

    public void setMessageListCheckboxEnabled(boolean enabled) {
        prefs.edit().putBoolean("messagelist_checkbox", enabled).apply();
    }

    public String getDefaultNotificationAction() {
        return prefs.getString(DEFAULT_NOTIFICATION_ACTION_KEY, "DELETE");
    }

    /**
     * The default comes from a string resource and is looked up on every call.
     */
    public String getAttachmentTempFilesLocation(Context context) {
        return prefs.getString(
                ATTACHMENT_PREFERRED_TEMP_FILES_LOCATION_KEY,
                context.getString(R.string.attachment_preferred_temp_files_location));
    }

    public void setAttachmentTempFilesLocation(String tempFilesLocation) {
        prefs.edit().putString(ATTACHMENT_PREFERRED_TEMP_FILES_LOCATION_KEY,
                tempFilesLocation).apply();
    }

    public boolean isContactsPermissionSystemShown() {
        return permissionPrefs.getBoolean(CONTACTS_PERMISSION_SYSTEM_SHOWN, false);
    }

    public void setContactsPermissionSystemShown(boolean shown) {
        permissionPrefs.edit().putBoolean(CONTACTS_PERMISSION_SYSTEM_SHOWN, shown).apply();
    }

    public boolean isContactsPermissionReminderShownMessageCompose() {
        // Defaults to true, so the compose reminder counts as already shown until it is explicitly
        // set to false; the message-view reminder below does the same.
        return permissionPrefs.getBoolean(CONTACTS_PERMISSION_REMINDER_SHOWN_MESSAGECOMPOSE, true);
    }

    public void setContactsPermissionReminderShownMessageCompose(boolean shown) {
        permissionPrefs.edit().putBoolean(CONTACTS_PERMISSION_REMINDER_SHOWN_MESSAGECOMPOSE,
                shown).apply();
    }

    public boolean isContactsPermissionReminderShownMessageView() {
        return permissionPrefs.getBoolean(CONTACTS_PERMISSION_REMINDER_SHOWN_MESSAGEVIEW, true);
    }

    public void setContactsPermissionReminderShownMessageView(boolean shown) {
        permissionPrefs.edit().putBoolean(CONTACTS_PERMISSION_REMINDER_SHOWN_MESSAGEVIEW,
                shown).apply();
    }

    public boolean isExternalStoragePermissionShown() {
        return permissionPrefs.getBoolean(EXTERNAL_STORAGE_PERMISSION_SHOWN, false);
    }

    public void setExternalStoragePermissionShown(boolean shown) {
        permissionPrefs.edit().putBoolean(EXTERNAL_STORAGE_PERMISSION_SHOWN, shown).apply();
    }

    public boolean isEmailExternalStoragePermissionAddAttachmentShown() {
        return permissionPrefs.getBoolean(EXTERNAL_STORAGE_PERMISSION_ADD_ATTACHMENT_SHOWN, false);
    }

    public void setExternalStoragePermissionAddAttachmentShown(boolean shown) {
        permissionPrefs.edit().putBoolean(EXTERNAL_STORAGE_PERMISSION_ADD_ATTACHMENT_SHOWN,
                shown).apply();
    }

    /**
     * Returns 0 when no time was recorded for the account.
     */
    public long getAccountCreationTime(long accountId) {
        return prefs.getLong(Preferences.ACCOUNT_CREATION_TIME_PREFIX + accountId, 0);
    }

    public void setAccountCreationTime(long accountId) {
        // Records the wall-clock time in milliseconds at the moment of the call; calling again
        // replaces the earlier time.
        prefs.edit().putLong(Preferences.ACCOUNT_CREATION_TIME_PREFIX + accountId,
                        System.currentTimeMillis()).apply();
    }
    public void setOneTimeInitializationProgress(int progress) {
        prefs.edit().putInt(ONE_TIME_INITIALIZATION_PROGRESS_KEY, progress).apply();
    }

    public int getOneTimeInitializationProgress() {
        // Returns 0 until some progress has been stored.
        return prefs.getInt(ONE_TIME_INITIALIZATION_PROGRESS_KEY, 0);
    }

    public boolean isSenderAboveSubject() {
        return prefs.getBoolean(Preferences.SENDER_ABOVE_SUBJECT, true);
    }

    public void setSenderAboveSubject(boolean senderAboveSubject) {
        prefs.edit().putBoolean(Preferences.SENDER_ABOVE_SUBJECT, senderAboveSubject).apply();
    }

    public boolean isShowAgendaItem() {
        return prefs.getBoolean(SHOW_AGENDA_ITEM, false);
    }

    public void setShowAgendaItem(boolean showAgendaItem) {
        prefs.edit().putBoolean(SHOW_AGENDA_ITEM, showAgendaItem).apply();
    }

    public boolean isDirectReply() {
        return prefs.getBoolean(DIRECT_REPLY, false);
    }

    public void setDirectReply(boolean directReply) {
        prefs.edit().putBoolean(DIRECT_REPLY, directReply).apply();
    }

    public void clearTrustedSenders() {
        // Replaces the cache with an empty set and saves "[]"; after this, addTrustedSender has a
        // loaded set to work with.
        trustedSenders = new HashSet<String>();
        prefs.edit().putString(IS_TRUSTED_SENDER_KEY, toJsonString(trustedSenders)).apply();

    }

    public boolean isFitToScreen() {
        return prefs.getBoolean(FIT_TO_SCREEN, false);
    }

    public void setFitToScreen(boolean fitToScreen) {
        prefs.edit().putBoolean(FIT_TO_SCREEN, fitToScreen).apply();
    }

    public boolean isSwipeToOrganizeOrDelete() {
        return prefs.getBoolean(SWIPE_TO_ORGANIZE_OR_DELETE, true);
    }

    public void setSwipeToOrganizeOrDelete(boolean swipeToOrganizeOrDelete) {
        prefs.edit().putBoolean(SWIPE_TO_ORGANIZE_OR_DELETE, swipeToOrganizeOrDelete).apply();
    }

    public boolean shouldRequestExchangePermissionsAfterMerge() {
        // Any stored value other than 0 counts as already requested;
        // markExchangePermissionsRequested stores 1.
        int checkIfShouldRequest = prefs.getInt(SHOULD_REQUEST_EXCHANGE_PERMISSIONS_AFTER_MERGE, 0);
        return checkIfShouldRequest == 0;
    }

    public void markExchangePermissionsRequested() {
        prefs.edit().putInt(SHOULD_REQUEST_EXCHANGE_PERMISSIONS_AFTER_MERGE, 1).apply();
    }
    public boolean isRefreshSorting() {
        return prefs.getBoolean(REFRESH_SORTING, false);
    }

    public void setRefreshSorting(boolean refreshSorting) {
        prefs.edit().putBoolean(REFRESH_SORTING, refreshSorting).apply();
    }

    /**
     * Static, and uses the default shared preferences with a key per account: account 7 reads
     * "emptyTrashDismissed7". clearAllPreferences does not remove these flags, but
     * clearEmptyTrashDismissed does, after which this returns false.
     */
    public static boolean isEmptyTrashDismissed(Context context, long accountId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Preferences.EMPTY_TRASH_STRING_PREFIX + accountId, false);
    }

    public static void setEmptyTrashDismissed(Context context, long accountId, boolean dismiss) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(Preferences.EMPTY_TRASH_STRING_PREFIX + accountId, dismiss)
                .apply();
    }

    public static void clearEmptyTrashDismissed(Context context, long accountId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove(Preferences.EMPTY_TRASH_STRING_PREFIX + accountId).apply();
    }

    /**
     * Unlike the empty-trash helpers, this goes through the singleton's main file, and it keeps
     * one flag for all accounts.
     */
    public static boolean isDisplayMoveToDraftsPopup(Context context) {
        return Preferences.getInstance(context).prefs.getBoolean(
                Preferences.DISPLAY_MOVE_TO_DRAFT_POPUP_PREFIX, false);
    }

    public static void setDisplayMoveToDraftsPopup(Context context, boolean display) {
        Preferences.getInstance(context).prefs.edit().putBoolean(
                Preferences.DISPLAY_MOVE_TO_DRAFT_POPUP_PREFIX, display).apply();
    }

    public boolean isRteToolbarVisibility() {
        // When no value has been stored, the resource default captured in the constructor is used.
        return prefs.getBoolean(RTE_TOOLBAR_SHOW_KEY, showRteToolbarByDefault);
    }

    public void setRteToolbarVisibility(boolean visibility) {
        prefs.edit().putBoolean(RTE_TOOLBAR_SHOW_KEY, visibility).apply();
    }
    public boolean isShowEasPhonePermissionDialog() {
        return permissionPrefs.getBoolean(SHOW_EAS_PHONE_PERMISSION_DIALOG_KEY, false);
    }

    /**
     * Sets the flag to true only; the getter returns false until this is called.
     */
    public void setShowEasPhonePermissionDialog() {
        permissionPrefs.edit().putBoolean(SHOW_EAS_PHONE_PERMISSION_DIALOG_KEY, true).apply();
    }

    public boolean isShow() {
        // The key is the bare literal "show", in the main file.
        return prefs.getBoolean("show", false);
    }

    public void setShow(boolean show) {
        prefs.edit().putBoolean("show", show).apply();
    }

    public boolean isShowPromotionHint() {
        return prefs.getBoolean(SHOW_PROMOTION_HINT, false);
    }

    public void setShowPromotionHint(boolean show) {
        prefs.edit().putBoolean(SHOW_PROMOTION_HINT, show).apply();
    }

    public boolean isDeleteDialog(Context context) {
        // The default comes from a resource and is looked up on every call.
        return prefs.getBoolean(ENABLE_DELETE_DIALOG, context.getResources().getBoolean(
                R.bool.confirm_to_delete));
    }

    public void setDeleteDialog(boolean confirm) {
        prefs.edit().putBoolean(ENABLE_DELETE_DIALOG, confirm).apply();
    }

    public boolean isTrustAllCertsEnabled() {
        return prefs.getBoolean(TRUST_ALL_CERTS_KEY, false);
    }

    /** 2 is the wide (two pane) layout. */
    public int getLayoutMode() {
        return prefs.getInt(LAYOUT_MODE_KEY, 0);
    }

    public boolean useAlternateColor() {
        return prefs.getBoolean(ALTERNATE_FLAG_COLOR_KEY, false);
    }

    public boolean useLightAccountColors() {
        return prefs.getBoolean(LIGHT_ACCOUNT_COLORS_KEY, false);
    }

    public boolean isAllMessagesEnabled() {
        return prefs.getBoolean(ALL_MESSAGES_KEY, false);
    }

    public boolean isUnreadOnlyEnabled() {
        return prefs.getBoolean(UNREAD_ONLY_KEY, false);
    }

    /** The calendar permission was granted for the agenda, so calendar data may be read. */
    public boolean isCalendarSyncEnabled() {
        return prefs.getBoolean(CALENDAR_SYNC_KEY, false);
    }

    /**
     * Writes the same key that isCalendarSyncEnabled reads.
     */
    public void setCalendarPermissionGranted(boolean granted) {
        prefs.edit().putBoolean(CALENDAR_SYNC_KEY, granted).apply();
    }

    public boolean isCalendarPermissionSkipped() {
        return permissionPrefs.getBoolean(CALENDAR_PERMISSION_SKIPPED_KEY, false);
    }

    public void setCalendarPermissionSkipped() {
        // Sets the flag to true only, in the permission file; it stays set until that file is
        // cleared.
        permissionPrefs.edit().putBoolean(CALENDAR_PERMISSION_SKIPPED_KEY, true).apply();
    }

    /** Whether the tips card was continued or skipped: the promotion hint's flag. */
    public boolean isTipsDismissed() {
        // Both methods share the SHOW_PROMOTION_HINT key, so setting either one changes what the
        // other reports.
        return isShowPromotionHint();
    }

    public void setTipsDismissed(boolean dismissed) {
        setShowPromotionHint(dismissed);
    }

    /** Accounts (by address) whose setup hint was continued or skipped. */
    public Set<String> getDismissedEmails() {
        return getPromotionNotifiedEmails();
    }

    public void dismissEmail(String address) {
        // Adds to the same saved set as addPromotionNotifiedEmail, so an address recorded by
        // either method is reported by both getDismissedEmails and getPromotionNotifiedEmails.
        addPromotionNotifiedEmail(address);
    }

    /** Remote images load without asking; trusted senders' images load regardless. */
    public boolean shouldLoadImages() {
        return prefs.getBoolean(LOAD_IMAGES_KEY, false);
    }

    public boolean isRichTextEnabled() {
        // Defaults to true until a value is stored.
        return prefs.getBoolean(RICH_TEXT_KEY, true);
    }
}
