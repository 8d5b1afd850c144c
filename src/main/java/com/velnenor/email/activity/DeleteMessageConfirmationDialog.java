/*
 * Shows a confirmation dialog before deleting one or more messages. The message text is pluralised
 * by the count_messages argument. Tapping the positive button dismisses the dialog and, 300 ms
 * later through a shared handler, calls onConfirmed on the target fragment, or on the hosting
 * activity when there is no target. Whichever receives the call must implement Callback or the
 * cast fails.
 */
package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velnenor.email.R;
import com.velnenor.emailcommon.utility.Utility;

public class DeleteMessageConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Casts without a check, so a target or activity that does not implement Callback throws
     * ClassCastException.
     */
    private Callback getCallback() {

        final Fragment callbackFragment = getTargetFragment();

        if(callbackFragment != null) {
            return (Callback)callbackFragment;
        } else {
            return (Callback)getActivity();
        }
    }

    /**
     * A null target means the hosting activity receives the confirmation.
     */
    public static DeleteMessageConfirmationDialog newInstance(int countMessages, Fragment target) {
        DeleteMessageConfirmationDialog dialog = new DeleteMessageConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt("count_messages", countMessages);
        dialog.setArguments(args);

        if (target != null) {
            dialog.setTargetFragment(target, 0);
        }
        return dialog;
    }

    protected String getPositiveLabel(Resources resources) {
        return resources.getString(R.string.delete_action);
    }

    /**
     * Subclasses that override this need not supply count_messages.
     */
    protected String getMessage(Resources resources) {
        return resources.getQuantityString(R.plurals.message_delete_confirm, getArguments()
                .getInt("count_messages"));
    }

    /**
     * Only the positive button acts; the negative button uses the same listener, and the dialog
     * closes without further action.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dismiss();
                // Resolved before the delayed post, because after dismiss the fragment may no
                // longer give access to its target or activity.
                final Callback callback = getCallback();
                Utility.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConfirmed();
                    }
                }, 300);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Resources resources = context.getResources();
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b
            .setMessage(getMessage(resources))
            .setPositiveButton(getPositiveLabel(resources), this)
            .setNegativeButton(R.string.cancel_action, this);
        return b.create();
    }


    /**
     * Closes the dialog when its target fragment has been removed, for example after being
     * recreated without it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Fragment target = getTargetFragment();
        if (target != null && !target.isAdded()) {
            dismiss();
        }
    }

    // Callback interface
    public interface Callback {
        void onConfirmed();
    }
}
