// Stand-in for the device vendor's enterprise library class com.velnenor.enterprise.DevicePolicies
// (not part of this app). It keeps the policies an admin sets for the one device in memory and
// reports them back; nothing on the device is switched off.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DevicePolicies {
    private static final Map<String, Integer> sValues = new ConcurrentHashMap<>();
    private static final Map<Integer, Set<String>> sAppLists = new HashMap<>();

    public DevicePolicies(Context context) {
    }

    private static void put(String name, int value) {
        sValues.put(name, value);
    }

    private static int get(String name) {
        Integer value = sValues.get(name);
        return value != null ? value : 0;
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
        synchronized (sAppLists) {
            Set<String> apps = sAppLists.get(list);
            return apps != null && apps.contains(packageName);
        }
    }

    public void addApplicationsToList(ComponentName admin, String[] packageNames,
            int list) {
        synchronized (sAppLists) {
            Set<String> apps = sAppLists.get(list);
            if (apps == null) {
                apps = new HashSet<>();
                sAppLists.put(list, apps);
            }
            apps.addAll(Arrays.asList(packageNames));
        }
    }

    /** Lifts every policy, as when the admin leaves the device. */
    public void releasePolicies(ComponentName admin) {
        sValues.clear();
        synchronized (sAppLists) {
            sAppLists.clear();
        }
    }

    public void removeAllApplicationsFromList(ComponentName admin, int list) {
        synchronized (sAppLists) {
            sAppLists.remove(list);
        }
    }
}
