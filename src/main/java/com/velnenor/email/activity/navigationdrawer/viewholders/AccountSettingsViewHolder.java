package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.NavigationDrawerUtil;

public class AccountSettingsViewHolder extends AbstractViewHolder {
    private Context context;
    private ImageView iconView;
    private TextView displayNameView;

    public AccountSettingsViewHolder(RecyclerViewCursorAdapter adapter, View v) {
        super(adapter, v);

        iconView = v.findViewById(R.id.drawer_settings_icon);
        displayNameView = v.findViewById(R.id.drawer_settings_display_name);
        // The context comes from the inflated view, so icons resolve against that view's theme.
        context = iconView.getContext();
    }

    @Override
    public void bindAccountSettings(Cursor cursor) {
        FolderProperties folderProperties = FolderProperties.getInstance();
        // The icon is chosen from both the row id and the mailbox type column, so setting rows
        // with type -1 are told apart by their id.
        Drawable icon = folderProperties.getIcon(
                context, NavigationDrawerUtil.getRowId(cursor),
                NavigationDrawerUtil.getMailboxType(cursor));
        iconView.setImageDrawable(icon);
        displayNameView.setText(NavigationDrawerUtil.getDisplayName(cursor));
    }
}
