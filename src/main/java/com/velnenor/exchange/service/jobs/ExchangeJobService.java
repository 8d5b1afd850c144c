/*
 * Maps a scheduled job's id to the job object that handles it, giving each job the shared
 * ServiceManager instance.
 */
package com.velnenor.exchange.service.jobs;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;

import com.velnenor.emailcommon.service.jobs.CommonJobService;
import com.velnenor.emailcommon.service.jobs.Job;
import com.velnenor.emailcommon.service.jobs.JobServiceIds;
import com.velnenor.exchange.service.ServiceManager;

public class ExchangeJobService extends CommonJobService {

    static ComponentName getComponentName(Context context) {
        return new ComponentName(context, ExchangeJobService.class);
    }

    @Override
    public Job createJob(JobParameters params) {
        // Only the type part of the id picks the job; the rest, such as a delayed ping's account
        // id, is read by the job itself. Any other type throws IllegalStateException.
        int type = JobServiceIds.getTypePart(params.getJobId());
        ServiceManager serviceManager = ServiceManager.getInstance(this);
        switch (type) {
            case 16777216: // heartbeat
                return new HeartbeatJob(serviceManager);
            case 50331648: // delayed ping
                return new DelayedPingJob(serviceManager);
        }

        throw new IllegalStateException();
    }
}
