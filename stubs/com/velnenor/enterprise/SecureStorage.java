// Stand-in for the device vendor's enterprise library class com.velnenor.enterprise.SecureStorage
// (not part of this app). The device encrypts its SD card as soon as an admin asks for it.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;

public class SecureStorage {
    /** 2 once encryption is required, 0 otherwise; one device, so shared by all instances. */
    private static int sStatus = 0;

    public SecureStorage(Context context) {
    }

    public int getSdcardEncryptionStatus() {
        return sStatus;
    }

    public void setSdcardEncryption(ComponentName admin, boolean required) {
        sStatus = required ? 2 : 0;
    }
}
