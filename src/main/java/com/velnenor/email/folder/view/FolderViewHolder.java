package com.velnenor.email.folder.view;

import android.database.Cursor;
import android.view.View;

import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

import java.util.HashSet;

/**
 * Base ViewHolder for folder list rows.
 */
public abstract class FolderViewHolder extends RecyclerViewCursorAdapter.ViewHolder
        implements View.OnClickListener {

    /**
     * Helper enum to identify which sub view in the ViewHolder that was clicked.
     */
    public enum ClickedView {
        NONE,
        OPTIONS,
        ITEM,
        EXPAND
    }

    /**
     * Starts as null, but getClickedView maps null to NONE, so callers never see null.
     */
    protected ClickedView clickedView = null;

    /**
     * Constructor.
     */
    FolderViewHolder(final RecyclerViewCursorAdapter adapter, final View view) {
        super(adapter, view);
    }

    /**
     * Returns which sub view that was clicked, NONE if none.
     */
    public ClickedView getClickedView() {
        return clickedView == null ? ClickedView.NONE : clickedView;
    }

    /**
     * Hook for section header rows. It does nothing unless a subclass overrides it.
     */
    void bindCursor(final Cursor cursor) {
    }

    /**
     * Hook for folder rows. It does nothing unless a subclass overrides it.
     */
    void bindFolder(final Cursor cursor, final long currentAccountId,
            final HashSet<Long> expandedFolders) {
    }

    /**
     * Binds data to the ViewHolder.
     */
    public void bindData(final Cursor cursor, long currentAccountId,
            final HashSet<Long> expandedFolders) {
        // Each row binds through exactly one hook, chosen by whether the cursor row is a section
        // header.
        if (FolderListUtil.isSectionHeaderRow(cursor)) {
            bindCursor(cursor);
        } else {
            bindFolder(cursor, currentAccountId, expandedFolders);
        }
    }

    /**
     * Resets which sub view that was clicked.
     */
    public void resetClickedView() {
        clickedView = ClickedView.NONE;
    }
}
