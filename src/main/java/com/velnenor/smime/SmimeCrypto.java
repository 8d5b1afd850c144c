/*
 * Encrypts and decrypts CMS enveloped data with Bouncy Castle, doing the work in an AsyncTask
 * rather than on the caller's thread. The public encrypt and decrypt methods check their
 * arguments, map the algorithm to a CMS OID, and start a task. Each task looks up keys and
 * certificates through the protected getters, streams data from the input to the output, and
 * records a TaskError that stays null when no step fails. On the main thread, onPostExecute then
 * hands the output stream and that error to TaskOutput. Tasks hold the context and this object
 * only weakly, and stop with GENERIC_ERROR if either has been collected.
 */
package com.velnenor.smime;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SmimeCrypto implements Crypto {
    /**
     * Read once when the class loads. It gates most logging, but a missing key, certificate or
     * recipient is still logged through Elog.error whatever its value.
     */
    private static final boolean debugEnabled = DebugSettings.isDebugEnabled();

    static {
        // Registers the Bouncy Castle provider when the class loads, so every
        // setProvider(BouncyCastleProvider.PROVIDER_NAME) call below can resolve it by name.
        Security.addProvider(new BouncyCastleProvider());
    }

    public SmimeCrypto() { }

    /**
     * Creates the key store used to look up keys and certificates.
     *
     * @return SmimeKeyStore
     */
    SmimeKeyStore createKeyStore() {
        // All three lookup getters call this, so overriding it changes where keys and certificates
        // come from. Each lookup gets a new store instance.
        return new SmimeKeyStore();
    }

    /**
     * A null result is turned into a CertificateException by DecryptTask, which reports it as
     * PRIV_KEY_ERROR.
     */
    protected PrivateKey getPrivateKey(String alias, Context context) {
        SmimeKeyStore keyStore = createKeyStore();
        return keyStore.getPrivateKeyByAlias(alias, context);
    }

    /**
     * Used for the first encryption recipient and for decryption. If the returned certificate is
     * not X.509, the cast throws ClassCastException, which the tasks report as GENERIC_ERROR.
     */
    protected X509Certificate getCertificate(String alias, Context context) {
        SmimeKeyStore keyStore = createKeyStore();
        return (X509Certificate) keyStore.getCertificateWithFallback(alias, context);
    }

    /**
     * A CertificateException thrown here is reported by EncryptTask as PUB_KEY_ERROR.
     */
    protected X509Certificate getRecipientCertificate(String receiverEmail, Context context)
            throws CertificateException {
        SmimeKeyStore keyStore = createKeyStore();
        return (X509Certificate) keyStore.getEmailCertificate(receiverEmail, context);
    }

    /** {@inheritDoc} */
    @Override
    public void encrypt(InputStream input, CryptoAlgorithm algorithm,
            Contact[] receivers, OutputStream output, TaskOutput taskOutput, Context context)
                    throws NoSuchAlgorithmException {

        // All six arguments are required. A null one fails on the caller's thread before any task
        // starts.
        if (input == null || algorithm == null || receivers == null
                || output == null || taskOutput == null || context == null) {
            throw new IllegalArgumentException("invalid parameter");
        }

        ASN1ObjectIdentifier encryptionOID = null;
        // These four cases are the same algorithms that getCryptoAlgorithms lists. Any other value
        // is rejected before a task is created.
        switch (algorithm) {
            case AES_128_CBC:
                encryptionOID = CMSAlgorithm.AES128_CBC;
                break;
            case AES_192_CBC:
                encryptionOID = CMSAlgorithm.AES192_CBC;
                break;
            case AES_256_CBC:
                encryptionOID = CMSAlgorithm.AES256_CBC;
                break;
            case TRIPLE_DES:
                encryptionOID = CMSAlgorithm.DES_EDE3_CBC;
                break;
            default:
                throw new NoSuchAlgorithmException("unsupported algorithm");
        }

        EncryptTask encryptTask = null;
        // Only a failure to construct or start the task reaches this catch, and it is rethrown as
        // SecurityException. Failures during encryption itself come back later through TaskOutput.
        try {
            encryptTask = new EncryptTask(this, context, input, encryptionOID, receivers,
                    output, taskOutput);
            encryptTask.execute();
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
            }
            throw new SecurityException("security exception");
        }
    }

    /**
     * Adds one key-transport recipient per contact to a single generator, opens the encrypting
     * stream over output, and copies the plaintext through it.
     */
    private static class EncryptTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<SmimeCrypto> cryptoRef;
        private final InputStream input;
        private final ASN1ObjectIdentifier algorithm;
        private final Contact[] contacts;
        private final OutputStream output;
        private final TaskOutput taskOutput;
        /**
         * Stays null unless a step fails. The last value assigned is what onPostExecute reports.
         */
        private TaskError error;
        /**
         * Kept as a field so the missing-certificate message can name the address being processed.
         */
        private String currentReceiverEmail;

        public EncryptTask(@NonNull SmimeCrypto cipher, @NonNull Context context, InputStream input,
                ASN1ObjectIdentifier algorithm, Contact[] contacts, OutputStream output,
                TaskOutput taskOutput) {
            this.cryptoRef = new WeakReference<>(cipher);
            this.contextRef = new WeakReference<>(context);
            this.input = input;
            this.algorithm = algorithm;
            this.contacts = contacts;
            this.output = output;
            this.taskOutput = taskOutput;
            this.error = null;
            this.currentReceiverEmail = null;
        }

        @Override
        protected Void doInBackground(Void... params) {

            OutputStream encryptedOut = null;
            try {
                CMSEnvelopedDataStreamGenerator encryptedDataGenerator =
                        new CMSEnvelopedDataStreamGenerator();

                // Each contact must be a SmimeContact, or the cast throws and the task ends with
                // GENERIC_ERROR. A null alias ends it with INVALID_PARAMS_ERROR through the
                // NullPointerException handler.
                for (int i = 0; i < contacts.length; i++) {
                    currentReceiverEmail = ((SmimeContact)contacts[i]).alias;
                    if (currentReceiverEmail == null) {
                        throw new NullPointerException("receiver.email is null");
                    }
                    if (debugEnabled) {
                        Elog.info(SmimeCrypto.class, "receiver: " + currentReceiverEmail);
                    }

                    // The references are read again on each pass, so the context can disappear
                    // partway through the recipient list.
                    SmimeCrypto smimeCrypto = cryptoRef.get();
                    Context context = contextRef.get();

                    if((context != null) && (smimeCrypto != null)) {

                        // The first contact uses the installed certificate, the others one
                        // looked up by the normalized address.
                        X509Certificate certificate = null;
                        if (i == 0) {
                            certificate = smimeCrypto.getCertificate(currentReceiverEmail, context);
                        } else {
                            currentReceiverEmail = SmimeUtils.normalizeEmail(currentReceiverEmail);
                            certificate = smimeCrypto.getRecipientCertificate(currentReceiverEmail,
                                    context);
                        }

                        if (certificate == null) {
                            Elog.error(SmimeCrypto.class,
                                    "no certificate found for alias: " + currentReceiverEmail);
                            throw new CertificateException("no certificate found for alias: "
                                    + currentReceiverEmail);
                        }

                        if (debugEnabled) {
                            Elog.info(SmimeCrypto.class, "certificate: " + certificate);
                        }
                        // An expired or not-yet-valid certificate throws a CertificateException
                        // subclass here, and those subclasses map to the specific errors below.
                        certificate.checkValidity();

                        // Wraps the content-encryption key with this certificate's public key, so
                        // the holder of the matching private key can decrypt the message.
                        encryptedDataGenerator.addRecipientInfoGenerator(
                                new JceKeyTransRecipientInfoGenerator(certificate)
                                .setProvider(BouncyCastleProvider.PROVIDER_NAME));
                    } else {
                        // Returns before any stream is opened, so the finally block has nothing to
                        // close and output gets no data.
                        contextRef.clear();
                        cryptoRef.clear();
                        error = TaskError.GENERIC_ERROR;
                        if (debugEnabled) {
                            Elog.printError(SmimeCrypto.class,"warning: context is null.");
                        }
                        return null;
                    }
                }
                // Opened only after the loop, so every recipient added above is part of the
                // envelope. The content cipher is the OID chosen in encrypt.
                encryptedOut = encryptedDataGenerator.open(
                        output, new JceCMSContentEncryptorBuilder(algorithm)
                        .setProvider(BouncyCastleProvider.PROVIDER_NAME)
                        .build());

                // The plaintext is encrypted as it is copied, and the ciphertext lands in output.
                SmimeUtils.copyStream(input, encryptedOut);

                if (debugEnabled) {
                    Elog.info(SmimeCrypto.class, "encryption doInBackground() finished");
                }

            } catch (CertificateExpiredException e) {
                error = TaskError.PUB_KEY_EXPIRED;
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
            } catch (CertificateNotYetValidException e) {
                error = TaskError.PUB_KEY_NOTVALID_YET;
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
            } catch (CertificateException e) {
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
                error = TaskError.PUB_KEY_ERROR;
            } catch (NullPointerException e) {
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
                error = TaskError.INVALID_PARAMS_ERROR;
            } catch (Exception e) {
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
                error = TaskError.GENERIC_ERROR;
            } finally {
                // Closing the encrypting stream completes the CMS structure. A failed close
                // replaces any earlier result with GENERIC_ERROR.
                if (encryptedOut != null) {
                    try {
                        encryptedOut.close();
                    } catch (IOException e) {
                        if (debugEnabled) {
                            Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                        }
                        error = TaskError.GENERIC_ERROR;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                taskOutput.writeErrorReport(output, error);
                if (debugEnabled) {
                    Elog.info(SmimeCrypto.class, "encrypt onPostExecute() finished");
                }

            } catch (Exception e) {
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void decrypt(InputStream input, String alias, OutputStream output,
            TaskOutput taskOutput, Context context) {

        // Four arguments and the context are required. A null one fails on the caller's thread
        // before any task starts.
        if (input == null || alias == null || output == null || taskOutput == null
                || context == null) {
            throw new IllegalArgumentException("invalid parameter");
        }

        DecryptTask decryptTask = null;
        // As in encrypt, only a failure to construct or start the task becomes a
        // SecurityException. Decryption failures are reported through TaskOutput.
        try {
            decryptTask = new DecryptTask(this, context, input, alias, output, taskOutput);
            decryptTask.execute();
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
            }
            throw new SecurityException("security exception");
        }
    }

    /**
     * Loads the private key and certificate for one alias, finds this key's entry among the
     * envelope's recipients, and decrypts the content into output.
     */
    private static class DecryptTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<SmimeCrypto> cryptoRef;
        private final InputStream input;
        private final String alias;
        private final OutputStream output;
        private final TaskOutput taskOutput;
        private TaskError error;

        public DecryptTask(@NonNull SmimeCrypto cipher, @NonNull Context myContext,
                InputStream input, String alias, OutputStream output, TaskOutput taskOutput) {
            this.cryptoRef = new WeakReference<>(cipher);
            this.contextRef = new WeakReference<>(myContext);
            this.input = input;
            this.alias = alias;
            this.output = output;
            this.taskOutput = taskOutput;
            this.error = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SmimeCrypto smimeCrypto = cryptoRef.get();
                Context context = contextRef.get();
                if((context != null) && (smimeCrypto != null)) {

                    // A missing key is thrown as CertificateException, so it is reported as
                    // PRIV_KEY_ERROR.
                    PrivateKey privateKey = smimeCrypto.getPrivateKey(alias, context);
                    if (privateKey == null) {
                        Elog.error(SmimeCrypto.class, "getPrivateKey failed");
                        throw new CertificateException("no private key found for alias: "
                                + alias);
                    } else if (debugEnabled) {
                        Elog.info(SmimeCrypto.class, "private key: " + privateKey.getAlgorithm());
                    }

                    // The certificate is only used to build the recipient id, which picks this
                    // key's entry out of the envelope.
                    X509Certificate certificate = smimeCrypto.getCertificate(alias, context);
                    if (certificate == null) {
                        Elog.error(SmimeCrypto.class,
                                "getCertificateFromInstalledPkcs12 failed");
                        throw new CertificateException("no certificate found for alias: "
                                + alias);
                    } else if (debugEnabled) {
                        Elog.info(SmimeCrypto.class, "certificate: " + certificate);
                    }

                    RecipientId recId = new JceKeyTransRecipientId(certificate);

                    // Parses the envelope as a stream from input. Malformed data surfaces as
                    // CMSException, which becomes CMS_ERROR.
                    CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(input);
                    RecipientInformationStore recipients = parser.getRecipientInfos();
                    // Null when the message was not encrypted to this certificate, and that case
                    // is also reported as CMS_ERROR.
                    RecipientInformation recipient = recipients.get(recId);

                    if (recipient == null) {
                        Elog.error(SmimeCrypto.class, "RecipientInformation doesn't exist");
                        throw new CMSException("RecipientInformation doesn't exist");
                    } else {
                        // The private key unwraps the content-encryption key, and the decrypted
                        // content is then streamed into output.
                        CMSTypedStream stream  = recipient.getContentStream(
                                new JceKeyTransEnvelopedRecipient(privateKey).setProvider(
                                        BouncyCastleProvider.PROVIDER_NAME));
                        InputStream decryptedStream = stream.getContentStream();
                        SmimeUtils.copyStream(decryptedStream, output);
                        if (debugEnabled) {
                            Elog.info(SmimeCrypto.class, "decrypt doInBackground() finished");
                        }
                    }
                } else {
                    contextRef.clear();
                    cryptoRef.clear();
                    error = TaskError.GENERIC_ERROR;
                    if (debugEnabled) {
                        Elog.printError(SmimeCrypto.class,"warning: context is null.");
                    }
                    return null;
                }
            } catch (CertificateException e) {
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
                error = TaskError.PRIV_KEY_ERROR;
            } catch (CMSException e) {
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
                error = TaskError.CMS_ERROR;
            } catch (Exception e) {
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
                error = TaskError.GENERIC_ERROR;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                taskOutput.writeErrorMessage(output, error);
                if (debugEnabled) {
                    Elog.info(SmimeCrypto.class, "decrypt onPostExecute() finished");
                }
                return;
            } catch (Exception e) {
                if (debugEnabled) {
                    Elog.errorWithThrowable(SmimeCrypto.class, "error", e);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public CryptoAlgorithm[] getCryptoAlgorithms() {
        // Must stay in step with the switch in encrypt, which rejects any algorithm that is not
        // listed here.
        return new CryptoAlgorithm[] {CryptoAlgorithm.AES_128_CBC, CryptoAlgorithm.AES_192_CBC,
                CryptoAlgorithm.AES_256_CBC, CryptoAlgorithm.TRIPLE_DES};
    }
}
