package com.velnenor.email.service.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import com.velnenor.email.Controller;
import com.velnenor.email.EmailConnectivityManager;
import com.velnenor.emailcommon.service.jobs.Job;
import com.velnenor.emailcommon.service.jobs.JobServiceIds;
import com.velnenor.emailcommon.utility.RetryHandler;
import com.velnenor.mail.log.Elog;

public class SendPendingMailsJob extends Job implements RetryHandler.ISendPendingMails {

    private static final String SEND_EXTRA_ACCOUNT = "SendsPendingMail.extra.ACCOUNT";
    private static final String RESET_EXTRA_MESSAGE = "SendsPendingMail.extra.RESET_MESSAGE_ID";

    private final Context mContext;

    public SendPendingMailsJob(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Schedules sending of the pending mails of an account right away.
     *
     * @param context   Any context.
     * @param accountId The account to send for.
     */
    public static void schedulePendingSend(Context context, long accountId) {
        PersistableBundle bundle = new PersistableBundle(1);
        bundle.putLong(SEND_EXTRA_ACCOUNT, accountId);

        // The id depends only on the account, so scheduling again for the same account replaces
        // the pending job. This includes scheduleSendWhenNetworkAvailable.
        int jobId = JobServiceIds.createSendPendingMailsId(accountId);

        // A zero override deadline lets the job run right away.
        EmailJobService.schedule(context, new JobInfo.Builder(jobId,
                EmailJobService.getComponentName(context))
                .setOverrideDeadline(0)
                .setPersisted(true)
                .setExtras(bundle)
                .build());
    }

    /**
     * Schedules sending after a delay, resetting the given message first.
     *
     * @param context     Any context.
     * @param accountId   The account to send for.
     * @param messageId   The message to reset.
     * @param delayMillis The delay before the job runs.
     */
    public static void scheduleSendWithReset(Context context,
                                             long accountId, long messageId, long delayMillis) {
        PersistableBundle bundle = new PersistableBundle(2);
        bundle.putLong(SEND_EXTRA_ACCOUNT, accountId);
        bundle.putLong(RESET_EXTRA_MESSAGE, messageId);

        // The id is per message, so delayed resets of different messages do not replace one
        // another. Setting the latency equal to the deadline runs the job at delayMillis.
        EmailJobService.schedule(context, new JobInfo.Builder(
                JobServiceIds.createSendPendingMessageId(messageId),
                EmailJobService.getComponentName(context))
                .setPersisted(true)
                .setExtras(bundle)
                .setMinimumLatency(delayMillis)
                .setOverrideDeadline(delayMillis)
                .build());
    }

    /**
     * Schedules sending of the pending mails of an account once any network is available.
     *
     * @param context   Any context.
     * @param accountId The account to be scheduled.
     */
    public static void scheduleSendWhenNetworkAvailable(Context context, long accountId) {
        PersistableBundle bundle = new PersistableBundle(1);
        bundle.putLong(SEND_EXTRA_ACCOUNT, accountId);

        int jobId = JobServiceIds.createSendPendingMailsId(accountId);
        // There is no deadline, so the job waits until some network is present.
        EmailJobService.schedule(context, new JobInfo.Builder(jobId,
                EmailJobService.getComponentName(context))
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(bundle)
                .build());
    }

    /**
     * Cancels a scheduled send for a message.
     *
     * @param context    Any context.
     * @param messageKey The message whose send job is cancelled.
     */
    public static void cancelSend(Context context, long messageKey) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // This only matches jobs from scheduleSendWithReset, which use the same per-message id.
        jobScheduler.cancel(JobServiceIds.createSendPendingMessageId(messageKey));
    }

    @Override
    public void cancelSend(long messageId) {
        cancelSend(mContext, messageId);
    }

    @Override
    public void scheduleSendWithReset(long accountId, long messageId, long delayMillis) {
        scheduleSendWithReset(mContext, accountId, messageId, delayMillis);
    }

    @Override
    protected boolean execute(JobParameters params) {
        Controller controller = Controller.getInstance(mContext);
        final PersistableBundle extras = params.getExtras();

        // A missing extra reads as 0.
        final long accountId = extras.getLong(SEND_EXTRA_ACCOUNT);
        Elog.info(getClass(), "Send for account: " + accountId);
        // A network type of -1 is treated as no network.
        if (EmailConnectivityManager.getNetworkType(mContext) != -1) {
            // The -1 default means no reset. Jobs from the two account-only schedule methods never
            // set this key.
            long messageId = extras.getLong(RESET_EXTRA_MESSAGE, -1);
            if (messageId != -1) {
                Elog.info(getClass(), "Reset msg: " + messageId);
                RetryHandler.resetMessage(mContext, accountId, messageId);
            }
            controller.sendPendingMessages(mContext, accountId);
        } else {
            Elog.info(getClass(), "No network, send later");
            controller.deferPendingMessages(mContext, accountId);

            // This reuses the per-account id, so it replaces any pending job for the same account.
            scheduleSendWhenNetworkAvailable(mContext, accountId);
        }
        // End job
        return false;
    }
}
