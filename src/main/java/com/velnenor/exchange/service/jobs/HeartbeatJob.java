/*
 * Keeps one periodic job that fires every HEARTBEAT_INTERVAL_MS, fifteen minutes, with any
 * network. Each run asks ServiceManager to queue a restart of all pings.
 */
package com.velnenor.exchange.service.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;

import com.velnenor.emailcommon.service.jobs.CommonJobService;
import com.velnenor.emailcommon.service.jobs.Job;
import com.velnenor.exchange.service.ServiceManager;

@TargetApi(Build.VERSION_CODES.O)
public class HeartbeatJob extends Job {

    private final ServiceManager serviceManager;

    public HeartbeatJob(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public static void schedule(Context context) {
        JobInfo pendingJob = CommonJobService.getJobScheduler(context).getPendingJob(16777216);
        // The heartbeat is periodic, so an already scheduled one is kept.
        if (pendingJob != null) {
            return;
        }

        // The pending check above and cancel below use the same fixed id, so they always address
        // this one job.
        CommonJobService.schedule(context,
                new JobInfo.Builder(16777216, ExchangeJobService.getComponentName(context))
                        .setPeriodic(ServiceManager.HEARTBEAT_INTERVAL_MS)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build());
    }

    public static void cancel(Context context) {
        CommonJobService.getJobScheduler(context).cancel(16777216);
    }

    @Override
    protected boolean execute(JobParameters params) {
        // doHeartbeat only queues the restart on ServiceManager's executor and returns at once, so
        // the job finishes without waiting for pings to start.
        serviceManager.doHeartbeat();
        return false;
    }
}
