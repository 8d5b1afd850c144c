package com.velnenor.emailcommon;

/**
 * Stub class for setting tag on initiating thread.
 *
 */
public class TrafficStats {
    /**
     * setStatsTag does nothing, so any tag passed to it has no effect.
     */
    public TrafficStats() { }

    /**
     * Does nothing.
     */
    public static void setStatsTag(int tag) {
    }
}
