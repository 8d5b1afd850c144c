package com.velnenor.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.TestEmail;
import com.velnenor.email.activity.BodyLoader;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.mail.MailServerSettings;
import com.velnenor.email.mail.Store;
import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.email.security.SmimeHandler;
import com.velnenor.email.security.SmimeHandlerFactory;
import com.velnenor.email.security.SmimeOutput;
import com.velnenor.emailcommon.internet.MimeMessage;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.exchange.eas.EasFullSyncOperation;

import easserver.EasServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
    private static final byte[] NOTES = "Quarterly report\n".getBytes(StandardCharsets.UTF_8);

    private Context context;
    private Account alice;
    private Account bob;
    /** Runs the compose screen's tasks when a test says so. */
    private PausedExecutorService background;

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
        store.saveCertificateChain(bobKeys.chain, BOB, context);
        alice = saveAccount(ALICE);
        bob = saveAccount(BOB);
    }

    @After
    public void tearDown() {
        InstallSmimeCertActivityTest.Keys.tearDownPlatform();
    }

    private Account saveAccount(String email) throws Exception {
        Account account = new Account();
        account.displayName = email;
        account.emailAddress = email;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://user:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.setSigningAlgorithm("RSA_SHA256");
        account.setEncryptionAlgorithm("AES_128_CBC");
        // As the account's security page saves the certificate chosen there
        account.setPrivateKeyAlias(email);
        account.save(context);
        return account;
    }

    private byte[] send(int security) throws Exception {
        return send(security, "Plans");
    }

    private byte[] send(int security, String subject) throws Exception {
        EmailContent.Message message = new EmailContent.Message();
        message.accountKey = alice.id;
        message.from = ALICE;
        message.to = BOB;
        message.subject = subject;
        message.timeStamp = System.currentTimeMillis();
        message.text = "Meet at noon";
        message.security = security;
        message.save(context);
        return write(message);
    }

    /** The message as SmtpSender writes it to the server. */
    private byte[] write(EmailContent.Message message) throws Exception {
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

    /**
     * The local mail user sends to itself through the SMTP server and syncs back over IMAP: a
     * signed mail verifies (which keeps the signer's certificate) and lists no file, an encrypted
     * one then decrypts and shows with its file, their copies in the server's Sent folder as they
     * went out; one to a recipient without a certificate fails as sends fail, staying in the
     * Outbox.
     */
    @Test
    public void sentThroughTheServersComesBackVerifiedAndDecrypted() throws Exception {
        String me = MailServerSettings.ADDRESS;
        new SmimeKeyStore().savePkcs12PrivateKey(Uri.fromFile(InstallSmimeCertActivityTest.Keys
                .issue(me).writePkcs12(context.getCacheDir(), "me.p12")), "secret", me, context);
        Account account = new Account();
        account.displayName = me;
        account.emailAddress = me;
        account.hostAuthRecv = MailServerSettings.hostAuth("imap", MailServerSettings.IMAP_PORT,
                0, MailServerSettings.PASSWORD);
        account.hostAuthSend = MailServerSettings.hostAuth("smtp", MailServerSettings.SMTP_PORT,
                0, MailServerSettings.PASSWORD);
        account.setSigningAlgorithm("RSA_SHA256");
        account.setEncryptionAlgorithm("AES_128_CBC");
        account.certificateAlias = me;
        account.save(context);
        Mailbox inbox = new Mailbox();
        inbox.displayName = "Inbox";
        inbox.serverId = "INBOX";
        inbox.accountKey = account.id;
        inbox.save(context);
        Mailbox sent = new Mailbox();
        sent.displayName = "Sent";
        sent.serverId = "Sent";
        sent.accountKey = account.id;
        sent.type = 5;
        sent.save(context);
        // The engine is a process singleton; this test has an application of its own
        Field instance = Controller.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Controller controller = Controller.getInstance(context);
        List<MessagingException> sendErrors = new CopyOnWriteArrayList<>();
        controller.addResultCallback(new Controller.Result() {
            @Override
            public void onSendResult(MessagingException error, long accountId, long mailboxId,
                    long messageId, int progress) {
                sendErrors.add(error);
            }
        });

        EmailContent.Message signed = sendAndSync(controller, account, inbox, SIGNED, me);
        assertEquals(VALID, signed.security & (VALID | SIG_FAILED));
        // Its signature is no file: no attachment, no clip in the list
        assertEquals(0, EmailContent.Attachment.getAttachmentCount(context, signed.id));
        assertEquals(0, signed.flags & 0x20000000);
        assertEquals(VALID, sentCopy(account, signed.subject).security & (VALID | SIG_FAILED));
        EmailContent.Message encrypted = sendAndSync(controller, account, inbox, ENCRYPTED, me);
        assertEquals(DECRYPTED, encrypted.security & (DECRYPTED | DECRYPT_FAILED));
        // Encrypted for the sender too, so its own copy reads
        assertEquals(DECRYPTED, sentCopy(account, encrypted.subject).security
                & (DECRYPTED | DECRYPT_FAILED));
        BodyLoader.BodyLoaderResult shown = InstallSmimeCertActivityTest.Keys.offMainThread(
                () -> new BodyLoader(context, encrypted.id).loadBody());
        assertTrue(shown.text, shown.text.contains("Meet at noon"));
        assertNotesListed(encrypted);

        sendErrors.clear();
        EmailContent.Message unknown = send(controller, account, ENCRYPTED, "nobody@mail.test");
        while (sendErrors.isEmpty()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(MessagingException.SMIME_ENCRYPTION_ERROR,
                sendErrors.get(0).getExceptionType());
        assertEquals(Mailbox.findMailboxOfType(context, account.id, 4),
                EmailContent.Message.restoreMessageWithId(context, unknown.id).mailboxKey);
    }

    /**
     * Exchange sends as SMTP does: the copy the server keeps of a signed mail verifies. A signed
     * and encrypted mail from Bob syncs decrypted and verified, with its file, as on IMAP; a plain
     * one keeps its accented letters.
     */
    @Test
    public void signedMailSentThroughExchangeArrivesSigned() throws Exception {
        TestEmail.bindExchangeService(context);
        EasServer server = new EasServer(0, ALICE, "secret");
        server.start();
        try {
            alice.hostAuthRecv.setConnection("eas", "127.0.0.1", server.port(), 0);
            alice.hostAuthRecv.setLogin(ALICE, "secret");
            alice.hostAuthRecv.update(context, alice.hostAuthRecv.toContentValues());
            Callable<Integer> sync = () -> new EasFullSyncOperation(context, alice.id, null)
                    .performOperation();
            // Bob knows Alice's certificate
            SmimeKeyStore store = new SmimeKeyStore();
            store.saveCertificateChain(new X509Certificate[] {(X509Certificate) store
                    .getCertificateWithFallback(ALICE, context)}, ALICE, context);
            EmailContent.Message fromBob = new EmailContent.Message();
            fromBob.accountKey = bob.id;
            fromBob.from = BOB;
            fromBob.to = ALICE;
            fromBob.subject = "From Bob";
            fromBob.text = "Meet at noon";
            fromBob.security = SIGNED | ENCRYPTED;
            fromBob.attachments = notes();
            fromBob.save(context);
            server.deliver(new String(write(fromBob), StandardCharsets.UTF_8));
            server.deliver("From: " + BOB + "\r\nTo: " + ALICE + "\r\nSubject: Plain\r\n"
                    + "Content-Type: text/plain; charset=utf-8\r\n"
                    + "Content-Transfer-Encoding: 8bit\r\n\r\nGrüße aus Köln\r\n");
            assertEquals(1, (int) InstallSmimeCertActivityTest.Keys.offMainThread(sync));
            long received = Utility.getFirstRowLong(context, EmailContent.Message.CONTENT_URI,
                    EmailContent.ID_PROJECTION, "accountKey=? AND subject=?",
                    new String[] {String.valueOf(alice.id), "From Bob"}, null, 0, -1L);
            assertEquals(1 | SIGNED | VALID | ENCRYPTED | DECRYPTED, EmailContent.Message
                    .restoreMessageWithId(context, received).security);
            assertTrue(new BodyLoader(context, received).loadBody().html.contains("Meet at noon"));
            assertNotesListed(EmailContent.Message.restoreMessageWithId(context, received));
            // A plain mail comes as asked, not as MIME, and keeps its accented letters
            BodyLoader.BodyLoaderResult plain = new BodyLoader(context, Utility.getFirstRowLong(
                    context, EmailContent.Message.CONTENT_URI, EmailContent.ID_PROJECTION,
                    "subject=?", new String[] {"Plain"}, null, 0, -1L)).loadBody();
            String shown = plain.text + plain.html;
            assertTrue(shown, shown.contains("Grüße aus Köln"));
            send(Controller.getInstance(context), alice, SIGNED, BOB);
            assertEquals(1, (int) InstallSmimeCertActivityTest.Keys.offMainThread(sync));

            EmailContent.Message stored = new EmailContent.Message();
            receive(server.items(EasServer.SENT).get(0).mime, stored);
            assertEquals(VALID, stored.security & (VALID | SIG_FAILED));
        } finally {
            server.stop();
        }
    }

    private EmailContent.Message send(Controller controller, Account account, int security,
            String to) {
        EmailContent.Message message = new EmailContent.Message();
        message.accountKey = account.id;
        message.from = account.emailAddress;
        message.to = to;
        message.subject = "Plans " + System.nanoTime();
        message.timeStamp = System.currentTimeMillis();
        message.text = "Meet at noon";
        message.security = security;
        if ((security & ENCRYPTED) != 0) {
            // With a file, which the recipient finds in the decrypted content
            message.attachments = notes();
        }
        controller.sendMessage(context, message);
        return message;
    }

    /** A file attached as compose keeps it: its bytes in the row. */
    private static ArrayList<EmailContent.Attachment> notes() {
        EmailContent.Attachment notes = new EmailContent.Attachment();
        notes.fileName = "notes.txt";
        notes.mimeType = "text/plain";
        notes.contentBytes = NOTES;
        notes.size = NOTES.length;
        return new ArrayList<>(Collections.singletonList(notes));
    }

    /**
     * The mail lists the file of its decrypted content, with the clip, and it opens through the
     * attachment provider with the bytes sent.
     */
    private void assertNotesListed(EmailContent.Message message) throws Exception {
        EmailContent.Attachment[] files =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(context, message.id);
        assertEquals(1, files.length);
        assertEquals("notes.txt", files[0].fileName);
        assertEquals(NOTES.length, files[0].size);
        try (InputStream in = context.getContentResolver().openInputStream(
                AttachmentUtilities.getAttachmentUri(message.accountKey, files[0].id))) {
            assertArrayEquals(NOTES, IOUtils.toByteArray(in));
        }
        assertEquals(0x20000000, message.flags & 0x20000000);
    }

    /** The copy in the server's Sent folder, stored and loaded as the sender's account reads it. */
    private EmailContent.Message sentCopy(Account account, String subject) throws Exception {
        ImapFolder folder = ((ImapStore) Store.getInstance(account, context)).getFolder("Sent");
        folder.open(Folder.OpenMode.READ_ONLY);
        byte[] raw;
        try {
            raw = folder.fetch(folder.searchUids("SUBJECT \"" + subject + "\"").get(0), true)
                    .get(0).raw;
        } finally {
            folder.close(false);
        }
        EmailContent.Message stored = new EmailContent.Message();
        stored.accountKey = account.id;
        stored.save(context);
        SmimeHandler handler = SmimeHandlerFactory.getHandler();
        handler.storeMessage(context, new MimeMessage(new ByteArrayInputStream(raw)), stored);
        InstallSmimeCertActivityTest.Keys.offMainThread(
                () -> handler.loadSmimeMessage(context, stored));
        return stored;
    }

    /** Sends, then syncs the inbox until the mail is back with its S/MIME outcome. */
    private EmailContent.Message sendAndSync(Controller controller, Account account,
            Mailbox inbox, int security, String to) throws Exception {
        String subject = send(controller, account, security, to).subject;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            controller.syncMailbox(context, account.id, inbox.id, true);
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
            try (Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                    new String[] {"_id"}, "mailboxKey=? AND subject=? AND security&?!=0",
                    new String[] {String.valueOf(inbox.id), subject, String.valueOf(VALID
                            | SIG_FAILED | DECRYPTED | DECRYPT_FAILED)}, null)) {
                if (c.moveToFirst()) {
                    return EmailContent.Message.restoreMessageWithId(context, c.getLong(0));
                }
            }
        }
        throw new AssertionError("not synced: " + subject);
    }

    /** Opens the compose screen as a mailto link does, Alice writing to Bob. */
    private MessageCompose openCompose(String subject) {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + BOB
                + "?subject=" + subject)).setClass(context, MessageCompose.class)
                .putExtra(MessageCompose.EXTRA_ACCOUNT_ID, alice.id)
                .putExtra(Intent.EXTRA_TEXT, "Meet at noon");
        return Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
    }

    /** Saves from the menu and returns the message as stored. */
    private EmailContent.Message save(MessageCompose compose, String subject) {
        shadowOf(compose).clickMenuItem(R.id.save);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Signing and encrypting run their own tasks on the worker that sends
        ShadowPausedAsyncTask.overrideExecutor(null);
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"_id"}, "accountKey=? AND subject=?",
                new String[] {String.valueOf(alice.id), subject}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return EmailContent.Message.restoreMessageWithId(context, c.getLong(0));
        }
    }

    /** What the compose screen's sign and encrypt boxes ask for is what goes out. */
    @Test
    public void composeScreenSignsAndEncryptsTheMessage() throws Exception {
        MessageCompose compose = openCompose("Plans");
        CheckBox signed = (CheckBox) compose.findViewById(R.id.signed);
        CheckBox encrypted = (CheckBox) compose.findViewById(R.id.encrypted);
        // Offered: Alice has a certificate and Bob's is known
        assertEquals(View.VISIBLE, signed.getVisibility());
        assertEquals(View.VISIBLE, encrypted.getVisibility());
        signed.setChecked(true);
        encrypted.setChecked(true);
        EmailContent.Message composed = save(compose, "Plans");

        String wire = new String(write(composed), StandardCharsets.UTF_8);
        assertTrue(wire, wire.contains("smime-type=enveloped-data"));
        assertTrue(!wire.contains("Meet at noon"));
        EmailContent.Message stored = new EmailContent.Message();
        assertTrue(receive(wire.getBytes(StandardCharsets.UTF_8), stored).contains("Meet at noon"));
        assertEquals(DECRYPTED | VALID, stored.security & (VALID | SIG_FAILED | DECRYPTED
                | DECRYPT_FAILED));
    }

    /** Send certificate sends a signed message, whose signature gives Bob Alice's certificate. */
    @Test
    public void composeScreenSendsTheCertificateSigned() throws Exception {
        MessageCompose compose = openCompose("Certificate");
        assertTrue(shadowOf(compose).clickMenuItem(R.id.send_certificate));
        // The boxes are not offered: the message goes signed and not encrypted
        assertEquals(View.GONE, compose.findViewById(R.id.signed).getVisibility());
        assertEquals(View.GONE, compose.findViewById(R.id.encrypted).getVisibility());
        EmailContent.Message composed = save(compose, "Certificate");

        assertEquals(SIGNED, composed.security);
        SmimeKeyStore store = new SmimeKeyStore();
        assertEquals(null, store.getEmailCertificate(ALICE, context));
        EmailContent.Message stored = new EmailContent.Message();
        receive(write(composed), stored);
        assertEquals(VALID, stored.security & (VALID | SIG_FAILED));
        assertTrue(store.getEmailCertificate(ALICE, context) != null);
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
