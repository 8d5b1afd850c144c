package com.velnenor.email.richtexteditor.wrappers;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;

import com.velnenor.email.R;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This wrapper class handles the size spans. It contains the different sizes available and it
 * contains functionality for converting a given span to a wrapper and the other way around.
 */
public class SizeSpanWrapper implements SpanWrapper {

    /**
     * Immutable apart from medium, which is set only in the constructors.
     */
    private final Sizes sizes;
    private final AbsoluteSizeSpan span;
    /**
     * Mirrors sizes == Sizes.M, since isDefault reads this flag.
     */
    private boolean medium = false;

    /**
     * Creates a medium wrapper without a context. The dimension resource id itself is used as
     * the size of the span.
     */
    public SizeSpanWrapper() {
        sizes = Sizes.M;
        span = new AbsoluteSizeSpan(sizes.getDimenRes(), false);
        medium = true;
    }

    /**
     * Creates a wrapper using the given context and size for the AbsoluteSizeSpan.
     *
     * @param context A context used to read the given dimension resource.
     * @param sizes   A size corresponding to the enum.
     */
    public SizeSpanWrapper(Context context, Sizes sizes) {
        this.sizes = sizes;
        // Sizes are whole pixels (dip is false). fromStyle compares against the same
        // getDimensionPixelSize values, so a wrapper's span maps back to its own enum.
        span = new AbsoluteSizeSpan(context.getResources().
                getDimensionPixelSize(sizes.getDimenRes()), false);
        if (sizes == Sizes.M) {
            medium = true;
        }
    }

