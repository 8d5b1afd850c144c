package com.velnenor.mail.log;

import android.util.Log;

import com.velnenor.mail.utils.FileLogger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Used for doing logging throughout the application.
 * Do all logging via this class.
 */
public final class Elog {

    /**
     * Upper bound that truncateTag applies to every tag, including the default one; a 30-character
     * class name keeps only its first 23 characters.
     */
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * Starts at PRODUCTION until initialize or setMinLevel changes it, so before initialization
     * DEBUG-level calls are dropped and every line uses defaultTag.
     */
    private static LogLevel minLevel = LogLevel.PRODUCTION;
    private static boolean logToFile = false;

    /**
     * Used for every line while minLevel is PRODUCTION, whatever tag or class the caller passes;
     * setDefaultTag stores it already truncated.
     */
    private static String defaultTag = "com.velnenor.email";
    /**
     * Filled only while minLevel is DEBUG, holding one truncated tag per class; entries are never
     * removed, so a class keeps the same tag for the life of the process.
     */
    private static Map<Class, String> tagCache = new HashMap<>();
    /**
     * Read only by logErrorGated, logWarnGated, logInfoGated, logDebugGated and logVerboseGated;
     * every other path logs regardless of this flag.
     */
    private static boolean loggingEnabled = false;

    private Elog() {
        // Utility class
    }

    /**
     * Log an error message at the given log level, with the exception if not null.
     *
     * @param logLevel the log level to log on
     * @param clazz The class whose name we use as the tag for the log line
     * @param msg The log message.
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int logAtLevel(LogLevel logLevel, Class clazz, String msg, Throwable ex) {
        // Not gated by loggingEnabled. A DEBUG level is dropped unless minLevel is DEBUG, and the
        // line goes out at Android error priority.
        return logErrorTagged(logLevel, null, clazz, msg, ex);
    }

    /**
     * Log a what a terrible failure message if the log level is at or above the
     * minimum level, even if logging is disabled.
     *
     * @param logType the log level to log on
     * @param tag The tag to use. Can be null if clazz is not null.
     * @param clazz The class from which to get the tag. Only used if tag is null.
     * @param msg The log message.
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    private static int logWtfTagged(LogLevel logType, String tag, Class clazz,
                                     String msg, Throwable ex) {
        // The ordinal comparison relies on LogLevel order: DEBUG (0) is dropped when minLevel is
        // PRODUCTION (1), and a PRODUCTION call always passes because no level ranks higher.
        if (logType.ordinal() < minLevel.ordinal()) {
            return -1;
        }
        // The tag is chosen from minLevel, not logType, so a PRODUCTION call still gets a
        // per-class tag when minLevel is DEBUG.
        return wtfNative(tagFor(minLevel, tag, clazz), msg, ex);
    }

    /**
     * Log a what a terrible failure message, even if logging is disabled.
     *
     * @param clazz The class whose name we use as the tag for the log line
     * @param msg The log message.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int wtf(Class clazz, String msg) {
        return logWtfTagged(LogLevel.PRODUCTION, null, clazz, msg, null);
    }

    /**
     * Log a what a terrible failure message, even if logging is disabled.
     *
     * @param clazz The class whose name we use as the tag for the log line
     * @param msg The log message.
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int wtfWithThrowable(Class clazz, String msg, Throwable ex) {
        return logWtfTagged(LogLevel.PRODUCTION, null, clazz, msg, ex);
    }

    /**
     * Log a formatted what a terrible failure message, even if logging is disabled.
     *
     * @param clazz The class whose name we use as the tag for the log line
     * @param format The message to format, along with format arguments
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int wtfFormatted(Class clazz, String format, Object... args) {
        return logWtfTagged(LogLevel.PRODUCTION, null, clazz, formatMessage(format, args), null);
    }

    /**
     * Log a formatted error message, even if logging is disabled.
     *
     * @param clazz The class whose name we use as the tag for the log line
     * @param format The message to format, along with format arguments
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int wtfFormattedWithThrowable(Class clazz, Throwable ex,
            String format, Object... args) {
        // Unlike the other wtf variants, this goes out at error priority through logErrorTagged,
        // not through Log.wtf.
        return logErrorTagged(LogLevel.PRODUCTION, null, clazz, formatMessage(format, args), ex);
    }

    /**
     * Log an error message, even if logging is disabled.
     *
     * @param tag The name to use as the tag for the log line
     * @param msg The log message.
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int wtfWithTag(String tag, String msg, Throwable ex) {
        // Error priority, not Log.wtf. The given tag is used only while minLevel is DEBUG; in
        // production defaultTag replaces it.
        return logErrorTagged(LogLevel.PRODUCTION, tag, null, msg, ex);
    }

    /**
     * Log a formatted warning message, even if logging is disabled.
     *
     * @param tag The name to use as the tag for the log line
     * @param format The message to format, along with format arguments
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int wtfFormattedWithTag(String tag, String format, Object... args) {
        // Warning priority through logWarnTagged, which does not check loggingEnabled.
        return logWarnTagged(LogLevel.PRODUCTION, tag, null, formatMessage(format, args), null);
    }

    /**
     * Returns the minimum log level.
     *
     * @return Returns the minimum log level, which is the lowest log
     *  level output to logcat.
     */
    public static LogLevel getMinLevel() {
        return minLevel;
    }

