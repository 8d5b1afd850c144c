package com.velnenor.email.richtexteditor;

import android.graphics.Typeface;

/**
 * The enum is defined for HTML format style.
 */
public enum FontStyle {
    /**
     * Underline has no Typeface style, so -1 marks that no Typeface constant applies.
     */
    BOLD(Typeface.BOLD), ITALIC(Typeface.ITALIC), UNDERLINE(-1);

    public final int mTypefaceId;

    private FontStyle(int typefaceId) {
        mTypefaceId = typefaceId;
    }

}
