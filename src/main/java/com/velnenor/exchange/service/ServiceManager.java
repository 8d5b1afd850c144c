/*
 * Coordinates Exchange ping (push) connections for EAS accounts as a single process-wide instance.
 * Each sync operation is bracketed so the account's ping is held off through PingSyncSynchronizer.
 * The instance also reacts to doze changes, to first and last account events, and to delayed-ping
 * requests from that synchronizer. Listener callbacks and heartbeats queue their work on one
 * shared single-thread executor, so those handlers run one at a time in submission order. The
 * scheduling strategy chosen at construction decides how restarts after doze, delayed pings and
 * process keep-alive are scheduled. The set of accounts that want ping is recomputed on every
 * call.
 */
package com.velnenor.exchange.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.service.IInterruptionController;
import com.velnenor.emailcommon.service.NullInterruptionController;
import com.velnenor.emailcommon.utility.DozeWatcher;
import com.velnenor.exchange.eas.EasOperation;
import com.velnenor.exchange.eas.EasPing;
import com.velnenor.exchange.utility.NamedThreadFactory;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ServiceManager implements
        DozeWatcher.Listener,
        PingSyncSynchronizer.Callback {

    /**
     * The interval to call restart pings in ms.
     */
    public static final long HEARTBEAT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Executor for start/stop of ping service.
     */
    private static final ExecutorService PING_EXECUTOR =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("ServiceManager"));

    @SuppressLint("StaticFieldLeak") // We use applicationContext
    private static ServiceManager instance;

    private final Context context;

    private final DozeWatcher dozeWatcher;

    /**
     * Same static single-thread executor for every instance, so doze, account and delayed-ping
     * handlers never overlap and run in the order they were queued.
     */
    private final ExecutorService executor;

    private final SchedulingStrategies.Strategy schedulingStrategy;

    private final PingSyncSynchronizer pingSynchronizer;

    /**
     * Registering as a doze listener is the last step, so any callback from the watcher finds
     * schedulingStrategy already assigned.
     */
    private ServiceManager(Context context) {
        Elog.warn(getClass(), "ServiceManager: created");
        pingSynchronizer = new PingSyncSynchronizer(context, this);
        this.context = context;
        dozeWatcher = DozeWatcher.getInstance(this.context);
        schedulingStrategy = SchedulingStrategies.createStrategy(context, dozeWatcher);
        executor = PING_EXECUTOR;
        dozeWatcher.addListener(this);
    }

    /**
     * Synchronized so that concurrent first calls still create one instance; later calls ignore
     * their context argument and return the existing one.
     */
    public static synchronized ServiceManager getInstance(Context context) {
        if (instance == null) {
            // The context passed here should be the Application Context
            // to avoid possible memory leaks since ServiceManager is a singleton.
            instance = new ServiceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs with the null interruption controller, so no interruption handling takes place.
     */
    public int runOperation(EasOperation operation, String logTag) {
        return runOperation(operation, logTag, NullInterruptionController.INSTANCE);
    }

    /**
     * Runs the operation on the caller's thread. If syncStart returns false, the operation is
     * skipped and 0 is returned. The finally block always re-allows interruption and calls
     * syncEnd, even when performOperation or preventInterruption throws. A negative result counts
     * as interrupted: -1 passes true to syncEnd, while 0 or a positive result passes false. An
     * exception leaves the result at 0, so it is reported as not interrupted.
     */
    public int runOperation(EasOperation operation, String logTag,
            IInterruptionController interruptionController) {
        Elog.warnFormatted(getClass(), "%s: %d", logTag, operation.getAccountId());
        int operationResult = 0;
        boolean interrupted;

        // Stop the ping for the account; false means the sync was interrupted before starting
        boolean started = pingSynchronizer.syncStart(operation.getAccountId());
        try {
            if (started) {
                try {
                    interruptionController.preventInterruption();
                } catch (RemoteException e) {
                    // Aborts the call, but the finally block still runs and tells syncEnd the sync
                    // was not interrupted, since the result is still 0.
                    throw new IllegalStateException(logTag + ':' + operation.getAccountId(), e);
                }
                operationResult = operation.performOperation();
                Elog.warnFormatted(getClass(), "Operation result %d", operationResult);
            } else {
                Elog.warn(getClass(), "Sync interrupted before starting");
            }
        } finally {
            try {
                interruptionController.allowInterruption();
            } catch (RemoteException e) {
                Elog.wtfFormattedWithThrowable(getClass(), e, "%s: %d", logTag, operation.getAccountId());
            }
            interrupted = operationResult < 0;
            pingSynchronizer.syncEnd(interrupted, operation.getAccountId(), started);
        }
        return operationResult;
    }

    public void cancelPing(long accountId) {
        pingSynchronizer.cancelPing(accountId);
    }

    /**
     * Reloads the account and starts or stops its ping according to EasPing.wantsPing;
     * DelayedPingJob calls this when its delay expires.
     */
    public void pingAccount(long accountId) {
        Account account = Account.loadById(context, accountId);
        if (EasPing.wantsPing(context, account)) {
            pingSynchronizer.startPing(account);
        } else {
            pingSynchronizer.stopPing(accountId);
        }
    }

    /**
     * Queues a non-forced restart of all pings and returns without waiting for it.
     */
    @AnyThread
    public void doHeartbeat() {
        Elog.warn(getClass(), "doHeartbeat: Restarting pings");
        executor.submit(new RestartPingsTask(false));
    }

    /**
     * Same task as doHeartbeat, but the future yields the number of ping-enabled accounts found
     * when the task ran.
     */
    @AnyThread
    public Future<Integer> restartPings() {
        Elog.warn(getClass(), "restartPings: Restarting pings");
        return executor.submit(new RestartPingsTask(false));
    }

    /**
     * Keep-alive is requested only if some account wants ping at the moment the queued task runs.
     */
    @Override
    public void onFirstAccountAdded() {
        Elog.warn(getClass(), "First account added");
        executor.execute(this::startScheduling);
    }

    /**
     * Cancels the restart-after-doze job and lets the process be killed, but only if no account
     * wants ping when the queued task runs.
     */
    @Override
    public void onLastAccountRemoved() {
        Elog.warn(getClass(), "Last account removed");
        executor.execute(this::cancelSyncInIdle);
    }

    @Override
    public void onDelayedPingRequested(android.accounts.Account account, long accountId) {
        Elog.warn(getClass(), "Scheduling delayed ping");
        executor.execute(() -> scheduleDelayedPing(accountId));
    }

    @Override
    public void onDelayedPingCancelled(android.accounts.Account account, long accountId) {
        Elog.debugFormatted(getClass(), "cancelDelayedPing:%d", accountId);
        executor.execute(() -> cancelDelayedPing(accountId));
    }

    /**
     * Doze changes arrive on the main thread and are handed to the executor, so the account
     * queries and ping stops run off it.
     */
    @MainThread
    @Override
    public void onIdleChanged(@NonNull DozeWatcher.DozeState dozeState) {
        executor.execute(() -> handleDozeState(dozeState));
    }

    private void handleDozeState(DozeWatcher.DozeState state) {
        handleIdleChanged(state);
    }

    /**
     * DEEP stops every ping, then falls through into LIGHT, so both states schedule a
     * restart-after-doze job when some account wants ping. LIGHT alone leaves running pings
     * untouched. NOT_DOZING restarts pings directly on this executor thread with forceRestart
     * true, rather than queueing a new task.
     */
    private void handleIdleChanged(@NonNull DozeWatcher.DozeState dozeState) {
        Elog.warn(getClass(), "onIdleChanged: " + dozeState);
        switch (dozeState) {
            case DEEP:
                pingSynchronizer.stopAllPings();
                // fall through
            case LIGHT:
                /*
                If a light doze wakes us to do something, allow it to run unless or until we're
                in deep doze.

                If we enter a deep doze on the other hand, pings will not be active
                so make sure we schedule a job to restart them after doze is over.
                */
                if (hasAccountsWantingPing()) {
                    Elog.warn(getClass(), "Schedule restartPings job");
                    schedulingStrategy.scheduleRestartPingAfterDoze();
                }
                break;

            case NOT_DOZING:
                Elog.warn(getClass(), "Not Dozing: Restart pings.");
                new RestartPingsTask(true).startPings();
                break;
        }
    }

    private void cancelDelayedPing(long accountId) {
        schedulingStrategy.cancelDelayedPing(accountId);
    }

    /**
     * While dozing, the request is dropped rather than deferred; nothing here records it for
     * later.
     */
    private void scheduleDelayedPing(long accountId) {
        if (dozeWatcher.isDozing()) {
            Elog.debugFormatted(getClass(), "Dozing, ignore request for delayed ping for account: %d", accountId);
            return;
        }
        schedulingStrategy.scheduleDelayedPing(accountId);
    }

    private void startScheduling() {
        if (hasAccountsWantingPing()) {
            schedulingStrategy.keepProcessAlive();
        }
    }

    private void cancelSyncInIdle() {
        if (!hasAccountsWantingPing()) {
            Elog.warn(getClass(), "No account want ping. Cancel sync in idle.");
            schedulingStrategy.cancelRestartPingAfterDoze();
            schedulingStrategy.letProcessBeKilled();
        }
    }

    private boolean hasAccountsWantingPing() {
        return !getPingEnabledAccounts().isEmpty();
    }

    /**
     * Queries the stored accounts of type "eas" on every call and keeps those that
     * EasPing.wantsPing accepts. A null lookup yields an immutable empty list; otherwise a new
     * mutable list is returned.
     */
    @NonNull
    public List<Account> getPingEnabledAccounts() {
        Account[] accounts = Account.getAccountsOfType(context, "eas");
        if (accounts == null) {
            return Collections.emptyList();
        }
        ArrayList<Account> pingAccounts = new ArrayList<>(accounts.length);
        for (Account account : accounts) {
            if (EasPing.wantsPing(context, account)) {
                pingAccounts.add(account);
            }
        }
        return pingAccounts;
    }

    /**
     * Restarts pings for all ping enabled accounts.
     */
    class RestartPingsTask implements Callable {
        /**
         * Passed unchanged to restartPing for every account; only the NOT_DOZING path sets it
         * true.
         */
        private final boolean forceRestart;

        RestartPingsTask(boolean forceRestart) {
            this.forceRestart = forceRestart;
        }

        @Override
        public Object call() {
            return startPings();
        }

        /**
         * Restarts the ping of each ping-enabled account and returns how many there were. With
         * zero accounts it calls noPingsStarted and returns 0. It runs either directly on the
         * current thread, as handleIdleChanged does, or through call() on the executor.
         */
        public Integer startPings() {
            List<Account> pingAccounts = getPingEnabledAccounts();
            for (Account account : pingAccounts) {
                Elog.warnFormatted(ServiceManager.class, "RestartPingsTask starting ping for %s with id %d",
                        Elog.maskIfNotDebug(account.emailAddress), account.getId());
                pingSynchronizer.restartPing(account, forceRestart);
            }
            if (pingAccounts.isEmpty()) {
                Elog.warn(ServiceManager.class, "RestartPingsTask did not start any pings.");
                pingSynchronizer.noPingsStarted();
            }
            return pingAccounts.size();
        }
    }
}
