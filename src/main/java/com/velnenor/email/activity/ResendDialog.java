package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velnenor.email.R;

/**
 * Asks the user to confirm a resend. The answer goes to the target fragment, which must implement
 * Callback.
 */
public class ResendDialog extends DialogFragment {

    /**
     * Create an instance of this dialog fragment.
     * @param targetFragment the target fragment implementing the {@link Callback} interface.
     * @param <T> the target fragment type.
     * @return an ResendDialog instance.
     */
    public static <T extends Fragment & Callback> ResendDialog newInstance(T targetFragment) {
        // The bounded type guarantees that the cast to Callback in the positive button handler
        // succeeds. Request code 0 is not otherwise used here.
        ResendDialog dialog = new ResendDialog();
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    /**
     *  Callback interface used for result
     */
    public interface Callback {
        /**
         * Called when resend is requested by the user (i.e. pressed the ok button).
         * @param dialog an instance of the dialog calling the method.
         */
        void onResendRequested(ResendDialog dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A value stored in the preference file wins. The resource default applies only when the
        // key is absent.
        boolean costWarningEnabled =
                getActivity().getSharedPreferences("com.velnenor.email_preferences", Context.MODE_PRIVATE)
                .getBoolean("enable_cost_warning", getResources().getBoolean(R.bool.enable_cost_warning));

        int message = costWarningEnabled ? R.string.email_resend_note_txt
                : R.string.email_resend_note_no_cost_warning_txt;
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.email_strings_dialog_btn_yes_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The dialog is dismissed before the callback runs, so the
                                // callback may show other UI.
                                dismiss();
                                Callback callback = (Callback) getTargetFragment();
                                callback.onResendRequested(ResendDialog.this);
                            }
                        })
                        .setNegativeButton(R.string.email_strings_dialog_btn_no_txt,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int which) {
                                dismiss();
                            }
                        }).create();
    }
}
