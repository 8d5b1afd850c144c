/*
 * Runs the EAS mail operations end to end against a JDK HttpServer on a free local port. The Cmd
 * value in each request's query picks a canned answer built with the Serializer, while Collector
 * decodes the request's WBXML and keeps the first value of each tag in LEAVES; the handler stores
 * that map under the command in mLastRequest, which tests read to check what the client sent. The
 * account saved in setUp points at this server. Tests that look up mailboxes first run a full sync
 * so the folders from the FolderSync answer exist. mSyncKey counts Sync requests across a whole
 * test and decides when the inbox message appears.
 */
package com.velnenor.exchange.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velnenor.emailcommon.mail.PackedString;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.OofSettings;
import com.velnenor.emailcommon.service.SearchParams;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The mail jobs of the Exchange engine against a small HTTP server on 127.0.0.1: folder and
 * inbox sync, sending from the outbox, out of office, a meeting response and a server search.
 */
@RunWith(RobolectricTestRunner.class)
public class EasMailJobsTest {
    /**
     * Only these tags are recorded; every other tag, container or not, is passed over without
     * reading its value.
     */
    private static final int[] LEAVES = {11, 13, 18, 981, 1105, 1162, 1170, 1360, 517, 518, 520, 524};

    private HttpServer mServer;
    private Context mContext;
    private Account mAccount;
    /**
     * Keyed by command, so a later request with the same command replaces the earlier map.
     */
    private final Map<String, Map<Integer, String>> mLastRequest = new HashMap<>();
    /**
     * Incremented on every Sync request and shared by all folders, so sync keys run s1, s2 and so
     * on in request order.
     */
    private int mSyncKey;

    /** Collects the values of leaf tags of a request (containers are walked through). */
    static class Collector extends Parser {
        final Map<Integer, String> mValues = new HashMap<>();

        Collector(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            int t;
            while ((t = nextTag(START_DOCUMENT)) != DONE) {
                for (int leaf : LEAVES) {
                    if (leaf == t) {
                        // putIfAbsent keeps the first value when a tag repeats, and getValue is
                        // called only for listed tags.
                        mValues.putIfAbsent(t, getValue());
                    }
                }
            }
            return true;
        }
    }

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back below for the HostAuth.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // The regex keeps only the value after Cmd= up to the next &; a query without Cmd=
            // comes back whole and falls to the default answer.
            String command = exchange.getRequestURI().getRawQuery()
                    .replaceAll(".*Cmd=([^&]*).*", "$1");
            Collector collector = new Collector(exchange.getRequestBody());
            collector.parse();
            // The request is parsed before answering so that answer() can echo values taken from
            // it.
            mLastRequest.put(command, collector.mValues);
            Serializer s = new Serializer();
            answer(command, collector.mValues, s);
            s.done();
            byte[] body = s.toByteArray();
            // Four bytes is only the header, as in the round-trip header test; a response length
            // of -1 makes HttpServer send no body.
            if (body.length == 4) {
                // Nothing but the header: an empty answer (SendMail success)
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();

        HostAuth hostAuth = new HostAuth();
        hostAuth.mProtocol = "eas";
        hostAuth.mAddress = "127.0.0.1";
        hostAuth.mPort = mServer.getAddress().getPort();
        hostAuth.mLogin = "user@example.test";
        hostAuth.mPassword = "secret";
        mAccount = new Account();
        mAccount.emailAddress = "user@example.test";
        mAccount.displayName = "Work";
        mAccount.protocolVersion = "14.1";
        mAccount.hostAuthRecv = hostAuth;
        // Saving gives the account the row id that every operation in these tests is built with.
        mAccount.save(mContext);
    }

    @After
    public void tearDown() {
        // stop(0) does not wait for open exchanges before shutting the server down.
        mServer.stop(0);
    }

