package com.sonyericsson.email.utils;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.email.provider.RefreshStatusMonitor;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.service.EmailServiceStatus;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;

/**
 * Utility methods for sync.
 *
 */
public class SyncUtils {

    /**
     * Restores an account and creates a sync account that can be used by sync adapters.
     * @param context The context of the request used for the sync
     * @param accountId the id of the account to return.
     * @return the sync account for the accountId or null if it does not exist.
     */
    public static Account getSyncAccount(final Context context, final long accountId) {
        // Null when no account row exists for the id; callers then get null instead of an Android
        // account.
        final com.velnenor.emailcommon.provider.Account eAccount =
                com.velnenor.emailcommon.provider.Account.restoreAccount(context, accountId);
        if (eAccount == null) {
            return null;
        }
        // The Android Account constructor rejects an empty name, so an account without an address
        // yields null instead of an exception.
        if (TextUtils.isEmpty(eAccount.emailAddress)) {
            return null;
        }
        return buildAccount(context, eAccount.emailAddress, eAccount.getProtocol(context));
    }

    /**
     * Build an Account object
     * @param context The context of the request used for the sync
     * @param emailAddress The account name
     * @param protocol the protocol of the account
     */
    public static Account buildAccount(final Context context,
            final String emailAddress, final String protocol) {
        // A protocol with no service info gives null here, and callers receive null instead of an
        // account.
        final EmailServiceUtils.EmailServiceInfo info =
                EmailServiceUtils.findServiceInfo(context, protocol);
        if (info != null) {
            final String type = info.accountType;
            return new Account(emailAddress, type);
        }
        return null;
    }

    /**
     * Request an immediate sync for the account. The sync will be done regardless of any user
     * specified auto sync settings.
     *
     * @param account The Android account to sync.
     */
    public static void requestImmediateSync(final Account account) {
        Bundle extras = new Bundle();
        // Manual lets the sync run even with auto-sync turned off, and do-not-retry keeps a failed
        // attempt from being rescheduled.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean("__push_only__", true);
        // The callback URI and method name travel in the extras so the sync can report its status
        // back to EmailContent.CALLBACK_URI.
        extras.putString("callback_uri", EmailContent.CALLBACK_URI.toString());
        extras.putString("callback_method", "sync_status");
        ContentResolver.requestSync(account, EmailContent.AUTHORITY, extras);
    }

    /**
     * Update the account's sync interval. The values are in minutes.
     *
     * @param context The context to used for the sync adapter
     * @param accountId The id of the account to be synced
     * @param values a ContentValues object. This is expected to have a (numeric) syncInterval
     * column (the value to be set).
     */
    public static void updateSyncInterval(final Context context, final long accountId,
                                           final ContentValues values) {
        // getAsInteger yields null when the key is missing or not numeric; the existing periodic
        // syncs then stay untouched.
        final Integer syncInterval = values.getAsInteger("syncInterval");
        if (syncInterval == null) {
            return;
        }

        // Null when the account is gone, has no address, or its protocol has no service info.
        final Account account = getSyncAccount(context, accountId);
        if (account == null) {
            Elog.printError(SyncUtils.class,
                    "Unable to load the account, or unknown protocol");
            return;
        }

        String period = String.valueOf(syncInterval);
        Elog.info(SyncUtils.class, "Setting sync interval for account "
                + accountId + " to " + period + " minutes");

        // remove any existing periodic syncs (framework remembers).
        // A copy is walked, since the host may hand out its live list.
        for (PeriodicSync sync : new ArrayList<>(
                ContentResolver.getPeriodicSyncs(account, EmailContent.AUTHORITY))) {
            // The framework keys periodic syncs by their extras, so each one is removed with its
            // own extras; otherwise an entry with other extras would keep running beside the new
            // one.
            ContentResolver.removePeriodicSync(account, EmailContent.AUTHORITY, sync.extras);
        }

        // Finally, re-add the period if the new value isn't "off" (<= 0)
        if (syncInterval > 0) {
            Bundle extras = new Bundle();
            extras.putBoolean("periodic_sync", true);
            // addPeriodicSync takes seconds: minutes * 60000 ms / 1000 = minutes * 60, so 15
            // minutes becomes 900 seconds. The long literal keeps the product from overflowing
            // int.
            ContentResolver.addPeriodicSync(account, EmailContent.AUTHORITY, extras, syncInterval
                    * 60000L / 1000L);
        }
    }

