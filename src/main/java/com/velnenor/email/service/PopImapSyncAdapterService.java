/*
 * Hosts a sync adapter for the Android sync framework. It acts only on syncs the user requests by
 * hand: it finds the email account whose address equals the system account name, then asks the
 * Controller to sync that account's inbox. Automatic syncs return at once without doing any work.
 * One adapter instance is created in onCreate and is shared by every bind.
 */
package com.velnenor.email.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.velnenor.email.Controller;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

public class PopImapSyncAdapterService extends Service {
    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        public SyncAdapterImpl(Context context) {
            // The true argument asks the framework to mark the account syncable on its own when
            // its state is unknown.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            startManualSync(getContext(), account, extras, authority, provider, syncResult);
        }
    }

    private static void startManualSync(Context context, Account account, Bundle extras,
            String authority, ContentProviderClient provider, SyncResult syncResult) {
        // An absent manual flag reads as false, so scheduled or automatic syncs end here.
        boolean force = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
        if (!force) {
            return;
        }
        String email = account.name;
        // Matches the account by its email address; only the first matching row is used.
        Cursor c = context.getContentResolver().query(
                com.velnenor.emailcommon.provider.Account.CONTENT_URI, EmailContent.ID_PROJECTION,
                "emailAddress=?", new String[] {
                    email
                }, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    long id = c.getLong(0);
                    // Type 0 is the inbox
                    long inboxId = Mailbox.findMailboxOfType(context, id, 0);
                    // A result of zero or below means no inbox was found, and nothing is synced.
                    if (inboxId > 0) {
                        Elog.info(PopImapSyncAdapterService.class,
                                "Starting manual sync for account " + email);
                        Controller.getInstance(context).syncMailbox(context, id, inboxId, false);
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    private SyncAdapterImpl syncAdapter = null;

    private final Object lock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having set syncAdapter; Android calls onCreate before onBind.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock and the null check make sure at most one adapter is built.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
    }
}
