/*
 * Sends the continue dialog's callbacks to the host activity when it implements Callback, captured
 * in onAttach, and otherwise to the base class's no-op callback.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;

/**
 * An extensions to {@link EmailPermissionsContinueDialogFragment} which passes the callbacks to the
 * container activity.
 */
public class EmailPermissionsContinueDialogWithActivityCallback extends EmailPermissionsContinueDialogFragment {

    private Callback callback;

    public static EmailPermissionsContinueDialogWithActivityCallback newInstance(final int dialogTextId) {
        EmailPermissionsContinueDialogWithActivityCallback fragment = new EmailPermissionsContinueDialogWithActivityCallback();
        fragment.setDialogTextId(dialogTextId);
        return fragment;
    }

    @Override
    protected Callback getCallback() {
        return callback != null ? callback : super.getCallback();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Callback is not an error; the field stays null and
        // getCallback falls back.
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        }
    }
}
