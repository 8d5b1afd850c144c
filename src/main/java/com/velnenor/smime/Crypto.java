package com.velnenor.smime;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Content-encryption choices: AES in CBC mode at three key sizes, or Triple DES.
 */
public interface Crypto {

    public enum CryptoAlgorithm {
        AES_128_CBC,
        AES_192_CBC,
        AES_256_CBC,
        TRIPLE_DES
    }

    /**
     * Encrypts input for the receivers into output; the outcome goes to taskOutput's
     * writeErrorReport.
     */
    void encrypt(InputStream input, CryptoAlgorithm algorithm, Contact[] receivers,
            OutputStream output, TaskOutput taskOutput, Context context)
            throws NoSuchAlgorithmException;

    /**
     * Decrypts input with the key stored under alias into output; the outcome goes to
     * taskOutput's writeErrorMessage.
     */
    void decrypt(InputStream input, String alias, OutputStream output, TaskOutput taskOutput,
            Context context);

    CryptoAlgorithm[] getCryptoAlgorithms();

}
