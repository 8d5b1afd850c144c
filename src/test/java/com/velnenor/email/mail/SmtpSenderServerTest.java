package com.velnenor.email.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.email.mail.transport.SmtpSender;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The SMTP sender against the test postfix, delivering into the test dovecot's inbox. */
@RunWith(RobolectricTestRunner.class)
public class SmtpSenderServerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SmtpSender sender(int flags, String password) throws MessagingException {
        return (SmtpSender) Sender.getInstance(context, MailServerSettings.hostAuth("smtp",
                MailServerSettings.SMTP_PORT, flags, password));
    }

    @Test
    public void sentMessageArrivesInTheImapInbox() throws Exception {
        String subject = "sent " + System.nanoTime();
        byte[] message = ("From: " + MailServerSettings.ADDRESS + "\nTo: "
                + MailServerSettings.ADDRESS + "\nSubject: " + subject + "\n\n.dot line\nend\n")
                .getBytes(StandardCharsets.UTF_8);
        // STARTTLS with trust-all, then AUTH.
        SmtpSender sender = sender(2 | 4 | 8, MailServerSettings.PASSWORD);
        try {
            sender.sendMessage(MailServerSettings.ADDRESS, List.of(MailServerSettings.ADDRESS),
                    message);
        } finally {
            sender.close();
        }

        String raw = receive(subject);
        assertTrue(raw, raw.contains("\r\n.dot line\r\nend\r\n"));
    }

    /** Polls the IMAP inbox for a message with the subject; returns it whole, and deletes it. */
    private String receive(String subject) throws Exception {
        ImapFolder inbox = ((ImapStore) Store.getInstance(MailServerSettings.hostAuth("imap",
                MailServerSettings.IMAP_PORT, 0, MailServerSettings.PASSWORD), context))
                .getFolder("INBOX");
        try {
            List<String> uids = List.of();
            for (int i = 0; i < 50 && uids.isEmpty(); i++) {
                Thread.sleep(200);
                inbox.close(false);
                inbox.open(Folder.OpenMode.READ_WRITE);
                uids = inbox.searchUids("SUBJECT \"" + subject + "\"");
            }
            assertEquals(1, uids.size());
            String raw = new String(inbox.fetch(uids.get(0), true).get(0).raw,
                    StandardCharsets.UTF_8);
            inbox.setFlags(uids, true, "\\Deleted");
            return raw;
        } finally {
            inbox.close(true);
        }
    }

    @Test
    public void messageWrittenInTheAppIsSentToItsRecipients() throws Exception {
        Account account = new Account();
        account.emailAddress = MailServerSettings.ADDRESS;
        // As setup names it (the shortcut to the account's inbox is labelled with it)
        account.displayName = MailServerSettings.ADDRESS;
        account.hostAuthRecv = MailServerSettings.hostAuth("imap", MailServerSettings.IMAP_PORT,
                0, MailServerSettings.PASSWORD);
        account.hostAuthSend = MailServerSettings.hostAuth("smtp", MailServerSettings.SMTP_PORT,
                4, MailServerSettings.PASSWORD);
        account.save(context);
        String subject = "from the app " + System.nanoTime();
        EmailContent.Message message = new EmailContent.Message();
        message.accountKey = account.id;
        message.from = MailServerSettings.ADDRESS;
        message.to = "Mail Test <" + MailServerSettings.ADDRESS + ">";
        message.subject = subject;
        message.timeStamp = System.currentTimeMillis();
        message.save(context);
        EmailContent.Body body = new EmailContent.Body();
        body.messageKey = message.id;
        body.textContent = "Written in the app";
        body.save(context);

        Sender sender = Sender.getInstance(context,
                Account.restoreAccountWithId(context, account.id));
        try {
            sender.sendMessage(message.id);
        } finally {
            sender.close();
        }
        String raw = receive(subject);
        assertTrue(raw, raw.contains("Subject: " + subject));
        assertTrue(raw, raw.contains("Written in the app"));
    }

    @Test
    public void wrongPasswordIsAnSmtpAuthenticationFailure() throws Exception {
        try {
            sender(4, "wrong").checkSettings();
            fail();
        } catch (MessagingException e) {
            assertEquals(MessagingException.SMTP_AUTHENTICATION_FAILED, e.getExceptionType());
        }
    }

    @Test
    public void exchangeAccountsHaveNoOutgoingSettings() throws Exception {
        assertTrue(sender(0, "").getSettingsActivity() != null);
        assertNull(Sender.getInstance(context, MailServerSettings.hostAuth("eas", 443, 1, ""))
                .getSettingsActivity());
    }
}
