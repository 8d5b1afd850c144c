package com.velnenor.exchange.service;

import android.content.Context;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.mail.log.Elog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the ping and the syncs of each account apart: a sync stops the account's ping and waits
 * for it and for the account's running sync to end, and the ping starts again, with the account
 * as stored then, when the last sync of the account ends. Tells the callback when the first
 * account starts pinging and the last one stops, and when a failed ping should be retried later.
 */
public class PingSyncSynchronizer {

    /** Told about the pinging accounts. */
    public interface Callback {
        void onFirstAccountAdded();

        void onLastAccountRemoved();

        void onDelayedPingRequested(android.accounts.Account account, long accountId);

        void onDelayedPingCancelled(android.accounts.Account account, long accountId);
    }

    /** The state of one account. */
    private static class AccountState {
        Account account;
        int syncCount;
        boolean syncRunning;
        PingTask pingTask;
        boolean pushEnabled;
    }

    private final Context mContext;
    private final Callback mCallback;
    private final Map<Long, AccountState> mStates = new HashMap<>();

    public PingSyncSynchronizer(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    private static android.accounts.Account toAmAccount(Account account) {
        return new android.accounts.Account(account.emailAddress, "com.velnenor.exchange");
    }

    private AccountState getState(long accountId) {
        AccountState state = mStates.get(accountId);
        if (state == null) {
            state = new AccountState();
            mStates.put(accountId, state);
        }
        return state;
    }

    private int countPushing() {
        int count = 0;
        for (AccountState state : mStates.values()) {
            if (state.pushEnabled) {
                count++;
            }
        }
        return count;
    }

    /**
     * A sync of the account starts: its ping is stopped and awaited, as is its running sync.
     *
     * @return false when the thread was interrupted while waiting; the sync must not run then.
     */
    public synchronized boolean syncStart(long accountId) {
        AccountState state = getState(accountId);
        state.syncCount++;
        if (state.pingTask != null) {
            state.pingTask.stopPing();
        }
        while (state.pingTask != null || state.syncRunning) {
            try {
                wait();
            } catch (InterruptedException e) {
                state.syncCount--;
                return false;
            }
        }
        state.syncRunning = true;
        return true;
    }

    /**
     * A sync of the account ended. When it was the last one, the ping starts again (a failed
     * sync asks for a delayed ping instead).
     */
    public synchronized void syncEnd(boolean interrupted, long accountId, boolean started) {
        AccountState state = mStates.get(accountId);
        if (state == null) {
            return;
        }
        if (started) {
            state.syncCount--;
            state.syncRunning = false;
            notifyAll();
        }
        if (state.syncCount > 0 || !state.pushEnabled || state.account == null) {
            return;
        }
        if (interrupted) {
            mCallback.onDelayedPingRequested(toAmAccount(state.account), accountId);
        } else {
            startPingTask(state);
        }
    }

    /** The account wants push: its ping runs while no sync of it does. */
    public synchronized void startPing(Account account) {
        boolean first = countPushing() == 0;
        AccountState state = getState(account.id);
        state.account = account;
        if (!state.pushEnabled) {
            state.pushEnabled = true;
            if (first) {
                mCallback.onFirstAccountAdded();
            }
        }
        if (state.syncCount == 0 && state.pingTask == null) {
            startPingTask(state);
        }
    }

    /** Starts the ping of the account, or with force breaks off the running one for a new one. */
    public synchronized void restartPing(Account account, boolean force) {
        AccountState state = mStates.get(account.id);
        if (state != null && state.pingTask != null) {
            state.account = account;
            // A sync waiting for this ping to stop keeps it stopped.
            if (force && state.syncCount == 0) {
                state.pingTask.restartPing();
            }
            return;
        }
        startPing(account);
    }

    /** The account no longer wants push. */
    public synchronized void stopPing(long accountId) {
        AccountState state = mStates.get(accountId);
        if (state == null) {
            return;
        }
        boolean wasPushing = state.pushEnabled;
        state.pushEnabled = false;
        if (state.pingTask != null) {
            state.pingTask.stopPing();
        }
        if (state.syncCount == 0 && state.pingTask == null) {
            mStates.remove(accountId);
        }
        if (wasPushing && countPushing() == 0) {
            mCallback.onLastAccountRemoved();
        }
    }

    /** The account goes away: its ping stops. */
    public void cancelPing(long accountId) {
        stopPing(accountId);
    }

    /** Stops every running ping (deep doze); the accounts keep wanting push. */
    public synchronized void stopAllPings() {
        for (AccountState state : mStates.values()) {
            if (state.pingTask != null) {
                state.pingTask.stopPing();
            }
        }
    }

    /** No account wants push after a restart of all pings. */
    public void noPingsStarted() {
        mCallback.onLastAccountRemoved();
    }

    /** A ping task starts: a delayed ping that was waiting for it is dropped. */
    public void cancelDelayedPing(android.accounts.Account account, long accountId) {
        mCallback.onDelayedPingCancelled(account, accountId);
    }

    /**
     * The ping task of the account ended. A ping that failed (network) asks for a delayed ping.
     */
    public synchronized void onPingEnded(long accountId, Account account, boolean failed) {
        AccountState state = mStates.get(accountId);
        if (state != null) {
            state.pingTask = null;
            if (!state.pushEnabled && state.syncCount == 0) {
                mStates.remove(accountId);
            }
        }
        notifyAll();
        if (failed && state != null && state.pushEnabled && account != null) {
            Elog.info(PingSyncSynchronizer.class, "Ping failed, delayed ping for " + accountId);
            mCallback.onDelayedPingRequested(toAmAccount(account), accountId);
        }
    }

    private void startPingTask(AccountState state) {
        Account stored = Account.restoreAccountWithId(mContext, state.account.id);
        if (stored != null) {
            state.account = stored;
        }
        state.pingTask = new PingTask(mContext, state.account, toAmAccount(state.account), this);
        state.pingTask.startPing();
    }
}
