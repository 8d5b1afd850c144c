package com.velnenor.emailcommon.service.jobs;

import android.app.job.JobParameters;
import android.support.annotation.WorkerThread;

/**
 * One instance is created per job start by createJob. Its execute runs once on a worker thread.
 */
public abstract class Job {

    /**
     * Executes the job. The caller finishes the job with the returned value.
     * @param params Params of the job which is to be executed.
     * @return whether a retry is needed.
     */
    @WorkerThread
    protected abstract boolean execute(JobParameters params);

    /**
     * Override this to prevent the job from being rescheduled when it is stopped before
     * {@code #execute} has completed.
     */
    protected boolean isRetryable() {
        // By default, a job stopped mid-run is rescheduled.
        return true;
    }
}
