/*
 * Runs a tasks-mailbox full sync end to end under Robolectric against an in-process HttpServer
 * that answers FolderSync and Sync commands with WBXML built by Serializer. setUp registers
 * TasksProvider with the package manager and starts the server on a free port. Every request body
 * is parsed by Collector, Sync requests are recorded in mSyncRequests, and mSyncKey counts them to
 * hand out keys s1, s2, s3. The single test saves an account pointing at that port, syncs twice,
 * and checks the provider rows and the recorded request values after each run.
 */
package com.velnenor.exchange.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.provider.TasksContract;
import com.velnenor.provider.TasksProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tasks sync as the tasks sync adapter asks for it (a sync of the tasks mailbox type): folder
 * sync, the tasks from the server into the tasks provider stand-in, and a local task up to the
 * server, against a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class EasTasksSyncTest {
    /**
     * Tag codes whose values Collector keeps; syncAnswer and the assertions use 11 as the sync
     * key, 18 as the collection id, 12 as the client id and 608 as the subject.
     */
    private static final int[] LEAVES = {11, 18, 12, 608};

    private HttpServer mServer;
    private Context mContext;
    /**
     * One map per Sync request, in arrival order; the test indexes it to check the keys sent and
     * the last upload.
     */
    private final List<Map<Integer, String>> mSyncRequests = new ArrayList<>();
    /**
     * Incremented before each Sync reply is written, so successive replies carry s1, s2, s3; JUnit
     * makes a new instance per test, so it starts at 0.
     */
    private int mSyncKey;

    /** Collects the values of leaf tags of a request (containers are walked through). */
    static class Collector extends Parser {
        /**
         * Holds the last value seen for each wanted tag: a repeated tag overwrites the earlier
         * value, and an absent tag makes get return null.
         */
        final Map<Integer, String> mValues = new HashMap<>();
        private final int[] mLeaves;

        Collector(InputStream in, int... leaves) throws IOException {
            super(in);
            mLeaves = leaves;
        }

        @Override
        public boolean parse() throws IOException {
            int t;
            // Scans tags until DONE; container tags match no entry in mLeaves and are passed over,
            // so leaves at any depth are read.
            while ((t = nextTag(START_DOCUMENT)) != DONE) {
                for (int leaf : mLeaves) {
                    if (leaf == t) {
                        mValues.put(t, getValue());
                    }
                }
            }
            return true;
        }
    }

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = TasksContract.AUTHORITY;
        info.name = TasksProvider.class.getName();
        info.packageName = mContext.getPackageName();
        // The provider is created and then registered with the shadow package manager so that the
        // content resolver routes TasksContract.AUTHORITY URIs to it before any sync writes tasks.
        Robolectric.buildContentProvider(TasksProvider.class).create(info);
        Shadows.shadowOf(mContext.getPackageManager()).addOrUpdateProvider(info);

        // Port 0 lets the system choose a free port, which the test reads back through
        // getAddress().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // The body is parsed before the command is checked, so FolderSync bodies also go
            // through Collector, but only the Sync branch uses the values.
            Collector collector = new Collector(exchange.getRequestBody(), LEAVES);
            collector.parse();
            if (query.contains("Cmd=FolderSync")) {
                Serializer s = new Serializer();
                // The reply has folder sync key f1 and adds two folders with server ids 1 and 7;
                // syncAnswer fills only collection 7.
                s.start(470).data(460, "1").data(466, "f1").start(462).data(471, "2");
                s.start(463).data(456, "1").data(457, "0").data(455, "Inbox").data(458, "2")
                        .end();
                s.start(463).data(456, "7").data(457, "0").data(455, "Tasks").data(458, "7")
                        .end();
                s.end().end().done();
                send(exchange, s);
            } else if (query.contains("Cmd=Sync")) {
                syncAnswer(exchange, collector.mValues);
            } else {
                // Any other command gets status 400 with no body, since -1 means no response
                // length.
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static void send(HttpExchange exchange, Serializer s) throws IOException {
        byte[] body = s.toByteArray();
        // The length is set to the exact byte count, so the client reads a fixed-length body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** The server's tasks collection "7": one task t1; a new client task becomes t2. */
    private void syncAnswer(HttpExchange exchange, Map<Integer, String> request)
            throws IOException {
        mSyncRequests.add(request);
        Serializer s = new Serializer();
        s.start(5).start(28).start(15);
        // The reply echoes the requested collection id under a fresh key, so when the key is 0 and
        // there is no client id, neither branch runs and the first reply carries only s1.
        s.data(11, "s" + (++mSyncKey)).data(18, request.get(18)).data(14, "1");
        // A request with a client id is treated as an upload, and the reply maps that client id to
        // server id t2.
        if (request.get(12) != null) {
            s.start(6).start(7).data(12, request.get(12)).data(13, "t2").data(14, "1").end()
                    .end();
        } else if (!"0".equals(request.get(11)) && "7".equals(request.get(18))) {
            s.start(22).start(7).data(13, "t1").start(29);
            s.data(608, "Quarterly report");
            // The body uses CRLF line breaks; the test expects the stored body to contain LF only.
            s.start(1098).data(1094, "1").data(1099, "Line 1\r\nLine 2").end();
            s.data(590, "2");
            // The test expects due_date to equal the epoch milliseconds of the first timestamp,
            // 1709294400000.
            s.data(588, "2024-03-01T12:00:00.000Z").data(589, "2024-03-01T11:00:00.000Z");
            s.data(603, "1").data(604, "2024-02-29T09:00:00.000Z");
            s.end().end().end();
        }
        s.end().end().end().done();
        send(exchange, s);
    }

    /**
     * The projection order gives the column indices 1 to 7 that the assertions read, and ordering
     * by _id puts the server task before the later local one.
     */
    private Cursor tasks() {
        return mContext.getContentResolver().query(TasksContract.Tasks.CONTENT_URI,
                new String[] {"_id", "subject", "body", "due_date", "importance", "_sync_id",
                        "dirty", "account_name"}, null, null, "_id");
    }

    @Test
    public void tasksSyncIntoTheProviderAndNewTasksGoUp() {
        HostAuth hostAuth = new HostAuth();
        hostAuth.mProtocol = "eas";
        hostAuth.mAddress = "127.0.0.1";
        hostAuth.mPort = mServer.getAddress().getPort();
        hostAuth.mLogin = "user@example.test";
        hostAuth.mPassword = "secret";
        Account account = new Account();
        account.emailAddress = "user@example.test";
        account.displayName = "Work";
        account.protocolVersion = "14.0";
        account.hostAuthRecv = hostAuth;
        account.save(mContext);

        Bundle extras = new Bundle();
        // Mailbox type 67 selects the tasks collection; restoreMailboxOfType reads the same type
        // back below.
        extras.putInt("__mailboxType__", 67);
        EasFullSyncOperation sync = new EasFullSyncOperation(mContext, account.id, extras);
        // The first run performs a folder sync, a Sync with key 0 and a second Sync that brings
        // t1.
        assertEquals(1, sync.performOperation());
        assertEquals(0, sync.mapResult(1));

        Mailbox tasksBox = Mailbox.restoreMailboxOfType(mContext, account.id, 67);
        assertNotNull(tasksBox);
        // s2 is the key from the second Sync reply, so the key from the last reply of the first
        // run was stored.
        assertEquals("s2", Mailbox.restoreMailboxWithId(mContext, tasksBox.id).syncKey);
        // First the empty key, then the key the server gave with options
        assertEquals("0", mSyncRequests.get(0).get(11));
        assertEquals("s1", mSyncRequests.get(1).get(11));
        try (Cursor c = tasks()) {
            assertTrue(c.moveToFirst());
            assertEquals("Quarterly report", c.getString(1));
            // The CRLF sent by the server is stored as LF.
            assertEquals("Line 1\nLine 2", c.getString(2));
            assertEquals(1709294400000L, c.getLong(3));
            assertEquals(2, c.getInt(4));
            assertEquals("t1", c.getString(5));
            assertEquals("user@example.test", c.getString(7));
            assertEquals(1, c.getCount());
        }
        try (Cursor r = mContext.getContentResolver().query(
                TasksContract.Reminders.CONTENT_URI, null, null, null, null)) {
            // The t1 item yields exactly one reminder row.
            assertEquals(1, r.getCount());
        }

        // The user adds a task to the same list: it is sent with a client id and gets t2
        long listId;
        // The task list comes from the first run, so the new task joins the same collection 7.
        try (Cursor c = mContext.getContentResolver().query(
                TasksContract.TaskLists.CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            listId = c.getLong(0);
        }
        ContentValues local = new ContentValues();
        local.put("tasklist_id", listId);
        local.put("subject", "Call back");
        local.put("body", "");
        local.put("deleted", 0);
        mContext.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, local);

        // The inserted row is uploaded in this run, and its request carries tag 12, so syncAnswer
        // takes the upload branch.
        assertEquals(1, new EasFullSyncOperation(mContext, account.id, extras)
                .performOperation());
        // The upload is the last Sync request recorded.
        Map<Integer, String> upsync = mSyncRequests.get(mSyncRequests.size() - 1);
        assertEquals("Call back", upsync.get(608));
        assertNotNull(upsync.get(12));
        try (Cursor c = tasks()) {
            // Position 1 is the local task because rows are ordered by _id.
            assertTrue(c.moveToPosition(1));
            assertEquals("Call back", c.getString(1));
            assertEquals("t2", c.getString(5));
            // dirty is 0 after the server id t2 has been stored.
            assertEquals(0, c.getInt(6));
        }
    }
}
