package com.velnenor.email.provider;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Watches the mailbox refreshes the user asked for: the sync reports its status to the provider
 * (EmailContent.CALLBACK_URI, method "sync_status"), which hands it here. A refresh that ends
 * calls back onStatus; one that reports nothing for too long calls back onError.
 */
public class RefreshStatusMonitor {
    public interface Callback {
        void onStatus(long mailboxId, int status, int statusData);

        void onError(long mailboxId);
    }

    private static final long TIMEOUT_MS = 5 * 60 * 1000;
    /** The status code of a sync that has not ended. */
    private static final int STATUS_IN_PROGRESS = 1;
    private static RefreshStatusMonitor sInstance;

    private final Map<Long, Callback> mCallbacks = new HashMap<Long, Callback>();
    private final Map<Long, Long> mStarted = new HashMap<Long, Long>();

    public static synchronized RefreshStatusMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RefreshStatusMonitor();
        }
        return sInstance;
    }

    public synchronized void addCallback(Context context, long mailboxId, Callback callback) {
        mCallbacks.put(mailboxId, callback);
        mStarted.put(mailboxId, SystemClock.elapsedRealtime());
    }

    /** Called by the provider with a status report of a mailbox sync. */
    void onSyncStatus(Bundle status) {
        if (status.getInt("type", -1) != 0) {
            return;
        }
        long mailboxId = status.getLong("id");
        int code = status.getInt("statusCode");
        Callback callback;
        synchronized (this) {
            if (code == STATUS_IN_PROGRESS || !mCallbacks.containsKey(mailboxId)) {
                return;
            }
            callback = mCallbacks.remove(mailboxId);
            mStarted.remove(mailboxId);
        }
        callback.onStatus(mailboxId, code, status.getInt("syncResult"));
    }

    /** Ends the refreshes that have waited too long. */
    public static void update(Context context) {
        RefreshStatusMonitor monitor = getInstance(context);
        Map<Long, Callback> expired = new HashMap<Long, Callback>();
        synchronized (monitor) {
            long now = SystemClock.elapsedRealtime();
            Iterator<Map.Entry<Long, Long>> it = monitor.mStarted.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Long> e = it.next();
                if (now - e.getValue() > TIMEOUT_MS) {
                    it.remove();
                    expired.put(e.getKey(), monitor.mCallbacks.remove(e.getKey()));
                }
            }
        }
        for (Map.Entry<Long, Callback> e : expired.entrySet()) {
            e.getValue().onError(e.getKey());
        }
    }
}