    /**
     * Internal helper to calculate the approprate android log tag.
     * Class specific tags are cached.
     * @param type Logtype is used to distinguish between release and debug
     * @param tag The name to use as the tag for the log line
     * @param clazz The class whose name we use as the tag for the log line
     * @return Returns the log Tag to use for this class.
     */
    private static String tagFor(LogLevel type, String tag, Class clazz) {
        String result;

        // Every caller passes minLevel here, so in production all lines share defaultTag and any
        // explicit tag or class is discarded.
        switch (type) {
            case PRODUCTION:
                result = defaultTag;
                break;
            case DEBUG:
                // An explicit tag wins over clazz; it is truncated on each call rather than
                // cached.
                if (tag != null) {
                    result = truncateTag(tag);
                } else if (clazz != null) {
                    // Cached values are already truncated by classTag, so they are returned as
                    // they are.
                    if (tagCache.containsKey(clazz)) {
                        result = tagCache.get(clazz);
                    } else {
                        result = classTag(clazz);
                        tagCache.put(clazz, result);
                    }
                } else {
                    // Neither a tag nor a class was given, so the default tag is used.
                    result = defaultTag;
                }
                break;
            // Only reached by a LogLevel constant other than the two handled above.
            default:
                result = defaultTag;
                break;
        }
        return result;
    }

    private static String classTag(Class clazz) {
        String tag = clazz.getSimpleName();
        // getSimpleName() is empty for anonymous classes. The binary name after the last dot is
        // used instead, e.g. pkg.Foo$1 becomes Foo$1; with no dot, lastIndexOf gives -1 and the
        // whole name is kept.
        if (tag.isEmpty()) {
            tag = clazz.getName();
            tag = tag.substring(tag.lastIndexOf('.') + 1);
        }

        return truncateTag(tag);
    }

    /**
     * Masks the message if the minimum log level is above DEBUG.
     *
     * @param thatLog  the message to mask
     * @return the supplied string at DEBUG level and the string "######" otherwise
     */
    public static String maskIfNotDebug(String thatLog) {
        // Masks whenever minLevel is PRODUCTION, the only level ranked above DEBUG. minLevel is
        // read at call time, so a later setMinLevel changes the result.
        return minLevel.ordinal() > LogLevel.DEBUG.ordinal() ?
                "######" : thatLog;
    }

    /**
     * Formats a string and avoids null.
     *
     * @param format  the string to format
     * @param args   the args to format format with
     * @return  The formatted message
     */
    private static String formatMessage(String format, Object... args) {
        String result = format;
        // With no arguments the format is returned untouched, so a literal '%' in a plain message
        // is not parsed; e.g. "100%" stays "100%".
        if (args.length != 0) {
            result = String.format(result, args);
        }
        // A null format with no arguments yields an empty string. With arguments, String.format
        // throws NullPointerException on a null format.
        return result == null ? "" : result;
    }

    /**
     * Set the minimum log level for logging.
     * All messages with a lower log level than min will be discarded.
     *
     * @param level is the level to use as minimum.
     */
    public static void setMinLevel(LogLevel level) {
        // Overrides the detected level; a later initialize call replaces it again with the
        // BuildConfig result.
        minLevel = level;
    }

