package com.velnenor.emailcommon.service;

import android.content.Context;

import com.velnenor.email.SecurityPolicy;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

/**
 * Security policy requests that the Exchange side makes of the mail app. Both run in this one
 * application, so the calls go straight to {@link SecurityPolicy}.
 */
public class PolicyServiceProxy {

    private PolicyServiceProxy() {
    }

    /** Hands the recovery password that the server sent to the device policy, off this thread. */
    public static void setRecoveryPasswordAsync(final Context context, final String password) {
        EmailAsyncTask.runAsyncParallel(() -> SecurityPolicy.getInstance(context)
                .setRecoveryPassword(context, password));
    }
}
