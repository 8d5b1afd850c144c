package com.velnenor.emailcommon.mail;

import com.velnenor.emailcommon.internet.MimeHeader;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME entity, a whole message or one part of a multipart: its header fields and its body.
 */
public interface Part {
    Body getBody() throws MessagingException;

    /** The Content-Type field, unfolded, or "text/plain" when there is none. */
    String getContentType() throws MessagingException;

    /** The media type of the Content-Type field alone, lower case, e.g. "text/html". */
    String getMimeType() throws MessagingException;

    /** Whether the media type matches the given one, which may hold '*' wildcards. */
    boolean hasMimeType(String mimeType) throws MessagingException;

    /** The Content-Disposition field, unfolded, or null. */
    String getDisposition() throws MessagingException;

    /** Every value of the named field, unfolded, or null when there is none. */
    String[] getHeader(String name) throws MessagingException;

    MimeHeader getHeaders();

    /** Writes the header fields, a blank line and the body, as they stand in the message. */
    void writeTo(OutputStream out) throws IOException, MessagingException;
}
