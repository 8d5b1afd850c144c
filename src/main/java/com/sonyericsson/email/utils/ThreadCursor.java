package com.sonyericsson.email.utils;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.velnenor.email.activity.CalendarHolder;

/**
 * Wrapper for a {@link Cursor} that groups messages by threadId.
 *
 * The cursor needs to have the following columns:
 *   _id
 *   threadId
 *   threadTimeStamp
 *   threadCount
 *   threadReadCount
 *
 * There are two types of ids in the cursor, roots, and children.
 * - Roots are normal message ids, and have CHILD_ID_FLAG cleared.
 * - Children have CHILD_ID_FLAG set.
 * When the cursor is moved to a new position the id is updated to reflect what it represents.
 */
public class ThreadCursor implements Cursor {

    /**
     * Bit 61 of the id. It is set on ids reported at negative map entries, so isChildId can tell
     * them apart.
     */
    private static final long CHILD_ID_FLAG = 0x2000000000000000L;

    private Cursor cursor;
    private int position;
    private int rowCount;
    private long currentId;
    private boolean currentIsChild;
    private int threadCount;
    /**
     * Stays -1 until a position with a negative map entry is visited; later positions without one
     * keep the last value.
     */
    private int unreadCount = -1;

    private int threadIdColumn;
    private int timeStampColumn;
    private int readCountColumn;
    private int threadCountColumn;
    private int idColumn;

    /*
     * Maps each position to the 1-based row of the wrapped cursor. A negative value marks a
     * thread entry, which is followed by an entry for the same row.
     */
    private int[] positionMap;

    /*
     * Key is the position where a time bucket starts, value is the number of cursor rows in it.
     */
    private SparseIntArray threadSizes = new SparseIntArray();

    /**
     * All five columns listed above are required, and a missing one throws
     * IllegalArgumentException. The whole wrapped cursor is walked once here to build the map.
     */
    public ThreadCursor(Cursor cursor) {
        this.cursor = cursor;
        position = -1;

        idColumn = cursor.getColumnIndex("_id");
        threadIdColumn = cursor.getColumnIndex("threadId");
        timeStampColumn = cursor.getColumnIndex("threadTimeStamp");
        threadCountColumn = cursor.getColumnIndex("threadCount");
        readCountColumn = cursor.getColumnIndex("threadReadCount");

        if (idColumn == -1
                || threadIdColumn == -1
                || timeStampColumn == -1
                || threadCountColumn == -1
                || readCountColumn == -1) {
            throw new IllegalArgumentException("Passed cursor doesn't have all required columns");
        }

        buildIndex();
    }

    public static boolean isChildId(long id) {
        return (id & CHILD_ID_FLAG) != 0;
    }

    /**
     * Rows of one thread must be adjacent, and threadId must not be null. Example: rows A
     * (threadCount 2), A, B (threadCount 1) give the map [-1, 1, 2, 3] and four positions, with
     * positions 0 and 1 both on row 0. Values are 1-based because row 0 negated would still be 0.
     */
    void buildIndex() {
        Cursor cursor = this.cursor;
        int count = cursor.getCount();
        // Room for one extra entry per two rows, to hold the negated entries of multi-message
        // threads.
        int[] pm = new int[count + count / 2];
        int prevBucket = -1;
        int pos = 0;
        int bucketIndex = 0;
        int savedIndex = -1;
        String prevThreadId = null;
        int logicalIndex = 0;
        CalendarHolder ch = new CalendarHolder();

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String threadId = cursor.getString(threadIdColumn);

            // Further rows of the same thread get a single plain entry and are counted in the
            // current bucket without recomputing it.
            if (threadId.equals(prevThreadId)) {
                logicalIndex++;
                pm[pos] = logicalIndex;
                pos++;
                bucketIndex++;
                continue;
            }

            // Only the first row of each thread decides its bucket.
            int currentBucket = ch.bucketIndex(cursor.getLong(timeStampColumn));

            // A bucket starts only when the index grows; an equal or smaller index counts toward
            // the current bucket.
            if (currentBucket > prevBucket) {
                if (savedIndex > -1) {
                    // The first row of a bucket is not counted in bucketIndex, hence the +1. In
                    // the example above, the three rows give threadSizes {0: 3}.
                    threadSizes.put(savedIndex, bucketIndex + 1);
                    bucketIndex = 0;
                }
                savedIndex = pos;
                prevBucket = currentBucket;
            } else
                bucketIndex++;

            int threadCount = cursor.getInt(threadCountColumn);
            prevThreadId = threadId;

            if (threadCount == 1) {
                logicalIndex++;
                pm[pos] = logicalIndex;
                pos++;
                continue;
            }

            // Threads with several messages get a negated entry followed by a plain one
            logicalIndex++;
            pm[pos] = -logicalIndex;
            pos++;
            pm[pos] = logicalIndex;
            pos++;
        }

        // Closes the last bucket, which no following bucket closed in the loop.
        if (savedIndex > -1) {
            threadSizes.put(savedIndex, bucketIndex + 1);
        }

