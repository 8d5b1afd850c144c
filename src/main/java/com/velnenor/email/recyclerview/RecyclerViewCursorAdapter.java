package com.velnenor.email.recyclerview;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A RecyclerView.Adapter that supports showing a dataset backed by a cursor.
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerViewCursorAdapter.ViewHolder>
        extends RecyclerView.Adapter {

    /**
     * The cursor providing the data.
     */
    private Cursor cursor;

    /**
     * The column index for the IDs in the cursor.
     */
    private int idColumnIndex;

    /**
     * Cursor validity flag.
     */
    private boolean hasValidCursor;

    /**
     * ViewHolder click listener.
     */
    private OnItemClickListener itemClickListener;

    /**
     * View holder for implementing the adapter and handling item clicks smoothly.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * The adapter that create this view holder.
         */
        RecyclerViewCursorAdapter adapter;

        /**
         * Creates a new view holder.
         * @param adapter the adapter that created this view holder
         * @param v the view for this view holder
         */
        public ViewHolder(RecyclerViewCursorAdapter adapter, View v) {
            super(v);
            this.adapter = adapter;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapter != null) {
                adapter.dispatchItemClick(this, getAdapterPosition(), v.getId());
            }
        }

    }

    /**
     * Interface for click listener that receives cursor item click events.
     */
    public interface OnItemClickListener {
        /**
         * Called when an item in a list or grid has been clicked.
         * @param viewHolder the view holder for the clicked item, exposed for convenience
         * @param position the adapter position of the item
         * @param id the id of the item
         */
        void onItemClick(RecyclerView.ViewHolder viewHolder, int position, long id);
    }

    /**
     * Create a RecyclerViewCursorAdapter instance based on an existing cursor.
     * @param cursor the backing cursor to use
     */
    public RecyclerViewCursorAdapter(@Nullable Cursor cursor) {
        this.cursor = cursor;
        this.hasValidCursor = cursor != null;
        // Unlike swapCursorWithRange, a cursor without an "_id" column is accepted here and leaves
        // the index at -1.
        this.idColumnIndex = this.hasValidCursor ? this.cursor.getColumnIndex("_id") : -1;
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.
     * @param newCursor the new cursor to be used
     * @return the previously set cursor, or {@code null}
     */
    public Cursor swapCursor(Cursor newCursor) {
        return swapCursorWithRange(newCursor, false, -1, -1);
    }

    /**
     * With trackRange and a non-null new cursor, the old rows are reported removed and the new
     * rows inserted at start. A start of -1 means 0, and a count of -1 means the whole cursor's
     * count. Otherwise the whole data set is reported changed. The old cursor is returned, not
     * closed.
     */
    public Cursor swapCursorWithRange(Cursor newCursor, boolean trackRange, int start, int count) {
        // Swapping in the current cursor changes nothing and returns null, so a caller that closes
        // the returned cursor never closes the one still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;

        cursor = newCursor;
        hasValidCursor = newCursor != null;
        if (hasValidCursor) {
            idColumnIndex = newCursor.getColumnIndexOrThrow("_id");
        } else {
            idColumnIndex = -1;
        }

        if (trackRange && hasValidCursor) {
            if (start == -1) {
                start = 0;
            }
            if (oldCursor != null) {
                int removedCount = count;
                if (removedCount == -1) {
                    removedCount = oldCursor.getCount();
                }
                // Removal is reported before insertion. E.g. old cursor has 5 rows, new has 8,
                // count is -1: remove positions 0..4, then insert 8 at 0.
                notifyItemRangeRemoved(start, removedCount);
            }
            if (count == -1) {
                count = newCursor.getCount();
            }
            notifyItemRangeInserted(start, count);
        } else {
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    /**
     * Registers a callback to be invoked when an item in this adapter has been clicked.
     * @param listener the listener to be notified
     */
    public void setItemClickListener(@Nullable OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * @param position position in the list of items
     * @return the id for the item, or 0 if the cursor is invalid or not in the current data set
     */
    @Override
    public long getItemId(int position) {
        // moveToPosition fails for positions outside the cursor, which yields 0 instead of an
        // exception.
        if (hasValidCursor && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumnIndex);
        }
        return 0;
    }

    /**
     * Bind an existing view holder with the cursor in a given position.
     * @param holder the view holder to be bound
     * @param position position to be bound
     */
    public void bindItem(VH holder, int position) {
        if (!hasValidCursor) {
            throw new IllegalStateException("Cursor data is not valid");
        }
        // Binding with no cursor or an out-of-range position throws.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Bad cursor position: " + position);
        }
        bindCursorToHolder(holder, cursor);
    }

    /**
     * Implement to bind the cursor with the view holder.
     * @param holder the view holder to be bound
     * @param cursor the cursor used to bind the view holder
     */
    public abstract void bindCursorToHolder(VH holder, Cursor cursor);

    /**
     * Subclasses should invoke this method in their {@link ViewHolder} classes whenever the item
     * associated with the row is clicked.
     * @param viewHolder the view holder for the clicked item
     * @param position the position of the item
     * @param id the id of the item
     * @return true if there is a registered {@link OnItemClickListener} instance to receive this
     * event, false otherwise
     */
    public boolean dispatchItemClick(ViewHolder viewHolder, int position, long id) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(viewHolder, position, id);
            return true;
        }
        return false;
    }

    /**
     * @return the backing cursor
     */
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        // Without a cursor the list is empty.
        return (hasValidCursor && cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast: every holder must be created as a VH by the subclass.
        bindItem((VH) holder, position);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored and stable IDs are always on, so getItemId must return each
        // row's "_id" value.
        super.setHasStableIds(true);
    }
}
