package com.velnenor.exchange;

/**
 * Exception thrown when the permissions required for retrieving a unique device ID are not
 * available.
 */
public class UnsafeDeviceIdException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to declare or catch it.
     */
    private static final long serialVersionUID = -5898564400343667299L;

    public UnsafeDeviceIdException(String message) {
        super(message);
    }

}
