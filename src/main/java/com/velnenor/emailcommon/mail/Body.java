package com.velnenor.emailcommon.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content of a part. A single body holds its bytes as they stand in the message, still in
 * the part's content-transfer-encoding; a multipart holds further parts.
 */
public interface Body {
    /** Writes the body as it stands in the message, still in its transfer encoding. */
    void writeTo(OutputStream out) throws IOException, MessagingException;
}
