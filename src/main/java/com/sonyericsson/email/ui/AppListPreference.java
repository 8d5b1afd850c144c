package com.sonyericsson.email.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.preference.ListPreference;

import com.google.common.annotations.VisibleForTesting;

/**
 * Similar to standard ListPreference, but with icons.
 */
public class AppListPreference extends ListPreference {

    /** Icons, one per entry. */
    private Drawable[] mImageDrawables;

    /**
     * Construct with given context.
     * @param context Current context.
     */
    public AppListPreference(Context context) {
        super(context);
    }

    /**
     * Used by unit tests to get the icons.
     * @return Returns the icons set
     */
    @VisibleForTesting
    public Drawable[] getIcons() {
        return mImageDrawables;
    }

    /**
     * Set the icons to show, one per item on the screen.
     * @param icons Icons, one per entry.
     */
    public void setIcons(Drawable[] icons) {
        mImageDrawables = icons;
    }
}
