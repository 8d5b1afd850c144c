package com.velnenor.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

public abstract class MailAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

    /**
     * Field initializers run after super(context), so getContext() already returns the context
     * given to the constructor.
     */
    private final ContentResolver contentResolver = getContext().getContentResolver();
    @Nullable private Uri uri;

    @Nullable private ContentObserver contentObserver;
    private T result;

    public MailAsyncTaskLoader(Context context) {
        super(context);
    }

    public MailAsyncTaskLoader(Context context, @NonNull Uri uri) {
        super(context);
        this.uri = uri;
    }

    @Override
    public void a(T data) {
        super.a(data);
        if (data != null) {
            releaseResources(data);
        }
    }

    @Override
    public void b(T data) {
        // When t() is true, the incoming data is released at once and never stored.
        if (t()) {
            if (data != null) {
                releaseResources(data);
            }
        } else {
            T oldResult = result;
            result = data;
            if (r()) {
                super.b(data);
            }
            // The older data (if any) is no longer referenced, so it is released
            if (oldResult != null && oldResult != result) {
                releaseResources(oldResult);
            }
        }
    }

    protected abstract void releaseResources(T result);

    @Override
    protected void i() {
        super.i();
        if (result != null) {
            b(result);
        }
        if (B() || result == null) {
            w();
        }

        // The null check registers the observer at most once across repeated i() calls; true also
        // reports changes under descendant URIs.
        if (contentObserver == null && uri != null) {
            contentObserver = new ForceLoadContentObserver();
            contentResolver.registerContentObserver(uri, true, contentObserver);
        }
    }

    @Override
    protected void j() {
        super.j();
        v();
    }

    @Override
    protected void k() {
        super.k();
        j();
        if (result != null) {
            releaseResources(result);
        }
        // Cleared after release so a later i() cannot redeliver freed data; the observer is also
        // nulled so that it can be registered again.
        result = null;
        if (contentObserver != null) {
            contentResolver.unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }
}
