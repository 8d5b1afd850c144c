package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.velnenor.email.R;

/**
 * Confirmation dialog indicating that data charges may occur when downloading an attachment.
 */
public class AttachmentChargeConfirmDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    private static final String KEY_OBJECT = "AttachmentChargeConfirmDialog.KEY_OBJECT";

    private static final String KEY_SIZE = "AttachmentChargeConfirmDialog.KEY_SIZE";

    /**
     * Not kept in the arguments. It survives recreation only when it is Parcelable, otherwise it
     * is null afterwards.
     */
    private Object item;

    public interface Callback {
        /**
         * Called when user presses Yes button in the dialog
         * @param item Marked item to be confirmed
         */
        void onChargeConfirmed(Object item);
        /**
         * Called when user presses No button in the dialog.
         * @param item Marked item to be cancelled
         */
        void onChargeCancelled(Object item);
    }

    /**
     * The target fragment takes precedence. Without one, the activity must implement Callback, or
     * the cast throws ClassCastException.
     */
    private Callback getCallback() {
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            return (Callback) fragment;
        }
        return (Callback) getActivity();
    }

    /**
     * Creates a new dialog.
     * @param targetFragment Fragment where the dialog is shown
     * @param item Data that relates to the dialog content. This data
     *            will be fed to the target fragment when the user interacts with the
     *            dialog, so that the attachment may be cross-referenced.
     * @param attachmentSize Attachment size to be presented in the dialog.
     */
    public static AttachmentChargeConfirmDialog newInstance(Fragment targetFragment, Object item,
            int attachmentSize) {
        AttachmentChargeConfirmDialog dialog = new AttachmentChargeConfirmDialog();
        dialog.item = item;
        Bundle args = new Bundle();
        args.putInt(KEY_SIZE, attachmentSize);
        dialog.setArguments(args);
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only Yes and No report back. Dismissing the dialog any other way calls neither callback.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                getCallback().onChargeConfirmed(item);
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                getCallback().onChargeCancelled(item);
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int size = getArguments().getInt(KEY_SIZE);
        if (savedInstanceState != null) {
            // Present only if item was Parcelable when saved. Otherwise the callbacks receive null
            // after recreation.
            item = savedInstanceState.getParcelable(KEY_OBJECT);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(getResources().getString(
                R.string.attachment_size_warning_dialog_content_txt,
                        UiUtilities.formatFileSize(getActivity(), size)))
                .setPositiveButton(R.string.email_strings_dialog_btn_yes_txt, this)
                .setNegativeButton(R.string.email_strings_dialog_btn_no_txt, this);
        return dialog.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (item instanceof Parcelable) {
            outState.putParcelable(KEY_OBJECT, (Parcelable) item);
        }
    }
}
