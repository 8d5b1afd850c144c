package com.velnenor.email.attachment.resize;

import android.graphics.Rect;

import java.util.HashMap;

/**
 * Base class for image resolutions. An image resolution has two sizes,
 * a medium and a low resolution. Clients access the resolutions by
 * ResizeType (i.e. SMALL, MEDIUM).
 */
public abstract class ImageResolution {

    /**
     * Subclasses fill this in their constructors. getRect returns null for any type they do not
     * add, such as ORIGINAL or ALWAYS_ASK.
     */
    protected HashMap<ResizeType, Rect> resolutions = new HashMap<>();

    /**
     * Get the recommended image resolutions for an image with the given width
     * and height.
     *
     * @param width image width
     * @param height image height
     * @return ImageResolution for the image size
     */
    public static ImageResolution forSize(int width, int height) {
        int maxDimension = Math.max(width, height);

        // A longer side of exactly 1024 gets SD sizes; 1025 or more gets HD.
        if (maxDimension <= 1024) {
            return new SDResolution();
        } else {
            return new HDResolution();
        }
    }

    public Rect getRect(ResizeType size) {
        return resolutions.get(size);
    }
}
