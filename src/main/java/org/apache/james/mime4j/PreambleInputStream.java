/*
 * Reads bytes from a wrapped stream up to a stopping point checked through d(). After a newline
 * byte (10) the check is repeated, and end of input sets both flags so later reads return -1.
 */
package org.apache.james.mime4j;

import java.io.IOException;
import java.io.InputStream;

public class PreambleInputStream extends MimeBoundaryInputStream {
    public PreambleInputStream(InputStream inputstream, String s)
            throws IOException {
        super(inputstream, s);
    }

    @Override
    public int read() throws IOException {
        if (c)
            return -1;
        if (b) {
            b = false;
            if (d())
                return -1;
        }
        int i = a.read();
        // A newline for which d() reports true is returned without updating the flags.
        if (i == 10 && d())
            return i;
        // Both flags become true only when the wrapped stream returned -1.
        d = i == -1;
        c = d;
        return i;
    }

}
