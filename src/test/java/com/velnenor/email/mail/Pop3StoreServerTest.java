package com.velnenor.email.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.velnenor.email.mail.store.Pop3Store;
import com.velnenor.emailcommon.internet.MimeMessage;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The POP3 store against the test dovecot that .ci/mailservers.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class Pop3StoreServerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Pop3Store store(int flags, String password) throws MessagingException {
        return (Pop3Store) Store.getInstance(MailServerSettings.hostAuth("pop3",
                MailServerSettings.POP3_PORT, flags, password), context);
    }

    @Test
    public void listsAndFetchesTheInboxOfASavedAccount() throws Exception {
        Account account = new Account();
        account.emailAddress = MailServerSettings.ADDRESS;
        // As setup names it (the app's shortcut to the account's inbox is labelled with it)
        account.displayName = MailServerSettings.ADDRESS;
        account.hostAuthRecv = MailServerSettings.hostAuth("pop3", MailServerSettings.POP3_PORT,
                0, MailServerSettings.PASSWORD);
        account.save(context);
        Pop3Store.Pop3Folder inbox = ((Pop3Store) Store.getInstance(
                Account.restoreAccountWithId(context, account.id), context)).getFolder("INBOX");
        inbox.open(Folder.OpenMode.READ_WRITE);
        try {
            List<Store.RemoteMessage> messages = inbox.getMessages();
            assertEquals(inbox.getMessageCount(), messages.size());
            List<String> subjects = new ArrayList<>();
            for (Store.RemoteMessage m : messages) {
                assertTrue(m.size > 0);
                byte[] raw = inbox.fetchMessage(m.number, -1);
                subjects.add(new MimeMessage(new ByteArrayInputStream(raw)).getSubject());
            }
            assertTrue(subjects.toString(), subjects.containsAll(List.of(
                    "Welcome to the test mailbox", "Meeting notes", "Report with attachment")));
            // UIDLs stay unique, which the sync relies on to tell messages apart.
            HashSet<String> uids = new HashSet<>();
            messages.forEach(m -> uids.add(m.uid));
            assertEquals(messages.size(), uids.size());
        } finally {
            inbox.close(false);
        }
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        try {
            store(0, "wrong").checkSettings();
            fail();
        } catch (MessagingException e) {
            assertEquals(MessagingException.AUTHENTICATION_FAILED, e.getExceptionType());
        }
    }
}