    /**
     * Initialize the logging by setting log tag and detecting the build type.
     * @param tag is the tag to use.
     * @param packageName the package to find BuildConfig from.
     */
    public static void initialize(final String tag, final String packageName) {
        // tag must be non-null, because truncateTag calls length() on it.
        setDefaultTag(tag);
        // Runs before the info line below. That message is DEBUG-level, so it is printed only when
        // detection selects DEBUG.
        detectBuildConfig(packageName);
        String level = minLevel.name();
        info(Elog.class, "Logging initialized with: " + level + " loglevel");
    }

    /**
     * Switch on or off the logging that depends on logging being enabled.
     * @param enabled Enable or disable logging.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * If logging is enabled, log an error message at the given log level.
     *
     * @param logLevel the log level to log on
     * @param clazz The class whose name we use as the tag for the log line
     * @param msg The log message.
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int logErrorAtLevel(LogLevel logLevel, Class clazz, String msg, Throwable ex) {
        // Dropped while logging is disabled, even at PRODUCTION level; otherwise it goes out at
        // error priority.
        return logErrorGated(logLevel, null, clazz, msg, ex);
    }

    /**
     * Log an error message, even if logging is disabled, if it's at the right level.
     * @param logType the log level to log on
     * @param tag The tag to use. Can be null if log type is DEBUG and clazz
     *            is not null.
     * @param clazz The class from which to get the tag. Should only be used
     *              if tag is null. Calling method has to verify the input.
     * @param msg The log message.
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    private static int logErrorTagged(LogLevel logType, String tag, Class clazz,
                                        String msg, Throwable ex) {
        // Same ordinal gate as logWtfTagged: only DEBUG calls under a PRODUCTION minimum return
        // -1.
        if (logType.ordinal() < minLevel.ordinal()) {
            return -1;
        }
        return errorNative(tagFor(minLevel, tag, clazz), msg, ex);
    }

    /**
     * Log a non-fatal error message.
     *
     * @param clazz The class whose name we use as the tag for the log line
     * @param msg The log message.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int error(Class clazz, String msg) {
        return logErrorTagged(LogLevel.PRODUCTION, null, clazz, msg, null);
    }

    /**
     * Log a non-fatal error message.
     *
     * @param clazz The class whose name we use as the tag for the log line
     * @param msg The log message.
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int errorWithThrowable(Class clazz, String msg, Throwable ex) {
        return logAtLevel(LogLevel.PRODUCTION, clazz, msg, ex);
    }

    /**
     * Log a formatted non-fatal error message.
     *
     * @param clazz The class whose name we use as the tag for the log line
     * @param format The message to format, along with format arguments
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int errorFormatted(Class clazz, String format, Object... args) {
        return logErrorTagged(LogLevel.PRODUCTION, null, clazz, formatMessage(format, args), null);
    }

    /**
     * Log a formatted warning message.
     *
     * @param clazz The class whose name we use as the tag for the log line
     * @param format The message to format, along with format arguments
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int errorFormattedWithThrowable(Class clazz, Throwable ex,
        String format, Object... args) {
        // Warning priority, not error, and loggingEnabled is not checked.
        return logWarnTagged(LogLevel.PRODUCTION, null, clazz,
            formatMessage(format, args), ex);
    }

    /**
     * Log a non-fatal error message.
     *
     * @param tag The name to use as the tag for the log line
     * @param msg The log message.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int errorWithTag(String tag, String msg) {
        return logErrorTagged(LogLevel.PRODUCTION, tag, null, msg, null);
    }

    /**
     * Log a warning message.
     *
     * @param tag The name to use as the tag for the log line
     * @param msg The log message.
     * @param ex Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int errorWithTagThrowable(String tag, String msg, Throwable ex) {
        // Warning priority through logWarnTagged, not error priority.
        return logWarnTagged(LogLevel.PRODUCTION, tag, null, msg, ex);
    }

    /**
     * If log level is Debug, log a formatted debug message with the given tag.
     *
     * @param tag The name to use as the tag for the log line
     * @param format The message to format, along with format arguments
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    public static int debugFormattedWithTag(String tag, String format, Object... args) {
        // Android debug priority via logDebugTagged; ignores loggingEnabled.
        return logDebugTagged(LogLevel.DEBUG, tag, null, formatMessage(format, args), null);
    }

    /**
     * Sets the default log tag for use when no other tags are specified. Has
     * the same limitations as android.util.Log tags.
     *
     * @param tag
     *            The default tag as it will be output in the logs
     */
    private static void setDefaultTag(final String tag) {
        defaultTag = truncateTag(tag);
    }

