/*
 * Checks TextUtilities' conversions: plain text escaped into HTML with line breaks, removal of
 * script and iframe elements, snippets built from visible text with whitespace collapsed and
 * length capped, case-insensitive highlight spans, and string comparison that accepts null.
 */
package com.velnenor.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The text rules that Exchange body storage (EasItemOperations), message snippets and the
 * highlighted search results rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class TextUtilitiesRulesTest {

    @Test
    public void plainTextBodyBecomesEscapedHtmlWithLineBreaks() {
        // "\r\n" and a bare "\n" each become a single <br>, and <, >, & and the double quote are
        // escaped.
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot;<br>line2<br>line3",
                TextUtilities.convertTextToHtml("a <b> & \"c\"\r\nline2\nline3"));
    }

    @Test
    public void cleanHtmlDropsScriptsButKeepsContent() {
        assertEquals("<p>hi</p><b>there</b>", TextUtilities.cleanHtml(
                "<p>hi</p><script type=\"x\">alert(1)</script><b>there</b>"
                        + "<iframe src=\"http://x\"></iframe>"));
    }

    @Test
    public void snippetsShowOnlyVisibleTextCollapsedAndCapped() {
        // Title and style text are left out, &amp; becomes &, and both the newline with its
        // following space and the paragraph break collapse to one space.
        assertEquals("Hello & welcome to the list", TextUtilities.snippetFromHtml(
                "<html><head><title>T</title><style>p{color:red}</style></head>"
                        + "<body><p>Hello &amp;\n welcome</p><p>to the list</p></body></html>"));
        assertEquals("one two three", TextUtilities.snippetFromText("  one\n\ttwo   three\r\n"));
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append('x');
        }
        // 300 characters exceed the cap, so the snippet is cut to exactly MAX_SNIPPET_LENGTH.
        assertEquals(TextUtilities.MAX_SNIPPET_LENGTH,
                TextUtilities.makeSnippet(longText.toString()).length());
        assertNull(TextUtilities.snippetFromText(null));
    }

    @Test
    public void highlightMarksEveryOccurrenceIgnoringCase() {
        Spanned subject = (Spanned) TextUtilities.highlightText("Re: Budget and budget", "BUDGET",
                0xff00ff00);
        ForegroundColorSpan[] spans = subject.getSpans(0, subject.length(),
                ForegroundColorSpan.class);
        // "Budget" starts at 4, after "Re: ", and ends at 10; the lowercase "budget" at 15 gives
        // the second span.
        assertEquals(2, spans.length);
        assertEquals(4, subject.getSpanStart(spans[0]));
        assertEquals(10, subject.getSpanEnd(spans[0]));
        assertEquals(0xff00ff00, spans[0].getForegroundColor());

        // Spaces around and between the terms are ignored, leaving the two terms "anna" and "bob",
        // each marked once.
        Spanned to = (Spanned) TextUtilities.highlightTermsInText("anna@a.com, bob@b.com",
                " anna  bob ", 0xffffff00);
        assertEquals(2, to.getSpans(0, to.length(), BackgroundColorSpan.class).length);
    }

    @Test
    public void policyKeyComparisonTreatsNullAsValue() {
        assertTrue(TextUtilities.stringOrNullEquals(null, null));
        assertFalse(TextUtilities.stringOrNullEquals(null, "1"));
        assertFalse(TextUtilities.stringOrNullEquals("1", null));
        assertTrue(TextUtilities.stringOrNullEquals("1", "1"));
    }
}
