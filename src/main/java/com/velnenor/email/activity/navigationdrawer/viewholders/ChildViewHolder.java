package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.NavigationDrawerUtil;

/**
 * Binds one drawer row that has only a display name.
 */
public class ChildViewHolder extends AbstractViewHolder {
    private TextView displayNameView;

    public ChildViewHolder(RecyclerViewCursorAdapter adapter, View v) {
        super(adapter, v);

        displayNameView = v.findViewById(R.id.drawer_child_item_display_name);
    }

    @Override
    void bindChild(Cursor cursor, boolean checked, int accentColor) {
        displayNameView.setText(NavigationDrawerUtil.getDisplayName(cursor));

        // Only checked rows are given the accent colour.
        if (checked) {
            displayNameView.setTextColor(accentColor);
        }
    }
}
