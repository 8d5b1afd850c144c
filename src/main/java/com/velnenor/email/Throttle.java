package com.velnenor.email;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Throttle is an object wrapping a {@link Runnable} task that can throttle calls to it.  Once
 * called, additional calls in a certain time frame will only result in one additional call later.
 *
 * Keep the following in mind when using the Throttle:
 * - The Runnable should take no parameters.  The Throttle will limit how often it is called, NOT
 * how it is called.
 * - Each Throttle uses a Handler - to prevent multiple threads trying to run the Runnable, the
 * Runnable will always be run on the Handler's thread.  So be aware that the method will actually
 * run asynchronous from any calls.
 */
public class Throttle {
    /**
     * All Throttles built with the public constructor share this one timer thread. MyTimerTask
     * only posts to a Handler, so a slow task never holds up other Throttles' timers.
     */
    private static Timer sharedTimer = new Timer();

    private final String name;
    private final Runnable task;
    private final Handler handler;
    private final Timer timer;
    private final Clock clock;
    private final int minInterval;
    private final int maxInterval;
    private int currentInterval;
    private MyTimerTask pendingTask;
    private long lastRunTime;

    /**
     * Create a Throttle for the provided task.
     * @param name The name of this Throttle
     * @param task The task that will be throttled
     * @param handler The Handler that we will post the task to in order to run it
     * @param minInterval Minimum time between calls to task (in milliseconds)
     * @param maxInterval Maximum time between calls to task (in milliseconds)
     */
    public Throttle(String name, Runnable task, Handler handler, int minInterval, int maxInterval) {
        this(name, task, handler, minInterval, maxInterval, Clock.INSTANCE, sharedTimer);
    }

    /** Package-private constructor that takes the Clock and Timer to use */
    Throttle(String name, Runnable task, Handler handler, int minInterval, int maxInterval,
            Clock clock, Timer timer) {
        // Equal intervals are allowed and give a fixed delay. minInterval also seeds
        // currentInterval.
        if (maxInterval < minInterval) throw new IllegalArgumentException();
        this.name = name;
        this.task = task;
        this.clock = clock;
        this.timer = timer;
        this.handler = handler;
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        this.currentInterval = this.minInterval;
    }

    /**
     * Return whether there's a pending task
     */
    private boolean hasPendingTask() {
        return pendingTask != null;
    }

    /**
     * Cancel the next scheduled task, if there is one.  This does not stop us from calling
     * scheduleNext() later to schedule another run.
     */
    public void cancelPending() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    /**
     * Adjust our timeout depending on how long it has been since the last run, increasing as
     * necessary to limit how often we run.
     */
    void adjustInterval() {
        final long current = clock.currentTimeMillis();
        // Calls closer together than this are treated as quick repeats
        final long timeout = 500;

        // If this is a quick repeat (within the timeout)
        if ((current - lastRunTime) <= timeout) {
            // Double the interval
            if (currentInterval < maxInterval) {
                // With min 100 and max 500, quick repeats give 100, then 200, then 400, then 500,
                // and it stays at 500. A call more than 500 ms after the previous one drops it
                // back to 100.
                currentInterval *= 2;
                // If we've gone too far, reset to maxInterval
                if (currentInterval >= maxInterval) {
                    currentInterval = maxInterval;
                }
            }
        } else {
            // Otherwise, reset to the smallest delay before our next timeout
            currentInterval = minInterval;
        }
        // This records the time of the call, not of the task run, so a steady stream of calls
        // keeps the interval growing.
        lastRunTime = current;
    }

    /**
     * Schedule the next run of the throttled task after the current interval, unless a run is
     * already pending.
     */
    public void scheduleNext() {
        // The interval is adjusted on every call, even when a run is already pending. A pending
        // run keeps the delay it was scheduled with; only the next schedule uses the larger value.
        adjustInterval();
        if (!hasPendingTask()) {
            pendingTask = new MyTimerTask();
            timer.schedule(pendingTask, currentInterval);
        }
    }

    /** Exclusively for tests! Gets the current timeout. */
    int getTimeoutForTest() {
        return currentInterval;
    }

    /** A TimerTask that posts the throttled task to the provided Handler. */
    private class MyTimerTask extends TimerTask {
        /**
         * Also needed after the timer has fired. By then the HandlerRunnable may already be queued
         * on the Handler, and TimerTask.cancel cannot stop it, so this flag makes it skip the
         * task.
         */
        private boolean cancelled;

        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            handler.post(new HandlerRunnable());
        }

        private class HandlerRunnable implements Runnable {
            @Override
            public void run() {
                // Cleared on the Handler thread before the task runs, so a scheduleNext call made
                // from inside the task schedules a new run.
                pendingTask = null;
                if (!cancelled) {
                    task.run();
                }
            }
        }
    }
}
