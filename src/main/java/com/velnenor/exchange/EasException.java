package com.velnenor.exchange;

/**
 * Exception thrown when an unresolvable problem occurs.
 */
public class EasException extends Exception {

    /**
     * Fixed serial version id; keep it while the serialized form is unchanged.
     */
    private static final long serialVersionUID = 5894556952470989968L;
}
