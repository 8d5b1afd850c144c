package com.velnenor.email.attachment.resize;

import android.graphics.Rect;

/**
 * Resolutions suitable for HD (HD is desired output resolution, not whether the original
 * image was Full HD or 4K UHD). Dimensions are in pixels.
 */
public class HDResolution extends ImageResolution {

    /**
     * Used when the image's longer side exceeds 1024 px. Both sizes are 16:9 landscape.
     */
    public HDResolution() {
        resolutions.put(ResizeType.SMALL, new Rect(0, 0, 1280, 720));
        resolutions.put(ResizeType.MEDIUM, new Rect(0, 0, 1920, 1080));
    }
}
