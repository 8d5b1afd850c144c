/*
 * Holds a text body in memory as raw bytes together with the name of its character set. The
 * constructor reads the whole input stream once, and writeTo copies those bytes out again.
 */
package org.apache.james.mime4j.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

class MemoryTextBody extends AbstractBody implements TextBody {
    private String charsetName = null;
    private byte[] content = null;

    public MemoryTextBody(InputStream inputstream, String s)
            throws IOException {
        super();
        // Stored as given; writeTo does not use it.
        charsetName = s;
        ByteArrayOutputStream bufferedoutputstream = new ByteArrayOutputStream();
        IOUtils.copy(inputstream, bufferedoutputstream);
        bufferedoutputstream.close();
        content = bufferedoutputstream.toByteArray();
    }

    @Override
    public void writeTo(OutputStream outputstream) throws IOException {
        // Writes the buffered bytes unchanged, with no charset conversion, so output equals the
        // input byte for byte.
        IOUtils.copy(new ByteArrayInputStream(content), outputstream);
    }
}
