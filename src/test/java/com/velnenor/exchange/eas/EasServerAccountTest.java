/*
 * Drives a whole Exchange account through the engine against EasServer, an in-process EAS server
 * on a free loopback port that knows one user and password. setUp registers the tasks provider
 * with Robolectric, makes the app a device admin, adds two directory entries and saves an account
 * without a protocol version. Tests put mail or items into the server's store, run operations
 * directly, through Controller, through EasPing or through the sync adapter services, and then
 * compare the local provider rows with the server's items. hostAuth, sync, mailbox and messages
 * are the shared helpers; the first sync(0) of an account also negotiates, provisions and syncs
 * folders.
 */
package com.velnenor.exchange.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.velnenor.email.Controller;
import com.velnenor.email.TestEmail;
import com.velnenor.email.activity.Flag;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.activity.setup.AccountSecurity;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.OofSettings;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.emailcommon.service.SearchParams;
import com.velnenor.exchange.R;
import com.velnenor.exchange.provider.GalResult;
import com.velnenor.exchange.service.EasService;
import com.velnenor.exchange.service.EmailSyncAdapterService;
import com.velnenor.exchange.service.HeartBeatReceiver;
import com.velnenor.exchange.service.PingSyncSynchronizer;
import com.velnenor.exchange.service.ServiceManager;
import com.velnenor.exchange.service.TaskSyncAdapterService;
import com.velnenor.provider.TasksContract;
import com.velnenor.provider.TasksProvider;

import easserver.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An Exchange account against the stand-in Exchange server on a free loopback port: the engine
 * negotiates the protocol version, provisions, syncs folders, mail and tasks, sends, reads and
 * sets out of office, answers a meeting request and searches the mailbox and the directory.
 */
@RunWith(RobolectricTestRunner.class)
public class EasServerAccountTest {
    /**
     * Both the login the server is created with and the account's address, so sign-in succeeds and
     * mail addressed to the user lands in its inbox.
     */
    private static final String USER = "user@example.test";

    private EasServer mServer;
    private Context mContext;
    private Account mAccount;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = TasksContract.AUTHORITY;
        info.name = TasksProvider.class.getName();
        info.packageName = mContext.getPackageName();
        // The provider is created and registered under TasksContract.AUTHORITY so resolver calls
        // on that authority, from the test and from the task sync, reach it.
        Robolectric.buildContentProvider(TasksProvider.class).create(info);
        Shadows.shadowOf(mContext.getPackageManager()).addOrUpdateProvider(info);
        TestEmail.makeDeviceAdmin(mContext);

