package com.velnenor.email.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Controller;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;

/**
 * This class handles all operations done to schedule a message to be sent at a later point in time.
 * The operations done by this class includes both the set schedule in the database and also setting
 * the alarms so that the message is picked up at the point of time to be sent.
 */
public class SchedulingProcessor {

    /**
     * StatusType tells what kind of operation the scheduling service is performing on the message
     * or messages.
     */
    public enum StatusType {
        SCHEDULE,
        CANCEL,
        ON_ALARM,
    }

    /**
     * Progress tells in which stage a operation on a message is. Any requested operation will be
     * either START'ed with expected FINISH or in case of error ABORT'ed with expected match on
     * StatusType and data.
     */
    public enum Progress {
        ABORT,
        START,
        FINISH,
    }

    /**
     * Error that was reported.
     */
    public enum Error {
        NO_ERROR,
        MESSAGE_NOT_FOUND,
        BAD_TIMESTAMP,
        OTHER,
    }

    private final Context context;
    private final Controller controller;
    private final ContentResolver contentResolver;
    private final AlarmManager alarmManager;

    SchedulingProcessor(Context context, AlarmManager alarmManager,
            ContentResolver contentResolver, Controller controller) {
        this.context = context;
        this.controller = controller;
        this.alarmManager = alarmManager;
        this.contentResolver = contentResolver;
    }

    /**
     * The same values are applied to every message in a batch. Cancelling stores NO_SCHEDULE with
     * status 0; scheduling stores the time with status 1, the status restoreSchedules looks for.
     */
    private ContentValues createScheduleValues(long timestamp, boolean isScheduled) {
        ContentValues values = new ContentValues(2);
        values.put("scheduledTime", isScheduled ? timestamp : SchedulingService.NO_SCHEDULE);
        values.put("scheduleStatus", isScheduled ? 1 : 0);
        return values;
    }

    private void scheduleAlarm(long messageId, long timestamp) {
        PendingIntent alarmIntent = createAlarmIntent(messageId);
        // RTC_WAKEUP uses wall-clock time and wakes the device; setAndAllowWhileIdle lets the
        // alarm fire in Doze, though delivery is not exact and may be deferred.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, alarmIntent);
    }

    private void updateMessage(long messageId, ContentValues values) {
        Uri messageUri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
        contentResolver.update(messageUri, values, null, null);
    }

    private void handleAlarm(long messageId, StatusType statusType, long timestamp) {
        switch (statusType) {
            case SCHEDULE:
                scheduleAlarm(messageId, timestamp);
                break;
            case CANCEL:
                cancelAlarm(messageId);
                break;
            default:
                // Only SCHEDULE and CANCEL reach this switch from updateSchedule.
                throw new IllegalArgumentException(
                        "Cannot handle alarm for StatusType " + statusType);
        }
    }

    private void notifyMessageStatus(long messageId, StatusType statusType, Progress progress,
            Error error) {
        notifyStatus(new long[] { messageId }, statusType, progress, error);
    }

