/*
 * Feeds a folder cursor into a RecyclerView, choosing a view type per row and marking the
 * on-screen mailbox as activated. getItemViewType classifies each row through FolderListUtil,
 * onCreateFolderViewHolder maps that type to a layout and holder, and bindCursorToHolder lets the
 * holder bind itself before setting the activated state. The selectedIds set is held by reference,
 * so a caller's later changes to it affect both the type choice and the binding on the next
 * rebind.
 */
package com.velnenor.email.folder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.email.R;
import com.velnenor.email.folder.view.EmptyViewHolder;
import com.velnenor.email.folder.view.FolderViewHolder;
import com.velnenor.email.folder.view.ViewHolderDivider;
import com.velnenor.email.folder.view.ViewHolderHeader;
import com.velnenor.email.folder.view.ViewHolderNormal;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

import java.util.HashSet;

class FolderListAdapter extends RecyclerViewCursorAdapter {

    private HashSet<Long> selectedIds;

    private Context context;

    private long accountId;

    /** The mailbox whose messages are on screen, shown activated; -1 for none. */
    private long selectedMailboxId = -1L;

    FolderListAdapter(Cursor cursor, Context context, HashSet<Long> selectedIds,
            long accountId) {
        super(cursor);
        this.context = context;
        this.selectedIds = selectedIds;
        this.accountId = accountId;
    }

    /**
     * Creates view holder based on the view type.
     *
     * @param parent parent view group
     * @param viewType type of view to be created
     * @return the created view holder
     */
    public FolderViewHolder onCreateFolderViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Types 1, 2 and 3 share one layout and holder; type 4, given to rows that are not shown,
        // and any other value get an EmptyViewHolder.
        switch (viewType) {
            case 5: { // divider
                View dividerView = inflater.inflate(R.layout.folder_list_item_divider,
                        parent, false);
                return new ViewHolderDivider(this, dividerView);
            }
            case 0: { // header
                View headerView = inflater.inflate(R.layout.folder_list_fragment_item_header,
                        parent, false);
                return new ViewHolderHeader(this, headerView);
            }
            case 1: // normal
            case 2: // unread mail
            case 3: // unsynced
                View view = inflater.inflate(R.layout.folder_list_fragment_item,
                        parent, false);
                return new ViewHolderNormal(this, view);
            default:
                return new EmptyViewHolder(context);
        }
    }

    /**
     * Binds folder view holder based on cursor data.
     *
     * @param viewHolder view holder to be bound
     * @param cursor cursor
     */
    public void bindFolderViewHolder(FolderViewHolder viewHolder, Cursor cursor) {
        viewHolder.bindData(cursor, accountId, selectedIds);
    }

    @Override
    public void bindCursorToHolder(RecyclerViewCursorAdapter.ViewHolder viewWrapper, Cursor cursor) {
        bindFolderViewHolder((FolderViewHolder) viewWrapper, cursor);
        // Compares the row's first column with the selected mailbox; with the default -1, a row is
        // activated only if its first column is -1.
        viewWrapper.itemView.setActivated(cursor.getLong(0) == selectedMailboxId);
    }

    void setSelectedMailbox(long mailboxId) {
        selectedMailboxId = mailboxId;
        // A full rebind, because the previously activated row must be cleared as well as the new
        // one set.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        int result;
        // Checks run in order and the first match wins, so an unsynced row that would also count
        // as a header gets type 3 and the normal layout; a row the cursor cannot reach, or one
        // matched by hasExpandedRelation, becomes empty.
        if (!FolderListUtil.moveToPosition(cursor, position)) {
            result = 4; // empty
        } else if (FolderListUtil.hasExpandedRelation(cursor, selectedIds)) {
            result = 4; // empty
        } else if (FolderListUtil.isSeparatorRow(cursor)) {
            result = 5; // divider
        } else if (FolderListUtil.isUnsynced(cursor)) {
            result = 3;
        } else if (FolderListUtil.hasUnreadMail(cursor)) {
            result = 2;
        } else if (FolderListUtil.isSectionHeaderRow(cursor)) {
            result = 0; // header
        } else {
            result = 1; // normal
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateFolderViewHolder(parent, viewType);
    }
}
