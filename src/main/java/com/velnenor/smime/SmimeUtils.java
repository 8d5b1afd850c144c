/*
 * Email helpers for the S/MIME code: normalizeEmail lower-cases an address and accepts it only if
 * isValidEmail passes, which also allows the "Name <address>" form. getEmailFromCertificate finds
 * a certificate's address, first from its subject alternative names and then from the subject's
 * email attribute, and runs the result through normalizeEmail. copyStream is a plain buffered
 * copy.
 */
package com.velnenor.smime;

import android.text.TextUtils;
import android.util.Patterns;

import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class SmimeUtils {

    private static final boolean debugEnabled = DebugSettings.isDebugEnabled();

    protected static String normalizeEmail(String emailAddress) throws Exception {
        String normalizedEmail = emailAddress.toLowerCase(Locale.ENGLISH);
        if (isValidEmail(normalizedEmail)) {
            return normalizedEmail;
        }
        throw new Exception("not a valid e-mail address");
    }

    /**
     * Returns the normalized address or null. A valid rfc822Name from the subject alternative
     * names wins, and otherwise the subject's email attribute is tried and normalized.
     */
    protected static String getEmailFromCertificate(X509Certificate cert) {
        String name = null;
        Collection subjectAlternativeNames = null;
        try {
            subjectAlternativeNames = X509ExtensionUtil.getSubjectAlternativeNames(cert);
        } catch (Exception e) {
            // fall back to the subject name below
        }

        if (debugEnabled) {
            Elog.info(SmimeUtils.class, "SubjectAlternativeName is '" + subjectAlternativeNames
                    + "'");
        }
        if (subjectAlternativeNames != null) {
            // Every entry is scanned and each rfc822Name overwrites the last, so with several the
            // final one is used.
            for (Object item : subjectAlternativeNames) {
                List data = (List) item;
                if (data.size() < 2) {
                    continue;
                }
                // type 1 is an rfc822Name
                if ((Integer) data.get(0) == 1) {
                    name = (String) data.get(1);
                }
            }
        }

        if (name != null) {
            try {
                name = normalizeEmail(name);
                return name;
            } catch (Exception e) {
                if (debugEnabled) {
                    Elog.error(SmimeUtils.class, e.getMessage());
                }
            }
        }

        X500Principal subj = cert.getSubjectX500Principal();
        try {
            X500Name subject = new X500Name(subj.getName());
            if (debugEnabled) {
                Elog.info(SmimeUtils.class, "SubjectX500Principal is '" + subject + "'");
            }
            // Only the first email RDN in the subject is read.
            RDN[] oids = subject.getRDNs(BCStyle.E);
            if (oids != null) {
                AttributeTypeAndValue attr = oids[0].getFirst();
                if (attr != null) {
                    name = IETFUtils.valueToString(attr.getValue());
                }
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Elog.error(SmimeUtils.class, e.getMessage());
            }
        }

        // An invalid subject address gives null instead of the raw string.
        if (name != null) {
            try {
                name = normalizeEmail(name);
            } catch (Exception e) {
                name = null;
                if (debugEnabled) {
                    Elog.error(SmimeUtils.class, e.getMessage());
                }
            }
        }

        return name;
    }

    /**
     * Copies in 4 KB chunks until end of stream and neither flushes nor closes either stream.
     */
    protected static void copyStream(InputStream inputStream, OutputStream out)
            throws IOException {
        int length;
        byte[] buffer = new byte[4 * 1024];

        while ((length = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    public static final Pattern NAME_ADDRESS_PATTERN = Pattern
            .compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    /**
     * Null or empty input is rejected, and a "Name <address>" string is checked on its bracketed
     * part alone, against Android's EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmail(String email) {

        if (TextUtils.isEmpty(email)) {
            return false;
        }

        String realEmail;

        Matcher m = NAME_ADDRESS_PATTERN.matcher(email);
        if (m.matches()) {
            realEmail = m.group(2);
        } else {
            realEmail = email;
        }

        return Patterns.EMAIL_ADDRESS.matcher(realEmail).matches();
    }

}
