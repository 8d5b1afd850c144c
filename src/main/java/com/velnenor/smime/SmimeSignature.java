/*
 * Creates and checks CMS (S/MIME) signatures with BouncyCastle. Each operation runs off the UI
 * thread in an AsyncTask and reports one error code to a TaskOutput callback afterwards. sign
 * picks a JCA signature name, then SignTask loads the sender's private key and certificate chain,
 * streams the data through a signed-data generator, and writes the result Base64 encoded into the
 * caller's stream. verifyDetached and verifyEmbedded both start VerifyTask. It parses the
 * signature, checks each signer against a certificate from the message or from storage, walks and
 * trust-checks the issuer chain, and stores the sender's chain when it is new or newer. Both tasks
 * hold the SmimeSignature and the Context only weakly and end with a generic error if either has
 * been collected when the task looks them up.
 */
package com.velnenor.smime;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * Key and certificate access all goes through getKeyStore, so a subclass that overrides it or the
 * protected helpers below changes where both tasks read and save chains.
 */
public class SmimeSignature implements Signature
{
    /**
     * Read once when the class loads, so changing the debug setting later has no effect here. It
     * gates most logging, but the Elog.error calls in VerifyTask run regardless.
     */
    private static final boolean debugEnabled = DebugSettings.isDebugEnabled();

