package com.velnenor.emailcommon;

/**
 * Deactivated Email App logging
 */
public class Logging {

    /**
     * Constant false, so any branch guarded by these flags never runs.
     */
    public static final boolean DEBUG_LOGGING = false;

    public static final boolean VERBOSE_LOGGING = false;

    /**
     * Switch for including protocol data in the log.
     * NOTE - leaving PROTOCOL_LOGGING on would mean that personal
     * data becomes part of the log.
     */
    public static final boolean PROTOCOL_LOGGING = false;
}
