/*
 * Receives broadcasts off the main thread through AsyncBroadcastReceiver, logs each intent and
 * hands it to ExchangeBroadcastProcessor.
 */
package com.velnenor.exchange;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.velnenor.emailcommon.service.AsyncBroadcastReceiver;
import com.velnenor.exchange.service.ExchangeBroadcastProcessor;
import com.velnenor.mail.log.Elog;

/**
 * The receiver which gets all sent broadcasts and passes them to {@link ExchangeBroadcastProcessor}
 */
public class ExchangeBroadcastReceiver extends AsyncBroadcastReceiver {

    /**
     * Runs on a worker thread. The intent may be null and is passed on as it is. Always returns 0.
     */
    @Override
    @WorkerThread
    protected int onReceiveAsync(Context context, @Nullable Intent intent) {
        Elog.warnFormatted(ExchangeBroadcastReceiver.class, "ExchangeBroadcastReceiver: %s", intent);
        ExchangeBroadcastProcessor.processBroadcast(context, intent);
        return 0;
    }

}
