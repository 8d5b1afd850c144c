/*
 * Backs a RecyclerView navigation drawer with a CursorWithExtras, a matrix cursor that also
 * carries account and mailbox state. getItemViewType moves the cursor to a position and maps that
 * row to a numeric view type, createHolder turns the type into an inflated layout and view holder,
 * and bindAbstractHolder passes selection state, accent color and expandability to the holder. Two
 * expansion flags, showFilters and showRecent, decide whether child rows are shown or given the
 * hidden type 13; toggleExpansion flips them, and saveState and restoreState persist them. The
 * position-based queries move the shared cursor, so they change its current row.
 */
package com.velnenor.email.activity.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.email.activity.ActionBarController;
import com.velnenor.email.activity.navigationdrawer.viewholders.AbstractViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.AccountSettingsViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.AccountViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.ChildViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.DividerViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.EmptyViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.ExpandableViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.HeaderViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.LabelViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.MailboxViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.OptionsViewHolder;
import com.velnenor.email.activity.navigationdrawer.viewholders.PendingAccountViewHolder;
import com.velnenor.email.data.ClosingMatrixCursor;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.email.utils.NavigationDrawerUtil;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.FilterUtilities;

import java.util.HashSet;

public class NavigationDrawerAdapter extends RecyclerViewCursorAdapter {

    static final HashSet<Long> ids = new HashSet<>();

    /**
     * Supplies the currently selected account and mailbox ids against which each row's selection
     * state is computed.
     */
    private final ActionBarController.Callback callback;

    private final Context context;

    private final LayoutInflater inflater;

    /**
     * Expansion of the section under the row type 3 header; starts collapsed, is flipped by
     * toggleExpansion and cleared by resetExpansion.
     */
    private boolean showFilters = false;

    /**
     * Expansion of the section under the row type 4 header, handled the same way as showFilters.
     */
    private boolean showRecent = false;

    public NavigationDrawerAdapter(Activity context, ActionBarController.Callback callback) {
        // Starts with no cursor; getItemCount and isValidPosition treat a null cursor as empty.
        super(null);
        this.callback = callback;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Moves the cursor as a side effect; false for a null cursor or a position outside 0..count-1,
     * which callers turn into -1 or false instead of reading a stale row.
     */
    private boolean isValidPosition(Cursor cursor, int position) {
        return cursor != null && cursor.moveToPosition(position);
    }

    /**
     * True for rows that must be hidden: type 7 while showFilters is off, type 6 while showRecent
     * is off, and type 10 when showFilters is off or recentCount is 0. E.g. showFilters on with
     * recentCount 0 still hides a type 10 row.
     */
    private boolean isFilterOrRecentRow(CursorWithExtras cursorWithExtras) {
        boolean isRowType7 = NavigationDrawerUtil.isRowType7(cursorWithExtras);
        boolean isRowType6 = NavigationDrawerUtil.isRowType6(cursorWithExtras);
        boolean isRowType10 = NavigationDrawerUtil.isRowType10(cursorWithExtras);

        boolean isRowType7GoneFromList = !showFilters && isRowType7;
        boolean isRowType6GoneFromList = !showRecent && isRowType6;
        boolean isRowType10GoneFromList = !showFilters || cursorWithExtras.recentCount == 0;

        return (isRowType7 && isRowType7GoneFromList) || (isRowType6 && isRowType6GoneFromList)
        || (isRowType10 && isRowType10GoneFromList);
    }

    /**
     * A header counts as expandable only while its section flag is set, so a collapsed type 3 or 4
     * row is reported to the holder as not expandable.
     */
    private boolean isExpandableRow(Cursor cursor) {
        return isFilterRow(cursor) || isRecentRow(cursor);
    }

    /**
     * The cast assumes the adapter's cursor is a CursorWithExtras; any other cursor type throws
     * ClassCastException here.
     */
    private CursorWithExtras getCursorWithExtras() {
        return (CursorWithExtras)super.getCursor();
    }

    private boolean isFilterRow(Cursor cursor) {
        return showFilters && NavigationDrawerUtil.isRowType3(cursor);
    }

    private boolean isRecentRow(Cursor cursor) {
        return showRecent && NavigationDrawerUtil.isRowType4(cursor);
    }

    public long getAccountIdAt(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        // Returns -1 when the position is invalid or there is no cursor.
        return isValidPosition(cursorWithExtras, position) ? NavigationDrawerUtil.getAccountId(cursorWithExtras) : -1;
    }

    @NonNull
    public AbstractViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem;
        switch (viewType) {
            case 0:
                listItem = inflater.inflate(R.layout.drawer_header_list_item, parent, false);
                return new HeaderViewHolder(this, listItem);
            case 2:
            case 1:
            case 11:
                listItem = inflater.inflate(R.layout.drawer_folder_list_item, parent, false);
                return new MailboxViewHolder(this, listItem);
            case 3:
                listItem = inflater.inflate(R.layout.drawer_expandable_list_item, parent, false);
                return new ExpandableViewHolder(this, listItem);
            case 4:
                listItem = inflater.inflate(R.layout.drawer_options_list_item, parent, false);
                return new OptionsViewHolder(this, listItem);
            case 5:
                listItem = inflater.inflate(R.layout.drawer_list_label, parent, false);
                return new LabelViewHolder(this, listItem);
            case 6:
            case 7:
                listItem = inflater.inflate(R.layout.drawer_child_of_expanded_list_item, parent, false);
                return new ChildViewHolder(this, listItem);
            case 8:
                listItem = inflater.inflate(R.layout.drawer_divider, parent, false);
                return new DividerViewHolder(this, listItem);
            case 10:
            case 9:
                listItem = inflater.inflate(R.layout.drawer_account_list_item, parent, false);
                return new AccountViewHolder(this, listItem);
            case 12:
                listItem = inflater.inflate(R.layout.drawer_account_settings_list_item, parent, false);
                return new AccountSettingsViewHolder(this, listItem);
            case 14:
                listItem = inflater.inflate(R.layout.drawer_pending_account_list_item, parent, false);
                return new PendingAccountViewHolder(this, listItem);
            default:
                listItem = new View(context);
                return new EmptyViewHolder(this, listItem);
        }
    }

