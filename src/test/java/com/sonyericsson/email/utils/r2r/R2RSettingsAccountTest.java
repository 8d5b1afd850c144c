/*
 * Runs the Ready To Run settings lookup end to end without a network. A stream handler factory,
 * installed once for the class, sends https requests for the service host to an in-memory
 * connection that answers with sAnswer and records the query. One test looks up a provider, then
 * applies and saves it, and reads the account back to check its incoming and outgoing server
 * records. The other checks that a not-found answer leaves the account data unchanged. A SIM
 * operator name is set before each test, and background loopers are drained after it.
 */
package com.sonyericsson.email.utils.r2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sonyericsson.email.utils.customization.AccountData;
import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * A settings file from the "Ready To Run" service creates the account it describes. The
 * service is played by an https handler that answers from the file made here.
 */
@RunWith(RobolectricTestRunner.class)
public class R2RSettingsAccountTest {

    private static final String SETTINGS = "<?xml version=\"1.0\"?>\n"
            + "<email-settings>\n"
            + "  <incoming protocol=\"imap\" host=\"imap.r2r.example\" port=\"993\""
            + " security=\"ssl\" username-format=\"email-address\"/>\n"
            + "  <outgoing host=\"smtp.r2r.example\" port=\"587\" security=\"tls\""
            + " authentication=\"true\" username-format=\"email-address\"/>\n"
            + "</email-settings>\n";

    /** The settings the service answers with, null for "404 not found" */
    private static volatile String sAnswer;
    /**
     * Volatile, so a query written by a connection on another thread is seen by the test thread.
     */
    private static volatile String sLastQuery;

    /**
     * The body is fixed from sAnswer when the connection is built, but getResponseCode reads
     * sAnswer on each call.
     */
    private static class ServiceConnection extends HttpURLConnection {
        private final byte[] mBody;

        ServiceConnection(URL url) {
            super(url);
            sLastQuery = url.getQuery();
            // On a 404 the body is empty, so getContentLength and getInputStream still answer.
            mBody = sAnswer != null ? sAnswer.getBytes(StandardCharsets.UTF_8) : new byte[0];
        }

        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public int getResponseCode() { return sAnswer != null ? 200 : 404; }
        @Override public int getContentLength() { return mBody.length; }
        @Override public String getContentType() { return "text/xml; charset=utf-8"; }
        @Override public String getContentEncoding() { return null; }
        @Override public String getHeaderField(String name) { return null; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(mBody); }
    }

    @BeforeClass
    public static void installService() throws IOException {
        // Made before the factory is set, this URL keeps the default handler; the service's host
        // is answered here, every other one goes on to the default handler.
        final URL plainHttps = new URL("https://localhost/");
        // A JVM accepts only one stream handler factory, and a second call throws an Error, so it
        // is set once per class. Returning null for other protocols lets URL fall back to its
        // built-in handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        if (!"update.example".equals(url.getHost())) {
                            // A URL built against plainHttps with the same protocol takes
                            // plainHttps's built-in handler, so the request leaves this handler
                            // instead of re-entering it.
                            return new URL(plainHttps, url.toExternalForm()).openConnection();
                        }
                        return new ServiceConnection(url);
                    }
                });
    }

    @Before
    public void insertSim() {
        // the device has a SIM from an operator that names itself
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimOperatorName("Operator");
        // Reset so that a query left by an earlier test cannot satisfy this test's assertions.
        sLastQuery = null;
    }

    @After
    public void finishStartedWork() {
        // The new account starts background work; it runs while this test's provider exists
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Skips the main looper and loopers whose threads have ended.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    // Runs the queued tasks now, so they finish while the application still
                    // exists.
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // the looper is quitting or is stuck in its own work: nothing to wait for
                }
            }
        }
    }

    @Test
    public void settingsFileCreatesTheAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Must be set before the lookup, because the connection copies the answer when it is
        // built.
        sAnswer = SETTINGS;
        AccountSettingsUtils.Provider provider =
                AccountSettingsUtils.lookupProvider(context, "jane@r2r.example", "secret");
        assertNotNull(provider);
        // The query is the failure message. If the service was never called, sLastQuery is null
        // and contains throws instead of failing plainly.
        assertTrue(sLastQuery, sLastQuery.contains("emaildomain=r2r.example"));

        Account account = new Account();
        account.setEmailAddress("jane@r2r.example");
        AccountSettingsUtils.applyProviderToAccount(context, provider, account,
                "jane@r2r.example", "secret", true);
        AccountSettingsUtils.saveAccountSettings(context, account);

        // The account is re-read by id, so the assertions check the stored rows rather than the
        // in-memory object.
        Account saved = Account.restoreAccountWithId(context, account.getId());
        HostAuth in = saved.getOrCreateHostAuthRecv(context);
        assertEquals("imap", in.mProtocol);
        assertEquals("imap.r2r.example", in.mAddress);
        assertEquals(993, in.mPort);
        assertEquals("jane@r2r.example", in.mLogin);
        HostAuth out = saved.getOrCreateHostAuthSend(context);
        assertEquals("smtp.r2r.example", out.mAddress);
        assertEquals(587, out.mPort);
    }

    @Test
    public void unknownDomainLeavesTheDataUnchanged() {
        Context context = RuntimeEnvironment.getApplication();
        // A null answer makes the service return 404 with an empty body.
        sAnswer = null;
        AccountData data = new AccountData();
        data.setEmailAddress("nowhere.example");
        assertFalse(R2R.requestSettings(context, data));
        assertTrue(sLastQuery, sLastQuery.contains("emaildomain=nowhere.example"));
        // The failed request must not write a partial result, so the host stays as a new
        // AccountData has it.
        assertEquals("", data.getServerHost());
    }
}
