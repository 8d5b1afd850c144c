/*
 * Shows the image resize choices. The options travel in the fragment arguments under
 * imageResizeOptions and are read back in onCreate, while the callback is set directly on the
 * instance. Each row shows an option's title and description, with the default option preselected.
 * Whether a fragment is present under TAG decides if another dialog may be shown.
 */
package com.velnenor.email.attachment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.activity.AttachmentLimitExceededDialog;
import com.velnenor.email.attachment.resize.ResizeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the size an image attachment is resized to.
 */
public class ImageResizeDialog extends AttachmentProcessDialog<ImageResizeDialogOption> {

    /**
     * Sets the arguments that onCreate requires; a dialog whose arguments lack imageResizeOptions
     * throws IllegalArgumentException there.
     */
    public static ImageResizeDialog newInstance(
            ArrayList<ImageResizeDialogOption> options,
            DialogCallback callback) {
        ImageResizeDialog dialog = new ImageResizeDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("imageResizeOptions", options);
        dialog.setArguments(args);
        dialog.setCallback(callback);
        return dialog;
    }

    /**
     * True only when the fragment manager holds neither an attachment-limit dialog nor a resize
     * dialog.
     */
    public static boolean canShow(FragmentManager fragmentManager) {
        return !AttachmentLimitExceededDialog.isShowing(fragmentManager) && !isShowing(
                fragmentManager);
    }

    /**
     * The first option flagged as default wins, otherwise ORIGINAL is used; its enum ordinal
     * becomes the preselected row, so a default at ordinal 2 checks the third row.
     */
    private int getDefaultTypeIndex() {
        ResizeType type = ResizeType.ORIGINAL;
        for (ImageResizeDialogOption option : items) {
            if (option.isDefault()) {
                type = option.getResizeType();
                break;
            }
        }
        return type.ordinal();
    }

    public static boolean isShowing(FragmentManager fragmentManager) {
        // Finds the dialog only if it was added with TAG as its fragment tag.
        return fragmentManager.findFragmentByTag(TAG) != null;
    }

    @Override
    void configureBuilder(android.app.AlertDialog.Builder builder) {
        DialogAdapter<ImageResizeDialogOption> adapter = new DialogAdapter<>(getContext(), items);
        // Taps on a row go straight to the callback, while button presses go to the base class
        // onClick.
        builder.setTitle(R.string.attachment_image_resize_dialog_title)
                .setSingleChoiceItems(adapter, getDefaultTypeIndex(), callback);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (!args.containsKey("imageResizeOptions")) {
            throw new IllegalArgumentException(TAG + " needs to have imageResizeOptions");
        }
        items = args.getParcelableArrayList("imageResizeOptions");
    }

    /**
     * The base ArrayAdapter writes each option's toString(), which is its title, into
     * option_item_title; getView then fills the description view of the same row.
     */
    private static class DialogAdapter<T extends ImageResizeDialogOption> extends ArrayAdapter<T> {

        public DialogAdapter(Context context, List<T> objects) {
            super(context, R.layout.image_resize_dialog_option_item, R.id.option_item_title,
                    objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView description = (TextView) view.findViewById(R.id.option_item_description);
            description.setText(getItem(position).getDescription());
            return view;
        }
    }

}
