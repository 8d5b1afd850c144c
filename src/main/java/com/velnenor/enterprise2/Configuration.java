package com.velnenor.enterprise2;

/**
 * Enterprise Configuration
 */
public final class Configuration {
}
