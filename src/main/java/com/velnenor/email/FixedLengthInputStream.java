package com.velnenor.email;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * A delegating {@link InputStream} that prevents reading beyond the specified
 * length. Further reads return end-of-file.
 */
public class FixedLengthInputStream extends InputStream {

    private final InputStream in;
    private final int length;
    private int bytesRead = 0;

    /**
     * Constructor.
     *
     * @param in The original stream to read from.
     * @param length The maximum number of bytes that can be read.
     */
    public FixedLengthInputStream(InputStream in, final int length) {
        this.in = in;
        this.length = length;
    }

    /**
     * Gets the length of the stream.
     *
     * @return The length of the stream.
     */
    public int getLength() {
        return this.length;
    }

    @Override
    public int available() {
        return this.length - this.bytesRead;
    }

    @Override
    public int read() throws IOException {
        if (bytesRead < this.length) {
            this.bytesRead++;
            return in.read();
        } else {
            return -1;
        }
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (bytesRead < this.length) {
            int readCount = in.read(buffer, byteOffset, Math.min(this.length - bytesRead, byteCount));
            if (readCount == -1 ) {
                return -1;
            }
            bytesRead += readCount;
            return readCount;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        return String.format(
                Locale.getDefault(),
                "FixedLengthInputStream(in=%s, length=%d)",
                this.in.toString(),
                this.length);
    }
}
