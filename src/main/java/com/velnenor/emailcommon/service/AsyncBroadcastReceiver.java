package com.velnenor.emailcommon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A receiver that handles its broadcasts off the main thread. The broadcast stays open (goAsync)
 * until the subclass finishes its {@link State}, or until the timeout runs out, which the
 * subclass may extend while its work goes on.
 */
public abstract class AsyncBroadcastReceiver extends BroadcastReceiver {

    /** The system allows a receiver 10 s; the broadcast is finished just before. */
    private static final long DEFAULT_TIMEOUT_MS = 9000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    @Override
    public final void onReceive(Context context, Intent intent) {
        final State state = new State(goAsync());
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        state.extendTimeout(0);
        EXECUTOR.execute(() -> {
            boolean keepOpen = false;
            try {
                keepOpen = handleIntent(appContext, intent, state);
            } finally {
                if (!keepOpen) {
                    state.finish();
                }
            }
        });
    }

    /**
     * Handles the broadcast on a worker thread. Returns true when the state is (or will be)
     * finished by the subclass, false to finish it at once.
     */
    protected boolean handleIntent(Context context, Intent intent, State state) {
        return onReceiveAsync(context, intent, state);
    }

    /**
     * Handles the broadcast on a worker thread; by default runs the synchronous form and finishes
     * with its result code.
     */
    protected boolean onReceiveAsync(Context context, Intent intent, State state) {
        state.setResultCode(onReceiveAsync(context, intent));
        state.finish();
        return true;
    }

    /** Handles the broadcast on a worker thread and returns the broadcast's result code. */
    protected int onReceiveAsync(Context context, Intent intent) {
        return 0;
    }

    /** The open broadcast: finished once, by the subclass or by the timeout. */
    public static class State {
        private final PendingResult mPendingResult;
        private final AtomicBoolean mFinished = new AtomicBoolean(false);
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Runnable mTimeout = this::finish;
        private long mDeadline;

        State(PendingResult pendingResult) {
            mPendingResult = pendingResult;
            mDeadline = System.currentTimeMillis() + DEFAULT_TIMEOUT_MS;
        }

        /** Moves the timeout the given time further away. */
        public synchronized void extendTimeout(long millis) {
            if (mFinished.get()) {
                return;
            }
            mDeadline += millis;
            mHandler.removeCallbacks(mTimeout);
            mHandler.postDelayed(mTimeout, Math.max(0, mDeadline - System.currentTimeMillis()));
        }

        void setResultCode(int code) {
            if (mPendingResult != null && !mFinished.get()) {
                mPendingResult.setResultCode(code);
            }
        }

        /** Ends the broadcast; later calls do nothing. */
        public void finish() {
            if (mFinished.compareAndSet(false, true)) {
                mHandler.removeCallbacks(mTimeout);
                if (mPendingResult != null) {
                    mPendingResult.finish();
                }
            }
        }
    }
}
