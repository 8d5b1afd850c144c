/*
 * Robolectric tests that start the app's entry points from outside its main screens and check what
 * they leave behind. Managed restrictions must update a saved Exchange account, and launcher
 * shortcuts and notification channel groups must follow the accounts. The shortcut picker must
 * return the right intent, direct share must rank recipients from the address cache, and the hint
 * card, introduction pager and licence dialog are checked too. The tests share helpers:
 * saveAccount stores an account and its inbox and waits for the background refresh, await polls
 * the main looper, and list, rows and pick read and click the picker's list. Setup clears two
 * static singletons, and teardown drains the background loopers that are still alive.
 */
package com.velnenor.email.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.service.chooser.ChooserTarget;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.email.Email;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.EmailActivity;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.activity.MessageListFragment;
import com.velnenor.email.activity.PromotionActivity;
import com.velnenor.email.activity.ShortcutPicker;
import com.velnenor.email.activity.Welcome;
import com.velnenor.email.activity.hints.HintsUiController;
import com.velnenor.email.activity.setup.AccountSettings;
import com.velnenor.email.activity.setup.AccountSettingsFragment;
import com.velnenor.email.activity.setup.AccountSetupExchange;
import com.velnenor.email.activity.setup.SetupData;
import com.velnenor.email.directshare.EmailChooserTargetService;
import com.velnenor.email.license.LicenseDialogFragment;
import com.velnenor.email.managedconfiguration.ManagedAccountPreferences;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.email.managedconfiguration.StartAccountSetupActivity;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.email.provider.AddressCache;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Components that Android starts outside the main screens: managed configuration changes, the
 * launcher's account shortcuts and the shortcut picker, direct share targets, the hint card, the
 * introduction pages and the licence dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEntryComponentsTest {
    /**
     * JUnit makes a new instance for each test, so this field holds the application Robolectric
     * created for that test.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();

    /**
     * The static fields are cleared by name through reflection. Renaming either field breaks this
     * setup at run time, not at compile time.
     */
    @Before
    public void forgetEarlierApplications() {
        // These singletons keep the first application of the JVM; each test has its own
        ReflectionHelpers.setStaticField(NotificationController.class, "instance", null);
        ReflectionHelpers.setStaticField(ManagedAccountPreferences.class, "instance", null);
    }

    /**
     * Runs the work still queued on background loopers, so nothing a test started is left pending
     * when it ends.
     */
    @After
    public void finishStartedWork() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is skipped because tests idle it themselves. A looper whose thread
            // has died can no longer run anything.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // the looper is quitting or is stuck in its own work: nothing to wait for
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, while background work completes. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with a 25 ms sleep each time, which is about five seconds. The
        // sleep lets background threads progress, and the idle runs what they posted to the main
        // thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails with an assertion instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** What the admin's console sends: the app's declared restrictions with some values set. */
    private Bundle restrictions(String host, String displayName) {
        Bundle bundle = new Bundle();
        // Starts from every restriction the manifest declares, so each key the app reads has a
        // value. Only the Exchange keys below are then overridden.
        for (RestrictionEntry entry : mContext.getSystemService(RestrictionsManager.class)
                .getManifestRestrictions(mContext.getPackageName())) {
            // Boolean entries take their selected state and all other entries take their selected
            // string.
            if (entry.getType() == RestrictionEntry.TYPE_BOOLEAN) {
                bundle.putBoolean(entry.getKey(), entry.getSelectedState());
            } else {
                bundle.putString(entry.getKey(), entry.getSelectedString());
            }
        }
        // These puts come after the loop, so they replace the manifest values for the same keys.
        bundle.putString("exchange_host", host);
        bundle.putString("exchange_email_address", "eve@corp.example");
        bundle.putString("exchange_username", "eve@corp.example");
        bundle.putString("exchange_display_name", displayName);
        bundle.putString("exchange_password", "secret");
        bundle.putString("exchange_domain", "CORP");
        return bundle;
    }

    /**
     * The test has two phases. The first bundle must bring a setup notification and an offered
     * account. The second bundle, broadcast once an account exists, must change that saved account
     * in place.
     */
    @Test
    public void changedRestrictionsApplyToTheManagedAccount() throws Exception {
        // The app runs in a work profile whose admin configures an Exchange account
        shadowOf(mContext.getSystemService(UserManager.class)).setManagedProfile(true);
        RestrictionsManager restrictionsManager =
                mContext.getSystemService(RestrictionsManager.class);
        Bundle first = restrictions("mail.corp.example", "Work");
        // ... without a login certificate, sync window or schedule
        first.remove("exchange_login_certificate_alias");
        first.remove("exchange_default_sync_window");
        first.remove("exchange_default_sync_schedule");
        // The restrictions are set before checkRestrictions, so its first read sees them.
        shadowOf(restrictionsManager).setApplicationRestrictions(first);
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        // At start the app offers to set the account up
        ManagedConfiguration.checkRestrictions(mContext);
        // The notification may be posted after checkRestrictions returns, so the test waits for
        // it.
        await(() -> shadowOf(notifications).size() > 0);
        // isConfigured is already true after the first check, before any account has been saved.
        assertTrue(ManagedConfiguration.isConfigured(mContext));
        // Its notification opens Exchange setup
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
                .getSavedIntent();
        // Replays the intent saved in the notification's content intent; the only effect checked
        // is the start of AccountSetupExchange.
        Robolectric.buildActivity(StartAccountSetupActivity.class, open).setup();
        assertEquals(AccountSetupExchange.class.getName(),
                shadowOf(mContext).getNextStartedActivity().getComponent().getClassName());
        // ... for the address, login domain and default sound the restrictions give
        Account offered = SetupData.getAccount();
        assertEquals("eve@corp.example", offered.getEmailAddress());
        // The sync window key was removed from the first bundle, so the lookback of 6 does not
        // come from that bundle.
        assertEquals(6, offered.getSyncLookback());
        assertEquals("CORP", offered.hostAuthRecv.mDomain);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), offered.ringtoneUri);

        // Set up from those restrictions
        Account account = new Account();
        // Only the fields the later update must change are filled: the name, both servers'
        // addresses, and the login.
        account.emailAddress = "eve@corp.example";
        account.displayName = "Work";
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.mProtocol = "eas";
        account.hostAuthRecv.mAddress = "mail.corp.example";
        account.hostAuthRecv.mLogin = "eve@corp.example";
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.mProtocol = "eas";
        account.hostAuthSend.mAddress = "mail.corp.example";
        account.save(mContext);

        // The admin moves the server, renames the account, gives it a login certificate, trusts
        // all certificates and asks for push
        Bundle changes = restrictions("mail2.corp.example", "Corp");
        // These keys were absent from the first bundle, so the update must add values, not just
        // change existing ones.
        changes.putString("exchange_login_certificate_alias", "eve-cert");
        changes.putBoolean("exchange_trust_all_certificates", true);
        // This value is read back below as the account's sync interval.
        changes.putString("exchange_default_sync_schedule", "-2");
        shadowOf(restrictionsManager).setApplicationRestrictions(changes);
        // The update is started by the system's restrictions-changed broadcast, not by a direct
        // call.
        mContext.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The rename is the sign that the update has run. The other fields are then read once from
        // a freshly restored copy.
        await(() -> "Corp".equals(Account.restoreAccountWithId(mContext, account.id)
                .getDisplayName()));
        Account changed = Account.restoreAccountWithId(mContext, account.id);
        assertEquals("mail2.corp.example",
                HostAuth.restoreHostAuthWithId(mContext, changed.hostAuthKeyRecv).mAddress);
        assertEquals("mail2.corp.example",
                HostAuth.restoreHostAuthWithId(mContext, changed.hostAuthKeySend).mAddress);
        assertEquals("eve-cert", changed.getPrivateKeyAlias());
        // Masking with 8 compares only that bit, so other flag bits of the incoming host auth
        // cannot affect the result.
        assertEquals(8, changed.getIncomingHostAuth(mContext).mFlags & 8);
        assertEquals(-2, changed.getSyncInterval());
    }

    @Test
    public void eachAccountGetsALauncherShortcutToItsInbox() throws Exception {
        Account account = new Account();
        account.emailAddress = "fay@example.test";
        account.displayName = "Fay";
        account.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.accountKey = account.id;
        inbox.type = 0; // inbox
        inbox.displayName = "Inbox";
        inbox.serverId = "INBOX";
        inbox.save(mContext);

        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
        // The controller is not kept; only its effect on the shortcut manager is checked, and that
        // effect may arrive later, so the count is polled.
        new ShortcutController(mContext, shortcutManager);
        await(() -> shortcutManager.getDynamicShortcuts().size() == 1);
        ShortcutInfo shortcut = shortcutManager.getDynamicShortcuts().get(0);
        assertEquals("Fay", shortcut.getShortLabel().toString());
        assertTrue(shortcut.getId().endsWith(account.getUuid()));
        assertNotNull(shortcut.getIntent());
    }

    /**
     * Saves an account with loopback IMAP and SMTP servers and an inbox, then runs the closing
     * setup steps. It blocks until the queued refresh has run, so callers see components that
     * match the new account.
     */
    private Account saveAccount(String name, String email) throws InterruptedException {
        Account account = new Account();
        account.emailAddress = email;
        account.displayName = name;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setConnection("imap", "127.0.0.1", 1, 0);
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "127.0.0.1", 1, 0);
        account.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.accountKey = account.id;
        inbox.type = 0; // inbox
        inbox.displayName = "Inbox";
        inbox.serverId = "INBOX";
        inbox.save(mContext);
        // As the last setup steps do: the account gets its notification channel, and the app's
        // components (the shortcut picker among them) follow the accounts there are
        ChannelManager.getInstance(mContext).accountCreated(account.id);
        Email.setServicesEnabledAsync(mContext);
        // The latch task is queued through runAsyncSerial after setServicesEnabledAsync. Its
        // opening is taken to mean the refresh before it has run. The 10-second limit makes a
        // stuck queue fail the test instead of hanging it.
        CountDownLatch refreshed = new CountDownLatch(1);
        EmailAsyncTask.runAsyncSerial(refreshed::countDown);
        assertTrue(refreshed.await(10, TimeUnit.SECONDS));
        return account;
    }

    /** The picker's current list, once loaded. */
    private static ListView list(ShortcutPicker picker) throws InterruptedException {
        // The fragment's list adapter can be null until its first load finishes, which is why the
        // adapter is awaited before the list view is returned.
        ListFragment list = (ListFragment) picker.getSupportFragmentManager()
                .findFragmentById(R.id.shortcut_list);
        await(() -> list.getListAdapter() != null);
        return list.getListView();
    }

    /** The texts of the rows of the picker's current list. */
    private static List<String> rows(ShortcutPicker picker) throws InterruptedException {
        ListView view = list(picker);
        List<String> rows = new ArrayList<>();
        // Each row is built fresh from the adapter with no recycled view, so rows that are off
        // screen are read as well. The text is taken from the text1 view of each row.
        for (int i = 0; i < view.getCount(); i++) {
            rows.add(((TextView) view.getAdapter().getView(i, null, view)
                    .findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** Picks the row with the text in the picker's current list. */
    private static void pick(ShortcutPicker picker, String text) throws InterruptedException {
        // The match is on exact text; if two rows share a text, the first one is picked. A missing
        // row fails with its text in the message.
        int row = rows(picker).indexOf(text);
        if (row < 0) {
            throw new AssertionError("no row " + text);
        }
        // Clicks through the ListView shadow so the picker's item handler runs. The main looper is
        // then idled so a following list or result is in place before the caller reads it.
        shadowOf(list(picker)).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the picker twice. With one account it goes from account to folder and returns that
     * folder's id. With two accounts it offers the combined view, whose inbox shortcut is then
     * opened after one account is deleted.
     */
    @Test
    public void aFolderOrTheCombinedViewIsPickedAsAShortcut() throws Exception {
        Account account = saveAccount("Fay", "fay@example.test");
        Mailbox work = new Mailbox();
        work.accountKey = account.id;
        work.type = 1; // mail folder
        work.displayName = "Work";
        work.serverId = "Work";
        work.save(mContext);
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClass(mContext, ShortcutPicker.class);

        // ACTION_CREATE_SHORTCUT is aimed straight at ShortcutPicker, and the same intent is
        // reused for the second run.
        ShortcutPicker picker = Robolectric.buildActivity(ShortcutPicker.class, create).setup()
                .get();
        String combinedView =
                picker.getString(R.string.mailbox_list_account_selector_combined_view);
        // One account: the app shows no combined view, nor does the picker offer one
        assertFalse(rows(picker).contains(combinedView));
        // Picking the account replaces the list with that account's folders, so rows are read
        // afresh for the next pick.
        pick(picker, "Fay");
        pick(picker, "Work");
        // The folder id travels in the MAILBOX_ID extra of the shortcut intent inside the activity
        // result.
        assertEquals(work.id, ((Intent) shadowOf(picker).getResultIntent()
                .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getLongExtra("MAILBOX_ID", 0));

        Account second = saveAccount("Gus", "gus@example.test");
        // A new picker is built because the first one loaded its list while only one account
        // existed.
        picker = Robolectric.buildActivity(ShortcutPicker.class, create).setup().get();
        pick(picker, combinedView);
        pick(picker, picker.getString(R.string.email_strings_header_inbox));
        Intent combined = shadowOf(picker).getResultIntent()
                .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Account.ACCOUNT_ID_COMBINED_VIEW, combined.getLongExtra("ACCOUNT_ID", 0));
        assertEquals(-2L, combined.getLongExtra("MAILBOX_ID", 0));

        // The shortcut opens: with one account left there is no combined view, so its inbox shows
        mContext.getContentResolver().delete(
                ContentUris.withAppendedId(Account.CONTENT_URI, second.id), null, null);
        // Welcome receives the shortcut intent as its starting intent. The activity it starts is
        // then built as an EmailActivity from that same intent.
        Welcome welcome = Robolectric.buildActivity(Welcome.class, combined).setup().get();
        EmailActivity opened = Robolectric.buildActivity(EmailActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The message list's context names the remaining account, not the combined view id.
        assertEquals(account.id, ((MessageListFragment) opened.getSupportFragmentManager()
                .findFragmentById(R.id.message_holder)).getListContext().accountId);
    }

    @Test
    public void deletingTheAccountRemovesItsSystemAccountAndDisablesItsPinnedShortcut()
            throws Exception {
        Account account = saveAccount("Fay", "fay@example.test");
        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
        // No ShortcutController is created here; the dynamic shortcut comes from saveAccount's
        // setup steps alone.
        await(() -> shortcutManager.getDynamicShortcuts().size() == 1);
        // The user pins the account's shortcut to the home screen
        ShortcutInfo pinned = shortcutManager.getDynamicShortcuts().get(0);
        shortcutManager.requestPinShortcut(pinned, null);
        Account other = saveAccount("Gus", "gus@example.test");
        AccountManager accounts = AccountManager.get(mContext);
        // System accounts are added by hand with the app's account type, one for each app account,
        // so the deletion has one to remove.
        accounts.addAccountExplicitly(
                new android.accounts.Account("fay@example.test", "com.velnenor.email"), null, null);
        accounts.addAccountExplicitly(
                new android.accounts.Account("gus@example.test", "com.velnenor.email"), null, null);

        AccountSettings settings = Robolectric.buildActivity(AccountSettings.class,
                AccountSettings.createAccountSettingsIntent(mContext, account.id, "Fay"))
                .setup().get();
        AccountSettingsFragment page = (AccountSettingsFragment) settings
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The delete entry may not exist right after setup, so it is awaited before it is clicked.
        await(() -> page.findPreference("delete_account") != null);
        page.findPreference("delete_account").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each effect is polled on its own, because the effects need not all arrive in the same
        // step.
        await(() -> Account.restoreAccountWithId(mContext, account.id) == null);
        await(() -> accounts.getAccountsByType("com.velnenor.email").length == 1);
        // The system account that remains is the second account's, matched by its name.
        assertEquals("gus@example.test", accounts.getAccountsByType("com.velnenor.email")[0].name);
        assertNotNull(Account.restoreAccountWithId(mContext, other.id));
        // Robolectric keeps a disabled pinned shortcut apart without marking it
        Map<String, ShortcutInfo> disabled = ReflectionHelpers.getStaticField(
                ShadowShortcutManager.class, "disabledPinnedShortcuts");
        // The map is the shadow's static store and is read live, so polling it sees the disable
        // once it happens.
        await(() -> disabled.containsKey(pinned.getId()));
    }

    @Test
    public void removingTheSystemAccountRemovesTheEmailAccountWithItsShortcutAndChannel()
            throws Exception {
        Account account = saveAccount("Fay", "fay@example.test");
        AccountManager accounts = AccountManager.get(mContext);
        android.accounts.Account system =
                new android.accounts.Account("fay@example.test", "com.velnenor.email");
        accounts.addAccountExplicitly(system, null, null);
        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
        await(() -> shortcutManager.getDynamicShortcuts().size() == 1);
        ShortcutInfo pinned = shortcutManager.getDynamicShortcuts().get(0);
        shortcutManager.requestPinShortcut(pinned, null);
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        // saveAccount's accountCreated call gives one channel group. That count falling to zero is
        // the last effect checked.
        await(() -> notifications.getNotificationChannelGroups().size() == 1);

        // The user removes the account in the system's account settings
        accounts.removeAccountExplicitly(system);
        // The test sends LOGIN_ACCOUNTS_CHANGED_ACTION itself after removing the system account,
        // then waits for the app account to go.
        mContext.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        await(() -> Account.restoreAccountWithId(mContext, account.id) == null);
        Map<String, ShortcutInfo> disabled = ReflectionHelpers.getStaticField(
                ShadowShortcutManager.class, "disabledPinnedShortcuts");
        await(() -> disabled.containsKey(pinned.getId()));
        await(() -> notifications.getNotificationChannelGroups().isEmpty());
    }

    @Test
    public void recipientsOfASendBecomeDirectShareTargets() throws Exception {
        Account account = saveAccount("Fay", "fay@example.test");
        // AsyncTask work goes to a paused executor, so the background part of the send runs only
        // at runAll, at a known point after the click.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .setClass(mContext, MessageCompose.class)
                .putExtra(MessageCompose.EXTRA_ACCOUNT_ID, account.id)
                .putExtra(Intent.EXTRA_EMAIL, new String[] {"Ann <ann@example.test>",
                        "bob@example.test"})
                .putExtra(Intent.EXTRA_SUBJECT, "Plans").putExtra(Intent.EXTRA_TEXT, "Noon");
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent)
                .setup().get();
        shadowOf(compose).clickMenuItem(R.id.send);
        // Runs the queued background tasks, then idles the main looper so their results on the
        // main thread are applied.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Puts back the default executor, so later async tasks are not left waiting on the paused
        // one.
        ShadowPausedAsyncTask.overrideExecutor(null);

        List<ChooserTarget> targets = Robolectric.buildService(EmailChooserTargetService.class)
                .create().get().onGetChooserTargets(new ComponentName(mContext,
                        MessageCompose.class), new IntentFilter(Intent.ACTION_SEND));
        assertEquals(2, targets.size());
        assertEquals("Ann", targets.get(0).getTitle().toString());
    }

    @Test
    public void skippingTheHintCardRemovesItAndContinueOpensThePromotion() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HintsUiController hints = HintsUiController.newInstance();
        // commitNow gives the fragment its view at once, so getView is not null on the next line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, hints).commitNow();
        ViewGroup cards = (ViewGroup) hints.getView();
        // The card count is awaited instead of read at once, as the card may be added after the
        // view exists.
        await(() -> cards.getChildCount() == 1);
        String skip = activity.getString(R.string.promotion_skip_text);
        ArrayList<View> found = new ArrayList<>();
        // The buttons are found by their shown text, so any change to those strings changes what
        // the test finds.
        cards.findViewsWithText(found, skip, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        await(() -> cards.getChildCount() == 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Shown again, its Continue opens the promotion screens
        Preferences.getInstance(activity).setTipsDismissed(false);
        // Resetting the dismissal preference brings the card back in the same fragment's view
        // without recreating it.
        await(() -> cards.getChildCount() == 1);
        found.clear();
        cards.findViewsWithText(found, activity.getString(R.string.promotion_continue_text),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals(PromotionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void directShareOffersTheMostWrittenToRecipientsFirst() {
        AddressCache.addAddresses(mContext, "Ivy <ivy@example.test>", AddressCache.WeightOption.CC);
        AddressCache.addAddresses(mContext, "Hal <hal@example.test>", AddressCache.WeightOption.TO);
        // The bare address matches the named entry added just before, which is why three additions
        // give only two targets.
        AddressCache.addAddresses(mContext, "hal@example.test", AddressCache.WeightOption.TO);

        // The chooser finds the service that MessageCompose names and asks it for targets
        ServiceInfo info = mContext.getPackageManager().resolveService(
                new Intent("android.service.chooser.ChooserTargetService")
                        .setPackage(mContext.getPackageName()), 0).serviceInfo;
        // Resolving the chooser target service action inside the app's package shows that the
        // manifest declares this service for it.
        assertEquals(EmailChooserTargetService.class.getName(), info.name);
        EmailChooserTargetService service =
                Robolectric.buildService(EmailChooserTargetService.class).create().get();
        List<ChooserTarget> targets = service.onGetChooserTargets(
                new ComponentName(mContext, MessageCompose.class),
                new IntentFilter(Intent.ACTION_SEND));
        assertEquals(2, targets.size());
        // The top target carries the bare address as its first EXTRA_EMAIL entry, without the
        // display name.
        assertEquals("hal@example.test",
                targets.get(0).getIntentExtras().getStringArray(Intent.EXTRA_EMAIL)[0]);
        // The first target scores 1 and the second 2/6. Both are compared within 0.001, so float
        // rounding cannot fail the check.
        assertEquals(1f, targets.get(0).getScore(), 0.001f);
        assertEquals(2f / 6, targets.get(1).getScore(), 0.001f);
        assertEquals(MessageCompose.class.getName(),
                targets.get(1).getComponentName().getClassName());
    }

    @Test
    public void introductionPagesStepThroughAndSetTheChoices() {
        ActivityController<PromotionActivity> controller =
                Robolectric.buildActivity(PromotionActivity.class).setup();
        PromotionActivity activity = controller.get();
        android.support.v4.view.ViewPager pager =
                activity.findViewById(R.id.promotion_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.promotion_swipe_title),
                ((TextView) pager.getChildAt(0).findViewById(R.id.title)).getText().toString());

        pager.getChildAt(0).findViewById(R.id.positive).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Preferences.getPreferences(activity).isSwipeToOrganizeOrDelete());
    }

    @Test
    public void licenceDialogShowsTheShippedText() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LicenseDialogFragment.show(activity.getSupportFragmentManager());
        // Runs the pending show transaction now, so the fragment and its dialog can be found by
        // tag on the next line.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LicenseDialogFragment.TAG);
        TextView body = dialog.getDialog().findViewById(R.id.license_dialog_body_text_view);
        assertTrue(body.getText().toString().startsWith("Open source licenses"));
    }
}
