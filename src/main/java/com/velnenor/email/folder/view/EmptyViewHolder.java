package com.velnenor.email.folder.view;

import android.content.Context;
import android.view.View;

/**
 * ViewHolder with nothing.
 */
public class EmptyViewHolder extends FolderViewHolder {

    /**
     * Creates an empty ViewHolder.
     */
    public EmptyViewHolder(final Context context) {
        // No adapter is passed, and a bare View gives RecyclerView a non-null item view.
        super(null, new View(context));
    }
}
