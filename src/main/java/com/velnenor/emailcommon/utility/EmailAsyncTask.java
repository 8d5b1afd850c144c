package com.velnenor.emailcommon.utility;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * An AsyncTask that can be cancelled through a {@link Tracker}, so an activity or fragment cancels
 * all its pending work at once when it goes away. Work runs off the main thread, results are
 * delivered on the main thread only if the task was not cancelled.
 */
public abstract class EmailAsyncTask<Params, Progress, Result> implements Cancelable {

    /**
     * Holds the tasks and delayed runnables of one owner until they finish, and cancels all of
     * them in {@link #cancelAll}.
     */
    public static class Tracker {
        private final ArrayList<Cancelable> mItems = new ArrayList<>();

        synchronized void add(Cancelable item) {
            mItems.add(item);
        }

        synchronized void remove(Cancelable item) {
            mItems.remove(item);
        }

        /** Cancels every tracked task that has not finished yet. */
        public void cancelAll() {
            final ArrayList<Cancelable> items;
            synchronized (this) {
                items = new ArrayList<>(mItems);
                mItems.clear();
            }
            for (Cancelable item : items) {
                item.setCancelled(true);
            }
        }
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Tracker mTracker;
    private final InnerTask mInnerTask = new InnerTask();

    /**
     * @param tracker the tracker that can cancel this task; null if nothing cancels it.
     */
    public EmailAsyncTask(Tracker tracker) {
        mTracker = tracker;
        if (mTracker != null) {
            mTracker.add(this);
        }
    }

    private class InnerTask extends AsyncTask<Params, Progress, Result> {
        @Override
        protected void onPreExecute() {
            EmailAsyncTask.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return EmailAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onCancelled(Result result) {
            untrack();
            EmailAsyncTask.this.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Result result) {
            untrack();
            EmailAsyncTask.this.onPostExecute(result);
        }
    }

    private void untrack() {
        if (mTracker != null) {
            mTracker.remove(this);
        }
    }

    @Override
    public void setCancelled(boolean cancelled) {
        if (cancelled) {
            cancel(true);
        }
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    /** Runs on the main thread instead of onPostExecute when the task was cancelled. */
    protected void onCancelled(Result result) {
    }

    /** Runs on the main thread with the result of a task that was not cancelled. */
    protected void onPostExecute(Result result) {
        onSuccess(result);
    }

    /** Called by the default onPostExecute. */
    protected void onSuccess(Result result) {
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        untrack();
        mInnerTask.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mInnerTask.isCancelled();
    }

    /** Waits for the task and returns its result. */
    public final Result get() throws InterruptedException, ExecutionException {
        return mInnerTask.get();
    }

    /** Runs the task on the shared thread pool, in parallel with other tasks. */
    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeInternal(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /** Runs the task after the tasks started serially before it. */
    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeInternal(AsyncTask.SERIAL_EXECUTOR, params);
    }

    /** Same as {@link #executeParallel}. */
    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeParallel(params);
    }

    private EmailAsyncTask<Params, Progress, Result> executeInternal(Executor executor,
            Params[] params) {
        mInnerTask.executeOnExecutor(executor, params);
        return this;
    }

    private static EmailAsyncTask<Void, Void, Void> runnableTask(Tracker tracker,
            final Runnable runnable) {
        return new EmailAsyncTask<Void, Void, Void>(tracker) {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };
    }

    /** Runs the runnable on a background thread, after the runnables queued before it. */
    public static EmailAsyncTask<Void, Void, Void> runAsync(Runnable runnable) {
        return runAsync(null, runnable);
    }

    /** Like {@link #runAsync(Runnable)}, cancelled with the tracker if still waiting. */
    public static EmailAsyncTask<Void, Void, Void> runAsync(Tracker tracker, Runnable runnable) {
        return runnableTask(tracker, runnable).executeSerial();
    }

    /** Runs the runnable on a background thread from the pool, not waiting for other tasks. */
    public static EmailAsyncTask<Void, Void, Void> runAsyncParallel(Runnable runnable) {
        return runnableTask(null, runnable).executeParallel();
    }

    /** Runs the runnable on a background thread, after the runnables queued before it. */
    public static EmailAsyncTask<Void, Void, Void> runAsyncSerial(Runnable runnable) {
        return runnableTask(null, runnable).executeSerial();
    }

    /** Runs the runnable on its own thread at once, outside the task queues. */
    public static void run(Runnable runnable) {
        new Thread(runnable, "EmailAsyncTask.run").start();
    }

    /**
     * Runs the runnable on a background thread after delayMs, unless the tracker cancels it
     * before.
     */
    public static void runAsyncDelayed(Tracker tracker, final Runnable runnable, long delayMs) {
        final EmailAsyncTask<Void, Void, Void> task = runnableTask(tracker, runnable);
        sMainHandler.postDelayed(() -> {
            if (!task.isCancelled()) {
                task.executeParallel();
            }
        }, delayMs);
    }

    /**
     * Runs the runnable on the main thread after delayMs, unless the tracker cancels it before.
     */
    public static void runDelayed(final Tracker tracker, final Runnable runnable, long delayMs) {
        final DelayedRunnable delayed = new DelayedRunnable(tracker, runnable);
        if (tracker != null) {
            tracker.add(delayed);
        }
        sMainHandler.postDelayed(delayed, delayMs);
    }

    private static class DelayedRunnable implements Runnable, Cancelable {
        private final Tracker mTracker;
        private final Runnable mRunnable;
        private volatile boolean mCancelled;

        DelayedRunnable(Tracker tracker, Runnable runnable) {
            mTracker = tracker;
            mRunnable = runnable;
        }

        @Override
        public void setCancelled(boolean cancelled) {
            mCancelled = cancelled;
            if (cancelled) {
                sMainHandler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            if (mTracker != null) {
                mTracker.remove(this);
            }
            if (!mCancelled) {
                mRunnable.run();
            }
        }
    }
}
