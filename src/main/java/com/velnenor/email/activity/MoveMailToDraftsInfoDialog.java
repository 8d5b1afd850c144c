package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;

/**
 * Dialog informing the user that a mail was moved to the Drafts folder.
 */
public class MoveMailToDraftsInfoDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Returns a new instance of the MoveMailToDraftsInfoDialog.
     *
     * @param targetFragment the fragment on which the dialog is opened
     * @return the created dialog.
     */
    public static <T extends Fragment> MoveMailToDraftsInfoDialog newInstance(T targetFragment) {
        MoveMailToDraftsInfoDialog dialog = new MoveMailToDraftsInfoDialog();
        // Request code 0; the target fragment is only recorded.
        dialog.setTargetFragment(targetFragment, 0);
        // Not cancelable, so the dialog closes only through its OK button, the one path that
        // stores the flag.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Set flag to not show the info again.
     */
    private void hideInfo() {
        Preferences
            .setDisplayMoveToDraftsPopup(getActivity(), false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.email_strings_mail_moved_to_drafts_dialog_title)
                .setMessage(R.string.email_strings_mail_moved_to_drafts_dialog_txt)
                .setNeutralButton(android.R.string.ok, this).create();
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Pressing OK, the only button, stores that this info should not be shown again.
        hideInfo();
    }
}
