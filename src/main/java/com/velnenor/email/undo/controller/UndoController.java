package com.velnenor.email.undo.controller;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.support.test.espresso.idling.CountingIdlingResource;
import android.support.v4.util.Pair;

import com.velnenor.email.undo.ui.UiOperationCallback;
import com.velnenor.mail.log.Elog;

import java.util.Deque;
import java.util.LinkedList;

/**
 * A worker thread that is responsible for scheduling, canceling, and executing oerations that
 * may be undoable. It implements a singleton pattern so there will be only one instance running. This
 * ensures queuing for all UIs that request to do operations.
 *
 * It receives two object kinds; a CancelableOperation and a Handler The operation simply
 * represents a sequence of (undone-able / cancelable) tasks that need to be executed.
 * The handler receives the UI feedback of the operations.
 *
 * Calling {@link #getInstance()} also triggers instantiation of the worker thread. It is immediately
 * ready to receive requests after creation, but the screen has to be attached via
 * {@link #attachPendingOperation(UiOperationCallback, Handler)} before actual execution
 * phase begins.
 *
 * And to override the preset timeout time for executing pending operation, user can call
 * {@link #executePending()} directly, which in turn will fire the operation timeout task right
 * away.
 *
 * In case that user wants to cancel the pending operation, {@link #cancelPending()} is directly
 * called.
 */
public class UndoController extends HandlerThread {
    public static final String TAG = "UndoController";

    /**
     * Incremented once per requested operation and decremented once when it is executed or
     * canceled. Espresso can then wait out the undo window.
     */
    @VisibleForTesting
    public static final CountingIdlingResource idlingResource =
            new CountingIdlingResource(TAG + "_IDLING_RESOURCE");

    /**
     * Threadsafe Singleton pattern instantiation of the class. This class has to extend HandlerThread because
     * it needs a Handler for itself to separate each dependent operation's phases from the calling thread.
     */
    private static class SingletonHolder {
        /**
         * Class initialization runs once, on the first getInstance call. That guarantees a single
         * worker thread.
         */
        private static final UndoController instance;

        static {
            instance = new UndoController();
        }
    }

    /**
     * Returns the singleton instance.
     * @return The instance.
     */
    public static UndoController getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Constructor. All its private fields will also be initialized.
     */
    private UndoController() {
        super(TAG);
        // start must come first. getLooper blocks until the started thread has created its looper.
        start(); //handling threads
        workerHandler = new Handler(this.getLooper());
        pendingOperations = new LinkedList<>();
    }

    private final Handler workerHandler;
    /**
     * FIFO queue guarded by this. Its head is the operation whose snack bar is shown.
     */
    private final Deque<OperationHolder> pendingOperations;

