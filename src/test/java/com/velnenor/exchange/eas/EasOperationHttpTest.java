/*
 * Exercises EasOperation subclasses against an HttpServer on a free loopback port, with one
 * handler that plays every EAS command. The handler names each request by its Cmd query parameter,
 * or Options for an OPTIONS request, and appends a line with host, policy key and protocol version
 * to mLog. It answers Options from mVersions and sends 401 unless the Basic credentials and the
 * User and DeviceType parameters match. Any other request goes, with the leaf values Collector
 * read from a POST body, to the Answer a test put in mAnswers under that command. Tests then
 * assert on the operation's result and on mLog.
 */
package com.velnenor.exchange.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.provider.GalResult;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The EAS request rules of EasOperation, against a small HTTP server on 127.0.0.1: protocol
 * negotiation, credentials and headers, redirects, provisioning requests and failures, as the
 * validation of server settings and the directory search see them.
 */
@RunWith(RobolectricTestRunner.class)
public class EasOperationHttpTest {

    /** What the server does with one request. */
    interface Answer {
        /**
         * Must send the response itself; request holds the listed leaf values of a POST body by
         * tag number and is empty for other methods, and the handler closes the exchange after
         * this returns.
         */
        void answer(HttpExchange exchange, Map<Integer, String> request) throws IOException;
    }

    /**
     * Created and started in setUp on port 0 and stopped in tearDown, so each test gets its own
     * server; hostAuth reads the chosen port back from it.
     */
    private HttpServer mServer;
    /**
     * One line per request in arrival order, shared with the server's handler thread and appended
     * under its own lock; tests read it by index, so index 0 is the Options request when the
     * operation negotiates a version.
     */
    private final List<String> mLog = new ArrayList<>();
    /**
     * Keyed by command name as parsed from the query; a command with no entry makes get return
     * null and the handler's call on it throw, so a test registers every command it expects to be
     * sent.
     */
    private final Map<String, Answer> mAnswers = new HashMap<>();
    /**
     * Sent as the MS-ASProtocolVersions header of each Options answer; a test replaces it before
     * validating to offer versions the engine won't pick.
     */
    private String mVersions = "2.5,12.0,12.1,14.0";
    private Context mContext;

    /** Collects the values of leaf tags of a request (containers are walked through). */
    static class Collector extends Parser {
        /**
         * One value per tag; when a tag occurs twice, the later value replaces the earlier one.
         */
        final Map<Integer, String> mValues = new HashMap<>();
        /**
         * Only these tags have their value read; any other tag is left to the next nextTag call.
         */
        private final int[] mLeaves;

        Collector(InputStream in, int... leaves) throws IOException {
            super(in);
            mLeaves = leaves;
        }

        @Override
        public boolean parse() throws IOException {
            int t;
            // The loop stops only at DONE, the end of the document, so tags nested at any depth
            // are reached.
            while ((t = nextTag(START_DOCUMENT)) != DONE) {
                for (int leaf : mLeaves) {
                    if (leaf == t) {
                        mValues.put(t, getValue());
                    }
                }
            }
            // The handler ignores this result and reads mValues instead.
            return true;
        }
    }

