package com.velnenor.emailcommon.internet;

import com.velnenor.emailcommon.mail.Body;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A single body as it stands in the message, still in its content-transfer-encoding.
 */
public class RawBody implements Body {
    private final byte[] mData;

    public RawBody(byte[] data) {
        mData = data;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(mData);
    }
}
