package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.email.activity.EmptyTrashDialogFragment;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.email.utils.NavigationDrawerUtil;

/**
 * Contains all views which shows a mailbox item (e.g
 * Inbox) inside the drawer.
 */
public class MailboxViewHolder extends AbstractViewHolder {

    private TextView unreadCount;

    private ImageView icon;

    private TextView displayName;

    private Context context;

    /**
     * Constructor will set all the views in the layout file.
     *
     * @param view the item view
     * @param adapter by which this object holder is bound to
     */
    public MailboxViewHolder(RecyclerViewCursorAdapter adapter, View view) {
        super(adapter, view);
        // The context is taken from this view below, so the layout must contain
        // drawer_folder_unread_count.
        unreadCount = (TextView) view.findViewById(R.id.drawer_folder_unread_count);
        icon = (ImageView) view.findViewById(R.id.drawer_folder_icon);
        displayName = (TextView) view.findViewById(R.id.drawer_folder_display_name);

        // Assumes that all views has the same context.
        context = unreadCount.getContext();
    }

    /**
     * Binds the mailbox item.
     *
     * @param cursor with access to the row item
     * @param isSelected true if the row item is the one selected by the user
     * @param color to color itself
     */
    @Override
    public void bindMailbox(Cursor cursor, boolean isSelected, int color) {
        // For drafts this count is never shown; it only decides whether the warning mark appears.
        int unreadCountRes = NavigationDrawerUtil.getMessageCount(cursor);
        long rowId = NavigationDrawerUtil.getRowId(cursor);
        long accountId = NavigationDrawerUtil.getAccountId(cursor);
        int type = NavigationDrawerUtil.getMailboxType(cursor);

        // Item text
        displayName.setText(NavigationDrawerUtil.getDisplayName(cursor));

        // Count text
        unreadCount.setText("");
        // A count of zero or less leaves the blank text set above.
        if (unreadCountRes > 0) {
            if (NavigationDrawerUtil.isDraftsMailbox(cursor)) {
                // Drafts show no number: a red "!" when shouldShowWarning agrees, otherwise blank.
                if (!EmptyTrashDialogFragment.shouldShowWarning(context, accountId, unreadCountRes)) {
                    unreadCount.setText("");
                } else {
                    unreadCount.setText("!");
                    unreadCount.setTextColor(Color.RED);
                }
            } else {
                unreadCount.setText(context.getResources()
                        .getString(R.string.email_header_number_of_items_container,
                                unreadCountRes));
                // && binds tighter than ||, so combined mailboxes always take the accent color,
                // while an inbox needs rowId above -1; an inbox with rowId -1 gets the primary
                // text color.
                if (rowId > -1 && NavigationDrawerUtil.isInboxMailbox(cursor)
                        || NavigationDrawerUtil.isCombinedAccount(cursor)) {
                    unreadCount.setTextColor(color);
                } else {
                    unreadCount.setTextColor(EmailThemes.getThemeColor(context,
                            EmailThemes.ThemeResource.COLOR_TEXT_PRIMARY));
                }
            }
        }

        // Icon and colors
        Drawable icondrawble;
        // This runs after the count coloring so that selection overrides it; selected rows also
        // use the accent icon.
        if (isSelected) {
            unreadCount.setTextColor(color);
            displayName.setTextColor(color);
            icondrawble = FolderProperties.getInstance().
                    getAccentIcon(context, rowId, type);
        } else {
            icondrawble = FolderProperties.getInstance().
                    getIcon(context, rowId, type);
        }
        icon.setImageDrawable(icondrawble);
    }
}
