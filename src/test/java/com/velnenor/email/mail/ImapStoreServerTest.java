package com.velnenor.email.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.emailcommon.internet.MimeMessage;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.mail.MessagingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The IMAP store against the test dovecot that .ci/mailservers.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class ImapStoreServerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ImapStore store(int port, int flags, String password) throws MessagingException {
        return (ImapStore) Store.getInstance(
                MailServerSettings.hostAuth("imap", port, flags, password), context);
    }

    private static byte[] message(String subject) {
        return ("From: " + MailServerSettings.ADDRESS + "\r\nTo: " + MailServerSettings.ADDRESS
                + "\r\nSubject: " + subject + "\r\n\r\n.leading dot\r\nbody\r\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void listsFoldersAndFetchesTheShippedMessages() throws Exception {
        ImapStore store = store(MailServerSettings.IMAP_PORT, 0, MailServerSettings.PASSWORD);
        List<String> names = new ArrayList<>();
        boolean trashMarked = false;
        for (ImapStore.FolderInfo folder : store.listFolders()) {
            names.add(folder.name);
            trashMarked |= folder.name.equals("Trash") && folder.attributes.contains("\\Trash");
        }
        assertTrue(names.toString(), names.containsAll(List.of("INBOX", "Sent", "Trash")));
        assertTrue(trashMarked);

        ImapFolder inbox = store.getFolder("INBOX");
        inbox.open(Folder.OpenMode.READ_ONLY);
        try {
            assertTrue(inbox.getMessageCount() >= 3);
            List<String> subjects = new ArrayList<>();
            for (Store.RemoteMessage m : inbox.fetch("1:*", true)) {
                assertNotNull(m.uid);
                assertTrue(m.size > 0 && m.internalDate > 0 && m.flags != null);
                subjects.add(new MimeMessage(new ByteArrayInputStream(m.raw)).getSubject());
            }
            assertTrue(subjects.toString(), subjects.containsAll(List.of(
                    "Welcome to the test mailbox", "Meeting notes", "Report with attachment")));
            String uid = inbox.searchUids("HEADER Message-ID <report-3@localhost>").get(0);
            // Part 2 of the shipped report is its attachment, still base64 as stored.
            assertEquals("UXVhcnRlcmx5IHJlcG9ydDogYWxsIGdvb2QuCg==",
                    new String(inbox.fetchPart(uid, "2"), StandardCharsets.US_ASCII).trim());
        } finally {
            inbox.close(false);
        }
    }

    @Test
    public void appendFlagCopyAndDeleteReachTheServer() throws Exception {
        ImapStore store = store(MailServerSettings.IMAP_PORT, 0, MailServerSettings.PASSWORD);
        String subject = "flags " + System.nanoTime();
        ImapFolder inbox = store.getFolder("INBOX");
        ImapFolder trash = store.getFolder("Trash");
        inbox.open(Folder.OpenMode.READ_WRITE);
        try {
            String uid = inbox.appendMessage(message(subject));
            assertNotNull(uid);
            List<String> uids = Collections.singletonList(uid);
            inbox.setFlags(uids, true, "\\Seen", "\\Flagged");
            Store.RemoteMessage fetched = inbox.fetch(uid, true).get(0);
            assertTrue(fetched.flags.containsAll(List.of("\\Seen", "\\Flagged")));
            assertTrue(new String(fetched.raw, StandardCharsets.UTF_8)
                    .contains("\r\n.leading dot\r\n"));
            inbox.setFlags(uids, false, "\\Seen");
            assertFalse(inbox.fetch(uid, false).get(0).flags.contains("\\Seen"));

            Map<String, String> moved = inbox.copyMessages(uids, "Trash");
            inbox.setFlags(uids, true, "\\Deleted");
            inbox.expunge();
            assertTrue(inbox.searchUids("SUBJECT \"" + subject + "\"").isEmpty());
            String trashUid = moved.get(uid);
            trash.open(Folder.OpenMode.READ_WRITE);
            assertEquals(List.of(trashUid), trash.searchUids("SUBJECT \"" + subject + "\""));
            trash.setFlags(List.of(trashUid), true, "\\Deleted");
        } finally {
            inbox.close(false);
            trash.close(true);
        }
    }

    @Test
    public void idleReportsNewMailAndEndsWhenClosed() throws Exception {
        ImapFolder inbox = store(MailServerSettings.IMAP_PORT, 0, MailServerSettings.PASSWORD)
                .getFolder("INBOX");
        inbox.open(Folder.OpenMode.READ_WRITE);
        int before = inbox.getMessageCount();
        CountDownLatch changed = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Thread idler = new Thread(() -> {
            try {
                inbox.idle(changed::countDown, new AtomicBoolean(false));
            } catch (Throwable t) {
                failure[0] = t;
            }
            ended.countDown();
        });
        idler.start();
        Thread.sleep(500);
        ImapFolder other = store(MailServerSettings.IMAP_PORT, 0, MailServerSettings.PASSWORD)
                .getFolder("INBOX");
        other.open(Folder.OpenMode.READ_WRITE);
        String uid = other.appendMessage(message("idle " + System.nanoTime()));
        assertTrue("no EXISTS during IDLE", changed.await(20, TimeUnit.SECONDS));
        assertEquals(before + 1, inbox.getMessageCount());
        assertTrue(inbox.forceClose());
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertEquals(null, failure[0]);
        assertFalse(inbox.isOpen());
        other.setFlags(List.of(uid), true, "\\Deleted");
        other.close(true);
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        try {
            store(MailServerSettings.IMAP_PORT, 0, "wrong").checkSettings();
            fail();
        } catch (MessagingException e) {
            assertEquals(MessagingException.AUTHENTICATION_FAILED, e.getExceptionType());
        }
    }

    @Test
    public void tlsTrustsTheSelfSignedServerOnlyWhenAsked() throws Exception {
        // STARTTLS (2) and SSL from the start (1), both with trust-all (8).
        store(MailServerSettings.IMAP_PORT, 2 | 8, MailServerSettings.PASSWORD).checkSettings();
        store(MailServerSettings.IMAPS_PORT, 1 | 8, MailServerSettings.PASSWORD).checkSettings();
        try {
            store(MailServerSettings.IMAPS_PORT, 1, MailServerSettings.PASSWORD).checkSettings();
            fail();
        } catch (MessagingException e) {
            assertEquals(MessagingException.UNKNOWN_OR_SELF_SIGNED_CA, e.getExceptionType());
        }
    }
}
