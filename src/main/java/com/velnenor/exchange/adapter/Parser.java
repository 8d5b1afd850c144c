package com.velnenor.exchange.adapter;

import com.velnenor.exchange.CommandStatusException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the WBXML (1.3) response parsers. A tag is its code page shifted left by 6 plus its
 * token, as in the serializer. Subclasses walk the document with {@link #nextTag(int)}, which
 * returns each start tag, {@link #END} at the end of the given tag and {@link #DONE} at the end
 * of the document, and read values with {@link #getValue()} or skip them with {@link #skipTag()}.
 */
public abstract class Parser {
    public static final int START_DOCUMENT = 0;
    public static final int DONE = 1;
    public static final int START = 2;
    public static final int END = 3;
    public static final int TEXT = 4;
    public static final int OPAQUE = 5;

    /** Thrown when the document does not have the shape the parser expects. */
    public static class EasParserException extends IOException {
        private static final long serialVersionUID = 1L;

        public EasParserException() {
            super("WBXML format error");
        }

        public EasParserException(String reason) {
            super(reason);
        }
    }

    /** Thrown when the document ends inside an open tag. */
    public static class EofException extends EOFException {
        private static final long serialVersionUID = 1L;
    }

    private final InputStream mIn;
    private int mPage;
    private int[] mOpenTags = new int[32];
    private int mDepth;
    private byte[] mStringTable = new byte[0];
    /** Set when the last start tag had no content, so no END will follow for it. */
    private boolean mNoContent;
    private int mType = START_DOCUMENT;

    /** The tag of the last start or end token. */
    public int tag;
    /** The text of the last text or opaque token. */
    public String text;
    /** The bytes of the last opaque token. */
    public byte[] bytes;

    public Parser(InputStream in) throws IOException {
        mIn = in;
        readHeader();
    }

    /**
     * Parses the whole document.
     *
     * @return what the subclass defines as success or "more to come".
     */
    public abstract boolean parse() throws CommandStatusException, IOException;

    private void readHeader() throws IOException {
        int version = mIn.read();
        if (version < 0) {
            throw new EofException();
        }
        int publicId = readInt();
        if (publicId == 0) {
            // Public id given as string table index
            readInt();
        }
        readInt(); // charset; EAS uses UTF-8
        int length = readInt();
        mStringTable = readBytes(length);
    }

    /**
     * Returns the next start tag, {@link #END} when the end of endingTag is reached, or
     * {@link #DONE} at the end of the document when endingTag is {@link #START_DOCUMENT}.
     */
    public int nextTag(int endingTag) throws IOException {
        if (mNoContent) {
            mNoContent = false;
            if (tag == endingTag) {
                return END;
            }
        }
        while (true) {
            int type = next();
            if (type == START) {
                return tag;
            } else if (type == END && tag == endingTag) {
                return END;
            } else if (type == DONE) {
                if (endingTag == START_DOCUMENT) {
                    return DONE;
                }
                throw new EofException();
            }
        }
    }

    /** Reads the text of the current start tag up to its end; "" for an empty tag. */
    public String getValue() throws IOException {
        if (mNoContent) {
            mNoContent = false;
            return "";
        }
        int startTag = tag;
        StringBuilder sb = null;
        String value = "";
        while (true) {
            int type = next();
            if (type == TEXT || type == OPAQUE) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(text);
            } else if (type == END) {
                break;
            } else if (type == START) {
                // Nested tag inside a value: skip it
                skipTag();
            } else {
                throw new EofException();
            }
        }
        if (sb != null) {
            value = sb.toString();
        }
        tag = startTag;
        return value;
    }

    /** Reads the raw bytes of the current start tag (opaque or text data) up to its end. */
    public byte[] getValueBytes() throws IOException {
        if (mNoContent) {
            mNoContent = false;
            return new byte[0];
        }
        int startTag = tag;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int type = next();
            if (type == OPAQUE) {
                out.write(bytes);
            } else if (type == TEXT) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } else if (type == END) {
                break;
            } else if (type == START) {
                skipTag();
            } else {
                throw new EofException();
            }
        }
        tag = startTag;
        return out.toByteArray();
    }

    /** Reads the value of the current tag as a decimal number; 0 for an empty tag. */
    public int getValueInt() throws IOException {
        String value = getValue().trim();
        if (value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new EasParserException("Not a number: " + value);
        }
    }

    /** Skips the current start tag with all its content. */
    public void skipTag() throws IOException {
        if (mNoContent) {
            mNoContent = false;
            return;
        }
        int startTag = tag;
        int depth = 1;
        while (depth > 0) {
            int type = next();
            if (type == START) {
                if (mNoContent) {
                    mNoContent = false;
                } else {
                    depth++;
                }
            } else if (type == END) {
                depth--;
            } else if (type == DONE) {
                throw new EofException();
            }
        }
        tag = startTag;
    }

    /** Reads one token and returns its type. */
    private int next() throws IOException {
        mNoContent = false;
        while (true) {
            int id = mIn.read();
            switch (id) {
                case -1:
                    mType = DONE;
                    return mType;
                case Wbxml.SWITCH_PAGE:
                    mPage = readByte() << Wbxml.PAGE_SHIFT;
                    continue;
                case Wbxml.END:
                    if (mDepth == 0) {
                        throw new EasParserException("END without start tag");
                    }
                    tag = mOpenTags[--mDepth];
                    mType = END;
                    return mType;
                case Wbxml.STR_I:
                    text = readInlineString();
                    mType = TEXT;
                    return mType;
                case Wbxml.STR_T:
                    text = readTableString(readInt());
                    mType = TEXT;
                    return mType;
                case Wbxml.ENTITY:
                    text = new String(Character.toChars(readInt()));
                    mType = TEXT;
                    return mType;
                case Wbxml.OPAQUE:
                    bytes = readBytes(readInt());
                    text = new String(bytes, StandardCharsets.UTF_8);
                    mType = OPAQUE;
                    return mType;
                case Wbxml.EXT_I_0:
                case Wbxml.EXT_I_1:
                case Wbxml.EXT_I_2:
                    readInlineString();
                    continue;
                case Wbxml.EXT_T_0:
                case Wbxml.EXT_T_1:
                case Wbxml.EXT_T_2:
                    readInt();
                    continue;
                case Wbxml.EXT_0:
                case Wbxml.EXT_1:
                case Wbxml.EXT_2:
                    continue;
                case Wbxml.PI:
                    skipAttributes();
                    continue;
                default:
                    int token = id & Wbxml.TAG_MASK;
                    if (token == Wbxml.LITERAL) {
                        // Literal tag names are not in the tag tables; keep the page, token 0
                        readInt();
                        token = 0;
                    }
                    tag = mPage | token;
                    if ((id & Wbxml.WITH_ATTRIBUTES) != 0) {
                        skipAttributes();
                    }
                    if ((id & Wbxml.WITH_CONTENT) != 0) {
                        if (mDepth == mOpenTags.length) {
                            int[] tags = new int[mDepth * 2];
                            System.arraycopy(mOpenTags, 0, tags, 0, mDepth);
                            mOpenTags = tags;
                        }
                        mOpenTags[mDepth++] = tag;
                    } else {
                        mNoContent = true;
                    }
                    mType = START;
                    return mType;
            }
        }
    }

    private void skipAttributes() throws IOException {
        while (true) {
            int id = readByte();
            switch (id) {
                case Wbxml.END:
                    return;
                case Wbxml.SWITCH_PAGE:
                    readByte();
                    break;
                case Wbxml.STR_I:
                case Wbxml.EXT_I_0:
                case Wbxml.EXT_I_1:
                case Wbxml.EXT_I_2:
                    readInlineString();
                    break;
                case Wbxml.STR_T:
                case Wbxml.ENTITY:
                case Wbxml.LITERAL:
                case Wbxml.EXT_T_0:
                case Wbxml.EXT_T_1:
                case Wbxml.EXT_T_2:
                    readInt();
                    break;
                case Wbxml.OPAQUE:
                    readBytes(readInt());
                    break;
                default:
                    break;
            }
        }
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EofException();
        }
        return b;
    }

    /** Reads a multi-byte unsigned integer (mb_u_int32). */
    private int readInt() throws IOException {
        int result = 0;
        int b;
        do {
            b = readByte();
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = mIn.read(data, read, length - read);
            if (n < 0) {
                throw new EofException();
            }
            read += n;
        }
        return data;
    }

    private String readInlineString() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        int b;
        while ((b = readByte()) != 0) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private String readTableString(int offset) throws EasParserException {
        if (offset < 0 || offset >= mStringTable.length) {
            throw new EasParserException("String table offset out of range");
        }
        int end = offset;
        while (end < mStringTable.length && mStringTable[end] != 0) {
            end++;
        }
        return new String(mStringTable, offset, end - offset, StandardCharsets.UTF_8);
    }
}
