/*
 * Lists the image-size choices from the settings, each with a label string resource, a flag for
 * whether it resizes, and a JPEG quality. Only MEDIUM (95) and SMALL (75) are resizable, and those
 * two are the keys that ImageResolution subclasses fill with target Rects. The Parcelable methods
 * write the ordinal first, followed by the fields, in one fixed order.
 */
package com.velnenor.email.attachment.resize;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.email.R;

/**
 *
 * Image size types, matching settings images. Each image size type
 * has a size string resource ID associated with it.
 */
public enum ResizeType implements Parcelable {
    ORIGINAL(R.string.general_preference_image_attachment_size_original, false),
    MEDIUM(R.string.general_preference_image_attachment_size_medium, true, 95),
    SMALL(R.string.general_preference_image_attachment_size_small, true, 75),
    ALWAYS_ASK(R.string.general_preference_image_attachment_size_always_ask, false);

    private int mResourceId;
    private boolean mResizable;
    private int mCompressQuality;

    /**
     * Constants built without a quality, ORIGINAL and ALWAYS_ASK, get 100.
     */
    ResizeType(int resourceId, boolean resizable) {
        this(resourceId, resizable, 100);
    }

    ResizeType(int resourceId, boolean resizable, int compressQuality) {
        mResourceId = resourceId;
        mResizable = resizable;
        mCompressQuality = compressQuality;
    }

    public int getResourceId() {
        return mResourceId;
    }

    /**
     * @return true if the resize type can resize else false
     */
    public boolean isResizable() {
        return mResizable;
    }

    public int getCompressQuality() { return mCompressQuality; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (ordinal, resource id, quality, flag) must match the read order in
        // createFromParcel.
        dest.writeInt(ordinal());
        dest.writeInt(mResourceId);
        dest.writeInt(mCompressQuality);
        dest.writeInt(mResizable ? 1 : 0);
    }

    public static final Creator<ResizeType> CREATOR = new Creator<ResizeType>() {

        @Override
        public ResizeType createFromParcel(Parcel source) {
            // The ordinal selects the existing constant, and the parceled values are then written
            // into that constant. Enum constants are single shared instances, so every user of
            // that constant in this process sees the new values.
            ResizeType type = ResizeType.values()[source.readInt()];
            type.mResourceId = source.readInt();
            type.mCompressQuality = source.readInt();
            type.mResizable = source.readInt() == 1;
            return type;
        }

        @Override
        public ResizeType[] newArray(int i) {
            return new ResizeType[i];
        }
    };
}
