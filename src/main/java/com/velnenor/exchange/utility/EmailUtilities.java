package com.velnenor.exchange.utility;

import android.content.Context;

/**
 * Helpers for mail items of the Exchange engine.
 */
public class EmailUtilities {

    /**
     * Whether the body truncation sizes of a provisioned policy are given in bytes. The EAS
     * provisioning document gives MaxEmailBodyTruncationSize and MaxEmailHTMLBodyTruncationSize
     * in kilobytes, so they are not.
     */
    public static boolean isPolicySizeInBytes(Context context) {
        return false;
    }
}
