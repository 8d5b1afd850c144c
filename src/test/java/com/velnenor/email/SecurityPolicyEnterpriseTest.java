package com.velnenor.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * An account's policy reaches the device's enterprise policies and is then found in force.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityPolicyEnterpriseTest {

    @Test
    public void accountPolicyIsEnforcedThroughTheEnterprisePolicies() {
        Context context = RuntimeEnvironment.getApplication();
        // Each test has a new application: a singleton made by an earlier test class would keep
        // that one's device policy manager
        ReflectionHelpers.setStaticField(SecurityPolicy.class, "sInstance", null);
        SecurityPolicy securityPolicy = SecurityPolicy.getInstance(context);
        ComponentName admin = securityPolicy.getAdminComponent();
        ShadowDevicePolicyManager dpm =
                shadowOf(context.getSystemService(DevicePolicyManager.class));
        dpm.setActiveAdmin(admin);
        for (int grant : new int[] {6, 7, 8}) {
            dpm.grantPolicy(admin, grant);
        }

        Policy policy = new Policy();
        policy.mDisableWifi = true;
        policy.mDisableBrowser = true;
        // the device doesn't restrict wifi and browser yet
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
}
