/*
 * Base sync adapter that refreshes the account's status after each sync and after each security
 * exception the framework reports. Subclasses report through hasRequiredPermissions whether
 * permissions are held, and this only decides which error is logged on a security exception. Both
 * overrides are CallSuper, so a subclass that overrides them must call through or the status
 * refresh is skipped.
 */
package com.velnenor.exchange.service;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.CallSuper;

import com.velnenor.emailcommon.service.EmailServiceStatus;
import com.velnenor.emailcommon.utility.DebugUtils;
import com.velnenor.mail.log.Elog;

/**
 * Handles permission issues in sync adapter.
 */
abstract class PermissionHandlingSyncAdapter extends BaseAbstractThreadedSyncAdapter {

    public PermissionHandlingSyncAdapter(Context context,
                                         boolean autoInitialize,
                                         boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Finds the provider account whose address equals the framework account's name. If there is
     * none, no status is sent.
     */
    private void updateAccountStatus(Account account) {
        com.velnenor.emailcommon.provider.Account emailAccount =
                com.velnenor.emailcommon.provider.Account.restoreAccountWithAddress(
                        getContext(),
                        account.name);

        if (emailAccount == null) {
            return;
        }

        // The notification carries the provider account's id, not the framework account.
        EmailServiceStatus.notifyAccountStatus(getContext().getContentResolver(),
                emailAccount.id);
    }

    /**
     * Check if service has required permissions.
     */
    protected abstract boolean hasRequiredPermissions();

    @CallSuper
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);
        // Runs after the base sync work, so the status reflects the finished run.
        updateAccountStatus(account);
    }

    @CallSuper
    @Override
    public void onSecurityException(Account account, Bundle extras, String authority, SyncResult syncResult) {
        super.onSecurityException(account, extras, authority, syncResult);
        // Held permissions switch the log from a plain error to one with the extras. Either way,
        // the status refresh below still runs.
        if (!hasRequiredPermissions()) {
            Elog.printError(
                    getClass(),
                    "onSecurityException: permissions not granted: " + account);
        } else {
            Elog.errorFormatted(
                    getClass(),
                    "Permission granted, but got security exception. Account: %s, extras: %s",
                    account,
                    DebugUtils.toLoggableString(extras));
        }
        updateAccountStatus(account);
    }

}
