/*
 * Shows a confirmation dialog with a free-text field for an accept, tentative or decline meeting
 * reply, and hands the typed text back to the fragment that opened it. showDialog builds the
 * fragment through newInstance, which stores the pressed button's resource id in the arguments and
 * records the caller as the target fragment. onCreateDialog reads that id back to pick the title
 * and message. When OK is pressed, MeetingDialogListener turns the id into 1, 2 or 3 and calls
 * onResponse on the target through getCallback.
 */
package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.velnenor.email.R;

/**
 * A modal dialog to receive text input from user upon selection of
 * meeting invitation response. Upon clicking, the response text
 * is sent to the client along with acceptance, tentative and decline.
 */
public class MeetingInvitationResponeDialog extends DialogFragment
{

    /**
     * buttonId is 1 for accept, 2 for tentative and 3 for decline, and text is whatever was typed
     * in the response field, possibly empty.
     */
    public interface Callback {
        void onResponse(int buttonId, String text);
    }

    /**
     * The target is looked up when the button is clicked, not stored, so it follows the fragment
     * manager's restored target after recreation. With no target, the click goes to a callback
     * that ignores it.
     */
    private Callback getCallback() {
        final Fragment fragment = getTargetFragment();
        return fragment != null ? (Callback) fragment : new EmptyCallback();
    }

    private static final String MEETING_BUTTON_ID = "MeetingInvitationResponeDialog.MEETING_BUTTON_ID";

    /**
     * The generic bound makes callers pass a Fragment that also implements Callback, and the
     * unchecked cast in getCallback relies on that.
     */
    private static <T extends Fragment & Callback> MeetingInvitationResponeDialog newInstance(
            T target, int bundleId) {

        // The arguments hold only the button id and survive recreation, so onCreateDialog can
        // always read the id back.
        Bundle args = new Bundle(1);
        args.putInt(MEETING_BUTTON_ID, bundleId);
        MeetingInvitationResponeDialog dialogFragment = new MeetingInvitationResponeDialog();
        dialogFragment.setArguments(args);
        dialogFragment.setTargetFragment(target, 0);

        return dialogFragment;
    }

    public static <T extends Fragment & Callback> void showDialog(
            FragmentManager manager, T target, int bundleId) {
        // A null manager, or a dialog that is already shown, makes this a no-op, so repeated taps
        // do not stack dialogs.
        if (manager != null && !isShowing(manager)) {
            MeetingInvitationResponeDialog dialogFragment = newInstance(target, bundleId);
            dialogFragment.show(manager, MeetingInvitationResponeDialog.class.getSimpleName());
        }
    }

    private static final String TAG = MeetingInvitationResponeDialog.class.getSimpleName();

    /**
     * TAG equals the tag that showDialog passes to show, so this finds a dialog that showDialog
     * added.
     */
    private static boolean isShowing(FragmentManager manager) {
        return manager.findFragmentByTag(TAG) != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int buttonId = getArguments().getInt(MEETING_BUTTON_ID);
        // The root is null because the view is attached through setView on the builder, not to a
        // parent here.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.message_view_meeting_invite_custom_dialog,null);
        EditText editText = (EditText) dialogView.findViewById(R.id.meeting_invite_response_text);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, new MeetingDialogListener(buttonId,editText))
                .setNegativeButton(android.R.string.cancel, null)
                .setView(dialogView);
        // An id outside the three cases leaves the dialog with no title or message, and OK then
        // does nothing because the listener switches on the same ids.
        switch (buttonId) {
            case R.id.action_invite_accept:
                //set accept text style.
                builder.setTitle(getString(R.string.eas_message_view_invite_dialog_accept_title));
                builder.setMessage(getString(R.string.eas_message_view_invite_dialog_accept));
                break;
            case R.id.action_invite_maybe:
                //set tentative text style.
                builder.setTitle(getString(R.string.eas_message_view_invite_dialog_maybe_title));
                builder.setMessage(getString(R.string.eas_message_view_invite_dialog_maybe));
                break;
            case R.id.action_invite_decline:
                //set decline text style.
                builder.setTitle(getString(R.string.eas_message_view_invite_dialog_decline_title));
                builder.setMessage(getString(R.string.eas_message_view_invite_dialog_decline));
                break;
            default:
                break;
        }

        return builder.create();
    }

    private static class EmptyCallback implements Callback {
        @Override
        public void onResponse(int buttonId, String text) {
            //do nothing.
        }
    }

    private class MeetingDialogListener implements DialogInterface.OnClickListener {

        private int buttonId;
        private EditText responseText;

        public MeetingDialogListener(int buttonId, EditText editText) {
            this.buttonId = buttonId;
            this.responseText = editText;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Example: pressing OK on the decline dialog with "Running late" typed calls
            // onResponse(3, "Running late"). Cancel has no listener, so it never reaches the
            // callback.
            String invitationText = (responseText != null ? responseText.getText().toString() : null);
            switch (buttonId) {
                case R.id.action_invite_accept:
                    // accepted
                    getCallback().onResponse(1, invitationText);
                    break;
                case R.id.action_invite_maybe:
                    // tentative
                    getCallback().onResponse(2, invitationText);
                    break;
                case R.id.action_invite_decline:
                    // declined
                    getCallback().onResponse(3, invitationText);
                    break;
                default:
                    break;
            }
        }
    }


}
