/*
 * Shows a single modal alert about POP/IMAP being disabled, choosing its message text from an
 * integer type passed in the fragment arguments. Callers go through showIfNotShown, which uses a
 * fixed fragment tag so that a second request while one dialog is attached is ignored; newInstance
 * packs the type into a Bundle so it survives fragment recreation, and onCreateDialog reads it
 * back. Pressing OK closes the hosting screen when it is the account-type setup or compose
 * activity, then dismisses the dialog.
 */
package com.velnenor.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.activity.setup.AccountSetupAccountType;

public class BlockedByPolicyDialogFragment extends DialogFragment {
    /** The tag used for storing the dialog */
    private final static String BLOCK_ACTION_TAG = "BlockedByPolicyDialogFragment";
    /**
     * Argument key derived from the tag, so it stays unique within the fragment's Bundle.
     */
    private final static String ARG_ACTION_TYPE = BLOCK_ACTION_TAG + ".Type";

    public static BlockedByPolicyDialogFragment newInstance(int type) {
        final BlockedByPolicyDialogFragment fragment = new BlockedByPolicyDialogFragment();
        final Bundle b = new Bundle();
        b.putInt(ARG_ACTION_TYPE, type);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Only the tag is checked, not the type: if a type 0 dialog is showing, a later call with type
     * 2 shows nothing.
     */
    public static void showIfNotShown(FragmentManager fm, int type) {
        // Do not show the dialog again
        if (fm.findFragmentByTag(BLOCK_ACTION_TAG) == null) {
            newInstance(type).show(fm, BLOCK_ACTION_TAG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments rather than a field, so the value is still present after the
        // system recreates the fragment.
        final int actionType = getArguments().getInt(ARG_ACTION_TYPE);

        final int messageResId;
        // For example, type 0 gives the creation message, type 2 the send message, and 1, 3 or any
        // other value the sync message.
        switch (actionType) {
            case 0:
                messageResId = R.string.popimap_disabled_creation_message;
                break;
            case 2:
                messageResId = R.string.popimap_disabled_send_message;
                break;
            default:
                // any other type shows the sync message
                messageResId = R.string.popimap_disabled_sync_message;
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.popimap_disabled_title)
                .setMessage(messageResId)
                .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Activity activity = getActivity();
                        // Any other host activity is left running; only the dialog is dismissed.
                        if (activity instanceof AccountSetupAccountType) {
                            activity.finish();
                        } else if (activity instanceof MessageCompose) {
                            MessageCompose composeActivity = (MessageCompose) activity;
                            composeActivity.finishWithTransition(
                                    MessageCompose.TransitionType.EXIT_WITH_SEND);
                        }
                        dismiss();
                    }
                })
                .create();
        // Together with the single OK button, this means the user must tap OK to run the finish
        // logic above.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