    /**
     * The request values the answers look at: mProvision reads 904, 905 and 907, and the Search
     * answer reads 968, 969 and 971.
     */
    private static final int[] LEAVES = {466, 904, 905, 907, 968, 969, 971};

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the queue length to the
        // system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // For other methods the Cmd value is cut from the raw query, e.g.
            // "Cmd=FolderSync&DeviceType=Android" gives "FolderSync"; a query without Cmd= is left
            // whole by replaceAll.
            String command = "OPTIONS".equals(exchange.getRequestMethod()) ? "Options"
                    : query.replaceAll(".*Cmd=([^&]*).*", "$1");
            Map<Integer, String> request = new HashMap<>();
            // Only POST bodies are parsed as WBXML; an Options request gets an empty map.
            if ("POST".equals(exchange.getRequestMethod())) {
                Collector collector = new Collector(exchange.getRequestBody(), LEAVES);
                collector.parse();
                request = collector.mValues;
            }
            synchronized (mLog) {
                // The port is cut from the Host header, so a host:port value logs as the host
                // alone; an absent header logs as "null", and the engine's first request logs
                // key=0.
                mLog.add(command + " host=" + exchange.getRequestHeaders().getFirst("Host")
                        .replaceAll(":.*", "")
                        + " key=" + exchange.getRequestHeaders().getFirst("X-MS-PolicyKey")
                        + " version="
                        + exchange.getRequestHeaders().getFirst("MS-ASProtocolVersion"));
            }
            // Options is answered before the credential check, so version negotiation succeeds
            // even with a wrong password and the failure shows only on the command that follows.
            if ("Options".equals(command)) {
                exchange.getResponseHeaders().add("MS-ASProtocolVersions", mVersions);
                exchange.sendResponseHeaders(200, -1);
            } else {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        "user@example.test:secret".getBytes("UTF-8"));
                // The header must be "Basic " plus the Base64 of the fixed login and password
                // joined by a colon, and the query must carry the login URL-encoded (the @ as %40)
                // and DeviceType=Android; any mismatch gets a 401 without body, which validation
                // reports as AUTHENTICATION_FAILED.
                if (!expected.equals(auth) || !query.contains("User=user%40example.test")
                        || !query.contains("DeviceType=Android")) {
                    exchange.sendResponseHeaders(401, -1);
                } else {
                    mAnswers.get(command).answer(exchange, request);
                }
            }
            // Closing here covers both branches, so an Answer need not close the exchange.
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Writes the serialized WBXML with its exact length as a fixed-length 200 response; the try
     * block closes the body stream once it is written.
     */
    private static void send(HttpExchange exchange, Serializer s) throws IOException {
        byte[] body = s.toByteArray();
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Reads the port of the running server, so it works only after setUp; the login always matches
     * the one the handler expects, while host and password vary per test.
     */
    private HostAuth hostAuth(String host, String password) {
        HostAuth hostAuth = new HostAuth();
        hostAuth.mProtocol = "eas";
        hostAuth.mAddress = host;
        hostAuth.mPort = mServer.getAddress().getPort();
        hostAuth.mFlags = 0;
        hostAuth.mLogin = "user@example.test";
        hostAuth.mPassword = password;
        return hostAuth;
    }

    /** Validates the server settings as IEmailService.validate does. */
    private Bundle validate(HostAuth hostAuth) {
        EasFolderSync folderSync = new EasFolderSync(mContext, hostAuth);
        folderSync.performOperation();
        // The outcome is read from the result bundle rather than from performOperation's return
        // value.
        return folderSync.getResultBundle();
    }

    /**
     * The smallest FolderSync answer the validation tests accept as success, with one 462
     * container holding a single leaf.
     */
    private static void folderSyncOk(HttpExchange exchange) throws IOException {
        Serializer s = new Serializer();
        s.start(470).data(460, "1").data(466, "1").start(462).data(471, "0").end().end().done();
        send(exchange, s);
    }

    /** Provision: the policy with a temporary key, then the final key for the acknowledgment. */
    private final Answer mProvision = (exchange, request) -> {
        // A request without a 905 value gets the policy and the temporary key "temp-1"; one
        // carrying a key gets "final-" plus that key and the 907 value, e.g. "final-temp-1-1".
        Serializer s = new Serializer();
        s.start(901).data(907, "1").start(902).start(903);
        // The 904 value is echoed from the request.
        s.data(904, request.get(904)).data(907, "1");
        if (request.get(905) == null) {
            // The 916 and 918 values 6 and 5 are what the provisioning test reads back as
            // passwordMinLength and passwordMaxFails.
            s.data(905, "temp-1").start(906).start(909);
            s.data(910, "1").data(911, "1").data(916, "6").data(918, "5").end().end();
        } else {
            s.data(905, "final-" + request.get(905) + "-" + request.get(907));
        }
        // The three ends close 903, 902 and 901 in that order, after the branch closed its own
        // containers.
        s.end().end().end().done();
        send(exchange, s);
    };

    @Test
    public void validationNegotiatesVersionAndSendsCredentials() {
        mAnswers.put("FolderSync", (exchange, request) -> folderSyncOk(exchange));
        Bundle ok = validate(hostAuth("127.0.0.1", "secret"));
        assertEquals(EasFolderSync.VALIDATE_OK, ok.getInt(EasFolderSync.VALIDATE_RESULT_CODE));
        assertEquals("14.0", ok.getString(EasFolderSync.VALIDATE_PROTOCOL_VERSION));
        // Index 0 is the Options request; the FolderSync that follows uses 14.0, the highest
        // version in mVersions, and key 0 since nothing was provisioned.
        assertEquals("FolderSync host=127.0.0.1 key=0 version=14.0", mLog.get(1));

        // Options still succeeds here; the 401 on FolderSync is what maps to
        // AUTHENTICATION_FAILED.
        Bundle denied = validate(hostAuth("127.0.0.1", "wrong"));
        assertEquals(MessagingException.AUTHENTICATION_FAILED,
                denied.getInt(EasFolderSync.VALIDATE_RESULT_CODE));

        // With only 1.0 and 16.0 offered, the engine picks neither and validation reports
        // PROTOCOL_VERSION_UNSUPPORTED.
        mVersions = "1.0,16.0";
        Bundle unsupported = validate(hostAuth("127.0.0.1", "secret"));
        assertEquals(MessagingException.PROTOCOL_VERSION_UNSUPPORTED,
                unsupported.getInt(EasFolderSync.VALIDATE_RESULT_CODE));
    }

    @Test
    public void redirectMovesToTheNamedHostAndStopsAfterThree() {
        // Requests to the account's host get 451 with an X-MS-Location naming localhost; the
        // repeated request reaches this same server, so the engine keeps the port and takes only
        // the host from the location.
        mAnswers.put("FolderSync", (exchange, request) -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host.startsWith("127.0.0.1")) {
                exchange.getResponseHeaders().add("X-MS-Location",
                        "http://localhost/Microsoft-Server-ActiveSync");
                exchange.sendResponseHeaders(451, -1);
            } else {
                folderSyncOk(exchange);
            }
        });
        Bundle moved = validate(hostAuth("127.0.0.1", "secret"));
        assertEquals(EasFolderSync.VALIDATE_OK,
                moved.getInt(EasFolderSync.VALIDATE_RESULT_CODE));
        // The new host comes back in the bundle alongside VALIDATE_OK.
        assertEquals("localhost", moved.getString(EasFolderSync.VALIDATE_REDIRECT_ADDRESS));
        assertTrue(mLog.get(mLog.size() - 1).startsWith("FolderSync host=localhost"));

        // Every request is now sent back to the account's own host, so the redirects never end and
        // the operation must stop on its own.
        mAnswers.put("FolderSync", (exchange, request) -> {
            exchange.getResponseHeaders().add("X-MS-Location",
                    "http://127.0.0.1/Microsoft-Server-ActiveSync");
            exchange.sendResponseHeaders(451, -1);
        });
        EasFolderSync loop = new EasFolderSync(mContext, hostAuth("127.0.0.1", "secret"));
        // Here the result code is performOperation's return value rather than a bundle entry.
        assertEquals(EasOperation.RESULT_TOO_MANY_REDIRECTS, loop.performOperation());
    }

    @Test
    public void provisioningIsAskedBy449OrByStatusAndReturnsThePolicy() {
        mAnswers.put("Provision", mProvision);
        // Round 0 asks for provisioning with HTTP 449, round 1 with status 142 in a FolderSync
        // body; both must end the same way.
        for (int round = 0; round < 2; round++) {
            // A final copy of the round for the lambda to capture.
            final boolean byStatus = round == 1;
            mAnswers.put("FolderSync", (exchange, request) -> {
                if (byStatus) {
                    Serializer s = new Serializer();
                    s.start(470).data(460, "142").end().done();
                    send(exchange, s);
                } else {
                    exchange.sendResponseHeaders(449, -1);
                }
            });
            // Cleared so the log indexes below count from this round's Options request.
            mLog.clear();
            Bundle bundle = validate(hostAuth("127.0.0.1", "secret"));
            assertEquals(MessagingException.SECURITY_POLICIES_REQUIRED,
                    bundle.getInt(EasFolderSync.VALIDATE_RESULT_CODE));
            ContentValues policy = bundle.getParcelable(EasFolderSync.VALIDATE_POLICY_SET);
            assertNotNull(policy);
            assertEquals(6, (int) policy.getAsInteger("passwordMinLength"));
            assertEquals(5, (int) policy.getAsInteger("passwordMaxFails"));
            assertEquals(0x40, (int) policy.getAsInteger("passwordMode"));
            // Options, FolderSync, then one Provision that asks for the policy (no key yet)
            assertEquals("Provision host=127.0.0.1 key=0 version=14.0", mLog.get(2));
            // Only one Provision is logged, so validation returns the policy without acknowledging
            // it and the second branch of mProvision never runs.
            assertEquals(3, mLog.size());
        }
    }

    @Test
    public void galSearchFindsEntriesForTheQuery() {
        // Answers with an entry only for the exact query the engine should build: "GAL", the text
        // "ann" and the range "0-9" that a limit of 10 gives; any other request gets an answer
        // with no entry.
        mAnswers.put("Search", (exchange, request) -> {
            Serializer s = new Serializer();
            s.start(965).data(972, "1").start(973).start(967).data(972, "1");
            if ("GAL".equals(request.get(968)) && "ann".equals(request.get(969))
                    && "0-9".equals(request.get(971))) {
                s.start(974).start(975).data(1029, "Ann Example")
                        .data(1039, "ann@example.test").data(1038, "555").end().end();
                s.data(971, "0-0").data(976, "1");
            } else {
                s.data(976, "0");
            }
            s.end().end().end().done();
            send(exchange, s);
        });
        Account account = new Account();
        account.emailAddress = "user@example.test";
        account.displayName = account.emailAddress;
        account.protocolVersion = "14.0";
        account.hostAuthRecv = hostAuth("127.0.0.1", "secret");
        account.save(mContext);
        // The account is loaded by id, which is why it is saved first; 10 is the limit behind the
        // range "0-9".
        EasSearchGal search = new EasSearchGal(mContext, account.id, "ann", 10);
        assertEquals(1, search.performOperation());
        // No Options request: the account knows its protocol version
        assertEquals("Search host=127.0.0.1 key=0 version=14.0", mLog.get(0));
        GalResult result = search.getResult();
        assertEquals(1, result.total);
        assertEquals("ann@example.test", result.galData.get(0).get(GalResult.EMAIL_ADDRESS));
        assertEquals("Ann Example", result.galData.get(0).get(GalResult.DISPLAY_NAME));
        // The answer holds no company leaf, so that key is absent from the entry.
        assertNull(result.galData.get(0).get(GalResult.COMPANY));
    }
}
