/*
 * Tracks whether underline is on or off, with a fresh UnderlineSpan whose class the inherited
 * findWrapper uses to search the text. The last covering span found gives a set wrapper via
 * fromStyle, otherwise createDefault gives an unset one.
 */
package com.velnenor.email.richtexteditor.wrappers;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;

public class UnderlineSpanWrapper extends BooleanSpanWrappers {

    private final UnderlineSpan underlineSpan;
    private final boolean unset;

    public UnderlineSpanWrapper(boolean underline) {
        this.underlineSpan = new UnderlineSpan();
        unset = !underline;
    }

    @Override
    public CharacterStyle getStyle() {
        return underlineSpan;
    }

    @Override
    public SpanWrapper createDefault(Context context) {
        return new UnderlineSpanWrapper(false);
    }

    @Override
    public SpanWrapper fromStyle(Context context, CharacterStyle style) {
        return style != null ? new UnderlineSpanWrapper(true) : new UnderlineSpanWrapper(false);
    }

    public SpanWrapper create(boolean state) {
        return new UnderlineSpanWrapper(state);
    }

    @Override
    public boolean matches(SpanWrapper wrapper) {
        // Two wrappers match when both are underline wrappers in the same state, even though each
        // holds its own UnderlineSpan instance.
        return wrapper instanceof UnderlineSpanWrapper && ((UnderlineSpanWrapper)
                wrapper).unset == unset;
    }

    @Override
    public boolean isDefault() {
        return unset;
    }

    @Override
    public String toString() {
        return unset ? "-" : "U";
    }
}
