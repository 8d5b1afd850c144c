/*
 * Routes the continue dialog's accept and deny callbacks to a target fragment whose type is both a
 * Fragment and a Callback. getCallback casts the stored target and falls back to the base class's
 * no-op callback when no target is set.
 */
package com.velnenor.email.activity.setup;

import android.support.v4.app.Fragment;

/**
 * An extension to {@link EmailPermissionsContinueDialogFragment} which passes the callbacks to a target Fragment, if set.
 */
public class EmailPermissionContinueDialogWithFragmentCallback extends EmailPermissionsContinueDialogFragment{

    public static final String TAG2 = EmailPermissionContinueDialogWithFragmentCallback.class.getSimpleName();

    public static <T extends Fragment & Callback> EmailPermissionContinueDialogWithFragmentCallback newInstance(final int dialogTextId,
                                                                                                               final T callback) {
        EmailPermissionContinueDialogWithFragmentCallback fragment = new EmailPermissionContinueDialogWithFragmentCallback();
        // Request code 0 is passed because only the target reference is used.
        fragment.setTargetFragment(callback, 0);
        fragment.setDialogTextId(dialogTextId);
        return fragment;
    }

    @Override
    protected Callback getCallback() {
        Callback ret = (Callback) getTargetFragment();
        return ret == null ? super.getCallback() : ret;
    }
}
