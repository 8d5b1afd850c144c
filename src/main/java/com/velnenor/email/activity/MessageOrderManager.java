package com.velnenor.email.activity;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The order of the messages of the list that the message pager swipes through, taken from the
 * list's cursor, with the position of the shown message in it and the unread messages around it.
 */
public class MessageOrderManager {

    /** Columns of MessagesAdapter.messageProjection: _id, flagRead and flags. */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_FLAG_READ = 6;
    private static final int COLUMN_FLAGS = 9;

    private final List<Long> mMessageIds = new ArrayList<>();
    private final Map<Long, Integer> mFlagsByMessageId = new HashMap<>();
    private final Set<Long> mUnreadIds = new HashSet<>();
    private final long mCurrentMessageId;
    private final int mPosition;
    private int mUnreadBefore;
    private int mUnreadAfter;

    /**
     * @param cursor the message list's rows, in list order; its position is restored
     * @param currentMessageId the shown message; -1 (or an id not in the list) gives position -1
     */
    public MessageOrderManager(Cursor cursor, long currentMessageId) {
        mCurrentMessageId = currentMessageId;
        int saved = cursor.getPosition();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(COLUMN_ID);
            if (!mMessageIds.isEmpty() && mMessageIds.get(mMessageIds.size() - 1) == id) {
                // A conversation's row and its newest message, listed under it: one page
                continue;
            }
            mMessageIds.add(id);
            mFlagsByMessageId.put(id, cursor.getInt(COLUMN_FLAGS));
            if (cursor.getInt(COLUMN_FLAG_READ) == 0) {
                mUnreadIds.add(id);
            }
        }
        cursor.moveToPosition(saved);
        mPosition = mMessageIds.indexOf(currentMessageId);
        for (int i = 0; i < mMessageIds.size(); i++) {
            if (i != mPosition && mUnreadIds.contains(mMessageIds.get(i))) {
                if (i < mPosition) {
                    mUnreadBefore++;
                } else {
                    mUnreadAfter++;
                }
            }
        }
    }

    public int getPosition() {
        return mPosition;
    }

    public long getCurrentMessageId() {
        return mCurrentMessageId;
    }

    public int getCount() {
        return mMessageIds.size();
    }

    public List<Long> getMessageIds() {
        return mMessageIds;
    }

    public Map<Long, Integer> getFlagsByMessageId() {
        return mFlagsByMessageId;
    }

    public Set<Long> getUnreadIds() {
        return mUnreadIds;
    }

    /** Unread messages above the shown one (newer, in a list sorted newest first). */
    public int getUnreadBeforeCount() {
        return mUnreadBefore;
    }

    public int getUnreadAfterCount() {
        return mUnreadAfter;
    }
}
