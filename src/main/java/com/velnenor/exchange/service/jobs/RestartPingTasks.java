/*
 * Exchange variant of the common restart-ping job: start and cancel use the fixed id 33554432, and
 * each run gets its work as the future from ServiceManager.restartPings.
 */
package com.velnenor.exchange.service.jobs;

import android.content.Context;

import com.velnenor.emailcommon.service.push.RestartPingTasksCommon;
import com.velnenor.exchange.service.ServiceManager;

import java.util.concurrent.Future;

public class RestartPingTasks extends RestartPingTasksCommon {

    public static void start(Context context) {
        scheduleJob(context, RestartPingTasks.class, 33554432);
    }

    public static void cancel(Context context) {
        cancelJob(context, 33554432);
    }

    @Override
    protected Future<Integer> getPingFuture() {
        // The future yields the count of ping-enabled accounts once the queued restart has run.
        return ServiceManager.getInstance(this).restartPings();
    }
}
