package com.velnenor.exchange.service;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.IBinder;

import com.velnenor.emailcommon.service.IEmailService;

/**
 * Base of the Exchange sync adapter services: creates the service's sync adapter and
 * hands its binder to the sync manager. The syncs run through the Exchange service
 * ({@link EmailServiceImpl}), which lives in the same process.
 */
public abstract class AbstractSyncAdapterService extends Service {
    private BaseAbstractThreadedSyncAdapter mSyncAdapter;

    /** The Exchange service, set once {@link #waitForService()} succeeded. */
    protected IEmailService emailService;

    /** Creates the sync adapter of this service. */
    protected abstract BaseAbstractThreadedSyncAdapter createSyncAdapter();

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = createSyncAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * Connects to the Exchange service.
     *
     * @return whether the service can be used.
     */
    protected boolean waitForService() {
        if (emailService == null) {
            emailService = EmailServiceImpl.getInstance(this);
        }
        return emailService != null;
    }

    /**
     * Puts the outcome of a sync (an EmailServiceStatus code) into the sync result, so the sync
     * manager can retry or report it.
     */
    public static void translateSyncResult(int status, SyncResult syncResult) {
        switch (status) {
            case 0:
                // success
                break;
            case 22:
                // login failed
                syncResult.stats.numAuthExceptions++;
                break;
            case 23:
            case 25:
            case 39:
                // security failure, access denied, security hold: no point in retrying
                syncResult.tooManyRetries = true;
                break;
            case 32:
            case 33:
                // connection problem
                syncResult.stats.numIoExceptions++;
                break;
            default:
                syncResult.databaseError = true;
                break;
        }
    }
}
