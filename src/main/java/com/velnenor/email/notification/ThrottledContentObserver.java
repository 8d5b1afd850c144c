package com.velnenor.email.notification;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.mail.log.Elog;

/**
 * Collapses a burst of onChange calls into one onThrottledChange, run throttleMillis after the
 * first change. pending is only read and written on the handler's thread, which checkWrongThread
 * logs if violated.
 */
abstract class ThrottledContentObserver extends ContentObserver {
    protected final Handler handler;
    protected final long throttleMillis;
    protected final ContentResolver resolver;

    protected boolean pending = false;

    ThrottledContentObserver(Handler handler, long throttleMillis, ContentResolver resolver) {
        super(handler);
        this.handler = handler;
        this.throttleMillis = throttleMillis;
        this.resolver = resolver;
    }

    private void checkWrongThread() {
        if (Looper.myLooper() != handler.getLooper()) {
            Elog.debugErrorWithThrowable(getClass(), "fireIfPending called from wrong thread.", new Throwable());
        }
    }

    /**
     * A callback executed after the throttle delay.
     */
    protected abstract void onThrottledChange();

    private final Runnable firePendingRunnable = new Runnable() {
        @Override
        public void run() {
            pending = false;
            onThrottledChange();
        }
    };
    
    /**
     * Unlike firePendingRunnable, this leaves pending untouched, so postFire does not cancel or
     * replace a scheduled throttled run.
     */
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            onThrottledChange();
        }
    };

    /**
     * If the throttle delay is already pending, runs it immediately, and
     * prevent another one from running.
     * Otherwise, do nothing.
     */
    void fireIfPending() {
        checkWrongThread();
        if (pending) {
            pending = false;
            handler.removeCallbacks(firePendingRunnable);
            onThrottledChange();
        }
    }

    /**
     * Posts onThrottledChange to be invoked on the handler without waiting for the throttle delay.
     */
    public final void postFire() {
        handler.post(notifyRunnable);
    }
    /**
     * Runs the pending callback (if any) synchronously and unregisters itself.
     */
    protected void unregister() {
        // A change already seen but not yet delivered is flushed before the observer stops
        // listening.
        fireIfPending();
        resolver.unregisterContentObserver(this);
    }

    @Override
    public final void onChange(boolean selfChange) {
        if (!pending) {
            // Changes arriving while pending do not reschedule, so the delay counts from the first
            // change, not the last.
            handler.postDelayed(firePendingRunnable, throttleMillis);
            pending = true;
        }
    }
}
