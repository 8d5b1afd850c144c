/*
 * Resolves a device identifier from a chain of sources: the managed configuration restrictions
 * (only when asked), then the enterprise inventory's EAS device id if that feature is supported,
 * then a cached file in the app's private storage, and finally a time-based value made up on the
 * spot. getDeviceId drives the chain through the private helpers and writes its result to the
 * cache file whenever it differs from the framework value. The method is synchronized on the
 * class, so concurrent callers cannot interleave reading and writing that file.
 */
package com.sonyericsson.email.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.email.managedconfiguration.ManagedAccountRestrictions;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.enterprise.Inventory;
import com.velnenor.enterprise2.support.EnterpriseSupport;
import com.velnenor.mail.log.Elog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class Device {

    /**
     * Throws IOException when the cache file cannot be read or written; the framework lookups
     * themselves do not throw it.
     */
    public static synchronized String getDeviceId(Context context, boolean lookForManagedId)
            throws IOException {

        if (context == null) {
            throw new IllegalStateException("getDeviceId requires a Context");
        }

        String frameworkDeviceId = getDeviceIdFromFramework(context, lookForManagedId);

        Elog.warnFormatted(Device.class, "DeviceId from framework: %s", frameworkDeviceId);

        // The cache file is named "deviceName" and lives in the app's private files directory, so
        // getFileStreamPath gives the same path on every call.
        File f = context.getFileStreamPath("deviceName");
        String deviceId = frameworkDeviceId;
        if (TextUtils.isEmpty(deviceId)) {
            // No deviceId from framework, looking in our file cache
            Elog.info(Device.class, "Framework returned null DeviceId, trying file cache");
            deviceId = readDeviceIdFromFile(f);
        }

        if (TextUtils.isEmpty(deviceId)) {
            // No deviceId stored -> make up an Id and store it
            Elog.error(Device.class, "No consistent DeviceId! Using random as fallback!");
            // The id is "android" followed by the current time in milliseconds; it is written to
            // the cache below, so later calls read it back instead of making a new one.
            deviceId = "android" + System.currentTimeMillis();
        }

        // Write DeviceId to cache if it differs from the framework one
        if (!deviceId.equals(frameworkDeviceId)) {
            // Whenever the framework gives no id, this branch runs, so an id just read from the
            // file is written back unchanged.
            BufferedWriter w = null;
            try {
                w = new BufferedWriter(new FileWriter(f), 128);
                w.write(deviceId);
            } finally {
                IOUtils.closeQuietly(w);
            }
        }

        return deviceId;
    }

    private static String getDeviceIdFromFramework(Context context, boolean useManagedId) {
        String deviceId = null;

        // A null managed id falls through to the enterprise inventory lookup.
        if (useManagedId) {
            deviceId = getManagedDeviceId(context);
        }

        if (deviceId == null) {
            if (EnterpriseSupport.isFeatureSupported(context,
                    EnterpriseSupport.Feature.EAS_DEVICE_ID)) {
                Inventory inv = new Inventory(context);
                deviceId = inv.getEasDeviceId();
            }
        }

        return deviceId;
    }

    private static String getManagedDeviceId(Context context) {
        ManagedAccountRestrictions r = ManagedAccountRestrictions.fromBundle(
                ManagedConfiguration.getRestrictions(context));
        String deviceId = r != null ? r.getDeviceId() : null;
        // An empty managed id becomes null, so the caller's null check falls through to the next
        // source.
        return TextUtils.isEmpty(deviceId) ? null : deviceId;
    }

    private static String readDeviceIdFromFile(File f) throws IOException {
        String deviceId = null;
        // A missing or unreadable file yields null, and only the first line of the file is taken
        // as the id.
        if (f.exists() && f.canRead()) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(f), 128);
                deviceId = r.readLine();
            } finally {
                IOUtils.closeQuietly(r);
            }
        }
        return deviceId;
    }

}
