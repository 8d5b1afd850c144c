/*
 * Base for single-choice dialogs in which the user picks one item from a list and applies it
 * either just once or always. Subclasses set items and callback and add the list in
 * configureBuilder. onCreateDialog adds the two shared buttons, and onClick maps the pressed
 * button and the checked list row to the matching callback method.
 */
package com.velnenor.email.attachment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnenor.email.R;

import java.util.List;

public abstract class AttachmentProcessDialog<T> extends DialogFragment
        implements DialogInterface.OnClickListener {

    public static final String TAG = "AttachmentProcessDialog";
    /**
     * Held only in this field, so every use of the callback goes through checkCallback, which
     * throws IllegalStateException while it is null.
     */
    protected DialogCallback<T> callback;
    protected List<T> items;
    /**
     * Kept from onCreateDialog so that onClick can read the checked row from the dialog's list
     * view.
     */
    private android.app.AlertDialog dialog;

    private void checkCallback() {
        if (callback == null) {
            throw new IllegalStateException("Cannot invoke dereferenced dialog callback.");
        }
    }

    abstract void configureBuilder(android.app.AlertDialog.Builder builder);

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        checkCallback();
        callback.onCancelled();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        checkCallback();
        // The checked row is read before the button is examined, and its position is used directly
        // as an index into items.
        int selectedItem = this.dialog.getListView()
                .getCheckedItemPosition();
        T activeItem = items.get(selectedItem);
        switch (which) {
            case android.app.AlertDialog.BUTTON_POSITIVE:
                callback.onJustOnce(activeItem);
                break;

            // The negative button carries the "always" label, so it maps to onAlways.
            case android.app.AlertDialog.BUTTON_NEGATIVE:
                callback.onAlways(activeItem);
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                getContext());
        builder.setPositiveButton(R.string.attachment_image_resize_dialog_just_once, this)
                .setNegativeButton(R.string.attachment_image_resize_dialog_always, this);
        configureBuilder(builder);
        dialog = builder.create();
        return dialog;
    }

    public interface DialogCallback<T> extends DialogInterface.OnClickListener {
        /**
         * A dialog option is selected and applied just to the current operation
         */
        void onJustOnce(T option);

        /**
         * A dialog option is selected and applied always
         */
        void onAlways(T option);

        /**
         * The dialog has been cancelled, so the activity needs to decide what to do.
         */
        void onCancelled();
    }
}
