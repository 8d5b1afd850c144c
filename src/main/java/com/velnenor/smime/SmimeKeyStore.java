/*
 * Stores S/MIME certificate chains and private keys in a BKS keystore file in the app's files
 * directory, and uses a remote keystore service as a second source. Reads go through getKeyStore,
 * which keeps one process-wide store and reopens the file to pick up changes. Writes change that
 * cached store under the class lock and then rewrite the whole file through saveKeyStore. The file
 * password is computed on every open and save by an HMAC under a key held in the Android keystore.
 * Other people's chains live under "chain:" plus a normalized email, and the user's own keys under
 * "private:" plus a caller-chosen alias.
 */
package com.velnenor.smime;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.velnenor.enterprise.smime.ISmimeKeyStoreService;
import com.velnenor.enterprise.smime.SmimeKeyStoreServiceProxy;
import com.velnenor.enterprise.smime.X509ParcelableCertificate;
import com.velnenor.mail.log.Elog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

public class SmimeKeyStore implements KeyStore {

    /**
     * Read once when the class loads; every log call in this class is gated on it.
     */
    private static final boolean debugEnabled = DebugSettings.isDebugEnabled();

    /**
     * Type name passed to KeyStore.getInstance; the file on disk must be in this format for
     * openKeyStore to load it.
     */
    private static final String KEYSTORE = "BKS";
    private static final String KEYSTORE_FILENAME = "keystore.bc";
    /**
     * The two prefixes split one keystore into two namespaces, and listAliases relies on the
     * private prefix to find the user's own keys.
     */
    private static final String ALIAS_PREFIX_CHAIN = "chain:";
    private static final String ALIAS_PREFIX_PRIVATE = "private:";

    /**
     * Shared by all instances, volatile for the double-checked lazy open in getKeyStore; writers
     * change it in place under the SmimeKeyStore.class lock.
     */
    private static volatile java.security.KeyStore cachedKeyStore;
    /**
     * Each getService call asks this provider for a service handle; the default provider builds a
     * new proxy every time.
     */
    private SmimeKeyStoreServiceProvider serviceProvider =
            SmimeKeyStoreServiceProvider.DEFAULT_PROVIDER;

