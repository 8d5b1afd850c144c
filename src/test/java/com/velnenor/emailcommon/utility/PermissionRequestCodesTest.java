/*
 * Checks PermissionsHelper's fixed request codes, that every runtime permission the app asks for
 * is declared in its manifest, and how missing and granted permissions are worked out, first from
 * the current grants and then from a result array.
 */
package com.velnenor.emailcommon.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Account setup combines one bit per permission code and decodes codes 4 to 8 again
 * (AccountSetupPermissionHandler); only what is still missing is asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestCodesTest {

    @Test
    public void eachSetupPermissionHasTheCodeTheHandlerDecodes() {
        assertEquals(4, PermissionsHelper.getRequestCode(Manifest.permission.READ_CALENDAR));
        assertEquals(5, PermissionsHelper.getRequestCode(Manifest.permission.RECEIVE_WAP_PUSH));
        assertEquals(6, PermissionsHelper.getRequestCode(Manifest.permission.READ_CONTACTS));
        assertEquals(7,
                PermissionsHelper.getRequestCode(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals(8, PermissionsHelper.getRequestCode(Manifest.permission.READ_PHONE_STATE));
        // Codes are combined as one bit each in an int, so every code must stay below 32 to fit.
        assertTrue(PermissionsHelper.getRequestCode(Manifest.permission.CAMERA) < 32);
    }

    /** A permission the app asks for at run time is refused without a dialog unless declared. */
    @Test
    public void theRuntimePermissionsAskedForAreDeclared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions holds what the app's manifest declares; the assertion message
        // prints that list when a permission is missing from it.
        List<String> declared = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        List<String> asked = Arrays.asList(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SYNC_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS);
        assertTrue(declared.toString(), declared.containsAll(asked));
    }

    @Test
    public void onlyMissingPermissionsAreRequested() {
        Application app = RuntimeEnvironment.getApplication();
        String[] wanted = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR};
        // With nothing granted, every wanted permission is missing and comes back in the order
        // given.
        assertArrayEquals(wanted, PermissionsHelper.getMissingPermissions(app, wanted));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR},
                PermissionsHelper.getMissingPermissions(app, wanted));
        // Results pair with permissions by index: DENIED for READ_CONTACTS and GRANTED for
        // READ_CALENDAR leave only READ_CALENDAR in the set.
        assertEquals(Collections.singleton(Manifest.permission.READ_CALENDAR),
                PermissionsHelper.getGrantedPermissions(wanted, new int[] {
                        PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}));
    }
}
