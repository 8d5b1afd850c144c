package com.velnenor.email.richtexteditor.wrappers;

import android.content.Context;
import android.text.Editable;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class extender that finds boolean style spans covering a range which do not
 * carry the span flag 0x100.
 */
public abstract class BooleanSpanWrappers implements SpanWrapper {

    /**
     * Returns a set wrapper only when a span of the wrapped class covers the whole range. An empty
     * range at offset 0 stays [0,0].
     */
    public SpanWrapper findWrapper(Context context, Editable editable,
                                   int selectionStart, int selectionEnd) {

        // At offset 0 there is no character before the cursor, so the range is left empty.
        if (selectionStart > 0 && selectionStart == selectionEnd) {
            // If the start equals the end, we only have a cursor, so we decrement the start
            // by one to take the character before the cursor into effect
            selectionStart--;
        }
        /*
        We get all the spans of the current range and check for their class types.
        If we find a match to the class type then we know that the span exist and we
        can check the flags and bounds of the span.
         */
        Object[] styleSpans = editable.getSpans(selectionStart, selectionEnd,
                getStyle().getClass());

        List<CharacterStyle> styles = new ArrayList<CharacterStyle>();
        // A span counts only if flag 0x100 is clear and it starts at or before the range start and
        // ends at or after the range end. A span covering half the selection is ignored.
        for (Object span : styleSpans) {
            // Spans with flag 0x100 set are skipped; the rest must cover the whole range
            if ((editable.getSpanFlags(span) & 0x100) == 0
                    && editable.getSpanStart(span) <= selectionStart
                    && editable.getSpanEnd(span) >= selectionEnd) {
                // Several covering spans may be found. Only the last one is passed on, and for
                // boolean wrappers only its being non-null matters.
                styles.add((CharacterStyle) span);
            }
        }
        // If we found matches then we return a wrapper that is set. Else we return default.
        return styles.size() > 0 ? fromStyle(context, styles.get(styles.size() - 1))
                : createDefault(context);
    }
}
