package com.velnenor.emailcommon.service.push;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.mail.log.Elog;

/**
 * Base class for keepAlive Services.
 *
 * A KeepAlive service is a service that will keep checking for mails on a specific interval
 * if the account is setup so.
 */
@TargetApi(25)
public abstract class KeepAliveService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        Elog.warn(getClass(), "Service destroyed.");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Elog.warn(getClass(), "Service started.");
        // START_STICKY makes the system recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

}
