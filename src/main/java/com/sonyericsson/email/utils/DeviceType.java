package com.sonyericsson.email.utils;

import android.content.Context;

import com.velnenor.email.R;

/**
 * Enumeration about pre-defined value set for what type of device this is.
 */
public enum DeviceType {
    PHONE_SMALL("phone_small"), PHONE("phone"), TABLET("tablet"), PHABLET("phablet");

    private String mDeviceType;

    /**
     * Constructor.
     * @param deviceType The String to use.
     */
    private DeviceType(final String deviceType) {
        mDeviceType = deviceType;
    }

    /**
     * Returns the currently assigned DeviceType.
     * @param context A context object.
     * @return A DeviceType value corresponding to the device.
     */
    public static DeviceType getDeviceType(final Context context) {
        // PHONE is the default when the resource string matches no type. Matching is
        // case-sensitive.
        DeviceType deviceType = PHONE;
        String deviceTypeString = context.getString(R.string.device_type);
        for (DeviceType type : values()) {
            if (type.mDeviceType.equals(deviceTypeString)) {
                deviceType = type;
                break;
            }
        }
        return deviceType;
    }

    /**
     * Returns a boolean about whether the device is one of the provided types.
     * @param context A context object.
     * @param types One or more DeviceType values to match.
     * @return True if device matches any of the specified DeviceType, false otherwise.
     */
    public static boolean isDeviceType(final Context context, final DeviceType... types) {
        boolean matches = false;
        // With no types given this returns false. The device type is read from resources on every
        // iteration.
        for (DeviceType type : types) {
            if (getDeviceType(context) == type) {
                matches = true;
                break;
            }
        }
        return matches;
    }
}
