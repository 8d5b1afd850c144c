/*
 * Handles broadcast-driven work away from the main thread. Each static entry point wraps a request
 * in an Intent under a private action. It then pairs that Intent with a fresh processor bound to
 * the application context and runs it as an AsyncTask on one shared serial executor, so requests
 * run one at a time in the order they were sent. handleWork picks the handler from the outer
 * action: a wrapped system broadcast, a device-policy code, or the one-time account upgrade. The
 * upgrade reads each account's sync interval, rebuilds periodic syncs for the system accounts of
 * every service type, and then disables its own receiver. When the work ends or is cancelled, the
 * optional callback runs on the main thread.
 */
package com.velnenor.email.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Maps;
import com.velnenor.email.Email;
import com.velnenor.email.SecurityPolicy;
import com.velnenor.email.activity.setup.AccountSettings;
import com.velnenor.email.provider.AccountReconciler;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.mail.log.Elog;
import com.velnenor.mail.utils.SyncScheduleProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;

public class EmailBroadcastProcessor extends ContextWrapper {
    /**
     * Static, so every processor shares one queue: a boot request and an account-change request
     * never run at the same time.
     */
    static final Executor serialExecutor = AsyncTask.SERIAL_EXECUTOR;

    /**
     * Column order matters, because loadAccountSyncIntervals reads index 0 as the address and
     * index 1 as the interval.
     */
    private static final String[] accountProjection = {
            "emailAddress", "syncInterval" };
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public EmailBroadcastProcessor(Context base) {
        // Keeps the application context rather than the caller's, since the processor outlives the
        // call inside a background task.
        super(base.getApplicationContext());
    }

    public static void sendDevicePolicyCode(Context context, int code) {
        sendDevicePolicyCodeAsync(context, code, null);
    }

    /**
     * The code travels as the "message_code" extra and is handed to
     * SecurityPolicy.handlePolicyEvent on the executor thread.
     */
    public static void sendDevicePolicyCodeAsync(Context context, int code, @Nullable Callback callback) {
        Intent intent = new Intent(context, EmailBroadcastProcessor.class);
        intent.setAction("com.velnenor.email.devicepolicy");
        intent.putExtra("message_code", code);
        executeInBackground(context, intent, callback);
    }

    public static void dispatchBroadcastIntent(Context context, Intent nestedIntent) {
        dispatchBroadcastIntentAsync(context, nestedIntent, null);
    }

    public static void dispatchBroadcastIntentAsync(Context context,
            Intent nestedIntent, @Nullable Callback callback) {
        // The received broadcast is carried whole as EXTRA_INTENT under a private action, which is
        // how handleWork tells it apart from policy and upgrade requests.
        Intent intent = new Intent(context, EmailBroadcastProcessor.class);
        intent.setAction("broadcast_receiver");
        intent.putExtra(Intent.EXTRA_INTENT, nestedIntent);
        executeInBackground(context, intent, callback);
    }

    public static void startUpgradeBroadcast(Context context, @Nullable Callback callback) {
        Intent intent = new Intent(context, EmailBroadcastProcessor.class);
        intent.setAction("upgrade_broadcast_receiver");
        executeInBackground(context, intent, callback);
    }

