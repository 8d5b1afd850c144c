package com.velnenor.email.folder.view;

import android.view.View;

import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

/**
 * ViewHolder for divider rows.
 */
public class ViewHolderDivider extends FolderViewHolder {

    /**
     * Creates a new ViewHolder.
     */
    public ViewHolderDivider(final RecyclerViewCursorAdapter adapter,
            final View view) {
        // Adds no views or binding, so both bind hooks stay empty for divider rows.
        super(adapter, view);
    }
}