    /**
     * This is called when the pending queue timeouts and lets the exercute phase run. It guarantees
     * that prepare phase is finished before execute begin.
     */
    @WorkerThread
    private void executeNext() {
        OperationHolder holder;
        // requestOperation and cancelPending change the queue from other threads, so the poll must
        // hold the same lock.
        synchronized (this) {
            // in case that multiple timeout tasks fire at the same time, only first one could
            // poll the holder
            holder = pendingOperations.poll();
        }

        // The queue is empty when the head was canceled, or when an earlier timeout run already
        // took it.
        if (holder == null) {
            return;
        }

        final CancelableOperation operation = holder.getOperation();
        Elog.warnWithTag(TAG, "executeOperation: " + "Operation = " + operation);
        final Handler handler = holder.getCallbackHandler();

        // prepare was posted to this looper before the timeout, so it has already finished.
        // complete always follows execute.
        operation.execute();
        operation.complete();
        // The idle count drops before the UI hide is posted.
        markIdle();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler attached last, which may be a restored screen's handler.
                operation.getCallback().hideNothing();
            }
        });
    }

    /**
     * The counter is only decremented while it is above zero, so it never goes negative.
     */
    private void markIdle() {
        if (!idlingResource.isIdleNow()) {
            idlingResource.decrement();
        }
    }

    /**
     * Attach to pending operation before it goes to execution. If there is no pending
     * operation, a null value is returned as a Pair.
     * @param ui The UI to attach to the operation.
     * @return Pending operation message / button text resource or nothing.
     */
    public synchronized Pair<String, Integer> attachPendingOperation(@NonNull final UiOperationCallback ui,
            @NonNull Handler handler) {
        // Peek, not poll: attaching leaves the operation queued for its timeout.
        OperationHolder holder = pendingOperations.peek();
        if (holder != null) {
            // Replaces the earlier callback and handler. A screen recreated after rotation then
            // receives the later hide.
            holder.getOperation().setCallback(ui);
            holder.setCallbackHandler(handler);
            return new Pair<>(holder.getOperation().getMessage(), holder.getOperation().getActionTextResId());
        }

        // Returns a Pair holding two nulls, never null itself.
        return new Pair<>(null, null);
    }

    /**
     * Request an operation to do in the controller. If there are already pending operations, the
     * previous one is completed right away, and the new one is prepared. A default time outs
     * after which execute begins. If the operation should not be finalized (completed), a separate
     * call to cancel the pending operation is needed when the new operation starts. The two
     * phases have to be managed from the outer operation {@link CancelableOperation} by the caller.
     * All UI feedback is sent to the callback handler thread.
     * @param operation An operation object containing all phases that could be canceled.
     * @param handler A callback handler that carries out the UI feedback from the controller for
     *                the particular operation object.
     */
    public synchronized void requestOperation(final CancelableOperation operation, @NonNull Handler handler) {
        Elog.debugTagged(TAG, "requestOperation: operation = " + operation);
        OperationHolder holder = pendingOperations.peek();

        if (holder != null) {
            Elog.warnWithTag(TAG, "requestOperation: Executing pending operation. Operation = " + holder.getOperation());
            // The old timeout is moved to run immediately. It is posted before the new prepare, so
            // the old operation executes first on the looper.
            workerHandler.removeCallbacks(holder.getTimeoutTask());
            workerHandler.post(holder.getTimeoutTask());
        }

        Elog.debugTagged(TAG, "settingNewOperation: operation = " + operation);

        holder = new OperationHolder();
        holder.setOperation(operation);
        holder.setCallbackHandler(handler);
        // Each holder gets its own Runnable, so removeCallbacks removes only this operation's
        // timeout.
        holder.setTimeoutTask(new Runnable() {
            @Override
            public void run() {
                executeNext();
            }
        });

        pendingOperations.add(holder);

        idlingResource.increment();

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted before the delayed timeout on the same looper, so execute never starts
                // before prepare ends.
                operation.prepare();
            }
        });
        // The undo window is 3000 ms, after which execute and complete run.
        workerHandler.postDelayed(holder.getTimeoutTask(), 3000L);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The operation needs a callback before this runs. showOperation sets it before
                // requesting.
                operation.getCallback().showNothing();
            }
        });
    }


    /**
     * Enforce execution of a pending operation, if any. If there is no pending operation,
     * nothing happens. Otherwise, the corresponding timeout task is fired. Note that
     * the callback won't be hidden here but differ to the normal timeout behavior.
     */
    public synchronized void executePending() {
        OperationHolder holder = pendingOperations.peek();

        if (holder != null) {
            Elog.warnWithTag(TAG, "Executing pending operation - " + holder.getOperation());
            workerHandler.removeCallbacks(holder.getTimeoutTask());
            // The posted task calls executeNext, which polls the head and posts the hide itself.
            workerHandler.post(holder.getTimeoutTask());
        }
    }

    /**
     * Remove a pending operation from the queue if any. In case that user hits undo button,
     * the pending UI feedback will also be hidden. For this to work properly, any caller needs
     * to call (and attach to) an operation when a UI is restored (e.g. orientation change).
     * @return True if an operation was canceled.
     */
    public synchronized boolean cancelPending() {
        // Removed under the lock, so executeNext cannot take the same holder. The newest
        // operation is the one the user sees; earlier ones are already completing.
        OperationHolder holder = pendingOperations.pollLast();

        if (holder == null) {
            return false;
        } else {
            final CancelableOperation operation = holder.getOperation();
            final Handler handler = holder.getCallbackHandler();
            // Removes the timeout only if it has not started.
            workerHandler.removeCallbacks(holder.getTimeoutTask());
            Elog.warnWithTag(TAG, "cancelScheduledOperation: " + "Operation = " + operation);

            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // cancel runs on the worker thread after any prepare posted earlier, since the
                    // looper runs tasks in order.
                    operation.cancel();
                    markIdle();
                }
            });

            handler.post(new Runnable() {
                @Override
                public void run() {
                    operation.getCallback().hideNothing();
                }
            });

            // True means the operation was removed. cancel itself runs later on the worker thread.
            return true;
        }
    }


    /**
     * This is a private static container class that stores
     * synchronized operation objects and defers the synchronization mechanism to the thread level.
     */
    private static class OperationHolder {
        /**
         * Operation and timeout are set once in requestOperation. attachPendingOperation may
         * replace the callback handler.
         */
        private Handler callbackHandler;
        private CancelableOperation operation;
        private Runnable timeoutTask;

        private synchronized void setCallbackHandler(Handler callbackHandler) {
            this.callbackHandler = callbackHandler;
        }

        private synchronized void setOperation(CancelableOperation operation) {
            this.operation = operation;
        }

        private synchronized Handler getCallbackHandler() {
            return callbackHandler;
        }

        private synchronized CancelableOperation getOperation() {
            return operation;
        }

        public Runnable getTimeoutTask() {
            return timeoutTask;
        }

        public synchronized void setTimeoutTask(Runnable timeoutTask) {

            this.timeoutTask = timeoutTask;
        }
    }
}
