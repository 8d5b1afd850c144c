/*
 * Tracks whether italic is on or off, holding an ItalicSpan whose class the inherited findWrapper
 * passes to getSpans. A covering span turns into a set wrapper through fromStyle; with none found,
 * createDefault yields the off state, which isDefault reports.
 */
package com.velnenor.email.richtexteditor.wrappers;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.velnenor.email.richtexteditor.spans.ItalicSpan;

public class ItalicSpanWrapper extends BooleanSpanWrappers {

    private final StyleSpan italicSpan;
    private final boolean unset;

    public ItalicSpanWrapper(boolean italic) {
        this.italicSpan = new ItalicSpan();
        unset = !italic;
    }

    @Override
    public CharacterStyle getStyle() {
        return italicSpan;
    }

    @Override
    public SpanWrapper createDefault(Context context) {
        return new ItalicSpanWrapper(false);
    }

    @Override
    public SpanWrapper fromStyle(Context context, CharacterStyle style) {
        // Any non-null style counts as italic, because the style's own values are never read and
        // the class filter in findWrapper decides what reached here.
        return style != null ? new ItalicSpanWrapper(true) : new ItalicSpanWrapper(false);
    }

    public SpanWrapper create(boolean state) {
        return new ItalicSpanWrapper(state);
    }

    @Override
    public boolean matches(SpanWrapper wrapper) {
        return wrapper instanceof ItalicSpanWrapper && ((ItalicSpanWrapper)
                wrapper).unset == unset;
    }

    @Override
    public boolean isDefault() {
        return unset;
    }

    @Override
    public String toString() {
        return unset ? "-" : "I";
    }
}
