/*
 * On any broadcast, starts the one-time account upgrade in the background, and finishes the
 * receiver state through the callback once that work ends.
 */
package com.velnenor.email.service;

import android.content.Context;
import android.content.Intent;

import com.velnenor.emailcommon.service.AsyncBroadcastReceiver;

public class EmailUpgradeBroadcastReceiver extends AsyncBroadcastReceiver {

    @Override
    protected boolean onReceiveAsync(Context context, Intent intent, State state) {
        EmailBroadcastProcessor.startUpgradeBroadcast(context, state::finish);
        return true;
    }
}
