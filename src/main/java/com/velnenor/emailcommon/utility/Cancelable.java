package com.velnenor.emailcommon.utility;

/**
 * Simple interface to support cancelation of asynchronous tasks.
 */
interface Cancelable {
    /**
     * Passes the cancel state to the implementer.
     */
    void setCancelled(boolean cancelled);
}