    /**
     * Ensures the tag doesn't exceed the limitations on log-tags.
     *
     * @param tag
     *            the tag to validate.
     * @return the valid tag.
     */
    private static String truncateTag(final String tag) {
        // Keeps the first 23 characters. A null tag throws NullPointerException, so every tag
        // passed here must be non-null.
        if (tag.length() > MAX_TAG_LENGTH) {
            return tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag;
    }

    /**
     * Used by automatic logging at startup to set which minimum loglevel to use.
     * This function detects if the runtime use DEBUG or RELEASE code.
     * @param packageName is the name of the package to decide BuildConfig from.
     */
    private static void detectBuildConfig(String packageName) {
        try {
            // Looked up as packageName + ".BuildConfig". A null packageName becomes
            // "null.BuildConfig" and falls into the ClassNotFoundException branch.
            Class<?> loader = Class.forName(packageName + ".BuildConfig");
            Field debugFlag = loader.getField("DEBUG");
            // DEBUG is read as a static field, so no instance is passed; a primitive boolean comes
            // back boxed as a Boolean.
            Object debugObject = debugFlag.get(null);
            // Only the three caught reflection failures fall back to PRODUCTION. A DEBUG field
            // that is not boolean throws ClassCastException out of initialize.
            Boolean debugType = (Boolean) debugObject;
            minLevel = (debugType ? LogLevel.DEBUG : LogLevel.PRODUCTION);
        } catch (ClassNotFoundException e) {
            //Assume production if we cannot find it.
            minLevel = LogLevel.PRODUCTION;
        } catch (NoSuchFieldException e) {
            //Assume production if we cannot find it.
            minLevel = LogLevel.PRODUCTION;
        } catch (IllegalAccessException e) {
            //Assume production if we cannot find it.
            minLevel = LogLevel.PRODUCTION;
        }
    }

    /**
     * Convenience method to check if the minimum log level is DEBUG.
     * @return true if debugbuild, false if not.
     */
    public static boolean isDebugBuild() {

        // Reflects the current minLevel, so setMinLevel(DEBUG) makes this true whatever
        // BuildConfig says.
        return minLevel.equals(LogLevel.DEBUG);
    }

    /**
     * Boolean that is not threadsecure. Used as a switch to turn on and off logging to logcat.
     * @return tells if logging is enabled.
     */
    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Private helper that supports call hiding if logging is disabled and
     * tests against release levels.
     * @param logtype is the Log level to handle
     * @param tag is the log tag to be used
     * @param clazz is the class to log tag from if needed
     * @param msg is the message to log
     * @param ex is the exception to log.
     * @return # of bytes written to the log, or -1 if nothing was logged.
     */
    private static int logErrorGated(LogLevel logtype, String tag, Class clazz,
                                        String msg, Throwable ex) {
        // loggingEnabled is checked before the level check, so disabled logging drops even
        // PRODUCTION messages on this path.
        if (loggingEnabled) {
            return logErrorTagged(logtype, tag, clazz, msg, ex);
        }

        return -1;
    }

    /**
     * Log a warning with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int printError(Class clazz, String msg) {
        // Warning priority, and not gated by loggingEnabled.
        return logWarnTagged(LogLevel.PRODUCTION, null, clazz, msg, null);
    }

    /**
     * If logging is enabled, log an error with the given
     * class as the TAG, and log the exception.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @param ex Throwable to log.
     * @return  # of bytes written to the log
     */
    public static int printErrorWithThrowable(Class clazz, String msg, Throwable ex) {
        // Unlike printError, this path is dropped while logging is disabled and writes at error
        // priority.
        return logErrorAtLevel(LogLevel.PRODUCTION, clazz, msg, ex);
    }

    /**
     * Log a formatted warning with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param format The message to format, along with format arguments
     * @return # of bytes written to the log
     */
    public static int printErrorFormatted(Class clazz, String format, Object... args) {
        return logWarnTagged(LogLevel.PRODUCTION, null, clazz, formatMessage(format, args), null);
    }

    /**
     * Log a warning with the given tag.
     *
     * @param tag The tag to use for filing the warning.
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int printErrorWithTag(String tag, String msg) {
        return logWarnTagged(LogLevel.PRODUCTION, tag, null, msg, null);
    }

    /**
     * Executes the native what a terrible failure call in Android log.
     * @param tag is the tag to use for filing the error.
     * @param msg The message you would like logged.
     * @param thr the throwable to log.
     * @return  # of bytes written to the log
     */
    private static int wtfNative(String tag, String msg, Throwable thr) {
        // Each native helper copies the line to FileLogger before logcat, passing the throwable as
        // given, including null.
        if (logToFile) {
            FileLogger.log(tag, msg, thr);
        }
        // The overload is chosen by whether thr is null. Log's return value is the byte count that
        // callers pass back.
        if (thr != null) {
            return Log.wtf(tag, msg, thr);
        }
        return Log.wtf(tag, msg);
    }

    /**
     * Log a warning if the log level is at or above the minimum level.
     *
     * @param logType the log level to log on
     * @param tag the tag to use for logging.
     * @param clazz the clazz to use as tag.
     * @param msg the message to log, this is a normal String
     * @param ex possible Throwable to log.
     * @return number of bytes written to the log, or -1 if nothing was logged
     */
    private static int logWarnTagged(LogLevel logType, String tag, Class clazz,
                                        String msg, Throwable ex) {
        // Does not check loggingEnabled.
        if (logType.ordinal() < minLevel.ordinal()) {
            return -1;
        }

        return warnNative(tagFor(minLevel, tag, clazz), msg, ex);
    }

    /**
     * If logging is enabled, log a warning with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int debugError(Class clazz, String msg) {
        // Despite its name, this is PRODUCTION level at warning priority; only a disabled
        // loggingEnabled suppresses it.
        return logWarnGated(LogLevel.PRODUCTION, null, clazz, msg, null);
    }

    /**
     * Log a warning with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @param ex the throwable to log.
     * @return  # of bytes written to the log
     */
    public static int debugErrorWithThrowable(Class clazz, String msg, Throwable ex) {
        // Unlike debugError, this is not gated by loggingEnabled.
        return logWarnTagged(LogLevel.PRODUCTION, null, clazz, msg, ex);
    }

    /**
     * If log level is Debug, log the given formatted info message.
     *
     * @param clazz The class to use for the TAG
     * @param format The message to format, along with format arguments
     * @return  # of bytes written to the log
     */
    public static int debugFormatted(Class clazz, String format, Object... args) {
        // Info priority via logInfoTagged; dropped unless minLevel is DEBUG.
        return logInfoTagged(LogLevel.DEBUG, null, clazz, formatMessage(format, args), null);
    }

    /**
     * If log level is Debug, log the given info message with the given tag.
     *
     * @param tag The tag to use for filing the message.
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int debugWithTag(String tag, String msg) {
        return logInfoTagged(LogLevel.DEBUG, tag, null, msg, null);
    }

    /**
     * Executes the native error call in Android log.
     * @param tag is the tag to use for filing the error.
     * @param msg The message you would like logged.
     * @param thr the throwable to log.
     * @return  # of bytes written to the log
     */
    private static int errorNative(String tag, String msg, Throwable thr) {
        if (logToFile) {
            FileLogger.log(tag, msg, thr);
        }
        if (thr != null) {
            return Log.e(tag, msg, thr);
        }
        return Log.e(tag, msg);
    }

    /**
     * Logs a warning via logWarnTagged if logging is enabled.
     * @param logType the log level to decide on.
     * @param tag the tag to use when logging.
     * @param clazz the class to use as tag.
     * @param msg  the message to log.
     * @param ex possible Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged
     */
    private static int logWarnGated(LogLevel logType, String tag, Class clazz,
                                      String msg, Throwable ex) {

        // Puts the loggingEnabled gate in front of logWarnTagged; the output is at warning
        // priority.
        if (loggingEnabled) {
            return logWarnTagged(logType, tag, clazz, msg, ex);
        }
        return -1;
    }

    /**
     * If log level is Debug, log an info message with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int logInfo(Class clazz, String msg) {
        // Info priority; dropped unless minLevel is DEBUG, and loggingEnabled is not checked.
        return logInfoTagged(LogLevel.DEBUG, null, clazz, msg, null);
    }

    /**
     * If log level is Debug, log a debug message with the given class as the TAG,
     * and log the throwable.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @param ex the throwable to log.
     * @return  # of bytes written to the log
     */
    public static int logDebug(Class clazz, String msg, Throwable ex) {
        // Debug priority via logDebugTagged; ignores loggingEnabled.
        return logDebugTagged(LogLevel.DEBUG, null, clazz, msg, ex);
    }

    /**
     * Log a caught exception as an error with the given class as the TAG, whatever the log
     * level.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @param ex the exception to log.
     * @return  # of bytes written to the log
     */
    public static int logException(Class clazz, String msg, Throwable ex) {
        return logAtLevel(LogLevel.PRODUCTION, clazz, msg, ex);
    }

    /**
     * If log level is Debug, log a formatted debug message with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param format The message to format, along with format arguments
     * @return  # of bytes written to the log
     */
    public static int logDebugFormatted(Class clazz, String format, Object... args) {
        return logDebugTagged(LogLevel.DEBUG, null, clazz, formatMessage(format, args), null);
    }

    /**
     * If log level is Debug, log a debug message with the given tag.
     *
     * @param tag The tag to use
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int logDebugWithTag(String tag, String msg) {
        return logDebugTagged(LogLevel.DEBUG, tag, null, msg, null);
    }

    /**
     * Log a warning with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log, or -1 if nothing was logged
     */
    public static int warn(Class clazz, String msg) {
        // Warning priority through logWarnTagged; PRODUCTION level, not gated by loggingEnabled.
        return logWarnTagged(LogLevel.PRODUCTION, null, clazz, msg, null);
    }

    /**
     * Log a warning with the given tag.
     *
     * @param tag The tag to use for filing the warning.
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log, or -1 if nothing was logged
     */
    public static int warnWithTag(String tag, String msg) {
        return logWarnTagged(LogLevel.PRODUCTION, tag, null, msg, null);
    }

    /**
     * Log a formatted warning with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param format The message to format, along with format arguments
     * @return  # of bytes written to the log, or -1 if nothing was logged
     */
    public static int warnFormatted(Class clazz, String format, Object... args) {
        return logWarnTagged(LogLevel.PRODUCTION, null, clazz, formatMessage(format, args), null);
    }

    /**
     * Log a warning with the given class as the TAG, and log the throwable.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @param ex the throwable to log.
     * @return  # of bytes written to the log, or -1 if nothing was logged
     */
    public static int warnWithThrowable(Class clazz, String msg, Throwable ex) {
        return logWarnTagged(LogLevel.PRODUCTION, null, clazz, msg, ex);
    }

    /**
     * Executes the native warning call in Android log.
     * @param tag is the tag to use for filing the warning.
     * @param msg The message you would like logged.
     * @param thr the throwable to log.
     * @return  # of bytes written to the log
     */
    private static int warnNative(String tag, String msg, Throwable thr) {
        if (logToFile) {
            FileLogger.log(tag, msg, thr);
        }
        if (thr != null) {
            return Log.w(tag, msg, thr);
        }
        return Log.w(tag, msg);
    }

    /**
     * Hidden helper that, if the log level is correct, logs an info message.
     *
     * @param logType The logtype enum
     * @param tag The tag to use for logging.
     * @param clazz The clazz to use as tag.
     * @param msg The message to log, this is a normal String
     * @param ex Possible Throwable to log.
     * @return number of bytes written to the log, or -1 if nothing was logged
     */
    private static int logInfoTagged(LogLevel logType, String tag, Class clazz,
                                                String msg, Throwable ex) {
        if (logType.ordinal() < minLevel.ordinal()) {
            return -1;
        }

        return infoNative(tagFor(minLevel, tag, clazz), msg, ex);
    }

    /**
     * If logging is enabled and log level is Debug, log an info message with the
     * given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg the message to log, this is a normal String
     * @return  # of bytes written to the log
     */
    public static int debug(Class clazz, String msg) {
        // Needs both loggingEnabled and a DEBUG minimum; writes at info priority.
        return logInfoGated(LogLevel.DEBUG, null, clazz, msg, null);
    }

    /**
     * If logging is enabled and log level is Debug, log a formatted debug message
     * with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param format The message to format, along with format arguments
     * @return # of bytes written to the log
     */
    public static int debugFormattedWithClass(Class clazz, String format, Object... args) {
        // Debug priority, and only while logging is enabled and minLevel is DEBUG.
        return logDebugGated(LogLevel.DEBUG, null, clazz, formatMessage(format, args), null);
    }

    /**
     * If logging is enabled and log level is Debug,
     * log a debug message with the given class as the TAG, and log the throwable.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @param ex the throwable to log.
     * @return  # of bytes written to the log
     */
    public static int debugWithThrowable(Class clazz, String msg, Throwable ex) {
        return logDebugGated(LogLevel.DEBUG, null, clazz, msg, ex);
    }

    /**
     * If log level is Debug, log a verbose message with the given tag.
     *
     * @param tag The tag to use
     * @param msg The message to log, this is a normal String
     * @return  # of bytes written to the log
     */
    public static int debugTagged(String tag, String msg) {
        // Verbose priority via logVerboseTagged, despite the method name.
        return logVerboseTagged(LogLevel.DEBUG, tag, null, msg, null);
    }

    /**
     * Executes the native debug call in Android log.
     * @param tag is the log tag to use
     * @param msg is the message to log
     * @param ex the throwable to log.
     * @return  # of bytes written to the log
     */
    private static int debugNative(String tag, String msg, Throwable ex) {

        if (logToFile) {
            FileLogger.log(tag, msg, ex);
        }
        if (ex != null) {
            return Log.d(tag, msg, ex);
        } else {
            return Log.d(tag, msg);
        }
    }

    /**
     * Logs via logInfoTagged if logging is enabled.
     * @param logType the log level to decide on.
     * @param tag the tag to use when logging.
     * @param clazz the class to use as tag.
     * @param msg  the message to log.
     * @param ex possible Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged
     */
    private static int logInfoGated(LogLevel logType, String tag, Class clazz,
                                                     String msg, Throwable ex) {

        // loggingEnabled is checked first, then the DEBUG level check in logInfoTagged.
        if (loggingEnabled) {
            return logInfoTagged(logType, tag, clazz, msg, ex);
        }
        return -1;
    }

    /**
     * If log level is Debug, log a debug message with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int info(Class clazz, String msg) {
        // Writes at debug priority through logDebugTagged, so the initialize message appears
        // only when minLevel is DEBUG.
        return logDebugTagged(LogLevel.DEBUG, null, clazz, msg, null);
    }

    /**
     * If log level is Debug, log a formatted verbose message with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param format The message to format, along with format arguments
     * @return  # of bytes written to the log
     */
    public static int infoFormatted(Class clazz, String format, Object... args) {
        // Verbose priority via logVerboseTagged, not info priority.
        return logVerboseTagged(LogLevel.DEBUG, null, clazz, formatMessage(format, args), null);
    }

    /**
     * If log level is Debug, log a verbose message with the given class as the TAG,
     * and log the throwable.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @param ex the throwable to log.
     * @return  # of bytes written to the log
     */
    public static int infoWithThrowable(Class clazz, String msg, Throwable ex) {
        return logVerboseTagged(LogLevel.DEBUG, null, clazz, msg, ex);
    }

    /**
     * If logging is enabled and log level is Debug, log the formatted debug message
     * with the given tag.
     *
     * @param tag The tag to use for filing the message.
     * @param format The message to format, along with format arguments
     * @return  # of bytes written to the log
     */
    public static int infoFormattedWithTag(String tag, String format, Object... args) {
        // Debug priority; requires logging to be enabled and minLevel to be DEBUG.
        return logDebugGated(LogLevel.DEBUG, tag, null, formatMessage(format, args), null);
    }

    /**
     * Executes the native info call in Android log.
     * @param tag is the log tag to use
     * @param msg is the message to log
     * @param thr the throwable to log.
     * @return  # of bytes written to the log
     */
    private static int infoNative(String tag, String msg, Throwable thr) {

        if (logToFile) {
            FileLogger.log(tag, msg, thr);
        }
        if (thr != null) {
            return Log.i(tag, msg, thr);
        }
        return Log.i(tag, msg);
    }

    /**
     * Logs a debug message if the log level is at or above the minimum level.
     * @param logLevel the level to log on
     * @param tag is the log tag to use
     * @param clazz could be null if tag is used, create tag from class if tag is null.
     * @param msg is the message to use
     * @param thr the throwable to log.
     * @return  # of bytes written to the log, or -1 if nothing was logged
     */
    private static int logDebugTagged(LogLevel logLevel, String tag, Class clazz,
                                                 String msg, Throwable thr) {

        if (logLevel.ordinal() < minLevel.ordinal()) {
            return -1;
        }
        // Writes at Android debug priority through debugNative.
        return debugNative(tagFor(minLevel, tag, clazz), msg, thr);
    }

    /**
     * If logging is enabled and log level is Debug, log a debug message with the
     * given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int verbose(Class clazz, String msg) {
        // Writes at debug priority, not verbose, and only while logging is enabled and minLevel is
        // DEBUG.
        return logDebugGated(LogLevel.DEBUG, null, clazz, msg, null);
    }

    /**
     * Executes the native verbose call in Android log.
     * @param tag is the log tag to use
     * @param msg is the message to log
     * @param thr the throwable to log.
     * @return  # of bytes written to the log
     */
    private static int verboseNative(String tag, String msg, Throwable thr) {

        if (logToFile) {
            FileLogger.log(tag, msg, thr);
        }
        if (thr != null) {
            return Log.v(tag, msg, thr);
        }
        return Log.v(tag, msg);
    }

    /**
     * Logs via logDebugTagged if logging is enabled.
     * @param logLevel the log level to decide on.
     * @param tag the tag to use when logging.
     * @param clazz the class to use as tag.
     * @param msg  the message to log.
     * @param ex possible Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged
     */
    private static int logDebugGated(LogLevel logLevel, String tag, Class clazz,
                                                    String msg, Throwable ex) {

        if (loggingEnabled) {
            return logDebugTagged(logLevel, tag, clazz, msg, ex);
        }
        return -1;
    }

    /**
     * If log level is Debug, log a verbose message with the given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int verboseWithClass(Class clazz, String msg) {
        // Verbose priority, and not gated by loggingEnabled.
        return logVerboseTagged(LogLevel.DEBUG, null, clazz, msg, null);
    }

    /**
     * Logs a verbose message if the log level is at or above the minimum level.
     * @param logLevel the level to log on
     * @param tag is the log tag to use
     * @param clazz could be null if tag is used, create tag from class if tag is null.
     * @param msg is the message to use
     * @param thr the throwable to log.
     * @return  # of bytes written to the log, or -1 if nothing was logged
     */
    private static int logVerboseTagged(LogLevel logLevel, String tag, Class clazz,
                                             String msg, Throwable thr) {

        if (logLevel.ordinal() < minLevel.ordinal()) {
            return -1;
        }
        // Writes at Android verbose priority through verboseNative.
        return verboseNative(tagFor(minLevel, tag, clazz), msg, thr);
    }

    /**
     * If logging is enabled and log level is Debug, log a verbose message with the
     * given class as the TAG.
     *
     * @param clazz The class to use for the TAG
     * @param msg The message you would like logged.
     * @return  # of bytes written to the log
     */
    public static int infoWithClass(Class clazz, String msg) {
        // Writes at verbose priority through logVerboseGated, only while logging is enabled and
        // minLevel is DEBUG.
        return logVerboseGated(LogLevel.DEBUG, null, clazz, msg, null);
    }

    /**
     * Logs via logVerboseTagged if logging is enabled.
     * @param logLevel the log level to decide on.
     * @param tag the tag to use when logging.
     * @param clazz the class to use as tag.
     * @param msg  the message to log.
     * @param ex possible Throwable to log.
     * @return # of bytes written to the log, or -1 if nothing was logged
     */
    private static int logVerboseGated(LogLevel logLevel, String tag, Class clazz,
                                                    String msg, Throwable ex) {

        if (loggingEnabled) {
            return logVerboseTagged(logLevel, tag, clazz, msg, ex);
        }
        return -1;
    }

    /**
     * The available log levels.
     */
    public enum LogLevel {
        /**
         * Order matters: every level check compares ordinals, so DEBUG must stay before
         * PRODUCTION, and inserting a constant shifts which calls pass.
         */
        DEBUG,
        PRODUCTION
    }
}
