/*
 * Small and medium target Rects for images no larger than 1024 pixels on their longest side.
 */
package com.velnenor.email.attachment.resize;

import android.graphics.Rect;

public class SDResolution extends ImageResolution {

    public SDResolution() {
        resolutions.put(ResizeType.SMALL, new Rect(0, 0, 800, 600));
        resolutions.put(ResizeType.MEDIUM, new Rect(0, 0, 1024, 768));
    }
}
