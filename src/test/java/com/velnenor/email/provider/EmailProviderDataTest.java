package com.velnenor.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import com.velnenor.email.Preferences;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Header;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.SearchHistory;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.emailcommon.provider.ThreadQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The store of the app as its manifest registers it: accounts with their host auths and
 * mailboxes, the message list's queries, and the rules the rows carry.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailProviderDataTest {
    // The columns the message list (MessagesAdapter) reads, plain and by thread.
    private static final String[] MESSAGE_PROJECTION = {
        "_id", "mailboxKey", "accountKey", "displayName", "subject", "timeStamp", "flagRead",
        "flagFavorite", "flagAttachment", "flags", "snippet", "importance", "threadTopic",
        "emailSize", "security", "fromList", "toList", "easFlagState", "scheduledTime",
        "scheduleStatus",
        " CASE WHEN scheduleStatus >= 2 THEN scheduledTime ELSE timeStamp END"
                + " AS sortIncludingSchedule"
    };
    private static final String[] THREAD_PROJECTION = {
        "_id", "mailboxKey", "accountKey", "displayName", "subject", "timeStamp", "flagRead",
        "flagFavorite", "flagAttachment", "flags", "snippet", "importance", "threadTopic",
        "emailSize", "security", "fromList", "toList", "easFlagState", "scheduledTime",
        "scheduleStatus", "\"placeholder\"", "threadId", "threadReadCount",
        "threadFlagHasNonInlinedAttachments", "threadFlagFavorite", "threadCount",
        "threadSenders", "threadEasFlagState", "threadTimeStamp"
    };

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // As on a device that has run the app's one-time account upgrade, which would otherwise
        // change the flags of the IMAP account saved here while the test reads them.
        Preferences.getPreferences(context).setOneTimeInitializationProgress(3);
    }

    private Account saveAccount(String address, String protocol) throws Exception {
        Account account = new Account();
        account.displayName = "Work";
        account.emailAddress = address;
        account.flags = 0x800 | 0x20;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri(protocol + "+ssl+://user:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.save(context);
        return account;
    }

    private long saveMailbox(long accountId, int type, String name) {
        Mailbox box = new Mailbox();
        box.accountKey = accountId;
        box.type = type;
        box.displayName = name;
        box.serverId = name;
        box.save(context);
        return box.id;
    }

    private EmailContent.Message saveMessage(Account account, long mailboxId, String subject,
            long time, String threadId) {
        EmailContent.Message m = new EmailContent.Message();
        m.accountKey = account.id;
        m.mailboxKey = mailboxId;
        m.subject = subject;
        m.displayName = "Ann";
        m.timeStamp = time;
        m.mFlagLoaded = 1;
        m.threadId = threadId;
        m.text = "body of " + subject;
        m.save(context);
        return m;
    }

    private List<String> subjects(Cursor c) {
        List<String> list = new ArrayList<String>();
        int column = c.getColumnIndex("subject");
        while (c.moveToNext()) {
            list.add(c.getString(column));
        }
        c.close();
        return list;
    }

    @Test
    public void accountWithHostAuthsAndMailboxesIsSavedAndReadBack() throws Exception {
        Account saved = saveAccount("ann@example.com", "imap");
        long inbox = saveMailbox(saved.id, 0, "INBOX");
        long drafts = saveMailbox(saved.id, 3, "Drafts");

        Account account = Account.restoreAccountWithId(context, saved.id);
        assertEquals("ann@example.com", account.emailAddress);
        assertEquals(0x820, account.flags);
        HostAuth recv = account.getIncomingHostAuth(context);
        assertEquals("imap", recv.mProtocol);
        assertEquals("mail.example.com", recv.mAddress);
        assertEquals(993, recv.mPort);
        assertEquals("user", recv.mLogin);
        assertEquals("secret", recv.mPassword);
        // SSL and authenticate
        assertEquals(0x5, recv.mFlags);
        assertEquals("smtp", account.getOutgoingHostAuth(context).mProtocol);
        assertEquals("imap", Account.getProtocol(context, saved.id));

        assertEquals(inbox, Mailbox.findMailboxOfType(context, saved.id, 0));
        assertEquals(drafts, Mailbox.findMailboxOfType(context, saved.id, 3));
        assertEquals(-1L, Mailbox.findMailboxOfType(context, saved.id, 5));
        assertEquals(3, Mailbox.getMailboxType(context, drafts));
        assertEquals("INBOX", Mailbox.restoreMailboxForServerId(context, saved.id, "INBOX")
                .displayName);
        assertEquals(saved.id, Account.findByEmailAddress(context, "ANN@example.com").id);
        assertEquals(saved.id, Account.findByUuid(context, saved.getUuid()).id);
        assertEquals(1, Account.getAccountsForProtocol(context, "imap").length);
        assertEquals(0, Account.getAccountsForProtocol(context, "eas").length);
    }

    @Test
    public void messageListQueriesRunAgainstTheStore() throws Exception {
        Account account = saveAccount("ann@example.com", "imap");
        long inbox = saveMailbox(account.id, 0, "INBOX");
        long trash = saveMailbox(account.id, 6, "Trash");
        EmailContent.Message first = saveMessage(account, inbox, "first", 1000, "<t1@x>");
        saveMessage(account, inbox, "reply", 3000, "<t1@x>");
        EmailContent.Message other = saveMessage(account, inbox, "other", 2000, "<t2@x>");
        saveMessage(account, trash, "deleted", 4000, "<t3@x>");
        // Hidden (0x400000) and scheduleStatus 1 messages are not listed.
        EmailContent.Message hidden = saveMessage(account, inbox, "hidden", 5000, "<t4@x>");
        ContentValues hide = new ContentValues();
        hide.put("flags", 0x400000);
        hidden.update(context, hide);
        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        EmailContent.update(context, EmailContent.Message.CONTENT_URI, other.id, read);

        Cursor c = resolver.query(EmailContent.Message.CONTENT_URI, MESSAGE_PROJECTION,
                EmailContent.Message.getMailboxSelection(context, inbox), null,
                "timeStamp DESC LIMIT 501");
        assertEquals(java.util.Arrays.asList("reply", "other", "first"), subjects(c));

        // The combined inbox and the unread filter of the account.
        c = resolver.query(EmailContent.Message.CONTENT_URI, MESSAGE_PROJECTION,
                EmailContent.Message.getMailboxSelection(context, -2L), null, "timeStamp");
        assertEquals(java.util.Arrays.asList("first", "other", "reply"), subjects(c));
        c = resolver.query(EmailContent.Message.CONTENT_URI, MESSAGE_PROJECTION,
                EmailContent.Message.getMailboxSelection(context, -12L),
                EmailContent.Message.getFilterSelectionArgs(context, account.id, -12L),
                "timeStamp");
        assertEquals(java.util.Arrays.asList("first", "reply"), subjects(c));

        // By thread: the two messages of <t1@x> come together, newest thread first.
        Pair<String, String[]> thread = ThreadQuery.getThreadSelection(context, inbox);
        c = resolver.query(ThreadQuery.threadUri, THREAD_PROJECTION, thread.first,
                thread.second, "timeStamp DESC");
        List<String> order = new ArrayList<String>();
        List<Integer> counts = new ArrayList<Integer>();
        while (c.moveToNext()) {
            order.add(c.getString(4));
            counts.add(c.getInt(c.getColumnIndex("threadCount")));
        }
        c.close();
        assertEquals(java.util.Arrays.asList("reply", "first", "other"), order);
        assertEquals(java.util.Arrays.asList(2, 2, 1), counts);

        // A search in the inbox by subject, and the body saved with the message.
        c = resolver.query(Uri.parse(SearchContent.SEARCH_URI + "/subject"),
                SearchContent.projection, null, new String[] {"rep", Long.toString(inbox), "-1",
                        Long.toString(account.id), null}, "timeStamp DESC");
        assertEquals(1, c.getCount());
        c.close();
        assertEquals("body of first", EmailContent.Body.loadText(context, first.id));
    }

    @Test
    public void deletingAnAccountDeletesWhatBelongsToIt() throws Exception {
        Account account = saveAccount("ann@example.com", "imap");
        Account kept = saveAccount("bob@example.com", "pop3");
        long inbox = saveMailbox(account.id, 0, "INBOX");
        long keptInbox = saveMailbox(kept.id, 0, "INBOX");
        EmailContent.Message m = saveMessage(account, inbox, "first", 1000, "<t1@x>");
        saveMessage(kept, keptInbox, "kept", 1000, "<t2@x>");
        EmailContent.Attachment att = new EmailContent.Attachment();
        att.messageKey = m.id;
        att.fileName = "a.txt";
        att.save(context);
        Header header = new Header();
        header.headerMessageKey = m.id;
        header.headerName = "References";
        header.headerValue = "<t0@x>";
        resolver.insert(Header.CONTENT_URI, header.toContentValues());
        SyncSchedule schedule = new SyncSchedule();
        schedule.accountId = account.id;
        schedule.mailboxKey = inbox;
        resolver.insert(SyncSchedule.syncScheduleUri, schedule.toContentValues());

        final List<Uri> notified = new ArrayList<Uri>();
        Uri deleteUri = Account.NOTIFIER_URI.buildUpon().appendEncodedPath("delete").build();
        resolver.registerContentObserver(deleteUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });

        assertEquals(1, EmailContent.delete(context, Account.CONTENT_URI, account.id));
        ShadowLooper.idleMainLooper();
        assertEquals(1, notified.size());

        assertNull(Account.restoreAccountWithId(context, account.id));
        assertNull(HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv));
        assertNull(HostAuth.restoreHostAuthWithId(context, account.hostAuthKeySend));
        assertNull(Mailbox.restoreMailboxWithId(context, inbox));
        assertNull(EmailContent.Message.restoreMessageWithId(context, m.id));
        assertNull(EmailContent.Body.restoreBodyWithMessageId(context, m.id));
        assertNull(EmailContent.Attachment.restoreAttachmentWithId(context, att.id));
        assertEquals(0, EmailContent.count(context, Header.CONTENT_URI, null, null));
        assertEquals(0, EmailContent.count(context, SyncSchedule.syncScheduleUri, null, null));
        // The other account keeps everything.
        assertNotNull(HostAuth.restoreHostAuthWithId(context, kept.hostAuthKeyRecv));
        assertEquals(1, Mailbox.getMessageCount(context, keptInbox));
    }

    @Test
    public void flagsAreChangedBitwiseAndLookupsFollowTheKeys() throws Exception {
        Account held = saveAccount("ann@example.com", "eas");
        Account other = saveAccount("bob@example.com", "imap");
        assertTrue(Account.isSecurityHold(context, held.id));
        assertTrue(Account.hasExchangeAccount(context));
        // The app's one-time account init (on its serial executor) sets IMAP bits; let it end.
        EmailAsyncTask.runAsyncSerial(() -> { }).get();
        int otherFlags = Account.restoreAccountWithId(context, other.id).flags & ~0x20;

        // Clearing the hold leaves the other bits of every account.
        Account.clearSecurityHoldOnAllAccounts(context);
        assertFalse(Account.isSecurityHold(context, held.id));
        assertEquals(otherFlags, Account.restoreAccountWithId(context, other.id).flags);
        resolver.update(BitwiseOperation.addFlags(0x10).table("Account").column("flags")
                .whereClause("_id=" + other.id).buildUri(), new ContentValues(), null, null);
        assertEquals(otherFlags | 0x10, Account.restoreAccountWithId(context, other.id).flags);
        assertEquals(0x800, Account.restoreAccountWithId(context, held.id).flags);

        // Key lookups: the account of a message, the default account, unknown ids.
        long inbox = saveMailbox(held.id, 0, "INBOX");
        EmailContent.Message m = saveMessage(held, inbox, "first", 1000, "<t1@x>");
        assertEquals(held.id, Account.getAccountForMessageId(context, m.id).id);
        // The open message hears of changes to its row.
        final List<Uri> notified = new ArrayList<Uri>();
        resolver.registerContentObserver(ContentUris.withAppendedId(
                EmailContent.Message.CONTENT_URI.buildUpon().appendPath("update").build(), m.id),
                true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        notified.add(uri);
                    }
                });
        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        m.update(context, read);
        ShadowLooper.idleMainLooper();
        assertEquals(1, notified.size());
        assertNull(Account.getAccountForMessageId(context, 999L));
        assertEquals(other.id, Account.getDefaultAccountId(context, other.id));
        assertEquals(held.id, Account.getDefaultAccountId(context, 999L));
        assertEquals(-1, Mailbox.getMailboxType(context, 999L));

        // A limit on the URI cuts the rows; SearchHistory takes its limit as the id.
        saveMailbox(held.id, 3, "Drafts");
        saveMailbox(held.id, 5, "Sent");
        Cursor c = resolver.query(EmailContent.uriWithLimit(Mailbox.CONTENT_URI, 2),
                Mailbox.ID_PROJECTION, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
        SearchHistory.saveSearch(context, "invoice", 1152921504606846976L);
        c = SearchHistory.querySuggestions(context, "voi", held.id, 5);
        assertEquals(1, c.getCount());
        c.close();
        c = SearchHistory.querySuggestions(context, "voi", 1152921504606846976L, 0);
        assertEquals(1, c.getCount());
        c.close();
    }

    /** -1 stands for "none" (a new account's inbox before its first sync): no row, no query. */
    @Test
    public void noIdRestoresNoRow() {
        assertNull(Mailbox.restoreMailboxWithId(context, -1L));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        resolver.query(Uri.parse(EmailContent.BASE_URI + "/nothing"), null, null, null, null);
    }
}
