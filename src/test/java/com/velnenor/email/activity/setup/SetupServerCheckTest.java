package com.velnenor.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.MessagingExceptionStrings;
import com.velnenor.email.R;
import com.velnenor.email.view.EmailDomainSpinnerView;
import com.velnenor.settings.widget.SwitchBar;
import com.velnenor.email.SecurityPolicy;
import com.velnenor.email.mail.MailServerSettings;
import com.velnenor.email.service.EasEmailAuthenticatorService;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.email.service.PopImapAuthenticatorService;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.exchange.service.EasService;

import easserver.EasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * Android's part, which Robolectric leaves out: the add-account request of the last setup
     * step goes to the authenticator service that the manifest names for the account type.
     */
    static void runAuthenticator(Context context, Class<? extends Service> service, String type)
            throws Exception {
        Bundle options = shadowOf(AccountManager.get(context)).getNextAddAccountOptions();
        assertNotNull(options);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IBinder binder = Robolectric.buildService(service).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(
                new IAccountAuthenticatorResponse.Default(), type, null, null, options);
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
        String type = Protocol.getProtocolAccountType(context, protocol);
        runAuthenticator(context, PopImapAuthenticatorService.class, type);
        android.accounts.Account[] androidAccounts = AccountManager.get(context)
                .getAccountsByType(type);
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

    /** The app is a device admin, the Exchange service is bound and automatic sync is on. */
    private void bindExchange() {
        // The user made the app a device admin, so the server's policy can be put in force
        ComponentName admin = SecurityPolicy.getInstance(context).getAdminComponent();
        ShadowDevicePolicyManager dpm =
                shadowOf(context.getSystemService(DevicePolicyManager.class));
        dpm.setActiveAdmin(admin);
        for (int grant : new int[] {6, 7, 8}) {
            dpm.grantPolicy(admin, grant);
        }
        Intent bind = EmailServiceUtils.getExchangeServiceIntent(context);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(context, EasService.class),
                Robolectric.setupService(EasService.class).onBind(bind));
        ContentResolver.setMasterSyncAutomatically(true);
    }

    /**
     * Exchange: the server settings are validated by the Exchange service, then the options and
     * the last step save the account with its Android account.
     */
    @Test
    public void addsExchangeAccount() throws Exception {
        bindExchange();
        EasServer server = new EasServer(0, "eve@example.test", "secret");
        server.start();
        try {
            Account account = newSetupAccount(Protocol.getEasProtocol(context));
            account.setEmailAddress("eve@example.test");
            account.hostAuthRecv.setConnection(account.hostAuthRecv.mProtocol, "127.0.0.1",
                    server.port(), 0);
            account.hostAuthRecv.setLogin("eve@example.test", "secret");
            AccountSetupExchange exchange =
                    Robolectric.buildActivity(AccountSetupExchange.class).setup().get();
            exchange.onSecondButtonClicked();
            waitFor(() -> shadowOf(exchange).peekNextStartedActivity() != null);
            Intent next = shadowOf(exchange).getNextStartedActivity();
            assertEquals(AccountSetupOptions.class.getName(), next.getComponent().getClassName());

            AccountSetupOptions options =
                    Robolectric.buildActivity(AccountSetupOptions.class, next).setup().get();
            options.onSecondButtonClicked();
            next = shadowOf(options).getNextStartedActivity();
            AccountSetupNotification last =
                    Robolectric.buildActivity(AccountSetupNotification.class, next).setup().get();
            last.onSecondButtonClicked();
            waitFor(() -> last.isFinishing());

            Account saved = Account.restoreAccountWithId(context, account.id);
            assertEquals("eve@example.test", saved.emailAddress);
            HostAuth recv = HostAuth.restoreHostAuthWithId(context, saved.hostAuthKeyRecv);
            assertEquals(server.port(), recv.mPort);
            assertEquals("secret", recv.mPassword);
            String type = Protocol.getExchangeAccountType(context);
            runAuthenticator(context, EasEmailAuthenticatorService.class, type);
            android.accounts.Account[] androidAccounts =
                    AccountManager.get(context).getAccountsByType(type);
            assertEquals(1, androidAccounts.length);
            assertEquals("eve@example.test", androidAccounts[0].name);
        } finally {
            server.stop();
        }
    }

    /** Out of office is read from the Exchange server, switched on with a message and stored there. */
    @Test
    public void outOfOfficeIsSetOnTheServer() throws Exception {
        bindExchange();
        EasServer server = new EasServer(0, "eve@example.test", "secret");
        server.oofState = 1;
        server.oofMessages[0] = new String[] {"1", "Away", "TEXT"};
        server.start();
        try {
            Account account = newSetupAccount(Protocol.getEasProtocol(context));
            account.setEmailAddress("eve@example.test");
            account.hostAuthRecv.setConnection(account.hostAuthRecv.mProtocol, "127.0.0.1",
                    server.port(), 0);
            account.hostAuthRecv.setLogin("eve@example.test", "secret");
            account.hostAuthSend = account.hostAuthRecv;
            account.save(context);
            AccountSetupOof oof = Robolectric.buildActivity(AccountSetupOof.class,
                    new Intent(context, AccountSetupOof.class).setAction(Intent.ACTION_EDIT)
                            .putExtra("account", account)).setup().get();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertTrue(((SwitchBar) oof.findViewById(R.id.switch_bar)).isChecked());
            assertTrue(((CheckBox) oof.findViewById(R.id.is_inside)).isChecked());
            EditText message = (EditText) oof.findViewById(R.id.inside_message);
            assertEquals("Away", message.getText().toString());
            message.setText("Back Monday");
            oof.findViewById(R.id.save).performClick();
            waitFor(() -> "Back Monday".equals(server.oofMessages[0][1]));
            assertEquals(1, server.oofState);
            assertEquals("1", server.oofMessages[0][0]);
            assertEquals("Back Monday", server.oofMessages[0][1]);
        } finally {
            server.stop();
        }
    }

    /** The first step refuses an empty email address: next stays off until one is typed. */
    @Test
    public void emptyEmailAddressIsRefused() {
        AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class,
                AccountSetupBasics.newAccountIntent(context)).setup().get();
        EmailDomainSpinnerView email =
                (EmailDomainSpinnerView) basics.findViewById(R.id.account_email_field);
        email.setText(MailServerSettings.ADDRESS);
        assertTrue(basics.firstButton.isEnabled());
        email.setText("");
        assertFalse(basics.firstButton.isEnabled());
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
