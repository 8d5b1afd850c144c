/*
 * Wraps the older enterprise SecureStorage, built from the given Context, and passes the SD card
 * encryption status query through unchanged.
 */
package com.velnenor.enterprise2;

import android.content.Context;

public class SecureStorage {

    private com.velnenor.enterprise.SecureStorage storage;

    public SecureStorage(Context context) {
        storage = new com.velnenor.enterprise.SecureStorage(context);
    }

    public int getSdcardEncryptionStatus() {
        return storage.getSdcardEncryptionStatus();
    }
}
