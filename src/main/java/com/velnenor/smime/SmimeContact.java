/*
 * Holds an S/MIME contact's alias, signature algorithms and certificate bytes, each null until
 * set.
 */
package com.velnenor.smime;

public class SmimeContact implements Contact {

    public String alias = null;

    public Signature.SignatureAlgorithm[] algorithms = null;

    public byte[] certificateData = null;

}