    /**
     * Creates the spans from a HTML string. It will search for the "style" attribute of span tags
     * and retrieve the font size. The outcome of this parsing is a AbsoluteSizeSpan with the
     * marked text.
     *
     * @param context The context to fetch the res from.
     * @param text    The text to be parsed.
     * @param html    The HTML to be parsed.
     */
    public static void applyHtml(Context context, Editable text, String html) {
        // Remove the semicolon at the end of some html span tags eg. <span style=xyZ;>
        html = html.replaceAll(";>", ">");
        // Because of some errors in the parser some <br> tags must be removed
        html = html.replaceAll("<br>", "");
        // The actual text of the document
        String txt = "";
        // Use size medium as default
        Sizes sizes = Sizes.M;
        // Offset in text where the next search starts, so repeated words go to later occurrences.
        // In "ab ab" the first match ends at 2, so a second "ab" is found at 3.
        int lengthConsumed = 0;
        // Spans set before a parse error stay in text; the catch only stops further work.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, unprefixed attributes have namespace "". That is why
            // getAttributeValue is called with "" below.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(html));
            int eventType = xpp.getEventType();

            // The style must equal this string exactly. An integer of 12 gives "font-size:12px";
            // extra spaces or other declarations do not match and the text stays medium.
            final String small = "font-size:" + context.getResources().
                    getInteger(Sizes.S.getHtmlSizeRes()) + "px";
            final String large = "font-size:" + context.getResources().
                    getInteger(Sizes.L.getHtmlSizeRes()) + "px";
            // Counts open span tags so sizes are applied only when the outermost span closes.
            int spanDepth = 0;

            // Begin crawling through the document in order to find the span tags which defines the
            // font size. Everything inside the span tag is from the parser marked with the size
            // found in the span tag with an AbsoluteSizeSpan.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("span".equals(xpp.getName())) {
                            // An outermost span starts with no text and the medium size.
                            if (spanDepth == 0) {
                                txt = "";
                                sizes = Sizes.M;
                            }
                            // An inner span's size overwrites an outer one, since sizes is shared.
                            // If the small and large integers were equal, S would win.
                            if (large.equals(xpp.getAttributeValue("", "style"))) {
                                sizes = Sizes.L;
                            }
                            if (small.equals(xpp.getAttributeValue("", "style"))) {
                                sizes = Sizes.S;
                            }
                            spanDepth++;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Keeps only the latest text event, so text broken up by inner tags
                        // contributes just its last piece.
                        txt = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if ("span".equals(xpp.getName())) {
                            spanDepth--;
                            // Create a new instance of this class and find and apply the spans
                            // if it is not medium size.
                            if (!TextUtils.isEmpty(txt) && !" ".equals(txt) && !"\n".equals(txt)
                                    && spanDepth == 0) {
                                // Searches the plain content of text. Text must already hold the
                                // document's characters for a match.
                                int index = text.toString().indexOf(txt, lengthConsumed);
                                int end = index + txt.length();
                                // indexOf returns -1 when not found. Then nothing is applied and
                                // lengthConsumed is left unchanged.
                                if (index >= 0 && end >= 0) {
                                    SizeSpanWrapper spanWrapper = new SizeSpanWrapper(context,
                                            sizes);
                                    // Medium is the default and gets no span.
                                    if (!spanWrapper.isDefault()) {
                                        // Exclusive on both ends, so typing at either edge does
                                        // not extend the size span.
                                        text.setSpan(spanWrapper.getSpan(), index, end,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    // Continue searching after the text found
                                    lengthConsumed = end;
                                }
                                // Reset the size. The next size will be medium even if the next span
                                // tag defines another size
                                sizes = Sizes.M;
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // On an error in the parsing just abort and don't apply any wrappers
        } catch (IOException e) {
            // On an error in the parsing just abort and don't apply any wrappers
        }
    }

    @Override
    public CharacterStyle getStyle() {
        return getSpan();
    }

    @Override
    public SpanWrapper createDefault(Context context) {
        return new SizeSpanWrapper(context, Sizes.M);
    }

    public SpanWrapper findWrapper(Context context, Editable editable, int selectionStart, int
            selectionEnd) {

        if (selectionStart > 0 && selectionStart == selectionEnd) {
            // If the start equals the end, we only have a cursor, so we decrement the start
            // by one to take the character before the cursor into effect
            selectionStart--;
        }
        /*
         * We get all the spans of the current range and check for their class types. If we find a
         * match to the class type then we know that the span exist and we can check the value of
         * the styled span and use that to know which wrapper we should use.
         */
        CharacterStyle[] sizeSpans = editable.getSpans(selectionStart, selectionEnd,
                getSpan().getClass());
        // As with colour, there is no coverage or flag check, and the last span returned decides.
        return sizeSpans != null && sizeSpans.length > 0
                ? fromStyle(context, sizeSpans[sizeSpans.length - 1])
                : createDefault(context);
    }

    @Override
    public SpanWrapper fromStyle(Context context, CharacterStyle style) {
        // Throws ClassCastException for anything but an AbsoluteSizeSpan. S is tested before L, so
        // equal pixel values resolve to S.
        final AbsoluteSizeSpan absoluteSize = (AbsoluteSizeSpan) style;

        // Check if the span corresponds to any of the sizes below. Unknown sizes fall back
        // to medium.
        if (absoluteSize.getSize() == context.getResources()
                .getDimensionPixelSize(Sizes.S.getDimenRes())) {
            return new SizeSpanWrapper(context, Sizes.S);
        } else if (absoluteSize.getSize() == context.getResources()
                .getDimensionPixelSize(Sizes.L.getDimenRes())) {
            return new SizeSpanWrapper(context, Sizes.L);
        } else {
            return new SizeSpanWrapper(context, Sizes.M);
        }
    }

    /**
     * Builds a new wrapper; the receiver's own size is ignored.
     */
    public SpanWrapper withSize(Context context, Sizes sizes) {
        return new SizeSpanWrapper(context, sizes);
    }

    @Override
    public boolean matches(SpanWrapper wrapper) {
        // Compares enum constants rather than pixel sizes.
        return wrapper instanceof SizeSpanWrapper && ((SizeSpanWrapper) wrapper).getSizes() ==
                getSizes();
    }

    @Override
    public boolean isDefault() {
        return medium;
    }

    public Sizes getSizes() {
        return sizes;
    }

    public AbsoluteSizeSpan getSpan() {
        return span;
    }

    @Override
    public String toString() {
        return getSizes().name();
    }

    /*
     * The sizes enum is used to make it easier to work with the different sizes available. It takes
     * a resource which is the resource id of the dimension and an integer resource for the size in
     * html.
     */
    public static enum Sizes {

        /**
         * Each size pairs a dimension resource for the span with an integer resource for the px
         * value in the HTML style string.
         */
        S(R.dimen.semc_compose_mail_text_size_small, R.integer.rte_html_text_size_small),
        M(R.dimen.semc_compose_mail_text_size, R.integer.rte_html_text_size_medium),
        L(R.dimen.semc_compose_mail_text_size_large, R.integer.rte_html_text_size_large);

        private int size;
        private int htmlSize;

        Sizes(int size, int htmlSize) {
            this.size = size;
            this.htmlSize = htmlSize;
        }

        public int getDimenRes() {
            return size;
        }

        public int getHtmlSizeRes() {
            return htmlSize;
        }
    }
}
