package com.velnenor.email.service.imappush;

import android.content.Context;

import com.velnenor.emailcommon.service.push.RestartPingTasksCommon;

import java.util.concurrent.Future;

/**
 * Job that updates the IDLE tasks when it runs.
 * This is used to restart IDLE tasks that were stopped by a connectivity change.
 */
public class RestartIdle extends RestartPingTasksCommon {

    public static void scheduleRestart(Context context) {
        // cancelRestart passes the same id, so the two values must stay equal.
        scheduleJob(context, RestartIdle.class, 184549376);
    }

    public static void cancelRestart(Context context) {
        cancelJob(context, 184549376);
    }

    @Override
    protected Future<Integer> getPingFuture() {
        return ImapIdleSingleton.getInstance(this).scheduleConfigUpdate();
    }
}
