/*
 * Decides whether mail push security is on by reading the account data from the device
 * customization; the static check uses no instance state.
 */
package com.velnenor.email.service;

import android.content.Context;

import com.sonyericsson.email.utils.customization.AccountData;
import com.sonyericsson.email.utils.customization.Customization;

import java.util.HashMap;

public final class MailPushSecurity {

    /** Singleton */
    private static MailPushSecurity instance;

    private HashMap<String, String> cache = new HashMap<String, String>();

    /**
     * Is the mail push security enabled.
     */
    public static boolean isPushSecurityEnabled(Context context) {
        AccountData acc = Customization.getInstance(context).getAccountData();

        // Missing account data leaves the value at 0, so the result is false; only a retry count
        // of exactly 1 enables it, and 2 also gives false.
        int accountPushSecurity = 0;
        if (acc != null) {
            accountPushSecurity = acc.getRetryCount();

        }
        return accountPushSecurity == 1;
    }
}
