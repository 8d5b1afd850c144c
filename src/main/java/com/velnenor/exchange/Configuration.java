package com.velnenor.exchange;

/**
 * An ActiveSync specific configuration class.
 */
public class Configuration {
}
