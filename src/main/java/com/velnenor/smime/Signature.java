package com.velnenor.smime;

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

}
