package com.velnenor.email;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple wrapper for the java.util.Timer and TimerTask classes. Provides an easy mechanism for
 * making a delayed execution (e.g. waiting for multiple events before doing an expensive execution).
 * The execution of the listener can be cancelled and rescheduled.
 */
public class DelayedExecuter {
    /**
     * A simple interface with delegate method when the execution timeout has expired.
     */
    public interface DelayedExecuterListener {
        /**
         * Performs the delayed execution.
         */
        void onExecute();
    }

    /**
     * Null when nothing is scheduled or after cancelPending; reused across calls that do not
     * cancel.
     */
    private Timer timer;
    private int delayMillis;

    /**
     * Constructs a DelayedExecuter with no delay.
     */
    public DelayedExecuter() {
        this(0);
    }

    /**
     * Constructs a DelayedExecuter with the given delay.
     * @param delayMillis The time to delay before the execution of the listener.
     */
    public DelayedExecuter(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Cancels the execution of the executer if the execution is still pending (e.g. not timed out).
     * Useful when the execution is no longer needed.
     */
    public void cancelPending() {
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled tasks from the timer's queue.
            timer.purge();
            // A cancelled timer cannot schedule again
            timer = null;
        }
    }

    /**
     * Schedules a new execution after cancelling any pending one in progress. Convenience version
     * of {@link #scheduleExecution(DelayedExecuterListener, boolean)} with cancelPending set to
     * true.
     * @param listener The callback for when the execution has timed out.
     */
    public void schedule(DelayedExecuterListener listener) {
        scheduleExecution(listener, true);
    }

    /**
     * Schedules a new execution, with the option of cancelling any pending ones in progress.
     * @param listener The callback for when the execution has timed out.
     * @param cancelPending If true, cancels any pending execution before scheduling the new one. If
     *                      false, the new execution is scheduled on the same timer alongside any
     *                      pending one.
     */
    public void scheduleExecution(final DelayedExecuterListener listener, boolean cancelPending) {
        // Cancel any pending timer
        if (cancelPending) {
            cancelPending();
            timer = null;
        }

        if (timer == null) {
            // The listener runs on this Timer's background thread, not the caller's. The timer is
            // not cancelled after firing, so its thread stays until cancelPending.
            timer = new Timer();
        }

        // With cancelPending false, tasks share one timer thread and run one after another.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A null listener is accepted; the task then fires and does nothing.
                if (listener != null) {
                    listener.onExecute();
                }
            }
        }, delayMillis);
    }
}
