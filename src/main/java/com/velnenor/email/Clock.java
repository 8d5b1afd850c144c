package com.velnenor.email;

/**
 * Provides the current time. Subclasses may supply alternate implementations.
 */
public class Clock {

    public static final Clock INSTANCE = new Clock();

    /**
     * Protected so callers share INSTANCE while subclasses can override currentTimeMillis.
     */
    protected Clock() {
    }

    /**
     * @return the current time as the number of milliseconds since the epoch
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
