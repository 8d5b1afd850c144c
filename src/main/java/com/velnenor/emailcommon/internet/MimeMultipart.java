package com.velnenor.emailcommon.internet;

import com.velnenor.emailcommon.mail.BodyPart;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.mail.Multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A multipart body: parts between "--boundary" lines, closed by "--boundary--". The line break
 * before a boundary line belongs to the boundary, so each part keeps its bytes exactly.
 */
public class MimeMultipart extends Multipart {
    private final String mBoundary;
    /** The text before the first boundary, or null when the body starts with it. */
    private byte[] mPreamble;
    /** What follows "--boundary--", its line end included. */
    private byte[] mEpilogue;

    public MimeMultipart(String boundary) {
        mBoundary = boundary;
    }

    /** Splits data[start..end) at the boundary lines into parts. */
    void parse(byte[] data, int start, int end) throws MessagingException {
        byte[] delimiter = ("--" + mBoundary).getBytes(StandardCharsets.ISO_8859_1);
        int partStart = -1;
        int lineStart = start;
        while (lineStart < end) {
            int lineEnd = lineStart;
            while (lineEnd < end && data[lineEnd] != '\n') {
                lineEnd++;
            }
            int close = matchDelimiter(data, lineStart, lineEnd, delimiter);
            if (close >= 0) {
                int contentEnd = lineStart;
                if (contentEnd > start && data[contentEnd - 1] == '\n') {
                    contentEnd--;
                    if (contentEnd > start && data[contentEnd - 1] == '\r') {
                        contentEnd--;
                    }
                }
                if (partStart < 0) {
                    mPreamble = lineStart > start ? Arrays.copyOfRange(data, start, contentEnd) : null;
                } else {
                    addPart(data, partStart, Math.max(partStart, contentEnd));
                }
                if (close == 1) {
                    mEpilogue = Arrays.copyOfRange(data, lineStart + delimiter.length + 2, end);
                    return;
                }
                partStart = Math.min(lineEnd + 1, end);
            }
            lineStart = lineEnd + 1;
        }
        if (partStart < 0) {
            throw new MessagingException("No boundary " + mBoundary + " in multipart");
        }
        // No closing boundary: the last part runs to the end
        addPart(data, partStart, end);
    }

    /** -1 when the line is no boundary line, 0 for a boundary, 1 for the closing boundary. */
    private static int matchDelimiter(byte[] data, int start, int end, byte[] delimiter) {
        if (end - start < delimiter.length) {
            return -1;
        }
        for (int i = 0; i < delimiter.length; i++) {
            if (data[start + i] != delimiter[i]) {
                return -1;
            }
        }
        int pos = start + delimiter.length;
        int result = 0;
        if (pos + 1 < end && data[pos] == '-' && data[pos + 1] == '-') {
            result = 1;
            pos += 2;
        }
        // Only white space may follow the boundary on its line
        for (; pos < end; pos++) {
            if (data[pos] != ' ' && data[pos] != '\t' && data[pos] != '\r') {
                return -1;
            }
        }
        return result;
    }

    private void addPart(byte[] data, int start, int end) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.parse(data, start, end);
        addBodyPart(part);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        byte[] delimiter = ("--" + mBoundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'};
        if (mPreamble != null) {
            out.write(mPreamble);
            out.write(crlf);
        }
        for (BodyPart part : mParts) {
            out.write(delimiter);
            out.write(crlf);
            part.writeTo(out);
            out.write(crlf);
        }
        out.write(delimiter);
        out.write(new byte[] {'-', '-'});
        out.write(mEpilogue != null ? mEpilogue : crlf);
    }
}
