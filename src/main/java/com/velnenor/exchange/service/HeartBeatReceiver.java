package com.velnenor.exchange.service;

import android.content.Context;
import android.content.Intent;

import com.velnenor.emailcommon.service.push.KeepAliveReceiverCommon;
import com.velnenor.mail.log.Elog;

/**
 * Class extending BroadcastReceiver which is called when it's time to do the heart beat.
 * Calls doHeartbeat when it receives its broadcast.
 */
public class HeartBeatReceiver extends KeepAliveReceiverCommon {

    public static void scheduleHeartBeat(Context context) {
        // The class and code 16777216 must match cancelHeartBeat, or the cancel won't find the
        // scheduled heartbeat.
        schedule(context, HeartBeatReceiver.class, 16777216, ServiceManager.HEARTBEAT_INTERVAL_MS);
    }

    public static void cancelHeartBeat(Context context) {
        cancel(context, HeartBeatReceiver.class, 16777216);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Elog.info(HeartBeatReceiver.class, "onReceive");

        ServiceManager serviceManager = ServiceManager.getInstance(context);
        // All heartbeat work is left to ServiceManager. This receiver keeps no state of its own.
        serviceManager.doHeartbeat();
    }
}
