package com.velnenor.emailcommon.utility;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text and HTML helpers for message bodies, snippets and highlighted search terms.
 */
public class TextUtilities {
    /** The longest snippet kept for a message. */
    static final int MAX_SNIPPET_LENGTH = 200;

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Pattern HTML_NON_TEXT = Pattern.compile(
            "<(head|style|script|title)\\b.*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>", Pattern.DOTALL);
    private static final Pattern HTML_ACTIVE = Pattern.compile(
            "<(script|object|embed|iframe)\\b.*?(</\\1\\s*>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static boolean stringOrNullEquals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /** Replaces runs of white space, line breaks included, by one space and trims the ends. */
    public static String cleanDisplayText(String text) {
        return text == null ? null : WHITESPACE.matcher(text).replaceAll(" ").trim();
    }

    /** Escapes the text for HTML and keeps its line breaks as br tags. */
    public static String convertTextToHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r':
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    sb.append("<br>");
                    break;
                case '\n': sb.append("<br>"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Removes the parts of HTML that would run code: script, object, embed and iframe. */
    public static String cleanHtml(String html) {
        return html == null ? null : HTML_ACTIVE.matcher(html).replaceAll("");
    }

    /** The snippet of a plain text body. */
    public static String makeSnippet(String text) {
        return snippetFromText(text);
    }

    /**
     * The snippet of a plain text body: its white space collapsed, at most
     * {@link #MAX_SNIPPET_LENGTH} characters.
     */
    public static String snippetFromText(String text) {
        if (text == null) {
            return null;
        }
        String snippet = cleanDisplayText(text);
        return snippet.length() > MAX_SNIPPET_LENGTH
                ? snippet.substring(0, MAX_SNIPPET_LENGTH) : snippet;
    }

    /** The snippet of an HTML body: its visible text, entities decoded, as for plain text. */
    public static String snippetFromHtml(String html) {
        if (html == null) {
            return null;
        }
        String text = HTML_NON_TEXT.matcher(html).replaceAll(" ");
        text = HTML_TAG.matcher(text).replaceAll(" ");
        return snippetFromText(Html.fromHtml(text.replace("\n", " "),
                Html.FROM_HTML_MODE_LEGACY).toString());
    }

    /** Colours every occurrence of the filter in the text, ignoring case. */
    public static CharSequence highlightText(String text, String filter, int color) {
        return highlight(text, new String[] {filter}, color, false);
    }

    /** Colours every occurrence of each word of the query in the text, ignoring case. */
    public static CharSequence highlightQuery(String text, String query, int color) {
        return highlight(text, splitTerms(query), color, false);
    }

    /** Marks every occurrence of each word of the query with the background colour. */
    public static CharSequence highlightTermsInText(String text, String query, int color) {
        return highlight(text, splitTerms(query), color, true);
    }

    private static String[] splitTerms(String query) {
        return query == null ? new String[0] : WHITESPACE.split(query.trim());
    }

    private static CharSequence highlight(String text, String[] terms, int color,
            boolean background) {
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.getDefault());
        for (String term : terms) {
            if (TextUtils.isEmpty(term)) {
                continue;
            }
            String lowerTerm = term.toLowerCase(Locale.getDefault());
            for (int start = lowerText.indexOf(lowerTerm); start >= 0;
                    start = lowerText.indexOf(lowerTerm, start + lowerTerm.length())) {
                CharacterStyle span = background
                        ? new BackgroundColorSpan(color) : new ForegroundColorSpan(color);
                result.setSpan(span, start, start + lowerTerm.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
