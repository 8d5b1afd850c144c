package com.velnenor.smime;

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

}
