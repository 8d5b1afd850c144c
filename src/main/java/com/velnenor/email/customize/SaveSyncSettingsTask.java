/*
 * Stores one mailbox's sync choice on a background thread; execute takes the mailbox ID and a
 * boolean. It loads the mailbox and its account, adjusts the account's static-folder set in
 * Preferences, and writes the synced flag and a sync interval to the mailbox row through the
 * content resolver.
 */
package com.velnenor.email.customize;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.email.utils.AccountUtilities;
import com.velnenor.email.Preferences;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

import java.util.HashSet;

public final class SaveSyncSettingsTask extends AsyncTask {

    private final Context context;

    private SaveSyncSettingsTask(Context context) {
        this.context = context;
    }

    public static SaveSyncSettingsTask create(Context applicationContext) {
        return new SaveSyncSettingsTask(applicationContext);
    }

    protected Void saveSyncSettings(Object...params) {
        final long mailboxId = (Long) params[0];
        // Checked maps to 1 and unchecked to 0. params[0] must be a Long and params[1] a Boolean,
        // or the casts throw.
        int syncInterval = (boolean) params[1] ? 1 : 0;

        final Mailbox m = Mailbox.load(context, mailboxId);
        // A missing mailbox or account ends the task without writing anything.
        if (m == null) {
            Elog.warnFormatted(SaveSyncSettingsTask.class, "SaveSyncSettings: " +
                    "Mailbox with id %d is null, ", mailboxId);
            return null;
        }

        final int oldSyncInterval = m.syncInterval;

        ContentValues cv = new ContentValues();
        cv.put("syncedFolder", syncInterval != 0);

        final Account account = Account.load(context, m.accountKey);
        if (account == null) {
            Elog.warnFormatted(SaveSyncSettingsTask.class, "SaveSyncSettings: Account with id %d is null, ",
                    m.accountKey);
            return null;
        }

        // Update the account's static folders in the prefs.
        if (oldSyncInterval != 0) {
            // The set changes only if the mailbox was syncing before. Checking removes the
            // mailbox, and unchecking adds it unless the old interval was 1; with an old interval
            // of 15, unchecking adds it.
            final HashSet<Long> preInboxes = Preferences.getPreferences(context).getStaticFolders(
                    account.id);
            if (syncInterval != 0) {
                preInboxes.remove(mailboxId);
            } else if (oldSyncInterval != 1) {
                preInboxes.add(mailboxId);
            }
            Preferences.getPreferences(context).setStaticFolders(account.id,
                    preInboxes);
        }

        // Non-EAS-Accounts aren't allowed to sync a different interval than the account.
        if (!AccountUtilities.isExchangeAccount(account, context)) {
            // Example: checked with an account interval of 15 stores 15, and unchecked stores -1.
            syncInterval = (syncInterval != 0) ? account.syncInterval
                    : -1;

        }
        cv.put("syncInterval", syncInterval);
        context.getContentResolver().update(ContentUris.withAppendedId(
                Mailbox.CONTENT_URI, mailboxId), cv, null, null);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return saveSyncSettings(params);
    }
}
