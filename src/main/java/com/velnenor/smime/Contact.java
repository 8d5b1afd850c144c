package com.velnenor.smime;

/**
 * A party of a CMS task (a signer or a recipient), as SmimeCrypto and SmimeHandler hand them on.
 */
public interface Contact {
}
