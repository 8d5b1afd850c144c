package com.sonyericsson.email.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.Settings;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.ResourceHelper;
import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.email.activity.setup.AccountSettingsUtils.Provider;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.service.IEmailService;
import com.velnenor.mail.log.Elog;

/**
 * Class for account creation / validation / update helper functions and utilities.
 */
public class AccountUtilities {

    /**
     * Returns the email address of the given account.
     *
     * @param account The account, may be null.
     * @return The email address, or null if there is no account.
     */
    public static String getEmailAddress(Account account) {
        if (account != null) {
            return account.emailAddress;
        }
        return null;
    }

    /**
     * Sets or clears the copy to sent folder flag for the given account.
     * 
     * @param context Application context.
     * @param emailAddress Account email addess.
     * @param account The account to update.
     */
    public static void setAccountFlag(Context context, Account account, String emailAddress) {
        if (AccountSettingsUtils.isCopyToSentFolderServer(context, emailAddress)) {
            // Only this bit changes; all other flag bits are kept.
            account.flags |= 0x800000;
        } else {
            account.flags &= ~0x800000;
        }
    }

    /**
     * The key is "<protocol>_TimeStamp". It has to match getSyncTimestamp, which returns 0 when
     * nothing is stored. commit() writes synchronously.
     */
    public static void setSyncTimestamp(Context context, String protocol, long timestamp) {
        context.getSharedPreferences("com.velnenor.email_preferences",
                Context.MODE_PRIVATE).edit()
                .putLong(protocol + "_TimeStamp", timestamp)
                .commit();
    }

    /**
     * The key "<protocol>_SyncFlg" has to match getSyncFlag, which defaults to false.
     */
    public static void setSyncFlag(Context context, String protocol, boolean syncFlg) {
        context.getSharedPreferences("com.velnenor.email_preferences",
                Context.MODE_PRIVATE).edit()
                .putBoolean(protocol + "_SyncFlg", syncFlg)
                .commit();
    }

    public static void applySyncInterval(Account account, Provider provider) {
        int syncInterval;

        // A provider interval of 0 means none was given and is stored as -1.
        if (provider.syncInterval != 0) {
            syncInterval = provider.syncInterval;
        } else {
            syncInterval = -1;
        }
        account.setSyncInterval(syncInterval);
    }

    /**
     * Returns the color of the account that is added next, taken in turn from the account colors
     * by the number of accounts there already are.
     */
    public static int getNextAccountColor(Context context) {
        int count = 0;
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                EmailContent.COUNT_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        return ResourceHelper.getInstance(context).getAccountColor(count + 1, context);
    }

    /**
     * @return the device's default notification sound, which follows the sound chosen in the
     *         system settings
     */
    public static String getDefaultRingtoneUri(Context context) {
        return Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    }

    /**
     * Check if device has been provisioned or not yet.
     *
     * @param context Context from calling activity.
     * @return boolean true if is provisioned, false otherwise
     */
    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    public static boolean getSyncFlag(Context context, String protocol) {
        return context.getSharedPreferences("com.velnenor.email_preferences",
                Context.MODE_PRIVATE)
                .getBoolean(protocol + "_SyncFlg", false);
    }

    /**
     * Check if this account is a Exchange only account
     * @param account The Account to check.
     * @param context A context object.
     * @return If the protocol used in this account is Exchange
     */
    public static boolean isExchangeAccount(Account account, Context context) {
        String protocol = account.getProtocol(context);
        return Protocol.isEas(context, protocol);
    }

    /**
     * Returns 0 when preloading is off. Otherwise it returns the configured partial body size
     * limit.
     */
    public static int getPartialBodyLimit(Context context) {
        int partialText = 0;
        boolean preloadMailByDefault =
            context.getResources().getBoolean(R.bool.preload_mail_by_default);
        if (preloadMailByDefault) {
            partialText = context.getResources().getInteger(R.integer.partial_body_size_limit);
        }
        return partialText;
    }

    public static long getSyncTimestamp(Context context, String protocol) {
        return context.getSharedPreferences("com.velnenor.email_preferences",
                Context.MODE_PRIVATE)
                .getLong(protocol + "_TimeStamp", 0);
    }

