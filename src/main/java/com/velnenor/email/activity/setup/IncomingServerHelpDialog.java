/*
 * Shows help text from a string resource in an alert with a single OK button. showDialog keeps at
 * most one copy in a FragmentManager by looking for the fixed tag first.
 */
package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.R;

/**
 * Dialog that provides help for server settings for Incoming server.
 */
public class IncomingServerHelpDialog extends DialogFragment {
    private static final String TAG = "IncomingServerHelpDialog";
    private static final String KEY_RESOURCE_ID = "IncomingServerHelpDialog.RESOURCE_ID";

    /**
     * The resource id is kept in the arguments, so it is still there when the fragment is
     * recreated.
     */
    private static IncomingServerHelpDialog newInstance(int helpTextResId) {
        final Bundle args = new Bundle();
        args.putInt(KEY_RESOURCE_ID, helpTextResId);
        IncomingServerHelpDialog dialog = new IncomingServerHelpDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static void showDialog(FragmentManager fragmentManager, int helpTextResId) {
        if (!isShowing(fragmentManager)) {
            final IncomingServerHelpDialog dialog =
                    IncomingServerHelpDialog.newInstance(helpTextResId);
            dialog.show(fragmentManager, TAG);
        }
    }

    public static boolean isShowing(FragmentManager fm) {
        return fm.findFragmentByTag(TAG) != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int helpResId = args.getInt(KEY_RESOURCE_ID);
        // Bundle.getInt returns 0 for a missing key, and any id that is not positive gives an
        // empty message instead of a lookup.
        final String helpText = helpResId > 0 ? getString(helpResId) : "";
        return new AlertDialog.Builder(getActivity())
                .setMessage(helpText)
                .setPositiveButton(getString(R.string.okay_action),
                        null /* no listener needed, dismiss is automatic */)
                .create();
    }
}
