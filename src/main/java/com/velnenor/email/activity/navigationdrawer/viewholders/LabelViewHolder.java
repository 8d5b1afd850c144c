package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.NavigationDrawerUtil;

/**
 * Drawer row with static text that cannot be clicked.
 */
public class LabelViewHolder extends AbstractViewHolder {
    private TextView labelView;

    public LabelViewHolder(RecyclerViewCursorAdapter adapter, View v) {
        super(adapter, v);

        // Disabled and without a click listener, so taps on the label do nothing.
        v.setEnabled(false);
        v.setOnClickListener(null);
        labelView = v.findViewById(R.id.drawer_label_text);
    }

    @Override
    public void bindLabel(Cursor cursor) {
        labelView.setText(NavigationDrawerUtil.getDisplayName(cursor));
    }
}
