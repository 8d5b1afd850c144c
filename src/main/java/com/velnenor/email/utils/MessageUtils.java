package com.velnenor.email.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.emailcommon.internet.MimeHeader;
import com.velnenor.emailcommon.internet.MimeMessage;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HeaderNames;
import com.velnenor.emailcommon.provider.HeaderUtils;
import com.velnenor.emailcommon.utility.TextUtilities;
import com.velnenor.mail.log.Elog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Util methods for reading/writing messages
 */
public class MessageUtils {

    /**
     * Util method to get the message size.
     *
     * @param message the message instance to check for the size.
     * @param attachments the attachments associated with the message.
     * @return the message size including the attachments
     */
    public static long getMessageSize(EmailContent.Message message, List<EmailContent.Attachment> attachments) {
        // Sizes are summed from string lengths in UTF-16 chars, not encoded bytes, plus the
        // attachment sizes. A null message counts as 0, and null attachments add nothing.
        long totalSize = 0;
        if (message != null) {
            if (!TextUtils.isEmpty(message.text)) {
                totalSize += message.text.length();
            }
            if (!TextUtils.isEmpty(message.html)) {
                totalSize += message.html.length();
            }
            if (!TextUtils.isEmpty(message.textReply)) {
                totalSize += message.textReply.length();
            }
            if (!TextUtils.isEmpty(message.htmlReply)) {
                totalSize += message.htmlReply.length();
            }
            if (!TextUtils.isEmpty(message.introText)) {
                totalSize += message.introText.length();
            }
        }

        if (attachments != null) {
            for( EmailContent.Attachment att : attachments ) {
                totalSize += att.size;
            }
        }
        return totalSize;
    }

    /**
     * Get the sender avatar image
     *
     * @param context the context in which the method is called.
     * @param message the message containing the sender details.
     * @return the bitmap containing the picture.
     */
    public static Bitmap getSenderImage(Context context, EmailContent.Message message) {

        // Only the first sender is used for the avatar.
        Address address = Address.unpackFirst(message.from);

        if (address == null) {
            return null;
        }

        String email = address.getAddress();
        if (TextUtils.isEmpty(email)) {
            return null;
        }

        long contactId = Utilities.getContactIdForEmail(context, email);

        LettersImageUtil imageUtil = LettersImageUtil.getInstance(context);
        String displayName = message.displayName;

        Bitmap bitmap;
        // A value of -1 means no contact matched. A contact photo takes precedence, and the letter
        // badge is used only when none is found.
        if (contactId != -1) {
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    "" + contactId);
            bitmap = Utilities.loadContactPhoto(context, contactUri, true);
            if (bitmap != null) {
                return bitmap;
            }
            String debugMessage = String.valueOf(contactUri);
            Elog.debug(MessageUtils.class, "no contact photo found for uri=" + debugMessage);
        }

