/*
 * Maps one sync schedule row between its public fields and provider column values. toContentValues
 * writes eight columns by name, leaving out _id, and restore reads them back by cursor index in
 * projection order.
 */
package com.velnenor.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * One sync schedule row, tied to a mailbox and a day of week. The Uri fields stay null until
 * initUris runs, and the constructor and restore copy whatever syncScheduleUri holds at
 * that moment.
 */
public final class SyncSchedule extends EmailContent {
    public long mailboxKey;
    public int dayOfWeek;
    public long peakTimeStart;
    public long peakTimeEnd;
    public int syncInterval;
    public int offSyncInterval;
    public boolean isPeakTime;
    public long accountId;

    /**
     * Declares no column names; the names in use live in projection and toContentValues.
     */
    public interface SyncScheduleColumns {
    }

    /**
     * This order fixes the indexes restore uses, 1 through 8; _id at 0 is not read.
     */
    public static final String[] projection = {
        "_id",
        "mailboxKey",
        "dayofweek",
        "peaktimestart",
        "peaktimeend",
        "syncinterval",
        "offsyncinterval",
        "ispeaktime",
        "accountId"
    };

    public static Uri refreshSyncScheduleUri;
    public static Uri syncScheduleUri;

    public SyncSchedule() {
        mBaseUri = syncScheduleUri;
    }

    /**
     * Calling this again replaces both Uris, but objects built earlier keep the Uri already copied
     * into mBaseUri.
     */
    public static void initUris() {
        syncScheduleUri = Uri.parse(EmailContent.BASE_URI + "/syncschedule");
        refreshSyncScheduleUri = Uri.parse(EmailContent.BASE_URI + "/refreshSyncschedule");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("mailboxKey", Long.valueOf(this.mailboxKey));
        values.put("dayofweek", Integer.valueOf(this.dayOfWeek));
        values.put("peaktimestart", Long.valueOf(this.peakTimeStart));
        values.put("peaktimeend", Long.valueOf(this.peakTimeEnd));
        values.put("syncinterval", Integer.valueOf(this.syncInterval));
        values.put("offsyncinterval", Integer.valueOf(this.offSyncInterval));
        // Stored from a boolean, but restore reads this column as an int and treats only 1 as
        // true.
        values.put("ispeaktime", Boolean.valueOf(this.isPeakTime));
        values.put("accountId", Long.valueOf(this.accountId));
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = syncScheduleUri;
        // Indexes must match projection; adding a column before accountId shifts every later read.
        this.mailboxKey = cursor.getLong(1);
        this.dayOfWeek = cursor.getInt(2);
        this.peakTimeStart = cursor.getLong(3);
        this.peakTimeEnd = cursor.getLong(4);
        this.syncInterval = cursor.getInt(5);
        this.offSyncInterval = cursor.getInt(6);
        // A stored 1 restores as true; 0 or any other value restores as false.
        this.isPeakTime = cursor.getInt(7) == 1;
        this.accountId = cursor.getLong(8);
    }
}
