/*
 * Wraps one MessagesAdapter and passes each of the calls below to it, so the cursor, the rows and
 * their ids, view creation and binding, and the checked, active-position and swipe state all live
 * in the wrapped adapter. setMessagesAdapter can swap the wrapped adapter at run time and moves
 * the observer link with it. List views attached to this decorator therefore keep getting change
 * notices from whichever adapter is current. A subclass can override single forwarders and leave
 * the rest delegated.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A MessagesAdapter that hands the cursor, the rows and the checked and swipe state to the
 * adapter it wraps, so subclasses can change positions or add rows around it. Changes of the
 * wrapped adapter are passed on to this adapter's observers.
 */
public class MessagesAdapterDecorator extends MessagesAdapter {

    /**
     * Set by setMessagesAdapter from the constructor; every forwarder below dereferences it, so it
     * must not be set to null.
     */
    protected MessagesAdapter mAdapter;

    /**
     * Passes the wrapped adapter's notifications on to this adapter's own observers. It is kept in
     * a field so the same instance can be unregistered when the wrapped adapter is replaced.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Calls this decorator's notifyDataSetChanged, so a list attached here redraws when
            // the inner adapter's data changes.
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * The wrapped adapter is fixed at construction; a null adapter fails in setMessagesAdapter at
     * the setParentAdapter call.
     */
    public MessagesAdapterDecorator(Context context, Callback callback, MessagesAdapter adapter) {
        super(context, callback);
        setMessagesAdapter(adapter);
    }

    /** Wraps the given adapter from now on, e.g. one for another sort; the old one is let go. */
    public void setMessagesAdapter(MessagesAdapter adapter) {
        // Skipped on the first call from the constructor, where nothing is wrapped yet; otherwise
        // the old adapter stops feeding this decorator's observers.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // Links the new adapter to this decorator through setParentAdapter, then subscribes
        // mObserver so its later changes reach this decorator's observers.
        adapter.setParentAdapter(this);
        adapter.registerDataSetObserver(mObserver);
    }

    /**
     * Cursor access passes straight through, so the wrapped adapter stays the only holder of the
     * cursor; swapCursor hands back whatever the wrapped adapter returns.
     */
    @Override public Cursor getCursor() { return mAdapter.getCursor(); }
    @Override public Cursor swapCursor(Cursor cursor) { return mAdapter.swapCursor(cursor); }
    /**
     * Counts, items, ids and view types come from the wrapped adapter unchanged. A subclass that
     * inserts or hides rows has to override these together to keep positions consistent.
     */
    @Override public int getCount() { return mAdapter.getCount(); }
    @Override public Object getItem(int position) { return mAdapter.getItem(position); }
    @Override public long getItemId(int position) { return mAdapter.getItemId(position); }
    @Override public boolean hasStableIds() { return mAdapter.hasStableIds(); }
    @Override public boolean isEnabled(int position) { return mAdapter.isEnabled(position); }
    @Override public int getItemViewType(int position) { return mAdapter.getItemViewType(position); }
    @Override public int getViewTypeCount() { return mAdapter.getViewTypeCount(); }

