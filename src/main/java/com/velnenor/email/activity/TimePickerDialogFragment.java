/*
 * Wraps a platform TimePickerDialog in a support DialogFragment whose settings travel in its
 * arguments bundle, so they can be read back when the fragment is recreated. newInstance stores
 * hour, minute, 24-hour mode and the title resource, and records the listener as the target
 * fragment. onCreateDialog rebuilds the dialog and delivers the chosen time to the target
 * fragment, or to the parent fragment when there is no target.
 */
package com.velnenor.email.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Fragment implemented as a dialog that shows time picker.
 */
public class TimePickerDialogFragment extends DialogFragment {
    /**
     * The type bound requires the listener to be both a Fragment and an OnTimeSetListener, which
     * is what lets onCreateDialog cast the target back. Passing null leaves no target, so the
     * parent fragment is used instead.
     */
    public static <T extends Fragment & TimePickerDialog.OnTimeSetListener>
    TimePickerDialogFragment newInstance(@Nullable T timePickerSetListener,
                                         int hour, int minute, boolean is24HourView,
                                         int titleResId) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        args.putBoolean("24_hour", is24HourView);
        args.putInt("title", titleResId);
        fragment.setArguments(args);
        fragment.setTargetFragment(timePickerSetListener, 0);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle data = getArguments();
        final int hour = data.getInt("hour");
        final int minute = data.getInt("minute");
        final boolean is24HourView = data.getBoolean("24_hour");
        final int title = data.getInt("title");
        final Fragment targetFragment;
        if (getTargetFragment() != null) {
            targetFragment = getTargetFragment();
        } else if (getParentFragment() != null) {
            targetFragment = getParentFragment();
        } else {
            // With neither a target nor a parent there is no fragment to receive the time, so the
            // dialog is not created.
            throw new IllegalStateException("Target fragment or parent fragment have to be not null");
        }
        final TimePickerDialog.OnTimeSetListener listener = (TimePickerDialog.OnTimeSetListener) targetFragment;

        TimePickerDialog result = new TimePickerDialog(getActivity(), listener, hour, minute, is24HourView);
        // A title of 0 means no title resource was given, so the dialog's default title is kept.
        if (title != 0) {
            result.setTitle(title);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Close the dialog if the target fragment is no longer added.
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && !targetFragment.isAdded()) {
            dismiss();
        }
    }
}
