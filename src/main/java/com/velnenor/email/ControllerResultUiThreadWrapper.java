/*
 * Forwards each controller result callback to a wrapped delegate, hopping onto a Handler's thread
 * first. Every callback except onBackgroundChanged wraps its arguments in a Runnable and hands it
 * to post, which queues it on the handler or, when the handler is null, runs it at once on the
 * caller's thread. Each Runnable checks isActive() only when it runs, not when it is posted, so a
 * wrapper that becomes inactive while a callback is queued drops that callback.
 * onBackgroundChanged skips the handler and updates both this wrapper's own state and the
 * delegate's synchronously.
 */
package com.velnenor.email;

import android.os.Handler;

import com.velnenor.email.schedule.SchedulingProcessor;
import com.velnenor.emailcommon.mail.MessagingException;

import java.util.ArrayList;

/**
 * A wrapper around {@link Controller.Result} for a {@link Controller.Result} implementation which
 * needs all it's callbacks executed on the handler's thread.
 *
 * NOTE: This doesn't apply to {@link #onBackgroundChanged(boolean)} which is always done on the
 * thread where it's called.
 */
public class ControllerResultUiThreadWrapper<T extends Controller.Result>
        extends Controller.Result {

    /** Handler for executing the callbacks on it's thread */
    private final Handler handler;

    /** The delegate we're wrapping */
    private final T delegate;

    /**
     * Creates a thread hopping wrapper for an {@link Controller.Result} implementation.
     * {@link #onBackgroundChanged(boolean)} is forwarded to the delegate directly.
     *
     * @param handler where all callbacks (except {@link #onBackgroundChanged(boolean)}) are posted
     * @param delegate {@link Controller.Result} to wrap
     */
    public ControllerResultUiThreadWrapper(Handler handler, T delegate) {
        this.handler = handler;
        this.delegate = delegate;
    }

    /**
     * Posts the runnable on the handler, or runs it directly if there is no handler
     * @param runnable The runnable to execute
     */
    private void post(Runnable runnable) {
        // A null handler is allowed; callbacks then run synchronously on whichever thread invoked
        // them.
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Override
    public void onProgress(final long accountId, final long mailboxId, final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                // Checked inside run(), on the handler thread, so the state at delivery time
                // decides; if the wrapper was deactivated after posting, the delegate never sees
                // this progress.
                if (!isActive()) {
                    return;
                }
                delegate.onProgress(accountId, mailboxId, progress);
            }
        });
    }

    @Override
    public void onError(final MessagingException exception, final long accountId,
            final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                delegate.onError(exception, accountId, progress);
            }
        });
    }

    @Override
    public void onMailboxError(final MessagingException exception, final long accountId,
            final long mailboxId, final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                delegate.onMailboxError(exception, accountId, mailboxId, progress);
            }
        });
    }

    @Override
    public void onMessagesResult(final MessagingException exception, final long accountId,
            final long mailboxId, final int progress, final int numOfMessages,
            final ArrayList<Long> objectCollection) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                // The same list reference is handed over after the thread hop, so changes the
                // caller makes to it before the runnable runs are visible to the delegate.
                delegate.onMessagesResult(
                        exception, accountId, mailboxId, progress, numOfMessages, objectCollection);
            }
        });
    }

    @Override
    public void onSyncResult(final MessagingException exception, final long accountId,
            final long mailboxId, final int progress, final long lastSyncTime) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                delegate.onSyncResult(exception, accountId, mailboxId, progress, lastSyncTime);
            }
        });
    }

    @Override
    public void onSendResult(final MessagingException exception, final long accountId,
            final long mailboxId, final long messageId, final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                delegate.onSendResult(exception, accountId, mailboxId, messageId, progress);
            }
        });
    }

    @Override
    protected void onBackgroundChanged(boolean background) {
        // Updates this wrapper's inherited state first, which is what isActive() is read from in
        // the queued runnables, then tells the delegate; both happen on the calling thread with no
        // posting.
        super.onBackgroundChanged(background);
        delegate.onBackgroundChanged(background);
    }

    @Override
    public void onSchedulingStatus(final long[] messageIds, final SchedulingProcessor.StatusType statusType,
            final SchedulingProcessor.Progress progress, final SchedulingProcessor.Error error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                // The messageIds array reference is passed through after the thread hop.
                delegate.onSchedulingStatus(messageIds, statusType, progress, error);
            }
        });
    }

    /**
     * Gives direct access to the wrapped result; calls made on it bypass the handler and the
     * isActive() check.
     */
    public T getDelegate() {
        return delegate;
    }

    @Override
    public void onSearchError(final MessagingException exception, final long accountId,
                              final long mailboxId, final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                delegate.onSearchError(exception, accountId, mailboxId, progress);
            }
        });
    }

    @Override
    public void onFolderError(final MessagingException exception, final long accountId,
            final long folderId, final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                delegate.onFolderError(exception, accountId, folderId, progress);
            }
        });
    }
}
