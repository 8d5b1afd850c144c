/*
 * Runs email sync requests from the system sync framework by handing them to the bound
 * IEmailService. Each request finds the provider account whose address equals the framework
 * account's name. It then either calls pushModify for push-only extras, or runs sync2 with the
 * inherited interruption handler and copies the status into SyncResult. When authentication
 * exceptions were counted, a sync-status notification is sent unless the status is 38.
 */
package com.velnenor.exchange.service;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.service.EmailServiceStatus;
import com.velnenor.emailcommon.service.IEmailService;
import com.velnenor.mail.log.Elog;

/**
 * Service for email sync adapter.
 */
public class EmailSyncAdapterService extends AbstractSyncAdapterService {

    @Override
    protected BaseAbstractThreadedSyncAdapter createSyncAdapter() {
        // Each call builds a new adapter bound to this service.
        return new SyncAdapterImpl(this);
    }

    private class SyncAdapterImpl extends BaseAbstractThreadedSyncAdapter {

        public SyncAdapterImpl(Context context) {
            // Both flags are true; going by the constructor in PermissionHandlingSyncAdapter, they
            // are autoInitialize and allowParallelSyncs.
            super(context, true, true);
        }

        @Override
        public void onPerformSync(Account account,
                                  Bundle extras,
                                  String authority,
                                  ContentProviderClient provider,
                                  SyncResult syncResult) {
            // The base work runs before anything else here.
            super.onPerformSync(account, extras, authority, provider, syncResult);

            Elog.warnFormatted(EmailSyncAdapterService.class, "onPerformSync email: %s, %s",
                    Elog.maskIfNotDebug(account.toString()), Elog.maskIfNotDebug(extras.toString()));

            // If no service is available, the method returns without touching syncResult.
            if (!waitForService()) {
                return;
            }

            final IEmailService service = emailService;

            // Get the EmailContent account...
            com.velnenor.emailcommon.provider.Account emailAccount =
                    com.velnenor.emailcommon.provider.Account.restoreAccountWithAddress(
                            EmailSyncAdapterService.this, account.name);

            // No provider account with this address means there is nothing to sync.
            if (emailAccount == null) {
                Elog.printError(EmailSyncAdapterService.class,
                        "onPerformSync() - Could not find an Account, skipping email sync.");
                return;
            }

            // The message is switched on the push path so the catch block logs which remote call
            // failed.
            String errorMessage = "While trying to sync within onPerformSync";
            try {
                if (Mailbox.isPushOnlyExtras(extras)) {
                    Elog.info(EmailSyncAdapterService.class, "onPerformSync: mailbox push only");
                    errorMessage = "While trying to pushModify within onPerformSync";
                    service.pushModify(emailAccount.id);
                } else {
                    int status = service.sync2(emailAccount.id, extras,
                            interruptionHandler);
                    translateSyncResult(status, syncResult);

                    // See if we had an authentication failure during sync
                    if (syncResult.stats.numAuthExceptions > 0 && status != 38) {
                        // Fires only when translateSyncResult recorded authentication exceptions
                        // and the status is not 38. The values 22, 100 and 2 are passed through
                        // unchanged.
                        EmailServiceStatus.notifySyncStatus(getContext().getContentResolver(),
                                extras, emailAccount.id,
                                22, 100,
                                2);
                    }
                }
            } catch (RemoteException e) {
                // The failure is only logged, and the sync ends with whatever syncResult already
                // holds.
                Elog.errorWithThrowable(EmailSyncAdapterService.class, errorMessage, e);
            }
            Elog.info(EmailSyncAdapterService.class, "onPerformSync email: finished");
        }
    }
}
