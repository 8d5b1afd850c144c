package com.velnenor.exchange.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.support.annotation.GuardedBy;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.velnenor.emailcommon.service.IInterruptionController;
import com.velnenor.mail.log.Elog;

/**
 * Base implementation of android.content.AbstractThreadedSyncAdapter with support
 * for sync interruption.
 */
abstract class BaseAbstractThreadedSyncAdapter extends AbstractThreadedSyncAdapter {


    /**
     * Should handle interruptions
     */
    protected final InterruptionHandler interruptionHandler = new InterruptionHandler();

    /**
     * True if this Sync adapter is allowed to perform parallel syncs.
     */
    private final boolean parallelSyncs;

    /**
     * If null, either there is no sync or parallelSyncs is true.
     */
    @Nullable
    private volatile Thread syncThread;

    /**
     * Set up the sync adapter
     * @param context The context
     * @param autoInitialize see {@link android.content.AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(android.content.Context, boolean)}
     * @param allowParallelSyncs see {@link android.content.AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(android.content.Context, boolean, boolean)}
     */
    public BaseAbstractThreadedSyncAdapter(Context context, boolean autoInitialize,
            boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        this.parallelSyncs = allowParallelSyncs;
    }
    /**
     * Subclasses must call this before starting work, so that onSyncCanceled() can find the thread
     * to interrupt.
     */
    @Override
    @CallSuper
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // With parallel syncs there is no single sync thread. The framework then cancels through
        // onSyncCanceled(Thread).
        if (!parallelSyncs) {
            syncThread = Thread.currentThread();
        }
    }

    @Override
    public final void onSyncCanceled() {
        // With parallel syncs this overload does nothing.
        if (!parallelSyncs) {
            if (syncThread != null) {
                interruptionHandler.onInterrupt(syncThread);
            } else {
                // A cancel that arrives before any sync has recorded its thread is only logged.
                Elog.wtf(getClass(), "onSyncCanceled: called with thread null.");
            }
        }
    }

    @Override
    public final void onSyncCanceled(Thread thread) {
        // Cancels go through the handler, so they are dropped while interruption is prevented.
        interruptionHandler.onInterrupt(thread);
    }

    /**
     * Class that implements the interrupt handler interface
     */
    static class InterruptionHandler extends IInterruptionController.Stub {

        /**
         * True if allowed to interrupt the Thread
         */
        @GuardedBy("this")
        private boolean mAllowInterruption = true;

        /**
         * This re-enables cancellation. Interrupts dropped while it was prevented are not
         * replayed.
         */
        synchronized @Override
        @WorkerThread
        public void allowInterruption() {
            Elog.info(getClass(), "allowInterruption");
            mAllowInterruption = true;
        }

        /**
         * This is synchronized with allow and prevent, so a toggle cannot slip between the check
         * and the interrupt.
         */
        @AnyThread
        public synchronized void onInterrupt(Thread thread) {
            if (mAllowInterruption) {
                thread.interrupt();
            } else {
                Elog.error(
                        getClass(),
                        "Trying to interrupt running operation. Ignore."
                );
            }
        }

        /**
         * This drops a cancel that landed just before the call, so it cannot abort the operation
         * being protected.
         */
        synchronized @Override
        @WorkerThread
        public void preventInterruption() {
            Elog.info(getClass(), "preventInterruption");
            mAllowInterruption = false;

            // Clear any pending interrupt flag on the current thread.
            Thread.interrupted();
        }
    }
}
