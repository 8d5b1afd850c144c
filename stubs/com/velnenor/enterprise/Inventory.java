// Stand-in for the device vendor's enterprise library class com.velnenor.enterprise.Inventory
// (not part of this app): device data for inventory reporting.
package com.velnenor.enterprise;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class Inventory {
    private final Context mContext;

    public Inventory(Context context) {
        mContext = context;
    }

    /** The device id for Exchange, made from the device's Android id; null when it has none. */
    public String getEasDeviceId() {
        String id = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? null : "androidc" + id;
    }
}
