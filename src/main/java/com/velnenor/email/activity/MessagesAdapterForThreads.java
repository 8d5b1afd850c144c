package com.velnenor.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.view.View;

import com.sonyericsson.email.utils.ThreadCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list sorted by thread. A thread of several messages shows a header row (its id
 * carries the thread flag of ThreadCursor) followed by its messages; the header stands for all
 * of them in swipes and selections.
 */
public class MessagesAdapterForThreads extends MessagesAdapter {

    /** The threadId column of MessagesAdapter.threadMessageProjection. */
    private static final int COLUMN_THREAD_ID = 21;

    public MessagesAdapterForThreads(Context context, Callback callback) {
        super(context, callback);
    }

    public static boolean isThreadId(long id) {
        return ThreadCursor.isChildId(id);
    }

    /** The thread cursor under the loader's wrapper, or null for a plain cursor. */
    private ThreadCursor getThreadCursor() {
        Cursor c = getCursor();
        while (c instanceof CursorWrapper && !(c instanceof ThreadCursor)) {
            c = ((CursorWrapper) c).getWrappedCursor();
        }
        return c instanceof ThreadCursor ? (ThreadCursor) c : null;
    }

    @Override
    public long getItemId(int position) {
        ThreadCursor cursor = getThreadCursor();
        if (cursor == null) {
            return super.getItemId(position);
        }
        synchronized (cursor) {
            return cursor.moveToPosition(position) ? cursor.getCurrentId() : 0;
        }
    }

    /** For a header row, the ids of all messages of its thread; else the row's own id. */
    @Override
    protected long[] getItemIdsAtPosition(int position) {
        ThreadCursor cursor = getThreadCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return new long[] {};
        }
        synchronized (cursor) {
            if (!cursor.isCurrentChild()) {
                return new long[] { cursor.getCurrentId() };
            }
            String threadId = cursor.getString(COLUMN_THREAD_ID);
            List<Long> ids = new ArrayList<>();
            while (cursor.moveToNext() && !cursor.isCurrentChild()
                    && threadId.equals(cursor.getString(COLUMN_THREAD_ID))) {
                ids.add(cursor.getCurrentId());
            }
            long[] result = new long[ids.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ids.get(i);
            }
            return result;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ThreadCursor threadCursor = getThreadCursor();
        if (threadCursor != null && threadCursor.isCurrentChild()) {
            // bindMessage above set the item's adapter, which bindThread reads.
            // Rows of the combined view (no single account) show their account's colour.
            Cursor c = getCursor();
            boolean combined = c instanceof MessagesCursor && ((MessagesCursor) c).account == null;
            ((MessageListItem) view).bindThread(this, threadCursor, mSearchText, combined);
        }
    }
}
