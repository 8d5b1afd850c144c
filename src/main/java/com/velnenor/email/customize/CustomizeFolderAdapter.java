/*
 * Backs a RecyclerView over a folder cursor, in one of two modes chosen by syncMode: picking which
 * folders are visible, or picking which folders sync. getItemViewType sorts each row into a view
 * type and onCreateViewHolder inflates the matching holder. bindViewHolder then works out the
 * row's checked state and hands it to the holder along with the cursor and the folder ID set. In
 * sync mode the first state seen for a folder is cached in checkedStates, so later binds and
 * setCheckedState calls from the owner win over the cursor's stored value.
 */
package com.velnenor.email.customize;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velnenor.email.R;
import com.velnenor.email.customize.view.AbstractViewHolder;
import com.velnenor.email.customize.view.EmptyViewHolder;
import com.velnenor.email.customize.view.FilterViewHolder;
import com.velnenor.email.customize.view.HeaderViewHolder;
import com.velnenor.email.customize.view.ItemViewHolder;
import com.velnenor.email.customize.view.ViewHolderDivider;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

import java.util.HashSet;

public class CustomizeFolderAdapter extends RecyclerViewCursorAdapter {
    private final boolean syncMode;
    private final Context context;
    /**
     * Held by reference, not copied. Changes the owner makes to this set show up on the next bind
     * and in getItemViewType.
     */
    private HashSet<Long> folderIds;
    /**
     * Checked state per folder ID. A stored value overrides the cursor in bindViewHolder. It is
     * filled only in sync mode or through setCheckedState.
     */
    private final LongSparseArray<Boolean> checkedStates = new LongSparseArray<>();

    /**
     * Constructor.
     * @param context The context
     * @param cursor The cursor with the data that will be displayed
     * @param folderIds The IDs of the hidden folders, or of the expanded folders in sync mode
     * @param syncMode If true, this adapter will display sync settings. Otherwise, it will display
     *      visibility part.
     */
    CustomizeFolderAdapter(Context context, Cursor cursor, HashSet<Long> folderIds,
                                  boolean syncMode) {
        super(cursor);
        this.context = context;
        this.folderIds = folderIds;
        this.syncMode = syncMode;
    }

    private Boolean getCheckedState(long folderId) {
        return checkedStates.get(folderId);
    }

    public AbstractViewHolder createAbstractViewHolder(ViewGroup parent, int viewType) {
        AbstractViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // View types come from getItemViewType. Type 5, and any other type not listed, falls to
        // the default branch and gets an EmptyViewHolder.
        switch (viewType) {
            case 1: // header
                holder = new HeaderViewHolder(
                        this,
                        inflater.inflate(R.layout.folder_list_fragment_item_header, parent, false));
                break;
            case 4: // divider
                holder = new ViewHolderDivider(
                        this,
                        inflater.inflate(R.layout.folder_list_item_divider, parent, false));
                break;
            case 6: // filter folder
                holder = new FilterViewHolder(
                        this,
                        inflater.inflate(R.layout.customize_filter_item, parent, false));
                break;
            case 3: // regular folder
            case 0: // normal sync folder
            case 2: // expandable sync folder
                holder = new ItemViewHolder(
                        this,
                        inflater.inflate(R.layout.customize_folder_item, parent, false));
                break;
            default:
                holder = new EmptyViewHolder(context);
        }
        return holder;
    }

    public void setCheckedState(long id, boolean isChecked) {
        checkedStates.put(id, isChecked);
    }

    public void bindViewHolder(AbstractViewHolder viewHolder, Cursor cursor) {
        final long folderId = FolderListUtil.getId(cursor);

        Boolean storedValue = getCheckedState(folderId);

        if (storedValue == null) {
            if (syncMode) {
                storedValue = CustomizeUtil.isSyncedFolder(cursor);
                // Separator rows are not cached, so they take their value from the cursor on every
                // bind.
                if (!FolderListUtil.isSeparatorRow(cursor)) {
                    setCheckedState(folderId, storedValue);
                }
            } else {
                // Visibility mode does not cache the state, so it always follows the current
                // hidden set. With folderIds {7}, folder 7 binds unchecked and every other folder
                // binds checked.
                storedValue = !folderIds.contains(folderId);
            }
        }
        viewHolder.bind(cursor, folderIds, syncMode, storedValue);
    }

    @Override
    public void bindCursorToHolder(RecyclerViewCursorAdapter.ViewHolder viewHolder, Cursor cursor) {
        bindViewHolder((AbstractViewHolder) viewHolder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAbstractViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order and the first match wins. So a row whose folder type marks it
        // regular never gets filter type 6, and in sync mode a separator row is never typed as a
        // header.
        Cursor cursor = getCursor();
        // A missing cursor, or a position the cursor cannot reach, yields type 5, which binds as
        // an empty holder.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return 5;
        }
        if (syncMode && FolderListUtil.hasExpandedRelation(cursor, folderIds)) {
            return 5;
        }
        if (syncMode && FolderListUtil.isSeparatorRow(cursor)) {
            return 4;
        }
        if (FolderListUtil.isSectionHeaderRow(cursor)) {
            return 1;
        }
        if (syncMode && FolderListUtil.hasChildren(cursor)) {
            return 2;
        }
        if (CustomizeUtil.isRegularFolder(cursor)) {
            return 3;
        }
        if (CustomizeUtil.isFilterFolder(cursor)) {
            return 6;
        }
        return 0;
    }
}
