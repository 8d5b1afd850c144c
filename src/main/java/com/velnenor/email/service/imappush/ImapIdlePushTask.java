/*
 * Keeps one IMAP mailbox under IDLE on whatever thread runs it, syncing the mailbox through the
 * idle callback and restarting idle on a timer. Each pass of run() throttles, opens the folder
 * when needed (syncing if the message count changed), arms a main-looper restart after
 * currentDelay, then blocks in folder.idle. restartIdle() and cancel() force-close the folder and
 * notifyAll to break a blocking idle or a throttle wait. currentDelay is narrowed by bisection
 * between shortDelay and mediumDelay: long idles raise the lower bound and failures lower the
 * upper one. After ten consecutive failures the loop stops and jobStrategy is asked to restart
 * once a network is available.
 */
package com.velnenor.email.service.imappush;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.velnenor.email.EmailConnectivityManager;
import com.velnenor.email.mail.Store;
import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.email.service.MailService;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class ImapIdlePushTask implements Runnable {
    /**
     * Both runnables check cancellation first, so a callback arriving after cancel() does nothing.
     */
    private final Runnable syncRunnable = () -> syncIfActive();
    private final Runnable restartRunnable = () -> restartIdleIfActive();

    private final Mailbox mailbox;
    private final ImapFolder folder;
    private final Context context;
    /**
     * Counted down once, in the finally block of run(); isFinished() reads it.
     */
    private final CountDownLatch doneLatch = new CountDownLatch(1);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so the restart timer fires on the main thread and not on the idle
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not reference counted, so each acquire(timeout) replaces the previous timeout and one
     * release() drops the lock.
     */
    private final PowerManager.WakeLock wakeLock;

    private int networkType;
    private long shortDelay;
    private long mediumDelay;
    private long currentDelay;
    private long lastIdleTime;
    /**
     * -1 means the count is not yet known, which forces the open-and-compare path in run() even
     * when the folder is open.
     */
    private int lastMessageCount = -1;
    private final ImapIdleSingleton.JobStrategy jobStrategy;

    public ImapIdlePushTask(Context context, Mailbox mailbox,
            ImapIdleSingleton.JobStrategy jobStrategy) {
        this.context = context;
        this.mailbox = mailbox;
        this.jobStrategy = jobStrategy;
        String tag = getClass().getSimpleName() + ": " + mailbox.id;
        wakeLock = Objects.requireNonNull(
                (PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.setReferenceCounted(false);
        final Account account = Account.load(this.context, mailbox.accountKey);
        final Store store;
        try {
            store = Store.getInstance(account, this.context);
            // Construction fails outright when the account's store is not IMAP or cannot be
            // created.
            if (!(store instanceof ImapStore)) {
                throw new AssertionError(
                        "Expected ImapStore but got " + store);
            }
        } catch (MessagingException e) {
            throw new RuntimeException("Failed to get store", e);
        }
        folder = ((ImapStore) store).getFolder(mailbox.serverId);
        resetDelays();
    }

    /**
     * Schedules a restart of idle through {@link #restartIdle()} after the given
     * delay on the main thread, or cancels a pending restart if the delay is not
     * positive.
     */
    private void scheduleRestartAfter(long delay) {
        // Removing first leaves at most one restart pending.
        if (delay > 0) {
            handler.removeCallbacks(restartRunnable);
            handler.postDelayed(restartRunnable, delay);
        } else {
            handler.removeCallbacks(restartRunnable);
        }
    }

    /**
     * Adjusts the idle delay by moving one of its bounds to the current delay and
     * taking the midpoint of the short and long bounds as the new delay.
     *
     * A change of network type, or no connected network, resets the delays to their
     * original values.
     * 
     * @param isTimeShortened true to move the short bound up to the current delay,
     * false to move the long bound down to it.
     */
    private void adjustIdleDelay(boolean isTimeShortened) {
        NetworkInfo currentNetwork =
            EmailConnectivityManager.getActiveNetworkInfo(context);
        if (currentNetwork == null || !currentNetwork.isConnected()) {
            // No connected network
            resetDelays();
            return;
        }
        if (currentNetwork.getType() != networkType) {
            resetDelays();
            networkType = currentNetwork.getType();
        }
        if (isTimeShortened) {
            shortDelay = currentDelay;
        } else {
            mediumDelay = currentDelay;
        }
        // Example from the reset values (5, 29, 15 minutes): an idle outlasting 15 minutes sets
        // shortDelay to 15 and currentDelay to 22 minutes; a failure instead sets mediumDelay to
        // 15 and currentDelay to 10 minutes.
        currentDelay = (shortDelay + mediumDelay) / 2;
    }

    private void resetDelays() {
        // TYPE_DUMMY stands for no recorded type, so the first connected check in adjustIdleDelay
        // resets again and records the real type.
        networkType = ConnectivityManager.TYPE_DUMMY;
        shortDelay = 5 * 60 * 1000;
        mediumDelay = 29 * 60 * 1000;
        currentDelay = 15 * 60 * 1000;
    }

    /**
     * Imposes an additional limit to how often we respond to idle-restart requests.
     * Prevents racing.
     */
    private void throttleIdle() throws InterruptedException {
        // Time left until 15 seconds after the last idle start; if the last start was 4 seconds
        // ago, delay is 11000 ms and the thread waits up to 11 seconds. Delays of 100 ms or less
        // are not waited for.
        long delay = lastIdleTime + 15 * 1000 - System.currentTimeMillis();
        if (delay > 100) {
            scheduleRestartAfter(delay);
            // release wakelock while waiting
            wakeLock.release();
            synchronized (this) {
                // cancel() and restartIdle() notifyAll on this object, ending the wait early.
                this.wait(delay);
            }
        }
        // Recorded after the wait; run() measures the idle length from here, setup time included.
        lastIdleTime = System.currentTimeMillis();
    }

    private void refreshMailbox() {
        MailService.syncMailbox(context, mailbox.id);
        lastMessageCount = folder.getMessageCount();
    }

    private void restartIdleIfActive() {
        if(!isCancelled()) {
            restartIdle();
        }
    }
    private void syncIfActive() {
        if (!isCancelled()) {
            refreshMailbox();
        }
    }

    public boolean cancel() {
        final long mailboxId = mailbox.id;
        Elog.verbose(ImapIdlePushTask.class, "Cancel mailbox: " + mailboxId);
        // Set before notifyAll so the woken thread sees the cancellation; forceClose then breaks a
        // blocking idle.
        cancelled.set(true);
        synchronized (this) {
            this.notifyAll();
        }
        // Close folder
        return folder.forceClose();
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public boolean isFinished() {
        return doneLatch.getCount() == 0;
    }

    /**
     * Stops idle by force-closing the folder and wakes the idle thread so that it
     * starts idle again on a new connection.
     */
    public void restartIdle() {
        final long mailboxId = mailbox.id;
        Elog.verbose(ImapIdlePushTask.class, "Restarting idle for mailbox: "+ mailboxId);
        // Holds the device awake briefly so the idle thread can reach its next pass after the
        // folder closes.
        wakeLock.acquire(2000);
        folder.forceClose();
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public void run() {
        int errors = 0;
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(ImapIdlePushTask.class.getSimpleName()+":"+mailbox);
        try {
            // Ends on cancellation or after ten consecutive failures.
            while (!cancelled.get() && errors < 10) {
                try {
                    throttleIdle();
                    if (cancelled.get()) { return; }
                    try {
                        // Ensure the wakelock survives setup time.
                        if (!folder.isOpen() || lastMessageCount == -1) {
                            wakeLock.acquire(30 * 1000);
                            folder.open(Folder.OpenMode.READ_WRITE);
                            wakeLock.acquire(15 * 60 * 1000);
                            int newCount = folder.getMessageCount();
                            if (lastMessageCount != newCount) {
                                refreshMailbox();
                            }
                        }
                    } finally {
                        // Shortens the lock to 2 seconds whether the open succeeded or threw.
                        wakeLock.acquire(2 * 1000);
                    }
                    // Guarantees this idle ends after currentDelay at the latest, through
                    // restartIdle().
                    scheduleRestartAfter(currentDelay);
                    if (cancelled.get()) { return; }
                    folder.idle(syncRunnable, cancelled);
                    wakeLock.acquire(15 * 60 * 1000);
                    // An idle that lasted past currentDelay lengthens the delay for the next pass.
                    if (currentDelay < System.currentTimeMillis() - lastIdleTime) {
                        adjustIdleDelay(true);
                    }
                    // A completed idle resets the count of consecutive errors
                    errors = 0;
                } catch (IOException e) {
                    errors++;
                    // A failure shortens the delay; closing the folder makes the next pass reopen
                    // it because isOpen() turns false.
                    adjustIdleDelay(false);
                    folder.close(false);
                    Elog.warnWithThrowable(ImapIdlePushTask.class,
                            "Connection failed. This may be normal", e);
                } catch (MessagingException e) {
                    errors++;
                    adjustIdleDelay(false);
                    Elog.error(ImapIdlePushTask.class, e.toString());
                    Elog.warnWithThrowable(ImapIdlePushTask.class,
                            "Message exception", e);
                } catch (InterruptedException exception) {
                    // An interrupted throttle wait is only logged and does not count toward the
                    // error limit.
                    Elog.warnWithThrowable(ImapIdlePushTask.class, "Message exception", exception);
                }
            }
        } finally {
            // Releases the lock, cancels any pending restart, restores the thread name and signals
            // completion before closing the folder.
            wakeLock.release();
            scheduleRestartAfter(0);
            thread.setName(oldName);
            this.doneLatch.countDown();
            folder.close(false);
            // After ten failures the task marks itself cancelled and leaves restarting to
            // jobStrategy.
            if (errors >= 10) {
                cancelled.set(true);
                jobStrategy.scheduleRestartIdleWhenNetworkIsAvailable(context);
            }
        }
    }
}