    /**
     * Unlike toggleExpansion this sends no notify call, so rows already bound keep their look
     * until they are next rebound.
     */
    public void resetExpansion() {
        showFilters = false;
        showRecent = false;
    }

    /**
     * The keys must match those read in restoreState.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("showFilters", showFilters);
        outState.putBoolean("showRecent", showRecent);
    }

    public void bindAbstractHolder(AbstractViewHolder viewHolder, Cursor cursor) {
        CursorWithExtras cursorWithExtras = (CursorWithExtras) cursor;
        boolean isExpandable = isExpandableRow(cursor);
        long accountId = NavigationDrawerUtil.getAccountId(cursor);
        long mailboxId = NavigationDrawerUtil.getRowId(cursor);
        // Both ids must match, so a row with the selected mailbox id under a different account is
        // not marked selected.
        boolean isSelected = callback.getMailboxId() == mailboxId && accountId == callback.getAccountId();
        // The accent color is looked up again on every bind.
        int accentColor = EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT);

        viewHolder.bindItem(viewHolder, cursor, isSelected, accentColor, cursorWithExtras.isAccount(), isExpandable);
    }

    @Override
    public void bindCursorToHolder(ViewHolder holder, Cursor cursor) {
        bindAbstractHolder((AbstractViewHolder)holder, cursor);
    }

    public void restoreState(Bundle savedInstanceState) {
        // A missing key reads as false, so a bundle without these entries restores collapsed
        // sections.
        showFilters = savedInstanceState.getBoolean("showFilters");
        showRecent = savedInstanceState.getBoolean("showRecent");
    }

    public boolean isRowType5At(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) && NavigationDrawerUtil.isRowType5(cursorWithExtras);
    }

    public long getRowIdAt(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) ? NavigationDrawerUtil.getRowId(cursorWithExtras) : -1L;
    }

    public boolean isFirstPosition(int pos) {
        return pos == 0;
    }

    public boolean isRowType3Or4At(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) && NavigationDrawerUtil.isRowType3Or4(cursorWithExtras);
    }

    public boolean isAccountRowAt(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) && NavigationDrawerUtil.isAccountRow(cursorWithExtras);
    }

    public boolean isPendingAccountRowAt(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) && NavigationDrawerUtil.isPendingAccountRow(cursorWithExtras);
    }

    /**
     * Counts every cursor row, hidden ones included; rows are hidden through view type 13, not by
     * leaving them out of the count.
     */
    @Override
    public int getItemCount() {
        Cursor cursor = getCursorWithExtras();
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        CursorWithExtras cursor = getCursorWithExtras();

        if (!isValidPosition(cursor, position)) {
            // An invalid position or a missing cursor is treated as an error here rather than
            // mapped to a default type.
            throw new IllegalStateException("Position for cursor does not exist: " + position);
        }

        // In account mode, position 0 is the header (0), then a type 5 row gives 12, a pending
        // account 14, an account with messages 10 and any other account 9.
        if (cursor.isAccount()) {
            if (position == 0) {
                return 0;
            } else if (isRowType5At(position)) {
                return 12;
            } else if (isPendingAccountRowAt(position)) {
                return 14;
            } else if (NavigationDrawerUtil.getMessageCount(cursor) > 0) {
                return 10;
            } else {
                return 9;
            }
        } else {
            // getRowIdAt and getAccountIdAt move the cursor to this same position again, so the
            // cursor still points at this row for the checks below.
            boolean isSelected = callback.getMailboxId() == getRowIdAt(position) && getAccountIdAt(position) == callback.getAccountId();
            if (position == 0) {
                return 0;
            }

            // Hidden children are caught before every other check except the header, so a
            // collapsed section never yields a visible type.
            if (isFilterOrRecentRow(cursor)) {
                return 13;
            }

            // Checked before hasMessagesInInbox, so a selected type 1 or 8 row gets 2 even where
            // the next check would give 11; an unselected one with inbox messages gets 11,
            // otherwise 1.
            if (NavigationDrawerUtil.isRowType1Or8(cursor) && isSelected) {
                return 2;
            }

            if (NavigationDrawerUtil.hasMessagesInInbox(cursor)) {
                return 11;
            }

            if (NavigationDrawerUtil.isRowType1Or8(cursor)) {
                return 1;
            }

            if (NavigationDrawerUtil.isRowType2(cursor)) {
                return 5;
            }

            if (isRowType5At(position)) {
                return 4;
            }

            if (NavigationDrawerUtil.isRowType3Or4(cursor)) {
                return 3;
            }

            // Type 6 and 7 children get 7 when selected and 6 otherwise; both use ChildViewHolder.
            if (isSelected && (NavigationDrawerUtil.isRowType6(cursor) || NavigationDrawerUtil.isRowType7(cursor))) {
                return 7;
            }

            if (NavigationDrawerUtil.isRowType6(cursor) || NavigationDrawerUtil.isRowType7(cursor)) {
                return 6;
            }

            // Since && binds tighter than ||, this reads: type 9, or type 10 that is not hidden.
            if (NavigationDrawerUtil.isRowType9(cursor) ||
                NavigationDrawerUtil.isRowType10(cursor) && !isFilterOrRecentRow(cursor)) {
                return 8;
            }

            // Rows matching no rule get 13, the same empty holder as hidden rows.
            return 13;
        }
    }

