package com.velnenor.emailcommon.internet;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.Body;
import com.velnenor.emailcommon.mail.Message;
import com.velnenor.emailcommon.mail.MessagingException;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * An RFC 822 message with a MIME body, read from a stream. Multipart bodies are split into
 * their parts, nested to any depth; every other body keeps its bytes, still in their
 * transfer encoding (see MimeUtility.getTextFromPart).
 */
public class MimeMessage extends Message {
    private final MimeHeader mHeader = new MimeHeader();
    private Body mBody;

    /** Reads a whole message from the stream, which is read to its end but not closed. */
    public MimeMessage(InputStream in) throws IOException, MessagingException {
        byte[] data = IOUtils.toByteArray(in);
        mBody = parseEntity(mHeader, data, 0, data.length);
    }

    /** A new unique Message-ID, "<...@...>". */
    public static String generateMessageId() {
        return "<" + UUID.randomUUID().toString().replace("-", "") + "@email.velnenor.com>";
    }

    /**
     * Reads the header of the entity in data[start..end) into header and returns its body: a
     * MimeMultipart for a multipart with a boundary, else the raw bytes.
     */
    static Body parseEntity(MimeHeader header, byte[] data, int start, int end)
            throws MessagingException {
        int bodyStart = header.parse(data, start, end);
        String contentType = getContentType(header);
        String boundary = MimeUtility.getHeaderParameter(contentType, "boundary");
        if (boundary != null && MimeUtility.mimeTypeMatches(
                MimeUtility.getHeaderParameter(contentType, null), "multipart/*")) {
            MimeMultipart multipart = new MimeMultipart(boundary);
            multipart.parse(data, bodyStart, end);
            return multipart;
        }
        return new RawBody(Arrays.copyOfRange(data, bodyStart, end));
    }

    static String getContentType(MimeHeader header) {
        String contentType = header.getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE);
        return contentType == null ? "text/plain" : contentType;
    }

    static void writeEntity(MimeHeader header, Body body, OutputStream out)
            throws IOException, MessagingException {
        header.writeTo(out);
        out.write(new byte[] {'\r', '\n'});
        if (body != null) {
            body.writeTo(out);
        }
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    @Override
    public String getContentType() {
        return getContentType(mHeader);
    }

    @Override
    public String getMimeType() {
        return MimeUtility.toLowerCase(MimeUtility.getHeaderParameter(getContentType(), null));
    }

    @Override
    public boolean hasMimeType(String mimeType) {
        return MimeUtility.mimeTypeMatches(getMimeType(), mimeType);
    }

    @Override
    public String getDisposition() {
        return mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_DISPOSITION);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return mHeader.getHeader(name);
    }

    @Override
    public MimeHeader getHeaders() {
        return mHeader;
    }

    @Override
    public String getSubject() {
        return MimeUtility.unfoldAndDecode(mHeader.getFirstHeader("Subject"));
    }

    @Override
    public Address[] getFrom() {
        return getAddresses("From");
    }

    @Override
    public Address[] getRecipients(RecipientType type) {
        return getAddresses(type == RecipientType.TO ? "To" : type == RecipientType.CC ? "Cc" : "Bcc");
    }

    /** The addresses of every field of the name. */
    private Address[] getAddresses(String name) {
        StringBuilder list = new StringBuilder();
        try {
            String[] values = mHeader.getHeader(name);
            for (int i = 0; values != null && i < values.length; i++) {
                list.append(i > 0 ? ", " : "").append(values[i]);
            }
        } catch (MessagingException e) {
            // Not thrown by a header that is already read
        }
        return Address.parse(list.toString());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        writeEntity(mHeader, mBody, out);
    }
}
