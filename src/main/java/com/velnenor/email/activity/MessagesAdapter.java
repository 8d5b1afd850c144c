/*
 * Binds message-list rows from a cursor to swipeable list items, and keeps a checked selection
 * (message id mapped to read state) plus per-id swipe states that outlive view recycling. The
 * nested loaders build the data: MessagesCursorLoader.loadCursor runs prepareQuery to choose a
 * thread or flat query, loads with a row limit or in pages, then decorateCursor looks up the
 * mailbox and account and wraps the rows in a MessagesCursor that carries that state.
 * SearchCursorLoader sends the same flow to the search provider and empties the result mailbox
 * when a new search starts. Swipe events from the items come back through the adapter and go out
 * to Callback, with conversation rows expanded to their member ids. Reads of the shared cursor are
 * done inside synchronized blocks on that cursor.
 */
package com.velnenor.email.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.google.common.base.Preconditions;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.ThreadCursor;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.MapWrapperSet;
import com.velnenor.email.MessageListContext;
import com.velnenor.email.SortType;
import com.velnenor.email.activity.setup.GeneralPreferences;
import com.velnenor.email.data.ThrottlingCursorLoader;
import com.velnenor.email.provider.SearchContent;
import com.velnenor.email.view.ExpandableAnimationHandler;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.ThreadQuery;
import com.velnenor.emailcommon.service.SearchParams;
import com.velnenor.emailcommon.utility.FilterUtilities;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MessagesAdapter extends CursorAdapter implements SwipeableMessageListItem.SwipeableItemListener {

    /**
     * Column order matters: the adapter reads rows by index (0 is _id, 1 mailboxKey, 6 flagRead,
     * 19 scheduleStatus). The last column sorts by scheduledTime when scheduleStatus is 2 or more,
     * and by timeStamp otherwise.
     */
    static final String[] messageProjection = new String[] {
        "_id", "mailboxKey",
        "accountKey", "displayName",
            "subject", "timeStamp",
            "flagRead", "flagFavorite",
            "flagAttachment", "flags",
            "snippet", "importance",
            "threadTopic", "emailSize",
            "security", "fromList",
            "toList", "easFlagState",
            "scheduledTime", "scheduleStatus",
            " CASE WHEN scheduleStatus >= 2 THEN scheduledTime ELSE timeStamp END" +
            " AS sortIncludingSchedule"
    };

    /**
     * The first twenty columns match messageProjection, so the index-based reads work on both.
     * Index 20 holds a quoted literal where messageProjection has its computed sort column, and
     * the thread summary columns follow it.
     */
    public static final String[] threadMessageProjection = new String[] {
        "_id", "mailboxKey",
        "accountKey", "displayName",
        "subject", "timeStamp",
        "flagRead", "flagFavorite",
        "flagAttachment", "flags",
        "snippet", "importance",
        "threadTopic", "emailSize",
        "security", "fromList",
        "toList", "easFlagState",
        "scheduledTime", "scheduleStatus",
        "\"placeholder\"", "threadId",
        "threadReadCount", "threadFlagHasNonInlinedAttachments",
        "threadFlagFavorite", "threadCount",
        "threadSenders", "threadEasFlagState",
        "threadTimeStamp"
    };


    private final Callback mCallback;

    private final Context mContext;
    /**
     * -1 means no id is set; see isExcluded.
     */
    private long mExcludeId = -1;
    /**
     * Checked ids mapped to each message's read state. A null value means the read state is not
     * yet known.
     */
    private final HashMap<Long, Boolean> mCheckedItems = new HashMap<Long, Boolean>();
    /**
     * Set view over the keys of mCheckedItems. Ids added through it get a null read state, which
     * hasUnreadCheckedItems resolves through pruneCheckedState.
     */
    private final MapWrapperSet<Long, Boolean> mCheckedSet = new MapWrapperSet(mCheckedItems) {
        @Override
        public Object createValue() {
            return nullValue();
        }

        public Boolean nullValue() {
            return null;
        }

    };
    protected String mSearchText;
    private boolean mCanMove;
    private boolean mCanMarkRead;
    private boolean mCanSchedule;

    protected boolean mShowAccountColor;
    private boolean mSelectAll;

    /**
     * Swipe states of ids whose view was rebound to another row, kept so they can be restored when
     * the id is bound again.
     */
    private HashMap<Long, SwipeableMessageListItem.SavedState> mSavedStates =
            new HashMap<Long, SwipeableMessageListItem.SavedState>();
    /**
     * Maps each message id to the recycled view that currently shows it. bindView keeps this
     * mapping in step as views are reused.
     */
    private HashMap<Long, SwipeableMessageListItem> mActiveItems =
                new HashMap<Long, SwipeableMessageListItem>();

    protected ExpandableAnimationHandler mAnimationHandler;
    /**
     * Supplies the animation handler when this adapter has none of its own.
     */
    private MessagesAdapter mParentAdapter;
    private int mActivePosition = -1;
    public interface Callback {

        void onCheckboxClicked(MessageListItem m);

        void onFlagChanged(MessageListItem item, boolean checked, Flag.Status flagStatus);

        void onSelectionChanged(boolean isChecked, int count);

        void onRemoveMessages(long[] messageId);

        void onReadStateChanged(long[] messageIds, boolean toggleRead);

        void onMoveMessages(long[] messageIds);

        void unscheduleMessages(long[] messageIds);

        void onScheduleMessage(long id);

        void onScheduleThread(long id);


    }

    /**
     * Search contexts always get a SearchCursorLoader, which loads in pages. For other lists,
     * expandableLayout is passed as the loader's searching flag, so it alone decides between paged
     * loading and a single LIMIT 501 query.
     */
    public static Loader<Cursor> createLoader(Context context, MessageListContext listContext,
            boolean expandableLayout, int limit) {
        if (Logging.DEBUG_LOGGING) {
            Elog.debug(MessagesAdapter.class, "MessagesAdapter createLoader listContext=" + listContext);
        }
        return listContext.isSearch() ? new SearchCursorLoader(context, listContext, limit)
                : new MessagesCursorLoader(context, listContext, expandableLayout, limit);
    }
    /**
     * The adapter starts with no cursor and flags 0. The observer drops saved swipe states for ids
     * that are gone each time the data set changes.
     */
    public MessagesAdapter(Context context, Callback callback) {
        super(context, null, 0);
        mContext = context;
        mCallback = callback;
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                pruneSavedStates();
            }
        });
    }

    /**
     * A checked item is stored with its current read state, so hasUnreadCheckedItems can answer
     * without querying. Unchecking removes the entry.
     */
    private void setItemChecked(MessageListItem item, boolean checked) {
        if (checked) {
            mCheckedItems.put(item.messageId, item.isRead);
        } else {
            mCheckedItems.remove(item.messageId);
        }
        notifyCheckChanged(item);
    }

    public boolean matchesSearch(String searchText) {
        return false;
    }

    /**
     * Passing null, as clearSwipeStates does, makes every idle item a candidate. Items that are
     * still animating are left alone.
     */
    private void closeOtherSwipeItems(SwipeableMessageListItem swipeableItem) {
        boolean displayDeleteDialog = GeneralPreferences.getBooleanPreference(mContext,
                "display_delete_message_dialog");
        for (Map.Entry<Long, SwipeableMessageListItem> entry : mActiveItems.entrySet()) {
            SwipeableMessageListItem msgItem = entry.getValue();
            // A pending delete collapses to its first line when the delete dialog is off, and
            // resets its texts when the dialog is on. A pending organize also resets its texts.
            // Every other swipe state is skipped.
            if (msgItem.getAnimationState() == SwipeableMessageListItem.AnimationState.IDLE &&
                    msgItem != swipeableItem) {
                if (msgItem.getSwipeState() == SwipeableMessageListItem.SwipeState.PENDING_DELETE) {
                    if (!displayDeleteDialog) {
                        msgItem.layoutFirstLine();
                        continue;
                    }
                } else if (msgItem.getSwipeState() != SwipeableMessageListItem.SwipeState.PENDING_ORGANIZE) {
                    continue;
                }
                msgItem.layoutTexts();
            }
        }
    }

    /**
     * Called when checked state of an item has changed
     */
    protected void notifyCheckChanged(MessageListItem item) {
        if (mCallback != null) {
            mCallback.onCheckboxClicked(item);
        }
    }

    /**
     * Ids restored through the set view get a null read state, which hasUnreadCheckedItems
     * resolves later. A missing array, such as from a bundle without the key, leaves the selection
     * untouched.
     */
    private void setCheckedMessages(long[] messageIds) {
        if (messageIds == null) {
            return;
        }
        Set<Long> checked = getCheckedSet();
        checked.clear();
        for (long messageId : messageIds) {
            checked.add(messageId);
        }
        notifyDataSetChanged();
    }

    /**
     * Stored under the same key that restoreCheckedState reads back.
     */
    public void saveCheckedState(Bundle outState) {
        outState.putLongArray("MessagesAdapter.checkedMessages",
                Utilities.toLongArray(getCheckedSet()));

    }

    public void restoreCheckedState(Bundle savedState) {
        setCheckedMessages(savedState.getLongArray("MessagesAdapter.checkedMessages"));
    }

    public boolean isSelectable(int position, long itemId) {
        return false;
    }

    public boolean isMessageChecked(long messageId) {
        return getCheckedSet().contains(messageId);
    }

    public boolean isItemChecked(MessageListItem item) {
        return getCheckedSet().contains(item.messageId);
    }


    /**
     * Returns true for an empty collection, because the loop never runs.
     */
    public boolean areAllChecked(Collection<Long> ids) {
        for (long id : ids) {
            if (!isMessageChecked(id)) {
                return false;
            }
        }
        return true;
    }

    protected long[] getItemIdsAtPosition(int position) {
        return new long[] {};
    }

    public Set<Long> getCheckedSet() {
        return mCheckedSet;
    }

    /** The checked ids, a conversation row's id replaced by the ids of its messages. */
    public Set<Long> getCheckedMessageIds() {
        // Works on a copy, so the selection itself keeps the conversation ids. A thread id that is
        // not checked makes remove return false, so its members are not added.
        // getItemIdsAtPosition supplies the member ids, and this class's version returns none.
        Set<Long> ids = new HashSet<>(mCheckedSet);
        for (int i = 0; i < getCount(); i++) {
            if (MessagesAdapterForThreads.isThreadId(getItemId(i)) && ids.remove(getItemId(i))) {
                ids.addAll(Utilities.toLongSet(getItemIdsAtPosition(i)));
            }
        }
        return ids;
    }

    /**
     * Notifies only when something was cleared, which avoids a needless rebind of the list.
     */
    public void clearChecked() {
        Set<Long> checked = getCheckedSet();
        if (checked.size() > 0) {
            checked.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * With no cursor, every saved state is dropped. Otherwise only the states whose ids still
     * appear in the cursor are kept; for example, saved states for ids 4 and 8 with rows 2, 4 and
     * 6 leave just 4.
     */
    private void pruneSavedStates() {
        Cursor c = currentCursor();
        if (c == null) {
            mSavedStates.clear();
        } else if (!mSavedStates.isEmpty()) {
            HashMap<Long, SwipeableMessageListItem.SavedState> newStates =
                    new HashMap<Long, SwipeableMessageListItem.SavedState>();
            synchronized (c) {
                int numItems = c.getCount();
                for (int i = 0; i < numItems; i++) {
                    long itemId = getItemId(i);
                    if (mSavedStates.containsKey(itemId)) {
                        newStates.put(itemId, mSavedStates.get(itemId));
                    }
                }
            }
            mSavedStates = newStates;
        }
    }

    /**
     * Replaces the selection with every row, each one stored with its flagRead value. When an
     * exclude id is set, only rows whose mailboxKey equals it are added.
     */
    public void refreshCheckedState() {
        HashMap<Long, Boolean> items = mCheckedItems;
        items.clear();
        Cursor c = currentCursor();
        if (c == null) {
            return;
        }
        synchronized (c) {
            // The cursor is shared with the list, so it is rewound before the scan, inside the
            // lock.
            c.moveToPosition(-1);
            while (c.moveToNext()) {

                long itemId = c.getLong(0);
                boolean isChecked = c.getLong(6) != 0;
                if (!isExcluded(c.getLong(1))) {
                    items.put(itemId, isChecked);
                }
            }
        }
    }

    /**
     * Refreshes the read state of each checked id from the cursor and drops checked ids that no
     * longer appear in it. An empty or absent cursor clears the whole selection.
     */
    public void pruneCheckedState() {
        HashMap<Long, Boolean> items = mCheckedItems;
        if (items.size() == 0) {
            return;
        }
        Cursor c = currentCursor();
        if (c == null || c.getCount() == 0) {
            items.clear();
            return;
        }
        HashSet<Long> currentPage = new HashSet<Long>();
        int numVisited = 0;
        synchronized (c) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                // Example: with ids 5 and 9 checked and rows 3, 5, 7, 9, 11, the scan stops after
                // 9, once both are visited, with currentPage {3,5,7,9}. retainAll then keeps 5 and
                // 9. If 9 were absent, the scan would run to the end and 9 would be removed.
                long itemId = c.getInt(0);
                currentPage.add(itemId);
                if (!items.containsKey(itemId)) {
                    continue;
                }
                boolean isChecked = (c.getInt(6) != 0);
                // put on a key that is already present does not change the map size, so numVisited
                // can be compared with items.size().
                items.put(itemId, isChecked);
                numVisited++;
                if (numVisited == items.size()) {
                    break;
                }
            }
            // Leaves the cursor before the first row again, so later readers start from a known
            // position.
            c.moveToPosition(-1);
        }

        Set<Long> checkedSet = mCheckedSet;
        checkedSet.retainAll(currentPage);
    }

    public void toggleChecked(MessageListItem item) {
        setItemChecked(item, !isItemChecked(item));
    }

    public int getActivePosition() {
        return mActivePosition;
    }

    public void setActivePosition(int position) {
        mActivePosition = position;
    }

    public void onPositionSelected(int position) {
    }

    public void onScrollPosition(int position) {
    }

    @Override
    public void onToggleRead(MessageListItem item) {
        // For a conversation row, every member id at that position is reported. item.isRead is
        // passed as the toggle flag.
        if (mCallback != null) {
            if (item.isThreadItem()) {
                mCallback.onReadStateChanged(getItemIdsAtPosition(item.getPosition()), item.isRead);
            } else {
                mCallback.onReadStateChanged(new long[] {item.messageId}, item.isRead);
            }
        }
    }

    @Override
    public void onSchedule(MessageListItem item) {
        if (mCallback != null) {
            if (item.isThreadItem()) {
                mCallback.onScheduleThread(item.messageId);
            } else {
                mCallback.onScheduleMessage(item.messageId);
            }
        }
    }

    @Override
    public void onMoveToFolder(MessageListItem item) {
        if (mCallback != null) {
            if (item.isThreadItem()) {
                mCallback.onMoveMessages(getItemIdsAtPosition(item.getPosition()));
            } else {
                mCallback.onMoveMessages(new long[] {item.messageId});
            }
        }
    }

    @Override
    public void onUnschedule(MessageListItem item) {
        // Only the row's own id is sent, even for a conversation row.
        if (mCallback != null) {
            mCallback.unscheduleMessages(new long[] {item.messageId});
        }
    }


    @Override
    public void onSwipeStateChanged(SwipeableMessageListItem.SwipeState newState, SwipeableMessageListItem item) {
        // Starting a delete or organize swipe unchecks the item and resets the other idle swiped
        // items, so only one row is pending at a time.
        if (newState == SwipeableMessageListItem.SwipeState.PENDING_DELETE
                || newState == SwipeableMessageListItem.SwipeState.PENDING_ORGANIZE) {
            if (isItemChecked(item)) {
                toggleChecked(item);
            }
            closeOtherSwipeItems(item);
        } else if (newState == SwipeableMessageListItem.SwipeState.DELETED && mCallback != null) {
            // A deletion counts only while the item is still registered in mActiveItems, that is,
            // not yet rebound to another id.
            if (mActiveItems.containsKey(item.messageId)) {
                if (MessagesAdapterForThreads.isThreadId(item.messageId)) {
                    mCallback.onRemoveMessages(getItemIdsAtPosition(item.getPosition()));
                } else {
                    mCallback.onRemoveMessages(new long[] { item.messageId });
                }
            }
        }
    }

    /**
     * For a read operation, each id's read state is updated (or the id is added). For any other
     * operation, such as a move or delete, the ids are removed from the selection. The callback
     * then receives the new selection size.
     */
    public void updateCheckedItems(Map<Long, Boolean> updates, boolean isReadOperation) {
        HashMap<Long, Boolean> items = mCheckedItems;
        for (Map.Entry<Long, Boolean> entry : updates.entrySet()) {
            if (isReadOperation) {
                items.put(entry.getKey(), entry.getValue());
            } else {
                items.remove(entry.getKey());
            }
        }
        notifyDataSetChanged();
        if (mCallback != null) {
            mCallback.onSelectionChanged(isReadOperation, mCheckedSet.size());
        }
    }


    /**
     * Returns num2 minus num1; for example, difference(3, 8) is 5.
     */
    public int difference(int num1, int num2) {
        return num2 - num1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Views come from MessageListItemCache rather than being inflated here.
        View view = MessageListItemCache.acquire(context);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SwipeableMessageListItem item = (SwipeableMessageListItem) view;
        // Thread cursors use this adapter's getItemId, which can be overridden. Flat cursors use
        // CursorAdapter's _id lookup.
        long itemId = cursor instanceof ThreadCursor ? getItemId(cursor.getPosition()) :
            super.getItemId(cursor.getPosition());
        SwipeableMessageListItem currentItem = mActiveItems.get(itemId);
        // The view is already bound to this id, so only its contents are refreshed and its swipe
        // state is kept.
        if (item == currentItem) {
            item.bindMessage(this, cursor, mSearchText, mShowAccountColor, mCanMove, mCanMarkRead,
                    mCanSchedule);
            item.messageId = itemId;
            item.requestLayout();
        } else {
            // The recycled view still shows its old id. If that row was swiped, its state is saved
            // under the old id before the view is reused.
            if (item.getSwipeState() != SwipeableMessageListItem.SwipeState.NOT_STARTED) {
                SwipeableMessageListItem.SavedState itemState = item.getSavedState();
                mSavedStates.put(item.messageId, itemState);
            }
            mActiveItems.remove(item.messageId);
            item.loadDividerDrawable();
            item.bindMessage(this, cursor, mSearchText, mShowAccountColor, mCanMove, mCanMarkRead,
                    mCanSchedule);
            item.messageId = itemId;
            item.setSwipeableItemListener(this);
            // A state saved for the new id wins. Otherwise, if another view is still mapped to
            // this id and has been swiped, that view's state is copied onto this one.
            SwipeableMessageListItem.SavedState state = mSavedStates.get(item.messageId);
            if (state != null) {
                item.restoreState(state);
                mSavedStates.remove(item.messageId);
            } else if (currentItem != null
                    && currentItem.getSwipeState() != SwipeableMessageListItem.SwipeState.NOT_STARTED) {
                item.restoreState(currentItem.getSavedState());
            }
            if (currentItem != null && currentItem.messageId == item.messageId && currentItem != item) {
                currentItem.loadDividerDrawable();
            }
            // This view now owns the id, replacing any earlier view in the map.
            mActiveItems.put(item.messageId, item);
        }
    }

    public void onItemBound(MessageListItem item) {
    }

    /**
     * Returns true when any checked row has scheduleStatus equal to 1. The cursor is rewound in
     * finally, even on an early return.
     */
    public boolean hasCheckedSchedule() {
        Cursor c = currentCursor();
        if (c == null) {
            return false;
        }
        Set<Long> checkedSet = mCheckedSet;
        synchronized (c) {
            try {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    long id = c.getInt(0);
                    if (!checkedSet.contains(id)) {
                        continue;
                    }
                    // Column 19 is scheduleStatus
                    int scheduledFlag = c.getInt(19);
                    if (scheduledFlag == 1) {
                        return true;
                    }
                }
            } finally {
                c.moveToPosition(-1);
            }
        }
        return false;
    }


    public Cursor currentCursor() {
        return getCursor();
    }

    public int getMessageCount() {
        Cursor cursor = currentCursor();
        return cursor != null ? cursor.getCount() : 0;
    }
    /**
     * Returns -1 when there is no cursor or it has no rows. Note that this moves the shared cursor
     * to its first row.
     */
    public long getFirstItemId() {
        long firstItem = -1;
        Cursor cursor = currentCursor();
        if (cursor != null) {
            synchronized (cursor) {
                if (cursor.moveToFirst()) {
                    firstItem = cursor.getLong(0);
                }
            }
        }
        return firstItem;
    }

    /**
     * Resets the swipe layout of the item bound to the given id, if there is one.
     */
    public void resetSwipeItem(long itemId) {
        SwipeableMessageListItem item = mActiveItems.get(itemId);
        if (item != null) {
            item.layoutTexts();
        }
    }

    public ExpandableAnimationHandler getAnimationHandler() {
        // When no handler was set on this adapter, setParentAdapter must have been called first,
        // because the parent's handler is read without a null check.
        return (mAnimationHandler == null) ? mParentAdapter.mAnimationHandler : mAnimationHandler;
    }

    public void setAnimationHandler(ExpandableAnimationHandler handler) {
        mAnimationHandler = handler;
    }

    public void setSearchText(String text) {
        mSearchText = text;
    }

    void setParentAdapter(MessagesAdapter adapter) {
        mParentAdapter = adapter;
    }

    public void setShowAccountColor(boolean showAccountColor) {
        mShowAccountColor = showAccountColor;
    }

    public boolean isSelectAll() {
        return mSelectAll;
    }

    public void clearSwipeStates() {
        closeOtherSwipeItems(null);
    }

    protected Bundle createStateBundle() {
        Bundle out = new Bundle();
        saveCheckedState(out);
        return out;
    }

    public void notifyFlagChanged(MessageListItem item, boolean flagChanged, Flag.Status newStatus) {
        if (mCallback != null) {
            mCallback.onFlagChanged(item, flagChanged, newStatus);
        }
    }

    public void setCanMarkRead(boolean canMarkRead) {
        mCanMarkRead = canMarkRead;
    }

    public void setCanMove(boolean canMove) {
        mCanMove = canMove;
    }

    public void setExcludeId(long id) {
        mExcludeId = id;
    }

    public void setSelectAll(boolean selectAll) {
        mSelectAll = selectAll;
    }

    public void setCanSchedule(boolean canSchedule) {
        mCanSchedule = canSchedule;
    }

    /**
     * Compares the row count with the number of checked ids, so checked ids that are no longer in
     * the cursor can make this wrong until pruneCheckedState runs.
     */
    public boolean isAllChecked() {
        return getMessageCount() == mCheckedSet.size();
    }

    public boolean isExcluded(long id) {
        // With no exclude id set (-1), nothing is excluded. Otherwise every id except the exclude
        // id itself counts as excluded.
        return mExcludeId != -1 && mExcludeId != id;
    }

    public boolean hasUnreadCheckedItems() {
        // On the first null read state, pruneCheckedState fills in or drops the unknown entries,
        // and the scan restarts on the updated map. Returning right after the prune avoids
        // iterating a map that retainAll may have changed.
        for (Boolean readState : mCheckedItems.values()) {
            if (readState == null) {
                pruneCheckedState();
                return hasUnreadCheckedItems();
            } else if (!readState) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reuses the base loader's paged load (searching is passed as true). It replaces the query
     * set-up and wraps results in a SearchResultsCursor.
     */
    private static class SearchCursorLoader extends MessagesCursorLoader {

        private Mailbox mSearchedMailbox = null;
        private final MessageListContext mListContext;

        public SearchCursorLoader(Context context, MessageListContext listContext, int limit) {
            super(context, listContext, true, limit);
            Preconditions.checkArgument(listContext.isSearch());
            mListContext = listContext;
        }

        private SortType getSortType(long mailboxId) {
            SortType type = SortType.SORT_BY_DATE;
            return FilterUtilities.isScheduledFilter(mailboxId) ? SortType.SORT_BY_SCHEDULE : type;
        }

        @Override
        public boolean loadWithoutThrottle() {
            // Search results are loaded without throttling.
            return true;
        }

        @Override
        protected void prepareQuery() {
            // The search filter type is appended as the last path segment of the search URI.
            setUri(Uri.parse(SearchContent.SEARCH_URI.toString() + "/"
                    + mListContext.getSearchParams().filterType));
            SearchParams params = mListContext.getSearchParams();
            long searchMailboxId = mListContext.getMailboxId();
            long mailboxId = params.mailboxId;
            // On a new search, the context is updated with the result mailbox for the searched
            // mailbox. Clearing newSearch at the end of the method means later reloads keep the
            // existing results.
            if (mListContext.newSearch) {
                mListContext.searchMailboxId = SearchContent.getSearchMailboxId(getContext(), mailboxId);
            }
            if (mListContext.newSearch && searchMailboxId > -1L) {
                // A new search starts from an empty result mailbox named after the query
                ContentResolver resolver = getContext().getContentResolver();
                resolver.delete(EmailContent.Message.CONTENT_URI, "mailboxKey=" + searchMailboxId, null);
                ContentValues values = new ContentValues();
                values.put("displayName", params.query);
                resolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, searchMailboxId), values,
                        null, null);
            }
            // The searched mailbox is loaded once per loader and reused on every reload.
            if (mailboxId > 0L && mSearchedMailbox == null) {
                mSearchedMailbox = Mailbox.loadMailbox(getContext(), mailboxId);
            }
            long accountId = mListContext.accountId;
            String filterArg = FilterUtilities.getFilterSelectionArg(getContext(), mailboxId, accountId);
            // Selection arguments are positional: query, searched mailbox id, result mailbox id,
            // account id, filter argument.
            setSelectionArgs(new String[] {params.query, String.valueOf(mailboxId),
                    String.valueOf(searchMailboxId), String.valueOf(accountId), filterArg});
            setProjection(messageProjection);
            mListContext.newSearch = false;
            // Scheduled filters sort by schedule; every other search sorts by date.
            sortType = getSortType(mailboxId);
        }

        @Override
        protected Cursor wrapCursor(Cursor cursor, boolean isComplete,
                Account account, Mailbox mailbox,
                boolean hasAccount,
                boolean isExchangeAccount, int accountCount,
                boolean isMailboxFlagged,
                boolean isMailboxDefault,
                boolean hasPendingAttachments) {
            // The searched mailbox travels with the results. isMailboxDefault and
            // hasPendingAttachments are not passed on.
            return new SearchResultsCursor(cursor, isComplete, account, mailbox, hasAccount,
                    isExchangeAccount, accountCount, isMailboxFlagged, mSearchedMailbox, sortType);
        }
    }

    /**
     * Result rows plus the account and mailbox state that decorateCursor found, so the list can
     * read both from a single object.
     */
    public static class MessagesCursor extends CursorWrapper {


        /** The whole list is loaded, not only its first rows. */
        public final boolean isFullList;
        public final Account account;
        public final Mailbox mailbox;
        /** The mailbox and its account were found, or the mailbox is a virtual one. */
        public final boolean loadingComplete;
        /** An Exchange account: the server holds more than the synced window. */
        public final boolean isExchangeAccount;
        /** The number of accounts shown in the combined view. */
        public final int accountCount;
        /**
         * Filled from decorateCursor's isMailboxFlagged value.
         */
        public final boolean isRefreshable;
        /**
         * Whether decorateCursor found this to be the account's default mailbox.
         */
        public final boolean isDefaultMailbox;
        /** The outbox holds unsent messages with attachments. */
        public final boolean hasResendPending;
        /**
         * The sort that prepareQuery chose for this load.
         */
        public final SortType sortType;

        private MessagesCursor(Cursor inner, boolean isFullList, Account account,
                Mailbox mailbox, boolean loadingComplete, boolean isExchangeAccount,
                int accountCount, boolean isRefreshable, boolean isDefaultMailbox,
                boolean hasResendPending, SortType sortType) {
            super(inner);
            this.isFullList = isFullList;
            this.account = account;
            this.mailbox = mailbox;
            this.loadingComplete = loadingComplete;
            this.isExchangeAccount = isExchangeAccount;
            this.accountCount = accountCount;
            this.isRefreshable = isRefreshable;
            this.isDefaultMailbox = isDefaultMailbox;
            this.hasResendPending = hasResendPending;
            this.sortType = sortType;
        }
    }

    public static class SearchResultsCursor extends MessagesCursor {

        private final Mailbox mSearchedMailbox;
        private SearchResultsCursor(Cursor messages, boolean isComplete,
               Account account, Mailbox mailbox,
               boolean hasAccount,
               boolean isExchangeAccount, int accountCount,
               boolean isMailboxFlagged, Mailbox searchedMailbox,
               SortType sortType) {
            // Search results always report isDefaultMailbox as false and hasResendPending as true.
            super(messages, isComplete, account, mailbox, hasAccount,
                   isExchangeAccount, accountCount,
                   isMailboxFlagged, false, true, sortType);
            mSearchedMailbox = searchedMailbox;
        }

        /**
         * Returns the mailbox that was searched, which differs from the inherited mailbox field.
         */
        public Mailbox getMailbox() {
            return mSearchedMailbox;
        }
    }


    /**
     * Loads a mailbox's messages on a background thread, then decorates them with mailbox and
     * account state. mHasMore and mIsLoading are updated on each load.
     */
    static class MessagesCursorLoader extends ThrottlingCursorLoader {

        protected final long mMailboxId;
        private final long mAccountId;
        protected SortType sortType;

        private final boolean mSearching;
        /**
         * Row limit used for paging and for deciding hasMoreResults.
         */
        private int mLimit;
        private boolean mIsLoading;
        private boolean mHasMore;


        public MessagesCursorLoader(Context context, MessageListContext listContext,
                boolean searching, int limit) {
            super(context);
            mAccountId = listContext.accountId;
            mMailboxId = listContext.getMailboxId();
            mSearching = searching;
            mLimit = limit;
            mHasMore = false;
        }

        /**
         * Reuses the selection that prepareQuery set, so it must run after that call, as
         * decorateCursor does within loadCursor. LIMIT 1 is appended to the selection because one
         * row is enough. Any exception is treated as no such messages, and the cursor is closed in
         * every case.
         */
        private boolean hasUnsentAttachments(long mailboxId) {
            Cursor cursor = null;
            try {
                String filter = getSelection()
                        + " AND sendStatus != 0 AND flagAttachment == 1 LIMIT 1";

                    cursor = getContext()
                        .getContentResolver()
                        .query(EmailContent.Message.CONTENT_URI, EmailContent.ID_PROJECTION, filter, null,
                                null);
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } catch (Exception e) {
                // Intentionally do nothing.
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }

        public boolean loadWithoutThrottle() {
            return false;
        }

        public boolean isLoading() {
            return mIsLoading;
        }

        /** Loads the whole list in pages rather than its first rows. */
        public boolean isFullList() {
            // Reports the flag that was passed as searching, which createLoader fills with
            // expandableLayout for ordinary lists.
            return mSearching;
        }

        public boolean isSearch() {
            return this instanceof SearchCursorLoader;
        }

        protected void prepareQuery() {
            // Thread sorting switches the URI, projection and selection to the thread query. Every
            // other sort uses the flat message table.
            sortType = MailListSortUtility.getSortType(getContext(), mMailboxId, mAccountId);
            String[] selectionArgs = null;

            if (sortType == SortType.SORT_BY_THREAD) {
                setUri(ThreadQuery.threadUri);
                setProjection(threadMessageProjection);
                Pair<String, String[]> filterSelection = ThreadQuery.getThreadSelection(getContext(),
                        mMailboxId);
                setSelection(filterSelection.first);
                selectionArgs = filterSelection.second;
            } else {
                setUri(EmailContent.Message.CONTENT_URI);
                setProjection(messageProjection);

                // Only filter mailboxes need selection arguments. For all others they stay null.
                if (FilterUtilities.isFilter(mMailboxId)) {
                    selectionArgs = EmailContent.Message.getFilterSelectionArgs(getContext(),
                            mAccountId, mMailboxId);
                }

                String selection = EmailContent.Message.getMailboxSelection(getContext(), mMailboxId);
                setSelection(selection);
            }

            // Always set, so arguments from an earlier load never stick to a query that takes
            // none.
            setSelectionArgs(selectionArgs);
        }


        public boolean hasMoreResults() {
            return mHasMore;
        }

        protected Cursor decorateCursor(Cursor cursor, boolean isComplete) {
            Context context = getContext();
            boolean accountExists = false;
            boolean isExchangeAccount = false;
            boolean isMailboxFlagged = false;
            boolean isMailboxDefault = false;
            boolean showDraft = false;
            Account acct = null;
            Mailbox mbox = null;

            // Negative ids are treated as virtual mailboxes: the account counts as found, no
            // mailbox or account is loaded, and showDraft is set only for the id -6.
            if (mMailboxId < 0) {
                // Virtual mailboxes have negative ids and no row of their own.
                showDraft = mMailboxId == -6L;

                accountExists = true;
                isExchangeAccount = false;
            } else {
                mbox = Mailbox.loadMailbox(context, mMailboxId);
                if (mbox != null) {
                    // For a stored mailbox, showDraft is set when its type is 4. The account is
                    // loaded from the mailbox's accountKey.
                    showDraft = (mbox.type == 4);
                    // Derive the account from the mailbox we fetched.
                    acct = Account.loadAccount(context, mbox.accountKey);
                    if (acct != null) {
                        accountExists = true;
                        isExchangeAccount = AccountUtilities.isExchangeAccount(acct, context);

                        isMailboxFlagged = Mailbox.isFlaggedMailbox(context,
                                mMailboxId);

                        isMailboxDefault = Mailbox.isDefaultMailbox(context, mMailboxId, acct);
                    } else {
                        // A mailbox whose account cannot be loaded is dropped, so the wrapper gets
                        // neither and loadingComplete stays false.
                        mbox = null;
                    }
                }
            }

            // Example: with a limit of 100, a cursor of 501 rows sets mHasMore, while 50 rows of a
            // complete load clear it. Below the limit, an incomplete load still counts as having
            // more.
            if (cursor.getCount() < mLimit) {
                mHasMore = !isComplete;
            } else {
                mHasMore = true;
            }

            String accountSelection = "flags & 1073741824 == 0 ";

            // Counts the accounts whose flags lack that bit, for the combined-view account count.
            int accountCount = EmailContent.count(context,
                    Account.CONTENT_URI, accountSelection, null);

            // The unsent-attachment query runs only when showDraft is set.
            boolean hasPendingAttachments = showDraft && hasUnsentAttachments(mMailboxId);

            Cursor messages = wrapCursor(cursor, isComplete, acct, mbox, accountExists,
                    isExchangeAccount, accountCount, isMailboxFlagged,
                    isMailboxDefault, hasPendingAttachments);

            return messages;
        }

        /**
         * Wraps the loaded cursor together with its account and mailbox state.
         */
        protected Cursor wrapCursor(Cursor cursor, boolean isComplete,
                Account account, Mailbox mailbox,
                boolean hasAccount,
                boolean isExchangeAccount, int accountCount,
                boolean isMailboxFlagged,
                boolean isMailboxDefault,
                boolean hasPendingAttachments) {
            // Thread results are wrapped in a ThreadCursor under the cursor's lock before the
            // state wrapper is added.
            if (sortType == SortType.SORT_BY_THREAD) {
                Cursor threadCursor;
                synchronized (cursor) {
                    threadCursor = new ThreadCursor(cursor);
                }
                return new MessagesCursor(threadCursor, isComplete, account, mailbox,
                        hasAccount, isExchangeAccount, accountCount,
                        isMailboxFlagged, isMailboxDefault,
                        hasPendingAttachments, sortType);

            }
            return new MessagesCursor(cursor, isComplete, account, mailbox,
                    hasAccount, isExchangeAccount, accountCount,
                    isMailboxFlagged, isMailboxDefault,
                    hasPendingAttachments, sortType);

        }

        @Override
        public Cursor loadInBackground() {
            return loadCursor();
        }

        /**
         * mIsLoading is true only while this method runs, so isLoading reports an active load.
         */
        public Cursor loadCursor() {
            mIsLoading = true;
            prepareQuery();
            String sortKey = MailListSortUtility.getSortOrderClause(sortType);

            Cursor messages = null;
            boolean isComplete;
            if (!mSearching) {
                // The non-paged path asks for 501 rows. Getting fewer means the whole list fit,
                // which is reported as complete.
                setSortOrder(String.format("%s LIMIT 501", sortKey));
                messages = super.loadInBackground();
                isComplete = messages.getCount() < 501;
                messages = decorateCursor(messages, isComplete);
            } else {
                // Load the results in pages, up to the limit
                ArrayList<Cursor> pages = new ArrayList<Cursor>();
                final int pageMax = 1500;
                int pageSize = pageMax;
                int offset = 0;
                boolean finished = false;
                while (!finished) {
                    // Example: with a limit of 2000, the first page asks for 1500 rows from offset
                    // 0. If all 1500 come back, the next page asks for the remaining 500 from
                    // offset 1500 and is the last. A page shorter than 1500 also ends the loop.
                    if (mLimit - offset <= pageMax) {
                        pageSize = mLimit - offset;
                        finished = true;
                    }
                    setSortOrder(String.format("%s LIMIT %s OFFSET %s", sortKey, pageSize, offset));
                    Cursor page = super.loadInBackground();
                    pages.add(page);
                    if (page.getCount() < pageMax) {
                        finished = true;
                    } else {
                        offset += pageMax;
                    }
                }
                // Several pages are joined with a MergeCursor; a single page is used as it is.
                // Both cases are marked complete.
                if (pages.size() > 1) {
                    isComplete = true;
                    Cursor[] allMessages = new Cursor[pages.size()];
                    pages.toArray(allMessages);
                    messages = new MergeCursor(allMessages);
                    messages = decorateCursor(messages, isComplete);
                } else {
                    messages = pages.get(0);
                    isComplete = true;
                    messages = decorateCursor(messages, isComplete);
               }
            }
            mIsLoading = false;
            return messages;
        }
    }

}
