// Stand-in for the MIME parser library's temporary storage (org.apache.james.mime4j.util, in
// the obfuscated form that MemoryBinaryBody calls: b() is the shared instance, a() its root).
package org.apache.james.mime4j.util;

import java.io.File;

public class TempStorage {
    private static final TempStorage INSTANCE = new TempStorage();

    public static TempStorage b() {
        return INSTANCE;
    }

    /** The folder that temporary files go to. */
    public File a() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
