package com.velnenor.mail.ui;

import android.support.annotation.CallSuper;

import com.velnenor.email.Throttle;

public abstract class ThrottlingAsyncTaskLoader<T> extends MailAsyncTaskLoader<T> {

    private Throttle throttle;

    @CallSuper
    @Override
    public void onContentChanged() {
        // Replaces the base behaviour entirely; super.onContentChanged() is not called.
        throttle.scheduleNext();
    }

    @CallSuper
    @Override
    protected void onReset() {
        // Pending throttled work is cancelled before the base class clears its result and
        // observer.
        throttle.cancelPending();

        super.onReset();
    }

    protected ThrottlingAsyncTaskLoader() {
        super(null);
    }
}
