package com.velnenor.emailcommon.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.emailcommon.provider.Account;

/**
 * Reports the status of a sync or a fetch back to whoever asked for it. The asker puts
 * "callback_uri" and "callback_method" into the sync extras; each report calls that method of the
 * provider at that URI with a copy of the extras plus the keys below.
 */
public class EmailServiceStatus {

    /** Keys of the reported bundle. */
    public static final String SYNC_STATUS_TYPE = "type";
    public static final String SYNC_STATUS_ID = "id";
    public static final String SYNC_STATUS_IDS = "ids";
    public static final String SYNC_STATUS_CODE = "statusCode";
    public static final String SYNC_STATUS_PROGRESS = "progress";
    public static final String SYNC_RESULT = "syncResult";

    /** Values of SYNC_STATUS_TYPE: what the id (or ids) names. */
    public static final int SYNC_STATUS_TYPE_MAILBOX = 0;
    public static final int SYNC_STATUS_TYPE_ACCOUNT = 1;
    public static final int SYNC_STATUS_TYPE_MESSAGE = 2;

    private EmailServiceStatus() {
    }

    /** Reports the status of a mailbox sync. */
    public static void updateStatus(ContentResolver resolver, Bundle syncExtras, long mailboxId,
            int statusCode, int progress, int syncResult) {
        report(resolver, syncExtras, SYNC_STATUS_TYPE_MAILBOX, mailboxId, null, statusCode,
                progress, syncResult);
    }

    /** Reports the status of an account sync. */
    public static void notifySyncStatus(ContentResolver resolver, Bundle syncExtras,
            long accountId, int statusCode, int progress, int syncResult) {
        report(resolver, syncExtras, SYNC_STATUS_TYPE_ACCOUNT, accountId, null, statusCode,
                progress, syncResult);
    }

    /** Reports the status of an account sync (the same as notifySyncStatus). */
    public static void reportSyncStatus(ContentResolver resolver, Bundle syncExtras,
            long accountId, int statusCode, int progress, int syncResult) {
        notifySyncStatus(resolver, syncExtras, accountId, statusCode, progress, syncResult);
    }

    /** Reports the status of fetching the given messages. */
    public static void reportMessageStatus(ContentResolver resolver, Bundle syncExtras,
            long[] messageIds, int statusCode, int progress, int syncResult) {
        report(resolver, syncExtras, SYNC_STATUS_TYPE_MESSAGE, -1, messageIds, statusCode,
                progress, syncResult);
    }

    /**
     * Tells observers of the account that its status may have changed (after a sync that may
     * have lacked permissions).
     */
    public static void notifyAccountStatus(ContentResolver resolver, long accountId) {
        resolver.notifyChange(ContentUris.withAppendedId(Account.CONTENT_URI, accountId), null);
    }

    private static void report(ContentResolver resolver, Bundle syncExtras, int type, long id,
            long[] ids, int statusCode, int progress, int syncResult) {
        String callbackUri = syncExtras == null ? null : syncExtras.getString("callback_uri");
        String callbackMethod = syncExtras == null ? null : syncExtras.getString("callback_method");
        // Nobody asked for the status.
        if (callbackUri == null || callbackMethod == null) {
            return;
        }
        Bundle status = new Bundle(syncExtras);
        status.putInt(SYNC_STATUS_TYPE, type);
        status.putLong(SYNC_STATUS_ID, id);
        if (ids != null) {
            status.putLongArray(SYNC_STATUS_IDS, ids);
        }
        status.putInt(SYNC_STATUS_CODE, statusCode);
        status.putInt(SYNC_STATUS_PROGRESS, progress);
        status.putInt(SYNC_RESULT, syncResult);
        resolver.call(Uri.parse(callbackUri), callbackMethod, null, status);
    }
}
