/*
 * Binds a folder row of the customize list, with indentation, name, icon, an expand arrow for
 * folders with children, and a sync switch. bindItem copies the row's id, type, parent, child
 * count and read-only flag into fields. The getters expose those fields to the code that handles
 * the click. onClick maps the tapped part to a ClickedView and then hands the click to the base
 * holder. The checked field follows the switch both through its change listener and through the
 * row-body toggle. setExpanded only changes the field; the arrow, color and icon are redrawn on
 * the next bind.
 */
package com.velnenor.email.customize.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.EmailThemes;

import java.util.HashSet;

public class ItemViewHolder extends AbstractViewHolder {
    private final TextView titleView;
    private final ImageView iconView;
    private ImageView expandIcon;
    private final SwitchCompat switchView;
    private long folderId;
    private int folderType;
    private long parentId;
    private Context context;
    private boolean expanded = false;
    private boolean expandable = false;
    private boolean checked;
    private boolean readOnly;
    private boolean isChild;
    private int childCount;

    public boolean isExpandable() {
        return expandable;
    }

    public long getFolderId() {
        return folderId;
    }

    public int getChildCount() {
        return childCount;
    }

    public long getParentId() {
        return parentId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getFolderType() {
        return folderType;
    }

    public boolean isChecked() {
        return checked;
    }

    public ItemViewHolder(final RecyclerViewCursorAdapter adapter, View itemView) {
        super(adapter, itemView);
        context = itemView.getContext();
        titleView = (TextView) itemView.findViewById(R.id.folder_name);
        iconView = (ImageView) itemView.findViewById(R.id.folder_icon);
        expandIcon = (ImageView) itemView.findViewById(R.id.folder_list_item_expand_icon);
        switchView = (SwitchCompat) itemView.findViewById(R.id.folder_switch);
        // Keeps checked in step with the switch, including changes made by setChecked while
        // binding.
        switchView.setOnCheckedChangeListener((buttonView, v) -> onSwitchChanged(buttonView, v));
    }

    private void updateIcon(long folderId, int type, boolean expanded) {
        iconView.setImageDrawable(FolderListUtil.getFolderIcon(context, folderId, type, expanded));
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        checked = isChecked;
    }

    /**
     * Expanded shows the accent collapse arrow, collapsed the plain expand arrow.
     */
    private void updateExpandIcon(boolean expanded) {
        Drawable drawable = expanded ? context.getDrawable(R.drawable.icn_email_collapse_accent)
                : context.getDrawable(R.drawable.icn_email_expand);
        expandIcon.setImageDrawable(drawable);
    }

    /**
     * Expanded folders get the accent title color, all others the primary text color.
     */
    private void updateTextColor(boolean expanded) {
        int color = expanded ? EmailThemes.getThemeColor(context,
                EmailThemes.ThemeResource.COLOR_ACCENT) : EmailThemes.getThemeColor(context,
                EmailThemes.ThemeResource.COLOR_TEXT_PRIMARY);
        titleView.setTextColor(color);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void bindItem(Cursor cursor, HashSet<Long> expandedFolders, boolean expandable,
            boolean checked) {
        folderId = FolderListUtil.getId(cursor);
        folderType = FolderListUtil.getMailboxType(cursor);
        readOnly = FolderListUtil.isUnsynced(cursor);
        parentId = FolderListUtil.getParentKey(cursor);
        this.expandable = expandable;
        this.checked = checked;

        String defaultName = FolderListUtil.getDisplayName(cursor);

        // View type 3 is a child folder row
        isChild = (getItemViewType() == 3);

        // Left padding is taken from the cursor row, so nested folders are indented; top, right
        // and bottom padding are cleared.
        itemView.setPadding(FolderListUtil.getIndentationPadding(context, cursor), 0, 0, 0);

        CharSequence folderName = FolderListUtil.getFolderDisplayName(context, folderType, folderId,
                defaultName);
        titleView.setText(folderName);

        // Unsynced folders are dimmed with the local-folder alpha and get a disabled switch;
        // synced ones draw at full opacity.
        float alpha = readOnly ? FolderListUtil.getLocalFolderAlpha(context) : 1f;
        iconView.setAlpha(alpha);
        titleView.setAlpha(alpha);
        switchView.setAlpha(alpha);
        switchView.setEnabled(!readOnly);

        boolean hasChildren = FolderListUtil.hasChildren(cursor);
        childCount = FolderListUtil.getChildCount(cursor);

        // A parent gets the arrow and loses its switch; a child row never shows a switch, even
        // without children.
        expandIcon.setVisibility(hasChildren ? View.VISIBLE : View.GONE);

        if (isChild) {
            switchView.setVisibility(View.GONE);
        } else {
            switchView.setVisibility(hasChildren ? View.GONE : View.VISIBLE);
        }
        // In an expandable list the expansion state comes from expandedFolders, and it drives the
        // title color, the arrow and the folder icon.
        if (this.expandable) {
            this.expanded = FolderListUtil.isExpandedFolder(cursor, expandedFolders);
            updateTextColor(expanded);
            updateExpandIcon(expanded);
            updateIcon(folderId, folderType, expanded);
            this.expandIcon.setOnClickListener(this);
        } else {
            // Without expansion the arrow is hidden even for parents, every non-child row shows
            // its switch again, and the icon is drawn collapsed.
            expandIcon.setVisibility(View.GONE);
            switchView.setVisibility(isChild ? View.GONE : View.VISIBLE);
            updateIcon(folderId, folderType, false);
        }

        // The switch state is applied last, after its visibility is settled.
        switchView.setChecked(this.checked);
        switchView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folder_switch:
                clickedView = ClickedView.SWITCH;
                break;
            case R.id.folder_list_item_expand_icon:
                clickedView = ClickedView.EXPAND;
                break;
            default:
                // A tap on the row body of a writable folder reports EXPAND when childCount is
                // above 0; otherwise it flips checked and the switch and reports SWITCH. Read-only
                // rows, and child rows with a childCount of 0, leave clickedView as it was. For
                // example, a top-level folder with 0 children toggles, but a child with 0 children
                // does nothing.
                if (!readOnly && !(isChild && childCount == 0)) {
                    if (childCount > 0) {
                        clickedView = ClickedView.EXPAND;
                    } else {
                        checked = !checked;
                        switchView.setChecked(checked);
                        clickedView = ClickedView.SWITCH;
                    }
                }
        }
        // The base click handling runs in every case, after clickedView has been set.
        super.onClick(v);
    }
}
