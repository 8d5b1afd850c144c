/*
 * Forwards each broadcast it receives to EmailBroadcastProcessor for serial background handling.
 * It passes state::finish as the callback, so the receiver's state is finished when processing
 * ends or is cancelled.
 */
package com.velnenor.email.service;

import android.content.Context;
import android.content.Intent;

import com.velnenor.emailcommon.service.AsyncBroadcastReceiver;
import com.velnenor.mail.log.Elog;

public class EmailBroadcastReceiver extends AsyncBroadcastReceiver {

    @Override
    protected boolean onReceiveAsync(Context context, Intent intent, State state) {
        Elog.warnFormatted(EmailBroadcastReceiver.class, "EmailBroadcastReceiver: %s", intent);
        EmailBroadcastProcessor.dispatchBroadcastIntentAsync(context, intent, state::finish);
        return true;
    }
}
