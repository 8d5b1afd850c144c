// Stand-in for the MIME parser library's boundary stream (org.apache.james.mime4j, in the
// obfuscated form that PreambleInputStream extends; no served release has these members).
// It reads one body part: up to the next "--boundary" line, whose line break it swallows.
package org.apache.james.mime4j;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class MimeBoundaryInputStream extends InputStream {
    /** The stream read from. */
    protected PushbackInputStream a;
    /** True until the first byte is read: a boundary may stand at the very start. */
    protected boolean b = true;
    /** True once this part has ended. */
    protected boolean c;
    /** True once the stream read from has ended. */
    protected boolean d;
    private final byte[] mDelimiter;

    public MimeBoundaryInputStream(InputStream inputstream, String s) throws IOException {
        mDelimiter = ("--" + s).getBytes("ISO-8859-1");
        a = new PushbackInputStream(inputstream, mDelimiter.length + 2);
    }

    /**
     * Whether the boundary comes next. If so its line is read up to and with its line feed and
     * the part ends; if not, nothing is consumed.
     */
    protected boolean d() throws IOException {
        byte[] read = new byte[mDelimiter.length];
        int n = 0;
        while (n < read.length) {
            int i = a.read();
            if (i == -1) {
                break;
            }
            read[n++] = (byte) i;
            if (i != (mDelimiter[n - 1] & 0xff)) {
                break;
            }
        }
        if (n < read.length || read[n - 1] != mDelimiter[n - 1]) {
            a.unread(read, 0, n);
            return false;
        }
        // Only "--", white space or the line end may follow the boundary
        int i = a.read();
        if (i != -1 && i != '\r' && i != '\n' && i != ' ' && i != '\t' && i != '-') {
            a.unread(i);
            a.unread(read, 0, n);
            return false;
        }
        while (i != -1 && i != '\n') {
            i = a.read();
        }
        d = i == -1;
        c = true;
        return true;
    }

    @Override
    public int read() throws IOException {
        if (c) {
            return -1;
        }
        if (b) {
            b = false;
            if (d()) {
                return -1;
            }
        }
        int i = a.read();
        if (i == '\r') {
            int j = a.read();
            if (j == '\n' && d()) {
                return -1;
            }
            if (j != -1) {
                a.unread(j);
            }
        } else if (i == '\n' && d()) {
            return -1;
        }
        d = i == -1;
        c = d;
        return i;
    }
}
