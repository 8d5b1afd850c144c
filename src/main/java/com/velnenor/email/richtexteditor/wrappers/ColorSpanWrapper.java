package com.velnenor.email.richtexteditor.wrappers;

import android.content.Context;
import android.text.Editable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import com.velnenor.email.R;

/**
 * This wrapper class handles the colored spans. It contains the different colors available and it
 * contains functionality for converting a given span to a wrapper and the other way around.
 */
public class ColorSpanWrapper implements SpanWrapper {

    /**
     * Span and enum are fixed at construction; the span's colour is resolved from the resource
     * once.
     */
    private final ForegroundColorSpan span;
    private final Colors colors;
    /**
     * Mirrors colors == BLACK, because isDefault reads this flag rather than the enum.
     */
    private boolean black = false;

    /**
     * Creates a black wrapper from a context.
     *
     * @param context The context to use when reading the color resource for black.
     */
    public ColorSpanWrapper(Context context) {
        colors = Colors.BLACK;
        // Context.getColor is used, so this needs a platform level that has that method.
        span = new ForegroundColorSpan(context.getColor(Colors.BLACK.getResId()));
        black = true;
    }

    /**
     * Creates a wrapper using the given context and color for the ForegroundColorSpan.
     *
     * @param context A context used to read the given color resource.
     * @param colors  A color corresponding to the enum.
     */
    public ColorSpanWrapper(Context context, Colors colors) {
        this.colors = colors;
        span = new ForegroundColorSpan(context.getColor(colors.getResId()));
        if (colors == Colors.BLACK) {
            black = true;
        }
    }

    @Override
    public CharacterStyle getStyle() {
        return getSpan();
    }

    @Override
    public SpanWrapper createDefault(Context context) {
        return new ColorSpanWrapper(context, Colors.BLACK);
    }

    public SpanWrapper findWrapper(Context context, Editable editable, int selectionStart, int
            selectionEnd) {

        if(selectionStart > 0 && selectionStart == selectionEnd) {
            // If the start equals the end, we only have a cursor, so we decrement the start
            // by one to take the character before the cursor into effect
            selectionStart--;
        }
        /*
         * We get all the spans of the current range and check for their class types.
         * If we find a match to the class type then we know that the span exist and we
         * can check the value of the styled span and use that to know which wrapper we
         * should use.
         */
        CharacterStyle[] colorSpans = editable.getSpans(selectionStart, selectionEnd,
                getSpan().getClass());
        // Unlike the boolean wrappers, no coverage or flag check is made. Any colour span touching
        // the range counts, and the last one returned wins.
        return colorSpans != null && colorSpans.length > 0
                ? fromStyle(context, colorSpans[colorSpans.length - 1])
                : createDefault(context);
    }

    @Override
    public SpanWrapper fromStyle(Context context, CharacterStyle style) {
        // Throws ClassCastException for anything but a ForegroundColorSpan. Matching compares
        // resolved colour ints in enum order, so if two resources resolve to the same int, the
        // earlier constant is returned.
        final ForegroundColorSpan foreground = (ForegroundColorSpan) style;

        /*
         * Check if the span corresponds to any of the colors below. Unknown colors fall back
         * to black.
         */
        if (foreground.getForegroundColor() == context.getColor(Colors.BLACK.getResId())) {
            return new ColorSpanWrapper(context, Colors.BLACK);
        } else if (foreground.getForegroundColor() == context.getColor(Colors.GRAY.getResId())) {
            return new ColorSpanWrapper(context, Colors.GRAY);
        } else if (foreground.getForegroundColor() == context.getColor(Colors.RED.getResId())) {
            return new ColorSpanWrapper(context, Colors.RED);
        } else if (foreground.getForegroundColor() == context.getColor(Colors.GREEN.getResId())) {
            return new ColorSpanWrapper(context, Colors.GREEN);
        } else if (foreground.getForegroundColor() == context.getColor(Colors.NAVY.getResId())) {
            return new ColorSpanWrapper(context, Colors.NAVY);
        } else if (foreground.getForegroundColor() == context.getColor(Colors.BLUE.getResId())) {
            return new ColorSpanWrapper(context, Colors.BLUE);
        } else if (foreground.getForegroundColor() == context.getColor(Colors.ORANGE.getResId())) {
            return new ColorSpanWrapper(context, Colors.ORANGE);
        } else if (foreground.getForegroundColor() == context.getColor(Colors.PINK.getResId())) {
            return new ColorSpanWrapper(context, Colors.PINK);
        } else {
            return new ColorSpanWrapper(context, Colors.BLACK);
        }
    }

    /**
     * Builds a new wrapper; the receiver's own colour is ignored.
     */
    public SpanWrapper withColor(Context context, Colors colors) {
        return new ColorSpanWrapper(context, colors);
    }

    @Override
    public boolean matches(SpanWrapper wrapper) {
        // Compares enum constants, not colour ints, so wrappers built from different contexts
        // still match by name.
        return wrapper instanceof ColorSpanWrapper && ((ColorSpanWrapper)
                wrapper).getColors() == getColors();
    }

    @Override
    public boolean isDefault() {
        return black;
    }

    public ForegroundColorSpan getSpan() {
        return span;
    }

    public Colors getColors() {
        return colors;
    }

    @Override
    public String toString() {
        return getColors().name();
    }

    /*
    The colors enum is used to make it easier to work with the different colors
    available. It takes a resource which is the resource id of the color.
     */
    public static enum Colors {

        /**
         * Each constant holds a colour resource id, not a colour value. Resolve it with a Context
         * before comparing against span colours.
         */
        BLACK(R.color.black), GRAY(R.color.gray), RED(R.color.red), GREEN(R.color.green),
        NAVY(R.color.dkblue), BLUE(R.color.blue), ORANGE(R.color.orange), PINK(R.color.pink);

        private int color;

        Colors(int color) {
            this.color = color;
        }

        public int getResId() {
            return color;
        }
    }
}