        // Port 0 makes the server pick a free port, read back through port() by hostAuth and by
        // the restart test.
        mServer = new EasServer(0, USER, "secret");
        // Only this entry contains "lee", which the directory search test relies on; the other
        // entry leaves its remaining fields null.
        mServer.addGalEntry("ann.lee@example.test", "Ann Lee", "+1 555 0100", "B2", "Buyer",
                "Example");
        mServer.addGalEntry("bob@example.test", "Bob Stone", null, null, null, null);
        mServer.start();
        mAccount = new Account();
        mAccount.emailAddress = USER;
        mAccount.displayName = "Work";
        // The account is saved with no protocol version, so its first sync negotiates one;
        // foldersAndInboxSyncBothWays then finds 14.1 stored.
        mAccount.hostAuthRecv = hostAuth("secret");
        mAccount.save(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private HostAuth hostAuth(String password) {
        HostAuth hostAuth = new HostAuth();
        hostAuth.mProtocol = "eas";
        hostAuth.mAddress = "127.0.0.1";
        hostAuth.mPort = mServer.port();
        hostAuth.mLogin = USER;
        hostAuth.mPassword = password;
        return hostAuth;
    }

    /**
     * Builds RFC 822 text with CRLF line ends, a fixed Date header and a single UTF-8 text body;
     * callers prepend headers such as Message-ID or replace the Content-Type and body to make
     * multipart mail.
     */
    private static String mail(String from, String to, String subject, String text) {
        return "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject
                + "\r\nDate: Fri, 1 Mar 2024 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n" + text + "\r\n";
    }

    /**
     * Runs a full sync of the account's mailbox of the given type and returns the result code: 1
     * when it succeeds, and a negative code after the server lost the device. Types used here: 0
     * inbox, 4 outbox, 5 sent, 6 deleted items, 67 tasks.
     */
    private int sync(int mailboxType) {
        Bundle extras = new Bundle();
        extras.putInt(EasFullSyncOperation.EXTRA_MAILBOX_TYPE, mailboxType);
        return new EasFullSyncOperation(mContext, mAccount.id, extras).performOperation();
    }

    /** Sets the account to push, as its settings do. */
    private void switchToPush() {
        ContentValues push = new ContentValues(1);
        push.put("syncInterval", EasPing.CHECK_INTERVAL_PUSH);
        // Stored through the provider; the switch test shows the update is followed by a push-only
        // sync request for the account.
        mAccount.update(mContext, push);
    }

    private long mailbox(int type) {
        // The mailboxes come from the account's folder sync, so tests call this after a first
        // sync.
        return Mailbox.findMailboxOfType(mContext, mAccount.id, type);
    }

    private Cursor messages(int mailboxType) {
        // Column indexes 0 to 5 are _id, subject, syncServerId, fromList, flags and threadTopic,
        // and rows come in _id order, so the first row is the oldest stored; callers close the
        // cursor.
        return mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"_id", "subject", "syncServerId", "fromList", "flags",
                        "threadTopic"},
                "mailboxKey=?", new String[] {String.valueOf(mailbox(mailboxType))}, "_id");
    }

    @Test
    public void foldersAndInboxSyncBothWays() throws Exception {
        EasServer.Item first = mServer.deliver(mail("Ann Lee <ann.lee@example.test>", USER,
                "Budget", "Numbers attached"));
        // This first sync of the inbox also negotiates the version, provisions and creates the
        // folder list, as the assertions that follow show.
        assertEquals(1, sync(0));

        Account account = Account.restoreAccountWithId(mContext, mAccount.id);
        assertEquals("14.1", account.protocolVersion);
        assertNotNull(account.securitySyncKey);
        // Each of these types has a local mailbox after the folder sync.
        for (int type : new int[] {0, 3, 4, 5, 6, 65, 66, 67}) {
            assertTrue("mailbox type " + type, mailbox(type) > 0);
        }
        try (Cursor c = messages(0)) {
            assertTrue(c.moveToFirst());
            assertEquals("Budget", c.getString(1));
            // The subject sort reads the topic
            assertEquals("Budget", c.getString(5));
            // The local row keeps the server's item id as its syncServerId.
            assertEquals(first.id, c.getString(2));
            assertTrue(c.getString(3).contains("ann.lee@example.test"));
            assertEquals("Numbers attached", EmailContent.Body.restoreBodyWithMessageId(
                    mContext, c.getLong(0)).textContent.trim());
            assertEquals(1, c.getCount());
        }

        // The server deletes the first mail and gets a second one
        mServer.folder(EasServer.INBOX).items.remove(first.id);
        mServer.deliver(mail("bob@example.test", USER, "Lunch", "At noon?").replace(
                "text/plain; charset=utf-8\r\n\r\nAt noon?",
                "multipart/mixed; boundary=b\r\n\r\n"
                + "--b\r\nContent-Type: text/plain\r\n\r\nAt noon?\r\n--b\r\n"
                + "Content-Type: text/plain; name=menu.txt\r\nContent-Disposition: attachment"
                + "\r\n\r\nSoup\r\n--b--"));
        assertEquals(1, sync(0));
        long lunch;
        try (Cursor c = messages(0)) {
            assertTrue(c.moveToFirst());
            assertEquals("Lunch", c.getString(1));
            // Not inline: the list shows the clip
            assertEquals(0x20000000, c.getInt(4) & 0x20000000);
            assertEquals(1, c.getCount());
            lunch = c.getLong(0);
        }

        // A delete moves it to Deleted Items on the server too; that folder's sync adds no copy
        Controller.getInstance(mContext).deleteMessages(mContext, new long[] {lunch});
        TestEmail.waitFor("the move", () -> mServer.items(EasServer.DELETED).size() == 1);
        assertTrue(mServer.items(EasServer.INBOX).isEmpty());
        // The sync of Deleted Items finds the server copy of the mail already moved locally, and
        // the count of 1 shows it is not added a second time.
        assertEquals(1, sync(6));
        try (Cursor c = messages(6)) {
            assertEquals(1, c.getCount());
        }

        // A reply (In-Reply-To, References) is in the conversation of the mail it answers
        String id = "<plan@example.test>";
        // The second mail answers the first by Message-ID; the inbox held nothing before, so the
        // two rows counted below are exactly these two.
        mServer.deliver("Message-ID: " + id + "\r\n" + mail("bob@example.test", USER, "Plan", "?"));
        mServer.deliver("In-Reply-To: " + id + "\r\nReferences: " + id + "\r\n"
                + mail(USER, "bob@example.test", "Re: Plan", "Yes"));
        assertEquals(1, sync(0));
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"threadId"}, "mailboxKey=?",
                new String[] {String.valueOf(mailbox(0))}, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            String thread = c.getString(0);
            assertNotNull(thread);
            c.moveToNext();
            assertEquals(thread, c.getString(0));
        }

        // Read and flagged here, and deleted for good from Deleted Items: the account's next
        // sync sends them, and a pull after it keeps them
        long plan;
        String planServerId;
        // The first row by _id is the Plan mail, delivered before its reply.
        try (Cursor c = messages(0)) {
            c.moveToFirst();
            plan = c.getLong(0);
            planServerId = c.getString(2);
        }
        Controller controller = Controller.getInstance(mContext);
        controller.setMessageRead(mContext, plan, true);
        controller.setMessageFlag(mContext, plan, false, Flag.Status.ACTIVE);
        try (Cursor c = messages(6)) {
            c.moveToFirst();
            controller.deleteMessages(mContext, new long[] {c.getLong(0)});
        }
        // This inbox sync uploads the read state, the flag and the permanent delete; the server
        // item's data tree is then checked by tag number.
        assertEquals(1, sync(0));
        EasServer.Item item = mServer.folder(EasServer.INBOX).items.get(planServerId);
        assertEquals("1", item.data.text(149));
        assertEquals("2", item.data.child(186).text(187));
        assertTrue(mServer.items(EasServer.DELETED).isEmpty());
        // A second sync pulls from the server again; the mail stays read locally and Deleted Items
        // stays empty, so the pull did not undo the changes.
        assertEquals(1, sync(0));
        assertTrue(EmailContent.Message.restoreMessageWithId(mContext, plan).mFlagRead);
        try (Cursor c = messages(6)) {
            assertEquals(0, c.getCount());
        }

        // A flag set on the server comes as the mail's follow-up flag, not as its star
        mServer.deliver(mail("bob@example.test", USER, "Flagged", "!")).data.kids.add(
                item.data.child(186));
        // The item delivered above got the flag child copied from the Plan item, so the server
        // sends it flagged.
        assertEquals(1, sync(0));
        try (Cursor c = messages(0)) {
            // moveToLast picks the newest row, the mail just synced.
            c.moveToLast();
            EmailContent.Message flagged =
                    EmailContent.Message.restoreMessageWithId(mContext, c.getLong(0));
            assertEquals(Flag.Status.ACTIVE, Flag.fromFlagValue(flagged.mFlagStatus));
            assertFalse(flagged.mFlagFavorite);
        }
    }

    /** Runs a sync of the account as the system's sync manager starts it on the adapter. */
    private SyncResult syncThroughAdapter(Class<? extends Service> service, String authority,
            Bundle extras) throws Exception {
        // Binds the service the way the sync manager does, with the SyncAdapter action, and calls
        // startSync on its binder; onFinished stores the result and releases the latch, and the
        // test fails if no result comes within 60 seconds.
        IBinder adapter = Robolectric.setupService(service)
                .onBind(new Intent("android.content.SyncAdapter"));
        // An array holds the result because the anonymous ISyncContext can only write through a
        // final reference.
        SyncResult[] result = new SyncResult[1];
        CountDownLatch finished = new CountDownLatch(1);
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        };
        // The calling uid is set before startSync so the adapter sees the call as coming from the
        // system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(adapter).startSync(syncContext, authority,
                new android.accounts.Account(USER, "com.velnenor.exchange"), extras);
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        return result[0];
    }

    /** Waits for the ping to ask for a sync of a mailbox; returns that mailbox's id. */
    private static long awaitMailboxSyncRequest(ShadowContentResolver.Status status)
            throws InterruptedException {
        // Polls the same status object every 100 ms, up to 200 times, about 20 seconds, until a
        // sync request with a mailbox id has been recorded in it.
        for (int i = 0; i < 200 && (status.syncExtras == null
                || !status.syncExtras.containsKey(EasFullSyncOperation.EXTRA_MAILBOX_ID)); i++) {
            Thread.sleep(100);
        }
        return status.syncExtras.getLong(EasFullSyncOperation.EXTRA_MAILBOX_ID);
    }

    @Test
    public void manualSyncThroughTheSyncAdapterBringsTheInbox() throws Exception {
        mServer.deliver(mail("Ann Lee <ann.lee@example.test>", USER, "Budget", "Numbers"));
        Bundle extras = new Bundle();
        // A manual sync of the whole account; the mail delivered above must be in the inbox
        // afterwards.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        SyncResult result = syncThroughAdapter(EmailSyncAdapterService.class,
                EmailContent.AUTHORITY, extras);
        assertFalse(result.toString(), result.hasError());
        try (Cursor c = messages(0)) {
            assertTrue(c.moveToFirst());
            assertEquals("Budget", c.getString(1));
        }
    }

    @Test
    public void pingAnswersWhenMailArrives() throws Exception {
        switchToPush();
        assertEquals(1, sync(0));
        Account account = Account.restoreAccountWithId(mContext, mAccount.id);
        // After switchToPush and one sync, the stored account qualifies for a ping.
        assertTrue(EasPing.wantsPing(mContext, account));
        // Caps at 20 seconds how long the server holds a ping open before answering.
        mServer.setMaxPingSeconds(20);

        // Delivers mail 300 ms into the ping, while doPing is waiting on the server; if
        // interrupted it delivers nothing.
        Thread arrival = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            mServer.deliver(mail("bob@example.test", USER, "Lunch", "At noon?"));
        });
        arrival.start();
        EasPing ping = new EasPing(mContext, account,
                new android.accounts.Account(USER, "com.velnenor.exchange"));
        // The ping returns status 2, the status EasPingPushTest answers with when a folder has
        // changes.
        assertEquals(2, ping.doPing());
        // join ensures the delivery thread has finished before tearDown stops the server.
        arrival.join();
    }

    @Test
    public void heartbeatStartsThePingThatAsksToSyncTheInbox() throws Exception {
        switchToPush();
        assertEquals(1, sync(0));
        mServer.setMaxPingSeconds(20);
        mServer.deliver(mail("bob@example.test", USER, "Lunch", "At noon?"));

        // A heartbeat broadcast starts the ping for push accounts; the mail already delivered
        // makes the server answer it with a change.
        new HeartBeatReceiver().onReceive(mContext, new Intent());
        android.accounts.Account amAccount =
                new android.accounts.Account(USER, "com.velnenor.exchange");
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY, true);
        // The inbox is the mailbox the ping asks to sync.
        assertEquals(mailbox(0), awaitMailboxSyncRequest(status));
        Bundle requested = status.syncExtras;

        // The sync manager runs the requested sync on the adapter: it stops the running ping
        SyncResult result = syncThroughAdapter(EmailSyncAdapterService.class,
                EmailContent.AUTHORITY, requested);
        assertFalse(result.toString(), result.hasError());
        try (Cursor c = messages(0)) {
            assertTrue(c.moveToFirst());
            assertEquals("Lunch", c.getString(1));
        }
        // The ping is cancelled so no ping thread outlives the test and its server.
        ServiceManager.getInstance(mContext).cancelPing(mAccount.id);
    }

    /** Switched to push after its inbox came: the push-only sync it asks for starts its ping. */
    @Test
    public void switchToPushStartsThePingThroughTheSyncAdapter() throws Exception {
        assertEquals(1, sync(0));
        switchToPush();
        android.accounts.Account amAccount =
                new android.accounts.Account(USER, "com.velnenor.exchange");
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY, true);
        assertTrue(Mailbox.isPushOnlyExtras(status.syncExtras));
        mServer.setMaxPingSeconds(20);
        mServer.deliver(mail("bob@example.test", USER, "Lunch", "At noon?"));

        // Running the push-only sync on the adapter starts the ping; the mail delivered before it
        // makes the ping ask for an inbox sync.
        assertFalse(syncThroughAdapter(EmailSyncAdapterService.class, EmailContent.AUTHORITY,
                status.syncExtras).hasError());
        assertEquals(mailbox(0), awaitMailboxSyncRequest(status));
        // The ping is cancelled so no ping thread outlives the test and its server.
        ServiceManager.getInstance(mContext).cancelPing(mAccount.id);
    }

    /**
     * The server lost the device (restarted): the old sync key gets status 3, which wipes the
     * account; the folder sync that the ping then asks for brings the inbox back with its mail.
     */
    @Test
    public void wipedPushAccountGetsItsInboxBackFromThePingsFolderSync() throws Exception {
        switchToPush();
        assertEquals(1, sync(0));
        // The restart reuses the port so the stored HostAuth still reaches the server, which
        // starts with none of the earlier state.
        int port = mServer.port();
        mServer.stop();
        mServer = new EasServer(port, USER, "secret");
        mServer.start();
        mServer.deliver(mail("bob@example.test", USER, "Lunch", "At noon?"));
        // The old sync key now fails, so the sync returns a negative code.
        assertTrue(sync(0) < 0);

        android.accounts.Account amAccount =
                new android.accounts.Account(USER, "com.velnenor.exchange");
        EasPing ping = new EasPing(mContext, Account.restoreAccountWithId(mContext, mAccount.id),
                amAccount);
        // The ping's status is not checked; what matters is the sync request it records, whose
        // extras are run on the adapter next.
        ping.doPing();
        assertFalse(syncThroughAdapter(EmailSyncAdapterService.class, EmailContent.AUTHORITY,
                ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY, true)
                        .syncExtras).hasError());
        try (Cursor c = messages(0)) {
            assertTrue(c.moveToFirst());
            assertEquals("Lunch", c.getString(1));
        }
    }

    /**
     * A second sync of an account waits for the running one; the ping that follows them goes with
     * the account as stored then, so a policy key that a sync renewed needs no new provisioning.
     */
    @Test
    public void syncsOfAnAccountRunOneAtATimeAndThePingGoesWithTheStoredAccount()
            throws Exception {
        switchToPush();
        assertEquals(1, sync(0));
        // A copy taken before the policy key is renewed below; startPing gets this copy.
        Account asPushed = Account.restoreAccountWithId(mContext, mAccount.id);
        PingSyncSynchronizer synchronizer =
                new PingSyncSynchronizer(mContext, ServiceManager.getInstance(mContext));
        assertTrue(synchronizer.syncStart(mAccount.id));
        synchronizer.startPing(asPushed);
        // The first syncStart returned true at once; this second one, on another thread, must
        // still be blocked after 500 ms while the first is open.
        Thread second = new Thread(() -> synchronizer.syncStart(mAccount.id));
        second.start();
        second.join(500);
        assertTrue(second.isAlive());

        // The running sync is asked to provision again and stores the new policy key
        ContentValues staleKey = new ContentValues(1);
        // Storing an old policy key makes the next sync provision again and store a new key.
        staleKey.put("securitySyncKey", "1");
        mAccount.update(mContext, staleKey);
        assertEquals(1, sync(0));
        String renewed = Account.restoreAccountWithId(mContext, mAccount.id).securitySyncKey;
        // Ending the first sync lets the blocked second syncStart return.
        synchronizer.syncEnd(false, mAccount.id, true);
        second.join(5000);
        assertFalse(second.isAlive());
        mServer.setMaxPingSeconds(20);
        mServer.deliver(mail("bob@example.test", USER, "Lunch", "At noon?"));
        // Ending the second sync leaves the account to its ping, which must run without
        // provisioning again: the key stored after the renewal is unchanged below.
        synchronizer.syncEnd(false, mAccount.id, true);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                new android.accounts.Account(USER, "com.velnenor.exchange"),
                EmailContent.AUTHORITY, true);
        assertEquals(mailbox(0), awaitMailboxSyncRequest(status));
        assertEquals(renewed,
                Account.restoreAccountWithId(mContext, mAccount.id).securitySyncKey);
        // stopPing ends the ping so it does not outlive the test.
        synchronizer.stopPing(mAccount.id);
    }

    @Test
    public void sentMailLandsInTheServerStore() throws Exception {
        // The first sync creates the outbox that the message below is saved in.
        assertEquals(1, sync(0));
        EmailContent.Message out = new EmailContent.Message();
        out.subject = "Note to self";
        out.messageId = "<note@example.test>";
        out.from = USER;
        out.to = USER;
        out.text = "Remember the milk";
        out.timeStamp = System.currentTimeMillis();
        out.accountKey = mAccount.id;
        out.mailboxKey = mailbox(4);
        // Saved in the outbox with the user as recipient; the next inbox sync sends it.
        out.save(mContext);

        assertEquals(1, sync(0));
        List<EasServer.Item> sent = mServer.items(EasServer.SENT);
        assertEquals(1, sent.size());
        assertEquals("Note to self", sent.get(0).field(148));
        assertTrue(sent.get(0).text.contains("Remember the milk"));
        // Addressed to the user: delivered too, and the same sync brought it down
        assertEquals(1, mServer.items(EasServer.INBOX).size());
        long note;
        try (Cursor c = messages(0)) {
            assertTrue(c.moveToFirst());
            assertEquals("Note to self", c.getString(1));
            note = c.getLong(0);
        }
        // Sent lists it once: the server's copy, which its sync brings
        assertEquals(1, sync(5));
        try (Cursor c = messages(5)) {
            assertTrue(c.moveToFirst());
            assertEquals(sent.get(0).id, c.getString(2));
            assertEquals(1, c.getCount());
        }

        // A reply from the compose screen names the mail it answers (SmartReply): the server
        // gives it In-Reply-To and keeps it in that mail's conversation
        TestEmail.bindExchangeService(mContext);
        // createReplyIntent opens the compose screen as a reply to the note; the service bound
        // above is what its send reaches.
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                MessageCompose.createReplyIntent(mContext, mAccount.id, note, 1)).setup().get();
        // The send button sits in the action bar; clicking it puts the reply in the outbox, which
        // waitFor polls for.
        compose.findViewById(android.support.v7.appcompat.R.id.action_bar)
                .findViewById(com.velnenor.email.R.id.send).performClick();
        TestEmail.waitFor("the reply in the outbox", () -> EmailContent.count(mContext,
                EmailContent.Message.CONTENT_URI, "mailboxKey=?",
                new String[] {String.valueOf(mailbox(4))}) == 1);
        // This sync sends the reply; the server delivers it as inbox item 1, after the note, with
        // In-Reply-To naming the note's Message-ID.
        assertEquals(1, sync(0));
        assertTrue(new String(mServer.items(EasServer.INBOX).get(1).mime, StandardCharsets.UTF_8)
                .contains("In-Reply-To: <note@example.test>"));
        // Counts inbox rows whose thread id equals the note's; 2 means the reply joined it.
        assertEquals(2, EmailContent.count(mContext, EmailContent.Message.CONTENT_URI,
                "mailboxKey=? AND threadId=(SELECT threadId FROM Message WHERE _id=?)",
                new String[] {String.valueOf(mailbox(0)), String.valueOf(note)}));
    }

    @Test
    public void outOfOfficeIsSetThenRead() {
        Account account = Account.restoreAccountWithId(mContext, mAccount.id);
        OofSettings settings = new OofSettings();
        // State 1 with only the internal reply enabled; the external messages are empty.
        settings.oofState = 1;
        settings.internalReplyEnabled = true;
        settings.internalMessage = "Away until Monday";
        settings.externalKnownMessage = "";
        settings.externalUnknownMessage = "";
        settings.bodyType = 1;
        Bundle set = new EasSettings(mContext, account).applyOofSettings(settings);
        // An error code of -1 means the operation succeeded, and the server now holds state 1.
        assertEquals(-1, set.getInt("oof_error_code"));
        assertEquals(1, mServer.oofState);

        Bundle read = new EasSettings(mContext, account).buildOofErrorBundle();
        assertEquals(-1, read.getInt("oof_error_code"));
        OofSettings back = read.getParcelable("oof_settings");
        assertEquals(1, back.oofState);
        assertTrue(back.internalReplyEnabled);
        assertEquals("Away until Monday", back.internalMessage);
        // The external reply for unknown senders was never enabled, so it reads back as false.
        assertFalse(back.externalUnknownReplyEnabled);
    }

    @Test
    public void meetingRequestIsAcceptedIntoTheServerCalendar() {
        // A multipart/alternative mail whose calendar part is a meeting request with one event,
        // uid-1.
        mServer.deliver("From: Ann Lee <ann.lee@example.test>\r\nTo: " + USER
                + "\r\nSubject: Planning\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/alternative; boundary=\"b1\"\r\n\r\n--b1\r\n"
                + "Content-Type: text/plain\r\n\r\nLet us plan.\r\n--b1\r\n"
                + "Content-Type: text/calendar; method=REQUEST\r\n\r\nBEGIN:VCALENDAR\r\n"
                + "METHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:uid-1\r\nDTSTAMP:20240301T100000Z\r\n"
                + "DTSTART:20240304T090000Z\r\nDTEND:20240304T100000Z\r\nSUMMARY:Planning\r\n"
                + "LOCATION:Room 1\r\nORGANIZER:mailto:ann.lee@example.test\r\nEND:VEVENT\r\n"
                + "END:VCALENDAR\r\n--b1--\r\n");
        assertEquals(1, sync(0));
        EmailContent.Message invite;
        try (Cursor c = messages(0)) {
            assertTrue(c.moveToFirst());
            assertEquals(4, c.getInt(4) & 4);
            invite = EmailContent.Message.restoreMessageWithId(mContext, c.getLong(0));
        }

        // Sends response 1 for the invite; the operation returns 1, the server adds the event to
        // its calendar and the request leaves its inbox.
        assertEquals(1, new EasSendMeetingResponse(mContext, mAccount.id, invite, 1)
                .performOperation());
        List<EasServer.Item> calendar = mServer.items(EasServer.CALENDAR);
        assertEquals(1, calendar.size());
        assertEquals("Planning", calendar.get(0).field(294));
        assertEquals("2024-03-04T09:00:00.000Z", calendar.get(0).field(295));
        assertEquals("uid-1", calendar.get(0).field(296));
        assertEquals("3", calendar.get(0).field(310));
        assertTrue(mServer.items(EasServer.INBOX).isEmpty());
    }

    /** The matches the inbox already holds are listed by the local search: only others are kept. */
    @Test
    public void mailboxSearchFindsTheMatchingMail() {
        mServer.deliver(mail("ann.lee@example.test", USER, "Budget 2023", "Last year's budget"));
        mServer.deliver(mail("bob@example.test", USER, "Lunch", "At noon?"));
        // Both mails are local after this sync; the second budget mail is delivered afterwards, so
        // only the server holds it.
        assertEquals(1, sync(0));
        EasServer.Item budget = mServer.deliver(mail("ann.lee@example.test", USER,
                "Budget 2024", "Quarterly budget numbers"));
        Mailbox results = new Mailbox();
        results.accountKey = mAccount.id;
        results.type = 8;
        results.displayName = "Search";
        // A type 8 mailbox of the account receives the search results.
        results.save(mContext);

        EasSearch search = new EasSearch(mContext, mAccount.id,
                new SearchParams(mailbox(0), "BUDGET"), results.id);
        search.performOperation();
        // The result code counts both server matches for BUDGET, the synced one and the new one,
        // though only one row is stored.
        assertEquals(2, search.getResultCode());
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"subject", "syncServerId"}, "mailboxKey=?",
                new String[] {String.valueOf(results.id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Budget 2024", c.getString(0));
            assertEquals(budget.id, c.getString(1));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void galSearchFindsTheDirectoryEntry() {
        // Searches through the service's static entry point; "lee" matches only the first
        // directory entry, whose phone is copied into the result.
        GalResult result = EasService.searchGal(mContext, mAccount.id, "lee", 10);
        assertNotNull(result);
        assertEquals(1, result.galData.size());
        assertEquals("ann.lee@example.test", result.galData.get(0).get(GalResult.EMAIL_ADDRESS));
        assertEquals("Ann Lee", result.galData.get(0).get(GalResult.DISPLAY_NAME));
        assertEquals("+1 555 0100", result.galData.get(0).get(GalResult.PHONE));
    }

    @Test
    public void tasksSyncIntoTheTasksProviderAndBack() throws Exception {
        // Adds one task with a CRLF body, field 608 "Quarterly report" and field 590 "2", which
        // come back below as subject and importance 2.
        mServer.addItem(EasServer.TASKS, "Line 1\r\nLine 2", 608, "Quarterly report", 590, "2");
        assertEquals(1, sync(67));
        long listId;
        try (Cursor c = mContext.getContentResolver().query(TasksContract.Tasks.CONTENT_URI,
                new String[] {"subject", "body", "importance", "tasklist_id"}, null, null,
                null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Quarterly report", c.getString(0));
            // The CRLF line end of the server body is stored as LF.
            assertEquals("Line 1\nLine 2", c.getString(1));
            assertEquals(2, c.getInt(2));
            listId = c.getLong(3);
            assertEquals(1, c.getCount());
        }

        ContentValues local = new ContentValues();
        // The new task goes into the list the synced task came in, which ties it to this account.
        local.put("tasklist_id", listId);
        local.put("subject", "Call back");
        local.put("body", "About the report");
        local.put("deleted", 0);
        mContext.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, local);
        // The tasks provider asks for an upload sync of the changed task
        Bundle upload = new Bundle();
        upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        // The upload sync sends the new task, which the server appends after the synced one.
        assertFalse(syncThroughAdapter(TaskSyncAdapterService.class, TasksContract.AUTHORITY,
                upload).hasError());
        List<EasServer.Item> tasks = mServer.items(EasServer.TASKS);
        assertEquals(2, tasks.size());
        assertEquals("Call back", tasks.get(1).field(608));
        assertEquals("About the report", tasks.get(1).text);
    }

    @Test
    public void provisionedPolicyIsStoredAndWhatTheDeviceCantApplyIsShown() throws Exception {
        // A strong password of 6 or more, 5 tries, 30 days; no Wi-Fi, no Bluetooth
        for (int[] rule : new int[][] {{910, 1}, {911, 1}, {916, 6}, {918, 5}, {921, 30},
                {929, 0}, {932, 0}}) {
            // Each pair is a policy tag and the value the server sends for it when provisioning.
            mServer.policy.put(rule[0], String.valueOf(rule[1]));
        }
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // The manual sync provisions the account and stores its policy; its result is not checked
        // here.
        syncThroughAdapter(EmailSyncAdapterService.class, EmailContent.AUTHORITY, extras);
        Account account = Account.restoreAccountWithId(mContext, mAccount.id);
        Policy policy = Policy.restorePolicyWithId(mContext, account.policyKey);
        assertEquals(6, policy.mPasswordMinLength);
        assertEquals(30, policy.mPasswordExpirationDays);
        assertTrue(policy.mDisableWifi);
        assertEquals(2, policy.mBluetoothPermission);
        // Device admins can't set password rules on this system
        String password = mContext.getString(R.string.policy_password_required);
        // What the device can't apply is stored as the password-required text.
        assertEquals(password, policy.mProtocolPoliciesUnsupported);

        // The user taps the security notification and allows the changes
        Intent tapped = null;
        // Scans all notifications for the one whose tap opens AccountSecurity; if several match,
        // the last one is used.
        for (Notification n : Shadows.shadowOf(mContext.getSystemService(
                NotificationManager.class)).getAllNotifications()) {
            Intent intent = Shadows.shadowOf(n.contentIntent).getSavedIntent();
            if (AccountSecurity.class.getName().equals(intent.getComponent().getClassName())) {
                tapped = intent;
            }
        }
        Robolectric.buildActivity(AccountSecurity.class, tapped).setup();
        // The activity shows its dialog once the main looper runs; the positive button allows the
        // changes, and the dialog shown after it ends with the unsupported-policy text after a
        // blank line.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                .toString().endsWith("\n\n" + password));
    }

    @Test
    public void wrongPasswordSyncIsASignInFailureUntilASyncSucceeds() throws Exception {
        TestEmail.bindExchangeService(mContext);
        assertEquals(1, sync(0));
        // The password was changed on the server
        ContentValues password = new ContentValues();
        password.put("password", "changed");
        // Only the stored password changes; the server still expects the old one, so the next sync
        // is refused.
        EmailContent.update(mContext, HostAuth.CONTENT_URI, mAccount.hostAuthKeyRecv, password);
        List<MessagingException> errors = new CopyOnWriteArrayList<>();
        Controller controller = Controller.getInstance(mContext);
        // Errors reach this callback from the sync's thread, hence the thread-safe list.
        controller.addResultCallback(new Controller.Result() {
            @Override
            public void onMailboxError(MessagingException error, long accountId, long mailboxId,
                    int progress) {
                errors.add(error);
            }
        });
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        // True while an active notification carries the sign-in failure title.
        Callable<Boolean> signInNotified = () -> Arrays.stream(
                notifications.getActiveNotifications()).anyMatch(n -> mContext.getString(
                R.string.login_failed_title).equals(n.getNotification().extras.getString(
                Notification.EXTRA_TITLE)));

        // The sync is requested through Controller; waitFor polls until the callback has recorded
        // the error.
        controller.syncMailbox(mContext, mAccount.id, mailbox(0), true);
        TestEmail.waitFor("sign-in error", () -> errors.size() == 1);
        assertEquals(MessagingException.AUTHENTICATION_FAILED, errors.get(0).getExceptionType());
        assertTrue(signInNotified.call());

        password.put("password", "secret");
        EmailContent.update(mContext, HostAuth.CONTENT_URI, mAccount.hostAuthKeyRecv, password);
        // With the right password back, a successful sync clears the notification, and no further
        // error is reported.
        controller.syncMailbox(mContext, mAccount.id, mailbox(0), true);
        TestEmail.waitFor("sign-in notification gone", () -> !signInNotified.call());
        assertEquals(1, errors.size());
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() {
        // Validation uses only this HostAuth with a wrong password, not the saved account.
        EasFolderSync validation = new EasFolderSync(mContext, hostAuth("wrong"));
        validation.performOperation();
        assertEquals(MessagingException.AUTHENTICATION_FAILED,
                validation.getResultBundle().getInt(EasFolderSync.VALIDATE_RESULT_CODE));
    }
}
