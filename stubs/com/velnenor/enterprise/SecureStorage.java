// Stand-in for the device vendor's enterprise library class com.velnenor.enterprise.SecureStorage
// (not part of this app). The device encrypts its SD card as soon as an admin asks for it; the
// state is the device's, kept in its global settings.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class SecureStorage {
    private static final String STATUS = "enterprise_sdcard_encryption_status";
    private final ContentResolver mResolver;

    public SecureStorage(Context context) {
        mResolver = context.getContentResolver();
    }

    /** 2 once encryption is required, 0 otherwise. */
    public int getSdcardEncryptionStatus() {
        return Settings.Global.getInt(mResolver, STATUS, 0);
    }

    public void setSdcardEncryption(ComponentName admin, boolean required) {
        Settings.Global.putInt(mResolver, STATUS, required ? 2 : 0);
    }
}
