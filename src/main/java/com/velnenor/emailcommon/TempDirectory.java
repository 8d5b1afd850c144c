package com.velnenor.emailcommon;

import android.content.Context;

import java.io.File;

/**
 * The directory for temporary files of the app: its cache directory, set once at start.
 */
public class TempDirectory {
    private static File sTempDirectory = null;

    public static void init(Context context) {
        setTempDirectory(context);
    }

    public static void setTempDirectory(Context context) {
        sTempDirectory = context.getCacheDir();
    }

    public static File getDirectory() {
        if (sTempDirectory == null) {
            throw new IllegalStateException(
                    "TempDirectory not set. If in a unit test, call TempDirectory.init(context).");
        }
        return sTempDirectory;
    }
}
