package com.velnenor.enterprise2;

/**
 * Enterprise DevicePolicies
 */
public final class DevicePolicies {
}
