package com.velnenor.email.data;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.v4.content.CursorLoader;

import com.velnenor.email.Throttle;

/**
 * <p>
 * Use this class to build a {@link android.support.v4.content.Loader} that is
 * both restricted to the minimum/maximum throttle defaults and works as the
 * regular CursorLoader otherwise.
 * </p>
 *
 * When overriding the methods of this class make sure to:
 * <ul>
 * <li>Construct the throttling cursor loader via <code>super</code></li>
 * <li>Call <code>super.onContentChanged()</code> from an overriding <code>onContentChanged()</code></li>
 * <li>Call <code>super.onReset()</code> from an overriding <code>onReset()</code></li>
 * </ul>
 * Loads requested through <code>onContentChanged()</code> are scheduled on the throttle
 * when <code>shouldThrottle()</code> returns true.
 */
public class ThrottlingCursorLoader extends CursorLoader {

    private final Throttle throttle;

    public ThrottlingCursorLoader(Context context) {
        this(context, null, null, null, null, null);
    }

    public ThrottlingCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Default throttle bounds, passed to Throttle as minTime 150 and maxTime 2500.
        this(context, uri, projection, selection, selectionArgs, sortOrder,
                150, 2500);
    }

    public ThrottlingCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int minTime, int maxTime) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);

        final Runnable action = new Runnable() {
            @Override
            public void run() {
                // Calls super.onContentChanged() directly, so a scheduled load does not re-enter the override and
                // schedule itself again.
                loadWithoutThrottle();
            }
        };

        // The uri is null when the loader is built with the context-only constructor, so a fixed
        // name is used instead.
        String name = (uri == null) ? "no name" : uri.toString();
        // new Handler() binds to the looper of the constructing thread, so the loader must be
        // created on a thread that has one.
        throttle = new Throttle(name, action, new Handler(), minTime, maxTime);
    }

    private void loadWithoutThrottle() {
        super.onContentChanged();
    }

    @Override
    @CallSuper
    public void onContentChanged() {
        if (shouldThrottle()) {
            throttle.scheduleNext();
        }
    }

    /**
     * Subclasses override this to decide per request whether a load goes through the throttle.
     */
    public boolean shouldThrottle() {
        return true;
    }


    @Override
    @CallSuper
    protected void onReset() {
        // Pending throttled loads are cancelled first so none fires after the reset.
        throttle.cancelPending();
        super.onReset();
    }
}
