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

/**
 * Contains all views which shows a pending account item
 * inside the drawer.
 */
public class PendingAccountViewHolder extends AbstractViewHolder {

    private ImageView icon;

    private TextView displayName;

    private TextView email;

    private Context context;

    /**
     * Constructor will set all the views in the layout file.
     *
     * @param view the item view
     * @param adapter by which this object holder is bound to
     */
    public PendingAccountViewHolder(RecyclerViewCursorAdapter adapter, View view) {
        super(adapter, view);

        icon = (ImageView) view.findViewById(R.id.drawer_pending_account_icon);
        displayName = (TextView) view.findViewById(R.id.drawer_pending_account_display_name);
        email = (TextView) view.findViewById(R.id.drawer_pending_account_email);
        // The context is read from icon, so the layout must provide drawer_pending_account_icon or
        // the constructor throws a NullPointerException.
        context = icon.getContext();
    }

    /**
     * Binds the pending account item.
     *
     * @param cursor with access to the row item
     */
    @Override
    public void bindPendingAccount(Cursor cursor) {
        // No selection state or color is passed in, so pending rows always use the plain icon and
        // never change text color.
        Drawable icondrawble = FolderProperties.getInstance().
                getIcon(context, NavigationDrawerUtil.getRowId(cursor),
                        NavigationDrawerUtil.getMailboxType(cursor));
        icon.setImageDrawable(icondrawble);
        displayName.setText(NavigationDrawerUtil.getDisplayName(cursor));
        // The second line shows the email address from the same cursor row.
        email.setText(NavigationDrawerUtil.getEmailAddress(cursor));
    }
}
