package com.velnenor.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.MessagingExceptionStrings;
import com.velnenor.email.R;
import com.velnenor.email.mail.MailServerSettings;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Adding an IMAP or POP3 account through the server settings screens, checked against the test
 * mail servers (.ci/mailservers.sh), and saved by the last setup step.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupServerCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(FragmentActivity activity, String server, int port, String user,
            String password) {
        ((EditText) activity.findViewById(R.id.account_server)).setText(server);
        ((EditText) activity.findViewById(R.id.account_port)).setText(String.valueOf(port));
        ((EditText) activity.findViewById(R.id.account_username)).setText(user);
        ((EditText) activity.findViewById(R.id.account_password)).setText(password);
    }

    private static Account newSetupAccount(String protocol) {
        Account account = new Account();
        account.setEmailAddress(MailServerSettings.ADDRESS);
        account.setDisplayName(MailServerSettings.ADDRESS);
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.mProtocol = protocol;
        account.hostAuthSend = new HostAuth();
        SetupData.setAccount(account);
        return account;
    }

    /** Incoming check, outgoing check, then the last step saves rows and Android account. */
    private void addAccount(String protocol, int port) throws Exception {
        Account account = newSetupAccount(protocol);
        AccountSetupIncoming incoming =
                Robolectric.buildActivity(AccountSetupIncoming.class).setup().get();
        fill(incoming, MailServerSettings.HOST, port, MailServerSettings.USER,
                MailServerSettings.PASSWORD);
        incoming.onSecondButtonClicked();
        waitFor(() -> shadowOf(incoming).peekNextStartedActivity() != null);
        Intent next = shadowOf(incoming).getNextStartedActivity();
        assertEquals(AccountSetupOutgoing.class.getName(), next.getComponent().getClassName());

        AccountSetupOutgoing outgoing =
                Robolectric.buildActivity(AccountSetupOutgoing.class, next).setup().get();
        fill(outgoing, MailServerSettings.HOST, MailServerSettings.SMTP_PORT, "", "");
        outgoing.onSecondButtonClicked();
        waitFor(() -> outgoing.isFinishing());
        assertTrue(outgoing.isFinishing());

        AccountSetupNotification last =
                Robolectric.buildActivity(AccountSetupNotification.class).setup().get();
        last.onSecondButtonClicked();
        waitFor(() -> last.isFinishing());

        Account saved = Account.restoreAccountWithId(context, account.id);
        assertNotNull(saved);
        HostAuth recv = HostAuth.restoreHostAuthWithId(context, saved.hostAuthKeyRecv);
        assertEquals(protocol, recv.mProtocol);
        assertEquals(port, recv.mPort);
        assertEquals(MailServerSettings.USER, recv.mLogin);
        HostAuth send = HostAuth.restoreHostAuthWithId(context, saved.hostAuthKeySend);
        assertEquals(MailServerSettings.SMTP_PORT, send.mPort);
        android.accounts.Account[] androidAccounts = AccountManager.get(context)
                .getAccountsByType(Protocol.getProtocolAccountType(context, protocol));
        assertEquals(1, androidAccounts.length);
        assertEquals(MailServerSettings.ADDRESS, androidAccounts[0].name);
    }

    @Test
    public void addsImapAccount() throws Exception {
        addAccount(Protocol.getImapProtocol(context), MailServerSettings.IMAP_PORT);
    }

    @Test
    public void addsPop3Account() throws Exception {
        addAccount(Protocol.getPop3Protocol(context), MailServerSettings.POP3_PORT);
    }

    /** A wrong password keeps the screen and shows the app's authentication error. */
    @Test
    public void wrongPasswordShowsAuthenticationError() throws Exception {
        newSetupAccount(Protocol.getImapProtocol(context));
        AccountSetupIncoming incoming =
                Robolectric.buildActivity(AccountSetupIncoming.class).setup().get();
        fill(incoming, MailServerSettings.HOST, MailServerSettings.IMAP_PORT,
                MailServerSettings.USER, "not-the-password");
        incoming.onSecondButtonClicked();
        waitFor(() -> incoming.getSupportFragmentManager()
                .findFragmentByTag(AccountCheckSettingsFragment.ERROR_TAG) != null);
        AccountCheckSettingsFragment.ErrorDialogFragment error =
                (AccountCheckSettingsFragment.ErrorDialogFragment) incoming
                        .getSupportFragmentManager()
                        .findFragmentByTag(AccountCheckSettingsFragment.ERROR_TAG);
        assertNotNull(error);
        assertEquals(MessagingExceptionStrings.getErrorString(context,
                new MessagingException(MessagingException.AUTHENTICATION_FAILED)),
                error.getMessage());
        assertNull(shadowOf(incoming).getNextStartedActivity());
        assertFalse(incoming.isFinishing());
    }
}
