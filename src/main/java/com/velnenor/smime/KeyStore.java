package com.velnenor.smime;

/**
 * Declares no members.
 */
public interface KeyStore {
}
