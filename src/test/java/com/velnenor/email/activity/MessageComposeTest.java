package com.velnenor.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The compose screen as other screens start it: a new message saved as a draft, a reply filled
 * from its original, and a send refused without recipients.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Account account;
    private EmailContent.Message original;

    @Before
    public void setUp() {
        account = new Account();
        account.displayName = "Ann";
        account.emailAddress = "ann@example.com";
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://ann:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.save(context);
        Mailbox inbox = new Mailbox();
        inbox.accountKey = account.id;
        inbox.type = 0;
        inbox.displayName = "INBOX";
        inbox.serverId = "INBOX";
        inbox.save(context);
        original = new EmailContent.Message();
        original.accountKey = account.id;
        original.mailboxKey = inbox.id;
        original.subject = "Lunch on Friday";
        original.from = "bob@example.com";
        original.to = "ann@example.com" + "\u0001" + "carl@example.com";
        original.cc = "dora@example.com";
        original.timeStamp = 1000L;
        original.mFlagLoaded = 1;
        original.text = "Shall we meet at noon?";
        original.save(context);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private MessageCompose open(Intent intent) throws InterruptedException {
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent)
                .setup().get();
        idle();
        return compose;
    }

    /** The saved drafts of the account: subject, to, body text. */
    private EmailContent.Message onlyDraft() {
        long drafts = Mailbox.findMailboxOfType(context, account.id, 3);
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"_id"}, "mailboxKey=?", new String[] {String.valueOf(drafts)}, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return EmailContent.Message.restoreMessageWithId(context, c.getLong(0));
        } finally {
            c.close();
        }
    }

    @Test
    public void newMessageIsSavedAsDraft() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                android.net.Uri.parse("mailto:bob@example.com?subject=Hello"));
        intent.setClass(context, MessageCompose.class);
        intent.putExtra(Intent.EXTRA_TEXT, "See you there.");
        MessageCompose compose = open(intent);
        assertEquals("bob@example.com", compose.toView.getText().toString());
        compose.sendOrSave(false);
        compose.getSendOrSaveController().getMessageId();
        idle();
        EmailContent.Message draft = onlyDraft();
        assertEquals("Hello", draft.subject);
        assertEquals("bob@example.com", Address.unpackFirst(draft.to).getAddress());
        assertEquals("See you there.", EmailContent.Body.loadText(context, draft.id));
    }

    @Test
    public void replyAllFillsFieldsFromTheOriginal() throws Exception {
        MessageCompose compose = open(MessageCompose.createReplyAllIntent(context, account.id,
                original.id, 1));
        assertEquals("Re: Lunch on Friday", compose.subjectView.getText().toString());
        Address[] to = compose.getAddresses(compose.toView);
        assertEquals(2, to.length);
        assertEquals("bob@example.com", to[0].getAddress());
        assertEquals("carl@example.com", to[1].getAddress());
        assertEquals("dora@example.com", compose.getAddresses(compose.ccView)[0].getAddress());
        compose.sendOrSave(false);
        compose.getSendOrSaveController().getMessageId();
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context,
                onlyDraft().id);
        assertEquals("Shall we meet at noon?", body.textReply);
        assertEquals(original.id, body.sourceKey);
    }

    @Test
    public void sendWithoutRecipientsIsRefused() throws Exception {
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra(Intent.EXTRA_SUBJECT, "No one");
        MessageCompose compose = open(intent);
        compose.onSend();
        assertNotNull(compose.toView.getError());
        assertTrue(!compose.isFinishing());
        assertNull(compose.getSendOrSaveController());
    }
}
