package com.velnenor.emailcommon.internet;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.mail.Part;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HeaderUtils;

import org.apache.commons.io.IOUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Writes a message of the provider (its row, body and attachments) as an RFC 822 MIME message,
 * for sending and for S/MIME, and reads the text of a stored body.
 *
 * The body is written as text/plain, or as multipart/alternative with text/html beside it, in
 * quoted-printable UTF-8; attachments make it multipart/mixed, each one in base64.
 */
public class Rfc822Output {
    private static final String CRLF = "\r\n";
    /** Message flag bits that tell which texts of a stored MIME body may be shown. */
    private static final int FLAG_TEXT_OK = 1;
    private static final int FLAG_HTML_OK = 2;

    /**
     * Writes the Content-Type and body of a message in a form of its own, such as signed or
     * encrypted S/MIME, in place of the plain MIME body.
     */
    public interface ExtendedWriter {
        /**
         * @param boundary a fresh boundary the writer may use
         * @param writeIndentationWhenAppropriate whether the body is written as plain text only,
         *     the quoted text of a reply indented with "> "
         * @param bodyParts the text and the HTML of the body (see getBodyParts)
         * @return true when it wrote the body; false leaves the plain body to be written
         */
        boolean write(EmailContent.Message message, String boundary, Writer writer,
                boolean writeIndentationWhenAppropriate, List<EmailContent.Attachment> attachments,
                String[] bodyParts, Account account) throws MessagingException;
    }

