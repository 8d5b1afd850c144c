/*
 * Shows a one-button alert saying the attachment limit has been reached and reports the OK press
 * to the hosting activity. Callers use showIfNotShown, which looks the dialog up by its fragment
 * tag so repeated calls add only one copy. onAttach binds the activity as the listener before the
 * OK handler can run.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.R;

public class AttachmentLimitExceededDialog extends DialogFragment {

    private Callback mListener;

    interface Callback {
        void onOkPressed();
    }

    /** Creates a new dialog which will display the maximum attachment limits */
    private static AttachmentLimitExceededDialog create() {
        final AttachmentLimitExceededDialog dialog = new AttachmentLimitExceededDialog();
        return dialog;
    }

    /**
     * The tag passed to show must stay equal to the one isShowing searches for, or the duplicate
     * check stops matching.
     */
    public static void showIfNotShown(FragmentManager fragmentManager) {
        if (!isShowing(fragmentManager)) {
            create().show(fragmentManager, "AttachmentLimitExceededDialog");
        }
    }

    public static boolean isShowing(FragmentManager fragmentManager) {
        return fragmentManager.findFragmentByTag("AttachmentLimitExceededDialog") != null;
    }

    /**
     * OnAttach callback that is called when the fragment is attached.
     *
     * @param activity The activity that implements the Dialog's callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement Callback makes the cast fail; it is rethrown with a
        // message naming that activity.
        try {
            mListener = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AttachmentLimitExceededDialog.Callback");
        }
    }

    /**
     * Creates the dialog telling that the maximum number of attachments is reached.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fixed number 50 is formatted into the message string, and the text is rebuilt from
        // resources each time the dialog is created.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_compose_max_allowed_attachments_title)
                .setMessage(getResources().getString(
                        R.string.message_compose_max_allowed_attachments,
                        50))
                .setPositiveButton(getString(R.string.okay_action),
                        new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mListener.onOkPressed();
                        }
                        }).setCancelable(false).create();
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


}
