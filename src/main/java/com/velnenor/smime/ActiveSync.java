package com.velnenor.smime;

/**
 * S/MIME values of the ActiveSync policy, as a provisioned Policy stores them by name.
 */
public class ActiveSync {

    /** The AllowSMIMEEncryptionAlgorithmNegotiation policy: 0, 1 and 2 in the protocol. */
    public enum AllowSmimeEncryptionAlgorithmNegotiation {
        BLOCK_NEGOTIATION,
        ONLY_STRONG_ALGORITHMS,
        ANY_ALGORITHM
    }
}
