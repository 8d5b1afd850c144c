package com.velnenor.email.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.service.chooser.ChooserTarget;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.activity.PromotionActivity;
import com.velnenor.email.activity.setup.AccountSetupExchange;
import com.velnenor.email.activity.setup.SetupData;
import com.velnenor.email.directshare.EmailChooserTargetService;
import com.velnenor.email.license.LicenseDialogFragment;
import com.velnenor.email.managedconfiguration.ManagedAccountPreferences;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.email.managedconfiguration.StartAccountSetupActivity;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.provider.AddressCache;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Components that Android starts outside the main screens: managed configuration changes, the
 * launcher's account shortcuts, direct share targets, the introduction pages and the licence
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEntryComponentsTest {
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierApplications() {
        // These singletons keep the first application of the JVM; each test has its own
        ReflectionHelpers.setStaticField(NotificationController.class, "instance", null);
        ReflectionHelpers.setStaticField(ManagedAccountPreferences.class, "instance", null);
    }

    @After
    public void finishStartedWork() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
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
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What the admin's console sends: the app's declared restrictions with some values set. */
    private Bundle restrictions(String host, String displayName) {
        Bundle bundle = new Bundle();
        for (RestrictionEntry entry : mContext.getSystemService(RestrictionsManager.class)
                .getManifestRestrictions(mContext.getPackageName())) {
            if (entry.getType() == RestrictionEntry.TYPE_BOOLEAN) {
                bundle.putBoolean(entry.getKey(), entry.getSelectedState());
            } else {
                bundle.putString(entry.getKey(), entry.getSelectedString());
            }
        }
        bundle.putString("exchange_host", host);
        bundle.putString("exchange_email_address", "eve@corp.example");
        bundle.putString("exchange_username", "eve@corp.example");
        bundle.putString("exchange_display_name", displayName);
        bundle.putString("exchange_password", "secret");
        bundle.putString("exchange_domain", "CORP");
        return bundle;
    }

    @Test
    public void changedRestrictionsApplyToTheManagedAccount() throws Exception {
        // The app runs in a work profile whose admin configures an Exchange account
        shadowOf(mContext.getSystemService(UserManager.class)).setManagedProfile(true);
        RestrictionsManager restrictionsManager =
                mContext.getSystemService(RestrictionsManager.class);
        shadowOf(restrictionsManager).setApplicationRestrictions(
                restrictions("mail.corp.example", "Work"));
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        // At start the app offers to set the account up
        ManagedConfiguration.checkRestrictions(mContext);
        await(() -> shadowOf(notifications).size() > 0);
        assertTrue(ManagedConfiguration.isConfigured(mContext));
        // Its notification opens Exchange setup
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
                .getSavedIntent();
        Robolectric.buildActivity(StartAccountSetupActivity.class, open).setup();
        assertEquals(AccountSetupExchange.class.getName(),
                shadowOf(mContext).getNextStartedActivity().getComponent().getClassName());
        // ... for the address, login domain and default sound the restrictions give
        Account offered = SetupData.getAccount();
        assertEquals("eve@corp.example", offered.getEmailAddress());
        assertEquals("CORP", offered.hostAuthRecv.mDomain);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), offered.ringtoneUri);

        // Set up from those restrictions
        Account account = new Account();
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

        // The admin moves the server and renames the account
        shadowOf(restrictionsManager).setApplicationRestrictions(
                restrictions("mail2.corp.example", "Corp"));
        mContext.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        await(() -> "Corp".equals(Account.restoreAccountWithId(mContext, account.id)
                .getDisplayName()));
        Account changed = Account.restoreAccountWithId(mContext, account.id);
        assertEquals("mail2.corp.example",
                HostAuth.restoreHostAuthWithId(mContext, changed.hostAuthKeyRecv).mAddress);
        assertEquals("mail2.corp.example",
                HostAuth.restoreHostAuthWithId(mContext, changed.hostAuthKeySend).mAddress);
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
        new ShortcutController(mContext, shortcutManager);
        await(() -> shortcutManager.getDynamicShortcuts().size() == 1);
        ShortcutInfo shortcut = shortcutManager.getDynamicShortcuts().get(0);
        assertEquals("Fay", shortcut.getShortLabel().toString());
        assertTrue(shortcut.getId().endsWith(account.getUuid()));
        assertNotNull(shortcut.getIntent());
    }

    @Test
    public void directShareOffersTheMostWrittenToRecipientsFirst() {
        AddressCache.addAddresses(mContext, "Ivy <ivy@example.test>", AddressCache.WeightOption.CC);
        AddressCache.addAddresses(mContext, "Hal <hal@example.test>", AddressCache.WeightOption.TO);
        AddressCache.addAddresses(mContext, "hal@example.test", AddressCache.WeightOption.TO);

        // The chooser finds the service that MessageCompose names and asks it for targets
        ServiceInfo info = mContext.getPackageManager().resolveService(
                new Intent("android.service.chooser.ChooserTargetService")
                        .setPackage(mContext.getPackageName()), 0).serviceInfo;
        assertEquals(EmailChooserTargetService.class.getName(), info.name);
        EmailChooserTargetService service =
                Robolectric.buildService(EmailChooserTargetService.class).create().get();
        List<ChooserTarget> targets = service.onGetChooserTargets(
                new ComponentName(mContext, MessageCompose.class),
                new IntentFilter(Intent.ACTION_SEND));
        assertEquals(2, targets.size());
        assertEquals("hal@example.test",
                targets.get(0).getIntentExtras().getStringArray(Intent.EXTRA_EMAIL)[0]);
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
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LicenseDialogFragment.TAG);
        TextView body = dialog.getDialog().findViewById(R.id.license_dialog_body_text_view);
        assertTrue(body.getText().toString().startsWith("Open source licenses"));
    }
}
