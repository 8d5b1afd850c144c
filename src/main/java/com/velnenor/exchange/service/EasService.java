package com.velnenor.exchange.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.service.IEmailServiceVersionApi;
import com.velnenor.exchange.eas.EasSearchGal;
import com.velnenor.exchange.provider.GalResult;
import com.velnenor.exchange.utility.TaskUtilities;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EasService extends Service {

    private final IEmailServiceVersionApi.Stub versionApi = new IEmailServiceVersionApi.Stub() {
        @Override
        public int getApiVersion() {
            return 5;
        }
    };

    /**
     * Search the GAL.
     * @param accountId The ID of the account.
     * @param query The user-entered query String.
     * @param limit The maximum number of results to return.
     * @return The results of the query, or null if the search did not succeed.
     */
    public static GalResult searchGal(Context context, long accountId, String query, int limit) {
        final EasSearchGal task = new EasSearchGal(context, accountId, query, limit);
        // Only a result of 1 yields the task's result; any other value returns null.
        if (task.performOperation() == 1) {
            return task.getResult();
        }
        return null;
    }

    /**
     * Gets the authorities that are synced for EAS.
     * @param context the context
     * @return the authorities
     */
    private static List<String> getSyncAuthorities(final Context context) {
        // The capacity of 4 fits the most authorities this list can hold, including tasks.
        final List<String> auths = new ArrayList<String>(4);
        auths.add(EmailContent.AUTHORITY);
        auths.add("com.android.calendar");
        auths.add("com.android.contacts");
        if (TaskUtilities.isTasksSupported(context)) {
            auths.add("com.velnenor.tasks.provider");
        }
        return auths;
    }

    /**
     * Gets the EAS authorities that should be synced for the given account.
     * @param context the context
     * @param account the account to get authorities for
     * @param ui true if user initiated sync, otherwise false
     * @return the authorities to sync
     */
    public static Set<String> getEnabledSyncAuthorities(final Context context,
            final Account account, final boolean ui) {
        final Set<String> auths = new HashSet<String>();
        // When the master sync switch is off, only a user-initiated sync gets any authorities;
        // otherwise the set is empty.
        if (!ContentResolver.getMasterSyncAutomatically() && !ui) {
            return auths;
        }
        for (String authority : getSyncAuthorities(context)) {
            // A user-initiated sync includes every authority, ignoring the per-account automatic
            // sync setting.
            if (ContentResolver.getSyncAutomatically(account, authority) || ui) {
                auths.add(authority);
            }
        }
        return auths;
    }

    /**
     * Requests manual sync of calendar, contacts and tasks
     * @param addr the email address for the account to sync.
     */
    public static void requestSyncOfDefaultAdapters(final String addr) {
        // The tasks authority is listed without checking whether tasks are supported; it is
        // requested only if its automatic sync is enabled.
        requestSyncOfSyncAdapters(addr, new String[] { "com.android.calendar", "com.android.contacts", "com.velnenor.tasks.provider" });
    }

    /**
     * Requests manual sync of specified adapters for a specified account.
     * @param addr the email address for the account to sync.
     * @param authorities the authorities to sync
     */
    public static void requestSyncOfSyncAdapters(final String addr, final String[] authorities) {
        if (addr == null || authorities == null) {
            throw new IllegalArgumentException(
                    "requestSyncOfSyncAdapters: email address or authorities is null");
        }
        Elog.warnFormatted(EasService.class, "Request sync of sync adapters %s for account %s",
                Arrays.toString(authorities), addr);
        final Account account = new Account(addr, "com.velnenor.exchange");
        final Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        for (String authority : authorities) {
            // Even though the request is manual, authorities whose automatic sync is off for this
            // account are skipped and only logged.
            if (ContentResolver.getSyncAutomatically(account, authority)) {
                ContentResolver.requestSync(account, authority, bundle);
            } else {
                Elog.warnFormatted(EasService.class, "Authority [%s] is disabled", authority);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && TextUtils.equals("com.velnenor.email.EXCHANGE_INTENT",
                intent.getAction())) {
            boolean forceShutdown = intent.getBooleanExtra(
                    "ServiceProxy.FORCE_SHUTDOWN", false);
            if (forceShutdown) {
                Elog.info(EasService.class, "Forced shutdown, killing process");
                // This ends the whole process, not just the service, so the return below is never
                // reached.
                System.exit(-1);
            }
        }
        // The system will not recreate the service after it is killed unless a new start intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        Elog.warn(EasService.class, "EasService.onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Elog.warn(EasService.class, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Elog.warn(getClass(), "onBind: intent = " + intent);
        // The intent itself is assumed non-null; only its action is null-checked.
        if (intent.getAction() != null &&
         intent.getAction().equals("com.velnenor.exchange.EXCHANGE_VERSION_API")) {
            return versionApi;
        }

        // Any other action, or none, binds to the main service implementation.
        return EmailServiceImpl.getInstance(this);
    }
}
