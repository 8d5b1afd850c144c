package com.velnenor.email.schedule;

import android.content.Context;
import android.content.Intent;

import com.velnenor.emailcommon.service.AsyncBroadcastReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Receives and processes scheduling intents.
 */
public class SchedulingReceiver extends AsyncBroadcastReceiver {

    /**
     * Extends the timeout of the current asynchronous broadcast operation.
     *
     * @param state The state that is used in the current asynchronous operation.
     */
    private static void extendTimeout(AsyncBroadcastReceiver.State state) {
        // Each call adds five seconds to the current operation's timeout.
        state.extendTimeout(TimeUnit.SECONDS.toMillis(5L));
    }

    @Override
    protected boolean handleIntent(Context context, Intent intent, State state) {
        // Runs when the background task completes or is cancelled.
        SchedulingService.Callback callback = () -> extendTimeout(state);

        if (intent != null) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                SchedulingService.onBoot(context, callback);
                return true;
            } else if (SchedulingService.ACTION_ON_ALARM.equals(intent.getAction())) {
                SchedulingService.onAlarm(context, intent, callback);
                return true;
            }
        }

        // A null intent or any other action ends the broadcast at once.
        state.finish();
        return true;
    }
}
