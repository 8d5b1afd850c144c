package com.velnenor.email;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SingleRunningTask abstract class for a task of which only one runs at a time,
 * taking a Param input.
 */
public abstract class SingleRunningTask<Param> {

    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Package-private so tests can check whether a run is in progress.
     */
    boolean isRunningForTest() {
        return running.get();
    }
}
