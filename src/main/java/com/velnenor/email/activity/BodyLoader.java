/*
 * Loads one message's body off the main thread and packages it for display. It first tries the
 * parts parsed from the stored MIME content; if that yields neither HTML nor text, it falls back
 * to the separately stored HTML, then to the stored plain text. The body goes into a
 * BodyLoaderResult together with the image-loading preference, the largest image width attribute
 * found in the HTML, and the attachment count. The last result is kept in a field. A new load that
 * produces an equal result returns the earlier instance instead. releaseResources hands each
 * result to the onBodyLoaded hook for subclasses.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Preferences;
import com.velnenor.emailcommon.internet.Rfc822Output;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.mail.log.Elog;
import com.velnenor.mail.ui.MailAsyncTaskLoader;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class BodyLoader extends MailAsyncTaskLoader {

    /**
     * Row id of the message whose body, flags and attachments are read on every load.
     */
    private final long messageId;
    /**
     * Result of the previous loadBody call, used to decide whether a new load changed anything.
     */
    private BodyLoaderResult result;

    /**
     * @param context the context
     */
    public BodyLoader(@NonNull final Context context, final long messageId) {
        super(context);
        this.messageId = messageId;
    }

    /**
     * Returns the largest number found in quoted width attributes as a float, or 0 when html is
     * null, loadImages is false or nothing matches. For example, width="120" and width='640' give
     * 640.0.
     */
    private float getMaxImageWidth(final String html, final boolean loadImages) {
        float maxImageWidth = 0;

        if (html != null) {
            if (loadImages) {
                // The digits may be empty, as in width="", in which case the inner digit search
                // finds nothing and the match is skipped; a value such as width="50%" does not
                // match at all.
                Pattern widthAttribute = Pattern.compile("width=[\"']\\d*?[\"']");
                Pattern widthNumber = Pattern.compile("\\d+");
                Matcher matcher = widthAttribute.matcher(html);

                while (matcher.find()) {
                    Matcher widthNumberMatcher = widthNumber.matcher(matcher.group(0));
                    if (widthNumberMatcher.find()) {
                        // A digit run too large for an int is skipped.
                        float width;
                        try {
                            width = Integer.parseInt(widthNumberMatcher.group(0));
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        if (width > maxImageWidth) {
                            maxImageWidth = width;
                        }
                    }
                }
            }
        }

        return maxImageWidth;
    }

    /**
     * Hook for subclasses that receives a body loader result.
     * @param result the result
     */
    protected void onBodyLoaded(final BodyLoaderResult result) {

    }

    @Override
    @Nullable
    public Object loadInBackground() {
        return loadBody();
    }

    /**
     * The data is cast without a check, so a null result from a failed load reaches onBodyLoaded
     * as null.
     */
    @Override
    protected void releaseResources(final Object data) {
        onBodyLoaded((BodyLoaderResult) data);
    }

    @Nullable
    public BodyLoaderResult loadBody() {
        final Context context = getContext();
        // Queried outside the try block, so a RuntimeException here propagates instead of turning
        // into a null result.
        final int attachmentCount = EmailContent.Attachment.getAttachmentCount(context, messageId);
        final BodyLoaderResult prevResult = result;
        try {
            String bodyHtml = null;
            String bodyText = null;

            EmailContent.Message message = EmailContent.Message.load(context, messageId);
            int mimeFlag = 0;
            boolean htmlOk = false;
            boolean textOk = false;
            if (message != null) {
                // Bit value 1 sets textOk and bit value 2 sets htmlOk; the MIME parts are only
                // parsed when at least one is set.
                textOk = (message.flags & 1) != 0;
                htmlOk = (message.flags & 2) != 0;
                mimeFlag = message.flags;
            }
            boolean mimeOk = false;
            if (textOk || htmlOk) {
                EmailContent.Body body = EmailContent.Body.load(context, messageId);
                if (body != null &&
                        (!TextUtils.isEmpty(body.mimeContent) || !TextUtils.isEmpty(body.mimeData))) {
                    // Index 0 is used as the text part and index 1 as the HTML part. When HTML is
                    // present the text is dropped, so at most one of the two is non-null.
                    String[] contents = Rfc822Output.getBodyParts(body, mimeFlag, false);
                    bodyHtml = contents[1];
                    if (bodyHtml != null) {
                        bodyHtml = Utilities.injectWebViewMetaData(context, bodyHtml);
                        bodyText = null;
                    } else {
                        bodyText = contents[0];
                    }
                    // Stays false when both parts came back null, which sends the load to the
                    // stored-body fallback below.
                    mimeOk = (bodyHtml != null || bodyText != null);
                }
            }
            if (!mimeOk) {
                // MIME content not available, fall back to the stored HTML or text
                bodyHtml = EmailContent.Body.loadHtml(context, messageId);
                if (bodyHtml != null) {
                    bodyHtml = Utilities.injectWebViewMetaData(context, bodyHtml);
                } else {
                    bodyText = EmailContent.Body.loadText(context, messageId);
                }
            }
            Preferences preferences = Preferences.getInstance(context);
            boolean loadImages = preferences.shouldLoadImages();
            // The width is stored as text from a float, so 640 becomes "640.0" and no match
            // becomes "0.0".
            result = new BodyLoaderResult(
                    bodyText, bodyHtml, String.valueOf(getMaxImageWidth(bodyHtml, loadImages)), loadImages, attachmentCount);
        } catch (RuntimeException re) {
            Elog.logException(MessageViewFragmentBase.class, "Exception while loading message body", re);
            result = null;
        }

        // Objects.equals treats two nulls as equal. An unchanged body therefore hands back the
        // same instance as before.
        if (Objects.equals(result, prevResult)) {
            result = prevResult;
        }
        return result;
    }

    /**
     * The result bundle from {@link com.velnenor.email.activity.BodyLoader}
     */
    public class BodyLoaderResult {

        public String text;

        public String html;

        public String maxImageWidth;

        public boolean loadImages;

        public int attachmentCount;

        /**
         * @param text the message body text
         * @param html the message body HTML
         * @param maxImageWidth the maximum image width
         * @param loadImages whether images should be loaded
         * @param attachmentCount the number of attachments
         */
        public BodyLoaderResult(final String text, final String html, final String maxImageWidth,
                final boolean loadImages, final int attachmentCount) {
            this.text = text;
            this.html = html;
            this.maxImageWidth = maxImageWidth;
            this.loadImages = loadImages;
            this.attachmentCount = attachmentCount;
        }

        /**
         * Two results are equal only when all five fields match, with a null field equal only to
         * another null.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final BodyLoaderResult that = (BodyLoaderResult) o;

            return loadImages == that.loadImages && attachmentCount == that.attachmentCount
                    && !(text != null ? !text.equals(that.text) : that.text != null)
                    && !(html != null ? !html.equals(that.html) : that.html != null)
                    && !(maxImageWidth != null ? !maxImageWidth.equals(that.maxImageWidth)
                    : that.maxImageWidth != null);
        }

        /**
         * Combines the same five fields as equals, so equal results always share a hash code.
         */
        @Override
        public int hashCode() {
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + (html != null ? html.hashCode() : 0);
            result = 31 * result + (maxImageWidth != null ? maxImageWidth.hashCode() : 0);
            result = 31 * result + (loadImages ? 1 : 0);
            result = 31 * result + attachmentCount;
            return result;
        }
    }

}