    /** The server: inbox "1" with one message, sent "5", outbox "6". */
    private void answer(String command, Map<Integer, String> request, Serializer s) {
        switch (command) {
            case "FolderSync":
                s.start(470).data(460, "1").data(466, "f1").start(462);
                s.start(463).data(456, "1").data(457, "0").data(455, "Inbox").data(458, "2").end();
                s.start(463).data(456, "5").data(457, "0").data(455, "Sent").data(458, "5").end();
                s.start(463).data(456, "6").data(457, "0").data(455, "Outbox").data(458, "6")
                        .end();
                s.end().end();
                break;
            case "Sync":
                // Each Sync answer carries the next sync key and echoes the collection id the
                // request sent under 18.
                s.start(5).start(28).start(15).data(11, "s" + (++mSyncKey))
                        .data(18, request.get(18)).data(14, "1");
                // The message is served only when the request's sync key is not "0" and this is
                // the second Sync request overall.
                if (!"0".equals(request.get(11)) && mSyncKey == 2) {
                    s.start(22).start(7).data(13, "1:1").start(29);
                    s.data(152, "\"Ann Example\" <ann@example.test>");
                    s.data(150, "user@example.test").data(148, "Budget");
                    s.data(143, "2024-03-01T10:00:00.000Z").data(149, "0");
                    s.start(1098).data(1094, "1").data(1099, "Numbers attached").end();
                    s.end().end().end();
                }
                s.end().end().end();
                break;
            case "SendMail":
                break;
            case "Settings":
                s.start(1157).data(1158, "1").start(1161).data(1158, "1");
                // A read request carries no value under 1162, so it gets the stored settings back;
                // a set request, which sends the state there as the last settings test shows, gets
                // only the status.
                if (request.get(1162) == null) {
                    s.start(1159).data(1162, "1");
                    s.start(1165).tag(1166).data(1169, "1").data(1170, "Away").data(1171, "TEXT")
                            .end();
                    s.start(1165).tag(1168).data(1169, "0").end();
                    s.end();
                }
                s.end().end();
                break;
            case "MeetingResponse":
                // Echoes the value the client sent under 520, which is the invite's serverId in
                // the meeting test.
                s.start(519).start(522).data(520, request.get(520)).data(523, "1")
                        .data(517, "cal-9").end().end();
                break;
            case "ItemOperations":
                s.start(1285).data(1293, "1").start(1294).start(1286).data(1293, "1");
                // A value under 1105, the attachment location in the fetch test, marks an
                // attachment fetch; otherwise the body answer echoes the serverId (13) and
                // collection id (18) it was asked for.
                if (request.get(1105) != null) {
                    // Attachment: "PDF-1" in base64
                    s.data(1105, request.get(1105)).start(1291).data(1111, "application/pdf")
                            .data(1292, "UERGLTE=").end();
                } else {
                    s.data(13, request.get(13)).data(18, request.get(18)).start(1291);
                    s.start(1098).data(1094, "2").data(1099, "<p>Full budget</p>").end().end();
                }
                s.end().end().end();
                break;
            case "Search":
                s.start(965).data(972, "1").start(973).start(967).data(972, "1");
                s.start(974).data(16, "Email").data(983, "RgAAAA1").start(975);
                s.data(148, "Budget 2024").data(152, "ann@example.test")
                        .data(143, "2024-01-02T03:04:05.000Z");
                // The body repeats the query text received under 981.
                s.start(1098).data(1094, "1").data(1099, "match " + request.get(981)).end();
                s.end().end();
                s.data(971, "0-0").data(976, "1").end().end().end();
                break;
            default:
                // Any other command gets a single empty element.
                s.start(5).end();
                break;
        }
    }

    private int syncInbox() {
        // Runs a full account sync with an empty Bundle and returns its result code, which each
        // test here expects to be 1.
        return new EasFullSyncOperation(mContext, mAccount.id, new Bundle()).performOperation();
    }

