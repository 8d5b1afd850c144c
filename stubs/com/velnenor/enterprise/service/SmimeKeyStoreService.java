package com.velnenor.enterprise.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.enterprise.smime.ISmimeKeyStoreService;
import com.velnenor.enterprise.smime.ParcelablePrivateKey;
import com.velnenor.enterprise.smime.X509ParcelableCertificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device platform's S/MIME key store service (package
 * com.velnenor.enterprise.service, not part of this app), which SmimeKeyStore reaches through
 * SmimeKeyStoreServiceProxy when a key or certificate is not in the app's own store. It keeps
 * private keys and their certificate chains in memory, by alias, for as long as the process runs.
 */
public class SmimeKeyStoreService extends Service {

    private static final Map<String, PrivateKey> sKeys = new TreeMap<String, PrivateKey>();
    private static final Map<String, X509Certificate[]> sChains =
            new TreeMap<String, X509Certificate[]>();

    /**
     * Adds or replaces the key and chain under alias, as the platform's own certificate installer
     * does; chain[0] is the certificate of the key.
     */
    public static synchronized void install(String alias, PrivateKey key, X509Certificate[] chain) {
        sKeys.put(alias, key);
        sChains.put(alias, chain.clone());
    }

    private final ISmimeKeyStoreService.Stub mBinder = new ISmimeKeyStoreService.Stub() {
        @Override
        public List<String> getAliases() {
            synchronized (SmimeKeyStoreService.class) {
                return new ArrayList<String>(sKeys.keySet());
            }
        }

        @Override
        public List<X509ParcelableCertificate> getCertificateChainFromAlias(String alias) {
            List<X509ParcelableCertificate> result = new ArrayList<X509ParcelableCertificate>();
            synchronized (SmimeKeyStoreService.class) {
                X509Certificate[] chain = sChains.get(alias);
                if (chain != null) {
                    for (X509Certificate certificate : chain) {
                        result.add(new X509ParcelableCertificate(certificate));
                    }
                }
            }
            return result;
        }

        @Override
        public X509ParcelableCertificate getCertificateFromAlias(String alias) {
            synchronized (SmimeKeyStoreService.class) {
                X509Certificate[] chain = sChains.get(alias);
                return chain == null ? null : new X509ParcelableCertificate(chain[0]);
            }
        }

        @Override
        public ParcelablePrivateKey getPrivateKey(String alias) {
            synchronized (SmimeKeyStoreService.class) {
                PrivateKey key = sKeys.get(alias);
                return key == null ? null : new ParcelablePrivateKey(key);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
