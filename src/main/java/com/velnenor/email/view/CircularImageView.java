/*
 * Image view that behaves like the chips library's circular image view, except that getDrawable
 * turns a layered drawable into a single bitmap drawable.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.velnenor.email.activity.UiUtilities;

public class CircularImageView extends com.android.ex.chips.CircularImageView {

    public CircularImageView(Context context) {
        this(context, null, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable = super.getDrawable();
        // Layered drawables are converted by UiUtilities.layerDrawableToBitmapDrawable using this
        // view's resources; any other drawable, including null, is returned unchanged.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            return UiUtilities.layerDrawableToBitmapDrawable(getResources(), layerDrawable);
        }
        return drawable;
    }
}
