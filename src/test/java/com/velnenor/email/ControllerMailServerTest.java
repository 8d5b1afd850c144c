package com.velnenor.email;

import static com.velnenor.email.TestEmail.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.activity.Flag;
import com.velnenor.email.mail.MailServerSettings;
import com.velnenor.email.mail.Store;
import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.email.provider.SearchContent;
import com.velnenor.email.service.MailService;
import com.velnenor.email.service.PopImapSyncAdapterService;
import com.velnenor.email.service.attachment.AttachmentDownloadService;
import com.velnenor.email.service.imappush.ImapIdleSingleton;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.EmailContent.Attachment;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.HeaderUtils;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.service.jobs.JobServiceIds;
import com.velnenor.emailcommon.utility.AttachmentUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Controller's work for IMAP and POP3 accounts against the test servers that
 * .ci/mailservers.sh starts: inbox sync through the sync adapter's manual sync, sending,
 * read/flag/move/delete reaching the IMAP server, attachment download and a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerMailServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Controller controller;
    private final String token = "ctrl-" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        // The engine is a process singleton; each test has an application of its own.
        Field instance = Controller.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Controller.getInstance(context);
    }

    private Account account(String protocol, int port, String password) {
        Account account = MailServerSettings.saveAccount(context, protocol, port, password);
        // The inbox row, as account setup leaves it.
        Mailbox inbox = new Mailbox();
        inbox.displayName = "Inbox";
        inbox.serverId = "INBOX";
        inbox.accountKey = account.id;
        inbox.type = 0;
        inbox.save(context);
        return account;
    }

    private static ImapStore serverStore() throws MessagingException {
        return (ImapStore) Store.getInstance(MailServerSettings.hostAuth("imap",
                MailServerSettings.IMAP_PORT, 0, MailServerSettings.PASSWORD),
                RuntimeEnvironment.getApplication());
    }

    /** Puts a message with a text attachment into the server's inbox. */
    private void appendToInbox(String subject) throws MessagingException {
        appendToInbox(subject, "Tue, 1 Dec 2026 10:00:00 +0000");
    }

    private void appendToInbox(String subject, String date) throws MessagingException {
        appendToInbox(subject, date, "");
    }

    private void appendToInbox(String subject, String date, String headers)
            throws MessagingException {
        String raw = "From: Carol <carol@localhost>\r\nTo: " + MailServerSettings.ADDRESS
                + "\r\nSubject: " + subject + "\r\nDate: " + date
                + "\r\n" + headers + "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\nBody of " + subject
                + "\r\n--b1\r\nContent-Type: text/plain; name=\"notes.txt\"\r\n"
                + "Content-Disposition: attachment; filename=\"notes.txt\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\nUXVhcnRlcmx5IHJlcG9ydDogYWxsIGdvb2QuCg==\r\n"
                + "--b1--\r\n";
        ImapFolder inbox = serverStore().getFolder("INBOX");
        inbox.open(Folder.OpenMode.READ_WRITE);
        try {
            inbox.appendMessage(raw.getBytes(StandardCharsets.UTF_8));
        } finally {
            inbox.close(false);
        }
    }

    /** UIDs in the server folder of the messages whose subject holds the text. */
    private static List<String> serverUids(String folderName, String subject) throws Exception {
        ImapFolder folder = serverStore().getFolder(folderName);
        folder.open(Folder.OpenMode.READ_ONLY);
        try {
            return folder.searchUids("SUBJECT \"" + subject + "\"");
        } finally {
            folder.close(false);
        }
    }

    private static Set<String> serverFlags(String uid) throws Exception {
        ImapFolder folder = serverStore().getFolder("INBOX");
        folder.open(Folder.OpenMode.READ_ONLY);
        try {
            return folder.fetch(uid, false).get(0).flags;
        } finally {
            folder.close(false);
        }
    }

    private Message localMessage(long accountId, String subject) {
        Cursor c = context.getContentResolver().query(Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "accountKey=? AND subject=?",
                new String[] {Long.toString(accountId), subject}, null);
        try {
            return c.moveToFirst() ? Message.restoreMessageWithId(context, c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    private Message awaitMessage(final long accountId, final String subject) throws Exception {
        waitFor(subject, () -> localMessage(accountId, subject) != null);
        return localMessage(accountId, subject);
    }

    /** Runs the sync adapter as Android does for a sync the user asked for. */
    private void manualSync() throws Exception {
        PopImapSyncAdapterService service =
                Robolectric.setupService(PopImapSyncAdapterService.class);
        Field field = PopImapSyncAdapterService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ((AbstractThreadedSyncAdapter) field.get(service)).onPerformSync(
                new android.accounts.Account(MailServerSettings.ADDRESS, "com.velnenor.email"),
                extras, EmailContent.AUTHORITY, null, new SyncResult());
    }

    @Test
    public void imapInboxSyncsThroughTheSyncAdapter() throws Exception {
        String subject = token + " imap sync";
        String id = "<" + token + "@localhost>";
        appendToInbox(subject, "Tue, 1 Dec 2026 10:00:00 +0000", "Message-ID: " + id + "\r\n");
        appendToInbox("Re: " + subject, "Tue, 1 Dec 2026 11:00:00 +0000",
                "In-Reply-To: " + id + "\r\nReferences: " + id + "\r\n");
        Account account = account("imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
        // A folder row whose folder the server no longer lists, and the outbox and the search
        // results mailbox (as the list makes it) kept here
        Mailbox gone = new Mailbox();
        gone.serverId = token;
        gone.accountKey = account.id;
        gone.type = 1;
        gone.save(context);
        Message old = new Message();
        old.accountKey = account.id;
        old.mailboxKey = gone.id;
        old.save(context);
        Message pending = new Message();
        pending.accountKey = account.id;
        controller.saveToMailbox(context, pending, 4);
        long search = SearchContent.getSearchMailboxId(context, gone.id);

        manualSync();

        Message message = awaitMessage(account.id, subject);
        assertEquals(Mailbox.findMailboxOfType(context, account.id, 0), message.mailboxKey);
        assertEquals("Carol", message.displayName);
        assertFalse(message.mFlagRead);
        assertTrue(message.flagAttachment);
        // Not inline: the list shows the clip
        assertEquals(0x20000000, message.flags & 0x20000000);
        assertEquals("Body of " + subject, EmailContent.Body.loadText(context, message.id)
                .trim());
        Attachment[] atts = Attachment.restoreAttachmentsWithMessageId(context, message.id);
        assertEquals(1, atts.length);
        assertEquals("notes.txt", atts[0].fileName);
        assertTrue(atts[0].isNotLoaded());
        // The reply (In-Reply-To, References) is in the conversation of the mail it answers
        assertEquals(id, message.threadId);
        Message reply = awaitMessage(account.id, "Re: " + subject);
        assertEquals(id, reply.threadId);
        // and keeps its references, which a reply to it names before the reply's own id
        assertEquals(id, HeaderUtils.loadHeaders(context, reply.id).getFirstHeader("References"));
        // The folder list came along, the special folders typed by their server attributes.
        assertNotNull(Mailbox.restoreMailboxOfType(context, account.id, 5));
        assertEquals("Trash", Mailbox.restoreMailboxOfType(context, account.id, 6).serverId);
        // The row of the folder gone from the server went with its mail; the outbox and the
        // search mailbox stay.
        assertEquals(null, Mailbox.restoreMailboxWithId(context, gone.id));
        assertEquals(null, Message.restoreMessageWithId(context, old.id));
        assertNotNull(Message.restoreMessageWithId(context, pending.id));
        assertNotNull(Mailbox.restoreMailboxWithId(context, search));
    }

    @Test
    public void pop3InboxSyncsThroughTheSyncAdapter() throws Exception {
        final String subject = token + " pop3 sync";
        appendToInbox(subject);
        appendToInbox(token + " pop3 minutes", "Sun, 13 Dec 2026 18:21 -0500");
        Account account = account("pop3", MailServerSettings.POP3_PORT,
                MailServerSettings.PASSWORD);

        manualSync();

        Message message = awaitMessage(account.id, subject);
        assertNotNull(message.serverId);
        // POP3 gives no internal date: the mail is dated by its Date header, seconds or not
        assertEquals(1796119200000L, message.timeStamp);
        assertEquals(1797204060000L, awaitMessage(account.id, token + " pop3 minutes").timeStamp);
        assertEquals("Body of " + subject, EmailContent.Body.loadText(context, message.id)
                .trim());

        // POP3 keeps no trash on the server: deleting removes it there, so no sync brings it back.
        controller.deleteMessage(context, message.id);
        waitFor("POP3 delete", () -> serverUids("INBOX", subject).isEmpty());
        assertEquals(null, Message.restoreMessageWithId(context, message.id));
    }

    @Test
    public void readFlagMoveAndDeleteReachTheImapServer() throws Exception {
        final String subject = token + " changes";
        appendToInbox(subject);
        Account account = account("imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
        controller.checkMail(context, account.id, true);
        final Message message = awaitMessage(account.id, subject);
        final String uid = message.serverId;

        controller.setMessageRead(context, message.id, true);
        controller.setMessageFlag(context, message.id, true, Flag.Status.ACTIVE);
        waitFor("\\Seen and \\Flagged", () -> serverFlags(uid).containsAll(
                List.of("\\Seen", "\\Flagged")));
        controller.setMessageRead(context, message.id, false);
        waitFor("\\Seen cleared", () -> !serverFlags(uid).contains("\\Seen"));

        // Deleting from the inbox moves the message to the trash, here and on the server; a sync
        // of the inbox that reads it while the move waits for the server (the engine's thread
        // held until the delete is done here) leaves it out.
        final long trashId = Mailbox.findMailboxOfType(context, account.id, 6);
        CountDownLatch deleted = new CountDownLatch(1);
        Field executor = Controller.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(controller)).execute(() -> {
            try {
                deleted.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        controller.syncMailbox(context, account.id, message.mailboxKey, true);
        controller.deleteMessages(context, new long[] {message.id});
        deleted.countDown();
        waitFor("move to Trash", () -> serverUids("INBOX", subject).isEmpty()
                && !serverUids("Trash", subject).isEmpty());
        assertEquals(0, EmailContent.count(context, Message.CONTENT_URI,
                "mailboxKey=? AND subject=?", new String[] {Long.toString(message.mailboxKey),
                        subject}));
        waitFor("new UID", () -> {
            Message moved = Message.restoreMessageWithId(context, message.id);
            return moved.mailboxKey == trashId && moved.serverId != null
                    && serverUids("Trash", subject).contains(moved.serverId);
        });

        // Deleting from the trash removes it for good.
        controller.deleteMessage(context, message.id);
        waitFor("delete from Trash", () -> serverUids("Trash", subject).isEmpty());
        assertEquals(null, Message.restoreMessageWithId(context, message.id));
    }

    @Test
    public void sentMessageArrivesInTheServerMailbox() throws Exception {
        final String subject = token + " sent";
        Account account = account("imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
        controller.checkMail(context, account.id, true);
        waitFor("folders", () -> Mailbox.findMailboxOfType(context, account.id, 5) != -1);

        // As a quick reply is sent: saved as a draft, then sent.
        Message message = new Message();
        message.accountKey = account.id;
        message.from = MailServerSettings.ADDRESS;
        message.to = MailServerSettings.ADDRESS;
        message.subject = subject;
        message.text = "Sent from the app";
        message.timeStamp = System.currentTimeMillis();
        controller.saveMessage(context, message, 3);
        controller.sendMessage(context, message);

        waitFor("delivery", () -> !serverUids("INBOX", subject).isEmpty());
        // Filed in Sent, here and in the server's Sent folder.
        final long sentId = Mailbox.findMailboxOfType(context, account.id, 5);
        waitFor("filed in Sent", () -> Message.restoreMessageWithId(context, message.id)
                .mailboxKey == sentId);
        assertFalse(serverUids("Sent", subject).isEmpty());
        // The mail delivered, its copy in the server's Sent and the Sent row carry one Message-ID.
        String messageId = Message.restoreMessageWithId(context, message.id).messageId;
        assertNotNull(messageId);
        for (String folderName : new String[] {"INBOX", "Sent"}) {
            ImapFolder folder = serverStore().getFolder(folderName);
            folder.open(Folder.OpenMode.READ_ONLY);
            try {
                assertEquals(folderName, 1, folder.searchUids("SUBJECT \"" + subject
                        + "\" HEADER Message-ID \"" + messageId + "\"").size());
            } finally {
                folder.close(false);
            }
        }
    }

    private Message outboxMessage(Account account, String to, String subject) {
        Message message = new Message();
        message.accountKey = account.id;
        message.from = MailServerSettings.ADDRESS;
        message.to = to;
        message.subject = subject;
        message.text = "Queued";
        message.timeStamp = System.currentTimeMillis();
        controller.saveMessage(context, message, 4);
        return message;
    }

    @Test
    public void failedMessagesDoNotHoldBackTheRestOfTheOutbox() throws Exception {
        final String subject = token + " after failures";
        Account account = account("imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
        // One that cannot be written (its attachment served by no app), one refused by the
        // server, then one that can go
        Message unreadable = outboxMessage(account, MailServerSettings.ADDRESS, token + " lost");
        Attachment lost = new Attachment();
        lost.fileName = "gone.txt";
        lost.mimeType = "text/plain";
        lost.setContentUri("content://com.example.gone/1");
        lost.messageKey = unreadable.id;
        lost.save(context);
        outboxMessage(account, "nosuchuser@localhost", token + " refused");
        outboxMessage(account, MailServerSettings.ADDRESS, subject);

        controller.sendPendingMessages(context, account.id);
        waitFor("delivery", () -> !serverUids("INBOX", subject).isEmpty());
    }

    /** Android binds the engine's service that the download service asks for. */
    private void bindEngineService() {
        Intent intent = new Intent(context, Controller.ControllerService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent,
                        intent.getComponent(), Robolectric.setupService(
                                Controller.ControllerService.class).onBind(intent));
    }

    @Test
    public void attachmentDownloadsThroughTheDownloadService() throws Exception {
        String subject = token + " attachment";
        appendToInbox(subject);
        Account account = account("imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
        controller.checkMail(context, account.id, true);
        Message message = awaitMessage(account.id, subject);
        final Attachment att = Attachment.restoreAttachmentsWithMessageId(context,
                message.id)[0];

        // A download the user asked for (flag 2), picked up by the download service when the
        // app starts it; the service binds the engine's service for IMAP and POP3 accounts.
        ContentValues cv = new ContentValues();
        cv.put("flags", 2);
        att.update(context, cv);
        bindEngineService();
        AttachmentDownloadService.startDownloadService(context, null);

        waitFor("download", () -> Attachment.restoreAttachmentWithId(context, att.id)
                .getContentUri() != null);
        File file = AttachmentUtilities.getAttachmentFilename(context, account.id, att.id);
        assertEquals("Quarterly report: all good.\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(AttachmentUtilities.getAttachmentUri(account.id, att.id).toString(),
                Attachment.restoreAttachmentWithId(context, att.id).getContentUri());
        // The request is done: its flag is cleared, so no restart queues it again.
        waitFor("request cleared", () -> Attachment.restoreAttachmentWithId(context, att.id)
                .flags == 0);
    }

    /**
     * A forward sent before the attachment it forwards was loaded: its copy of the attachment
     * (asked for to send, flag 4, as the compose screen saves it) is downloaded from the forwarded
     * mail first, then the outbox goes out with it.
     */
    @Test
    public void forwardIsSentWithItsAttachmentOnceDownloaded() throws Exception {
        String subject = token + " forward";
        appendToInbox(subject);
        Account account = account("imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
        controller.checkMail(context, account.id, true);
        Message source = awaitMessage(account.id, subject);
        bindEngineService();
        Message forward = new Message();
        forward.accountKey = account.id;
        forward.from = MailServerSettings.ADDRESS;
        forward.to = MailServerSettings.ADDRESS;
        forward.subject = "Fwd: " + subject;
        forward.text = "Forwarded";
        forward.timeStamp = System.currentTimeMillis();
        forward.sourceKey = source.id;
        controller.saveMessage(context, forward, 3);
        ContentValues copy = Attachment.restoreAttachmentsWithMessageId(context, source.id)[0]
                .toContentValues();
        copy.put("messageKey", forward.id);
        copy.put("flags", 4);
        context.getContentResolver().insert(Attachment.CONTENT_URI, copy);
        controller.sendMessageAfterLoading(context, forward);

        // Once it is downloaded, the download service schedules the send job, which does this
        waitFor("download", () -> Attachment.restoreAttachmentsWithMessageId(context,
                forward.id)[0].flags == 0);
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(
                JobServiceIds.createSendPendingMailsId(account.id)));
        controller.sendPendingMessages(context, account.id);
        waitFor("delivery", () -> !serverUids("INBOX", forward.subject).isEmpty());
        ImapFolder inbox = serverStore().getFolder("INBOX");
        inbox.open(Folder.OpenMode.READ_ONLY);
        try {
            String raw = new String(inbox.fetch(serverUids("INBOX", forward.subject).get(0), true)
                    .get(0).raw, StandardCharsets.UTF_8);
            assertTrue(raw, raw.contains("UXVhcnRlcmx5IHJlcG9ydDogYWxsIGdvb2QuCg=="));
        } finally {
            inbox.close(false);
        }
        waitFor("outbox empty", () -> Message.restoreMessageWithId(context, forward.id)
                .mailboxKey == Mailbox.findMailboxOfType(context, account.id, 5));
    }

    @Test
    public void imapIdlePushSyncsNewMail() throws Exception {
        Account account = account("imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
        // Push (-2) on the account and its inbox, with sync on for its Android account.
        ContentValues cv = new ContentValues();
        cv.put("syncInterval", -2);
        account.update(context, cv);
        EmailContent.update(context, Mailbox.CONTENT_URI,
                Mailbox.findMailboxOfType(context, account.id, 0), cv);
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(new android.accounts.Account(
                MailServerSettings.ADDRESS, Protocol.getImapAccountType(context)),
                EmailContent.AUTHORITY, true);
        Field instance = ImapIdleSingleton.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            // As the app does when its accounts change: the mail service reschedules.
            MailService.reschedule(context);
            assertEquals(Integer.valueOf(1), ImapIdleSingleton.getInstance(context)
                    .scheduleConfigUpdate().get());
            // The task's first pass syncs the inbox; mail that comes later arrives through IDLE.
            final long inboxId = Mailbox.findMailboxOfType(context, account.id, 0);
            waitFor("first sync", () -> Mailbox.restoreMailboxWithId(context, inboxId)
                    .syncTime > 0);
            Thread.sleep(1000);
            String subject = token + " pushed";
            appendToInbox(subject);
            awaitMessage(account.id, subject);
        } finally {
            ImapIdleSingleton.getInstance(context).scheduleCancelAllTasks().get();
        }
    }

    /** The titles of the notifications on the status bar. */
    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : Shadows.shadowOf(context.getSystemService(
                NotificationManager.class)).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    @Test
    public void wrongPasswordIsReportedAsAuthenticationFailureAndNotified() throws Exception {
        account("imap", MailServerSettings.IMAP_PORT, "wrong-password");
        final AtomicReference<MessagingException> error = new AtomicReference<>();
        controller.addResultCallback(new Controller.Result() {
            @Override
            public void onMailboxError(MessagingException e, long accountId, long mailboxId,
                    int progress) {
                error.set(e);
            }
        });
        manualSync();
        waitFor("error", () -> error.get() != null);
        assertEquals(MessagingException.AUTHENTICATION_FAILED, error.get().getExceptionType());
        assertTrue(notificationTitles().contains(context.getString(R.string.login_failed_title)));
    }

    @Test
    public void sendRefusedByTheServerIsNotifiedUntilItIsSent() throws Exception {
        Account account = account("imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
        // The outgoing server refuses the sign-in
        ContentValues refused = new ContentValues();
        refused.put("flags", 4);
        refused.put("password", "wrong-password");
        EmailContent.update(context, HostAuth.CONTENT_URI, account.hostAuthKeySend, refused);
        Message message = new Message();
        message.accountKey = account.id;
        message.from = MailServerSettings.ADDRESS;
        message.to = MailServerSettings.ADDRESS;
        message.subject = token + " refused";
        message.text = "Not sent";
        message.timeStamp = System.currentTimeMillis();
        controller.sendMessage(context, message);
        waitFor("send failure notification", () -> notificationTitles().contains(
                context.getString(R.string.email_strings_ics_notificaiton_send_fail_txt)));

        // The password is put right and the outbox sent again
        refused.put("password", MailServerSettings.PASSWORD);
        EmailContent.update(context, HostAuth.CONTENT_URI, account.hostAuthKeySend, refused);
        controller.sendPendingMessages(context, account.id);
        waitFor("delivery", () -> !serverUids("INBOX", message.subject).isEmpty());
        waitFor("failure notification gone", () -> notificationTitles().isEmpty());
    }
}
