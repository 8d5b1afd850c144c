/*
 * Shows a confirmation dialog for emptying an account's trash and keeps a per-account dismissed
 * flag in Preferences that decides when the trash-full warning appears. showDialog creates at most
 * one dialog under TAG, with the account id and message in its arguments and a target fragment
 * that implements Callback. Confirming calls the target's onConfirmEmptyTrash, while cancelling or
 * pressing the negative button marks the warning as dismissed for the account.
 */
package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;

public class EmptyTrashDialogFragment extends DialogFragment {
    private static final String TAG = "EmptyTrashDialogFragment";
    private static final String ARG_ACCOUNT_ID = TAG + ".accountId";
    private static final String ARG_MESSAGE = TAG + ".message";

    private long accountId;
    private String message;

    public interface Callback {
        void onConfirmEmptyTrash();
    }

    /**
     * Arguments go into a Bundle so onCreate can read them back after the fragment is recreated;
     * the target must be a Fragment that implements Callback.
     */
    private static <T extends Fragment & Callback> EmptyTrashDialogFragment newInstance(long accountId,
                                                                                   String message,
                                                                                   T target) {
        EmptyTrashDialogFragment dialog = new EmptyTrashDialogFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);

        dialog.setTargetFragment(target, 0);
        return dialog;
    }

    /**
     * Stores false as the account's dismissed flag, so shouldShowWarning can return true again.
     */
    public static void setTrashWarningDismissed(Context context, long accountId) {
        Preferences.setEmptyTrashDismissed(context, accountId, false);
    }

    public static <T extends Fragment & Callback> void showDialog(FragmentManager fm,
                                                             long accountId,
                                                             String message,
                                                             T target) {
        // A dialog already registered under TAG blocks a second one.
        Fragment recycleBinDialogFragment = fm.findFragmentByTag(TAG);
        if (recycleBinDialogFragment == null) {
            newInstance(accountId, message, target).show(fm, TAG);
        }
    }
    /**
     * With trash_full_amount at 100, 101 items and no dismissal show the warning, while exactly
     * 100 items do not.
     */
    public static boolean shouldShowWarning(Context context,
                                            long accountId,
                                            int countOfItems) {
        return (!Preferences.isEmptyTrashDismissed(context, accountId)
                && countOfItems > context.getResources().getInteger(R.integer.trash_full_amount));
    }

    /**
     * Mirrors shouldShowWarning: with the amount at 100, a dismissed account with 100 items or
     * fewer hides the warning, while 101 items keep it.
     */
    public static boolean shouldHideWarning(Context context,
                                            long accountId,
                                            int countOfItems) {
        return (Preferences.isEmptyTrashDismissed(context, accountId)
                && countOfItems <= context.getResources().getInteger(R.integer.trash_full_amount));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Records the dismissal before the cancel is passed on; the negative button ends up here
        // too.
        Preferences.setEmptyTrashDismissed(getActivity(), accountId, true);
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        accountId = args.getLong(ARG_ACCOUNT_ID);
        message = args.getString(ARG_MESSAGE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        super.onCreateDialog(savedState);
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.trash_full_dialog_confirm, new DialogInterface.OnClickListener() {
                    // Confirming calls the target but leaves the dismissed flag unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Callback) getTargetFragment()).onConfirmEmptyTrash();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment target = getTargetFragment();
        // Dismisses when the target fragment is no longer added, because the confirm button would
        // call it.
        if (target != null && !target.isAdded()) {
            dismiss();
        }
    }
}
