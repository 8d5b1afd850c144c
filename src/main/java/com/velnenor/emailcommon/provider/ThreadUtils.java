package com.velnenor.emailcommon.provider;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.emailcommon.mail.Message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadUtils {
    /**
     * The reluctant quantifiers stop at the first '>', so "<a@b> <c@d>" yields "<a@b>". Because
     * '.' does not match a newline, a match never spans two lines.
     */
    static final Pattern messageIdPattern = Pattern.compile("<.*?@.*?>");

    /**
     * Gets the ThreadId of the message based on the message headers like References, In-Reply-To
     *
     * @param context the context to use
     * @param message the message for which we want the threadId
     * @return a unique string identifying the thread this message belongs to or null if it can't
     *     be found
     */
    public static String getThreadId(Context context, Message message) {

        String references = getHeader(message, "References");
        String inReplyTo = getHeader(message, "In-Reply-To");
        String messageId = getHeader(message, "Message-ID");

        // The headers are joined by newlines and the first bracketed id wins. References therefore
        // takes priority over In-Reply-To, which takes priority over Message-ID.
        String threadId = extractMessageId(references + "\n" + inReplyTo + "\n" + messageId);
        if (!TextUtils.isEmpty(threadId)) {
            return threadId;
        }
        // Falls back to the raw Message-ID when it has no <...@...> form.
        if (!TextUtils.isEmpty(messageId)) {
            return messageId;
        }

        return null;
    }

    /**
     * A non-empty threadId is kept as given. Otherwise one is derived from the headers, or a local
     * one is generated.
     */
    public static String getThreadIdOrDefault(Context context, String threadId, Message message) {
        if (TextUtils.isEmpty(threadId)) {
            return getThreadIdOrLocal(context,message);
        } else {
            return threadId;
        }
    }

    /**
     * Returns "" when the header is absent or reading it throws, never null, so the joined text
     * above never contains "null". Only the first value of a repeated header is used.
     */
    private static String getHeader(Message message, String headerName) {
        String res = "";
        try {
            String[] headers = message.getHeader(headerName);
            if (headers != null) {
                res = headers[0];
            }
        } catch (Exception e) {
            // swallow
        }
        return res;
    }

    /**
     * Generates a local thread ID, used when there is no other thread ID available
     *
     * @param object any object to use in the generation
     * @return a local thread ID in string form
     */
    public static String generateLocalThreadId(Object object) {
        // %h prints each value's hash code in hex. The result has no '@', so extractMessageId
        // would never match it.
        return String.format("<local-%h-%h>", object.hashCode(), System.currentTimeMillis());
    }

    /**
     * Extracts the first message id it finds in a piece of text.
     *
     * @param text the text to search for the message id
     * @return the messageId (including angle brackets, as in <xyz@abc>)
     */
    private static String extractMessageId(String text) {
        Matcher matcher = messageIdPattern.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Never returns null.
     */
    public static String getThreadIdOrLocal(Context context, Message message) {
        String threadId = ThreadUtils.getThreadId(context, message);
        if (threadId == null) {
            threadId = ThreadUtils.generateLocalThreadId(message);
        }
        return threadId;
    }
}
