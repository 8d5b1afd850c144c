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
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.MessagingExceptionStrings;
import com.velnenor.email.R;
import com.velnenor.email.activity.Welcome;
import com.velnenor.email.attachment.SomcAttachmentUtils;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.email.view.RadioButtonTwoRows;
import com.velnenor.email.view.EmailDomainSpinnerView;
import com.velnenor.settings.widget.SwitchBar;
import com.velnenor.email.TestEmail;
import com.velnenor.email.mail.MailServerSettings;
import com.velnenor.email.service.EasEmailAuthenticatorService;
import com.velnenor.email.service.PopImapAuthenticatorService;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.SyncSchedule;

import easserver.EasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Adding an IMAP, POP3 or Exchange account from the launcher through the setup screens, checked
 * against the test mail servers (.ci/mailservers.sh) and the stand-in Exchange server, and saved
 * by the last setup step.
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

    private static Intent next(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** From the launcher on a fresh install: the splash, whose button opens the first screen. */
    private static Intent fromLauncher() throws InterruptedException {
        Welcome welcome = Robolectric.buildActivity(Welcome.class,
                new Intent(Intent.ACTION_MAIN)).create().get();
        AccountWelcomeSplashScreen splash = Robolectric.buildActivity(
                AccountWelcomeSplashScreen.class, next(welcome)).setup().get();
        splash.findViewById(R.id.welcome_splash_getstarted_button).performClick();
        return next(splash);
    }

    /** The address on the first screen; the second screen, with the password typed. */
    private static AccountSetupPassword enterAddressAndPassword(Intent basicsIntent,
            String address, String password) throws InterruptedException {
        AccountSetupBasics basics =
                Robolectric.buildActivity(AccountSetupBasics.class, basicsIntent).setup().get();
        ((EmailDomainSpinnerView) basics.findViewById(R.id.account_email_field)).setText(address);
        basics.firstButton.performClick();
        AccountSetupPassword step =
                Robolectric.buildActivity(AccountSetupPassword.class, next(basics)).setup().get();
        if (password != null) {
            ((EditText) step.findViewById(R.id.account_password)).setText(password);
        }
        return step;
    }

    /** From the launcher to the account types, with Next or Manual setup on the password screen. */
    private static Intent accountTypes(String address, String password, boolean manual)
            throws InterruptedException {
        AccountSetupPassword step = enterAddressAndPassword(fromLauncher(), address, password);
        (manual ? step.firstButton : step.secondButton).performClick();
        return next(step);
    }

    /**
     * The options step with a 15 minute check frequency and the given sync window, then the last
     * step: the account lands with them, its sync schedule and its notification channel, and its
     * inbox mail is listed without a refresh.
     */
    private Account chooseOptionsAndSave(Intent options, int window) throws Exception {
        AccountSetupOptions step =
                Robolectric.buildActivity(AccountSetupOptions.class, options).setup().get();
        Spinner frequencies = ((RadioButtonTwoRows) step.findViewById(
                R.id.radio_button_automatic)).getSpinner();
        // Push is offered to Exchange accounts only, as their frequency page offers it
        assertEquals(SetupData.getAccount().isEasAccount(),
                ((SpinnerOption) frequencies.getItemAtPosition(0)).value.equals(-2));
        SpinnerOption.selectValue(frequencies, 15);
        SpinnerOption.selectValue((Spinner) step.findViewById(R.id.account_sync_window_spinner),
                window);
        step.secondButton.performClick();
        AccountSetupNotification last =
                Robolectric.buildActivity(AccountSetupNotification.class, next(step)).setup().get();
        Account setup = SetupData.getAccount();
        last.secondButton.performClick();
        waitFor(() -> last.isFinishing());
        Account saved = Account.restoreAccountWithId(context, setup.id);
        // The first screen takes over: the new account's mail is checked and the app opens on
        // that account, not on the first of the accounts
        Robolectric.buildActivity(AccountSetupBasics.class, next(last)).setup();
        Intent opened = next(last);
        assertEquals(Welcome.class.getName(), opened.getComponent().getClassName());
        assertEquals(saved.id, opened.getLongExtra("ACCOUNT_ID", -1L));
        BooleanSupplier inboxListed = () -> EmailContent.count(context,
                EmailContent.Message.CONTENT_URI, "mailboxKey=?",
                new String[] {"" + Mailbox.findMailboxOfType(context, saved.id, 0)}) > 0;
        waitFor(inboxListed);
        assertTrue(inboxListed.getAsBoolean());
        assertEquals(15, saved.getSyncInterval());
        assertEquals(window, saved.getSyncLookback());
        try (Cursor c = context.getContentResolver().query(SyncSchedule.syncScheduleUri,
                new String[] {"offsyncinterval"}, "accountId=?",
                new String[] {String.valueOf(saved.id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(15, c.getInt(0));
        }
        ChannelManager channels = ChannelManager.getInstance(context);
        waitFor(() -> channels.getChannel(saved.id, -1) != null);
        assertNotNull(channels.getChannel(saved.id, -1));
        return saved;
    }

    /**
     * Address and password, the account type, the incoming and outgoing servers checked against
     * the test mail servers, the options, and the last step saves rows and Android account.
     */
    private void addAccount(int type, String protocol, int port, boolean manual, int window)
            throws Exception {
        ContentResolver.setMasterSyncAutomatically(true);
        AccountSetupAccountType types = Robolectric.buildActivity(AccountSetupAccountType.class,
                accountTypes(MailServerSettings.ADDRESS, MailServerSettings.PASSWORD, manual))
                .setup().get();
        types.findViewById(type).performClick();
        AccountSetupIncoming incoming =
                Robolectric.buildActivity(AccountSetupIncoming.class, next(types)).setup().get();
        ((CheckBox) incoming.findViewById(R.id.account_ssl)).setChecked(false);
        fill(incoming, MailServerSettings.HOST, port, MailServerSettings.USER,
                MailServerSettings.PASSWORD);
        incoming.onSecondButtonClicked();
        AccountSetupOutgoing outgoing =
                Robolectric.buildActivity(AccountSetupOutgoing.class, next(incoming)).setup().get();
        ((CheckBox) outgoing.findViewById(R.id.account_ssl)).setChecked(false);
        fill(outgoing, MailServerSettings.HOST, MailServerSettings.SMTP_PORT,
                MailServerSettings.USER, MailServerSettings.PASSWORD);
        outgoing.onSecondButtonClicked();
        Account saved = chooseOptionsAndSave(next(outgoing), window);

        assertEquals(MailServerSettings.ADDRESS, saved.emailAddress);
        assertEquals(MailServerSettings.ADDRESS, saved.displayName);
        HostAuth recv = HostAuth.restoreHostAuthWithId(context, saved.hostAuthKeyRecv);
        assertEquals(protocol, recv.mProtocol);
        assertEquals(port, recv.mPort);
        assertEquals(MailServerSettings.USER, recv.mLogin);
        HostAuth send = HostAuth.restoreHostAuthWithId(context, saved.hostAuthKeySend);
        assertEquals(MailServerSettings.SMTP_PORT, send.mPort);
        // The operator's limit of one attachment (50 MB in its customization), kept in bytes
        assertEquals(50 * 1024 * 1024, SomcAttachmentUtils.getSingleAttachmentLimit(context));
        String accountType = Protocol.getProtocolAccountType(context, protocol);
        runAuthenticator(context, PopImapAuthenticatorService.class, accountType);
        android.accounts.Account[] androidAccounts = AccountManager.get(context)
                .getAccountsByType(accountType);
        assertEquals(1, androidAccounts.length);
        assertEquals(MailServerSettings.ADDRESS, androidAccounts[0].name);
    }

    /** Next on the password screen: no server settings known for the domain, so the type list. */
    @Test
    public void addsImapAccount() throws Exception {
        addAccount(1, Protocol.getImapProtocol(context), MailServerSettings.IMAP_PORT, false, 7);
    }

    @Test
    public void addsPop3AccountWithManualSetup() throws Exception {
        addAccount(3, Protocol.getPop3Protocol(context), MailServerSettings.POP3_PORT, true, 50);
    }

    /** The app is a device admin, the Exchange service is bound and automatic sync is on. */
    private void bindExchange() {
        TestEmail.bindExchangeService(context);
        ContentResolver.setMasterSyncAutomatically(true);
    }

    /**
     * Exchange: the server settings are validated by the Exchange service against the stand-in
     * server, then the options and the last step save the account with its Android account.
     */
    @Test
    public void addsExchangeAccount() throws Exception {
        bindExchange();
        EasServer server = new EasServer(0, "eve@example.test", "secret");
        server.start();
        server.deliver("From: ann@example.test\r\nSubject: Welcome\r\n\r\nHello\r\n");
        try {
            AccountSetupAccountType types = Robolectric.buildActivity(
                    AccountSetupAccountType.class, accountTypes("eve@example.test", "secret", false))
                    .setup().get();
            // The user grants what Exchange setup asks for
            shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
            types.findViewById(2).performClick();
            AccountSetupExchange exchange =
                    Robolectric.buildActivity(AccountSetupExchange.class, next(types)).setup().get();
            ((CheckBox) exchange.findViewById(R.id.account_ssl)).setChecked(false);
            ((EditText) exchange.findViewById(R.id.account_server)).setText("127.0.0.1");
            ((EditText) exchange.findViewById(R.id.account_port))
                    .setText(String.valueOf(server.port()));
            ((EditText) exchange.findViewById(R.id.account_username)).setText("eve@example.test");
            exchange.onSecondButtonClicked();
            Account saved = chooseOptionsAndSave(next(exchange), 4);

            assertEquals("eve@example.test", saved.emailAddress);
            assertEquals("eve@example.test", saved.displayName);
            HostAuth recv = HostAuth.restoreHostAuthWithId(context, saved.hostAuthKeyRecv);
            assertEquals(server.port(), recv.mPort);
            assertEquals("secret", recv.mPassword);
            String type = Protocol.getExchangeAccountType(context);
            runAuthenticator(context, EasEmailAuthenticatorService.class, type);
            android.accounts.Account[] androidAccounts =
                    AccountManager.get(context).getAccountsByType(type);
            assertEquals(1, androidAccounts.length);
            assertEquals("eve@example.test", androidAccounts[0].name);
            // Told of the new Android account, the app syncs its mail every 15 minutes; a new
            // check frequency replaces that periodic sync
            context.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            waitFor(() -> !ContentResolver.getPeriodicSyncs(androidAccounts[0],
                    EmailContent.AUTHORITY).isEmpty());
            assertEquals(900, ContentResolver.getPeriodicSyncs(androidAccounts[0],
                    EmailContent.AUTHORITY).get(0).period);
            ContentValues every30 = new ContentValues();
            every30.put("syncInterval", 30);
            saved.update(context, every30);
            List<PeriodicSync> syncs =
                    ContentResolver.getPeriodicSyncs(androidAccounts[0], EmailContent.AUTHORITY);
            assertEquals(1, syncs.size());
            assertEquals(1800, syncs.get(0).period);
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

    /**
     * Next for a domain whose server settings the app knows checks for an account with the same
     * server and login before any server is asked, and names it.
     */
    @Test
    public void knownDomainFindsTheSameAccount() throws Exception {
        Account account = newSetupAccount(Protocol.getImapProtocol(context));
        account.hostAuthRecv.setConnection(account.hostAuthRecv.mProtocol, "imap.gmail.com", 993,
                1);
        account.hostAuthRecv.setLogin("ann@gmail.com", "old");
        account.save(context);
        AccountSetupPassword step = enterAddressAndPassword(
                AccountSetupBasics.newAccountIntent(context), "ann@gmail.com", "secret");
        step.secondButton.performClick();
        waitFor(() -> step.getSupportFragmentManager()
                .findFragmentByTag("DuplicateAccountDialogFragment") != null);
        assertNotNull(step.getSupportFragmentManager()
                .findFragmentByTag("DuplicateAccountDialogFragment"));
        assertNull(step.getSupportFragmentManager()
                .findFragmentByTag("AccountCheckSettingsFragment"));
    }

    /**
     * The preconfigured account of the branded list comes with its password: the password screen
     * shows it and it can't be changed, as the address on the first screen can't.
     */
    @Test
    public void preconfiguredPasswordIsLocked() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        AccountSetupBasics.startPreconfigured(list, "ann@example.com", "secret", false, true);
        AccountSetupPassword step =
                enterAddressAndPassword(next(list), "ann@example.com", null);
        EditText password = (EditText) step.findViewById(R.id.account_password);
        assertEquals("secret", password.getText().toString());
        assertFalse(password.isEnabled());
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
        assertEquals(MessagingExceptionStrings.getFormattedErrorString(context,
                new MessagingException(MessagingException.AUTHENTICATION_FAILED),
                MailServerSettings.ADDRESS), error.getMessage());
        assertTrue(error.getMessage().contains(MailServerSettings.ADDRESS));
        assertNull(shadowOf(incoming).getNextStartedActivity());
        assertFalse(incoming.isFinishing());
    }
}