    @Test
    public void inboxSyncsAndOutboxMailIsSent() {
        // On this first run, FolderSync creates the folders and the inbox Sync brings in the one
        // message.
        assertEquals(1, syncInbox());
        long inbox = Mailbox.findMailboxOfType(mContext, mAccount.id, 0);
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"_id"}, "mailboxKey=?", new String[] {String.valueOf(inbox)},
                null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            EmailContent.Message message =
                    EmailContent.Message.restoreMessageWithId(mContext, c.getLong(0));
            assertEquals("Budget", message.subject);
            assertEquals("1:1", message.serverId);
            // The "0" served under 149 arrives as an unread message.
            assertFalse(message.mFlagRead);
            // 1709287200000 ms is 2024-03-01T10:00:00 UTC, the date served under 143.
            assertEquals(1709287200000L, message.timeStamp);
            assertTrue(message.from.contains("ann@example.test"));
            assertEquals("Numbers attached",
                    EmailContent.Body.restoreBodyWithMessageId(mContext, message.id).textContent);
        }

        EmailContent.Message out = new EmailContent.Message();
        out.subject = "Hello";
        out.from = "user@example.test";
        out.to = "ann@example.test";
        out.text = "See you";
        out.timeStamp = System.currentTimeMillis();
        out.accountKey = mAccount.id;
        // Saved in the mailbox of type 4, which the next sync sends from.
        out.mailboxKey = Mailbox.findMailboxOfType(mContext, mAccount.id, 4);
        out.save(mContext);
        // The second sync sends the outbox message as SendMail, and the empty 200 answer counts as
        // success.
        assertEquals(1, syncInbox());
        // 1360 holds the MIME text of the sent message.
        String mime = mLastRequest.get("SendMail").get(1360);
        assertTrue(mime, mime.contains("Subject: Hello"));
        assertTrue(mime.contains("See you"));
        // The server keeps it in Sent, whose sync brings that copy
        assertNull(EmailContent.Message.restoreMessageWithId(mContext, out.id));
    }

    @Test
    public void messageBodyAndAttachmentAreFetched() throws Exception {
        assertEquals(1, syncInbox());
        long inbox = Mailbox.findMailboxOfType(mContext, mAccount.id, 0);
        EmailContent.Message message = new EmailContent.Message();
        message.subject = "Budget";
        message.serverId = "1:9";
        message.accountKey = mAccount.id;
        message.mailboxKey = inbox;
        // Starts at 2 with a shortened text, so the fetch has to store the full body and move the
        // flag to 1.
        message.mFlagLoaded = 2;
        message.text = "Full bud";
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        attachment.fileName = "b.pdf";
        attachment.location = "att-1";
        message.attachments = new java.util.ArrayList<>();
        message.attachments.add(attachment);
        message.save(mContext);

        Account account = Account.restoreAccountWithId(mContext, mAccount.id);
        EasItemOperations.fetchMessage(mContext, account,
                Mailbox.restoreMailboxWithId(mContext, inbox), message, true);
        // The request carried the message's serverId and the inbox's server id "1", which the
        // server echoes back.
        assertEquals("1:9", mLastRequest.get("ItemOperations").get(13));
        assertEquals("1", mLastRequest.get("ItemOperations").get(18));
        assertEquals("<p>Full budget</p>",
                EmailContent.Body.restoreBodyWithMessageId(mContext, message.id).htmlContent);
        assertEquals(1, EmailContent.Message.restoreMessageWithId(mContext, message.id)
                .mFlagLoaded);

        long attachmentId = message.attachments.get(0).id;
        // Fetching by attachment id makes the operation send the stored location "att-1", and the
        // server answers with base64 content.
        assertEquals(1, new EasLoadAttachment(mContext, mAccount.id, attachmentId, null)
                .performOperation());
        assertEquals("att-1", mLastRequest.get("ItemOperations").get(1105));
        EmailContent.Attachment loaded =
                EmailContent.Attachment.restoreAttachmentWithId(mContext, attachmentId);
        assertNotNull(loaded.contentUri);
        // The base64 value decodes to the five bytes of "PDF-1", which become both the stored size
        // and the file's content.
        assertEquals(5, loaded.size);
        java.io.File file = com.velnenor.emailcommon.utility.AttachmentUtilities
                .getAttachmentFilename(mContext, mAccount.id, attachmentId);
        assertEquals("PDF-1", new String(java.nio.file.Files.readAllBytes(file.toPath()),
                "US-ASCII"));
    }

    @Test
    public void outOfOfficeIsReadAndSet() {
        Account account = Account.restoreAccountWithId(mContext, mAccount.id);
        // The read request sends nothing under 1162, so the server returns state 1, an enabled
        // internal reply "Away" and a disabled external reply; -1 in oof_error_code is the value
        // the test expects on success.
        Bundle read = new EasSettings(mContext, account).buildOofErrorBundle();
        assertEquals(-1, read.getInt("oof_error_code"));
        OofSettings settings = read.getParcelable("oof_settings");
        assertNotNull(settings);
        assertEquals(1, settings.oofState);
        assertTrue(settings.internalReplyEnabled);
        assertEquals("Away", settings.internalMessage);
        assertFalse(settings.externalUnknownReplyEnabled);

        settings.oofState = 0;
        settings.internalMessage = "Back on Monday";
        // Setting sends the new state "0" under 1162 and the new internal message under 1170, and
        // mLastRequest records both.
        Bundle set = new EasSettings(mContext, account).applyOofSettings(settings);
        assertEquals(-1, set.getInt("oof_error_code"));
        assertEquals("0", mLastRequest.get("Settings").get(1162));
        assertEquals("Back on Monday", mLastRequest.get("Settings").get(1170));
    }

    @Test
    public void meetingRequestIsAnsweredAndTheReplyQueued() {
        assertEquals(1, syncInbox());
        long inbox = Mailbox.findMailboxOfType(mContext, mAccount.id, 0);
        EmailContent.Message invite = new EmailContent.Message();
        invite.subject = "Planning";
        invite.serverId = "1:7";
        invite.accountKey = mAccount.id;
        invite.mailboxKey = inbox;
        // Meeting details are packed into one string under keys; the outbox check later expects
        // the reply to be addressed to ORGMAIL.
        invite.meetingInfo = new PackedString.Builder().put("ORGMAIL", "ann@example.test")
                .put("DTSTART", "2024-03-04T09:00:00.000Z")
                .put("DTEND", "2024-03-04T10:00:00.000Z").put("UID", "uid-1")
                .put("TITLE", "Planning").put("RESPONSE", "1").toString();
        invite.save(mContext);

        // The last argument 1 is the response to send; the request shows "1" under both 524 and
        // 518, and the invite's serverId under 520.
        EasSendMeetingResponse response =
                new EasSendMeetingResponse(mContext, mAccount.id, invite, 1);
        assertEquals(1, response.performOperation());
        Map<Integer, String> request = mLastRequest.get("MeetingResponse");
        assertEquals("1", request.get(524));
        assertEquals("1", request.get(518));
        assertEquals("1:7", request.get(520));

        long outbox = Mailbox.findMailboxOfType(mContext, mAccount.id, 4);
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"_id", "subject", "toList"}, "mailboxKey=?",
                new String[] {String.valueOf(outbox)}, null)) {
            // After the server answers, a reply with subject "Accepted: Planning" and one
            // attachment waits in the outbox to be sent.
            assertTrue(c.moveToFirst());
            assertEquals("Accepted: Planning", c.getString(1));
            assertTrue(c.getString(2).contains("ann@example.test"));
            assertEquals(1, EmailContent.Attachment.getAttachmentCount(mContext, c.getLong(0)));
        }
    }

    @Test
    public void serverSearchStoresTheMatches() {
        assertEquals(1, syncInbox());
        long inbox = Mailbox.findMailboxOfType(mContext, mAccount.id, 0);
        Mailbox results = new Mailbox();
        results.accountKey = mAccount.id;
        // Matches go to this separate mailbox, so the query below looks under its id and not the
        // inbox's.
        results.type = 8;
        results.displayName = "Search";
        results.save(mContext);
        SearchParams params = new SearchParams(inbox, "budget");
        EasSearch search = new EasSearch(mContext, mAccount.id, params, results.id);
        search.performOperation();
        assertEquals(1, search.getResultCode());
        // The query is sent as given under 981, and the single server match is stored with its
        // subject.
        assertEquals("budget", mLastRequest.get("Search").get(981));
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"subject"}, "mailboxKey=?",
                new String[] {String.valueOf(results.id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Budget 2024", c.getString(0));
            assertEquals(1, c.getCount());
        }
    }
}
