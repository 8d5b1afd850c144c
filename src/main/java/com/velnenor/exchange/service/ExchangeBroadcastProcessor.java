/*
 * Reacts to account-change and package install and removal broadcasts for Exchange accounts.
 * processBroadcast wraps the received intent in a "broadcast_receiver" intent; processIntent
 * unwraps it and branches on the original action. An account change requests a folder sync and
 * then an expedited email sync for every Exchange account that has automatic sync turned off for
 * all four authorities. A package install or removal turns the task sync component on or off.
 */
package com.velnenor.exchange.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.exchange.R;
import com.velnenor.exchange.utility.TaskUtilities;
import com.velnenor.mail.log.Elog;

/**
 * Handles account and package change broadcasts.
 */
public class ExchangeBroadcastProcessor {

    /**
     * Handle a received broadcast intent.
     *
     * @param context the context.
     * @param intent the received broadcast intent.
     */
    @WorkerThread
    public static void processBroadcast(Context context, Intent intent) {

        // Wrap the received broadcast in a broadcast_receiver intent.
        Intent processIntent = new Intent(context, ExchangeBroadcastProcessor.class);
        processIntent.setAction("broadcast_receiver");
        // The original intent travels as EXTRA_INTENT and processIntent reads it back from there.
        processIntent.putExtra(Intent.EXTRA_INTENT, intent);
        processIntent(processIntent, context);
    }

    /**
     * Intents with any other action are ignored. A missing inner intent gives an empty action,
     * which matches no branch.
     */
    private static void processIntent(@NonNull Intent intent, Context context) {
        final String action = intent.getAction();
        if ("broadcast_receiver".equals(action)) {
            Intent origin = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            final String originAction = (origin != null) ? origin.getAction() : "";
            if (originAction.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
                AccountManager am = AccountManager.get(context);
                // The account type is read from a string resource.
                Account[] exAccounts = am.getAccountsByType(
                        context.getString(R.string.account_manager_type_exchange));
                Elog.warn(ExchangeBroadcastProcessor.class,
                        "Accounts changed - requesting FolderSync for unsynced accounts");
                // Requested once, before the loop, whether or not any accounts exist.
                TaskUtilities.requestFolderSync(context);
                for (Account account : exAccounts) {
                    // An account is skipped if even one of the email, calendar, contacts or tasks
                    // authorities has automatic sync on.
                    if (!ContentResolver.getSyncAutomatically(account, EmailContent.AUTHORITY) &&
                            !ContentResolver.getSyncAutomatically(account,
                                    CalendarContract.AUTHORITY) &&
                            !ContentResolver.getSyncAutomatically(account,
                                    ContactsContract.AUTHORITY) &&
                            !ContentResolver.getSyncAutomatically(account,
                                    "com.velnenor.tasks.provider")) {
                        // The extras ignore sync settings, so the request runs even with automatic
                        // sync off. They also expedite it and add the "__account_only__" flag.
                        Bundle bundle = new Bundle(3);
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        bundle.putBoolean("__account_only__", true);
                        ContentResolver.requestSync(account, EmailContent.AUTHORITY, bundle);
                    }
                }
            } else if (originAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
                Elog.info(ExchangeBroadcastProcessor.class, "Task application was installed, enabling sync component");
                TaskUtilities.setTaskSyncEnabled(context, true);
                // After the component is enabled, each account of type "com.velnenor.exchange" is
                // marked syncable (1) for the tasks provider and set to sync it automatically.
                Account[] amAccounts =
                        AccountManager.get(context)
                                .getAccountsByType("com.velnenor.exchange");
                for (Account amAccount : amAccounts) {
                    ContentResolver.setIsSyncable(amAccount, "com.velnenor.tasks.provider", 1);
                    ContentResolver.setSyncAutomatically(
                            amAccount, "com.velnenor.tasks.provider", true);
                }
            } else if (originAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                Elog.info(ExchangeBroadcastProcessor.class, "Task application was removed, disabling sync component");
                // Only the component is disabled; the per-account syncable and automatic flags set
                // on install are left as they are.
                TaskUtilities.setTaskSyncEnabled(context, false);
            }
        }
    }
}
