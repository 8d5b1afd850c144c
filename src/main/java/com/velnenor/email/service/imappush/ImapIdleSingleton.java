package com.velnenor.email.service.imappush;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.support.annotation.GuardedBy;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.EmailConnectivityManager;
import com.velnenor.email.service.KeepAliveJob;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.DozeWatcher;
import com.velnenor.mail.log.Elog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton representing the IMAP IDLE push-service. One global instance per Application that is
 * responsible for updating all IMAP-tasks using IDLE. The instance can be retrieved by
 * {@link #getInstance(Context)} and IMAP tasks will be automatically updated when network
 * connection and dozing state changes.
 */
public class ImapIdleSingleton
        implements EmailConnectivityManager.EmailConnectivityListener, DozeWatcher.Listener {
    /**
     * 15 minutes is 900000 ms. KeepAliveReceiver uses this as its alarm interval, and it equals
     * the wake-lock timeout used when scheduling updates.
     */
    public static final long IDLE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(15); // 15 min in millis
    private final Context mContext;
    private final PowerManager.WakeLock mWakeLock;
    private final DozeWatcher mDozeWatcher;
    private final JobStrategy mJobStrategy;
    @GuardedBy("this")
    private final Map<Long, ImapIdlePushTask> mPushTasks = new HashMap<>();
    /**
     * A single worker thread runs config updates and cancel-all one at a time, in the order they
     * were submitted.
     */
    private final ThreadPoolExecutor mSingleExecutor =
            (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * Each push task holds its thread for as long as it idles, so a cached pool is used: it gives
     * every running task its own thread.
     */
    private final Executor mPushExecutor = Executors.newCachedThreadPool(
            new Utilities.PriorityThreadFactory(1));
    /**
     * Only the application context is stored (see the constructor), so this static field never
     * holds an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static ImapIdleSingleton sInstance;

    // Dummy network type, used while no network is known
    private int mLastNetworkType = 8;

    /**
     * Class that is responsible for keeping alarms to ensure IDLE IMAP tasks stay alive.
     */
    @VisibleForTesting
    public static class JobStrategy {

        /**
         * Schedules a new {@link KeepAliveJob} to keep IDLE tasks alive.
         *
         * @param context Any context.
         */
        public void scheduleKeepAliveJob(Context context) {
            Elog.verbose(ImapIdleSingleton.class, "scheduleKeepAliveJob: ");
            KeepAliveJob.schedule(context);
        }

        /**
         * Cancels any active {@link KeepAliveJob}.
         *
         * @param context Any context.
         */
        public void cancelKeepAliveJob(Context context) {
            Elog.verbose(ImapIdleSingleton.class, "cancelKeepAlivejob: ");
            KeepAliveJob.cancel(context);
        }

        /**
         * Schedules a restart of idle when network is available.
         *
         * @param context Any context.
         */
        public void scheduleRestartIdleWhenNetworkIsAvailable(Context context) {
            Elog.verbose(ImapIdleSingleton.class,
                    "scheduleRestartIdleWhenNetworkIsAvailable: ");
            RestartIdle.scheduleRestart(context);
        }

        /**
         * Cancels any pending restart of idle.
         *
         * @param context Any context.
         */
        public void cancelRestartIdleWhenNetworkIsAvailable(Context context) {
            Elog.verbose(ImapIdleSingleton.class,
                    "cancelRestartIdleWhenNetworkIsAvailable: ");
            RestartIdle.cancelRestart(context);
        }
    }

    /**
     * Registering as a listener here means every instance starts receiving doze and connectivity
     * callbacks as soon as it is built. Tests pass their own watcher and job strategy.
     */
    @VisibleForTesting
    ImapIdleSingleton(Context context, DozeWatcher dozeWatcher, JobStrategy jobStrategy) {
        // The application context is used because this object lives as long as the process.
        mContext = context.getApplicationContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU awake while queued updates run. Each acquire in the
        // schedule methods is paired with exactly one release in the matching *AndRelease method.
        mWakeLock = Objects.requireNonNull(powerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                ImapIdleSingleton.class.getSimpleName());
        mDozeWatcher = dozeWatcher;
        mDozeWatcher.addListener(this, false);
        mJobStrategy = jobStrategy;
        EmailConnectivityManager.getInstance(mContext).addListener(this);
    }

    /**
     * Retrieves the global instance.
     *
     * @param context Any context.
     * @return A global instance of this manager.
     */
    public static synchronized ImapIdleSingleton getInstance(Context context) {
        // The method is synchronized, so concurrent callers can never create two instances.
        if (sInstance == null) {
            sInstance = new ImapIdleSingleton(context,
                    DozeWatcher.getInstance(context), new JobStrategy());
        }
        return sInstance;
    }

    /**
     * Checks whether IDLE should be used for the given account and mailbox.
     *
     * @param context     Any context.
     * @param account     The account to examine.
     * @param syncMailbox The mailbox to examine.
     * @param protocol    The incoming protocol.
     * @return {@code true} if the account and mailbox meet the requirements.
     */
    public static boolean isIdleEnabled(Context context, Account account, Mailbox syncMailbox,
            String protocol) {
        // IDLE is only possible for IMAP
        if (!Protocol.isImap(context, protocol)) {
            // Not IMAP account
            return false;
        }
        // Both the account and the mailbox must have the sync interval -2
        boolean isInboxMailbox = account.syncInterval == -2
                && syncMailbox.syncInterval == -2;
        if (!isInboxMailbox) {
            return false;
        }

        // If master sync is enabled for system and the account, user can enable push
        if (ContentResolver.getMasterSyncAutomatically()) {
            // Sync settings are read from the framework account found by email address and IMAP
            // account type.
            String accountName = account.emailAddress;
            android.accounts.Account realAccount =
                    new android.accounts.Account(accountName, Protocol.getImapAccountType(context));
            boolean autoSync = ContentResolver.getSyncAutomatically(realAccount,
                    EmailContent.AUTHORITY);
            return autoSync;
        }
        return false;
    }

    /**
     * Compares the tracked push tasks with the mailbox table and the current network and doze
     * state. It starts, nudges or cancels tasks, then updates the keep-alive and restart jobs. It
     * returns how many mailboxes have IDLE enabled, counted whether or not their task could start.
     */
    private synchronized int handleConfig(@NonNull Context context) {
        ContentResolver resolver = context.getContentResolver();
        NetworkInfo networkInfo = EmailConnectivityManager.getActiveNetworkInfo(context);
        boolean networkTypeChanged = false;
        boolean connected = false;

        HashSet<Long> tasksToStop;
        if (networkInfo == null) {
            // Switching on null to whatever will trigger a restart,
            // to give tasks a good reason to stop if they should be halted.
            mLastNetworkType = 8;
            networkTypeChanged = true;
        } else {
            connected = networkInfo.isConnected();
            if (networkInfo.getType() != mLastNetworkType) {
                // In case we changed network, trigger a restart of jobs since we might now be
                // able to stay idle. This is also the case if networkInfo is null
                mLastNetworkType = networkInfo.getType();
                networkTypeChanged = true;
            }
        }

        // Starts with every tracked mailbox id. Each mailbox still in the table is removed from
        // the set, and whatever is left is cancelled after the loop.
        tasksToStop = new HashSet<>(mPushTasks.keySet());
        int numberWithIdle = 0;
        boolean deepDozing = mDozeWatcher.getState() == DozeWatcher.DozeState.DEEP;

        try (Cursor cursor = resolver.query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION, null,
                null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Mailbox mailbox = new Mailbox();
                mailbox.restore(cursor);
                boolean idle = false;

                // The id is removed before the account check, so an existing task for a mailbox
                // with an incomplete account is left as it is.
                tasksToStop.remove(mailbox.id); // This mailbox has a task that should continue
                Account account = Account.restoreAccountWithId(context, mailbox.accountKey);
                // Incomplete accounts are skipped. They are not counted in numberWithIdle.
                if (account == null || TextUtils.isEmpty(account.emailAddress)
                        || account.hostAuthKeyRecv <= 0 || account.hostAuthKeySend <= 0) {
                    continue; // Incomplete account
                }

                String protocol = account.getProtocol(context);
                idle = isIdleEnabled(context, account, mailbox, protocol);

                if (idle) {
                    numberWithIdle++;
                }

                // An IDLE-enabled mailbox is still counted when deep dozing or offline. That count
                // is what schedules the restart job below.
                boolean shouldStartIdle = idle && !deepDozing && connected;
                ImapIdlePushTask idleTask = mPushTasks.get(mailbox.id);
                if (shouldStartIdle) {
                    // A finished task is replaced by a new one. A running task is only told about
                    // a network type change.
                    if (idleTask == null || idleTask.isFinished()) {
                        idleTask = new ImapIdlePushTask(context, mailbox, mJobStrategy);
                        mPushTasks.put(mailbox.id, idleTask);
                        mPushExecutor.execute(idleTask);
                    } else if (networkTypeChanged) {
                        // Check whether jobs should continue after network is used
                        idleTask.restartIdle();
                    }
                    // else: NO-OP - Should start idle and is already idling
                } else if (idleTask != null) {// The idleTask is NOT meant to be active
                    idleTask.cancel();
                    mPushTasks.remove(mailbox.id);
                }
                // else: NO-OP - Should NOT start idle and isn't idling
            }
        } finally {
            // This block runs even if the query or restore throws, so the jobs are set from
            // whatever count had been reached.
            Elog.debug(ImapIdleSingleton.class,
                    "handConfig. deepDozing = " + deepDozing);
            Elog.debug(ImapIdleSingleton.class, "handConfig. connected = " + connected);
            Elog.debug(ImapIdleSingleton.class,
                    "handConfig. num. with idle = " + numberWithIdle);
            Elog.debug(ImapIdleSingleton.class,
                    "handConfig. tasks size = " + mPushTasks.size());
            // Any doze state counts here, not only DEEP. Tasks are only held back in DEEP, but a
            // restart is still requested in lighter doze.
            boolean needsRestartIdleWhenConnects = mDozeWatcher.isDozing() || !connected;
            if (needsRestartIdleWhenConnects && numberWithIdle > 0) {
                mJobStrategy.scheduleRestartIdleWhenNetworkIsAvailable(mContext);
            }
            // With no IDLE mailboxes, both jobs are cancelled. Otherwise the keep-alive job is
            // scheduled again on every update.
            if (numberWithIdle == 0) {
                mJobStrategy.cancelRestartIdleWhenNetworkIsAvailable(context);
                mJobStrategy.cancelKeepAliveJob(context);
            } else {
                mJobStrategy.scheduleKeepAliveJob(context);
            }
        }
        // This is reached only if the query did not throw. It cancels tasks whose mailbox no
        // longer exists.
        for (Long mailboxId : tasksToStop) {
            ImapIdlePushTask idleTask = mPushTasks.remove(mailboxId);
            idleTask.cancel(); // Cancel the stopped task
        }
        return numberWithIdle;
    }

    /**
     * This method locks the same monitor as handleConfig, so it never interleaves with an update.
     * Clearing the map makes the next update start fresh tasks.
     */
    private synchronized void cancelAllTasks() {
        for (ImapIdlePushTask idleTask : mPushTasks.values()) {
            idleTask.cancel();
        }
        mPushTasks.clear();
    }

    /**
     * The finally block releases the wake lock taken in scheduleCancelAllTasks, even if cancelling
     * throws.
     */
    private void cancelAllTasksAndRelease() {
        try {
            cancelAllTasks();
        } finally {
            mWakeLock.release();
        }
    }

    /**
     * The finally block releases the wake lock taken in scheduleConfigUpdate, even if the update
     * throws.
     */
    private Integer handleConfigAndRelease() {
        try {
            return handleConfig(mContext);
        } finally {
            mWakeLock.release();
        }
    }

    @Override
    public void onConnected() {
        scheduleConfigUpdate();
    }

    @Override
    public void onIdleChanged(@NonNull DozeWatcher.DozeState newState) {
        Elog.verbose(ImapIdleSingleton.class, "onIdleChanged: " + newState);
        scheduleConfigUpdate();
    }

    @Override
    public void onDisconnected() {
        scheduleConfigUpdate();
    }

    /**
     * Updates the task list, may end up starting new or stopping idle tasks based on
     * the current account settings for IDLE.
     *
     * @return A Future with the number of mailboxes that use IDLE.
     */
    public Future<Integer> scheduleConfigUpdate() {
        // The wake lock is acquired before submitting, so the device stays awake while the work
        // waits in the queue. The 900000 ms (15 minute) timeout drops the lock if the work never
        // finishes.
        mWakeLock.acquire(900000L); // Should complete in less time
        return mSingleExecutor.submit(this::handleConfigAndRelease);
    }

    /**
     * Cancels all current idle tasks
     *
     * @return A Future representing this async task.
     */
    public Future<?> scheduleCancelAllTasks() {
        mWakeLock.acquire(900000L); // Should complete in less time
        return mSingleExecutor.submit(this::cancelAllTasksAndRelease);
    }
}
