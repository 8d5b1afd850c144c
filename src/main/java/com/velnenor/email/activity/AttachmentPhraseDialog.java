package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnenor.email.R;

/**
 * Dialog to be shown when a phrase referring to an attachment is found, but there are no
 * actual attachments.
 */
public class AttachmentPhraseDialog extends DialogFragment {

    private Callback listener;

    public static final String TAG = "AttachmentPhraseDialog";

    /**
     * @return new AttachmentPhraseDialog
     */
    public static AttachmentPhraseDialog newInstance() {
        return new AttachmentPhraseDialog();
    }

    public interface Callback {
        /**
         * This message will be called when user clicks the "Send Anyway" button
         * in the {@link AttachmentPhraseDialog}
         */
        void onSendAnyway();
    }

    /**
     * This method will set this fragment's targetFragment as the listener,
     * however if it doesn't exist it will set the activity to be the listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A target fragment implementing Callback takes precedence over the activity. If neither
        // implements it, attaching fails.
        if (getTargetFragment() instanceof Callback) {
            listener = (Callback) getTargetFragment();
        } else if (getActivity() instanceof Callback) {
            listener = (Callback) getActivity();
        } else {
            throw new IllegalArgumentException(
                    "Activity\\Fragment must implement AttachmentPhraseDialog.Callback");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.forgotten_attachment_search_dialog_message);
        builder.setPositiveButton(R.string.forgotten_attachment_search_dialog_send_anyway,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The callback runs before the dialog is dismissed.
                listener.onSendAnyway();
                dialog.dismiss();
            }
        });
        // Cancel has no listener, so it closes the dialog without any callback.
        builder.setNegativeButton(R.string.cancel_action, null);

        return builder.create();
    }
}