    /**
     * Notifies on services status but also updates the scheduled time for a message.
     * @param messageIds array with all the message ids to perform operation on.
     * @param timestamp The timestamp in millis to used when scheduling, ignored when canceling.
     * @param statusType Whether the messages in messageIds should be scheduled or canceled.
     */
    private void updateSchedule(long[] messageIds, long timestamp, StatusType statusType) {
        // START is reported for every id, including ids skipped below as not found.
        notifyStatus(messageIds, statusType, Progress.START, Error.NO_ERROR);
        ContentValues values = createScheduleValues(
                timestamp, statusType == StatusType.SCHEDULE);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (long messageId : messageIds) {
            if (messageExists(messageId)) {
                // Alarms change per message before the batch runs; a failed batch reports ABORT
                // but does not undo them.
                handleAlarm(messageId, statusType, timestamp);
                ops.add(ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                                messageId))
                        .withValues(values).build());
            }
        }
        try {
            contentResolver.applyBatch(EmailContent.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            notifyStatus(messageIds, statusType, Progress.ABORT, Error.OTHER);
            Elog.errorWithThrowable(SchedulingProcessor.class, "Failed to perform schedule operation", e);
            return;
        }
        notifyStatus(messageIds, statusType, Progress.FINISH, Error.NO_ERROR);
    }

    private void notifyStatus(long[] messageIds, StatusType statusType, Progress progress,
            Error error) {
        controller.notifySchedulingStatus(messageIds, statusType, progress, error);
    }

    /**
     * Status 2 differs from the scheduled (1) and unscheduled (0) values written elsewhere;
     * scheduledTime is left unchanged and the message is marked unread.
     */
    private void resetScheduledMessage(long messageId) {
        ContentValues values = new ContentValues(3);
        values.put("flagRead", 0);
        values.put("notificationStatus", 0);
        values.put("scheduleStatus", 2);
        updateMessage(messageId, values);
    }

    private void cancelAlarm(long messageId) {
        PendingIntent alarmIntent = createAlarmIntent(messageId);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Request code, action and component depend only on the message id, so scheduling again
     * replaces the earlier alarm and cancelAlarm matches it. Extras are not part of that match,
     * and FLAG_UPDATE_CURRENT refreshes them. The cast keeps the low 32 bits, so ids differing
     * only above them share one alarm.
     */
    private PendingIntent createAlarmIntent(long messageId) {
        Intent extra = new Intent(context, SchedulingReceiver.class);
        extra.setAction(SchedulingService.ACTION_ON_ALARM);
        extra.putExtra(SchedulingService.EXTRA_MESSAGE_ID, messageId);

        return PendingIntent.getBroadcast(
                context, (int) messageId, extra, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean messageExists(long messageId) {
        Uri messageUri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
        String[] columns = { "_id" };
        try (Cursor messageCursor = contentResolver.query(
                messageUri, columns, null, null, null)) {

            // A null cursor counts as not found.
            if (messageCursor != null) {
                return messageCursor.getCount() > 0;
            }

            return false;
        }
    }

    /**
     * Restores all scheduled messages and reset schedule state of messages wich are
     * scheduled but their scheduled time has passed.
     */
    public void restoreSchedules() {
        String[] columns = { "_id", "scheduledTime" };
        String where = "scheduleStatus=1";
        Cursor cursor = contentResolver.query(EmailContent.Message.CONTENT_URI, columns, where,
                null, null);

        NotificationController.getInstance(context).setNotificationsEnabled(context, true);

        for (final Cursor c : Utilities.cursorIterable(cursor, true)) {
            long messageId = c.getLong(0);
            long timestamp = c.getLong(1);
            // A time that already passed, for example while the device was off, is reset instead
            // of re-armed; a time equal to now still gets an alarm.
            if (timestamp < System.currentTimeMillis()) {
                resetScheduledMessage(messageId);
            } else {
                scheduleAlarm(messageId, timestamp);
            }
        }
    }

    /**
     * Handles alarm from scheduling service. This resets the schedule state of the message
     * specified by messageId.
     * @param messageId The messageId of the message to operate on.
     */
    public void onAlarm(long messageId) {
        notifyMessageStatus(messageId, StatusType.ON_ALARM, Progress.START, Error.NO_ERROR);
        // START is sent before the lookup, so a missing message still gets START followed by ABORT
        // with MESSAGE_NOT_FOUND.
        if (!messageExists(messageId)) {
            Elog.logInfo(SchedulingProcessor.class, "onAlarm: message is not found.");
            notifyMessageStatus(messageId, StatusType.ON_ALARM, Progress.ABORT,
                    Error.MESSAGE_NOT_FOUND);
            return;
        }
        resetScheduledMessage(messageId);
        notifyMessageStatus(messageId, StatusType.ON_ALARM, Progress.FINISH, Error.NO_ERROR);
    }

    /**
     * Cancels ongoing scheduling for messages in messageIds.
     * @param messageIds array with all the message ids to perform operation on.
     */
    public void cancelSchedule(long[] messageIds) {
        // Equal to NO_SCHEDULE; createScheduleValues ignores it when cancelling.
        long timestampNotNeeded = -1;
        updateSchedule(messageIds, timestampNotNeeded, StatusType.CANCEL);
    }

    /**
     * Tries to schedule messages in messageIds to be sent at timestamp. If any of the messageIds
     * are not stored in the database this is a no-op for that message. To check if messageId
     * refer to an existing message a query is made.
     * @param timestamp The timestamp in millis to first handle this message.
     * @param messageIds array with all the message ids to perform operation on.
     */
    public void schedule(long[] messageIds, long timestamp) {
        // A past time aborts the whole request with BAD_TIMESTAMP and no START; a time equal to
        // now is accepted.
        if (timestamp < System.currentTimeMillis()) {
            notifyStatus(messageIds, StatusType.SCHEDULE, Progress.ABORT, Error.BAD_TIMESTAMP);
            return;
        }
        updateSchedule(messageIds, timestamp, StatusType.SCHEDULE);
    }
}
