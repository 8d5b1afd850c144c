package com.velnenor.email.richtexteditor.wrappers;

import android.content.Context;
import android.text.style.CharacterStyle;

/**
 * SpanWrapper interface which is a way of handling the different spans in the project without
 * having to branch for instance an if-statement with the purpose of checking which concrete class
 * is in use.
 * This interface gives the more concrete classes a way of retrieving the correct data without having
 * to check the span type.
 */
public interface SpanWrapper {

    /**
     * Returns the span that is wrapped inside the SpanWrapper.
     *
     * @return The span wrapped in the wrapper.
     */
    CharacterStyle getStyle();

    /**
     * Creates a wrapper that is not applied with the span. Which means the span is not applied to
     * the given text.
     *
     * @param context The context to use when extracting resources.
     * @return The default wrapper which isn't applied by the span it is created for.
     */
    SpanWrapper createDefault(Context context);

    /**
     * Creates a wrapper from the given CharacterStyle. It will check the type of span and check the
     * value and determine which wrapper to return.
     *
     * @param context The context to use when extracting resources.
     * @param style   The CharacterStyle of which we find a wrapper for.
     * @return A SpanWrapper if the CharacterStyle matches one of the combinations. Else a wrapper
     * that is not applied to the given block of text.
     */
    SpanWrapper fromStyle(Context context, CharacterStyle style);

    /**
     * Compares the given SpanWrapper with the current SpanWrapper and checks if the type and value
     * of the wrapper is the same.
     *
     * @param wrapper The wrapper to compare with the current wrapper
     * @return True if the two wrapper instances corresponds to the same span value.
     */
    boolean matches(SpanWrapper wrapper);

    /**
     * Checks if the wrapper is set to default.
     *
     * @return True if the wrapper will not apply any style to the block.
     */
    boolean isDefault();
}
