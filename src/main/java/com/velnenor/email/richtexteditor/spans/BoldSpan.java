package com.velnenor.email.richtexteditor.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Extends StyleSpan so we can be sure what spans that counts as Bold and not confuse them with
 * other spans using the same parent span.
 */
public class BoldSpan extends StyleSpan {

    /**
     * Passing Typeface.BOLD makes this render as bold. Spans are looked up by this subclass, so
     * plain StyleSpans with the same style are not found.
     */
    public BoldSpan() {
        super(Typeface.BOLD);
    }
}
