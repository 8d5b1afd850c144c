package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.database.Cursor;
import android.view.View;

import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

/**
 * Base view holder for drawer rows. The bind methods do nothing here, and each subclass overrides
 * only the one that fits its row.
 */
public abstract class AbstractViewHolder extends RecyclerViewCursorAdapter.ViewHolder {

    public AbstractViewHolder(RecyclerViewCursorAdapter adapter, View view) {
        super(adapter, view);
    }

    void bindHeader(Cursor cursor, boolean selected) {
    }

    void bindAccount(Cursor cursor, int accentColor) {
    }

    /**
     * Chooses the bind method by the runtime class of holder, not of this. Holders matching no
     * branch, such as divider and empty, bind nothing.
     */
    public void bindItem(AbstractViewHolder holder, Cursor cursor, boolean checked, int accentColor,
                         boolean headerIcon, boolean expandableIcon) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader(cursor, headerIcon);
        } else if (holder instanceof AccountViewHolder) {
            bindAccount(cursor, accentColor);
        } else if (holder instanceof ChildViewHolder) {
            bindChild(cursor, checked, accentColor);
        } else if (holder instanceof ExpandableViewHolder) {
            bindExpandable(cursor, expandableIcon);
        } else if (holder instanceof MailboxViewHolder) {
            bindMailbox(cursor, checked, accentColor);
        } else if (holder instanceof LabelViewHolder) {
            bindLabel(cursor);
        } else if (holder instanceof OptionsViewHolder) {
            bindOptions(cursor, checked, accentColor);
        } else if (holder instanceof AccountSettingsViewHolder) {
            bindAccountSettings(cursor);
        } else if (holder instanceof PendingAccountViewHolder) {
            bindPendingAccount(cursor);
        }
    }

    void bindLabel(Cursor cursor) {
    }

    void bindChild(Cursor cursor, boolean checked, int accentColor) {
    }

    void bindExpandable(Cursor cursor, boolean selected) {
    }

    void bindMailbox(Cursor cursor, boolean checked, int accentColor) {
    }

    void bindOptions(Cursor cursor, boolean selected, int accentColor) {
    }

    void bindAccountSettings(Cursor cursor) {
    }

    void bindPendingAccount(Cursor cursor) {
    }
}
