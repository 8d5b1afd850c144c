/*
 * Schedules, cancels and runs a one-shot job that pings a single account at least five minutes
 * after it is requested. Job ids are built from the account id, so scheduling and cancelling for
 * the same account always address the same job id.
 */
package com.velnenor.exchange.service.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.PersistableBundle;

import com.velnenor.emailcommon.service.jobs.CommonJobService;
import com.velnenor.emailcommon.service.jobs.Job;
import com.velnenor.emailcommon.service.jobs.JobServiceIds;
import com.velnenor.exchange.service.ServiceManager;

import java.util.concurrent.TimeUnit;

@TargetApi(23)
public class DelayedPingJob extends Job {

    private final ServiceManager serviceManager;

    public DelayedPingJob(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    /**
     * Needs any network and waits at least five minutes. The account id is also stored in the
     * extras, though execute reads it back from the job id.
     */
    public static void schedule(Context context, long accountId) {
        int jobId = JobServiceIds.createDelayedPingId(accountId);
        PersistableBundle bundle = new PersistableBundle(1);
        bundle.putLong("DelayedPing.accountId", accountId);
        ExchangeJobService.schedule(context,
                new JobInfo.Builder(jobId, ExchangeJobService.getComponentName(context))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(TimeUnit.MINUTES.toMillis(5))
                        .setExtras(bundle)
                        .build());
    }

    public static void cancel(Context context, long accountId) {
        CommonJobService.getJobScheduler(context).cancel(JobServiceIds.createDelayedPingId(accountId));
    }

    @Override
    protected boolean execute(JobParameters params) {
        // The account id comes from the id part of the job id, not from the extras, and
        // pingAccount is called directly on this thread.
        long accountId = JobServiceIds.getIdPart(params.getJobId());
        serviceManager.pingAccount(accountId);
        return false;
    }
}
