package com.velnenor.emailcommon;

import android.content.Context;

import com.velnenor.emailcommon.provider.Account;

/**
 * Network traffic accounting flags used with {@link TrafficStats}
 */
public class TrafficFlags {
    private final static String[] TRAFFIC_TYPES = {
        "sync",
        "attachment",
        "precache",
    };

    /**
     * Returns network traffic flags for mail synchronization traffic
     */
    public static int getSyncFlags(Context context, Account acc) {
        // Sync and precache flags are identical: the account id cast to int, which drops its upper
        // 32 bits.
        return (int) acc.id;
    }

    /**
     * Returns network traffic flags for attachment downloading
     */
    public static int getAttachmentFlags(Context context, Account acc) {
        // Bit 0x100000 marks attachment traffic; it stays distinct only while account ids are
        // below 0x100000.
        return (int) acc.id | 0x100000;
    }

    /**
     * Returns network traffic flags for message precaching
     */
    public static int getPrecacheFlags(Context context, Account acc) {
        return (int) acc.id;
    }

}
