package com.velnenor.smime;

import android.content.Context;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Looks up the certificates of S/MIME correspondents.
 */
public interface KeyStore {

    /** The certificate saved for the address, or null when none was saved. */
    Certificate getEmailCertificate(String emailAddress, Context context)
            throws CertificateException;
}
