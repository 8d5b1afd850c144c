/*
 * On a locale change broadcast, asks the shortcut controller to refresh shortcuts and, on Oreo or
 * later, relabels the notification channels on a background task. onReceive keeps the broadcast
 * alive with goAsync and hands the PendingResult to updateNotificationChannels, which calls finish
 * once every channel except the default one has been registered again.
 */
package com.velnenor.email;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.RequiresApi;

import com.velnenor.email.notification.channel.ChannelUtils;
import com.velnenor.email.shortcut.ShortcutController;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.mail.log.Elog;

/**
 * Receiver used to listen to locale change events, if needed to handle
 * for example shortcuts etc.
 */
@RequiresApi
public class LocaleChangedReceiver extends BroadcastReceiver {

    /**
     * Runs on an EmailAsyncTask thread, so finish at the end is what releases the broadcast held
     * open by goAsync.
     */
    private static void updateNotificationChannels(Context context, PendingResult pendingResult) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels()) {
            // "miscellaneous" is the id Android uses for its default channel, so that channel is
            // left as it is.
            if (notificationChannel.getId().equals("miscellaneous")) {
                continue;
            }
            ChannelUtils.updateChannelNameAndDescription(context, notificationChannel);
            // Creating a channel whose id already exists updates its name and description in
            // place.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        pendingResult.finish();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than ACTION_LOCALE_CHANGED throws.
        if (!Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            throw new IllegalStateException("This receiver cannot be triggered by the: " + intent.getAction());
        }

        ShortcutController.getInstance().requestShortcutUpdate(context);
        if (ApiHelper.isOreoOrLater()) {
            Elog.info(LocaleChangedReceiver.class, "Device locale has changed");
            // goAsync lets the channel work finish after onReceive returns.
            PendingResult pendingResult = goAsync();
            EmailAsyncTask.run(() -> updateNotificationChannels(context, pendingResult));
        }
    }
}
