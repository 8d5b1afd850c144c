package com.velnenor.email.folder.view;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

import java.util.HashSet;

/**
 * ViewHolder for folder rows.
 */
public class ViewHolderNormal extends FolderViewHolder {
    private final TextView nameView;
    private final TextView unreadCountView;
    private final ImageView iconView;
    private final ImageView expandIconView;
    private final ImageView optionsIconView;
    private String folderName;
    private long parentKey;
    private long mailboxId;
    private int mailboxType;
    private int childCount;
    private boolean dimmed;
    private boolean selected;
    private Context mContext;

    /**
     * Creates a new ViewHolder.
     */
    public ViewHolderNormal(final RecyclerViewCursorAdapter adapter, final View view) {
        super(adapter, view);

        // Context of the inflated row, used for account loading, drawables and theme colors.
        mContext = view.getContext();
        nameView = (TextView) view.findViewById(R.id.folder_name);
        unreadCountView = (TextView) view.findViewById(R.id.folder_unread_mail_count);
        iconView = (ImageView) view.findViewById(R.id.folder_icon);
        expandIconView = (ImageView) view.findViewById(R.id.folder_list_item_expand_icon);
        optionsIconView = (ImageView) view.findViewById(R.id.folder_list_item_option_menu_icon);
    }

    private void updateOptionsMenu(final long accountId, final int type,
            final boolean hasChildren) {
        // Loads the account on every bind of this row.
        Account account = Account.loadById(mContext, accountId);
        boolean isVisible = Mailbox.canShowOptions(account, type, hasChildren);
        // GONE rather than INVISIBLE, so a hidden icon takes no space.
        optionsIconView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // Disabled for dimmed folders
        optionsIconView.setEnabled(!dimmed);
    }

    private void updateIcon(final long mailboxId, final int type, final boolean enabled) {
        iconView.setImageDrawable(FolderListUtil.getFolderIcon(
                mContext, mailboxId, type, enabled));
    }

    /**
     * Receives the row's selected state: the collapse icon when expanded, the expand icon
     * otherwise.
     */
    private void updateExpandIcon(final boolean enabled) {
        expandIconView.setImageDrawable(enabled
                ? mContext.getDrawable(R.drawable.icn_email_collapse_accent)
                : mContext.getDrawable(R.drawable.icn_email_expand));
    }

    /**
     * Selected rows use the theme accent color. Other rows use the primary text color.
     */
    private void updateTextColor(final boolean enabled) {
        int color = enabled
                ? EmailThemes.getThemeColor(mContext, EmailThemes.ThemeResource.COLOR_ACCENT)
                : EmailThemes.getThemeColor(mContext, EmailThemes.ThemeResource.COLOR_TEXT_PRIMARY);
        nameView.setTextColor(color);
    }

    /**
     * Used to set the ViewHolder selected.
     */
    public void setSelected(final boolean selected) {
        // Only stores the flag. Views are not restyled until the next bindFolder, which overwrites
        // the flag from expandedFolders.
        this.selected = selected;
    }

    /**
     * Reads all row state from the cursor. The getters below return these values until the next
     * bind.
     */
    @Override
    public void bindFolder(final Cursor cursor, final long currentAccountId,
            final HashSet<Long> expandedFolders) {
        mailboxId = FolderListUtil.getId(cursor);
        parentKey = FolderListUtil.getParentKey(cursor);
        folderName = FolderListUtil.getServerId(cursor);
        mailboxType = FolderListUtil.getMailboxType(cursor);
        dimmed = FolderListUtil.isUnsynced(cursor);
        selected = FolderListUtil.isExpandedFolder(cursor, expandedFolders);
        String displayName = FolderListUtil.getDisplayName(cursor);

        // setPadding takes pixels, so this value becomes the left indentation directly.
        int indentationLevel = FolderListUtil.getIndentationPadding(mContext, cursor);
        itemView.setPadding(indentationLevel, 0, 0, 0);

        nameView.setText(FolderListUtil.getFolderDisplayName(
                mContext, mailboxType, mailboxId, displayName));
        if (dimmed) {
            float colorInt = FolderListUtil.getLocalFolderAlpha(mContext);
            iconView.setAlpha(colorInt);
            nameView.setAlpha(colorInt);
            optionsIconView.setAlpha(colorInt);
        }

        int unreadCount = FolderListUtil.getUnreadCount(cursor);
        childCount = FolderListUtil.getChildCount(cursor);
        boolean hasChildren = FolderListUtil.hasChildren(cursor);

        // Expanded rows hide the unread count. The count text is set only for a positive count on
        // a collapsed row.
        unreadCountView.setVisibility(selected ? View.GONE : View.VISIBLE);
        if (unreadCount > 0 && !selected) {
            unreadCountView.setText(
                    FolderListUtil.getUnreadCountText(mContext, unreadCount));
        }

        // Only rows with children show the expand control.
        expandIconView.setVisibility(
                hasChildren ? View.VISIBLE : View.GONE);

        // Options visibility is checked against currentAccountId, while the folder icon uses the
        // row's own mailboxId.
        updateOptionsMenu(currentAccountId, mailboxType, hasChildren);
        updateTextColor(selected);
        updateExpandIcon(selected);
        updateIcon(mailboxId, mailboxType, selected);

        // Both icons route their clicks to this holder's onClick, which records which one was hit.
        expandIconView.setOnClickListener(this);
        optionsIconView.setOnClickListener(this);
    }

    /**
     * Returns the folder name.
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * Returns the id of the row's mailbox.
     */
    public long getMailboxId() {
        return mailboxId;
    }

    /**
     * Returns the row's parent key.
     */
    public long getParentKey() {
        return parentKey;
    }

    /**
     * Returns the row's child count.
     */
    public int getChildCount() {
        return childCount;
    }

    /**
     * Returns true if the ViewHolder is dimmed.
     */
    public boolean isDimmed() {
        return dimmed;
    }

    /**
     * Returns the ViewHolder selected status.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns the mailbox type.
     */
    public int getMailboxType() {
        return mailboxType;
    }

    /**
     * Records the clicked sub view before super.onClick, so the adapter can read it through
     * getClickedView. Any view other than the two icons counts as ITEM.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.folder_list_item_expand_icon:
                clickedView = ClickedView.EXPAND;
                break;
            case R.id.folder_list_item_option_menu_icon:
                clickedView = ClickedView.OPTIONS;
                break;
            default:
                clickedView = ClickedView.ITEM;
                break;
        }
        super.onClick(view);
    }
}