    /**
     * Messages of an account may not be changed, e.g. moved, while the device restricts
     * modifying accounts or security policies hold the account.
     */
    public static boolean isAccountModificationAllowed(Account account, Context context) {
        return Utilities.isAccountModificationAllowed(context)
                && (account.flags & Account.FLAGS_SECURITY_HOLD) == 0;
    }

    /**
     * Check if this account is IMAP or EAS account.
     * @param account The Account to check.
     * @param context A context object.
     * @return IF the protocol for this account is a IMAP or EAS account.
     */
    public static boolean isEasOrImap(Account account, Context context) {
        String protocol = account.getProtocol(context);
        return Protocol.isEas(context, protocol) || Protocol.isImap(context, protocol);
    }

    /**
     * One time initializations, based on Preferences-defined version numbers.
     * If there's work to do, it is done here, and then stored back into Preferences.
     * @param context The context.
     */
    public static void runOneTimeInit(Context context) {
        // Steps run in ascending order, and each one raises oldVersion. Progress is saved only
        // after all steps, so if updateAccountFlags throws, nothing is saved and the steps rerun
        // next time. A stored value of 3 or more does nothing.
        Preferences p = Preferences.getPreferences(context);
        int storedVersion = p.getOneTimeInitializationProgress();
        int oldVersion = storedVersion;

        if (oldVersion < 1) {
            Elog.warn(AccountUtilities.class, "Onetime initialization: 1");
            oldVersion = 1;
        }

        if (oldVersion < 2) {
            Elog.warn(AccountUtilities.class, "Onetime initialization: 2");
            updateAccountFlags(context);
            oldVersion = 2;
        }

        if (oldVersion < 3) {
            Elog.warn(AccountUtilities.class, "Onetime initialization: 3");
            oldVersion = 3;
        }

        // Preferences are written only when at least one step ran.
        if (oldVersion != storedVersion) {
            p.setOneTimeInitializationProgress(oldVersion);
            Elog.warn(AccountUtilities.class, "Onetime initialization: completed.");
        }
    }

    /**
     * Checks whether the sync API of the account's service is supported. Exchange
     * accounts need service API version 2 or later, IMAP accounts are always supported.
     * @return whether or not the sync API is supported
     */
    public static boolean hasSupportedSyncApi(Account account, Context context) {
        String protocol = account.getProtocol(context);
        if (Protocol.isEas(context, protocol)) {
            IEmailService api = EmailServiceUtils.getExchangeService(context);
            try {
                // Exchange needs service API version 2 or later. A RemoteException is logged and
                // counts as unsupported.
                int apiVersion = api.getApiVersion();
                return apiVersion >= 2;
            } catch (RemoteException e) {
                Elog.warnWithThrowable(AccountUtilities.class,
                        "Error while trying to get Exchange service api version", e);
            }
            return false;
        } else {
            // For non-Exchange accounts only IMAP is supported, so POP3 returns false.
            return Protocol.isImap(context, protocol);
        }
    }

    /**
     * Updates the flags of all IMAP accounts. This method is expected to
     * be called once during onetime initializations.
     * 
     * @param context The context.
     */
    public static void updateAccountFlags(final Context context) {
        // Only accounts whose HostAuth loads and uses IMAP are updated; all others keep their
        // flags.
        final ContentResolver resolver = context.getContentResolver();
        final Cursor accountCursor =
            resolver.query(Account.CONTENT_URI, Account.CONTENT_PROJECTION, null, null, null);
        try {
            while (accountCursor.moveToNext()) {
                // Columns are read by fixed index, so this depends on the order of
                // Account.CONTENT_PROJECTION.
                long hostAuthId = accountCursor.getLong(6);
                final HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, hostAuthId);
                if (hostAuth != null && Protocol.isImap(context, hostAuth.mProtocol)) {
                    int newFlags = accountCursor.getInt(8);
                    // Clears both bits in 0xc and then sets 8. For example, 0x4 becomes 0x8, and
                    // 0xc stays 0x8.
                    newFlags &= ~0xc;
                    newFlags |= 8;
                    final ContentValues values = new ContentValues();
                    values.put("flags", newFlags);
                    final long accountId = accountCursor.getLong(0);
                    resolver.update(
                            ContentUris.withAppendedId(Account.CONTENT_URI, accountId), 
                            values, null, null);
                }
            }
        } finally {
            // The cursor is closed even when an update throws.
            accountCursor.close();
        }
    }
}
