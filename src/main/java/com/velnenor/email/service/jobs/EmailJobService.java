/*
 * Turns a scheduled job's id into the Job that runs it. The type part of the id picks the Job
 * class, and an unrecognised type part throws instead of yielding no job.
 */
package com.velnenor.email.service.jobs;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;

import com.velnenor.emailcommon.service.jobs.CommonJobService;
import com.velnenor.emailcommon.service.jobs.Job;
import com.velnenor.emailcommon.service.jobs.JobServiceIds;

import java.util.Locale;

public class EmailJobService extends CommonJobService {

    /**
     * Target component for JobInfo builders, as used by SendPendingMailsJob's schedule methods.
     */
    static ComponentName getComponentName(Context context) {
        return new ComponentName(context, EmailJobService.class);
    }

    @Override
    protected Job createJob(JobParameters params) {
        // Only the type part selects the job, so ids differing only in their other parts share a
        // Job class.
        int jobSpecifier = JobServiceIds.getTypePart(params.getJobId());
        Job result;
        switch (jobSpecifier) {
            // Job specifiers handled by SendPendingMailsJob
            case 218103808:
            case 234881024:
                result = new SendPendingMailsJob(this);
                break;
            default:
                // The message carries both the full id and its type part, for tracing unmatched
                // ids.
                String exceptionText = String.format(Locale.US,
                        "No job for jobId = %d found. Job specifier = %d", params.getJobId(),
                        jobSpecifier);
                throw new IllegalArgumentException(exceptionText);
        }
        return result;
    }
}
