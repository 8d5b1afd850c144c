/*
 * Runs the platform sync for the tasks authority of an Exchange account by handing the work to the
 * enclosing service's email service. After the base class handles the call and the service is
 * available, the platform account is matched by name to a stored email account. Upload requests
 * end early when that account has no dirty tasks. Push-only requests just notify the service
 * through pushModify. Any other request runs sync2, whose result is mapped into the SyncResult.
 */
package com.velnenor.exchange.service;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.service.EmailServiceStatus;
import com.velnenor.emailcommon.service.IEmailService;
import com.velnenor.exchange.utility.EasLogManager;
import com.velnenor.mail.log.Elog;
import com.velnenor.provider.TasksContract;

/**
 * Syncadapter service class for Tasks.
 */
public class TaskSyncAdapterService
        extends AbstractSyncAdapterService {
    @Override
    protected BaseAbstractThreadedSyncAdapter createSyncAdapter() {
        return new SyncAdapterImpl(this);
    }

    /**
     * Inner rather than static, so it can reach the enclosing service's emailService,
     * waitForService and content resolver.
     */
    private class SyncAdapterImpl extends BaseAbstractThreadedSyncAdapter {

        public SyncAdapterImpl(Context context) {
            super(context, true, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            super.onPerformSync(account, extras, authority, provider, syncResult);
            Elog.warnFormatted(TaskSyncAdapterService.class, "onPerformSync tasks: %s, %s",
                Elog.maskIfNotDebug(account.toString()), extras.toString());

            // When waitForService returns false, the sync ends here and nothing is recorded in
            // syncResult.
            if (!TaskSyncAdapterService.this.waitForService()) {
                return;
            }

            // Read once after the wait, so both branches below use the same reference.
            IEmailService emailService = TaskSyncAdapterService.this.emailService;
            com.velnenor.emailcommon.provider.Account emailAccount =
                    com.velnenor.emailcommon.provider.Account.findByName(TaskSyncAdapterService.this,
                    account.name);

            if (emailAccount == null) {
                Elog.printError(TaskSyncAdapterService.class, "onPerformSync() - Could not find an Account, skipping tasks sync.");
                return;
            } else if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
                // For an upload request, this looks for tasks of this account that are marked
                // dirty, with the account type fixed to the Exchange type. With no rows the sync
                // ends; with at least one row it continues to the branches below.
                Cursor c = TaskSyncAdapterService.this.getContentResolver().query(
                        TasksContract.Tasks.CONTENT_URI,
                        new String[] { "_id" },
                        "dirty=1 AND account_name=? AND account_type=?",
                        new String[] { account.name, "com.velnenor.exchange" }, null);

                // A null cursor also ends the sync without running it.
                if (c == null) {
                    Elog.error(TaskSyncAdapterService.class, "Null changes cursor in TaskSyncAdapterService");
                    return;
                }

                // The cursor is only checked for a first row and is closed on every path before
                // the code continues.
                try {
                    if (!c.moveToFirst()) {
                        if (EasLogManager.verboseLogging) {
                            Elog.info(TaskSyncAdapterService.class, "No Task changes for " + account.name);
                        }
                        return;
                    }
                } finally {
                    c.close();
                }
            }

            // Check if SyncAdapterService was just started by a ping (push) only
            if (Mailbox.isPushOnlyExtras(extras)) {
                // Push-only extras skip sync2 and only report the change through pushModify; with
                // a null service this branch does nothing.
                Elog.info(TaskSyncAdapterService.class, "onPerformSync tasks: mailbox push only");
                if (emailService != null) {
                    try {
                        emailService.pushModify(emailAccount.id);
                    } catch (RemoteException e) {
                        Elog.errorWithThrowable(TaskSyncAdapterService.class,
                                "While trying to pushModify within onPerformSync", e);
                    }
                }
            } else {
                // Modifies the caller's extras Bundle itself, adding the mailbox type 67 before
                // sync2 receives it.
                extras.putInt("__mailboxType__", 67);
                try {
                    // sync2 runs with the adapter's interruptionHandler, and its integer result is
                    // translated into syncResult stats.
                    int result = emailService.sync2(emailAccount.id, extras, this.interruptionHandler);
                    AbstractSyncAdapterService.translateSyncResult(result, syncResult);
                    // An auth failure in the stats triggers a status report with the codes 22, 100
                    // and 2, except when the raw result is 38, in which case no report is made.
                    if (syncResult.stats.numAuthExceptions > 0 && result != 38) {
                        EmailServiceStatus.reportSyncStatus(
                                getContext().getContentResolver(),
                                extras,
                                emailAccount.id,
                                22,
                                100,
                                2);
                    }
                } catch (RemoteException e) {
                    Elog.errorWithThrowable(TaskSyncAdapterService.class, "While trying to sync within onPerformSync", e);
                }
            }
            Elog.info(TaskSyncAdapterService.class, "onPerformSync tasks: finished");
        }
    }
}
