package com.velnenor.email.schedule;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.velnenor.email.Controller;
import com.velnenor.email.idd.IddReporter;
import com.velnenor.email.idd.events.IddEvents;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles scheduling of messages to send at different times.
 * Canceling scheduled message is also handled in this class.
 */
@TargetApi(Build.VERSION_CODES.O)
public class SchedulingService {

    // Intent extras
    static final String EXTRA_MESSAGE_ID = "schedule.extra.MESSAGE_ID";
    static final String EXTRA_MESSAGE_IDS = "schedule.extra.MESSAGE_IDS";
    static final String EXTRA_TIMESTAMP = "schedule.extra.TIMESTAMP";

    /**
     * Handle scheduling of messages. After scheduling notify
     * scheduling status on controller listeners.
     */
    static final String ACTION_SCHEDULE = "schedule.action.SCHEDULE_MESSAGES";
    /**
     * Cancel scheduled send messages. After canceling notify
     * scheduling status on controller listeners.
     */
    static final String ACTION_CANCEL = "schedule.action.CANCEL_SCHEDULE";
    /**
     * Handle message arriving at scheduled send time.
     */
    static final String ACTION_ON_ALARM = "schedule.action.ON_ALARM";

    /**
     * Triggered when the device boots. Restores the alarms of the scheduled messages.
     */
    static final String ACTION_ON_BOOT = "schedule.action.ON_BOOT";

    /**
     * Doubles as the missing-extra default below, so -1 can be neither a scheduled time nor a
     * message id passed through an intent.
     */
    static final long NO_SCHEDULE = -1;

    /**
     * One thread shared by all calls runs tasks one at a time in submission order, so a cancel
     * queued after a schedule sees its result.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Schedule messages with ids messageIds to be sent at timestamp.
     * @param context The context to use.
     * @param messageIds Array with the id's of messages to schedule.
     * @param timestamp The timestamp in millis to used when scheduling.
     * @return the newly created task instance for this call
     */
    public static AsyncTask<?, ?, ?> scheduleMessages(@NonNull Context context,
            @NonNull long[] messageIds, long timestamp) {
        IddReporter.getInstance().reportAsync(IddEvents.MAIL_SCHEDULED);
        Intent intent = new Intent(ACTION_SCHEDULE);
        // Fails on the caller's thread instead of reaching the AssertionError in the background
        // task.
        intent.putExtra(EXTRA_MESSAGE_IDS, Preconditions.checkNotNull(messageIds));
        intent.putExtra(EXTRA_TIMESTAMP, timestamp);
        return startTask(context, intent, null);
    }

    /**
     * Cancel scheduling of messages with ids stored in messageIds.
     * @param context The context to use.
     * @param messageIds Array with the id's of messages to be canceled.
     * @return the newly created task instance for this call
     */
    public static AsyncTask<?, ?, ?> cancelScheduledMessages(@NonNull Context context,
            @NonNull long[] messageIds) {
        IddReporter.getInstance().reportAsync(IddEvents.MAIL_UNSCHEDULED);
        Intent intent = new Intent(ACTION_CANCEL);
        intent.putExtra(EXTRA_MESSAGE_IDS, Preconditions.checkNotNull(messageIds));
        return startTask(context, intent, null);
    }

    private static SchedulingProcessor createProcessor(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        ContentResolver contentResolver = context.getContentResolver();
        Controller controller = Controller.getInstance(context);

        return new SchedulingProcessor(context, alarmManager, contentResolver, controller);
    }

    static void onAlarm(Context context, @NonNull Intent intent, @Nullable Callback callback) {
        // Only intents built by createAlarmIntent carry this action together with the message id
        // extra.
        if (!ACTION_ON_ALARM.equals(intent.getAction())) {
            throw new IllegalStateException("Expected ON_ALARM action");
        }
        startTask(context, intent, callback);
    }

    static void onBoot(Context context, @Nullable Callback callback) {
        startTask(context, new Intent(SchedulingService.ACTION_ON_BOOT), callback);
    }

    private static AsyncTask<?, ?, ?> startTask(Context context, Intent intent,
            @Nullable Callback callback) {
        // AsyncTask requires this call on the main thread; onPostExecute and onCancelled then run
        // there too.
        return new Task(context, intent, callback).executeOnExecutor(executor);
    }

    /**
     * Runs on the executor thread and builds a new processor per intent; an unknown action does
     * nothing.
     */
    private static void processIntent(Context context, Intent intent) {
        final long[] messageIds;
        final String action = intent.getAction();

        if (ACTION_SCHEDULE.equals(action)) {
            messageIds = intent.getLongArrayExtra(EXTRA_MESSAGE_IDS);
            // A missing timestamp defaults to NO_SCHEDULE and is rejected below.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, NO_SCHEDULE);

            // These exceptions are thrown on the executor thread inside doInBackground, not in the
            // caller.
            if (messageIds == null) {
                throw new AssertionError("Null array. Should not get here");
            } else if (timestamp == NO_SCHEDULE) {
                throw new IllegalArgumentException("Timestamp is -1. Should not get here.");
            }

            createProcessor(context).schedule(messageIds, timestamp);
        } else if (ACTION_CANCEL.equals(action)) {
            messageIds = intent.getLongArrayExtra(EXTRA_MESSAGE_IDS);

            if (messageIds == null) {
                throw new AssertionError("Null array. Should not get here");
            }

            createProcessor(context).cancelSchedule(messageIds);
        } else if (ACTION_ON_ALARM.equals(action)) {
            final long messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, NO_SCHEDULE);
            if (messageId == NO_SCHEDULE) {
                throw new IllegalStateException("EXTRA_MESSAGE_ID not specified");
            }
            createProcessor(context).onAlarm(messageId);
        } else if (ACTION_ON_BOOT.equals(action)) {
            createProcessor(context).restoreSchedules();
        }
    }

    private static class Task extends AsyncTask<Void, Void, Void> {
        @SuppressLint("StaticFieldLeak")
        private final Context appContext;
        private final Intent intent;
        @Nullable private final Callback callback;

        Task(Context context, Intent intent, @Nullable Callback callback) {
            // Only the application context is kept, so a queued task never holds a shorter-lived
            // context such as an activity.
            this.appContext = context.getApplicationContext();
            this.intent = intent;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            processIntent(appContext, intent);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // AsyncTask calls exactly one of onPostExecute and onCancelled, so the callback runs
            // once per task.
            if (callback != null) {
                callback.onDone();
            }
        }

        @Override
        protected void onCancelled() {
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    /**
     * Notified on the main thread when a task ends, whether it completed or was cancelled.
     */
    interface Callback {
        void onDone();
    }

}
