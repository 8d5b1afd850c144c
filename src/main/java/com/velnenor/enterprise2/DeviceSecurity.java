package com.velnenor.enterprise2;

/**
 * This class is responsible for managing device security settings.
 */
public class DeviceSecurity {
}
