package com.velnenor.mail.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.velnenor.email.Throttle;

public abstract class ThrottlingAsyncTaskLoader<T> extends MailAsyncTaskLoader<T> {

    private Throttle throttle;

    @CallSuper
    @Override
    public void onContentChanged() {
        // Replaces the base behaviour: the throttle calls super.onContentChanged() later.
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

    protected ThrottlingAsyncTaskLoader(Context context, @NonNull Uri uri) {
        super(context, uri);
        // The throttle runs the base behaviour, with ThrottlingCursorLoader's default bounds.
        throttle = new Throttle(uri.toString(), super::onContentChanged, new Handler(), 150, 2500);
    }
}
