/*
 * Checks the Protocol helpers that compare a protocol name with the known ones, map it to an
 * account type and tell whether a flag value suits it.
 */
package com.sonyericsson.email.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reads the protocol names through the app's resources: fails when the resource pipeline breaks. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void protocolsResolveFromResources() {
        // "EAS" in upper case still matches, so the name comparison ignores case.
        assertTrue(Protocol.isEas(context, "EAS"));
        assertTrue(Protocol.isImap(context, "imap"));
        // A null name gives false rather than an exception.
        assertFalse(Protocol.isPop3(context, null));
        // EAS maps to the exchange account type, while POP3 shares the email type.
        assertEquals("com.velnenor.exchange", Protocol.getProtocolAccountType(context, "eas"));
        assertEquals("com.velnenor.email", Protocol.getProtocolAccountType(context, "pop3"));
    }

    @Test
    public void flagsFollowTheProtocol() {
        // Flag 256 is refused for EAS but accepted for IMAP.
        assertFalse(Protocol.isFlagCompatible(context, "eas", 256));
        assertTrue(Protocol.isFlagCompatible(context, "imap", 256));
        assertFalse(Protocol.isFlagCompatible(context, "pop3", 1));
        // SMTP is refused even with flag 0.
        assertFalse(Protocol.isFlagCompatible(context, "smtp", 0));
    }
}
