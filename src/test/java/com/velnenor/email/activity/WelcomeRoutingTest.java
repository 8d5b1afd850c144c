package com.velnenor.email.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.velnenor.email.activity.setup.AccountWelcomeSplashScreen;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher activity: where a start from the launcher, a notification or a shortcut leads.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeRoutingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Account saveAccount(String address) throws Exception {
        Account account = new Account();
        account.displayName = address;
        account.emailAddress = address;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://user:secret@mail.example.com:993");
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

    private Intent startedBy(Intent intent) {
        Welcome welcome = Robolectric.buildActivity(Welcome.class, intent).create().get();
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensWelcomeSplash() {
        Intent next = startedBy(new Intent(Intent.ACTION_MAIN));
        assertEquals(AccountWelcomeSplashScreen.class.getName(),
                next.getComponent().getClassName());
    }

    @Test
    public void launcherOpensInboxOfTheAccount() throws Exception {
        Account account = saveAccount("ann@example.com");
        saveMailbox(account.id, 3, "Drafts");
        long inbox = saveMailbox(account.id, 0, "INBOX");

        Intent next = startedBy(new Intent(Intent.ACTION_MAIN));

        assertEquals(EmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(account.id, next.getLongExtra("ACCOUNT_ID", -1));
        assertEquals(inbox, next.getLongExtra("MAILBOX_ID", -1));
    }

    /** A shortcut keeps the address: an account restored under a new id is still found. */
    @Test
    public void staleAccountIdIsFoundAgainByAddress() throws Exception {
        saveAccount("ann@example.com");
        Account bob = saveAccount("bob@example.com");
        long sent = saveMailbox(bob.id, 5, "Sent");

        Intent next = startedBy(Welcome.createOpenMailboxIntent(9999L, "bob@example.com", sent));

        assertEquals(bob.id, next.getLongExtra("ACCOUNT_ID", -1));
        assertEquals(sent, next.getLongExtra("MAILBOX_ID", -1));
    }

    /** A mailbox of another account is not opened under this one: its inbox is. */
    @Test
    public void mailboxOfAnotherAccountFallsBackToInbox() throws Exception {
        Account ann = saveAccount("ann@example.com");
        long annInbox = saveMailbox(ann.id, 0, "INBOX");
        Account bob = saveAccount("bob@example.com");
        long bobSent = saveMailbox(bob.id, 5, "Sent");

        Intent next = startedBy(Welcome.createMailboxIntentFull(context, ann.id, bobSent, 7L,
                false));

        assertEquals(ann.id, next.getLongExtra("ACCOUNT_ID", -1));
        assertEquals(annInbox, next.getLongExtra("MAILBOX_ID", -1));
        assertEquals(-1L, next.getLongExtra("MESSAGE_ID", -1));
    }
}
