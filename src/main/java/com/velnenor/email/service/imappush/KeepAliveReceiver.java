package com.velnenor.email.service.imappush;

import android.content.Context;
import android.content.Intent;

import com.velnenor.emailcommon.service.push.KeepAliveReceiverCommon;
import com.velnenor.mail.log.Elog;

/**
 * Receiver that fires at a regular interval to make sure IDLE connections are re-established
 * and alive.
 */
public class KeepAliveReceiver extends KeepAliveReceiverCommon {

    /**
     * Sets alarm to keep IDLE tasks alive every {@link ImapIdleSingleton#IDLE_TIMEOUT_MILLIS}
     * milliseconds.
     *
     * @param context Context of KeepAliveReceiver.
     */
    public static void scheduleAlarm(Context context) {
        // The alarm repeats every IDLE_TIMEOUT_MILLIS. cancelAlarm passes the same id, so the two
        // values must stay equal.
        schedule(context, KeepAliveReceiver.class, 100663296, ImapIdleSingleton.IDLE_TIMEOUT_MILLIS);
    }

    /**
     * Cancels the KeepAlive alarm from {@link #scheduleAlarm(Context)}.
     *
     * @param context Context of KeepAliveReceiver.
     */
    public static void cancelAlarm(Context context) {
        cancel(context, KeepAliveReceiver.class, 100663296);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Elog.info(KeepAliveReceiver.class, "onReceive");
        // A full config update restarts any push task that has finished.
        ImapIdleSingleton.getInstance(context).scheduleConfigUpdate();
    }
}
