/*
 * JobService base that runs a subclass-supplied ping future on a background AsyncTask and ends the
 * job from its result. scheduleJob queues a job for the concrete subclass that needs any network,
 * and cancelJob removes it by id. onStartJob replaces any running Processor, which waits on
 * getPingFuture and either finishes the job at once or, on a positive status, 30 seconds later.
 * onStopJob cancels the Processor and declines rescheduling.
 */
package com.velnenor.emailcommon.service.push;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.mail.log.Elog;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Common base class that will schedule a {@link JobScheduler} task to restart the ping service
 */
public abstract class RestartPingTasksCommon extends JobService {

    /**
     * Only one Processor is kept per service instance; onStartJob and onStopJob both cancel and
     * clear it before it is replaced or dropped.
     */
    private Processor processor;

    protected static void cancelJob(Context context, int jobId) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(jobId);
    }

    protected static void scheduleJob(Context context,
                                      Class<? extends RestartPingTasksCommon> clazz, int jobId) {
        Elog.info(clazz, "schedule");

        ComponentName component = new ComponentName(context, clazz);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // Skip scheduling if the job is already pending (only checkable where getPendingJob exists)
        if (ApiHelper.isAtLeastN()) {
            JobInfo pendingJob = jobScheduler.getPendingJob(jobId);
            if (pendingJob != null) {
                return;
            }
        }
        // A failed schedule call raises an IllegalStateException with no message rather than
        // returning a result.
        if(jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_FAILURE) {
            throw new IllegalStateException();
        }
    }

    protected abstract Future<Integer> getPingFuture();

    @Override
    public boolean onStartJob(JobParameters params) {
        Elog.info(getClass(), "onStartJob");
        if (processor != null) {
            // Having two sync processors is not allowed. Killing the previous one.
            processor.cancelPing();
            processor = null;
        }

        processor = new Processor(params, this);
        processor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (processor != null) {
            processor.cancelPing();
            processor = null;
        }
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private class Processor extends AsyncTask<Void, Void, Integer> implements Runnable {
        final Context context;
        final JobParameters params;
        final Handler handler = new Handler();
        /**
         * Set only while the 30-second delayed finish is queued on the handler. It lets
         * finishIfDelayed call jobFinished at most once, whether the delay runs out or the ping is
         * cancelled first.
         */
        boolean delayPending = false;

        private Processor(JobParameters params, Context context) {
            this.params = params;
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void ... params) {
            try {
                return getPingFuture().get();
            } catch (InterruptedException e) {
                // An interrupt, such as cancel(true) interrupting the wait, yields 0; after a
                // cancel, AsyncTask routes the result to onCancelled instead of onPostExecute.
                return 0;
            } catch (ExecutionException e) {
                // A ping failure yields 0, so the job finishes at once.
                return 0;
            }
        }

        void cancelPing() {
            // cancel(true) interrupts a blocked get() so that onCancelled finishes the job. If the
            // task had already finished and a delayed finish is pending, finishIfDelayed ends the
            // job now instead.
            cancel(true);
            finishIfDelayed();
        }

        @Override
        protected void onPostExecute(Integer pingStatus) {
            if (pingStatus > 0) {
                // Finish the job after a delay
                handler.postDelayed(this, TimeUnit.SECONDS.toMillis(30L));
                delayPending = true;
            } else {
                jobFinished(params, false);
            }
        }

        @Override
        protected void onCancelled(Integer pingStatus) {
            jobFinished(params, false);
        }

        private void finishIfDelayed() {
            if (delayPending) {
                delayPending = false;
                jobFinished(params, false);
            }
        }

        @Override
        public void run() {
            finishIfDelayed();
        }
    }
}
