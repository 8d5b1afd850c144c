/*
 * Receives alarm broadcasts and passes each non-null intent to MailService.handleAlarm, which
 * holds all the handling.
 */
package com.velnenor.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mail.log.Elog;

/**
 * Starter class for MailService
 */
public class MailServiceAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context c, final Intent intent) {
        Elog.info(getClass(), "onReceive: intent: " + intent);
        // A null intent is logged and then dropped.
        if (intent == null) {
            return;
        }

        MailService.handleAlarm(c, intent);
    }
}
