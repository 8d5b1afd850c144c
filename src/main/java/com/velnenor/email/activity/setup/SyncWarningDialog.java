/*
 * Shows a message, given as a string resource id, with buttons to decline or activate autosync,
 * and reports the choice to the host activity through Callback. showWarning is the entry point. It
 * puts the message id in the arguments and skips showing when a fragment tagged
 * "SyncWarningDialog" is already in the manager.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.R;

/**
 * Dialog asking the user whether to activate autosync. It is dismissed by either
 * activating autosync or declining it.
 */

public class SyncWarningDialog extends DialogFragment {
    private Callback callback;

    /**
     * The hosting activity must implement this, and onAttach enforces it.
     */
    interface Callback {
        void onAutosyncDeclined();
        void onAutosyncActivated();
    }

    private static SyncWarningDialog newInstance(int languageId) {
        SyncWarningDialog dialog = new SyncWarningDialog();
        Bundle args = new Bundle();
        args.putInt("dialogMessage", languageId);
        dialog.setArguments(args);
        return dialog;
    }

    public static void showWarning(FragmentManager manager, int languageId) {
        if (!isShowing(manager)) {
            SyncWarningDialog dialog = newInstance(languageId);
            dialog.show(manager, "SyncWarningDialog");
        }
    }

    public static boolean isShowing(FragmentManager manager) {
        return manager.findFragmentByTag("SyncWarningDialog") != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Callback fails here at attach, with a message naming
            // it, rather than when a button is pressed.
            callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SyncWarningDialog.Callback");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The message id is read from the arguments set in newInstance, so it is still there when
        // the fragment is re-created.
        builder.setMessage(getArguments().getInt("dialogMessage"));
        builder.setTitle(R.string.email_dialog_autosync_title_txt);

        builder.setNegativeButton(R.string.email_dialog_autosync_dialog_button_negative,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The negative button dismisses explicitly before notifying. The positive
                        // handler relies on the alert dialog closing itself after a button click.
                        dialog.dismiss();
                        callback.onAutosyncDeclined();
                    }
                });

        builder.setPositiveButton(R.string.email_dialog_autosync_dialog_button_activate,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onAutosyncActivated();
                    }
                });

        return builder.create();
    }
}
