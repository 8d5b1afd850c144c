package com.velnenor.exchange.service;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.velnenor.exchange.adapter.PingParser;
import com.velnenor.exchange.eas.EasOperation;
import com.velnenor.exchange.eas.EasPing;
import com.velnenor.mail.log.Elog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles ping to Exchange.
 */
public class PingTask extends AsyncTask<Void, Void, Integer> {
    /**
     * A cached pool gives each running ping its own thread, so long-blocking pings for several
     * accounts never wait on one another. Thread names count up from 1.
     */
    private static final Executor executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "PingTask #" + threadCounter.getAndIncrement());
        }
    });

    private final EasPing ping;
    private final Account account;
    private final PingSyncSynchronizer synchronizer;

    public PingTask(Context context, com.velnenor.emailcommon.provider.Account emailAccount,
            Account account, PingSyncSynchronizer synchronizer) {
        this.account = account;
        assert synchronizer != null;
        ping = new EasPing(context, emailAccount, account);
        this.synchronizer = synchronizer;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Elog.warn(PingTask.class, "Canceling delayed ping.");
        synchronizer.cancelDelayedPing(account, ping.getAccountId());
        int result;
        Elog.debugFormatted(PingTask.class, "Ping task starting for %d", ping.getAccountId());
        // The pooled thread is reused by later tasks, so its original name is kept here and
        // restored in the finally block.
        String name = Thread.currentThread().getName();
        try {
            Thread.currentThread().setName("Ping[accountId = " + ping.getAccountId() + "]");
            final int delayTime = 5000;
            int maxDelayTime = 15000;
            int currentDelay = delayTime;
            int maxRetries = 10;
            // A network problem is retried with a growing delay, at most 10 times in a row.
            while (true) {
                result = ping.doPing();
                if (result == EasOperation.RESULT_NETWORK_PROBLEM) {
                    if (--maxRetries <= 0) {
                        break;
                    }
                    // The delay starts at 5000 ms and goes 10000, then 15000, and stays there
                    // because the check is "<". The tenth network problem in a row breaks before
                    // sleeping, so at most nine sleeps happen.
                    if (currentDelay < maxDelayTime) {
                        currentDelay += 5000;
                    }
                } else {
                    if (!PingParser.shouldPingAgain(result)) {
                        break;
                    }
                    // Any other status that asks for another ping resets the budget and the delay.
                    // Only consecutive network problems count toward the limit.
                    maxRetries = 10;
                    currentDelay = delayTime;
                }

                try {
                    Thread.sleep(currentDelay);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop only when the task was cancelled. Otherwise it
                    // just cuts the sleep short and the next ping starts at once.
                    if (isCancelled()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Elog.wtfFormattedWithThrowable(PingTask.class, e, "Ping exception for account %d",
                    ping.getAccountId());
            // An exception is reported as a network problem, so the synchronizer treats it like
            // exhausted retries.
            result = EasOperation.RESULT_NETWORK_PROBLEM;
        } finally {
            Thread.currentThread().setName(name);
        }
        Elog.debugFormatted(PingTask.class, "Ping task ending with status: %d", result);
        synchronizer.onPingEnded(ping.getAccountId(), ping.getAccount(),
                result == EasOperation.RESULT_NETWORK_PROBLEM);
        return result;
    }

    /*
     * Start the ping task
     */
    public void startPing() {
        executeOnExecutor(executor);
    }

    @Override
    protected void onCancelled(Integer result) {
        Elog.printErrorFormatted(PingTask.class, "Ping cancelled for %d", ping.getAccountId());
        // The result is null when the task was cancelled before doInBackground returned, and null
        // counts as no network problem.
        synchronizer.onPingEnded(ping.getAccountId(), ping.getAccount(),
                result != null && result == EasOperation.RESULT_NETWORK_PROBLEM);
    }

    public void stopPing() {
        ping.stop();
    }

    public void restartPing() {
        ping.restart();
    }
}