        positionMap = pm;
        rowCount = pos;

        // Leaves the wrapped cursor before its first row; it is positioned only through
        // moveToPosition after this.
        this.cursor.moveToPosition(-1);
    }

    public void invalidatePosition() {
        // -2 matches no position, so the next moveToPosition reloads the row even when it targets
        // the old position; relative moves start from -2.
        position = -2;
    }

    public boolean isCurrentChild() {
        return currentIsChild;
    }

    @Override
    public void close() {
        // After close, rowCount is 0, so only -1 and 0 pass moveToPosition, and neither reads the
        // cleared map.
        cursor.close();
        positionMap = null;
        position = -1;
        rowCount = 0;
    }

    @Override
    public void copyStringToBuffer(int column, CharArrayBuffer buffer) {
        // Column getters read the wrapped cursor, which moveToPosition leaves on the row behind
        // the current position.
        cursor.copyStringToBuffer(column, buffer);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    @Deprecated
    public void deactivate() {
        cursor.deactivate();
    }

    @Override
    public byte[] getBlob(int index) {
        return cursor.getBlob(index);
    }

    @Override
    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    @Override
    public int getColumnIndex(String name) {
        return cursor.getColumnIndex(name);
    }

    public long getCurrentId() {
        return currentId;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public SparseIntArray getThreadSizes() {
        return threadSizes;
    }

    @Override
    public int getColumnIndexOrThrow(String name) {
        return cursor.getColumnIndexOrThrow(name);
    }

    @Override
    public String getColumnName(int index) {
        return cursor.getColumnName(index);
    }

    @Override
    public String[] getColumnNames() {
        return cursor.getColumnNames();
    }

    @Override
    public int getCount() {
        // Counts positions, not rows: one more than the wrapped count for each thread with several
        // messages.
        return rowCount;
    }

    @Override
    public double getDouble(int index) {
        return cursor.getDouble(index);
    }

    @Override
    public Bundle getExtras() {
        return cursor.getExtras();
    }

    @Override
    public float getFloat(int index) {
        return cursor.getFloat(index);
    }

    @Override
    public int getInt(int index) {
        return cursor.getInt(index);
    }

    @Override
    public long getLong(int index) {
        return cursor.getLong(index);
    }

    @Override
    public Uri getNotificationUri() {
        return cursor.getNotificationUri();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public short getShort(int index) {
        return cursor.getShort(index);
    }

    @Override
    public String getString(int index) {
        return cursor.getString(index);
    }

    @Override
    public int getType(int index) {
        return cursor.getType(index);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return cursor.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        return position == rowCount;
    }

    @Override
    public boolean isBeforeFirst() {
        return position == -1;
    }

    @Override
    public boolean isClosed() {
        return cursor.isClosed();
    }

    @Override
    public boolean isFirst() {
        return position == 0;
    }

    @Override
    public boolean isLast() {
        return position == (rowCount - 1);
    }

    @Override
    public boolean isNull(int index) {
        return cursor.isNull(index);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(rowCount - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        // Valid targets run from -1 (before first) to rowCount (after last).
        if (newPosition < -1 || newPosition > rowCount) {
            return false;
        }

        if (newPosition == position) {
            // An unchanged position returns without re-reading the row or the id.
            return true;
        }

        if (newPosition == -1 || newPosition == rowCount) {
            // The boundaries do not move the wrapped cursor, and currentId keeps its previous
            // value; as for any cursor, a move there is no move onto a row.
            position = newPosition;
            currentIsChild = false;
            return false;
        }

        position = newPosition;

        int arrayPosition = positionMap[newPosition];
        currentIsChild = (arrayPosition < 0);

        if (currentIsChild) {
            // These entries are stored negated.
            arrayPosition = -arrayPosition;
        }

        // Subtract 1 because we added one in buildIndex()
        int cursorPosition = arrayPosition - 1;
        cursor.moveToPosition(cursorPosition);

        long id = cursor.getLong(idColumn);
        // A negative entry reports the id with CHILD_ID_FLAG set; the plain entry for the same row
        // reports the bare id.
        currentId = currentIsChild ? (id | CHILD_ID_FLAG) : id;

        threadCount = cursor.getInt(threadCountColumn);

        if (currentIsChild) {
            // Unread messages are the thread total minus those read, e.g. 5 - 3 = 2. This is
            // updated only at negative entries.
            unreadCount = threadCount - cursor.getInt(readCountColumn);
        }

        return true;
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        cursor.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        cursor.registerDataSetObserver(observer);
    }

    @Override
    @Deprecated
    public boolean requery() {
        return cursor.requery();
    }

    @Override
    public Bundle respond(Bundle extras) {
        return cursor.respond(extras);
    }

    @Override
    public void setExtras(Bundle extras) {
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        cursor.setNotificationUri(cr, uri);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        cursor.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        cursor.unregisterDataSetObserver(observer);
    }

}
