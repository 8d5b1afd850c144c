package com.velnenor.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.velnenor.email.security.SmimeHandler;
import com.velnenor.email.security.SmimeHandlerFactory;
import com.velnenor.email.security.SmimeOutput;
import com.velnenor.emailcommon.internet.MimeMessage;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sending as SmtpSender builds mail (SmimeOutput) and reading as the receiving side does
 * (SmimeHandler): signed and encrypted to a recipient whose certificate is known, and a signed
 * message altered on the way. The outcome is in the message's security bits.
 */
@RunWith(RobolectricTestRunner.class)
public class SmimeSendReceiveTest {
    private static final String ALICE = "alice@example.com";
    private static final String BOB = "bob@example.com";
    private static final int SIGNED = 0x2, VALID = 0x4, SIG_FAILED = 0x8, ENCRYPTED = 0x10,
            DECRYPTED = 0x20, DECRYPT_FAILED = 0x40;

    private Context context;
    private Account alice;
    private Account bob;

    @Before
    public void setUp() throws Exception {
        InstallSmimeCertActivityTest.Keys.setUpPlatform();
        context = RuntimeEnvironment.getApplication();
        SmimeKeyStore store = new SmimeKeyStore();
        InstallSmimeCertActivityTest.Keys bobKeys = null;
        for (String email : new String[] {ALICE, BOB}) {
            InstallSmimeCertActivityTest.Keys keys = InstallSmimeCertActivityTest.Keys.issue(email);
            store.savePkcs12PrivateKey(Uri.fromFile(keys.writePkcs12(context.getCacheDir(),
                    email + ".p12")), "secret", email, context);
            bobKeys = keys;
        }
        // Alice knows Bob's certificate, as from a signed message of his
        store.saveCertificateChain2(bobKeys.chain, BOB, context);
        alice = saveAccount(ALICE);
        bob = saveAccount(BOB);
    }

    @After
    public void tearDown() {
        InstallSmimeCertActivityTest.Keys.tearDownPlatform();
    }

    private Account saveAccount(String email) {
        Account account = new Account();
        account.displayName = email;
        account.emailAddress = email;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://user:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.setSigningAlgorithm("RSA_SHA256");
        account.setEncryptionAlgorithm("AES_128_CBC");
        account.save(context);
        return account;
    }

    private byte[] send(int security) throws Exception {
        EmailContent.Message message = new EmailContent.Message();
        message.accountKey = alice.id;
        message.from = ALICE;
        message.to = BOB;
        message.subject = "Plans";
        message.timeStamp = System.currentTimeMillis();
        message.text = "Meet at noon";
        message.security = security;
        message.save(context);
        return InstallSmimeCertActivityTest.Keys.offMainThread(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SmimeOutput.writeMessage(context, message, out);
            return out.toByteArray();
        });
    }

    /** Bob's side: the message as fetched is stored, then loaded as the message view does. */
    private String receive(byte[] mail, EmailContent.Message stored) throws Exception {
        stored.accountKey = bob.id;
        stored.save(context);
        SmimeHandler handler = SmimeHandlerFactory.getHandler();
        handler.storeMessage(context, new MimeMessage(new ByteArrayInputStream(mail)), stored);
        MimeMessage shown = InstallSmimeCertActivityTest.Keys.offMainThread(
                () -> handler.loadSmimeMessage(context, stored));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shown.writeTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void signedAndEncryptedMessageIsDecryptedAndVerified() throws Exception {
        byte[] mail = send(SIGNED | ENCRYPTED);
        String wire = new String(mail, StandardCharsets.UTF_8);
        assertTrue(wire, wire.contains("smime-type=enveloped-data"));
        assertTrue(!wire.contains("Meet at noon"));

        EmailContent.Message stored = new EmailContent.Message();
        String shown = receive(mail, stored);
        assertTrue(shown, shown.contains("multipart/signed"));
        assertTrue(shown, shown.contains("Meet at noon"));
        assertEquals(DECRYPTED | VALID, stored.security & (VALID | SIG_FAILED | DECRYPTED
                | DECRYPT_FAILED));
    }

    @Test
    public void alteredSignedMessageFailsVerification() throws Exception {
        String wire = new String(send(SIGNED), StandardCharsets.UTF_8);
        assertTrue(wire, wire.contains("Meet at noon"));
        byte[] altered = wire.replace("Meet at noon", "Meet at nine").getBytes(
                StandardCharsets.UTF_8);

        EmailContent.Message stored = new EmailContent.Message();
        receive(altered, stored);
        assertEquals(SIG_FAILED, stored.security & (VALID | SIG_FAILED));

        // The same message unaltered verifies, so the failure is the alteration's
        EmailContent.Message intact = new EmailContent.Message();
        receive(wire.getBytes(StandardCharsets.UTF_8), intact);
        assertEquals(VALID, intact.security & (VALID | SIG_FAILED));
    }
}
