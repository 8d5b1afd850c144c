package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnenor.email.R;

/**
 * Duplicate Account Dialog providing information that the duplicate account
 * already exist on the device.
 */
public class DuplicateAccountDialogFragment extends DialogFragment {

    /**
     * The key for the name of the account.
     */
    private static final String KEY_ACCOUNT_NAME =
            "NoteDialogFragment.AccountName";

    /**
     * Creates an instance of this dialog.
     *
     * @param accountName the name of the account
     * @return The newly created instance.
     */
    public static DuplicateAccountDialogFragment newInstance(final String accountName) {
        // The account name goes into the arguments so it survives recreation of the fragment.
        // onCreateDialog reads it only from there.
        final DuplicateAccountDialogFragment fragment = new DuplicateAccountDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_ACCOUNT_NAME, accountName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context activity = getActivity();
        // This needs the arguments set by newInstance.
        final String accountName = getArguments().getString(KEY_ACCOUNT_NAME);
        final AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.account_duplicate_dlg_title)
            .setMessage(activity.getString(R.string.account_duplicate_dlg_message_fmt,
                accountName))
            .setPositiveButton(R.string.okay_action,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dismiss();
                    }
                });

        final Dialog dialog = b.create();
        // Only the OK button or Back closes the dialog. Touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
