/*
 * Pairs each text color offered in the rich text editor with a color resource and a string
 * resource for its display name. Only resource ids are stored; both are resolved through the
 * Context passed to each getter.
 */
package com.velnenor.email.richtexteditor;

import android.content.Context;

import com.velnenor.email.R;

public enum FontColor {
    BLACK(R.color.black, R.string.black),
    GRAY(R.color.gray, R.string.gray),
    RED(R.color.red, R.string.red),
    GREEN(R.color.green, R.string.green),
    DKBLUE(R.color.dkblue, R.string.darkblue),
    BLUE(R.color.blue, R.string.blue),
    ORANGE(R.color.orange, R.string.orange),
    PINK(R.color.pink, R.string.pink);

    private final int mResColor;

    private final int mNameResId;

    private FontColor(final int resColor, final int nameResId) {
        this.mResColor = resColor;
        this.mNameResId = nameResId;
    }

    /**
     * The resource lookup depends on the given Context, so the same constant can yield different
     * values under different themes or configurations.
     */
    public int getColor(Context c) {
        return c.getResources().getColor(mResColor);
    }

    public String getName(Context c) {
        return c.getResources().getString(this.mNameResId);
    }
}
