/*
 * Asks the user to confirm opening an attachment flagged by a warning, and passes the stored item
 * back to the target fragment when Yes is pressed. The No button has no listener, so it only
 * dismisses the dialog.
 */
package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velnenor.email.R;

public class AttachmentWarningDialog extends DialogFragment {

    private Object item;

    public interface Callback {
        public void onWarningConfirmed(Object item);
    }

    /**
     * The type bound makes sure the target is both a Fragment and a Callback, which is what the
     * cast in the Yes handler relies on.
     */
    public static <T extends Fragment & Callback> AttachmentWarningDialog newInstance(
            T targetFragment, Object item) {
        AttachmentWarningDialog dialog = new AttachmentWarningDialog();
        dialog.setTargetFragment(targetFragment, 0);
        dialog.item = item;
        // The item is held in a field and not in arguments, so the instance is retained to keep it
        // across configuration changes.
        dialog.setRetainInstance(true);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.email_strings_malicious_warning_dialog_content_txt)
                .setPositiveButton(
                        R.string.email_strings_dialog_btn_yes_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Callback) getTargetFragment()).
                                        onWarningConfirmed(item);
                            }
                        })
                .setNegativeButton(R.string.email_strings_dialog_btn_no_txt, null)
                .create();
    }
}
