package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.ResourceHelper;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.NavigationDrawerUtil;

public class AccountViewHolder extends AbstractViewHolder {
    private Context context;
    private TextView unreadCountView;
    private ImageView colorView;
    private TextView displayNameView;
    private TextView emailView;

    public AccountViewHolder(RecyclerViewCursorAdapter adapter, View v) {
        super(adapter, v);

        unreadCountView = v.findViewById(R.id.drawer_account_unread_count);
        colorView = v.findViewById(R.id.drawer_account_color);
        displayNameView = v.findViewById(R.id.drawer_account_display_name);
        emailView = v.findViewById(R.id.drawer_account_email);
        context = unreadCountView.getContext();
    }

    @Override
    public void bindAccount(Cursor cursor, int accentColor) {
        // For account rows the loader stores the account's unread count in the messageCount
        // column.
        int unreadCount = NavigationDrawerUtil.getMessageCount(cursor);
        long accountId = NavigationDrawerUtil.getAccountId(cursor);
        // With no unread messages the count view is not written to.
        if (unreadCount > 0) {
            unreadCountView.setText(context.getResources().getString(
                    R.string.email_header_number_of_items_container, unreadCount));
            unreadCountView.setTextColor(accentColor);
        }
        displayNameView.setText(NavigationDrawerUtil.getDisplayName(cursor));
        emailView.setText(NavigationDrawerUtil.getEmailAddress(cursor));

        final ResourceHelper resourceHelper = ResourceHelper.getInstance(context);
        // The colour is keyed by the accountId column. For account rows this equals the row id.
        Drawable color = new ColorDrawable(resourceHelper.getAccountColor(accountId, context));
        colorView.setImageDrawable(color);
    }
}
