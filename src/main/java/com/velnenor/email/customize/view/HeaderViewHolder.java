/*
 * Shows a section header's title, read from the row's folder name, in one TextView.
 */
package com.velnenor.email.customize.view;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

public class HeaderViewHolder extends AbstractViewHolder {
    private final TextView titleView;

    public HeaderViewHolder(final RecyclerViewCursorAdapter adapter, View itemView) {
        super(adapter, itemView);
        titleView = (TextView) itemView.findViewById(R.id.display_name);
    }

    @Override
    public void bindHeader(Cursor cursor) {
        String title = FolderListUtil.getFolderName(cursor);
        titleView.setText(title);
    }

    /**
     * Header clicks set NONE, so whoever reads getClickedView sees neither a switch nor an expand
     * action.
     */
    @Override
    public void onClick(View v) {
        clickedView = ClickedView.NONE;
        super.onClick(v);
    }
}
