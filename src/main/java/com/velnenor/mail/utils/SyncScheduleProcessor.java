package com.velnenor.mail.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.VisibleForTesting;

import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.service.EmailBroadcastReceiver;
import com.velnenor.email.service.MailService;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Helper class to schedule accounts for sync.
 */
public final class SyncScheduleProcessor {

    /**
     * One Day in milliseconds
     */
    private static final long ONE_DAY_IN_MILLISECS = 1000L * 60 * 60 * 24;

    private final Context context;

    private final AlarmManager alarmManager;

    /**
     * Set when a sync interval changed, so MailService is rescheduled once after the batch.
     */
    private boolean pendingServiceUpdate;

    /**
     * Constructor.
     * @param context The context to use.
     */
    public SyncScheduleProcessor(Context context) {
        super();
        this.context = context;
        // getSystemService(Class) needs API level 23 or higher.
        this.alarmManager = this.context.getSystemService(AlarmManager.class);
    }


    /**
     * This method applies the synchronization interval.
     *
     * @param ops The operations to use.
     * @param acct The account to sync.
     * @param newInterval The interval in minutes.
     */
    private void updateSyncInterval(final ArrayList<ContentProviderOperation> ops,
            Account acct, final int newInterval) {
        final ContentValues values = new ContentValues();
        boolean needServiceUpdate = false;
        int oldInterval = acct.syncInterval;
        // The account row is written only when its interval actually changes.
        if (newInterval != oldInterval) {
            values.put("syncInterval", newInterval);
            ops.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(
                            Account.CONTENT_URI,
                            acct.id))
                            .withValues(values).build());
            needServiceUpdate = true;
        }
        // now update the synced folders whose interval differs from the new one
        values.clear();
        // Exchange accounts get only the account row; mailbox rows and the automatic sync flag
        // stay untouched.
        if (AccountUtilities.isExchangeAccount(acct, context)) {
            return;
        }
        // Finds synced folders of this account whose interval differs from the new one, excluding
        // type 68.
        final String selection =
                "accountKey =? AND syncedFolder =? AND syncInterval != ?  AND type != 68";
        final String[] selectionArgs = new String[] {
                Long.toString(acct.id),
                Long.toString(1L),
                Integer.toString(newInterval)
        };
        final Cursor cursor = context.getContentResolver().query(
                Mailbox.CONTENT_URI,
                EmailContent.ID_PROJECTION,
                selection,
                selectionArgs, null);
        final ArrayList<Long> updateList = new ArrayList<Long>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    updateList.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        values.put("syncInterval", newInterval);
        for (Long id : updateList) {
            ops.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(
                            Mailbox.CONTENT_URI,
                            id))
                    .withValues(values).build());
            needServiceUpdate = true;
        }
        if (needServiceUpdate && !AccountUtilities.isExchangeAccount(acct, context)) {
            pendingServiceUpdate = true;
            android.accounts.Account account = new android.accounts.Account(
                    acct.emailAddress,
                    Protocol.getImapAccountType(context));
            // an interval of -1 disables automatic sync
            boolean syncEnabled = newInterval != -1;
            // Uses the IMAP account type both as the account type and as the sync authority.
            ContentResolver.setSyncAutomatically(account, Protocol.getImapAccountType(context),
                    syncEnabled);
        }
    }


    /**
     * Returns if debug logging is enabled
     * @return true if debug is enabled
     */
    private boolean isDebugLogging() {
        return Elog.isLoggingEnabled();
    }

    /**
     * Schedule number of accounts for synchronization.
     * This method will schedule next sync taking into account the current time of day given
     * in milliseconds. The method will return time in milliseconds since argument now to next
     * sync that may be scheduled for. If no schedule starts or ends earlier, the time until
     * the end of the day will be returned.
     * @param now Current time as milliseconds since midnight to make comparison against.
     * @param day The day of week
     * @return milliseconds until next sync.
     */
    @VisibleForTesting long scheduleNextSync(long now, int day) {
        // Starts as the time left until midnight; for example, at 22:00 this is 2 h = 7,200,000
        // ms. Start and end times found below can only lower it.
        long nextSync = ONE_DAY_IN_MILLISECS - now;
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(SyncSchedule.syncScheduleUri,
                SyncSchedule.projection, "mailboxKey = -1", null, null);
        // With no cursor, no interval is applied and no alarm is set.
        if (cursor == null) {
            // defensive programming to not crash in testing.
            return nextSync;
        }
        final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();
        try {
            while (cursor.moveToNext()) {
                int currentInterval = cursor.getInt(6);
                long accountId = cursor.getLong(8);
                Account acct = Account.restoreAccountWithId(context, accountId);
                if (acct == null) {
                    if (isDebugLogging()) {
                        Elog.info(SyncScheduleProcessor.class,
                                "account is null, stop setting the interval");
                    }
                    continue;
                }
                // A row applies only if column 7 is 1 and the mask in column 2 has the bit for
                // this day. `1 << day - 1` means `1 << (day - 1)`, so day 1 tests bit 0 (1) and
                // day 7 tests bit 6 (64).
                if (cursor.getInt(7) == 1 && (cursor.getInt(2) & 1 << day - 1) != 0) {
                    long startTime = cursor.getLong(3);
                    long diff = now - startTime;
                    // time shift has not started yet
                    if (diff < 0) {
                        // The shift has not begun yet, so its start is a candidate for the next
                        // wake-up.
                        if (-diff < nextSync) {
                            nextSync = -diff;
                        }
                    } else if (diff < 0) {
                        continue;
                    } else {
                        long endTime = cursor.getLong(4);
                        diff = now - endTime;
                        // Inside the shift, its end is the next candidate, and the interval in
                        // column 5 replaces the default from column 6.
                        if (diff <= 0) {
                            // account should run on time shift
                            if (-diff < nextSync) {
                                nextSync = -diff;
                            }
                            currentInterval = cursor.getInt(5);
                        }
                    }
                }
                // This runs for every row with an existing account, including rows outside the
                // shift, so the default interval comes back once a shift ends.
                updateSyncInterval(ops, acct, currentInterval);
            }
        } finally {
            cursor.close();
        }
        try {
            // All updates go in one batch. A failure is only logged, and the alarm is still set.
            contentResolver.applyBatch(EmailContent.AUTHORITY, ops);
        } catch (RemoteException e) {
            if (isDebugLogging()) {
                Elog.info(SyncScheduleProcessor.class, new StringBuilder()
                        .append("RemoteException in handleSyncSchedule: ")
                        .append(e.toString())
                        .toString());
            }
        } catch (OperationApplicationException e) {
            if (isDebugLogging()) {
                Elog.info(SyncScheduleProcessor.class, new StringBuilder()
                        .append("OperationApplicationException in handleSyncSchedule")
                        .append(e.toString())
                        .toString());
            }
        }

        final Intent intent = new Intent(context.getApplicationContext(),
                EmailBroadcastReceiver.class);
        intent.setAction("com.velnenor.email.SYNC_SCHEDULE_INTENT");

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so each
        // call replaces the earlier alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This is an exact wall-clock alarm that wakes the device, at most one day ahead.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nextSync, pi);

        if (pendingServiceUpdate) {
            MailService.reschedule(context);
            pendingServiceUpdate = false;
        }
        return nextSync;
    }

    /**
     * Schedules the next sync based on the current time of day and day of week.
     */
    public void scheduleFromNow() {
        Calendar now = Calendar.getInstance();
        Calendar midnight = Calendar.getInstance();
        // clear() before set() leaves the time fields at zero, so this is midnight today in the
        // default time zone.
        midnight.clear();
        midnight.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        long millisSinceMidnight = now.getTimeInMillis() - midnight.getTimeInMillis();
        // Calendar.DAY_OF_WEEK runs from 1 to 7, matching the bit shift in scheduleNextSync.
        scheduleNextSync(millisSinceMidnight, now.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * check if mailbox of syncSchedule exists ,then update the mailboxId of syncschedule
     */
    public void updateScheduleMailbox(long acctId) {
        Cursor cursor = null;
        final ContentResolver contentResolver = context.getContentResolver();
        cursor = contentResolver.query(SyncSchedule.syncScheduleUri, new String[] {
                "_id"
        }, "mailboxKey = -1 AND " + SyncSchedule.projection[8] + " = ?", new String[] {
                Long.toString(acctId)
        }, null);
        if (cursor == null) {
            return;
        }
        try {
            // Only the first schedule row still missing a mailbox is linked per call.
            if (cursor.moveToFirst()) {
                String accountId[] = new String[] {
                    Long.toString(acctId)
                };
                // get inbox mailbox
                Cursor inboxCursor = contentResolver.query(Mailbox.CONTENT_URI, new String[] {
                        "_id"
                }, "type = 0 and accountKey = ?", accountId, null);
                if (inboxCursor != null) {
                    try {
                        // The first inbox (type 0) of the account is used, and scheduling only
                        // restarts when one exists.
                        if (inboxCursor.moveToFirst()) {
                            if (isDebugLogging()) {
                                Elog.info(SyncScheduleProcessor.class, "MailboxId of SyncSchedule is updated to "
                                        + inboxCursor.getLong(0));
                            }
                            // update mailboxId
                            ContentValues values = new ContentValues();
                            values.put("mailboxKey", inboxCursor.getLong(0));
                            contentResolver.update(ContentUris.withAppendedId(SyncSchedule.syncScheduleUri,
                                    cursor.getLong(0)), values, null, null);
                            // start to schedule
                            scheduleFromNow();
                        }
                    } finally {
                        inboxCursor.close();
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }
}