    /**
     * Request immediate sync for the mailbox.
     *
     * @param context The context of the request used for the sync
     * @param mailboxId The id of the mailbox to sync
     * @param userRefresh Whether the sync was requested by the user
     */
    public static void requestMailboxSync(final Context context,
            final long mailboxId, boolean userRefresh) {
        final Mailbox m = Mailbox.restoreMailbox(context, mailboxId);
        // A missing mailbox makes this a no-op.
        if (m != null) {
            final com.velnenor.emailcommon.provider.Account account =
                    com.velnenor.emailcommon.provider.Account.restoreAccount(
                            context, m.accountKey);
            boolean shouldSync = true;
            // A user refresh skips the account checks and always requests the sync.
            if (!userRefresh) {
                // Background syncs skip missing accounts and accounts on security hold
                if (account == null || (account.getFlags()
                        & com.velnenor.emailcommon.provider.Account.FLAGS_SECURITY_HOLD) != 0) {
                    shouldSync = false;
                }
            }
            if (shouldSync) {
                startSync(context, getSyncAccount(context, m.accountKey), m.id, userRefresh);
            }
        }
    }

    /**
     * Request immediate sync for the account.
     *
     * @param context The context of the request used for the sync
     * @param account The Android account to sync
     * @param mailboxKey The mailbox to sync, or -1 for none
     * @param userRefresh Whether the sync was requested by the user
     */
    private static void startSync(final Context context, final Account account,
            final long mailboxKey, boolean userRefresh) {
        final Bundle extras;
        // -1 means no specific mailbox, so the extras start empty.
        if (mailboxKey != -1) {
            extras = Mailbox.toSyncBundle(mailboxKey);
        } else {
            extras = new Bundle();
        }
        // Always mark the sync as 'expedited'.
        if (userRefresh) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        } else {
            // Treat this like a background sync, or the policy for foreground sync won't kick in.
            extras.putBoolean("ignore_backoff", true);
            extras.putBoolean("ignore_settings", true);
        }
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putString("callback_uri", EmailContent.CALLBACK_URI.toString());
        extras.putString("callback_method", "sync_status");
        // Only a user refresh of a specific mailbox gets a status callback; other syncs report
        // nothing through the monitor.
        if (userRefresh && mailboxKey != -1) {
            // Cancel the sync and report its status when the refresh monitor calls back.
            RefreshStatusMonitor.getInstance(context).addCallback(context,
                    mailboxKey, new RefreshStatusMonitor.Callback() {
                        @Override
                        public void onStatus(long mailboxId, int status, int statusData) {
                            // Any status ends the refresh. This cancels every pending sync of the
                            // account for this authority, not just this mailbox, before the status
                            // is written; onError does the same.
                            ContentResolver.cancelSync(account, EmailContent.AUTHORITY);
                            extras.putInt("uiSyncStatus", 0);
                            EmailServiceStatus.updateStatus(context.getContentResolver(),
                                    extras, mailboxId, status, 0, statusData);
                        }

                        @Override
                        public void onError(long mailboxId) {
                            ContentResolver.cancelSync(account, EmailContent.AUTHORITY);
                            EmailServiceStatus.updateStatus(context.getContentResolver(),
                                    extras, mailboxId,
                                    32, 0,
                                    1);
                        }
                    });
        }
        // Requested after the callback is registered, so the monitor already holds it when the
        // sync starts.
        ContentResolver.requestSync(account, EmailContent.AUTHORITY, extras);
    }

    /**
     * Request immediate sync for account.
     *
     * @param context The context of the request used for the sync
     * @param account the Account object
     */
    public static void requestAccountSync(final Context context,
            final com.velnenor.emailcommon.provider.Account account) {
        // Runs as a background sync of the whole account: no mailbox and no manual flag.
        startSync(context, buildAccount(context, account.emailAddress,
                account.getProtocol(context)), -1, false);
    }

    /**
     * Request an immediately calendar sync for the account passed in
     *
     * @param acct The account to sync
     */
    public static void requestCalendarSync(Account acct) {
        Bundle extras = new Bundle();
        // Manual makes the calendar sync run regardless of the user's auto-sync setting.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(acct, "com.android.calendar", extras);
    }

    /**
     * Requests a manual contacts sync for the account, run regardless of the auto-sync setting.
     */
    public static void requestContactsSync(Account acct) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(acct, "com.android.contacts", extras);
    }
}
