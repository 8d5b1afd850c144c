/*
 * Holds a binary body fully in memory. The constructor reads the whole input stream into a byte
 * array once. a() and writeTo then serve that array as often as needed, each through a fresh
 * stream.
 */
package org.apache.james.mime4j.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.util.TempStorage;

class MemoryBinaryBody extends AbstractBody implements BinaryBody {
    private Entity parent = null;
    private byte[] content = null;

    public MemoryBinaryBody(InputStream inputstream) throws IOException {
        super();
        TempStorage.b().a();
        ByteArrayOutputStream bufferedoutputstream = new ByteArrayOutputStream();
        // The entire input is buffered, so memory use grows with the body's size.
        IOUtils.copy(inputstream, bufferedoutputstream);
        bufferedoutputstream.close();
        content = bufferedoutputstream.toByteArray();
    }

    public InputStream a() {
        // A new stream per call lets the content be read any number of times, each from the first
        // byte.
        return new ByteArrayInputStream(content);
    }

    @Override
    public void setParent(Entity entity) {
        parent = entity;
    }

    @Override
    public void writeTo(OutputStream outputstream) throws IOException {
        // Writes the same stored bytes on every call, via a fresh stream from a().
        IOUtils.copy(a(), outputstream);
    }
}
