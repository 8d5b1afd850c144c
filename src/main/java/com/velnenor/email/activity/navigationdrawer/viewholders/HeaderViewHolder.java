package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.NavigationDrawerUtil;
import com.velnenor.emailcommon.provider.Account;

/**
 * Top header row showing the account name and address, with an arrow that reflects the expanded
 * flag.
 */
public class HeaderViewHolder extends AbstractViewHolder {
    private boolean expanded = false;

    private TextView emailView;
    private TextView nameView;
    private ImageView expandIcon;

    private Drawable collapsedArrow;
    private Drawable expandedArrow;

    public HeaderViewHolder(RecyclerViewCursorAdapter adapter, View v) {
        super(adapter, v);

        nameView = v.findViewById(R.id.account_name);
        emailView = v.findViewById(R.id.account_email);
        expandIcon = v.findViewById(R.id.account_expand_icon);
        // Both the arrow and the whole header send clicks to this holder.
        expandIcon.setOnClickListener(this);
        v.setOnClickListener(this);

        Context context = emailView.getContext();
        collapsedArrow = context.getDrawable(R.drawable.ic_arrow_drop_down_white);
        expandedArrow = context.getDrawable(R.drawable.ic_arrow_drop_up_white);
    }

    @Override
    public void bindHeader(Cursor cursor, boolean selected) {
        nameView.setText(NavigationDrawerUtil.getDisplayName(cursor));
        emailView.setText(NavigationDrawerUtil.getEmailAddress(cursor));
        // The collapsed arrow is shown when this flag is false, and the expanded arrow when it is
        // true.
        expanded = selected;

        // Must be compared with the accountId that NavigationDrawerLoader writes for its account
        // count row.
        long accountId = NavigationDrawerUtil.getAccountId(cursor);

        // The account count row uses this id and shows no expand icon.
        if (accountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
            expandIcon.setVisibility(View.GONE);
        } else {
            expandIcon.setVisibility(View.VISIBLE);
            expandIcon.setImageDrawable(!expanded
                    ? collapsedArrow : expandedArrow);
        }
    }
}
