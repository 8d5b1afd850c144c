package com.velnenor.emailcommon.utility;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Posts runnables to a handler and remembers them until they run, so an owner can drop all that
 * are still pending with {@link #cancelAll}.
 */
public class DelayedOperations {
    private final Handler mHandler;
    private final ArrayList<QueuedOperation> mPendingOperations = new ArrayList<>();

    public DelayedOperations(Handler handler) {
        mHandler = handler;
    }

    /** Runs the runnable through the handler, unless it is cancelled before. */
    public void post(Runnable r) {
        final QueuedOperation op = new QueuedOperation(r);
        mPendingOperations.add(op);
        mHandler.post(op);
    }

    /** Drops the pending runs of the given runnable. */
    public void removeCallbacks(Runnable r) {
        for (int i = mPendingOperations.size() - 1; i >= 0; i--) {
            final QueuedOperation op = mPendingOperations.get(i);
            if (op.mRunnable == r) {
                mHandler.removeCallbacks(op);
                mPendingOperations.remove(i);
            }
        }
    }

    /** Drops every pending runnable. */
    public void cancelAll() {
        for (QueuedOperation op : mPendingOperations) {
            mHandler.removeCallbacks(op);
        }
        mPendingOperations.clear();
    }

    private class QueuedOperation implements Runnable {
        private final Runnable mRunnable;

        QueuedOperation(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            mPendingOperations.remove(this);
            mRunnable.run();
        }
    }
}
