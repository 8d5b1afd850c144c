/*
 * Drives the app's provisioning receivers end to end under Robolectric. Each test sends a
 * broadcast and idles the main looper so the receiver runs. It then checks that a job for the
 * expected service is pending under the given id, and calls that service's onHandleWork directly
 * on the test thread. The AccountManager shadow routes addAccount to the authenticator service
 * that matches the account type in its manifest metadata. Assertions read the stored Account and
 * HostAuth rows, the result broadcasts, the Android accounts and the notification channel, while
 * setup and teardown reset the static enqueuer cache and drain background loopers.
 */
package com.sonyericsson.email.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.email.ui.OTAUncompletedAccountsList;
import com.velnenor.email.R;
import com.velnenor.email.notification.channel.ChannelManager;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Operator provisioning as Android delivers it: the broadcasts reach the receivers declared in the
 * manifest, which queue their work for the job services; the work creates the account rows and
 * the Android account, through the authenticator that the manifest declares for its type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProvisioningComponentsTest.AuthenticatorAccountManager.class)
public class ProvisioningComponentsTest {

    /** AccountManager.addAccount the way the system runs it: binds the type's authenticator. */
    @Implements(AccountManager.class)
    public static class AuthenticatorAccountManager extends ShadowAccountManager {
        /**
         * Scans every authenticator service in this package and matches the accountType in the
         * root element of its metadata XML. It builds each matching service and calls its
         * authenticator's addAccount. The returned future is already done and yields whatever
         * bundle onResult stored, or null if nothing matched or nothing answered.
         */
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String tokenType,
                String[] features, Bundle options, Activity activity,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            Context context = RuntimeEnvironment.getApplication();
            PackageManager pm = context.getPackageManager();
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                    .setPackage(context.getPackageName());
            // One-element holder so the anonymous response can store the bundle; the future reads
            // it as it stands, so an answer arriving after addAccount returns would not be seen by
            // an earlier getResult.
            Bundle[] result = new Bundle[1];
            try {
                for (ResolveInfo info
                        : pm.queryIntentServices(bind, PackageManager.GET_META_DATA)) {
                    XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(pm,
                            AccountManager.AUTHENTICATOR_META_DATA_NAME);
                    // Skips everything before the first start tag, which is the root element
                    // carrying the android:accountType attribute.
                    while (parser.next() != XmlPullParser.START_TAG) {
                    }
                    // Services for other types are passed over; if several match, each is called
                    // and a later onResult overwrites an earlier one.
                    if (!accountType.equals(parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android", "accountType"))) {
                        continue;
                    }
                    // Builds and creates the real service class named in the manifest, so onBind
                    // returns that service's authenticator binder.
                    Service service = (Service) Robolectric.buildService(
                            Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind)
                            .create().get();
                    // asInterface on an in-process binder returns the local stub, so this runs the
                    // authenticator's code directly rather than through IPC.
                    IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(
                            new IAccountAuthenticatorResponse.Stub() {
                                @Override
                                public void onResult(Bundle bundle) {
                                    result[0] = bundle;
                                }

                                @Override
                                public void onRequestContinued() {
                                }

                                @Override
                                public void onError(int code, String message) {
                                }
                            }, accountType, tokenType, features, options);
                }
            } catch (Exception e) {
                // Any reflection, XML or authenticator failure fails the test outright instead of
                // returning a null result.
                throw new AssertionError(e);
            }
            // The future is complete from the start; both getResult forms return at once and
            // ignore the timeout.
            return new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean interrupt) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                public Bundle getResult() { return result[0]; }
                public Bundle getResult(long timeout, TimeUnit unit) { return result[0]; }
            };
        }
    }

    /**
     * The current test's application, used as the context for broadcasts, services, the provider
     * and the job scheduler.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierTestsJobScheduler() {
        // JobIntentService keeps each service's enqueuer, with the JobScheduler of the first
        // application it saw, in a static map
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer")
                .clear();
        // An install past its one-time account upgrade, which would rewrite the new account's
        // flags while the service sets them.
        com.velnenor.email.Preferences.getPreferences(RuntimeEnvironment.getApplication())
                .setOneTimeInitializationProgress(3);
    }

    @After
    public void finishStartedWork() {
        // Work the app posted to its background threads runs while this test's provider exists
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The tests idle the main looper themselves; a looper whose thread has died can run
            // nothing more.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // the looper is quitting or is stuck in its own work: nothing to wait for
                }
            }
        }
    }

    /** Delivers the broadcast and runs the work its receiver queued for the given job service. */
    private void deliver(Intent broadcast, boolean ordered,
            Class<? extends JobIntentService> serviceClass, int jobId) {
        // Granted before every delivery so the account work can call AccountManager.
        shadowOf(mContext).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Callers choose ordered delivery for the client-provisioning messages and plain delivery
        // for silent creation.
        if (ordered) {
            mContext.sendOrderedBroadcast(broadcast, null);
        } else {
            mContext.sendBroadcast(broadcast);
        }
        // Idling the main looper runs the receiver's onReceive, which is where the job gets
        // enqueued.
        shadowOf(Looper.getMainLooper()).idle();
        // The work must be pending in the JobScheduler under this id and must name the expected
        // service class, or the test fails here.
        JobInfo job = mContext.getSystemService(JobScheduler.class).getPendingJob(jobId);
        assertNotNull("no work queued for " + serviceClass.getSimpleName(), job);
        assertEquals(serviceClass.getName(), job.getService().getClassName());
        // The scheduler never runs the job; the service is built and created by hand, and its work
        // is run synchronously below.
        JobIntentService service = Robolectric.buildService(serviceClass).create().get();
        Intent work = new Intent(broadcast).setClass(mContext, serviceClass);
        // This service takes the original broadcast wrapped in EXTRA_INTENT, while account
        // creation takes a copy of the broadcast addressed to the service class.
        if (serviceClass == ProvisioningReceiverProcessorService.class) {
            work = new Intent(mContext, serviceClass).putExtra(Intent.EXTRA_INTENT, broadcast);
        }
        if (service instanceof AccountCreationService) {
            ((AccountCreationService) service).onHandleWork(work);
        } else {
            ((ProvisioningReceiverProcessorService) service).onHandleWork(work);
        }
    }

    /**
     * Returns the first recorded silent-creation result, or null; a test must clear the recorded
     * broadcasts before a second delivery to read the new answer.
     */
    private Intent resultBroadcast() {
        for (Intent intent : shadowOf(mContext).getBroadcastIntents()) {
            if ("com.velnenor.email.CREATE_ACCOUNT_SILENT_RESULT".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * True only if AccountManager holds an account of this type with exactly this name.
     */
    private static boolean hasAndroidAccount(Context context, String name, String type) {
        for (android.accounts.Account account
                : AccountManager.get(context).getAccountsByType(type)) {
            if (account.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The new account's notification channel, made on the channel thread (null if none). */
    private NotificationChannel channelOf(Account account) throws InterruptedException {
        ChannelManager channels = ChannelManager.getInstance(mContext);
        // Polls up to 100 times at 50 ms, about five seconds, because the channel is made on
        // another thread; after that it returns whatever exists, possibly null.
        for (int i = 0; i < 100 && channels.getChannel(account.id, -1) == null; i++) {
            Thread.sleep(50);
        }
        return channels.getChannel(account.id, -1);
    }

    @Test
    public void silentCreationMakesTheAccountAndAnswers() throws Exception {
        // A complete request with both servers, ports and security modes, so every stored field
        // checked below comes from these extras.
        Intent intent = new Intent("com.velnenor.email.CREATE_ACCOUNT_SILENT")
                .putExtra("version", "1.2")
                .putExtra("email", "ann@example.test")
                .putExtra("password", "secret")
                .putExtra("displayName", "Ann at work")
                .putExtra("serviceType", "imap")
                .putExtra("inServer", "imap.example.test")
                .putExtra("inPort", 993)
                .putExtra("inSecurity", "SSL")
                .putExtra("outServer", "smtp.example.test")
                .putExtra("outPort", 587)
                .putExtra("outSecurity", "STARTTLS");
        deliver(intent, false, AccountCreationService.class, 67108864);

        Intent result = resultBroadcast();
        assertNotNull(result);
        // The error message is passed as the assertion message, so a failure shows why creation
        // was refused.
        assertTrue(result.getStringExtra("errorMessage"), result.getBooleanExtra("success", false));
        Account account = Account.findByEmailAddress(mContext, "ann@example.test");
        assertNotNull(account);
        assertEquals("Ann at work", account.getDisplayName());
        // For a fully specified account this flag bit must be clear; the test without a login
        // expects it set.
        assertEquals(0, account.flags & 0x10);
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.hostAuthKeyRecv);
        assertEquals("imap.example.test", recv.mAddress);
        assertEquals(993, recv.mPort);
        HostAuth send = HostAuth.restoreHostAuthWithId(mContext, account.hostAuthKeySend);
        assertEquals("smtp.example.test", send.mAddress);
        // Only the low two flag bits are compared, so other bits of the send server's flags don't
        // affect the check.
        assertEquals(2, send.mFlags & 3);
        assertTrue(hasAndroidAccount(mContext, "ann@example.test", "com.velnenor.email"));
        assertNotNull(channelOf(account));

        // The same request again is answered as a duplicate and makes no second account
        shadowOf(mContext).clearBroadcastIntents();
        deliver(intent, false, AccountCreationService.class, 67108864);
        // Reported through the same result action; it is read fresh only because the recorded
        // broadcasts were cleared above.
        assertEquals("RESULT_DUPLICATE_ACCOUNT", resultBroadcast().getStringExtra("errorMessage"));
    }

    @Test
    public void silentExchangeCreationLogsInWithTheDomain() {
        Intent intent = new Intent("com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM")
                .putExtra("version", "1.0")
                .putExtra("email", "gus@corp.example")
                .putExtra("password", "secret")
                .putExtra("serviceType", "eas")
                .putExtra("domain", "CORP")
                .putExtra("username", "gus")
                .putExtra("inServer", "mail.corp.example")
                .putExtra("inPort", 443)
                .putExtra("inSecurity", "SSL");
        deliver(intent, false, AccountCreationService.class, 67108864);

        // This request answers under its own result action, so resultBroadcast can't be used; the
        // loop keeps the last match.
        Intent result = null;
        for (Intent sent : shadowOf(mContext).getBroadcastIntents()) {
            if ("com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM_RESULT".equals(sent.getAction())) {
                result = sent;
            }
        }
        assertTrue(result.getStringExtra("errorMessage"), result.getBooleanExtra("success", false));
        Account account = Account.findByEmailAddress(mContext, "gus@corp.example");
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.hostAuthKeyRecv);
        assertEquals("eas", recv.mProtocol);
        // The stored login joins the domain and username extras with one backslash, giving
        // CORP\gus.
        assertEquals("CORP\\gus", recv.mLogin);
        assertEquals("mail.corp.example", recv.mAddress);
        // This service type gets its own account type, so the shadow must find the authenticator
        // declared for that type.
        assertTrue(hasAndroidAccount(mContext, "gus@corp.example", "com.velnenor.exchange"));
    }

    @Test
    public void silentCreationWithoutPasswordIsRefused() {
        Intent intent = new Intent("com.velnenor.email.CREATE_ACCOUNT_SILENT")
                .putExtra("version", "1.2")
                .putExtra("email", "bob@example.test");
        // Only the version and address are sent; the job is still queued, but the answer must be a
        // refusal and no row may exist.
        deliver(intent, false, AccountCreationService.class, 67108864);
        Intent result = resultBroadcast();
        // The default of true makes a missing success extra fail the check.
        assertFalse(result.getBooleanExtra("success", true));
        assertEquals("RESULT_MISSING_REQUIRED_PARAMETER", result.getStringExtra("errorMessage"));
        assertEquals(null, Account.findByEmailAddress(mContext, "bob@example.test"));
    }

    @Test
    public void clientIdentityQueryIsAnswered() {
        Intent query = new Intent("com.sonyericsson.android.omacp.CLIENT_IDENTITY",
                android.net.Uri.parse("omacp://143"));
        // The system picks receivers by the manifest's filters, data included (Robolectric's
        // own delivery matches actions alone)
        ResolveInfo receiver = mContext.getPackageManager().queryBroadcastReceivers(query, 0).get(0);
        // Naming the class makes the broadcast explicit, so it reaches exactly the receiver
        // resolved above.
        query.setClassName(mContext, receiver.activityInfo.name);
        String[] answer = new String[1];
        // The answer comes back through ordered delivery: the app's receiver sets the result data,
        // and this final receiver reads it after the others.
        mContext.sendOrderedBroadcast(query, null, new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answer[0] = getResultData();
                    }
                }, null, Activity.RESULT_CANCELED, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected answer is the app name with an -IMAP suffix.
        assertEquals(mContext.getString(R.string.app_name) + "-IMAP", answer[0]);
    }

    @Test
    public void omaCpMessagesCreateTheAccount() throws Exception {
        // Two messages of path=value lines between START and END, one per application id; the
        // first carries the server, port, login and secret, the second the sender address and
        // outgoing server.
        String[] incoming = {"APPLICATION/START", "APPLICATION/APPID=143",
                "APPLICATION/APPADDR/ADDR=imap.example.test",
                "APPLICATION/APPADDR/PORT/PORTNBR=993",
                "APPLICATION/APPAUTH/AAUTHNAME=carol@example.test",
                "APPLICATION/APPAUTH/AAUTHSECRET=secret", "APPLICATION/END"};
        String[] outgoing = {"APPLICATION/START", "APPLICATION/APPID=25",
                "APPLICATION/FROM=carol@example.test",
                "APPLICATION/APPADDR/ADDR=smtp.example.test",
                "APPLICATION/APPADDR/PORT/PORTNBR=465", "APPLICATION/END"};
        // Each message is its own broadcast and its own job, delivered one after the other before
        // any check.
        for (String[] config : new String[][] {incoming, outgoing}) {
            Intent intent = new Intent("com.sonyericsson.android.omacp.CLIENT_PROVISIONING")
                    .putExtra("com.sonyericsson.android.omacp.EXTRA_CONFIG", config);
            deliver(intent, true, ProvisioningReceiverProcessorService.class, 134217728);
        }
        // The duplicate check runs in the background and saves the account when it is done
        Account account = null;
        // Waits up to about five seconds, idling the main looper each round so any work posted
        // there can run.
        for (int i = 0; i < 100 && account == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            account = Account.findByEmailAddress(mContext, "carol@example.test");
        }
        assertNotNull(account);
        assertEquals(0, account.flags & 0x10);
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.hostAuthKeyRecv);
        assertEquals("imap", recv.mProtocol);
        assertEquals("imap.example.test", recv.mAddress);
        assertEquals(993, recv.mPort);
        // Only the low two bits of the receive server's flags are compared.
        assertEquals(1, recv.mFlags & 3);
        HostAuth send = HostAuth.restoreHostAuthWithId(mContext, account.hostAuthKeySend);
        assertEquals("smtp.example.test", send.mAddress);
        assertEquals(465, send.mPort);
        assertTrue(hasAndroidAccount(mContext, "carol@example.test", "com.velnenor.email"));
        assertNotNull(channelOf(account));
    }

    @Test
    public void omaCpServerNameWithoutADotIsTheDomain() throws Exception {
        // Messages with just an id and a host without a dot, and no START or END lines, still
        // produce an account whose address is the bare host name.
        for (String[] config : new String[][] {
                {"APPLICATION/APPID=110", "APPLICATION/APPADDR/ADDR=mailserver"},
                {"APPLICATION/APPID=25", "APPLICATION/APPADDR/ADDR=mailserver"}}) {
            deliver(new Intent("com.sonyericsson.android.omacp.CLIENT_PROVISIONING")
                    .putExtra("com.sonyericsson.android.omacp.EXTRA_CONFIG", config), true,
                    ProvisioningReceiverProcessorService.class, 134217728);
        }
        Account account = Account.findByEmailAddress(mContext, "mailserver");
        // The receive server keeps the dotless name unchanged.
        assertEquals("mailserver",
                HostAuth.restoreHostAuthWithId(mContext, account.hostAuthKeyRecv).mAddress);
    }

    @Test
    public void omaCpAccountWithoutLoginIsListedForCompletion() throws Exception {
        // With no login, the address comes from the host: pop.example.test loses its first label
        // and gives example.test, and id 110 gives a pop3 receive server.
        String[] incoming = {"APPLICATION/APPID=110", "APPLICATION/APPADDR/ADDR=pop.example.test"};
        String[] outgoing = {"APPLICATION/APPID=25", "APPLICATION/APPADDR/ADDR=smtp.example.test"};
        for (String[] config : new String[][] {incoming, outgoing}) {
            deliver(new Intent("com.sonyericsson.android.omacp.CLIENT_PROVISIONING")
                    .putExtra("com.sonyericsson.android.omacp.EXTRA_CONFIG", config), true,
                    ProvisioningReceiverProcessorService.class, 134217728);
        }
        Account account = Account.findByEmailAddress(mContext, "example.test");
        // This flag bit is set here, unlike for the accounts provisioned with a login.
        assertEquals(0x10, account.flags & 0x10);
        assertEquals("pop3", HostAuth.restoreHostAuthWithId(mContext, account.hostAuthKeyRecv)
                .mProtocol);

        // The list activity is really started, then polled up to 200 times at 25 ms until it shows
        // two rows.
        OTAUncompletedAccountsList list =
                Robolectric.buildActivity(OTAUncompletedAccountsList.class).setup().get();
        ListView accounts = list.findViewById(R.id.list);
        for (int i = 0; i < 200 && accounts.getAdapter().getCount() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the account, then "other"
        assertEquals(2, accounts.getAdapter().getCount());
        // Row 0 is the provisioned account, labelled with its address.
        TextView label = accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.label);
        assertEquals("example.test", label.getText().toString());
    }

    @Test
    public void signOnAppsExchangeLoginReachesSetup() {
        // Sent explicitly to the receiver class with only the address extra; the receiver must
        // keep it so getEssoEasName reads it back.
        mContext.sendBroadcast(new Intent().setClass(mContext, EssoAccountUpdateReceiver.class)
                .putExtra("emailAddress", "dan@corp.example"));
        // Idling delivers the broadcast before the stored name is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dan@corp.example", EssoAccountUpdateReceiver.getEssoEasName(mContext));
    }
}
