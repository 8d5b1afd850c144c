package com.velnenor.email.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnenor.email.service.imappush.ImapIdleSingleton;
import com.velnenor.email.service.imappush.KeepAliveReceiver;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.service.push.KeepAliveService;
import com.velnenor.mail.log.Elog;

/**
 * Job class for running KeepAlive.
 */
@TargetApi(Build.VERSION_CODES.O)
public class KeepAliveJob extends JobService {

    /**
     * Schedule a job.
     */
    @SuppressLint("NewApi")
    public static void schedule(Context context) {

        Elog.info(KeepAliveJob.class, "schedule");

        // Android Q and later use the receiver's alarm instead of a job. cancel must follow the
        // same version split.
        if (ApiHelper.isAtLeastQ()) {
            KeepAliveReceiver.scheduleAlarm(context);
        } else if (ApiHelper.isAtLeastO()) {

            // Schedule a JobService
            JobScheduler js = context.getSystemService(JobScheduler.class);

            // If job isn't scheduled, schedule job service

            if (js.getPendingJob(100663296) == null) {
                // The job ID here, in the builder and in cancel must be the same value. A job
                // that is already pending is left alone, so repeated calls never reset its period.
                ComponentName serviceName = new ComponentName(context, KeepAliveJob.class);
                JobInfo.Builder builder = new JobInfo.Builder(100663296, serviceName);
                // On system reboot, reschedule
                builder.setPersisted(true);
                // Persisting across reboot needs the boot-completed permission. The job repeats
                // once per idle timeout.
                builder.setPeriodic(ImapIdleSingleton.IDLE_TIMEOUT_MILLIS);
                js.schedule(builder.build());
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(context, ImapKeepAliveService.class);
            context.startService(intent);
        }
    }

    /**
     * Cancel a job or alarm, to prevent running on schedule.
     */
    public static void cancel(Context context) {

        Elog.info(KeepAliveJob.class, "cancel");

        if (ApiHelper.isAtLeastQ()) {
            KeepAliveReceiver.cancelAlarm(context);
        } else if (ApiHelper.isAtLeastO()) {
            context.getSystemService(JobScheduler.class).cancel(100663296);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, ImapKeepAliveService.class);
            context.stopService(intent);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Elog.info(getClass(), "onStartJob");
        // False means no work continues after this call, so each run finishes immediately.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // True asks the scheduler to run the job again if it is stopped early.
        return true;
    }

    public static class ImapKeepAliveService extends KeepAliveService {
    }

}
