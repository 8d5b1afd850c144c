/*
 * Holds one part of a multipart: parse fills mHeader and keeps the body that
 * MimeMessage.parseEntity returns (a nested MimeMultipart or raw bytes), the getters read that
 * header, and writeTo writes it back through MimeMessage.writeEntity.
 */
package com.velnenor.emailcommon.internet;

import com.velnenor.emailcommon.mail.Body;
import com.velnenor.emailcommon.mail.BodyPart;
import com.velnenor.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a MIME multipart: header fields and a body.
 */
public class MimeBodyPart extends BodyPart {
    private final MimeHeader mHeader = new MimeHeader();
    private Body mBody;

    /**
     * Reads the part from data[start..end); until this runs, mBody is null and writeTo writes only
     * the header and the blank line.
     */
    void parse(byte[] data, int start, int end) throws MessagingException {
        mBody = MimeMessage.parseEntity(mHeader, data, start, end);
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    @Override
    public String getContentType() {
        return MimeMessage.getContentType(mHeader);
    }

    @Override
    public String getMimeType() {
        // A part with no Content-Type counts as text/plain, so this then yields "text/plain".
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
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        MimeMessage.writeEntity(mHeader, mBody, out);
    }
}
