package com.velnenor.emailcommon.service.jobs;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.util.LongSparseArray;

import com.velnenor.mail.log.Elog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * JobService which simplifies executing and canceling jobs (by default one job is processed at a time).
 */
public abstract class CommonJobService extends JobService {

    /**
     * Keyed by job id. Every read and write happens on the main thread: the JobService callbacks
     * and AsyncTask's onPostExecute/onCancelled all run there, so the array needs no locking.
     */
    private LongSparseArray<Processor> processors = new LongSparseArray<>(2);
    /**
     * Static, so every subclass that keeps the default getExecutor shares one worker thread. Jobs
     * from all those services run one after another, never in parallel.
     */
    protected static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Schedules a job.
     * @param context The context.
     * @param info The JobInfo object to schedule.
     */
    public static void schedule(Context context, JobInfo info) {
        JobScheduler jobScheduler = getJobScheduler(context);
        // A failed schedule is turned into an exception, so callers never get a silently dropped
        // job.
        if (jobScheduler.schedule(info) == JobScheduler.RESULT_FAILURE) {
            throw new IllegalArgumentException("Arguments passed to JobScheduler are wrong, and scheduling" +
                    " job failed.");
        }
    }

    public static JobScheduler getJobScheduler(Context context) {
        return context.getSystemService(JobScheduler.class);
    }

    /**
     * Creates the job to be executed.
     * @param params Params of the job which is to be executed.
     * @return Job
     */
    protected abstract Job createJob(JobParameters params);

    /**
     * Override to run certain job ids on another executor, so they don't queue behind the shared
     * single thread.
     */
    protected Executor getExecutor(int jobId) {
        return executor;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Elog.warn(getClass(), "onStartJob: JobId = " + JobServiceIds.idToString(params.getJobId()));
        Processor processor = new Processor(params);
        // Registering after starting is still ordered correctly: onPostExecute is posted to this
        // same main thread, so it can't remove the entry before the put below.
        processor.executeOnExecutor(getExecutor(params.getJobId()));
        processors.put(params.getJobId(), processor);
        // True keeps the job open until jobFinished is called from the Processor.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Elog.warn(getClass(), "onStopJob: JobId = " + JobServiceIds.idToString(params.getJobId()));
        // Null when the job already completed, because onPostExecute removed the entry.
        Processor processor = processors.get(params.getJobId());
        boolean shouldReschedule = false;
        if (processor != null) {
            // Removed before cancelling so that onCancelled finds no entry and doesn't call
            // jobFinished for a job the system has already stopped.
            processors.remove(params.getJobId());
            shouldReschedule = processor.cancelJob();
        }
        Elog.warn(getClass(), "onStopJob: Should retry = " + shouldReschedule);
        // The system uses this as the reschedule decision; jobFinished is not called for this
        // stop.
        return shouldReschedule;
    }

    /**
     * This provides a consistent way of executing the job. For some jobs this does not make sense
     * and they should not use this class. They should be able to manage their state in a more
     * optimal way.
     */
    @SuppressLint("StaticFieldLeak")
    private final class Processor extends AsyncTask<Void, Void, Boolean> {
        private final JobParameters params;
        private final Job job;
        /**
         * Volatile because it is written on the worker thread and read on the main thread in
         * cancelJob.
         */
        private volatile boolean executed = false;
        /**
         * Holds isRetryable() until execute returns, then the value execute returned.
         */
        private boolean shouldReschedule;

        Processor(JobParameters params) {
            this.params = params;
            // Runs on the main thread inside onStartJob, before any background work starts.
            job = createJob(params);
            shouldReschedule = job.isRetryable();
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            Elog.info(getClass(), "Execute job: " + JobServiceIds.idToString(this.params.getJobId()));
            shouldReschedule = job.execute(this.params);
            executed = true;
            return shouldReschedule;
        }

        @Override
        protected final void onPostExecute(Boolean reschedule) {
            Elog.info(getClass(), "onPostExecute: " + JobServiceIds.idToString(params.getJobId())
                    + ", reschedule: " + reschedule);
            processors.remove(params.getJobId());
            jobFinished(params, reschedule);
        }

        boolean cancelJob() {
            // Interrupts the worker only while execute may still be running; once it has returned,
            // the thread is not interrupted.
            cancel(!executed);
            // Before execute completes this is the job's isRetryable(); after, it is execute's own
            // result.
            return shouldReschedule;
        }

        @Override
        protected final void onCancelled(Boolean reschedule) {
            Elog.info(getClass(), "onCancelled: " + JobServiceIds.idToString(params.getJobId())
                    + ", reschedule: " + reschedule);
            // Normally empty, because onStopJob removed it first. An entry here means the task was
            // cancelled some other way, so the job is finished here instead.
            Processor processor = processors.get(params.getJobId());
            if (processor != null) {
                Elog.printError(getClass(), "Job is not null. This should not happen.");
                processors.remove(params.getJobId());
                jobFinished(params, shouldReschedule);
            }
        }
    }
}
