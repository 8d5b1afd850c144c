/*
 * Ties each of three HTML text sizes to a toolbar drawable, a dimension, an integer and a
 * display-name string resource, all held as resource ids. The pixel size and the name are resolved
 * from a Context only when requested.
 */
package com.velnenor.email.richtexteditor;

import android.content.Context;

import com.velnenor.email.R;

/**
 * The enum is defined for HTML message text size.
 */
public enum FontSize {
    SMALL(R.drawable.toolbar_text_size_small, R.dimen.semc_compose_mail_text_size_small,
            R.integer.rte_html_text_size_small, R.string.general_preference_text_zoom_small),
    MEDIUM(R.drawable.toolbar_text_size_medium, R.dimen.semc_compose_mail_text_size,
            R.integer.rte_html_text_size_medium, R.string.general_preference_text_zoom_normal),
    LARGE(R.drawable.toolbar_text_size_large, R.dimen.semc_compose_mail_text_size_large,
            R.integer.rte_html_text_size_large, R.string.general_preference_text_zoom_large);

    /**
     * Public, so callers read the drawable id directly instead of through a getter.
     */
    public final int mDrawableResId;

    private final int mSizeResId;

    /**
     * Holds the id of an integer resource, not the HTML size itself.
     */
    private final int mHtmlSize;

    /**
     * A string resource id, resolved by getName.
     */
    private final int mName;

    private FontSize(final int drawableResId, final int sizeResId, final int htmlSize,
            final int name) {
        this.mDrawableResId = drawableResId;
        this.mSizeResId = sizeResId;
        this.mHtmlSize = htmlSize;
        this.mName = name;
    }

    /**
     * getDimensionPixelSize converts the dimension to whole pixels for the current display
     * density, rounding the result.
     */
    public int getSizePixels(Context c) {
        return c.getResources().getDimensionPixelSize(mSizeResId);
    }

    public String getName(Context c) {
        return c.getResources().getString(this.mName);
    }

}
