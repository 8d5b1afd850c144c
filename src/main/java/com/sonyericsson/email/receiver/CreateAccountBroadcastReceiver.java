/*
 * Forwards every received broadcast intent, without checking its action, to
 * AccountCreationService, which validates the extras and then creates or deletes the account on a
 * background work queue.
 */
package com.sonyericsson.email.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mail.log.Elog;

/**
 * Receiver receiving the intent to create a new account.
 */
public class CreateAccountBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Elog.info(CreateAccountBroadcastReceiver.class, "Intent received: " + intent);

        // The service's blocking steps, such as waiting up to five seconds for the account
        // manager, run from the work queue instead of inside onReceive.
        AccountCreationService.startAccountCreation(context, intent);
    }

}
