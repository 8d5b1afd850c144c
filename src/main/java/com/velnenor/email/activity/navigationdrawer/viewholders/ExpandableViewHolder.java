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
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.email.utils.NavigationDrawerUtil;

/**
 * Drawer row with an item icon, a name and an expand or collapse arrow. The flag passed to
 * bindExpandable picks the accent or the plain look.
 */
public class ExpandableViewHolder extends AbstractViewHolder {
    private boolean expanded = false;

    private Context context;
    private ImageView expandIcon;
    private ImageView itemIcon;
    private TextView displayNameView;

    private Drawable accentDrawable;
    private Drawable expandDrawable;
    private Drawable collapseDrawable;

    public ExpandableViewHolder(RecyclerViewCursorAdapter adapter, View v) {
        super(adapter, v);

        expandIcon = v.findViewById(R.id.drawer_expand_icon);
        itemIcon = v.findViewById(R.id.drawer_expand_item_icon);
        displayNameView = v.findViewById(R.id.drawer_expand_item_display_name);
        // Both the arrow and the whole row send clicks to this holder.
        expandIcon.setOnClickListener(this);
        v.setOnClickListener(this);
        context = expandIcon.getContext();

        // The three arrow drawables are loaded once per holder and reused on every bind.
        collapseDrawable = context.getDrawable(R.drawable.icn_email_collapse_black);
        expandDrawable = context.getDrawable(R.drawable.icn_email_expand);
        accentDrawable = context.getDrawable(R.drawable.icn_email_collapse_accent);
    }

    @Override
    public void bindExpandable(Cursor cursor, boolean selected) {
        long rowId = NavigationDrawerUtil.getRowId(cursor);
        FolderProperties folderProperties = FolderProperties.getInstance();
        Drawable drawable;

        displayNameView.setText(NavigationDrawerUtil.getDisplayName(cursor));

        // Both branches set the icon, text colour and arrow, so a recycled holder keeps no look
        // from its previous row.
        if (selected) {
            drawable = folderProperties.getAccentIcon(
                    context, NavigationDrawerUtil.getRowId(cursor),
                    NavigationDrawerUtil.getMailboxType(cursor));
            displayNameView.setTextColor(
                    EmailThemes.getThemeColor(context,
                            EmailThemes.ThemeResource.COLOR_ACCENT));
            expandIcon.setImageDrawable(accentDrawable);
        } else {
            drawable = folderProperties.getIcon(context, rowId,
                    NavigationDrawerUtil.getMailboxType(cursor));
            displayNameView.setTextColor(
                    EmailThemes.getThemeColor(context,
                            EmailThemes.ThemeResource.COLOR_TEXT_PRIMARY));
            expandIcon.setImageDrawable(expandDrawable);
        }
        itemIcon.setImageDrawable(drawable);
        // expanded always mirrors the last flag passed in. It is not toggled here.
        expanded = selected;
    }
}
