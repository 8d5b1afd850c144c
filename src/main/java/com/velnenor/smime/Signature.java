package com.velnenor.smime;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;

public interface Signature {

    /**
     * Each value names a key type and the digest used with it.
     */
    public enum SignatureAlgorithm {
        RSA_SHA256,
        DSA_SHA256,
        RSASSA_PSS_SHA256,
        RSA_SHA1,
        DSA_SHA1,
        RSA_MD5
    }

    /** Signs dataStream; the outcome goes to callback's writeErrorCode. */
    void sign(InputStream dataStream, SignatureAlgorithm signatureAlgorithm,
            String senderEmailAddress, boolean detached, OutputStream signStream,
            TaskOutput callback, Context context) throws InvalidAlgorithmParameterException;

    /** Verifies a detached signature; the outcome goes to callback's writeError. */
    void verifyDetached(InputStream dataStream, InputStream signStream, String sender,
            TaskOutput callback, Context context);

    /** Verifies signed data and writes its content to output; the outcome goes to writeError. */
    void verifyEmbedded(InputStream signStream, String sender, OutputStream output,
            TaskOutput callback, Context context);

    SignatureAlgorithm[] getSupportedAlgorithms();

}
