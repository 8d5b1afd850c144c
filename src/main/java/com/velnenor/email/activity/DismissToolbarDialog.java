/*
 * Warns about dismissing the compose toolbar and asks for confirmation. Pressing OK calls onOk on
 * the hosting activity if it implements OnDialogOk; otherwise nothing happens. Cancel has no
 * listener and only closes the dialog.
 */
package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.velnenor.email.R;

public class DismissToolbarDialog extends DialogFragment implements
        DialogInterface.OnClickListener {

    public static String TAG = "DismissToolbarDialog";

    public interface OnDialogOk {
        void onOk();
    }

    public static DismissToolbarDialog newInstance() {
        Bundle args = new Bundle();
        DismissToolbarDialog fragment = new DismissToolbarDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered only for the positive button, so which is not checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();

        if (activity instanceof OnDialogOk) {
            ((OnDialogOk) activity).onOk();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_compose_dismiss_toolbar_warning_title)
                .setMessage(R.string.message_compose_dismiss_toolbar_warning_message)
                .setPositiveButton(getString(R.string.okay_action), this)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
