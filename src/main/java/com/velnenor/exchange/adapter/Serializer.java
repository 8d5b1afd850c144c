package com.velnenor.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a WBXML (1.3) document. Tags are numbers as in {@link Wbxml}: the code page is switched
 * when a tag's page differs from the last one written. A started tag is held back until its
 * content arrives, so a tag closed at once is written without the content bit and no END.
 */
public class Serializer {
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private int[] mOpenTags = new int[32];
    private int mDepth;
    private int mPendingTag = -1;
    private int mTagPage;
    private boolean mDone;

    public Serializer() {
        mOutput.write(Wbxml.VERSION);
        mOutput.write(Wbxml.PUBLIC_ID_UNKNOWN);
        mOutput.write(Wbxml.CHARSET_UTF8);
        mOutput.write(0); // empty string table
    }

    /** Opens a tag; content or nested tags follow until {@link #end()}. */
    public Serializer start(int tag) {
        checkPendingTag(false);
        if (mDepth == mOpenTags.length) {
            int[] tags = new int[mDepth * 2];
            System.arraycopy(mOpenTags, 0, tags, 0, mDepth);
            mOpenTags = tags;
        }
        mOpenTags[mDepth++] = tag;
        mPendingTag = tag;
        return this;
    }

    /** Closes the innermost open tag. */
    public Serializer end() {
        if (mDepth == 0) {
            throw new IllegalStateException("end() without open tag");
        }
        if (mPendingTag >= 0) {
            checkPendingTag(true);
        } else {
            mOutput.write(Wbxml.END);
        }
        mDepth--;
        return this;
    }

    /** Writes a tag without content. */
    public Serializer tag(int tag) {
        return start(tag).end();
    }

    /** Writes a tag holding the given text; a null value gives a tag without content. */
    public Serializer data(int tag, String value) {
        start(tag);
        if (value != null) {
            text(value);
        }
        return end();
    }

    /** Writes text inside the innermost open tag. */
    public Serializer text(String value) {
        if (mDepth == 0) {
            throw new IllegalStateException("text outside of a tag");
        }
        checkPendingTag(false);
        mOutput.write(Wbxml.STR_I);
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        mOutput.write(data, 0, data.length);
        mOutput.write(0);
        return this;
    }

    /** Writes binary data (opaque) inside the innermost open tag. */
    public Serializer opaque(byte[] data) {
        checkPendingTag(false);
        mOutput.write(Wbxml.OPAQUE);
        writeInt(data.length);
        mOutput.write(data, 0, data.length);
        return this;
    }

    /** Writes length bytes of the stream as opaque data. */
    public Serializer opaque(InputStream is, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = is.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("Stream ended before " + length + " bytes");
            }
            read += n;
        }
        return opaque(data);
    }

    /** Ends the document; every started tag must have been closed. */
    public void done() {
        if (mDepth != 0) {
            throw new IllegalStateException("Done received with unclosed tags");
        }
        mDone = true;
    }

    public byte[] toByteArray() {
        return mOutput.toByteArray();
    }

    public int length() {
        return mOutput.size();
    }

    public boolean isDone() {
        return mDone;
    }

    private void checkPendingTag(boolean noContent) {
        if (mPendingTag < 0) {
            return;
        }
        int page = mPendingTag >> Wbxml.PAGE_SHIFT;
        int token = mPendingTag & Wbxml.TAG_MASK;
        if (page != mTagPage) {
            mTagPage = page;
            mOutput.write(Wbxml.SWITCH_PAGE);
            mOutput.write(page);
        }
        mOutput.write(noContent ? token : token | Wbxml.WITH_CONTENT);
        mPendingTag = -1;
    }

    private void writeInt(int value) {
        byte[] buf = new byte[5];
        int idx = 0;
        do {
            buf[idx++] = (byte) (value & 0x7F);
            value >>>= 7;
        } while (value != 0);
        while (idx > 1) {
            mOutput.write(buf[--idx] | 0x80);
        }
        mOutput.write(buf[0]);
    }
}
