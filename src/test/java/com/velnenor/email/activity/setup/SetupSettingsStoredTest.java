package com.velnenor.email.activity.setup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A setting changed on a settings screen is written to the provider and read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupSettingsStoredTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Account saveAccount() {
        Account account = new Account();
        account.emailAddress = "ann@example.com";
        account.displayName = "ann@example.com";
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap://ann:secret@mail.example.com:143");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "mail.example.com", 25, 0);
        account.save(context);
        return account;
    }

    /** The folder's days to sync, chosen in MailboxSettings, is stored on the mailbox row. */
    @Test
    public void mailboxSyncWindowIsStored() {
        Account account = saveAccount();
        Mailbox box = new Mailbox();
        box.accountKey = account.id;
        box.type = 0;
        box.displayName = "INBOX";
        box.serverId = "INBOX";
        box.syncLookback = 1;
        box.save(context);

        MailboxSettings activity = Robolectric.buildActivity(MailboxSettings.class,
                new Intent(context, MailboxSettings.class).putExtra("MAILBOX_ID", box.id))
                .setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference window = (ListPreference) fragment.findPreference("sync_window");
        assertEquals("1", window.getValue());

        window.callChangeListener("4");

        assertEquals(4, Mailbox.restoreMailboxWithId(context, box.id).syncLookback);
        assertEquals("4", window.getValue());
    }
}
