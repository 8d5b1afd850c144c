package com.velnenor.mail.ui;

import android.support.annotation.CallSuper;

import com.velnenor.email.Throttle;

public abstract class ThrottlingAsyncTaskLoader<T> extends MailAsyncTaskLoader<T> {

    private Throttle throttle;

    @CallSuper
    @Override
    public void E() {
        // Replaces the base behaviour entirely; super.E() is not called.
        throttle.scheduleNext();
    }

    @CallSuper
    @Override
    protected void k() {
        // Pending throttled work is cancelled before the base class clears its result and
        // observer.
        throttle.cancelPending();

        super.k();
    }

    protected ThrottlingAsyncTaskLoader() {
        super(null);
    }
}
