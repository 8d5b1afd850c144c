/*
 * Lazily builds the platform's default X509TrustManager and caches it in a static volatile field.
 * getDefaultTrustManager uses double-checked locking on a class object, so the factory normally
 * runs only once. That factory uses the default algorithm and a null KeyStore. Any lookup failure
 * is reported as KeyManagementException, including a factory that yields no X.509 manager.
 */
package com.velnenor.smime;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SmimeDefaultTrustManager {
    private static volatile X509TrustManager trustManager;
    private static volatile X509KeyManager keyManager;

    public static X509TrustManager getDefaultTrustManager() throws KeyManagementException {
        if (trustManager == null) {
            synchronized (X509TrustManager.class) {
                if (trustManager == null) {
                    trustManager = createDefaultTrustManager();
                }
            }
        }
        return trustManager;
    }

    /**
     * Returns the first X509TrustManager in the array and throws if the array is null or contains
     * none.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers)
            throws KeyManagementException {
        if (trustManagers == null) {
            throw new KeyManagementException("trust manager list is null");
        }
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyManagementException("Failed to find an X509TrustManager in "
                + Arrays.toString(trustManagers));
    }

    private static X509TrustManager createDefaultTrustManager() throws KeyManagementException {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the platform's default trusted CA
            // certificates.
            trustManagerFactory.init((java.security.KeyStore) null);
            return findX509TrustManager(trustManagerFactory.getTrustManagers());
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Wraps the cause so callers only handle KeyManagementException.
            throw new KeyManagementException(e);
        }
    }
}
