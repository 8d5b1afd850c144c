package com.velnenor.email.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Date picker whose result goes to the target fragment, or to the parent fragment if there is no
 * target.
 */
public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Instantiates a new instance of {@link DatePickerDialogFragment}
     *
     * @param listener a listener for the result
     * @param year the year value the view will display
     * @param month the month value the view will display
     * @param day the day value the view will display
     * @param title the title of the dialog, or 0 for dialog without title
     * @param <T> the listener for the results
     * @return instance of {@link DatePickerDialogFragment}
     */
    public static <T extends Fragment & DatePickerDialog.OnDateSetListener> DatePickerDialogFragment newInstance(
            @Nullable final T listener, final int year, final int month, final int day,
            final int title) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("year", year);
        // Month is zero-based, as DatePickerDialog expects.
        bundle.putInt("month", month);
        bundle.putInt("day_of_month", day);
        bundle.putInt("title", title);
        fragment.setArguments(bundle);
        // A null listener is allowed; onCreateDialog then falls back to the parent fragment.
        fragment.setTargetFragment(listener, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        int year = arguments.getInt("year");
        int month = arguments.getInt("month");
        int day = arguments.getInt("day_of_month");
        int title = arguments.getInt("title");
        DatePickerDialog.OnDateSetListener listener;
        Fragment targetFragment;
        // A target or a parent is required, or this throws IllegalStateException. Whichever is
        // used must implement OnDateSetListener, or the cast fails.
        if (getTargetFragment() != null) {
            targetFragment = getTargetFragment();
        } else if (getParentFragment() != null) {
            targetFragment = getParentFragment();
        } else {
            throw new IllegalStateException("Target fragment or parent fragment have to be not null");
        }
        listener = (DatePickerDialog.OnDateSetListener) targetFragment;
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
        // Zero means no title, which is also what getInt returns if the key is missing.
        if (title != 0) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment fragment = getTargetFragment();
        // Closes the dialog when the target has gone, so no date reaches a fragment that is no
        // longer added.
        if (fragment != null && !fragment.isAdded()) {
            dismiss();
        }
    }
}
