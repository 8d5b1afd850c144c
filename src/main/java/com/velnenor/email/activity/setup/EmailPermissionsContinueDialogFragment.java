/*
 * Shows a permission dialog whose positive button sends the user to this app's system settings and
 * whose negative button or cancellation reports a denial. The message comes from the arguments,
 * either as literal text or as a string resource id. The outcome goes to whatever getCallback
 * returns: a shared no-op here, and a fragment or activity in the subclasses.
 */
package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.R;

public class EmailPermissionsContinueDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    public static final String TAG = EmailPermissionsContinueDialogFragment.class.getSimpleName();

    private static final String KEY_CONTINUE_DIALOG_TEXT_ID = "continue_dialog_text_id_key";
    private static final String KEY_DIALOG_TEXT = "key_dialog_text";

    public static EmailPermissionsContinueDialogFragment newInstance(final int dialogTextId) {
        EmailPermissionsContinueDialogFragment fragment = new EmailPermissionsContinueDialogFragment();
        fragment.setDialogTextId(dialogTextId);
        return fragment;
    }

    public static EmailPermissionsContinueDialogFragment newInstanceWithText(final CharSequence dialogText) {
        EmailPermissionsContinueDialogFragment fragment = new EmailPermissionsContinueDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(KEY_DIALOG_TEXT, dialogText);
        fragment.setArguments(args);
        return fragment;
    }

    private void openAppSettings() {
        startActivity(Utilities.createAppDetailsIntent(getContext().getPackageName()));
    }

    /**
     * Override in subclass to supply the callback on which {@link Callback#onDenied()} and
     * {@link Callback#onAccepted()} are invoked.
     *
     * @return the callback.
     */
    protected Callback getCallback() {
        // Returning a shared no-op object lets callers notify without a null check.
        return EmptyCallback.INSTANCE;
    }

    protected void setDialogTextId(final int contDialogTextId) {
        // Replaces the whole argument bundle, so text stored by newInstanceWithText is discarded
        // if this is called afterwards.
        Bundle args = new Bundle(2);
        args.putInt(KEY_CONTINUE_DIALOG_TEXT_ID, contDialogTextId);
        setArguments(args);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getCallback().onDenied();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive notifies the callback before launching the settings screen; only the positive
        // and negative buttons reach dismiss, any other value returns first.
        switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
                getCallback().onDenied();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                getCallback().onAccepted();
                openAppSettings();
                break;
            default:
                return;
        }
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();
        // Without arguments the id stays -1, and a bundle missing the key yields 0; neither passes
        // the greater-than-zero check below, so the message stays empty.
        int contDialogTextId = -1;
        if (args != null) {
            contDialogTextId = args.getInt(KEY_CONTINUE_DIALOG_TEXT_ID, 0);
        }

        CharSequence messageText = "";
        if (args != null) {
            messageText = args.getCharSequence(KEY_DIALOG_TEXT, "");
        }

        // Non-empty literal text wins; the resource id is used only when no text was stored.
        if (TextUtils.isEmpty(messageText) && contDialogTextId > 0) {
            messageText = getString(contDialogTextId);
        }

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.permission_title)
            .setMessage(messageText)
            .setPositiveButton(R.string.go_to_app_settings, this)
            .setNegativeButton(R.string.cancel, this)
            .show();
    }

    private static class EmptyCallback implements Callback {

        /**
         * Stateless, so one instance serves every dialog.
         */
        public static final EmptyCallback INSTANCE = new EmptyCallback();

        @Override
        public void onAccepted() {
            // no operation
        }

        @Override
        public void onDenied() {
            // no operation
        }
    }

    /**
     * Callback with actions that are called when the user selected an action on the dialog.
     */
    public interface Callback {

        /**
         * Called when the user chose to go to the app settings.
         */
        void onAccepted();

        /**
         * Called when the user denied or canceled the dialog.
         */
        void onDenied();

    }

}
