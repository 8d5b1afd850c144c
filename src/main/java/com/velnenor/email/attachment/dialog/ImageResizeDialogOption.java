/*
 * Holds one resize choice: its display title and description, the original file size, the target
 * bounds and whether it is preselected. It implements Parcelable, which is how the dialog reads
 * its options back from the fragment arguments.
 */
package com.velnenor.email.attachment.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.attachment.resize.ResizeType;

public class ImageResizeDialogOption implements Parcelable {
    private final String title;
    private final String description;
    private final long size;
    private final boolean isDefault;
    private ResizeType resizeType;
    private Rect bounds;

    public ImageResizeDialogOption(Context context,
                                   ResizeType resizeType,
                                   boolean isDefault,
                                   int targetImageMaxWidth,
                                   int targetImageMaxHeight,
                                   long originalSize) {
        this.resizeType = resizeType;
        // The bounds start at the origin, so their width and height equal the maxima; for example,
        // 1024 and 768 give Rect(0, 0, 1024, 768).
        this.bounds = new Rect(0, 0, targetImageMaxWidth, targetImageMaxHeight);
        this.size = originalSize;
        this.isDefault = isDefault;
        // getSizeSuffix reads resizeType and size, so both must be assigned before this line.
        this.title = context.getString(resizeType.getResourceId()) + getSizeSuffix(context);
        this.description = context.getString(R.string.attachment_image_resize_dialog_item_description
                , targetImageMaxWidth, targetImageMaxHeight);

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method without
     * the other corrupts every field after the change.
     */
    public ImageResizeDialogOption(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.size = in.readLong();
        // isDefault is sent as an int, 1 for true and 0 for false.
        this.isDefault = in.readInt() == 1;
        this.resizeType = in.readParcelable(ResizeType.class.getClassLoader());
        this.bounds = in.readParcelable(Rect.class.getClassLoader());
    }

    /**
     * Only the ORIGINAL option shows the file size, in parentheses after its label; all other
     * options get no suffix.
     */
    private String getSizeSuffix(Context context) {
        if (resizeType == ResizeType.ORIGINAL) {
            return String.format(" (%s)", UiUtilities.formatFileSize(context, size));
        }
        return "";
    }

    public String getDescription() {
        return description;
    }

    public Rect getBounds() {
        return bounds;
    }

    public ResizeType getResizeType() {
        return resizeType;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // ArrayAdapter uses this title as the row text.
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(size);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeParcelable(resizeType, flags);
        dest.writeParcelable(bounds, flags);
    }

    public static final Parcelable.Creator<ImageResizeDialogOption> CREATOR
            = new Parcelable.Creator<ImageResizeDialogOption>() {
        public ImageResizeDialogOption createFromParcel(Parcel in) {
            return new ImageResizeDialogOption(in);
        }

        public ImageResizeDialogOption[] newArray(int size) {
            return new ImageResizeDialogOption[size];
        }
    };
}
