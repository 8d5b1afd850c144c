/*
 * Routes WAP Push broadcasts to the mail service: enableReceiver switches this receiver component
 * on only when push security is enabled, and onReceive logs each delivered intent and hands any
 * non-null one to MailService.handleWapPush.
 */
package com.sonyericsson.email.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velnenor.email.service.MailPushSecurity;
import com.velnenor.email.service.MailService;
import com.velnenor.mail.log.Elog;

/**
 * Receive a WAP Push
 */
public class WapPushReceiver extends BroadcastReceiver {

    /**
     * Enable receiving broadcast intent by setting the component to
     * enabled.
     * @param context Application context.
     */
    public static void enableReceiver(Context context) {
        if (MailPushSecurity.isPushSecurityEnabled(context)) {

            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context,
                    WapPushReceiver.class);
            // DONT_KILL_APP lets the component state change without the running app process being
            // killed.
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Elog.info(WapPushReceiver.class, "WapPushReceiver: " + intent);
        if (intent != null) {
            MailService.handleWapPush(context,intent);
        }
    }
}
