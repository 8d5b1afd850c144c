package com.velnenor.exchange.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.mail.log.Elog;

/**
 * Logging level of the Exchange engine, set through IEmailService.setLogging and kept in the
 * engine's shared preferences so it survives a restart.
 */
public class EasLogManager {
    /** Flag bit of setLogging: debug logging. */
    public static final int DEBUG_BIT = 1;
    /** Flag bit of setLogging: verbose logging (protocol details). */
    public static final int VERBOSE_BIT = 2;

    private static final String PREFS_NAME = "eas_logging";
    private static final String PREF_FLAGS = "logging_flags";

    public static boolean DEBUG = false;
    public static boolean verboseLogging = false;

    /** Restores the stored logging level. */
    public static void init(Context context) {
        apply(getPrefs(context).getInt(PREF_FLAGS, 0));
    }

    /** Stores and applies the logging flags. */
    public static void setLoggingLevel(Context context, int flags) {
        getPrefs(context).edit().putInt(PREF_FLAGS, flags).apply();
        apply(flags);
    }

    private static void apply(int flags) {
        DEBUG = (flags & DEBUG_BIT) != 0;
        verboseLogging = (flags & VERBOSE_BIT) != 0;
        if (DEBUG || verboseLogging) {
            Elog.setLoggingEnabled(true);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
