package com.velnenor.email.richtexteditor.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Extends StyleSpan so we can be sure what spans that counts as Italic and not confuse them with
 * other spans using the same parent span.
 */
public class ItalicSpan extends StyleSpan {

    /**
     * Passing Typeface.ITALIC makes this render as italic. Lookups by this subclass skip plain
     * StyleSpans with the same style.
     */
    public ItalicSpan() {
        super(Typeface.ITALIC);
    }
}
