package com.velnenor.emailcommon.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.velnenor.emailcommon.ApiHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks and requests the runtime permissions the app uses.
 */
public class PermissionsHelper {
    /** The calendar permissions where ApiHelper.isApiAvailable(), reading and writing events. */
    protected static final String[] permissionsForApi = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    /** The calendar permissions of older platforms. */
    protected static final String[] permissionsLegacy = {Manifest.permission.READ_CALENDAR};

    private static final String[] CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /** Needed to set up an account: contacts for addresses, storage for attachments. */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasPermissions(Context context, String[] permissions) {
        return getMissingPermissions(context, permissions).length == 0;
    }

    public static boolean hasContactsPermissions(Context context) {
        return hasPermissions(context, CONTACTS_PERMISSIONS);
    }

    public static boolean hasCalendarPermissions(Context context) {
        return hasPermissions(context, calendarPermissions());
    }

    public static String[] getContactsPermissions() {
        return CONTACTS_PERMISSIONS.clone();
    }

    private static String[] calendarPermissions() {
        return ApiHelper.isApiAvailable() ? permissionsForApi : permissionsLegacy;
    }

    /** The given permissions that are not granted, in their order. */
    public static String[] getMissingPermissions(Context context, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /** The permissions needed to set up an account that are not granted. */
    public static String[] getMissingPermissions(Context context) {
        return getMissingPermissions(context, REQUIRED_PERMISSIONS);
    }

    public static String[] getMissingPhonePermissions(Context context) {
        return getMissingPermissions(context, PHONE_PERMISSIONS);
    }

    /** The permissions that setup asks for first but can do without: the phone state. */
    public static String[] getMissingOptionalPermissions(Context context) {
        return getMissingPermissions(context, PHONE_PERMISSIONS);
    }

    /** Asks for the contacts and calendar permissions that Exchange sync uses. */
    public static void requestPermissions(Activity activity, int requestCode) {
        ArrayList<String> permissions = new ArrayList<>();
        for (String p : CONTACTS_PERMISSIONS) {
            permissions.add(p);
        }
        for (String p : calendarPermissions()) {
            permissions.add(p);
        }
        activity.requestPermissions(permissions.toArray(new String[0]), requestCode);
    }

    /** The permissions of a request result that were granted. */
    public static Set<String> getGrantedPermissions(String[] permissions, int[] grantResults) {
        Set<String> granted = new HashSet<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        return granted;
    }

    public static boolean containsPermission(String[] permissions, String permission) {
        for (String p : permissions) {
            if (p.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The request code of a permission in account setup: calendar 4, WAP push 5, contacts 6,
     * storage 7, phone state 8, any other 1.
     */
    public static int getRequestCode(String permission) {
        switch (permission) {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return 4;
            case Manifest.permission.RECEIVE_WAP_PUSH:
                return 5;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                return 6;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return 7;
            case Manifest.permission.READ_PHONE_STATE:
                return 8;
            default:
                return 1;
        }
    }

    /** The label the system shows for the permission, or its name if it has none. */
    public static String getPermissionName(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPermissionInfo(permission, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return permission;
        }
    }
}
