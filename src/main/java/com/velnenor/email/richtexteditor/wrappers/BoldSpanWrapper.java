/*
 * Tracks whether bold is on or off as an unset flag, and carries a BoldSpan whose class the
 * inherited findWrapper uses to query the text. The last covering span found becomes a set wrapper
 * via fromStyle, or createDefault gives the off state.
 */
package com.velnenor.email.richtexteditor.wrappers;

import android.content.Context;
import android.text.style.CharacterStyle;

import com.velnenor.email.richtexteditor.spans.BoldSpan;

public class BoldSpanWrapper extends BooleanSpanWrappers {

    private final BoldSpan boldSpan;
    private final boolean unset;

    public BoldSpanWrapper(boolean isBold) {
        this.boldSpan = new BoldSpan();
        unset = !isBold;
    }

    @Override
    public CharacterStyle getStyle() {
        // Returned even when unset, because findWrapper only needs its class to search for bold
        // spans.
        return boldSpan;
    }

    @Override
    public SpanWrapper createDefault(Context context) {
        return new BoldSpanWrapper(false);
    }

    @Override
    public SpanWrapper fromStyle(Context context, CharacterStyle style) {
        return style != null ? new BoldSpanWrapper(true) : new BoldSpanWrapper(false);
    }

    public SpanWrapper create(boolean state) {
        return new BoldSpanWrapper(state);
    }

    @Override
    public boolean matches(SpanWrapper wrapper) {
        return wrapper instanceof BoldSpanWrapper && ((BoldSpanWrapper) wrapper).unset == unset;
    }

    @Override
    public boolean isDefault() {
        return unset;
    }

    @Override
    public String toString() {
        return unset ? "-" : "B";
    }
}
