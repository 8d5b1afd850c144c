/*
 * Binds section-header rows of the folder list. The base bindData sends header rows to bindCursor,
 * which shows the folder name read from the cursor in a TextView.
 */
package com.velnenor.email.folder.view;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

/**
 * ViewHolder for header rows.
 */
public class ViewHolderHeader extends FolderViewHolder {
    private final TextView displayName;

    /**
     * Creates a new ViewHolder.
     */
    public ViewHolderHeader(final RecyclerViewCursorAdapter adapter, final View view) {
        super(adapter, view);

        displayName = (TextView) view.findViewById(R.id.display_name);
    }

    @Override
    public void bindCursor(final Cursor cursor) {
        // Reads the cursor's current row, so the caller must have moved the cursor to this
        // header's position first.
        displayName.setText(FolderListUtil.getFolderName(cursor));
    }

    @Override
    public void onClick(final View v) {
        // Header rows have no sub views to tell apart, so the click is recorded as NONE before the
        // inherited click handling runs.
        clickedView = ClickedView.NONE;
        super.onClick(v);
    }
}
