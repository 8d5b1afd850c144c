// Stand-in for the device vendor's enterprise library class com.velnenor.enterprise.DevicePolicies
// (not part of this app). It keeps the policies an admin sets for the one device in the device's
// global settings, as the platform's policy service would, and reports them back; nothing on the
// device is switched off.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps each policy as an int in the global settings under a prefixed name, reading 0 when unset.
 * Each app list is one comma-joined string per list number. Every admin argument goes unused, so
 * all admins share one set of policies. releasePolicies zeroes every flag and clears lists 0 and 1
 * only.
 */
public class DevicePolicies {
    private static final String PREFIX = "enterprise_policy_";
    private final ContentResolver mResolver;

    public DevicePolicies(Context context) {
        mResolver = context.getContentResolver();
    }

    private void put(String name, int value) {
        Settings.Global.putInt(mResolver, PREFIX + name, value);
    }

    private int get(String name) {
        return Settings.Global.getInt(mResolver, PREFIX + name, 0);
    }

    private Set<String> appList(int list) {
        String apps = Settings.Global.getString(mResolver, PREFIX + "apps_" + list);
        return new LinkedHashSet<>(TextUtils.isEmpty(apps)
                ? Arrays.<String>asList() : Arrays.asList(apps.split(",")));
    }

    private void putAppList(int list, Set<String> apps) {
        Settings.Global.putString(mResolver, PREFIX + "apps_" + list, TextUtils.join(",", apps));
    }

    public boolean isSimplePasswordRestricted(ComponentName admin) {
        return get("simplePassword") != 0;
    }

    public void setSimplePasswordRestricted(ComponentName admin, boolean restricted) {
        put("simplePassword", restricted ? 1 : 0);
    }

    public boolean isWifiDisabled(ComponentName admin) {
        return get("wifi") != 0;
    }

    public void setWifiDisabled(ComponentName admin, boolean disabled) {
        put("wifi", disabled ? 1 : 0);
    }

    public int getBluetoothPermission(ComponentName admin) {
        return get("bluetooth");
    }

    public void setBluetoothPermission(ComponentName admin, int permission) {
        put("bluetooth", permission);
    }

    public boolean isBrowserDisabled(ComponentName admin) {
        return get("browser") != 0;
    }

    public void setBrowserDisabled(ComponentName admin, boolean disabled) {
        put("browser", disabled ? 1 : 0);
    }

    public boolean isTetheringDisabled(ComponentName admin) {
        return get("tethering") != 0;
    }

    public void setTetheringDisabled(ComponentName admin, boolean disabled) {
        put("tethering", disabled ? 1 : 0);
    }

    public boolean isNonMarketAppsDisabled(ComponentName admin) {
        return get("nonMarketApps") != 0;
    }

    public void setNonMarketAppsDisabled(ComponentName admin, boolean disabled) {
        put("nonMarketApps", disabled ? 1 : 0);
    }

    public boolean isMountingExternalStorageDisabled(ComponentName admin) {
        return get("mountingExternalStorage") != 0;
    }

    public void setMountingExternalStorageDisabled(ComponentName admin, boolean disabled) {
        put("mountingExternalStorage", disabled ? 1 : 0);
    }

    public boolean isPopImapEmailDisabled(ComponentName admin) {
        return get("popImapEmail") != 0;
    }

    public void setPopImapEmailDisabled(ComponentName admin, boolean disabled) {
        put("popImapEmail", disabled ? 1 : 0);
    }

    public boolean isConsumerEmailDisabled(ComponentName admin) {
        return get("consumerEmail") != 0;
    }

    public void setConsumerEmailDisabled(ComponentName admin, boolean disabled) {
        put("consumerEmail", disabled ? 1 : 0);
    }

    public boolean isApplicationListed(ComponentName admin, String packageName,
            int list) {
        return appList(list).contains(packageName);
    }

    public synchronized void addApplicationsToList(ComponentName admin, String[] packageNames,
            int list) {
        Set<String> apps = appList(list);
        apps.addAll(Arrays.asList(packageNames));
        putAppList(list, apps);
    }

    /** Lifts every policy, as when the admin leaves the device. */
    public void releasePolicies(ComponentName admin) {
        for (String name : new String[] {"simplePassword", "wifi", "bluetooth", "browser",
                "tethering", "nonMarketApps", "mountingExternalStorage", "popImapEmail",
                "consumerEmail"}) {
            put(name, 0);
        }
        for (int list = 0; list < 2; list++) { // the white list and the black list
            removeAllApplicationsFromList(admin, list);
        }
    }

    public void removeAllApplicationsFromList(ComponentName admin, int list) {
        Settings.Global.putString(mResolver, PREFIX + "apps_" + list, null);
    }
}
