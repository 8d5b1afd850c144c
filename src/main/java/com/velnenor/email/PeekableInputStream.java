package com.velnenor.email;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * This class implements a basic peekable inputstream
 */
public class PeekableInputStream extends InputStream {

    /**
     * Creates a peekable stream based on the provided input stream.
     *
     * @param in The stream to peek on.
     */
    public PeekableInputStream(InputStream in) {
        mIn = in;
    }

    /**
     * Reads one byte and holds it for the next read. Repeated peeks return the same byte without
     * consuming more, and this includes -1 at end of stream.
     */
    public int peek() throws IOException {
        if (!mPeeked) {
            mPeekedByte = read();
            mPeeked = true;
        }
        return mPeekedByte;
    }

    @Override
    public int read() throws IOException {
        if (!mPeeked) {
            return mIn.read();
        } else {
            mPeeked = false;
            return mPeekedByte;
        }
    }

    @Override
    public int read(@NonNull byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    @Override
    public int read(@NonNull byte[] buff, int off, int len) throws IOException {
        if (!mPeeked) {
            return mIn.read(buff, off, len);
        } else {
            int ret;
            if (len == 0) {
                return 0;
            }
            mPeeked = false;
            // The peek already hit the end of the stream.
            if (mPeekedByte == -1) {
                return -1;
            }
            // The held byte fills the first slot, and the rest comes from the wrapped stream.
            // Example: with len 4 and 3 bytes available, the call returns 4.
            buff[off] = (byte) mPeekedByte;
            ret = mIn.read(buff, off + 1, len - 1);
            // The underlying stream is at its end; only the peeked byte was read.
            if (ret == -1) {
                return 1;
            }
            return ret + 1;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "PeekableInputStream(in=%s, peeked=%b, peekedByte=%d)", mIn.toString(), mPeeked, mPeekedByte);
    }

    private final InputStream mIn;
    /**
     * mPeekedByte is meaningful only while mPeeked is true.
     */
    private boolean mPeeked;
    private int mPeekedByte;
}
