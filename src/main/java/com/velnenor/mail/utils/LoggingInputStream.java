package com.velnenor.mail.utils;

import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that logs all the lines that are input.
 */
public class LoggingInputStream extends FilterInputStream {

    /**
     * Text put at the start of every logged line; a buffer holding only this text counts as an
     * empty line.
     */
    private String prefix;

    private boolean forceLog;

    public LoggingInputStream(InputStream in, String prefix, boolean forceLog) {
        super(in);
        this.prefix = prefix;
        this.forceLog = forceLog;
        resetBuffer();
    }

    private StringBuilder buffer;

    /**
     * fill new buffer with prefix.
     */
    private void resetBuffer() {
        buffer = new StringBuilder(prefix);
    }

    /**
     * Add char to buffer.
     * @param ch Character
     */
    private void appendChar(final int ch) {
        // Carriage returns are dropped so a CRLF ending logs one line, split at the LF.
        if (ch == '\r') {
            // dont add
        } else if (ch == '\n') {
            flushLine();
        } else {
            // Printable ASCII (32..126) is kept; other bytes become "\x" plus hex, so control
            // bytes cannot break the log line.
            if (32 <= ch && ch <= 126) {
                buffer.append((char) ch);
            } else {
                buffer.append("\\x" + Utility.byteToHex(ch));
            }
        }
    }

    /**
     * Log buffer content if buffer is not only prefix or forceLog is set
     */
    private void flushLine() {
        // The buffer is reset only after it has been logged.
        if (forceLog || buffer.length() > prefix.length()) {
            Elog.info(LoggingInputStream.class, buffer.toString());
            resetBuffer();
        }
    }

    /**
     * Call super.close() and flushLine().
     * This will write any remaining content of buffer to log.
     */
    @Override
    public void close() throws IOException {
        super.close();
        flushLine();
    }

    @Override
    public int read() throws IOException {
        final int ch = super.read();
        appendChar(ch);
        return ch;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length)
            throws IOException {
        final int numRead = super.read(buffer, offset, length);
        int pos = offset;
        int toBeLogged = numRead;
        // A numRead of -1 or 0 skips the loop, so nothing is logged.
        while (toBeLogged > 0) {
            // Masking gives 0..255, so negative bytes log the same way as from read().
            final int ch = buffer[pos++] & 0xFF;
            appendChar(ch);
            toBeLogged--;
        }
        return numRead;
    }

}
