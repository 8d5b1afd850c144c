/*
 * Copies one sync schedule row into an object that Java serialization can write. loadFromCursor
 * fills the fields from a provider cursor and returns this, so it can be chained right after
 * construction. toSyncSchedule turns the stored fields back into a SyncSchedule, and toString
 * prints every field in brackets for logging.
 */
package com.velnenor.email;

import android.database.Cursor;

import com.velnenor.emailcommon.provider.SyncSchedule;

import java.io.Serializable;

/**
 * Serializable copy of a sync schedule row.
 */
class SyncScheduleBackup implements Serializable {
    private static final long serialVersionUID = 0X539L;

    private long mMailboxKey;
    private int mDayofWeek;
    private long mPeakTimeStart;
    private long mPeakTimeEnd;
    private int mSyncInterval;
    private int mOffSyncInterval;
    private boolean mIsPeakTime;

    /**
     * Reads columns 1 through 7 by position and skips column 0, so the cursor's projection must
     * list the schedule columns in exactly this order. The peak flag is true only for the stored
     * value 1; any other integer, such as 0 or 2, reads as false.
     */
    public SyncScheduleBackup loadFromCursor(final Cursor c) {
        mMailboxKey = c.getLong(1);
        mDayofWeek = c.getInt(2);
        mPeakTimeStart = c.getLong(3);
        mPeakTimeEnd = c.getLong(4);
        mSyncInterval = c.getInt(5);
        mOffSyncInterval = c.getInt(6);
        mIsPeakTime = c.getInt(7) == 1;
        return this;
    }

    /**
     * Builds a new SyncSchedule on each call from the copied fields, so the caller owns the result
     * and changing it does not touch this backup.
     */
    public SyncSchedule toSyncSchedule() {
        final SyncSchedule syncSchedule = new SyncSchedule();
        syncSchedule.mailboxKey = mMailboxKey;
        syncSchedule.dayOfWeek = mDayofWeek;
        syncSchedule.peakTimeStart = mPeakTimeStart;
        syncSchedule.peakTimeEnd = mPeakTimeEnd;
        syncSchedule.syncInterval = mSyncInterval;
        syncSchedule.offSyncInterval = mOffSyncInterval;
        syncSchedule.isPeakTime = mIsPeakTime;
        return syncSchedule;
    }

    @Override
    public String toString() {
        return "[mMailboxKey: " + mMailboxKey
                + "][mDayofWeek: " + mDayofWeek
                + "][mPeakTimeStart: " + mPeakTimeStart
                + "][mPeakTimeEnd: " + mPeakTimeEnd
                + "][mSyncInterval: " + mSyncInterval
                + "][mOffSyncInterval: " + mOffSyncInterval
                + "][mIsPeakTime: " + mIsPeakTime + "]";
    }
}
