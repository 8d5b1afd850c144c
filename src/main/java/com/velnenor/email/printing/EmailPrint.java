/*
 * Turns an email body into a print job: print optionally puts To, From, Subject and Time rows in
 * front of the html, wraps it for right-to-left locales, and hands it to printHtml. printHtml
 * loads the html into an off-screen WebView. It starts the PrintManager job only from
 * onPageFinished, because the print adapter renders what the WebView has loaded. A static field
 * keeps that WebView reachable between the load call and the callback.
 */
package com.velnenor.email.printing;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.Utility;

/**
 * Utility class to launch print for an email.
 */
public class EmailPrint {
    /**
     * The title names both the print job and the document. A null message or an empty subject
     * falls back to the empty-message resource string after the same prefix.
     */
    private static String buildTitle(Context context, EmailContent.Message msg) {
        if (msg != null && !TextUtils.isEmpty(msg.subject)) {
            return "Email - " + msg.subject;
        }
        return "Email - " + context.getResources().getString(R.string.message_is_empty_description);
    }

    public static void print(Context context, String html, EmailContent.Message msg) {
        // A null body becomes an empty string so the builder and the WebView always get a string.
        // With a null message the body is printed with no header rows.
        if (html == null) {
            html = "";
        }
        if (msg != null) {
            // Prepend the header rows (to, from, subject, time) to the body html
            html = new PrintTemplateHtml.Builder(context)
                    .appendTo(msg.to)
                    .appendFrom(msg.from)
                    .appendSubject(msg.subject)
                    .appendTime(msg.timeStamp)
                    .appendNote(html)
                    .build()
            .wrapForLocale();
        }
        // This returns before anything is printed; the job starts later from the page-load
        // callback.
        printHtml(context, html, msg);
    }

    /** Held until its page has loaded, so it is not collected before it can print. */
    private static WebView sLoadingWebView;

    /**
     * Prints the html to a PrintManager
     *
     * @param context The calling context.
     * @param html The html to be printed.
     * @param msg The msg to get meta data.
     */
    private static void printHtml(Context context, String html, EmailContent.Message msg) {
        WebView webView = new WebView(context);
        // Network loads are blocked, so the page renders only the inline html and fetches no
        // remote images or other resources.
        webView.getSettings().setBlockNetworkLoads(true);
        final String title = buildTitle(context, msg);
        final PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The static reference is cleared only when it still points to this view, so the
                // pending WebView of a later print is not released early.
                if (view == sLoadingWebView) {
                    sLoadingWebView = null;
                }
                PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(title);
                printManager.print(title, printAdapter, new PrintAttributes.Builder().build());
            }
        });
        // Stored before the load starts, so the WebView stays referenced until onPageFinished runs
        // and clears it.
        sLoadingWebView = webView;
        webView.loadDataWithBaseURL("http://", html, "text/html", "utf-8", null);
    }

    /**
     * Helper HTML template class to encode print html. This is a wrapper for the
     * html string scoping.
     */
    private static class PrintTemplateHtml {
        private final String html;

        private PrintTemplateHtml(String html) {
            this.html = html;
        }

        /**
         * Returns the html unchanged unless UiUtilities reports a right-to-left locale. In that
         * case the headers and body together sit in one paragraph with dir=rtl.
         */
        private String wrapForLocale() {
            if (UiUtilities.isRtlLocale()) {
                return "<p dir=\"rtl\">" + html + "</p>";
            }
            return html;
        }

        /**
         * Rows go into one StringBuilder in call order, so the chain in print fixes the order To,
         * From, Subject, Time, then the body. build adds a closing <br>.
         */
        private static class Builder {
            private final Context context;
            private final StringBuilder content = new StringBuilder();

            public Builder(Context context) {
                this.context = context;
            }

            /**
             * Each row is the bold label resource, a space, the value and a line break. A subject
             * of Hi gives <font size=-2><b>label</b> Hi</font><br>. A null value prints an empty
             * row, not the word null.
             */
            private String formatRow(int headerStringRes, String value) {
                return String.format("<font size=-2><b>%s</b> %s</font>%s",
                        context.getString(headerStringRes), value == null ? "" : value, "<br>");
            }

            /**
             * A null list gives an empty string. Otherwise the list is put into display form and
             * html-escaped, so a < in a name does not become markup.
             */
            private String encodeAddress(String addressList) {
                String content = "";
                if (addressList != null) {
                    content = TextUtils.htmlEncode(Address.toDisplayString(addressList));
                }
                return content;
            }

            public Builder appendTime(long timestamp) {
                String time = Utility.formatDateTime(context, timestamp, true);
                content.append(formatRow(R.string.message_view_time_label, time));
                return this;
            }

            public Builder appendSubject(String subject) {
                content.append(formatRow(R.string.message_view_subject_label,
                        subject == null ? null : TextUtils.htmlEncode(subject)));
                return this;
            }

            public PrintTemplateHtml build() {
                content.append("<br>");
                return new PrintTemplateHtml(content.toString());
            }

            public Builder appendFrom(String from) {
                content.append(formatRow(R.string.message_view_from_label, encodeAddress(from)));
                return this;
            }

            public Builder appendTo(String to) {
                content.append(formatRow(R.string.message_view_to_label, encodeAddress(to)));
                return this;
            }

            /**
             * Unlike the header values, the note is inserted without escaping, since print passes
             * the message body html here. It follows the last row's break in a smaller font.
             */
            public Builder appendNote(String note) {
                content.append("<br>" + String.format("<font size=-1>%s</font>", note));
                return this;
            }
        }
    }
}