    private void handleWork(@NonNull Intent nested) {
        // Runs on the executor thread. An unknown outer or inner action is ignored without error.
        Elog.info(EmailBroadcastProcessor.class, "Work handled: " + nested);
        String action = nested.getAction();
        if ("broadcast_receiver".equals(action)) {
            Intent intent = nested.getParcelableExtra(Intent.EXTRA_INTENT);
            if (intent == null) {
                // A request with no nested broadcast is logged and dropped rather than failing the
                // task.
                Elog.info(EmailBroadcastProcessor.class, "no broadcast intent to get");
                return;
            }
            String actionString = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(actionString)) {
                onBootCompleted();
            } else if ("android.provider.Telephony.SECRET_CODE".equals(actionString)
                    && "36245".equals(intent.getData().getHost())) {
                // Dialer secret code
                AccountSettings.launch(this);
            } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(actionString)) {
                onSystemAccountsChanged();
            } else if ("com.velnenor.email.SYNC_SCHEDULE_INTENT".equals(actionString) ||
                    Intent.ACTION_TIME_CHANGED.equals(actionString)) {
                // Schedule alarms and clock changes both ask the provider to recompute the sync
                // schedule, through an update on the refresh URI with no values.
                getContentResolver().update(SyncSchedule.refreshSyncScheduleUri, null, null, null);
            } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(actionString)) {
                // On a timezone change, refresh the message list
                Intent syncCompleteIntent = new Intent("MessageListBroadcast");
                syncCompleteIntent.putExtra("refreshMessageList", true);
                // Sent through LocalBroadcastManager, so only receivers inside this process get
                // it.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncCompleteIntent);
            }
        } else if ("com.velnenor.email.devicepolicy".equals(action)) {
            // If the extra is missing, the policy handler receives -1.
            SecurityPolicy.handlePolicyEvent(this,
                    nested.getIntExtra("message_code", -1));
        } else if ("upgrade_broadcast_receiver".equals(action)) {
            upgradeAccounts();
        }
    }

    /**
     * For each system account of the type, periodic syncs are cleared under four authorities, and
     * then at most one email sync is added back. An account whose name has no key in the map, or
     * whose interval is zero or less, ends up with no periodic sync. Example: an interval of 15
     * gives 15 * 60 * 1000 / 1000 = 900 seconds.
     */
    private void syncAccountsOfType(final String type, Map<String, Integer> accountSyncIntervals) {
        for (Account account : AccountManager.get(this).getAccountsByType(type)) {
            removePeriodicSyncs(account, EmailContent.AUTHORITY);
            removePeriodicSyncs(account, CalendarContract.AUTHORITY);
            removePeriodicSyncs(account, ContactsContract.AUTHORITY);
            removePeriodicSyncs(account, "com.velnenor.tasks.provider");
            Integer syncInterval = accountSyncIntervals.get(account.name);
            if (syncInterval != null && syncInterval > 0) {
                Bundle extras = new Bundle();
                extras.putBoolean("periodic_sync", true);
                ContentResolver.addPeriodicSync(account, EmailContent.AUTHORITY, extras, syncInterval * 60L * 1000 / 1000);
            }
        }
    }

    private static void removePeriodicSyncs(Account account, String authority) {
        // Each sync is removed by its own extras, since removal matches on account, authority and
        // extras together. A copy is walked, since the host may hand out its live list.
        for (PeriodicSync sync : new ArrayList<>(ContentResolver.getPeriodicSyncs(account, authority))) {
            ContentResolver.removePeriodicSync(account, authority, sync.extras);
        }
    }

    private boolean isComponentDisabled(Class<?> component) {
        // Only an explicit DISABLED state counts; the default state and the enabled state both
        // return false.
        PackageManager packageManager = getPackageManager();
        ComponentName componentName = new ComponentName(this, component);
        return packageManager.getComponentEnabledSetting(componentName) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    private void disableComponent(Class<?> component) {
        PackageManager packageManager = getPackageManager();
        ComponentName componentName = new ComponentName(this, component);
        // DONT_KILL_APP keeps the running process alive, since the change is made from inside it.
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void upgradeAccounts() {
        // The receiver's disabled state acts as a done flag, so later upgrade broadcasts return at
        // once. Disabling is the last step, so if the loop throws, the component stays enabled and
        // a later broadcast tries again.
        if (isComponentDisabled(EmailUpgradeBroadcastReceiver.class)) return;

        // Intervals are loaded once and reused for every account type, matched by account name.
        Map<String, Integer> syncIntervals = loadAccountSyncIntervals();

        for (EmailServiceUtils.EmailServiceInfo info : EmailServiceUtils.getServiceInfoList(this)) {
            syncAccountsOfType(info.accountType, syncIntervals);
        }

        disableComponent(EmailUpgradeBroadcastReceiver.class);
    }

    private Map<String, Integer> loadAccountSyncIntervals() {
        // Builds a map from address to interval. A null cursor yields an empty map, so every
        // account then gets no periodic sync. If an address appears twice, the later row wins.
        Cursor c = getContentResolver().query(
                com.velnenor.emailcommon.provider.Account.CONTENT_URI, accountProjection, null, null, null);

        if (c != null) {
            Map<String, Integer> accountSyncIntervals = Maps.newHashMapWithExpectedSize(c.getCount());
            try {
                while (c.moveToNext()) {
                    String email = c.getString(0);
                    int syncInterval = c.getInt(1);
                    accountSyncIntervals.put(email, syncInterval);
                }
            } finally {
                c.close();
            }
            return accountSyncIntervals;
        }
        return Collections.emptyMap();
    }

    private void startMailServiceIfEnabled() {
        // The mail service is started only when at least one account exists.
        if (Email.hasAccounts(this)) {
            MailService.startMailService(this);
        }
    }

    /**
     * Boot work runs in a fixed order: reset each account's notification marker, start mail if
     * accounts exist, rebuild the sync schedule from now, reconcile accounts, and start services.
     */
    private void onBootCompleted() {
        ContentResolver resolver = getContentResolver();
        String[] projection = com.velnenor.emailcommon.provider.Account.ID_PROJECTION;

        // Reset the saved notification ID of every account
        try (Cursor cursor = resolver.query(com.velnenor.emailcommon.provider.Account.CONTENT_URI,
                projection, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    // Zero is written to every account row, with the row id taken from column 0 of
                    // ID_PROJECTION; a null cursor skips the reset.
                    cv.put("notifiedMessageId", 0);
                    long id = cursor.getLong(0);
                    Uri uri = ContentUris.withAppendedId(
                            com.velnenor.emailcommon.provider.Account.CONTENT_URI, id);
                    resolver.update(uri, cv, null, null);
                }
            }
        }

        startMailServiceIfEnabled();

        // The sync schedule is recomputed starting from the current time.
        new SyncScheduleProcessor(this).scheduleFromNow();

        AccountReconciler.reconcileAccounts(this);

        EmailServiceUtils.startServices(this);
    }

    private void onSystemAccountsChanged() {
        // Provider accounts are first reconciled against the system's accounts, and services are
        // started only afterwards, for whatever accounts remain.
        Elog.warn(EmailBroadcastProcessor.class, "System accounts updated.");
        AccountReconciler.reconcileAccounts(this);
        EmailServiceUtils.startServices(this);
        Email.hasAccounts(this);
    }

    private static void executeInBackground(Context context, Intent intent, @Nullable Callback callback) {
        // Each request gets its own processor, and the callback travels with the task.
        EmailBroadcastProcessor receiver = new EmailBroadcastProcessor(context);
        new Task(intent, receiver, callback).executeOnExecutor(serialExecutor);
    }

    @SuppressLint("StaticFieldLeak")
    private static class Task extends AsyncTask<Void, Void, Void> {
        private final Intent intent;
        private final EmailBroadcastProcessor processor;
        @Nullable
        private final Callback callback;

        Task(Intent intent, EmailBroadcastProcessor processor, @Nullable Callback callback) {
            this.intent = intent;
            this.processor = processor;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // handleWork runs here, in doInBackground, on the serial executor.
            processor.handleWork(intent);
            return null;
        }

        @Override
        protected void onCancelled() {
            // The callback also runs when the task is cancelled, so a receiver waiting on it is
            // always released.
            onWorkFinished(null);
        }

        @Override
        protected void onPostExecute(Void value) {
            onWorkFinished(value);
        }

        private void onWorkFinished(Void value) {
            // The value is ignored. The callback runs at most once per task, on the main thread.
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    /**
     * Called on the main thread once the requested work has finished or been cancelled.
     */
    public interface Callback {
        void onDone();
    }
}
