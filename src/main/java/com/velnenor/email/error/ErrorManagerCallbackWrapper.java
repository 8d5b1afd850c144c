package com.velnenor.email.error;

import android.os.Handler;

/**
 * This class forces the {@link MessagingErrorManager.ErrorManagerCallback} to always being
 * called on the same thread. Events sent from the error manager are posted on a handler if the
 * caller is in another thread, guaranteeing that all events will be called synchronously.
 */
class ErrorManagerCallbackWrapper implements MessagingErrorManager.ErrorManagerCallback {

    private final Handler handler;
    private final Thread callbackThread;
    /**
     * Volatile so that a deactivate() from any thread is seen by the callback thread.
     */
    private volatile boolean active = true;
    private final MessagingErrorManager.ErrorManagerCallback delegate;

    ErrorManagerCallbackWrapper(MessagingErrorManager.ErrorManagerCallback callback,
                                       Handler callbackHandler) {
        this.delegate = callback;
        this.handler = callbackHandler;
        // The callback thread is the handler's looper thread, fixed at construction.
        this.callbackThread = handler.getLooper().getThread();
    }

    private void runOnCallbackThread(Runnable runnable) {
        // On the callback thread the event runs at once, possibly ahead of events from other
        // threads still queued on the handler.
        if (isOnCallbackThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private boolean isOnCallbackThread() {
        return Thread.currentThread() == callbackThread;
    }

    @Override
    public void onDismissed() {
        runOnCallbackThread(new Runnable() {
            @Override
            public void run() {
                // active is checked when the event runs, not when it is posted, so deactivate()
                // also drops events already queued.
                if (active) {
                    delegate.onDismissed();
                }
            }
        });
    }

    @Override
    public void onErrorEvent(final MessagingErrorEvent event) {
        runOnCallbackThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    delegate.onErrorEvent(event);
                }
            }
        });

    }

    @Override
    public void onErrorEventWithFlag(final MessagingErrorEvent event, final boolean flag) {
        runOnCallbackThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    delegate.onErrorEventWithFlag(event, flag);
                }
            }
        });
    }

    void deactivate() {
        active = false;
    }
}
