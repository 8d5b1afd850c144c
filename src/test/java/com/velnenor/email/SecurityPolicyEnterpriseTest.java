package com.velnenor.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.velnenor.email.activity.setup.AccountSecurity;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An account's policy reaches the device's enterprise policies and is then found in force; the
 * security notification and screen, and the device admin's recovery password event.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityPolicyEnterpriseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SecurityPolicy securityPolicy() {
        // Each test has a new application: a singleton made by an earlier test class would keep
        // that one's device policy manager
        ReflectionHelpers.setStaticField(SecurityPolicy.class, "sInstance", null);
        return SecurityPolicy.getInstance(context);
    }

    /** The user makes the app a device admin. */
    private void makeDeviceAdmin(ComponentName admin) {
        ShadowDevicePolicyManager dpm =
                shadowOf(context.getSystemService(DevicePolicyManager.class));
        dpm.setActiveAdmin(admin);
        for (int grant : new int[] {6, 7, 8}) {
            dpm.grantPolicy(admin, grant);
        }
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    @Test
    public void accountPolicyIsEnforcedThroughTheEnterprisePolicies() {
        SecurityPolicy securityPolicy = securityPolicy();
        makeDeviceAdmin(securityPolicy.getAdminComponent());

        Policy policy = new Policy();
        policy.mDisableWifi = true;
        policy.mDisableBrowser = true;
        // an item the platform offers to the device owner only, as this app's user is
        policy.mDisableTethering = true;
        // the device doesn't restrict wifi, browser and tethering yet
        assertFalse(securityPolicy.isPolicyActive(context, policy, false));

        Account account = new Account();
        account.setEmailAddress("boss@corp.example");
        account.save(context);
        securityPolicy.setAccountPolicy(context, account.getId(), policy, "policy-1", false);
        assertTrue(securityPolicy.isPolicyActive(context, policy, false));

        // the device can't encrypt its SD card: in force only when unsupported items are ignored
        policy.mRequireEncryptionExternal = true;
        assertFalse(securityPolicy.isPolicyActive(context, policy, false));
        assertTrue(securityPolicy.isPolicyActive(context, policy, true));
    }

    @Test
    public void securityNotificationStaysUntilTheScreenPutsThePolicyInForce() {
        SecurityPolicy securityPolicy = securityPolicy();
        Account account = new Account();
        account.displayName = "Work";
        account.setEmailAddress("boss@corp.example");
        account.save(context);
        Policy policy = new Policy();
        policy.mDisableWifi = true;
        // Not a device admin yet: the account is held and the user notified
        securityPolicy.setAccountPolicy(context, account.getId(), policy, "policy-1", true);
        assertTrue(Account.isSecurityHold(context, account.getId()));
        Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();

        // The user makes the app a device admin, then taps the notification
        makeDeviceAdmin(securityPolicy.getAdminComponent());
        AccountSecurity screen =
                Robolectric.buildActivity(AccountSecurity.class, tapped).setup().get();
        assertEquals(1, notifications().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertFalse(Account.isSecurityHold(context, account.getId()));
        assertTrue(notifications().isEmpty());
    }

    /** Waits for the device admin's event to be handled in the background. */
    private void waitForNotifications(int count) throws Exception {
        for (int i = 0; i < 100 && notifications().size() != count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void passwordExpiryWarningGoesWhenThePasswordIsChanged() throws Exception {
        SecurityPolicy securityPolicy = securityPolicy();
        makeDeviceAdmin(securityPolicy.getAdminComponent());
        Account account = new Account();
        account.displayName = "Work";
        account.setEmailAddress("boss@corp.example");
        account.save(context);
        Policy policy = new Policy();
        policy.mPasswordMode = 0x20;
        policy.mPasswordExpirationDays = 30;
        securityPolicy.setAccountPolicy(context, account.getId(), policy, "policy-1", false);
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setPasswordExpiration(
                securityPolicy.getAdminComponent(), System.currentTimeMillis() + 86400000L);

        new SecurityPolicy.PolicyAdmin().onPasswordExpiring(context, new Intent());
        waitForNotifications(1);
        assertEquals(context.getString(R.string.password_expire_warning_content_title),
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)
                        .toString());
        new SecurityPolicy.PolicyAdmin().onPasswordChanged(context, new Intent());
        waitForNotifications(0);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void recoveryPasswordSucceededAsksForAScreenLock() throws Exception {
        new SecurityPolicy.PolicyAdmin().onPasswordSucceeded(context,
                new Intent("com.sonyericsson.app.action.ACTION_RECOVERY_PASSWORD_SUCCEEDED"));
        String text = context.getString(R.string.toast_recovery_password);
        for (int i = 0; i < 100 && notifications().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(text, notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString());
    }
}
