package com.velnenor.exchange;

import java.io.IOException;

/**
 * Exception thrown when the authentication step fails.
 */
public class EasAuthenticationException extends IOException {

    /**
     * Because this is an IOException, generic IOException handlers also catch it.
     */
    private static final long serialVersionUID = 1L;
}
