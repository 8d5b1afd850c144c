/*
 * Implements the UI operation callback by writing only a debug log line for each call, so the
 * callback's events can be traced while nothing in the UI reacts.
 */
package com.velnenor.email.undo.ui;

import android.support.annotation.VisibleForTesting;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Do nothing UiOperationCallback with logs.
 */
@VisibleForTesting
public class DoNothingUiOperationCallback implements UiOperationCallback {

    public static final String TAG = "DoNothingUiOperationCallback";

    @Override
    public void showNothing() {
        // The "ss.SSS" pattern stamps just seconds and milliseconds within the minute, e.g.
        // 07.042, from a formatter built fresh on every call.
        Log.d(TAG, "Inform UI of nothing to show at "
                + new SimpleDateFormat("ss.SSS", Locale.getDefault()).format(new Date()));
    }

    @Override
    public void hideNothing() {
        Log.d(TAG, "Inform UI of nothing to hide at "
                + new SimpleDateFormat("ss.SSS", Locale.getDefault()).format(new Date()));
    }
}
