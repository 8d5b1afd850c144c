/*
 * Appends a timestamped line, plus any throwable's stack trace, to a fixed file under
 * java.io.tmpdir, opening the file in append mode on each call.
 */
package com.velnenor.mail.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to email-log.txt in the temporary directory of the process (the app's cache
 * directory on a device).
 */
public class FileLogger {
    private static final String TAG = "FileLogger";
    private static final String LOG_FILE_NAME = "email-log.txt";
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * The class-level lock keeps lines from concurrent callers whole and serialises use of the
     * shared date format, which is not thread-safe.
     */
    public static synchronized void log(String tag, String msg, Throwable thr) {
        final File file = new File(System.getProperty("java.io.tmpdir"), LOG_FILE_NAME);
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println(DATE_FORMAT.format(new Date()) + " " + tag + ": " + msg);
            if (thr != null) {
                thr.printStackTrace(writer);
            }
        } catch (IOException e) {
            // Write failures go to logcat only; callers never see them.
            Log.w(TAG, "Cannot write log file " + file, e);
        }
    }
}