    /**
     * Runs once per class load, before any task can look the provider up by its name.
     */
    static
    {
        // Register the BouncyCastle provider referenced as "BC" below.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Only its enabled flag is read, inside VerifyTask. When it is false, a self-signed signer
     * certificate is rejected and a self-issued root found in the message is not kept for the
     * fallback chain check.
     */
    private SmimeSignatureConfig config;

    /**
     * Uses a newly built SmimeSignatureConfig, so the enabled flag takes whatever default that
     * class sets.
     */
    public SmimeSignature()
    {
        this.config = new SmimeSignatureConfig();
    }

    /**
     * Stored as given with no null check; a null config only fails later, when VerifyTask meets a
     * self-signed signer or a self-issued certificate in the chain and calls getEnabled on it.
     */
    public SmimeSignature(SmimeSignatureConfig configIn)
    {
        this.config = configIn;
    }

    /**
     * Builds a new SmimeKeyStore on every call. Every lookup, save and delete in this class goes
     * through here, so overriding it redirects all of them at once.
     */
    SmimeKeyStore getKeyStore()
    {
        return new SmimeKeyStore();
    }

    /**
     * Maps an algorithm to a lowercase digest name, for example RSASSA_PSS_SHA256 to "sha256". DSA
     * and PSS values are mapped here even though sign accepts only the two RSA variants. Any value
     * without a case keeps "unknown".
     */
    public String getDigestName(Signature.SignatureAlgorithm alg)
    {
        String retval = "unknown";
        switch (alg)
        {
            case RSA_SHA1:
            case DSA_SHA1:
                retval = "sha1";
                break;
            case RSA_SHA256:
            case DSA_SHA256:
            case RSASSA_PSS_SHA256:
                retval = "sha256";
                break;
            case RSA_MD5:
                retval = "md5";
                break;
        }

        return retval;
    }

    /**
     * SignTask passes the sender address as the alias. A null result is turned into a
     * CertificateException there, which gives PUB_KEY_ERROR.
     */
    protected PrivateKey getPrivateKey(String name, Context context)
    {
        return getKeyStore().getPrivateKeyByAlias(name, context);
    }

    /**
     * Get parameter for starting the asyncron Signing.
     *
     * @param dataStream Data that should be signed. Must not be null.
     * @param signatureAlgorithm Specifies the digest algorithm to use. Must not be null.
     * @param senderEmailAddress Identifies the certificate to sign with.
     * @param detached boolean
     * @param signStream The Base64 encoded signature is written to this stream.
     * @param callback This is the user of a TaskOutput when the async task
     * is finished.
     * @param context A context used for retrieving the private key.
     */
    @Override
    public void sign(InputStream dataStream,
            SignatureAlgorithm signatureAlgorithm,
            String senderEmailAddress,
            boolean detached,
            OutputStream signStream,
            TaskOutput callback,
            Context context)
                    throws InvalidAlgorithmParameterException
    {
        // All six arguments are checked on the caller's thread, so bad input surfaces as an
        // IllegalArgumentException here instead of an error code delivered through the callback.
        if (dataStream == null || signatureAlgorithm == null ||
                senderEmailAddress == null || signStream == null ||
                callback == null || context == null)
        {
            throw new IllegalArgumentException("invalid param");
        }
        String algStr;
        // Only RSA_SHA1 and RSA_SHA256 are accepted, matching getSupportedAlgorithms. Any other
        // value throws before a task is created, so nothing is written to signStream.
        switch (signatureAlgorithm)
        {
            case RSA_SHA1:
                algStr = "SHA1withRSA";
                break;
            case RSA_SHA256:
                algStr = "SHA256withRSA";
                break;
            default:
                throw new InvalidAlgorithmParameterException("unsupported algorithm");
        }
        try
        {
            // execute returns at once. The Base64 signature is written to signStream on a worker
            // thread, and the error code follows later through callback.writeErrorCode.
            new SignTask(context, this, dataStream,
                    algStr,
                    senderEmailAddress,
                    detached,
                    signStream,
                    callback).execute();
        }
        catch (Exception e)
        {
            // Whatever goes wrong while creating or starting the task is logged only in debug
            // builds and replaced by a SecurityException with a fixed message, so the caller never
            // sees the original cause.
            if (debugEnabled)
            {
                Elog.errorWithThrowable(SmimeSignature.class, "error", e);
            }
            throw new SecurityException("security exception");
        }
    }

    /**
     * Declared static so it keeps no implicit reference to the outer instance. The outer object
     * and the Context are reached only through the weak references below.
     */
    private static class SignTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * A null value means success. It is written on the worker thread and read in onPostExecute
         * on the UI thread; a failing close in the finally block overwrites any earlier value with
         * GENERIC_ERROR.
         */
        private TaskError mError;
        private final InputStream dataStream;
        private final String algStr;
        /**
         * Used unchanged, not normalized, as the alias for both the private key and the
         * certificate chain lookup.
         */
        private String senderEmailAddress;
        private final boolean detached;
        private final OutputStream signStream;
        /**
         * The weak references let the Context and the SmimeSignature be collected while the task
         * waits. doInBackground treats a collected one as an error instead of keeping it alive.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<SmimeSignature> thisRef;
        private final TaskOutput callback;

        public SignTask(@NonNull Context context, @NonNull SmimeSignature enclosingClass,
                InputStream dataStream, String algStr, String senderEmailAddress,
                boolean detached, OutputStream signStream, TaskOutput callback)
        {
            // The incoming references are not null-checked here; a null would only turn into a
            // GENERIC_ERROR when doInBackground reads it back.
            this.contextRef = new WeakReference<Context>(context);
            this.thisRef = new WeakReference<SmimeSignature>(enclosingClass);
            this.dataStream = dataStream;
            this.algStr = algStr;
            this.senderEmailAddress = senderEmailAddress;
            this.detached = detached;
            this.signStream = signStream;
            this.callback = callback;
            mError = null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Both streams are declared outside the try so the finally block can close whichever
            // one is still open. Each is set to null right after a successful close so it is never
            // closed twice.
            Base64OutputStream signOut = null;
            OutputStream s = null;
            try
            {
                Context context = contextRef.get();
                SmimeSignature thiz = thisRef.get();
                // If either referent is gone, both references are cleared and the task ends with
                // GENERIC_ERROR before anything is written to signStream.
                if (context == null || thiz == null)
                {
                    contextRef.clear();
                    thisRef.clear();
                    if (debugEnabled)
                    {
                        Elog.warn(SmimeSignature.class, "warning: context is null.");
                    }
                    mError = TaskError.GENERIC_ERROR;
                    return null;
                }

                // With NO_CLOSE, closing signOut flushes the final Base64 characters but leaves
                // the caller's signStream open, so the callback can still use it in onPostExecute.
                // Without NO_WRAP the encoded text is split into lines.
                signOut = new Base64OutputStream(signStream, Base64.NO_CLOSE);

                // The first certificate is taken as the signing certificate. The whole array, that
                // one included, becomes the certificate store embedded in the message.
                X509Certificate[] chain = thiz.getCertificateChain(senderEmailAddress, context);
                if (chain == null)
                {
                    throw new CertificateException("chain is null");
                }
                // The array is copied into a list because JcaCertStore takes a Collection.
                ArrayList<X509Certificate> chainList = new ArrayList<X509Certificate>();
                Collections.addAll(chainList, chain);

                // An empty chain makes this index throw ArrayIndexOutOfBoundsException, which only
                // the final Exception catch handles, giving GENERIC_ERROR rather than
                // PUB_KEY_ERROR.
                X509Certificate signCert = chain[0];
                if (signCert == null)
                {
                    throw new CertificateException("certificate is null");
                }
                PrivateKey privateKey = thiz.getPrivateKey(senderEmailAddress, context);
                if (privateKey == null)
                {
                    throw new CertificateException("private key is null");
                }

                // Every certificate in the chain is put into the signed message, which lets a
                // receiver that has no stored copy rebuild the issuer path from the message alone.
                JcaCertStore certStore = new JcaCertStore(chainList);

                // A single signer is registered, using algStr (for example "SHA256withRSA"), the
                // private key and the signing certificate from the BC provider.
                SmimeSignedGeneratorLite gen = new SmimeSignedGeneratorLite();
                gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().
                        setProvider("BC").build(algStr, privateKey, signCert));
                gen.addStore(certStore);

                // Bytes written to s are handled by the generator, and its output passes through
                // the Base64 encoder into signStream. The detached flag is handed on unchanged as
                // open's second argument.
                s = gen.createGenerator().open(signOut, detached);

                // Reads dataStream to its end; this task never closes the caller's dataStream.
                SmimeUtils.copyStream(dataStream, s);

                // The generator is closed first so it writes its trailing signer data into
                // signOut. Only then is signOut closed to flush the last Base64 block; in the
                // reverse order that trailing data would go into a closed stream.
                s.close();
                s = null;
                signOut.close();
                signOut = null;
                if (debugEnabled)
                {
                    Elog.debug(SmimeSignature.class, "sign doInBackground() finished");
                }
            }
            catch (SecurityException e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }

                // SecurityException is the only case that maps to SIGN_ERROR.
                mError = TaskError.SIGN_ERROR;
            }
            catch (CertificateExpiredException e)
            {
                // CertificateExpiredException and CertificateNotYetValidException are subclasses
                // of CertificateException, so their catches must come before it. A missing chain,
                // certificate or key, thrown above as a plain CertificateException, ends up as
                // PUB_KEY_ERROR.
                mError = TaskError.PUB_KEY_EXPIRED;
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }
            }
            catch (CertificateNotYetValidException e)
            {
                mError = TaskError.PUB_KEY_NOTVALID_YET;
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }
            }
            catch (CertificateException e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }

                mError = TaskError.PUB_KEY_ERROR;
            }
            catch (CMSException e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }

                // CMSException from building or running the signed-data generator maps to
                // CMS_ERROR.
                mError = TaskError.CMS_ERROR;
            }
            catch (Exception e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }

                // Everything else ends here, including IOException from the streams and the
                // out-of-bounds case for an empty chain.
                mError = TaskError.GENERIC_ERROR;
            }
            finally
            {
                // These closes only run when an exception skipped the normal closes above. A
                // failing close replaces the error already recorded with GENERIC_ERROR.
                if (s != null)
                {
                    try
                    {
                        s.close();
                    }
                    catch (IOException e)
                    {
                        if (debugEnabled)
                        {
                            Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                        }

                        mError = TaskError.GENERIC_ERROR;
                    }
                }
                if (signOut != null)
                {
                    try
                    {
                        signOut.close();
                    }
                    catch (IOException e)
                    {
                        if (debugEnabled)
                        {
                            Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                        }

                        mError = TaskError.GENERIC_ERROR;
                    }
                }
            }
            return null;
        }

        /**
         * Run on the ui thread only.
         */
        protected void onPostExecute(Void voidParam)
        {
            try
            {
                // Hands back the caller's own signStream together with mError, where null means
                // the signature was written completely. Any exception from the callback is
                // swallowed and only logged in debug builds.
                callback.writeErrorCode(signStream, mError);
                if (debugEnabled)
                {
                    Elog.debug(SmimeSignature.class, "sign onPostExecute() finished");
                }
            }
            catch (Exception e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }
            }
        }
    }

    /**
     * Get parameter for starting the asyncron Verify.
     *
     * @param dataStream Data that should be verified. Must not be null.
     * @param signStream The signature for the data. Must not be null.
     * @param sender The sender of the data and can be used for looking up
     * the stored certificate chain. Must not be null.
     * @param callback This is the user of a TaskOutput when the async task
     * is finished.
     * @param context A context that is used for verifying.
     */
    @Override
    public void verifyDetached(InputStream dataStream,
            InputStream signStream,
            String sender,
            TaskOutput callback,
            Context context)
    {
        // output is not part of this call; VerifyTask receives null for it and never writes
        // content in the detached branch.
        if (dataStream == null || signStream == null ||
                sender == null || callback == null || context == null)
        {
            throw new IllegalArgumentException("invalid param");
        }
        try
        {
            // A non-null dataStream is what makes VerifyTask parse in detached mode, with the
            // content supplied separately from the signature.
            new VerifyTask(context, this,
                    dataStream,
                    signStream,
                    sender,
                    null,
                    callback).execute();
        }
        catch (Exception e)
        {
            // As in sign, failures while starting the task become a SecurityException and the
            // original cause is only logged in debug builds.
            if (debugEnabled)
            {
                Elog.errorWithThrowable(SmimeSignature.class, "error", e);
            }
            throw new SecurityException("security exception");
        }
    }

    /**
     * One class serves both verify modes. A null dataStream selects embedded parsing, where the
     * content is read out of signStream and copied into output.
     */
    private static class VerifyTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * A null value means every signer verified. The first failure sets it and skips the
         * remaining signers.
         */
        private TaskError mError;
        private final InputStream dataStream;
        private final InputStream signStream;
        /**
         * Not final, because doInBackground replaces it with its normalized form before using it
         * as a storage alias and comparing it with certificate addresses.
         */
        private String sender;
        /**
         * Null for detached verification, and passed on as null to callback.writeError in that
         * case.
         */
        private final OutputStream output;
        private final WeakReference<Context> contextRef;
        private final WeakReference<SmimeSignature> thisRef;
        private final TaskOutput callback;

        public VerifyTask(@NonNull Context context, @NonNull SmimeSignature enclosingClass,
                InputStream dataStream, InputStream signStream,
                String sender,
                OutputStream output, TaskOutput callback)
        {
            this.contextRef = new WeakReference<Context>(context);
            this.thisRef = new WeakReference<SmimeSignature>(enclosingClass);
            this.dataStream = dataStream;
            this.signStream = signStream;
            this.sender = sender;
            this.output = output;
            this.callback = callback;
            mError = null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                CMSSignedDataParser signedDataParser;
                InputStream dataStream;
                // Normalization happens before any storage access, so lookups, deletes and saves
                // all use the same alias form.
                sender = SmimeUtils.normalizeEmail(sender);
                // This reads the field. The local dataStream declared above shadows it and is used
                // only in the embedded branch.
                if (this.dataStream != null)
                {
                    // The separately supplied content is wrapped so the parser can compute its
                    // digests while it is read.
                    CMSTypedStream data = new CMSTypedStream(this.dataStream);

                    signedDataParser = new CMSSignedDataParser(
                            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(),
                            data,
                            signStream);

                    // The streaming parser computes digests only as the content passes through, so
                    // it must be drained before the signer infos are read below; otherwise there
                    // is nothing to check the signatures against.
                    data = signedDataParser.getSignedContent();

                    if (data != null)
                    {
                        data.drain();
                    }
                }
                else
                {
                    // Embedded mode: the content travels inside signStream itself.
                    signedDataParser = new CMSSignedDataParser(
                            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(),
                            signStream);

                    CMSTypedStream s = signedDataParser.getSignedContent();

                    if (s != null)
                    {
                        // The content is copied to the caller's output first, and drain then
                        // finishes reading, so the digest covers every byte. If there is no
                        // content stream, nothing is copied and nothing is drained.
                        dataStream = s.getContentStream();

                        if (dataStream != null)
                        {
                            SmimeUtils.copyStream(dataStream,
                                    output);

                            s.drain();
                        }
                    }
                }

                // The certificates carried in the message, used both to find each signer's
                // certificate and as candidates for chain building.
                Store certificates = signedDataParser.getCertificates();
                signedDataParser.getCRLs();

                // Signer infos are read only after the content has been consumed, which is the
                // order the streaming parser needs.
                SignerInformationStore signers = signedDataParser.getSignerInfos();
                Context context = contextRef.get();
                SmimeSignature thiz = thisRef.get();
                // The weak references are checked only after parsing, so in embedded mode the
                // content may already be in output when the task ends here with GENERIC_ERROR.
                if (context == null || thiz == null)
                {
                    contextRef.clear();
                    thisRef.clear();
                    if (debugEnabled)
                    {
                        Elog.warn(SmimeSignature.class, "warning: context is null.");
                    }
                    mError = TaskError.GENERIC_ERROR;
                    return null;
                }

                @SuppressWarnings("unchecked")
                Collection<SignerInformation> col = signers.getSigners();
                // A message with no signers is rejected with VERIFY_ERROR instead of passing
                // trivially.
                if (col.isEmpty())
                {
                    Elog.error(SmimeSignature.class, "No signer information found");
                    throw new SecurityException("security exception");
                }

                // Every signer must pass. A failure throws and stops the loop, although chains
                // saved for earlier signers in this loop stay saved.
                for (SignerInformation signer : col)
                {
                    Collection storedSertsColl;

                    // Message certificates whose identifier matches this signer; at most the first
                    // one is used.
                    Collection certCollection = certificates.getMatches(signer.getSID());

                    X509Certificate[] storedCertChain = null;
                    // A storage failure is tolerated. storedCertChain stays null, which later
                    // means there is no message-less fallback and the verified chain is saved as
                    // new.
                    try
                    {
                        storedCertChain = thiz.getStoredCertificateChain(sender, context);
                    }
                    catch (CertificateException e)
                    {
                        Elog.error(SmimeSignature.class,
                                "Failed to get chain from storage, will save chain from message later");
                    }

                    Iterator certIt = certCollection.iterator();

                    X509Certificate cert;

                    // The certificate source is chosen in order: a matching certificate from the
                    // message, else the first stored certificate for the sender, else
                    // VERIFY_ERROR.
                    if (certIt.hasNext())
                    {
                        if (debugEnabled)
                        {
                            Elog.debug(SmimeSignature.class, "Using cert from message");
                        }

                        // A message certificate is accepted only if its email address equals the
                        // normalized sender exactly; a null address also fails. After this, every
                        // certificate in the message becomes a chain-building candidate.
                        X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
                        cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
                        sender = SmimeUtils.normalizeEmail(sender);
                        String subject = SmimeUtils.getEmailFromCertificate(cert);
                        if (debugEnabled)
                        {
                            Elog.debug(SmimeSignature.class, "alias: " + sender);
                            Elog.debug(SmimeSignature.class, "EmailAdress from certificate: " + subject);
                        }

                        if (subject == null || sender.compareTo(subject) != 0)
                        {
                            Elog.error(SmimeSignature.class, "alias does not match address from certificate");
                            throw new SecurityException("security exception");
                        }

                        //use all chain certs for path checking
                        storedSertsColl = certificates.getMatches(null);
                    }
                    else if (storedCertChain != null)
                    {
                        if (debugEnabled)
                        {
                            Elog.debug(SmimeSignature.class, "No Cert included: Using cert from storage");
                        }

                        // The first stored certificate is taken as the signer, and only the stored
                        // chain is offered as chain-building candidates.
                        cert = storedCertChain[0];

                        //use stored cert chain for path checking
                        storedSertsColl = new JcaCertStore(Arrays.asList(storedCertChain)).getMatches(null);
                    }
                    else
                    {
                        Elog.error(SmimeSignature.class, "No Cert included: Unable to find matching certificate");
                        throw new SecurityException("security exception");
                    }

                    // Checks the signature over the digested content with this certificate's
                    // public key. A false result reaches the throw at the end of this if and gives
                    // VERIFY_ERROR.
                    if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                            .setProvider("BC")
                            .build(cert)))
                    {
                        X509Certificate[] chainToCheck;
                        // A certificate counts as self-signed when its issuer and subject names
                        // are equal.
                        if (cert.getIssuerX500Principal().equals
                                (cert.getSubjectX500Principal()))
                        {
                            // Self signed-cert found!

                            if (thiz.config.getEnabled() == false)
                            {
                                // With the config disabled, a self-signed signer fails with
                                // VERIFY_ERROR.
                                Elog.error(SmimeSignature.class, "Self signed certificate not allowed: Verification failed");
                                throw new SecurityException("security exception");
                            }

                            //root cert is included; verify signature
                            cert.verify(cert.getPublicKey());

                            // The one-element chain is what gets stored below; this branch does
                            // not call the trust manager.
                            chainToCheck = new X509Certificate[]
                            {
                                    cert
                            };
                        }
                        else
                        {
                            X509Certificate rootX509Certificate = null;
                            X509Certificate currX509Certificate = cert;
                            X509Certificate[] chain = new X509Certificate[storedSertsColl.size() + 1];
                            chain[0] = cert;
                            int pos = 1;
                            boolean signerFound = false;
                            do
                            {
                                X500Principal currentSignerPrincipal = currX509Certificate.getIssuerX500Principal();
                                // Reset each round. The walk continues only if this round appended
                                // a non-root issuer.
                                signerFound = false;
                                for (Object innerCert : storedSertsColl)
                                {
                                    X509CertificateHolder certHolder = (X509CertificateHolder) innerCert;
                                    // Matching is by distinguished name only; the first candidate
                                    // whose subject equals the current issuer wins.
                                    if (new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder)
                                            .getSubjectX500Principal().equals(currentSignerPrincipal))
                                    {
                                        if (debugEnabled)
                                        {
                                            Elog.debug(SmimeSignature.class, "MATCH");
                                            Elog.debug(SmimeSignature.class, "Subject Distinguished Name: " +
                                                    new JcaX509CertificateConverter().setProvider("BC")
                                                            .getCertificate(certHolder)
                                                            .getSubjectX500Principal());
                                            Elog.debug(SmimeSignature.class, "Issuer Distinguished Name: " +
                                                    new JcaX509CertificateConverter().setProvider("BC")
                                                            .getCertificate(certHolder)
                                                            .getIssuerX500Principal());
                                        }

                                        // Kept only for the root case below, where it becomes the
                                        // fallback anchor.
                                        X509Certificate signingCert = new JcaX509CertificateConverter()
                                                .setProvider("BC").getCertificate(certHolder);

                                        // check if issuer and subject are not equal
                                        // to avoid adding the root certificate to the chain
                                        if (!new JcaX509CertificateConverter().setProvider("BC")
                                                .getCertificate(certHolder)
                                                .getSubjectX500Principal().equals(
                                                        new JcaX509CertificateConverter().setProvider("BC")
                                                                .getCertificate(certHolder).getIssuerX500Principal()))
                                        {
                                            if (debugEnabled)
                                            {
                                                Elog.debug(SmimeSignature.class, "Adding to list...");
                                            }

                                            currX509Certificate = new JcaX509CertificateConverter()
                                                    .setProvider("BC").getCertificate(certHolder);
                                            // The appended certificate becomes the current one, so
                                            // the next round looks for its issuer.
                                            chain[pos++] = currX509Certificate;
                                            signerFound = true;
                                            break;
                                        }
                                        else
                                        {
                                            if (debugEnabled)
                                            {
                                                Elog.debug(SmimeSignature.class, "ROOT CERT INCLUDED!: Skipping");
                                            }
                                            // The root is remembered only when the config is
                                            // enabled. Otherwise the fallback below has no anchor
                                            // and fails with PUB_KEY_ERROR.
                                            if (thiz.config.getEnabled())
                                            {
                                                rootX509Certificate = signingCert;
                                            }
                                            // the root ends the chain
                                            break;
                                        }
                                    }
                                }
                            }
                            while (signerFound == true);

                            if (debugEnabled)
                            {
                                Elog.debug(SmimeSignature.class, "PRINTING CERT CHAIN");
                                for (int i = 0; i < chain.length; i++)
                                {
                                    Elog.debug(SmimeSignature.class, "CHAIN index " + i);
                                    // Slots past pos were never filled and print as empty.
                                    if (chain[i] != null)
                                    {
                                        Elog.debug(SmimeSignature.class, "Subject Distinguished Name: " + chain[i].getSubjectX500Principal());
                                        Elog.debug(SmimeSignature.class, "Issuer Distinguished Name: " + chain[i].getIssuerX500Principal());
                                    }
                                    else
                                    {
                                        Elog.debug(SmimeSignature.class, "No certificate at this index");
                                    }
                                }
                            }

                            // Truncate the chain
                            chainToCheck = new X509Certificate[pos];
                            // Truncating to pos drops the unfilled null slots, so the trust
                            // manager and the storage code see only the certificates found.
                            System.arraycopy(chain, 0, chainToCheck, 0, pos);

                            // Verify chain
                            String algorithm = cert.getPublicKey().getAlgorithm();
                            if (debugEnabled)
                            {
                                Elog.debug(SmimeSignature.class, "Algorithm: " + algorithm);
                            }

                            try
                            {
                                // The chain excludes any self-issued root, and the public key
                                // algorithm name, such as "RSA", is passed as the authType. A
                                // CertificateException here is caught so a root from the message
                                // can still be used.
                                SmimeDefaultTrustManager.
                                        getDefaultTrustManager().checkClientTrusted(chainToCheck, algorithm);
                            }
                            catch (CertificateException e)
                            {
                                e.printStackTrace();
                                Elog.error(SmimeSignature.class, "Failed to match pre-installed root certificates");

                                if (rootX509Certificate != null)
                                {
                                    if (debugEnabled)
                                    {
                                        Elog.debug(SmimeSignature.class, "Using root certificate from message");
                                    }
                                    for (int i = 0; i < pos - 1; ++i)
                                    {
                                        chain[i].verify(chain[i + 1].getPublicKey());
                                    }
                                    chain[pos - 1].verify(rootX509Certificate.getPublicKey());
                                }
                                else
                                {
                                    // With no root from the message to fall back on, this becomes
                                    // PUB_KEY_ERROR.
                                    throw new CertificateException("rootX509Certificate is null");
                                }
                            }

                        }

                        // The chain that was just checked, or the single self-signed certificate,
                        // is what gets stored for the sender.
                        X509Certificate[] currentCertChain = chainToCheck;
                        // update stored certificate chain if needed
                        if (storedCertChain != null)
                        {
                            // The stored chain is replaced only if the message certificate expires
                            // strictly later. When the signer came from storage, both sides are
                            // the same certificate, the dates are equal, and nothing changes.
                            if (storedCertChain[0].getNotAfter().compareTo
                                    (currentCertChain[0].getNotAfter()) >= 0)
                            {
                                // do nothing as the cert in message is equal or older
                                if (debugEnabled)
                                {
                                    Elog.debug(SmimeSignature.class, "Cert in message is equal or older compared to chain in storage: Do nothing");
                                }
                            }
                            else
                            {
                                if (debugEnabled)
                                {
                                    Elog.debug(SmimeSignature.class, "Cert in message is newer than chain in storage: Updating");
                                }

                                // Cert in message is newer
                                thiz.deleteCertificateChain(sender, context);
                                // The old chain is deleted before the new one is saved. If the
                                // save then throws, the sender is left without a stored chain and
                                // the task reports PUB_KEY_ERROR.
                                thiz.saveCertificateChain(currentCertChain, sender, context);
                            }
                        }
                        else
                        {
                            if (debugEnabled)
                            {
                                Elog.debug(SmimeSignature.class, "No matching cert in storage: Saving");
                            }

                            // Also reached when the storage lookup threw earlier, since
                            // storedCertChain then stayed null.
                            thiz.saveCertificateChain(currentCertChain, sender, context);
                        }
                    }
                    else
                    {
                        Elog.error(SmimeSignature.class, "FAILED! Signature not verified");
                        throw new SecurityException("security exception");
                    }
                }

                if (debugEnabled)
                {
                    Elog.debug(SmimeSignature.class, "verify doInBackground() finished");
                }
            }
            catch (SecurityException e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }

                // Covers a missing signer, an address mismatch, an unusable certificate source, a
                // disallowed self-signed certificate and a failed signature check.
                mError = TaskError.VERIFY_ERROR;
            }
            catch (CertificateExpiredException e)
            {
                mError = TaskError.PUB_KEY_EXPIRED;
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }
            }
            catch (CertificateNotYetValidException e)
            {
                mError = TaskError.PUB_KEY_NOTVALID_YET;
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }
            }
            catch (CertificateException e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }

                // Includes the plain CertificateException thrown when no root is available and
                // failures from saving or deleting chains.
                mError = TaskError.PUB_KEY_ERROR;
            }
            catch (CMSException e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }

                mError = TaskError.CMS_ERROR;
            }
            catch (Exception e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }

                mError = TaskError.GENERIC_ERROR;
            }
            // This task never closes dataStream, signStream or output; closing them is left to the
            // caller.
            return null;
        }

        /**
         * Run on the ui thread only.
         */
        protected void onPostExecute(Void voidParam)
        {
            try
            {
                // Passes the output stream (null in detached mode) with mError, where null means
                // every signer passed. Exceptions from the callback are only logged in debug
                // builds.
                callback.writeError(output, mError);
                if (debugEnabled)
                {
                    Elog.debug(SmimeSignature.class, "verify onPostExecute() finished");
                }
            }
            catch (Exception e)
            {
                if (debugEnabled)
                {
                    Elog.errorWithThrowable(SmimeSignature.class, "error", e);
                }
            }
        }
    }

    /**
     * Get parameter for starting the asyncron Verify.
     *
     * @param signStream Signature included the data
     * @param sender Same as above.
     * @param output Receives the signed content; it is handed to the TaskOutput when the async task is finished.
     * @param callback This is the user of a TaskOutput when the async task
     * is finished.
     * @param context A context used for looking up the stored certificate chain of the sender.
     */
    @Override
    public void verifyEmbedded(InputStream signStream,
            String sender,
            OutputStream output,
            TaskOutput callback,
            Context context)
    {
        // All five arguments are checked up front; here output is required because the embedded
        // content is copied into it.
        if (signStream == null || sender == null ||
                output == null || callback == null || context == null)
        {
            throw new IllegalArgumentException("invalid param");
        }
        try
        {
            // A null dataStream selects VerifyTask's embedded branch, which reads the content out
            // of signStream.
            new VerifyTask(context, this, null,
                    signStream, sender, output, callback).execute();
        }
        catch (Exception e)
        {
            if (debugEnabled)
            {
                Elog.errorWithThrowable(SmimeSignature.class, "error", e);
            }
            throw new SecurityException("security exception");
        }
    }

    /**
     * The alias VerifyTask passes is the normalized sender address.
     */
    protected void saveCertificateChain(
            X509Certificate[] certificateChain,
            String alias,
            Context context) throws CertificateException
    {
        getKeyStore().saveCertificateChain(certificateChain, alias, context);
    }

    @Override
    public SignatureAlgorithm[] getSupportedAlgorithms()
    {
        // The same two algorithms that sign accepts; a new array is returned on each call.
        return new SignatureAlgorithm[]
                {SignatureAlgorithm.RSA_SHA1, SignatureAlgorithm.RSA_SHA256};
    }

    /**
     * Used by SignTask with the sender address as alias; index 0 is taken as the signing
     * certificate.
     */
    protected X509Certificate[] getCertificateChain(String alias, Context context)
    {
        return getKeyStore().getPrivateCertificateChain(alias, context);
    }

    /**
     * Called by VerifyTask just before saving a newer chain under the same alias.
     */
    protected void deleteCertificateChain(String alias, Context context) throws CertificateException
    {
        getKeyStore().removeCertificateChain(alias, context);
    }

    /**
     * Used by VerifyTask to look up a sender's chain; a CertificateException from here is
     * tolerated by the caller.
     */
    protected X509Certificate[] getStoredCertificateChain(String alias, Context context) throws CertificateException
    {
        return getKeyStore().getCertificateChain(alias, context);
    }
}
