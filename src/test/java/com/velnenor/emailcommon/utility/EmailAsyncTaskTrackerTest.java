/*
 * Exercises EmailAsyncTask and its Tracker under Robolectric, where main-looper work runs only
 * when a test drains the looper. A finished task gives its result through get() and then through
 * onSuccess on the main thread. cancelAll on a tracker cancels a task that is already running and
 * drops the delayed runs registered with it. A delayed run with no cancel fires only after its
 * full delay has passed on the looper clock.
 */
package com.velnenor.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules screens rely on when they cancel their tracker in onDestroy: work still waiting is
 * dropped, a finished task delivers its result on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAsyncTaskTrackerTest {

    @Test
    public void finishedTaskDeliversResultOnMainThread() throws Exception {
        final AtomicInteger result = new AtomicInteger();
        final boolean[] onMain = new boolean[1];
        EmailAsyncTask<Integer, Void, Integer> task =
                new EmailAsyncTask<Integer, Void, Integer>(new EmailAsyncTask.Tracker()) {
            @Override
            protected Integer doInBackground(Integer... params) {
                // doInBackground must not run on the main looper; the assertion checks the thread
                // the work really runs on.
                assertFalse(Looper.myLooper() == Looper.getMainLooper());
                return params[0] * 2;
            }

            @Override
            protected void onSuccess(Integer value) {
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                result.set(value);
            }
        };
        // get() blocks until the background result 21 * 2 = 42 is ready, but onSuccess still waits
        // for the main looper, so result stays 0 until the idle call below.
        assertEquals(Integer.valueOf(42), task.executeParallel(21).get());
        ShadowLooper.idleMainLooper();
        assertEquals(42, result.get());
        assertTrue(onMain[0]);
    }

    @Test
    public void cancelAllDropsPendingTasksAndDelayedRuns() throws Exception {
        final EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger delivered = new AtomicInteger();
        final AtomicInteger cancelled = new AtomicInteger();
        EmailAsyncTask<Void, Void, Void> running = new EmailAsyncTask<Void, Void, Void>(tracker) {
            @Override
            protected Void doInBackground(Void... params) {
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts the running work
                }
                return null;
            }

            @Override
            protected void onSuccess(Void v) {
                delivered.incrementAndGet();
            }

            @Override
            protected void onCancelled(Void v) {
                cancelled.incrementAndGet();
            }
        };
        running.executeParallel();
        // Waiting on started ensures the task is inside doInBackground when it is cancelled, so
        // this checks cancelling running work and not a task still queued.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        final AtomicInteger delayedRuns = new AtomicInteger();
        // Both delays are 500 ms; the one-second idle below passes that point, so any run still
        // registered would show up in delayedRuns.
        EmailAsyncTask.runDelayed(tracker, delayedRuns::incrementAndGet, 500);
        EmailAsyncTask.runAsyncDelayed(tracker, delayedRuns::incrementAndGet, 500);

        tracker.cancelAll();
        // The task is released only after cancelAll, so its background work returns normally and
        // must still end in onCancelled rather than onSuccess.
        release.countDown();
        assertTrue(running.isCancelled());
        // The sleeps give background threads time to hand their callbacks to the main looper
        // before each drain, including the async delayed run.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        assertEquals(0, delivered.get());
        assertEquals(1, cancelled.get());
        assertEquals(0, delayedRuns.get());
    }

    @Test
    public void delayedRunWithoutCancelRunsOnMainThreadAfterDelay() {
        final AtomicInteger runs = new AtomicInteger();
        EmailAsyncTask.runDelayed(new EmailAsyncTask.Tracker(), runs::incrementAndGet, 500);
        // The looper clock moves only when idled: 400 ms falls short of the 500 ms delay, and the
        // further 100 ms reaches it exactly.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(0, runs.get());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, runs.get());
    }
}