    /**
     * Forwarded whole, so the wrapped adapter's own getView decides how convertView is reused,
     * working from its own cursor position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mAdapter.getView(position, convertView, parent);
    }

    /**
     * Forwarded for callers that call newView or bindView on this decorator directly; the cursor
     * passed in is used as given.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mAdapter.newView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        mAdapter.bindView(view, context, cursor);
    }

    @Override public boolean matchesSearch(String searchText) { return mAdapter.matchesSearch(searchText); }
    /**
     * Checked state is saved into and restored from the wrapped adapter; this class copies nothing
     * across when setMessagesAdapter swaps in another adapter.
     */
    @Override public void saveCheckedState(Bundle outState) { mAdapter.saveCheckedState(outState); }
    @Override public void restoreCheckedState(Bundle savedState) { mAdapter.restoreCheckedState(savedState); }
    @Override public boolean isSelectable(int position, long itemId) { return mAdapter.isSelectable(position, itemId); }
    @Override public boolean isMessageChecked(long messageId) { return mAdapter.isMessageChecked(messageId); }
    @Override public boolean isItemChecked(MessageListItem item) { return mAdapter.isItemChecked(item); }
    @Override public boolean areAllChecked(Collection<Long> ids) { return mAdapter.areAllChecked(ids); }
    /**
     * The protected hook is forwarded too, so the wrapped adapter's checked-state logic and
     * callers going through the decorator map a position to the same message ids.
     */
    @Override protected long[] getItemIdsAtPosition(int position) { return mAdapter.getItemIdsAtPosition(position); }
    @Override public Set<Long> getCheckedSet() { return mAdapter.getCheckedSet(); }
    @Override public Set<Long> getCheckedMessageIds() { return mAdapter.getCheckedMessageIds(); }
    @Override public void clearChecked() { mAdapter.clearChecked(); }
    @Override public void refreshCheckedState() { mAdapter.refreshCheckedState(); }
    @Override public void pruneCheckedState() { mAdapter.pruneCheckedState(); }
    @Override public void toggleChecked(MessageListItem item) { mAdapter.toggleChecked(item); }
    @Override public int getActivePosition() { return mAdapter.getActivePosition(); }
    @Override public void setActivePosition(int position) { mAdapter.setActivePosition(position); }
    @Override public void onPositionSelected(int position) { mAdapter.onPositionSelected(position); }
    @Override public void onScrollPosition(int position) { mAdapter.onScrollPosition(position); }
    @Override public void onItemBound(MessageListItem item) { mAdapter.onItemBound(item); }
    @Override public boolean hasCheckedSchedule() { return mAdapter.hasCheckedSchedule(); }
    @Override public Cursor currentCursor() { return mAdapter.currentCursor(); }
    @Override public int getMessageCount() { return mAdapter.getMessageCount(); }
    @Override public long getFirstItemId() { return mAdapter.getFirstItemId(); }
    /**
     * Swipe state also lives in the wrapped adapter.
     */
    @Override public void resetSwipeItem(long itemId) { mAdapter.resetSwipeItem(itemId); }
    @Override public void setSearchText(String text) { mAdapter.setSearchText(text); }
    @Override public void setShowAccountColor(boolean showAccountColor) { mAdapter.setShowAccountColor(showAccountColor); }
    @Override public boolean isSelectAll() { return mAdapter.isSelectAll(); }
    @Override public void clearSwipeStates() { mAdapter.clearSwipeStates(); }
    @Override public void setCanMarkRead(boolean canMarkRead) { mAdapter.setCanMarkRead(canMarkRead); }
    @Override public void setCanMove(boolean canMove) { mAdapter.setCanMove(canMove); }
    @Override public void setExcludeId(long id) { mAdapter.setExcludeId(id); }
    @Override public void setSelectAll(boolean selectAll) { mAdapter.setSelectAll(selectAll); }
    @Override public void setCanSchedule(boolean canSchedule) { mAdapter.setCanSchedule(canSchedule); }
    @Override public boolean isAllChecked() { return mAdapter.isAllChecked(); }
    @Override public boolean isExcluded(long id) { return mAdapter.isExcluded(id); }
    @Override public boolean hasUnreadCheckedItems() { return mAdapter.hasUnreadCheckedItems(); }

    /**
     * Batch read/unread updates go to the adapter that holds the checked set.
     */
    @Override
    public void updateCheckedItems(Map<Long, Boolean> updates, boolean isReadOperation) {
        mAdapter.updateCheckedItems(updates, isReadOperation);
    }

    /**
     * Flag changes for a bound item are handled by the wrapped adapter, the one whose getView
     * bound it.
     */
    @Override
    public void notifyFlagChanged(MessageListItem item, boolean flagChanged, Flag.Status newStatus) {
        mAdapter.notifyFlagChanged(item, flagChanged, newStatus);
    }
}