        bitmap = imageUtil.getLetterBitmap(displayName, email);
        return bitmap;
    }

    /**
     * Common method to load the source message from dbs.
     *
     * @param context the current application context.
     * @param messageId the source message unique code.
     * @return the message instance if any.
     */
    public static EmailContent.Message loadSourceMessage(Context context, long messageId) {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
        if (message != null) {
            // Body fields are loaded from a separate table, so html and text are empty on the
            // restored message until filled here.
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, message.id);
            if (body != null) {
                message.html = body.htmlContent;
                message.text = body.textContent;
            } else {
                Elog.warn(MessageUtils.class, "loadSourceMessage: Body is null");
                // A message without a body is treated as not found, so callers never get a message
                // missing its body text.
                message = null;
            }
        } else {
            Elog.warnFormatted(MessageUtils.class, "loadSourceMessage: Message with id %d is null", messageId);
        }
        return message;
    }

    /**
     * Creates a reply or forward message, based on original message for body and subject.
     *
     * @param context target context to fetch resources.
     * @param message The source message, which the user is replying to
     * @param account The account used to send/save.
     * @param body The replied/forwarded message body
     * @param forward The flag used to identify whether this is a forward or reply.
     */
    public static EmailContent.Message createReplyOrForward(Context context,
                                                           EmailContent.Message message,
                                                           Account account,
                                                           CharSequence body,
                                                           boolean forward) {
        EmailContent.Message newMessage = new EmailContent.Message();
        newMessage.subject = getReplySubject(context, message);
        newMessage.accountKey = account.id;
        newMessage.sourceKey = message.id;
        newMessage.messageId = MimeMessage.generateMessageId();
        // System time in milliseconds, the same unit getQuoteHeader formats with new
        // Date(timeStamp).
        newMessage.timeStamp = System.currentTimeMillis();
        newMessage.from =
                new Address(account.getEmailAddress(), account.getSenderName()).pack();
        // A reply goes back to the source sender. cc is left unset, so getDisplayNames below sees
        // only this address.
        newMessage.to = message.from;

        String signature = "";
        // A forward always uses the device signature text and skips the per-account checks below.
        if (forward) {
            signature = UiUtilities.getSignatureText(context.getResources());
        } else if (account == null || account.isSignatureDisabled()) {
            // hide signature (we don't have a valid account or it's turned off)

        } else {
            if (account.signature != null) {
                signature = account.signature;
            } else {
                signature = UiUtilities.getSignatureForDevice(context);
            }
        }
        // The blank-line separator is added even when signature is empty.
        String text = body + "\n\n" + signature;

        newMessage.text = text;
        String plainBody = message.text;
        // The quoted part is kept apart from the user's own text, in textReply and htmlReply.
        newMessage.textReply = plainBody;

        newMessage.html = Utilities.wrapHtml(text, null);

        String htmlBody = message.html;
        if (htmlBody != null) {
            newMessage.htmlReply = htmlBody;
        } else {
            // With no HTML source, the plain text is wrapped so htmlReply is always filled in the
            // same way as html.
            newMessage.htmlReply = Utilities.wrapHtml(plainBody, null);
        }
        newMessage.introText = getQuoteHeader(context, message, false);

        newMessage.displayName =
                getDisplayNames(context, newMessage.to, newMessage.cc);

        newMessage.snippet = TextUtilities.makeSnippet(newMessage.text);

        // Adjust the message type flags
        newMessage.flags &= ~0x20000;
        // These flag changes are independent bit operations, so their order does not matter.
        newMessage.flags |= 0x80000000;
        newMessage.flags |= 1;

        newMessage.mFlagRead = true;

        newMessage.mFlagLoaded = 1;

        newMessage.originalSubject = message.subject;
        newMessage.threadId = message.threadId;
        newMessage.headers = getReplyHeaders(context, message);
        newMessage.threadIndex = 0;

        // Must stay last: the size counts text, html, textReply, htmlReply and introText, all of
        // which are set above.
        newMessage.messageSize = MessageUtils.getMessageSize(newMessage, null);
        return newMessage;
    }

    /**
     * The reference headers of a reply: In-Reply-To names the source's Message-ID, References
     * the source's references followed by it. None when the source has no Message-ID.
     */
    public static MimeHeader getReplyHeaders(Context context, EmailContent.Message source) {
        MimeHeader headers = new MimeHeader();
        if (!TextUtils.isEmpty(source.messageId)) {
            String references = HeaderUtils.loadHeaders(context, source.id)
                    .getFirstHeader(HeaderNames.REFERENCES);
            headers.addHeader(HeaderNames.IN_REPLY_TO, source.messageId);
            headers.addHeader(HeaderNames.REFERENCES, TextUtils.isEmpty(references)
                    ? source.messageId : references + " " + source.messageId);
        }
        return headers;
    }

    /**
     * Get the quote header including information about the original message
     * and the sender of the reply/forward message.
     *
     * @param context target context to fetch resources.
     * @param message The source message, which the user is replying to
     * @param forward The flag used to identify whether this is a forward or reply.
     * @return the quote header text.
     */
    public static String getQuoteHeader(Context context,
                                         EmailContent.Message message,
                                         boolean forward) {
        if (message == null) {
            return "";
        }
        // Used for both header kinds. In a reply it is also the fallback when the first sender
        // cannot be parsed.
        String senders = Address.toFriendlyString(message.from);
        String sentDate = SimpleDateFormat
                .getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT)
                .format(new Date(message.timeStamp));
        String quoteHeader;
        if (forward) {
            String subject;
            // Null fields are replaced with "" so the format string never prints "null".
            if (message.subject == null) {
                subject = "";
            } else {
                subject = message.subject;
            }
            String to;
            String cc;

            to = Address.toFriendlyString(message.to);
            if (to == null) {
                to = "";
            }

            cc = Address.toFriendlyString(message.cc);
            if (cc == null) {
                cc = "";
            }

            quoteHeader = context.getString(R.string.message_compose_fwd_header_fmt_, subject,
                    sentDate, senders, to, cc);
        } else {
            Address sender = Address.unpackFirst(message.from);
            quoteHeader = context.getString(R.string.message_compose_reply_header_fmt, sender != null ?
                    sender.toFriendly() : senders);
        }
        return quoteHeader;
    }

    /**
     * Get a display name for a message, based on To: & Cc: fields.
     * @param context context used to fetch string resources.
     * @param toAddresses To: field addresses
     * @param ccAddresses Cc: field addresses
     * @return display name.
     */
    public static String getDisplayNames(Context context, String toAddresses, String ccAddresses) {
        Address[] to = Address.unpack(toAddresses);
        Address[] cc = Address.unpack(ccAddresses);

        String displayName;
        int length;
        // For example, 2 To addresses and 1 Cc address give the first To address plus a count of 2
        // others. A single address is shown alone.
        length = to.length + cc.length;
        if (length == 0) {
            displayName = "";
        } else {
            Address first = null;
            if (to.length > 0) {
                first = to[0];
            } else if (cc.length > 0) {
                first = cc[0];
            }

            displayName = first != null ? first.toFriendly() : "";

            if (length > 1) {
                displayName = context.getString(R.string.message_compose_display_name,
                        displayName, length - 1);
            }
        }
        return displayName;
    }

    /**
     * This method will elevate all given views when the scroll view is not at the top of the
     * content. The positioned view is the one with higher z order than the scroll view to avoid
     * the shadow to be drawn over.
     *
     * @param context the context to resolve the current resources.
     * @param scrollView the scroll view with the scroll changed listener.
     * @param elevatedView the elevated view follows the scroll position
     * @param hideView some views to hide solving elevatedView hide.
     */
    public static void bindScrollElevation(final Context context, final View scrollView, final View elevatedView, final View hideView) {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    // Tracks the current state, so elevation and visibility change only when the
                    // view crosses between top and scrolled, not on every scroll event.
                    private boolean elevated;

                    @Override
                    public void onScrollChanged() {
                        int scrollY = scrollView.getScrollY();
                        if (scrollY == 0 && elevated) {
                            elevatedView.setElevation(0);
                            if (hideView != null) {
                                hideView.setVisibility(View.VISIBLE);
                            }
                            elevated = false;
                        } else if (scrollY != 0 && !elevated) {
                            // The elevation dimension is read on each change to scrolled, so it
                            // follows the current resources.
                            float elevation = context.getResources().getDimension(R.dimen.elevation);
                            elevatedView.setElevation(elevation);
                            if (hideView != null) {
                                hideView.setVisibility(View.INVISIBLE);
                            }
                            elevated = true;
                        }
                    }
                });
    }

    /**
     * Show a toast with the given message above a given view. The toast view is manually positioned
     * to be above the view.
     *
     * @param context the context used to call makeText.
     * @param sharedView the view used to get position and height.
     * @param message the text to display.
     */
    @SuppressLint("RtlHardcoded")
    public static void showToastAbove(Context context, View sharedView, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        int[] loc = new int[2];
        sharedView.getLocationOnScreen(loc);

        int viewHeight = sharedView.getHeight();
        int viewWidth = sharedView.getWidth();
        View toastView = toast.getView();
        // Measured unconstrained to get the toast's natural size before it is shown.
        toastView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int toastHeight = toastView.getMeasuredHeight();
        int toastWidth = toastView.getMeasuredWidth();

        // Horizontal anchor at the view's center.
        int xOffset = loc[0] + viewWidth / 2;
        int yOffset;

        // Check if we are too close to the top of the screen and need to show the toast below
        // the view
        if(loc[1] < toastHeight) {
            // Too close to the screen top: the toast is placed from the view's vertical center
            // instead. Otherwise, a view at y=500 with height 100 gives yOffset 400.
            yOffset = loc[1] + viewHeight / 2;
        } else {
            yOffset = loc[1] - viewHeight;
        }

        int gravity;
        // Both branches use LEFT|TOP. Only the offset differs: in LTR the toast's right edge lands
        // on the view's center, and in RTL its left edge does.
        if (sharedView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            gravity = Gravity.LEFT | Gravity.TOP;
        } else {
            gravity = Gravity.LEFT | Gravity.TOP;
            xOffset -= toastWidth;
        }

        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    /**
     * Check if the flag contains some of the state flags.
     *
     * @param flag the integer value to check for the state.
     * @return true if any state flag has been found.
     */
    public static boolean hasStateFlags(int flag) {
        // True if any bit of 0xc or 0x1f0 is set, which is the same as testing flag & 0x1fc.
        return (flag & 0xc) != 0
                || (flag & 0x1f0) != 0;
    }

    /**
     * Generate a subject for a reply, including "Re:" if necessary.
     *
     * @param message Source message which user has requested to reply.
     * @return New subject with prefix of "Re: ".
     */
    public static String getReplySubject(Context context,
                                          EmailContent.Message message) {
        String subject = message.subject;
        String prefix = context.getResources().getString(R.string.email_strings_compose_re_txt);
        // An empty or null subject still gets the prefix and a trailing space.
        if (TextUtils.isEmpty(subject)) {
            return prefix + " ";
        } else if (!subject.trim().toUpperCase(Locale.US)
                .startsWith(prefix.toUpperCase(Locale.US))) {
            // Newlines are replaced with spaces, so the subject stays on one line whether or not
            // the prefix is added.
            return Utilities.stripNewLines(prefix + " " + subject, " ");
        } else {
            return Utilities.stripNewLines(subject, " ");
        }
    }

}