    /** A row of the combined view (all accounts). */
    public boolean isCombinedMailbox(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position)
                && NavigationDrawerUtil.isCombinedAccount(cursorWithExtras);
    }

    /** A special (filter) mailbox row or the unread messages row. */
    public boolean isSmartMailbox(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        // Row type 7, or a raw row type of 8 compared directly, counts as a match.
        return isValidPosition(cursorWithExtras, position)
                && (NavigationDrawerUtil.isRowType7(cursorWithExtras)
                || NavigationDrawerUtil.getRowType(cursorWithExtras) == 8L);
    }

    public boolean isSystemFolderRowAt(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) && NavigationDrawerUtil.isSystemFolderRow(cursorWithExtras);
    }

    public boolean isRowType4At(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) && NavigationDrawerUtil.isRowType4(cursorWithExtras);
    }

    public boolean isDraftsMailboxAt(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) && NavigationDrawerUtil.isDraftsMailbox(cursorWithExtras);
    }
   
    public boolean isOutboxMailboxAt(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        return isValidPosition(cursorWithExtras, position) && NavigationDrawerUtil.isOutboxMailbox(cursorWithExtras);
    }

    public int getMailboxTypeAt(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        // Returns -1 when the position is invalid or there is no cursor.
        return isValidPosition(cursorWithExtras, position) ? NavigationDrawerUtil.getMailboxType(cursorWithExtras) : -1;
    }

    /**
     * Only a type 3 or type 4 row flips its flag; any other row or an invalid position changes
     * nothing. The range notified starts at the header and assumes its children follow it
     * directly.
     */
    public void toggleExpansion(int position) {
        CursorWithExtras cursorWithExtras = getCursorWithExtras();
        int itemCount;
        if (!isValidPosition(cursorWithExtras, position)) {
            return;
        }

        if (NavigationDrawerUtil.isRowType3(cursorWithExtras)) {
            showFilters = !showFilters;
            // Counts the header, the filter rows and, when recent entries exist, one more row;
            // e.g. filterCount 3 and recentCount 2 give 2 + 3 = 5 rows.
            itemCount = (cursorWithExtras.getRecentCount() > 0 ? 2 : 1) + cursorWithExtras.getFilterCount();
        } else if (NavigationDrawerUtil.isRowType4(cursorWithExtras)) {
            showRecent = !showRecent;
            // The header plus each recent row; e.g. recentCount 2 gives 3 rows.
            itemCount = cursorWithExtras.getRecentCount() + 1;
        } else {
            return;
        }

        // Rebinds the affected rows so that getItemViewType runs again with the new flag.
        notifyItemRangeChanged(position, itemCount);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Fixed negative ids for drawer setting rows; fromId searches the constants one by one and
     * returns null for an id that matches none.
     */
    public enum Setting {
        FOLDER_LIST(-700L),
        CUSTOMIZE(-701L),
        ADD_FOLDER(-702L),
        FILTERS(-703L),
        RECENT_FOLDERS(-704L),
        SETTINGS(-705L),
        HELP(-706L),
        ADD_ACCOUNT(-707L),
        PENDING_ACCOUNT(-708L);

        public long id;

        Setting(long id) {
            this.id = id;
        }

        public static Setting fromId(long settingId) {
            for (Setting setting : Setting.values()) {
                if (setting.id == settingId) {
                    return setting;
                }
            }
            return null;
        }
    }

    /**
     * Matrix cursor that also carries drawer state; its fields are package-private and are written
     * by code in this package, including update.
     */
    public static class CursorWithExtras extends ClosingMatrixCursor {

        String selectorTitle;

        boolean isAccount;

        long mailboxId;
        long accountId;

        String folderName;

        int messageCount;

        int loadCount;

        int filterCount = 0;

        int recentCount = 0;

        int unreadCount;

        boolean mailboxesLoaded;

        int accountPosition;

        int selectedMailboxType;

        boolean valid;

        CursorWithExtras(String[] columnNames, Cursor values) {
            super(columnNames, values);
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        /**
         * Stores the ids and marks the cursor valid, then may clear that flag: the combined view
         * needs loadCount of at least 2, and any other account needs a selectorTitle. loadCount
         * grows here only once it is already above 1, e.g. 2 becomes 3 and the combined view stays
         * valid, while 1 stays 1 and the combined view becomes invalid.
         */
        void update(Context context, long accountId, long mailboxId) {
            this.accountId = accountId;
            this.mailboxId = mailboxId;
            valid = true;
            if (loadCount > 1) {
                loadCount++;
            }

            FolderProperties folderProperties = FolderProperties.getInstance();
            if (Account.ACCOUNT_ID_COMBINED_VIEW == accountId) {
                if (loadCount < 2) {
                    valid = false;
                } else {
                    selectorTitle = NavigationDrawerUtil.getSelectorTitle(context, false);
                    folderName = folderProperties.getSpecialFolderName(context, mailboxId);
                    // For the combined view the count is copied from unreadCount rather than
                    // queried.
                    messageCount = unreadCount;
                }
            } else if (selectorTitle == null) {
                valid = false;
            } else if (FilterUtilities.isFilter(mailboxId)) {
                folderName = folderProperties.getSpecialFolderName(context, mailboxId);
                // Filter mailboxes are counted per account and mailbox through the message table.
                messageCount = EmailContent.Message.getMessageCount(context, accountId, mailboxId);
            } else if (-1L < mailboxId && mailboxesLoaded) {
                messageCount = Mailbox.getMessageCount(context, mailboxId);
            }
        }

        public int getLoadCount() {
            return loadCount;
        }

        public int getFilterCount() {
            return filterCount;
        }

        public int getRecentCount() {
            return recentCount;
        }

        public long getAccountId() {
            return accountId;
        }

        public String getSelectorTitle() {
            return selectorTitle;
        }

        public boolean isAccount() {
            return isAccount;
        }

        public int getAccountPosition() {
            return accountPosition;
        }

        public String getFolderName() {
            return folderName;
        }

        public int getMessageCount() {
            return messageCount;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
