package com.velnenor.exchange;

import com.velnenor.emailcommon.utility.CertificateRequestor;

/**
 * Handles requests to install client certificate in the keystore.
 */
public class EasCertificateRequestor extends CertificateRequestor {
}
