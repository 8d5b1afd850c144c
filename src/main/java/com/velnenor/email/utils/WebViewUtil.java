/*
 * Wraps an email's HTML so a web view can render it, with an optional dark style. The input is
 * checked for opening html, head and body tags, and any that are missing are added around the
 * content. The style block goes right after the head tag, whether it was found or added. Each
 * pattern matches the whole input, ignoring case and spanning lines, and its single group captures
 * the first opening tag, so that group's end index is the insertion point.
 */
package com.velnenor.email.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velnenor.email.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewUtil {

  private static final Pattern htmlTagPattern = Pattern.compile("(?si:.*?(<html(?:>|\\s+[^>]*>)).*)");
  private static final Pattern headTagPattern = Pattern.compile("(?si:.*?(<head(?:>|\\s+[^>]*>)).*)");
  private static final Pattern bodyTagPattern = Pattern.compile("(?si:.*?(<body(?:>|\\s+[^>]*>)).*)");

  /**
   * Build a themed html string.
   * @param context the context.
   * @param html the html to adapt
   * @param darkTheme whether to add the dark theme style
   * @return the html as a String
   */
  @SuppressLint("ResourceType")
  public static String buildThemedHtml(Context context, String html, boolean darkTheme) {
    if ((context == null) || (html == null)) {
      return "";
    }

    Resources res = context.getResources();
    // A color read as a string in the form #AARRGGBB has its RGB part at characters 3 to 8, so
    // "#FF1A2B3C" yields "#1A2B3C".
    String highlightColor = '#' + res.getString(R.color.accentDarkTheme).substring(3, 9);
    String fontColor = '#' + res.getString(R.color.textColorPrimaryDarkTheme).substring(3, 9);
    String backgroundColor = '#' + res.getString(R.color.appBackgroundDarkTheme).substring(3, 9);
    String style =
      "<style type=\"text/css\"> * { background: " + backgroundColor + "; color: " + fontColor + "; }"
        + " :link, :link * { " + " color: " + highlightColor + " !important; " + " }"
        + " :visited, :visited * { " + " color: " + highlightColor + " !important; " + " }"
        + " </style>";

    StringBuilder htmlBuilder = new StringBuilder();

    Matcher htmlTagMatch = htmlTagPattern.matcher(html);
    boolean htmlTagFound = htmlTagMatch.matches();
    boolean closeHtmlTag = false;
    // Without an html tag the whole result is wrapped, so "<p>hi</p>" becomes
    // "<html><head>style</head><body><p>hi</p></body></html>".
    if (!htmlTagFound) {
      closeHtmlTag = true;
      htmlBuilder.append("<html>");
    }

    int insertIndex;
    String htmlWithoutHead;
    Matcher headTagMatch = headTagPattern.matcher(html);
    boolean headTagFound = headTagMatch.matches();
    boolean closeHeadTag = false;
    if (headTagFound) {
      // groupCount() is 1, so this is the index just past the first opening head tag. The style
      // goes there, and everything after it, including the original closing head tag, is kept as
      // the remainder.
      insertIndex = headTagMatch.end(headTagMatch.groupCount());
      htmlBuilder.append(html.substring(0, insertIndex));
      htmlWithoutHead = html.substring(insertIndex);
    } else {
      closeHeadTag = true;
      if (htmlTagFound) {
        // Keep everything up to and including the html tag before inserting the head tag
        insertIndex = htmlTagMatch.end(htmlTagMatch.groupCount());
        htmlBuilder.append(html.substring(0, insertIndex));
        // Trimming html here stops the later body search and the appended remainder from repeating
        // the prefix already written.
        html = html.substring(insertIndex);
      }
      htmlBuilder.append("<head>");
      htmlWithoutHead = html;
    }

    if (darkTheme) {
      htmlBuilder.append(style);
    }
    // Only a head tag added here is closed; an existing one closes inside the remainder.
    if (!headTagFound) {
      htmlBuilder.append("</head>");
    }

    boolean closeBodyTag = false;
    Matcher bodyTagMatch = bodyTagPattern.matcher(htmlWithoutHead);
    boolean bodyTagFound = bodyTagMatch.matches();
    if (!bodyTagFound) {
      closeBodyTag = true;
      htmlBuilder.append("<body>");
    }
    htmlBuilder.append(htmlWithoutHead);

    if (closeBodyTag) {
      htmlBuilder.append("</body>");
    }
    if (closeHtmlTag) {
      htmlBuilder.append("</html>");
    }

    String html1 = htmlBuilder.toString();
    return TextUtils.isEmpty(html1) ? "" : html1;
  }
}
