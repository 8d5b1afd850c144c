package com.velnenor.emailcommon.internet;

import com.velnenor.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The header fields of a message or part, in their order. Values are kept as they stand,
 * folded and still encoded, and are given back unfolded. A header block that was parsed is
 * written back byte for byte until a field is changed, so that a signed part keeps its bytes.
 */
public class MimeHeader {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

    private final ArrayList<String[]> mFields = new ArrayList<String[]>();
    /** The header block as read, each field with its line end; null once a field is changed. */
    private byte[] mRaw;

    public void addHeader(String name, String value) {
        mFields.add(new String[] {name, value});
        mRaw = null;
    }

    /** The first value of the named field, unfolded, or null. */
    public String getFirstHeader(String name) {
        for (String[] field : mFields) {
            if (field[0].equalsIgnoreCase(name)) {
                return MimeUtility.unfold(field[1]);
            }
        }
        return null;
    }

    /** Every value of the named field, unfolded, or null when there is none. */
    public String[] getHeader(String name) throws MessagingException {
        ArrayList<String> values = new ArrayList<String>();
        for (String[] field : mFields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(MimeUtility.unfold(field[1]));
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    public boolean hasHeaders() {
        return !mFields.isEmpty();
    }

    /** Writes the fields, each ended by CRLF; not the blank line that ends the header. */
    public void writeTo(OutputStream out) throws IOException {
        if (mRaw != null) {
            out.write(mRaw);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String[] field : mFields) {
            sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the header fields that start at data[start] and returns where the body starts:
     * after the first empty line, or at end when there is none. A line that starts with space
     * continues the field before it; a line without ':' is skipped.
     */
    int parse(byte[] data, int start, int end) {
        int pos = start;
        int headerEnd = end;
        int bodyStart = end;
        String[] field = null;
        while (pos < end) {
            int lineEnd = pos;
            while (lineEnd < end && data[lineEnd] != '\n') {
                lineEnd++;
            }
            int next = Math.min(lineEnd + 1, end);
            int contentEnd = lineEnd > pos && data[lineEnd - 1] == '\r' ? lineEnd - 1 : lineEnd;
            if (contentEnd == pos) {
                headerEnd = pos;
                bodyStart = next;
                break;
            }
            String line = decodeLine(data, pos, contentEnd);
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && field != null) {
                field[1] = field[1] + "\r\n" + line;
            } else {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    field = new String[] {line.substring(0, colon).trim(),
                            line.substring(colon + 1).trim()};
                    mFields.add(field);
                } else {
                    field = null;
                }
            }
            pos = next;
        }
        mRaw = Arrays.copyOfRange(data, start, headerEnd);
        return bodyStart;
    }

    /** Header text is read as UTF-8 where it is valid UTF-8, else as ISO-8859-1. */
    private static String decodeLine(byte[] data, int start, int end) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(data, start, end - start)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, start, end - start, StandardCharsets.ISO_8859_1);
        }
    }
}