    /**
     * Writes the message to the stream.
     *
     * @param plainTextOnly writes the body as text/plain only, a reply quoted with "> "
     * @param sendBcc whether the Bcc header is written
     * @param attachments the attachments to write; null loads those of the message
     * @param extendedWriter writes the body in a form of its own, or null
     */
    public static void writeTo(Context context, EmailContent.Message message, OutputStream out,
            boolean plainTextOnly, boolean sendBcc, List<EmailContent.Attachment> attachments,
            ExtendedWriter extendedWriter) throws IOException, MessagingException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8),
                1024);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        writeHeader(writer, "Date", format.format(new Date(message.timeStamp)));
        writeHeader(writer, "Subject", message.subject == null ? null
                : message.subject.replaceAll("\r\n|[\r\n]", " "));
        if (TextUtils.isEmpty(message.messageId)) {
            // Kept with the message, so each copy written of it (sent, filed in Sent) is the same
            message.messageId = MimeMessage.generateMessageId();
            ContentValues values = new ContentValues();
            values.put("messageId", message.messageId);
            EmailContent.update(context, EmailContent.Message.CONTENT_URI, message.id, values);
        }
        writeHeader(writer, "Message-ID", message.messageId);
        writeAddressHeader(writer, "From", message.from);
        writeAddressHeader(writer, "To", message.to);
        writeAddressHeader(writer, "Cc", message.cc);
        if (sendBcc) {
            writeAddressHeader(writer, "Bcc", message.bccList);
        }
        writeAddressHeader(writer, "Reply-To", message.replyTo);
        MimeHeader stored = HeaderUtils.loadHeaders(context, message.id);
        for (String name : HeaderUtils.REFERENCE_HEADER_NAMES) {
            writeHeader(writer, name, stored.getFirstHeader(name));
        }
        writeHeader(writer, "MIME-Version", "1.0");

        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, message.id);
        String[] bodyParts = getBodyParts(body, message.flags, plainTextOnly);
        if (attachments == null) {
            EmailContent.Attachment[] rows =
                    EmailContent.Attachment.restoreAttachmentsWithMessageId(context, message.id);
            attachments = rows == null ? new ArrayList<EmailContent.Attachment>()
                    : Arrays.asList(rows);
        }
        boolean written = false;
        if (extendedWriter != null) {
            Account account = Account.restoreAccountWithId(context, message.accountKey);
            written = extendedWriter.write(message, newBoundary(), writer, plainTextOnly,
                    attachments, bodyParts, account);
        }
        if (!written) {
            writeBody(attachments, writer, bodyParts, context, null, true, plainTextOnly);
        }
        writer.flush();
    }

    /**
     * Writes the body entity, its Content-Type and other fields, a blank line and the content.
     *
     * @param bodyParts the text and the HTML, either may be null (see getBodyParts)
     * @param msgFile when not null, the entity is written to this file as well
     * @param writeToWriter whether the entity goes to the writer; when false only to the file
     * @param plainTextOnly leaves the HTML out
     */
    public static void writeBody(List<EmailContent.Attachment> attachments, Writer writer,
            String[] bodyParts, Context context, File msgFile, boolean writeToWriter,
            boolean plainTextOnly) throws IOException, MessagingException {
        Writer fileWriter = null;
        try {
            if (msgFile != null) {
                fileWriter = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(msgFile), StandardCharsets.UTF_8));
            }
            Writer out = tee(writeToWriter ? writer : null, fileWriter);
            String text = bodyParts[0];
            String html = plainTextOnly ? null : bodyParts[1];
            if (attachments == null || attachments.isEmpty()) {
                writeTextEntity(out, text, html);
            } else {
                String boundary = newBoundary();
                writeHeader(out, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
                out.write(CRLF);
                writeBoundary(out, boundary, false);
                writeTextEntity(out, text, html);
                for (EmailContent.Attachment attachment : attachments) {
                    out.write(CRLF);
                    writeBoundary(out, boundary, false);
                    writeAttachment(context, out, attachment);
                }
                out.write(CRLF);
                writeBoundary(out, boundary, true);
            }
            out.flush();
        } finally {
            IOUtils.closeQuietly(fileWriter);
        }
    }

    /** Text and HTML as multipart/alternative when both are there, else the one there is. */
    private static void writeTextEntity(Writer out, String text, String html) throws IOException {
        if (text != null && html != null) {
            String boundary = newBoundary();
            writeHeader(out, "Content-Type",
                    "multipart/alternative; boundary=\"" + boundary + "\"");
            out.write(CRLF);
            writeBoundary(out, boundary, false);
            writeTextPart(out, "text/plain", text);
            out.write(CRLF);
            writeBoundary(out, boundary, false);
            writeTextPart(out, "text/html", html);
            out.write(CRLF);
            writeBoundary(out, boundary, true);
        } else if (html != null) {
            writeTextPart(out, "text/html", html);
        } else {
            writeTextPart(out, "text/plain", text == null ? "" : text);
        }
    }

    private static void writeTextPart(Writer out, String mimeType, String text) throws IOException {
        writeHeader(out, "Content-Type", mimeType + "; charset=utf-8");
        writeHeader(out, "Content-Transfer-Encoding", "quoted-printable");
        out.write(CRLF);
        out.write(MimeUtility.encodeQuotedPrintable(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** One attachment in base64, read from its content URI or from the bytes of its row. */
    private static void writeAttachment(Context context, Writer out,
            EmailContent.Attachment attachment) throws IOException, MessagingException {
        String name = attachment.fileName == null ? "" : attachment.fileName;
        String quotedName = "\"" + (MimeUtility.isAscii(name) ? name.replace("\"", "\\\"")
                : MimeUtility.encodeWords(name)) + "\"";
        String mimeType = TextUtils.isEmpty(attachment.mimeType) ? "application/octet-stream"
                : attachment.mimeType;
        writeHeader(out, "Content-Type", mimeType + ";\r\n name=" + quotedName);
        writeHeader(out, "Content-Transfer-Encoding", "base64");
        boolean inline = attachment.isInline();
        writeHeader(out, "Content-Disposition", (inline ? "inline" : "attachment")
                + ";\r\n filename=" + quotedName + ";\r\n size=" + attachment.size);
        if (inline) {
            writeHeader(out, "Content-ID", "<" + attachment.contentId + ">");
        }
        out.write(CRLF);
        InputStream in = null;
        try {
            String uri = attachment.getContentUri();
            if (attachment.contentBytes != null) {
                in = new ByteArrayInputStream(attachment.contentBytes);
            } else if (uri != null) {
                in = context.getContentResolver().openInputStream(Uri.parse(uri));
            }
            if (in == null) {
                throw new FileNotFoundException("No content for attachment " + name);
            }
            out.write(MimeUtility.encodeBase64Lines(IOUtils.toByteArray(in)));
        } catch (FileNotFoundException | SecurityException e) {
            throw new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND_ON_CLIENT,
                    e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Writes a header field, folded, its value in encoded words if it is not US-ASCII. An empty
     * value writes nothing.
     */
    public static void writeHeader(Writer writer, String name, String value) throws IOException {
        if (!TextUtils.isEmpty(value)) {
            writer.write(name);
            writer.write(": ");
            writer.write(value.contains(CRLF) ? value
                    : MimeUtility.foldAndEncode(value, name.length() + 2));
            writer.write(CRLF);
        }
    }

    /** Writes an address field from a packed list, only the names encoded. */
    private static void writeAddressHeader(Writer writer, String name, String packedList)
            throws IOException {
        String value = Address.toHeader(Address.unpack(packedList));
        if (value != null) {
            writer.write(name + ": " + MimeUtility.fold(value, name.length() + 2) + CRLF);
        }
    }

    /** Writes a boundary line, "--boundary", or "--boundary--" when it ends the multipart. */
    public static void writeBoundary(Writer writer, String boundary, boolean end)
            throws IOException {
        writer.write("--");
        writer.write(boundary);
        if (end) {
            writer.write("--");
        }
        writer.write(CRLF);
    }

    /** The To, Cc and Bcc recipients of the message, such as those to encrypt it for. */
    public static Address[] getRecipients(EmailContent.Message message) {
        ArrayList<Address> recipients = new ArrayList<Address>();
        for (String list : new String[] {message.to, message.cc, message.bccList}) {
            recipients.addAll(Arrays.asList(Address.unpack(list)));
        }
        return recipients.toArray(new Address[recipients.size()]);
    }

    /**
     * The text and the HTML of a body: {text, html}, either may be null.
     *
     * A body stored as MIME (mimeContent, or else mimeData) is parsed, and its text parts are
     * taken as the message flags allow (FLAG_TEXT_OK, FLAG_HTML_OK). A body written on this
     * device joins the user's text, the intro line and the quoted text of a reply; with
     * plainTextOnly no HTML is given and the quoted text is indented with "> ".
     */
    public static String[] getBodyParts(EmailContent.Body body, int flags, boolean plainTextOnly) {
        String[] parts = new String[2];
        if (body == null) {
            return parts;
        }
        String mime = !TextUtils.isEmpty(body.mimeContent) ? body.mimeContent : body.mimeData;
        if (!TextUtils.isEmpty(mime)) {
            try {
                MimeMessage message = new MimeMessage(
                        new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)));
                ArrayList<Part> viewables = new ArrayList<Part>();
                MimeUtility.collectParts(message, viewables, new ArrayList<Part>(),
                        (flags & FLAG_HTML_OK) != 0 && !plainTextOnly);
                for (Part part : viewables) {
                    int index = part.hasMimeType("text/html") ? 1 : 0;
                    if (index == 0 && (flags & FLAG_TEXT_OK) == 0) {
                        continue;
                    }
                    String text = MimeUtility.getTextFromPart(part);
                    if (text != null) {
                        parts[index] = parts[index] == null ? text : parts[index] + "\n" + text;
                    }
                }
            } catch (IOException | MessagingException e) {
                // Unreadable MIME gives no text
            }
            return parts;
        }
        String reply = body.textReply;
        if (plainTextOnly && reply != null) {
            reply = "> " + reply.replace("\r\n", "\n").replace("\n", "\n> ");
        }
        parts[0] = join(join(body.textContent, body.introText), reply);
        if (!plainTextOnly && (body.htmlContent != null || body.htmlReply != null)) {
            String html = body.htmlContent != null ? body.htmlContent
                    : textToHtml(body.textContent);
            parts[1] = join(join(html, textToHtml(body.introText)),
                    body.htmlReply != null ? body.htmlReply : textToHtml(body.textReply));
        }
        return parts;
    }

    private static String join(String a, String b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a + "\n" + b;
    }

    private static String textToHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    private static String newBoundary() {
        return "_velnenor_" + UUID.randomUUID().toString().replace("-", "");
    }

    /** A writer to both targets, either of which may be null. */
    private static Writer tee(final Writer a, final Writer b) {
        return new Writer() {
            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                if (a != null) {
                    a.write(cbuf, off, len);
                }
                if (b != null) {
                    b.write(cbuf, off, len);
                }
            }

            @Override
            public void flush() throws IOException {
                if (a != null) {
                    a.flush();
                }
                if (b != null) {
                    b.flush();
                }
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
    }
}
