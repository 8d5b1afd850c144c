package com.velnenor.email.error;

import android.os.Environment;
import android.os.StatFs;

/** Utility methods. */
public class MessagingErrorUtilities {

    /** Returns true if more than 10% of the data partition is free. */
    public static boolean hasEnoughFreeSpace() {
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        long totalSpace = stats.getTotalBytes();
        // Strictly greater than 10%, in integer bytes. For example, with 64,000,000,000 total
        // bytes the threshold is 6,400,000,000.
        return stats.getAvailableBytes() > totalSpace * 10L / 100L;
    }

}