    private String buildAlias(String prefix, String emailAddress) {
        try {
            String normalizedEmail = SmimeUtils.normalizeEmail(emailAddress);
            return prefix + normalizedEmail;
        } catch (Exception e) {
            Elog.info(SmimeKeyStore.class, "bad email address " + emailAddress);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * A non-empty file is loaded with the derived password. If there is no usable file, the method
     * returns an empty store when initializeStore is true and fails otherwise. Every failure,
     * including a wrong password, comes out as a KeyStoreException.
     */
    private java.security.KeyStore openKeyStore(boolean initializeStore, Context context)
            throws KeyStoreException {
        FileInputStream fileInputStream = null;
        java.security.KeyStore keyStore;
        try {
            keyStore = java.security.KeyStore.getInstance(KEYSTORE);
            File keystoreFile = getKeyStoreFile(context);
            // A zero-length file counts as absent, so with initializeStore it is replaced by an
            // empty store instead of failing to parse.
            if (keystoreFile.exists() && keystoreFile.length() > 0) {
                fileInputStream = new FileInputStream(keystoreFile);
                keyStore.load(fileInputStream, getKeystorePassword());
            } else if (initializeStore) {
                keyStore.load(null);
            } else {
                throw new KeyStoreException("keystore not found");
            }
        } catch (Exception e) {
            throw new KeyStoreException("openKeyStore() failed", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return keyStore;
    }

    /**
     * Looks up "private:" plus alias in the local file first; a null result or a read error sends
     * the plain alias to the remote service, which can itself return null.
     */
    Certificate getCertificateWithFallback(String alias, Context context) {
        if (alias == null) {
            throw new IllegalArgumentException("alias == null");
        }

        String certAlias = ALIAS_PREFIX_PRIVATE + alias;

        try {
            Certificate cert = getCertificateByAlias(certAlias, context);
            if (cert == null) {
                return getCertificateFromService(alias, context);
            }
            return cert;
        } catch (CertificateException e) {
            return getCertificateFromService(alias, context);
        }
    }

    /**
     * Any local failure, including a missing chain, falls through to the service lookup with the
     * unprefixed alias; the result may then be null.
     */
    X509Certificate[] getPrivateCertificateChain(String alias, Context context) {
        if (alias == null) {
            throw new IllegalArgumentException("alias == null");
        }

        String certAlias = ALIAS_PREFIX_PRIVATE + alias;

        try {
            return getCertificateChainByAlias(certAlias, context);
        } catch (Exception e) {
            return getCertificateChainFromService(alias, context);
        }
    }

    /**
     * Lets the service source be swapped out; DEFAULT_PROVIDER creates a fresh
     * SmimeKeyStoreServiceProxy per call.
     */
    public interface SmimeKeyStoreServiceProvider {
        SmimeKeyStoreServiceProvider DEFAULT_PROVIDER = new SmimeKeyStoreServiceProvider() {
            @Override
            public ISmimeKeyStoreService provideService(Context context) {
                return new SmimeKeyStoreServiceProxy(context);
            }
        };

        ISmimeKeyStoreService provideService(Context context);
    }

    /**
     * Local lookup only, with no service fallback; returns null when no "chain:" entry exists for
     * the normalized address.
     */
    @Override
    public Certificate getEmailCertificate(String emailAddress, Context context)
            throws CertificateException {
        if (emailAddress == null) {
            throw new IllegalArgumentException("emailAddress == null");
        }
        if (context == null) {
            throw new IllegalArgumentException("ctx == null");
        }
        String alias = buildAlias(ALIAS_PREFIX_CHAIN, emailAddress);
        return getCertificateByAlias(alias, context);
    }

    /**
     * Merges the user's local key aliases, with the prefix stripped, and the service's aliases
     * into one sorted list. A failure on either side is logged and skipped, and duplicates between
     * the two sources are kept.
     */
    List<String> listAliases(Context context) {
        List<String> aliases = new ArrayList<String>();
        try {
            java.security.KeyStore keyStore = getKeyStore(false, context);
            Enumeration<String> tmpAliases = keyStore.aliases();
            while (tmpAliases.hasMoreElements()) {
                String a = tmpAliases.nextElement();
                // Chain entries are also stored as key entries, so the prefix check is what keeps
                // them out, e.g. "private:work" becomes "work".
                if (keyStore.isKeyEntry(a) && a.startsWith(ALIAS_PREFIX_PRIVATE)) {
                    aliases.add(a.substring(ALIAS_PREFIX_PRIVATE.length()));
                    if (debugEnabled) {
                        Elog.info(SmimeKeyStore.class, "added alias " + a);
                    }
                }
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.error(SmimeKeyStore.class, e.getMessage());
            }
        }
        // Still runs when the local store could not be opened, so the list can come from the
        // service alone.
        try {
            List<String> list = getService(context).getAliases();
            if (list != null) {
                aliases.addAll(list);
            }
        } catch (RemoteException e) {
            if (debugEnabled) {
                Elog.error(SmimeKeyStore.class, e.getMessage());
            }
        }
        Collections.sort(aliases);
        return aliases;
    }

    /**
     * Opens the PKCS12 file through the content resolver with its password, takes the first key
     * entry and stores that key with its chain as "private:" plus alias in the local file. If the
     * file has no key entry, or the key reads as null, nothing is saved and no error is raised.
     */
    void savePkcs12PrivateKey(Uri fileUri, String fileStorePassword, String alias,
            Context context) throws CertificateException {
        if (fileUri == null) {
            throw new IllegalArgumentException("fileUri == null");
        }
        if (fileStorePassword == null) {
            throw new IllegalArgumentException("password == null");
        }
        if (alias == null) {
            throw new IllegalArgumentException("keyAlias == null");
        }
        InputStream pk12InputStream = null;
        java.security.KeyStore pkcs12KeyStore = null;

        String pkcs12PrivKeyAlias = null;
        try {
            pkcs12KeyStore = java.security.KeyStore.getInstance("PKCS12");
            pk12InputStream = context.getContentResolver().openInputStream(fileUri);
            pkcs12KeyStore.load(pk12InputStream, fileStorePassword.toCharArray());
            // Use the first key entry of the PKCS12 file
            Enumeration<String> aliases = pkcs12KeyStore.aliases();
            while (aliases.hasMoreElements()) {
                String candidateAlias = aliases.nextElement();
                if (pkcs12KeyStore.isKeyEntry(candidateAlias)) {
                    pkcs12PrivKeyAlias = candidateAlias;
                    if (debugEnabled) {
                        Elog.info(SmimeKeyStore.class, "PKCS12 priv key alias: "
                                + pkcs12PrivKeyAlias);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class, "error", ex);
            }
            // The cause is only logged, and the thrown exception carries a fixed message.
            throw new CertificateException("PKCS12 file failed");
        } finally {
            if (pk12InputStream != null) {
                try {
                    pk12InputStream.close();
                } catch (IOException e) {
                    if (debugEnabled) {
                        Elog.errorWithThrowable(SmimeKeyStore.class, "error", e);
                    }
                }
            }
        }
        try {
            if (pkcs12PrivKeyAlias != null) {
                PrivateKey pkcs12PrivateKey
                        = (PrivateKey) pkcs12KeyStore.getKey(pkcs12PrivKeyAlias, null);

                if (debugEnabled) {
                    Elog.info(SmimeKeyStore.class, "private key "
                            + (pkcs12PrivateKey != null ? pkcs12PrivateKey.getAlgorithm() : null));
                }

                Certificate[] javaCertChain = pkcs12KeyStore.getCertificateChain(pkcs12PrivKeyAlias);
                // Each certificate is re-parsed from its encoding so the stored chain is an
                // X509Certificate array.
                X509Certificate[] certChain = new X509Certificate[javaCertChain.length];
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < javaCertChain.length; i++) {
                    certChain[i] = (X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(javaCertChain[i].getEncoded()));
                    if (debugEnabled) {
                        Elog.info(SmimeKeyStore.class, "certificate " + certChain[i]);
                    }
                }

                if (pkcs12PrivateKey != null) {
                    // Holds the class lock across load, modify and save so that concurrent writers
                    // cannot overwrite each other's entries in the file.
                    synchronized (SmimeKeyStore.class) {
                        java.security.KeyStore trustStore = getKeyStore(true, context);
                        // Stored with a null key password; an existing entry under the same alias
                        // is replaced.
                        trustStore.setKeyEntry(ALIAS_PREFIX_PRIVATE + alias, pkcs12PrivateKey,
                                null, certChain);
                        saveKeyStore(trustStore, context);
                    }
                }
            }
            if (debugEnabled) {
                Elog.info(SmimeKeyStore.class, "savePrivateKey() ended");
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class, "error", e);
            }
            throw new CertificateException("savePrivateKey() failed");
        }
    }

    /**
     * Saves a correspondent's chain under "chain:" plus the normalized address and replaces any
     * earlier chain there. certChain[0] is taken as the leaf, so an empty array fails inside the
     * try and surfaces as CertificateException.
     */
    protected void saveCertificateChain(X509Certificate[] certChain, String emailAddress,
            Context context) throws CertificateException {
        if (certChain == null) {
            throw new IllegalArgumentException("certificates == null");
        }
        if (emailAddress == null) {
            throw new IllegalArgumentException("emailAddress == null");
        }
        String alias = buildAlias(ALIAS_PREFIX_CHAIN, emailAddress);
        try {
            synchronized (SmimeKeyStore.class) {
                java.security.KeyStore trustStore = getKeyStore(true, context);
                // The leaf's encoded public key is stored as the entry's key bytes next to the
                // chain.
                trustStore.setKeyEntry(alias, certChain[0].getPublicKey().getEncoded(), certChain);
                saveKeyStore(trustStore, context);
            }
            if (debugEnabled) {
                Elog.info(SmimeKeyStore.class, "saveCertificateChain() ended");
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class, "error", e);
            }
            throw new CertificateException("saveCertificateChain() failed");
        }
    }

    /**
     * Writes the whole store over the file, using the same derived password as on load so
     * openKeyStore can read it back.
     */
    private void saveKeyStore(java.security.KeyStore trustStore, Context context)
            throws KeyStoreException {
        FileOutputStream fileOutputStream = null;
        if (trustStore == null) {
            throw new IllegalArgumentException("trustStore == null");
        }
        try {
            File f = getKeyStoreFile(context);
            // Created on first save so that the permission calls below act on an existing file.
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    throw new Exception("Could not create keystore file!");
                }
            }

            // Read and write are first cleared for everyone and then granted back to the owner
            // only; only a failed write grant is logged.
            f.setReadable(false, false);
            f.setReadable(true, true);
            f.setWritable(false, false);
            if (!f.setWritable(true, true) && debugEnabled) {
                Elog.error(SmimeKeyStore.class, "Failed to change write permissions");
            }

            // Opening the stream truncates the file, so a failure in store leaves a partial or
            // empty file, which openKeyStore treats as missing.
            fileOutputStream = new FileOutputStream(f);
            trustStore.store(fileOutputStream, getKeystorePassword());
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class, "error", e);
            }
            throw new KeyStoreException("saveKeyStore() failed");
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    if (debugEnabled) {
                        Elog.errorWithThrowable(SmimeKeyStore.class, "error", e);
                    }
                }
            }
        }
    }

    /**
     * A RemoteException gives null, and callers treat null as no key found.
     */
    private PrivateKey getPrivateKeyFromService(Context context, String alias) {
        try {
            return getService(context).getPrivateKey(alias).getPrivateKey();
        } catch (RemoteException e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class,
                        "getPrivateKey: Problem with connection with remote service", e);
            }
            return null;
        }
    }

    /**
     * Tries the local "private:" entry first and asks the service with the bare alias when the
     * local read fails or finds nothing.
     */
    public PrivateKey getPrivateKeyByAlias(String alias, Context context) {
        if (alias == null) {
            throw new IllegalArgumentException("alias == null");
        }

        PrivateKey privateKey = null;

        String privateAlias = ALIAS_PREFIX_PRIVATE + alias;

        try {
            java.security.KeyStore trustStore = getKeyStore(false, context);
            privateKey = (PrivateKey) trustStore.getKey(privateAlias, null);
            if (debugEnabled) {
                Elog.info(SmimeKeyStore.class, "private key: "
                        + (privateKey != null ? privateKey.getAlgorithm() : null));
            }
            if (debugEnabled) {
                Elog.info(SmimeKeyStore.class, "getPrivateKey() ended");
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class, "error", e);
            }
            return getPrivateKeyFromService(context, alias);
        }

        if (privateKey == null) {
            return getPrivateKeyFromService(context, alias);
        }

        return privateKey;
    }

    // Returns the HMAC key kept in the Android keystore, generating it on first use
    private Key getOrCreateKey() {
        // Stays null if any step below fails, and getKeystorePassword then cannot init its Mac.
        Key key = null;
        try {
            final String keyAlias = getKeyAlias();
            java.security.KeyStore androidKeyStore = java.security.KeyStore
                    .getInstance("AndroidKeystore");
            androidKeyStore.load(null);
            key = androidKeyStore.getKey(keyAlias, null);
            // Generated only when the alias is absent, so later runs reuse the same key and derive
            // the same password.
            if (key == null) {
                KeyGenerator keyGenerator = KeyGenerator
                        .getInstance("HmacSHA512", "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_SIGN).build());
                keyGenerator.generateKey();
                // Re-read from the keystore after generation so the returned handle comes from the
                // same lookup path as on later calls.
                key = androidKeyStore.getKey(keyAlias, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Names the Android keystore entry behind the file password; a different alias yields a
     * different key, so files written under the old one would not open.
     */
    String getKeyAlias() {
        return "key";
    }

    /**
     * The first call opens the file and caches it. Later calls reopen the file every time but
     * replace the cache only when the entry count differs, so a change that keeps the count the
     * same is not picked up. createIfMissing matters only when no usable file exists.
     */
    private java.security.KeyStore getKeyStore(boolean createIfMissing, Context context)
            throws KeyStoreException {
        if (cachedKeyStore == null) {
            synchronized (SmimeKeyStore.class) {
                if (cachedKeyStore == null) {
                    cachedKeyStore = openKeyStore(createIfMissing, context);
                }
            }
        } else {
            synchronized (SmimeKeyStore.class) {
                java.security.KeyStore dbKeyStore = openKeyStore(createIfMissing, context);
                if (cachedKeyStore.size() != dbKeyStore.size()) {
                    cachedKeyStore = dbKeyStore;
                }
            }
        }
        return cachedKeyStore;
    }

    /**
     * Passes the application context so that the service handle is not tied to a shorter-lived
     * caller context.
     */
    private ISmimeKeyStoreService getService(Context context) {
        return serviceProvider.provideService(context.getApplicationContext());
    }

    /**
     * Fixed location under the app's private files directory, shared by every instance.
     */
    File getKeyStoreFile(Context context) {
        return new File(context.getFilesDir(), KEYSTORE_FILENAME);
    }

    // The keystore password is the HMAC of empty input under the Android keystore key
    private char[] getKeystorePassword() {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(getOrCreateKey());
            // The HMAC bytes become chars through the platform default charset, and openKeyStore
            // and saveKeyStore both rely on this giving the same password each time.
            String pwd = new String(mac.doFinal());
            return pwd.toCharArray();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the password is null, and the load or store that uses it then fails with
            // a KeyStoreException.
            return null;
        }
    }

    /**
     * Deletes the "chain:" entry for the normalized address and rewrites the file; a missing entry
     * fails with CertificateException and leaves the file untouched.
     */
    protected void removeCertificateChain(String emailAddress, Context context)
            throws CertificateException {
        if (emailAddress == null) {
            throw new IllegalArgumentException("emailAddress == null");
        }
        String alias = buildAlias(ALIAS_PREFIX_CHAIN, emailAddress);

        try {
            synchronized (SmimeKeyStore.class) {
                java.security.KeyStore trustStore = getKeyStore(false, context);
                if (trustStore.containsAlias(alias)) {
                    trustStore.deleteEntry(alias);
                } else {
                    throw new Exception("certificate doesn't exist");
                }

                saveKeyStore(trustStore, context);
            }
            if (debugEnabled) {
                Elog.info(SmimeKeyStore.class, "removeCertificateChain() ended");
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class, "error", e);
            }
            throw new CertificateException("removeCertificateChain() failed");
        }
    }

    /**
     * Returns null when the alias has no entry. Store open failures become CertificateException,
     * which getCertificateWithFallback turns into a service lookup.
     */
    private Certificate getCertificateByAlias(String alias, Context ctx)
            throws CertificateException {
        if (alias == null) {
            throw new IllegalArgumentException("alias == null");
        }

        Certificate certificate;
        try {
            java.security.KeyStore trustStore = getKeyStore(false, ctx);
            certificate = trustStore.getCertificate(alias);
            if (debugEnabled) {
                Elog.info(SmimeKeyStore.class, "getCertificateGeneric() ended");
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class, "error", e);
            }
            throw new CertificateException("getCertificateGeneric() failed");
        }

        return certificate;
    }

    /**
     * A RemoteException gives null instead of an exception, so callers must handle a null
     * certificate.
     */
    private Certificate getCertificateFromService(String alias, Context context) {
        try {
            ISmimeKeyStoreService service = getService(context);
            X509ParcelableCertificate cert = service.getCertificateFromAlias(alias);
            return cert.getCertificate();
        } catch (RemoteException e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class,
                    "Problems with connection with remote KeyStore service ", e);
            }
            return null;
        }

    }

    /**
     * Converts the service's parcelable certificates into an array in the order the service
     * returned them, or returns null on a RemoteException.
     */
    private X509Certificate[] getCertificateChainFromService(String alias, Context context) {
        try {
            ISmimeKeyStoreService service = getService(context);
            List<X509ParcelableCertificate> cert =
                    service.getCertificateChainFromAlias(alias);
            List<Certificate> certs = new ArrayList<Certificate>(cert.size());
            for (X509ParcelableCertificate c : cert) {
                certs.add(c.getCertificate());
            }
            return certs.toArray(new X509Certificate[0]);
        } catch (RemoteException e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeKeyStore.class,
                    "Problems with connection with remote KeyStore service ", e);
            }
            return null;
        }
    }

    /**
     * Local lookup under the "chain:" alias with no service fallback; a missing chain is thrown as
     * CertificateException.
     */
    protected X509Certificate[] getCertificateChain(String emailAddress, Context context)
            throws CertificateException {
        if (emailAddress == null) {
            throw new IllegalArgumentException("emailAddress == null");
        }

        String alias = buildAlias(ALIAS_PREFIX_CHAIN, emailAddress);

        return getCertificateChainByAlias(alias, context);
    }

    /**
     * Reads the chain for an already prefixed alias and re-parses each certificate as X.509; a
     * missing alias or any parse error becomes CertificateException.
     */
    private X509Certificate[] getCertificateChainByAlias(String alias, Context ctx)
            throws CertificateException {
        X509Certificate[] x509Certificates;
        try {
            java.security.KeyStore trustStore = getKeyStore(false, ctx);

            Certificate[] certificates = trustStore.getCertificateChain(alias);
            if (certificates == null) {
                throw new Exception("chain doesn't exist");
            }
            x509Certificates = new X509Certificate[certificates.length];
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certificates.length; i++) {
                x509Certificates[i] = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(
                                certificates[i].getEncoded()));
                if (debugEnabled) {
                    Elog.info(SmimeKeyStore.class, "certificate " + i);
                    Elog.info(SmimeKeyStore.class, x509Certificates[i].toString());
                    Elog.info(SmimeKeyStore.class, "");
                }
            }
            if (debugEnabled) {
                Elog.info(SmimeKeyStore.class, "getCertificateChainGeneric() ended");
            }
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
            throw new CertificateException("getCertificateChainGeneric failed");
        }
        return x509Certificates;
    }
}
