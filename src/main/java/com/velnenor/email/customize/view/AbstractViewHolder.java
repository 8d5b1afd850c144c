package com.velnenor.email.customize.view;

import android.database.Cursor;
import android.view.View;

import com.velnenor.email.customize.CustomizeUtil;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

import java.util.HashSet;

/**
 * The base view holder. This class has a common method which manages the
 * clicked views.
 */
public abstract class AbstractViewHolder extends RecyclerViewCursorAdapter.ViewHolder {
    /**
     * Define which part of the view was clicked.
     */
    public enum ClickedView {
        NONE,
        SWITCH,
        EXPAND
    }

    /** indicates which part of the view was clicked */
    protected ClickedView clickedView = null;

    protected AbstractViewHolder(final RecyclerViewCursorAdapter adapter, View itemView) {
        super(adapter, itemView);
    }

    /**
     * Returns what was clicked.
     * @return - The part of the item that was clicked.
     */
    public ClickedView getClickedView() {
        // clickedView is null until the first click or reset. Callers get NONE instead of null.
        return (clickedView == null) ? ClickedView.NONE : clickedView;
    }

    /**
     * Binds the data with the view.
     * @param cursor The data.
     */
    protected void bindHeader(Cursor cursor) {
      // Default no body
    }

    /**
     * Binds the data with the view.
     * @param cursor The data.
     * @param expandedFolders The expanded folders.
     * @param expandable If the list item is expandable.
     * @param checked If the switch is checked or not.
     */
    protected void bindItem(Cursor cursor, HashSet<Long> expandedFolders, boolean expandable,
            boolean checked) {
        // Default no body
    }

    /**
     * Binds a filter row. Subclasses that show filter rows override this.
     */
    protected void bindFilter(Cursor cursor, boolean checked) {
        // Default no body
    }

    public void bind(Cursor cursor, HashSet<Long> expandedFolders, boolean expandable, boolean checked) {
        // The checks run in order: section header first, then filter folder. Any other row is
        // bound as a regular folder item.
        if (FolderListUtil.isSectionHeaderRow(cursor)) {
            bindHeader(cursor);
        } else if (CustomizeUtil.isFilterFolder(cursor)) {
            bindFilter(cursor, checked);
        } else {
            bindItem(cursor, expandedFolders, expandable, checked);
        }
    }

    /**
     * After this, getClickedView() returns NONE until the next click sets a value.
     */
    public void resetClickedView() {
        clickedView = ClickedView.NONE;
    }
}
