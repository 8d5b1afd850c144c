/*
 * Checks EasPing against an HttpServer on a free loopback port that answers each request with the
 * next Serializer queued in mAnswers, after PingRequest has recorded the request's heartbeat and
 * folder values. setUp saves a push account with a known protocol version and a push inbox whose
 * server id is "1". The test queues answers, calls doPing, and asserts on the returned status, on
 * what the requests carried and on the sync requests that Robolectric's ShadowContentResolver
 * recorded.
 */
package com.velnenor.exchange.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.PingParser;
import com.velnenor.exchange.adapter.Serializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Push: the Ping request for the pushed mailboxes and what the engine does with each answer,
 * against a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class EasPingPushTest {
    private HttpServer mServer;
    private Context mContext;
    private Account mAccount;
    private long mInboxId;
    /**
     * Answers in the order the pings will be sent; each request removes one, and a request
     * arriving with the queue empty makes remove throw in the handler.
     */
    private final ArrayDeque<Serializer> mAnswers = new ArrayDeque<>();
    /**
     * Filled across all pings of a test, so index 0 belongs to the first ping.
     */
    private final List<String> mHeartbeats = new ArrayList<>();
    private final List<String> mFolders = new ArrayList<>();

    /** Reads the heartbeat and folder ids of a Ping request. */
    class PingRequest extends Parser {
        PingRequest(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            int t;
            // Runs to the end of the document; a request naming several folders adds one entry per
            // folder.
            while ((t = nextTag(START_DOCUMENT)) != DONE) {
                if (t == 840) {
                    mHeartbeats.add(getValue());
                } else if (t == 843) {
                    mFolders.add(getValue());
                }
            }
            return true;
        }
    }

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // Parsing comes before the answer is sent, so the lists are filled by the time doPing
            // returns.
            new PingRequest(exchange.getRequestBody()).parse();
            byte[] body = mAnswers.remove().toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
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
        mAccount.displayName = mAccount.emailAddress;
        // With a stored protocol version no Options request is made, so every request the handler
        // sees is a Ping.
        mAccount.protocolVersion = "14.1";
        // The account and the inbox both use the push interval; the test checks wantsPing and
        // finds the inbox's server id in the request.
        mAccount.syncInterval = EasPing.CHECK_INTERVAL_PUSH;
        mAccount.hostAuthRecv = hostAuth;
        mAccount.save(mContext);
        ContentValues inbox = new ContentValues();
        inbox.put("accountKey", mAccount.id);
        inbox.put("serverId", "1");
        inbox.put("displayName", "Inbox");
        inbox.put("type", 0);
        inbox.put("syncInterval", EasPing.CHECK_INTERVAL_PUSH);
        // The new mailbox's id is the last segment of the inserted row's URI.
        mInboxId = Long.parseLong(mContext.getContentResolver()
                .insert(Mailbox.CONTENT_URI, inbox).getLastPathSegment());
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Builds one Ping answer: the status, then a 841 container with one 842 folder id when folder
     * is given, then a 840 heartbeat when heartbeat is given; null leaves either out, e.g. ping(1,
     * null, null) carries only the status.
     */
    private static Serializer ping(int status, String folder, String heartbeat) {
        Serializer s = new Serializer();
        s.start(837).data(839, String.valueOf(status));
        if (folder != null) {
            s.start(841).data(842, folder).end();
        }
        if (heartbeat != null) {
            s.data(840, heartbeat);
        }
        s.end().done();
        return s;
    }

    @Test
    public void pingAnswersDriveHeartbeatSyncsAndFolderRefresh() {
        assertTrue(EasPing.wantsPing(mContext, mAccount));
        android.accounts.Account amAccount =
                new android.accounts.Account(mAccount.emailAddress, "com.velnenor.exchange");
        EasPing ping = new EasPing(mContext, mAccount, amAccount);

        // The server wants a shorter heartbeat: the next ping uses it
        mAnswers.add(ping(5, null, "120"));
        mAnswers.add(ping(1, null, null));
        // Status 5 carries a heartbeat of 120; doPing returns the status and shouldPingAgain
        // confirms the loop would go on.
        assertEquals(5, ping.doPing());
        assertTrue(PingParser.shouldPingAgain(5));
        assertEquals(1, ping.doPing());
        // The first request used the engine's starting heartbeat of 480; the second sent the 120
        // the server asked for.
        assertEquals("480", mHeartbeats.get(0));
        assertEquals("120", mHeartbeats.get(1));
        // The inbox's server id "1" is named in the request.
        assertEquals("1", mFolders.get(0));

        // Changes in the inbox: a sync of that mailbox is requested
        mAnswers.add(ping(2, "1", null));
        // Status 2 naming folder "1" becomes one sync request whose extras carry the local id of
        // the mailbox with that server id.
        assertEquals(2, ping.doPing());
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertEquals(mInboxId, status.syncExtras.getLong("__mailboxId__"));

        // The folder hierarchy changed: a folder sync is requested and the ping loop ends
        mAnswers.add(ping(7, null, null));
        // Status 7 leads to an account-only sync request and ends the loop, since
        // shouldPingAgain(7) is false.
        assertEquals(7, ping.doPing());
        assertFalse(PingParser.shouldPingAgain(7));
        status = ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY);
        assertTrue(status.syncExtras.getBoolean("__account_only__"));
    }
}
