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
    public void onCanceled(T data) {
        super.onCanceled(data);
        if (data != null) {
            releaseResources(data);
        }
    }

    @Override
    public void deliverResult(T data) {
        // When isReset() is true, the incoming data is released at once and never stored.
        if (isReset()) {
            if (data != null) {
                releaseResources(data);
            }
        } else {
            T oldResult = result;
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
            // The older data (if any) is no longer referenced, so it is released
            if (oldResult != null && oldResult != result) {
                releaseResources(oldResult);
            }
        }
    }

    protected abstract void releaseResources(T result);

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }

        // The null check registers the observer at most once across repeated onStartLoading() calls; true also
        // reports changes under descendant URIs.
        if (contentObserver == null && uri != null) {
            contentObserver = new ForceLoadContentObserver();
            contentResolver.registerContentObserver(uri, true, contentObserver);
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (result != null) {
            releaseResources(result);
        }
        // Cleared after release so a later onStartLoading() cannot redeliver freed data; the observer is also
        // nulled so that it can be registered again.
        result = null;
        if (contentObserver != null) {
            contentResolver.unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }
}
