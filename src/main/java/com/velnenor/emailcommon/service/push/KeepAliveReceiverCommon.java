package com.velnenor.emailcommon.service.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mail.log.Elog;

/**
 * This BroadcastReceiver is meant to be the super-class of all keep-alive ping receivers. When
 * subclassed, the schedule methods and cancel methods need to be wrapped with the call to the super
 * receiver classes' method.
 */
public abstract class KeepAliveReceiverCommon extends BroadcastReceiver {

    /**
     * The PendingIntent's identity is the receiver class plus alarmId as request code. Calls with
     * the same pair refer to the same PendingIntent.
     */
    private static PendingIntent createPendingIntent(Context context,
                                                     int pendingIntentMode,
                                                     Class<? extends KeepAliveReceiverCommon> clazz,
                                                     int alarmId) {
        Intent intent = new Intent(context, clazz);
        return PendingIntent.getBroadcast(context, alarmId, intent,
                pendingIntentMode);
    }

    /**
     * Schedule a repeating alarm that periodically sends a broadcast that should be received by
     * the same BroadcastReceiver as in the clazz parameter.
     * @param context The application context
     * @param clazz The class of the BroadcastReceiver to start when the alarm is woken up
     * @param alarmId The ID for the PendingIntent that will start the BroadcastReceiver
     * @param intervalMillis The approximate pause between each alarm, in milliseconds
     */
    public static void schedule(Context context, Class<? extends KeepAliveReceiverCommon> clazz,
                                int alarmId, long intervalMillis) {
        // Returning early keeps an existing alarm's timing. Calling setRepeating again with the
        // same PendingIntent would replace it.
        if (isScheduled(context, clazz, alarmId)) {
            // Quit if the same alarm is already scheduled
            return;
        }

        Elog.info(clazz, "schedule");

        PendingIntent pendingIntent = createPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT, clazz,
                alarmId);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // RTC takes an absolute wall-clock time. An interval value used as the first trigger lies
        // in the past, so the first broadcast goes off at once, then roughly every intervalMillis.
        // RTC does not wake the device.
        alarmManager.setRepeating(AlarmManager.RTC, intervalMillis, intervalMillis, pendingIntent);
    }

    /**
     * Checks if an alarm is currently scheduled for broadcast to a receiver with the specific class
     * and with the specific alarm ID.
     * @param context The current application context
     * @param clazz The BroadcastReceiver class that the alarm should send broadcast to
     * @param alarmId The ID associated with the alarm
     * @return true if the alarm is currently scheduled, otherwise false
     */
    public static boolean isScheduled(Context context,
                                      Class<? extends KeepAliveReceiverCommon> clazz,
                                      int alarmId) {
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists. So this reports
        // whether the PendingIntent exists, not the alarm itself.
        PendingIntent pendingIntent = createPendingIntent(context, PendingIntent.FLAG_NO_CREATE, clazz,
                alarmId);
        return (pendingIntent != null);
    }

    /**
     * Cancels a currently scheduled alarm that will broadcast to a receiver with the specific class
     * and with the specific alarm ID.
     * @param context The current application context
     * @param clazz The BroadcastReceiver class that the alarm should send broadcast to
     * @param alarmId The ID associated with the alarm
     */
    public static void cancel(Context context, Class<? extends KeepAliveReceiverCommon> clazz,
                              int alarmId) {
        // Nothing to cancel when no matching PendingIntent exists.
        if (!isScheduled(context, clazz, alarmId)) {
            return;
        }

        Elog.info(clazz, "cancel");

        // Built with the same class and alarmId, so it matches the scheduled alarm's
        // PendingIntent.
        PendingIntent pendingIntent = createPendingIntent(context,
                PendingIntent.FLAG_UPDATE_CURRENT, clazz, alarmId);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }
}
