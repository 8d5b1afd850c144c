/*
 * An operation with no effect: each phase only logs its name and the current time. This makes it
 * useful for watching when UndoController calls prepare, execute, complete and cancel.
 */
package com.velnenor.email.undo.controller;

import android.util.Log;

import com.velnenor.email.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is a dummy implementation of CancelableOperation. It only writes a log each to state transition.
 */
public class DoNothingCancelableOperation extends CancelableOperation {

    public static final String TAG = "DoNothingCancelableOperation";

    public DoNothingCancelableOperation() {
    }

    @Override
    public void prepare() {
        // The pattern prints only seconds and milliseconds, e.g. a call at 12:04:07.250 logs
        // "Prepare for Nothing at 07.250". Each call builds its own formatter, so no formatter is
        // shared between threads.
        Log.d(TAG, "Prepare for " + getMessage() + " at " + (
                new SimpleDateFormat("ss.SSS", Locale.getDefault())).format(new Date()));
    }

    @Override
    public void complete() {
        Log.d(TAG, "Done " + getMessage() + " at " + (
                new SimpleDateFormat("ss.SSS", Locale.getDefault())).format(new Date()));
    }

    @Override
    public void cancel() {
        Log.d(TAG, "Canceled " + getMessage() + " at " + (
                new SimpleDateFormat("ss.SSS", Locale.getDefault())).format(new Date()));
    }

    @Override
    public void execute() {
        Log.d(TAG, "Doing " + getMessage() + " at " + (
                new SimpleDateFormat("ss.SSS", Locale.getDefault())).format(new Date()));
    }

    @Override
    public String getMessage() {
        return "Nothing";
    }

    @Override
    public int getActionTextResId() {
        return R.string.undo_snack_bar_action;
    }
}
