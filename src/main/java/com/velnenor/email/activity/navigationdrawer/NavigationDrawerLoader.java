package com.velnenor.email.activity.navigationdrawer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.sonyericsson.email.utils.AccountUtilities;
import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.email.activity.EmptyTrashDialogFragment;
import com.velnenor.email.activity.RecentMailboxManager;
import com.velnenor.email.data.ThrottlingCursorLoader;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.email.utils.NavigationDrawerUtil;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.FilterUtilities;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;

/**
 * Loads the rows of the navigation drawer.
 *
 * The accounts cursor is turned into a {@link NavigationDrawerAdapter.CursorWithExtras} that holds
 * the account, mailbox, filter and setting rows of the drawer, together with extra data such as
 * the title of the selected mailbox and unread counts.
 *
 * Cursor columns: rowType, _id, displayName, emailAddress, type, messageCount, accountId.
 */
public class NavigationDrawerLoader extends ThrottlingCursorLoader {

    /**
     * Column order matters: loadMailboxes reads columns by name, and FolderProperties also reads
     * this cursor, so keep the names as they are.
     */
    private static final String[] mailboxProjection = new String[] {
            "_id", "displayName", "type", "unreadCount", "messageCount"
    };

    private static final String[] accountProjection = new String[] {
            "_id", "displayName", "emailAddress"
    };

    /**
     * The column names that should be used to describe columns in this cursorWithExtras
     */
    private static final String[] cursorColumns = {
            "rowType", "_id", "displayName", "emailAddress", "type", "messageCount", "accountId"
    };

    /**
     * The current loaded account id
     */
    private final long accountId;

    /**
     * The current loaded mailbox id
     */
    private final long mailboxId;

    /**
     * The context.
     */
    @SuppressLint("StaticFieldLeak")
    private final Context context;

    /**
     * Flag that when set loads up the all accounts mode in the view
     */
    private final boolean allAccountsMode;

    /**
     * The instance of the FolderProperties class
     */
    private final FolderProperties folderProperties;


    /**
     * Creates a new NavigationDrawerLoader for displaying data.
     * @param context A context from which to get de content resolver.
     * @param accountId The id of the currently selected account.
     * @param mailboxId The id of the currently selected mailbox.
     * @param selection Sort order passed on to the accounts query.
     * @param allAccountsMode True if the drawer is in all accounts mode.
     */
    public NavigationDrawerLoader(Context context, long accountId, long mailboxId, String selection,
                                  boolean allAccountsMode) {
        // The accounts query has no selection or arguments. Every account row is read, and the
        // selected account is matched later by its _id.
        super(context, Account.CONTENT_URI, accountProjection, null, null, selection);
        // A Loader's getContext() returns the application context rather than the one passed in,
        // so holding it in a field keeps no Activity alive.
        this.context = getContext();
        this.accountId = accountId;
        this.mailboxId = mailboxId;
        this.allAccountsMode = allAccountsMode;
        this.folderProperties = FolderProperties.getInstance();
    }

    /**
     * Adds the row that contains the "Add account" action.
     *
     * @param cursor The cursor to write the row to.
     */
    private void addAddAccountRow(MatrixCursor cursor) {
        String addAccount = context.getString(R.string.add_account_action);
        // Row type 5 is shared with the folder list and customize rows. They are told apart by
        // their Setting id, and this one carries -1 as its accountId.
        addRowNoLevel(cursor, 5, NavigationDrawerAdapter.Setting.ADD_ACCOUNT.id,
                addAccount, null, 0, -1L);
    }

    /**
     * Adds the row showing the number of accounts.
     * @param cursor The cursor to write the row into.
     * @param totalNbrOfAccounts Total number of accounts in the accounts cursor.
     */
    private void addAccountCountRow(MatrixCursor cursor, int totalNbrOfAccounts) {
        // Text showing total number of accounts.
        Resources res = context.getResources();
        String nbrOfAccountsText = res.getQuantityString(R.plurals.number_of_accounts,
                totalNbrOfAccounts, totalNbrOfAccounts);
        String title = NavigationDrawerUtil.getSelectorTitle(context, true);
        // HeaderViewHolder hides the expand icon for exactly this accountId value, so the two must
        // stay equal. The row id -2 keeps it apart from real account ids.
        addRowNoLevel(cursor, 1,
                -2L, title, nbrOfAccountsText, 0, Account.ACCOUNT_ID_COMBINED_VIEW);
    }

    /**
     * Adds a row in the cursor.
     *
     * @param cursor Cursor to add row to
     * @param type The type of the row (account, mailbox, etc)
     * @param id The row ID
     * @param column0 Meaning depends on row type
     * @param column1 Meaning depends on row type
     * @param column2 Meaning depends on row type
     * @param column3 Meaning depends on row type
     * @param rowLevel The account id the row belongs to
     */
    private void addRow(MatrixCursor cursor, int type, long id, String column0,
            String column1, int column2, int column3, long rowLevel) {
        // Values map in order onto cursorColumns: type→rowType, id→_id, column0→displayName,
        // column1→emailAddress, column2→type, column3→messageCount, rowLevel→accountId.
        cursor.newRow()
                .add(type)
                .add(id)
                .add(column0)
                .add(column1)
                .add(column2)
                .add(column3)
                .add(rowLevel);
    }

    /**
     * Adds a row that has no mailbox type (-1) in the drawer.
     *
     * @param cursor The cursor to add it to.
     * @param type The type of row.
     * @param id The id of the item.
     * @param column0 Meaning depends on the type.
     * @param column1 Meaning depends on the type.
     * @param column2 Meaning depends on the type.
     * @param column3 The account id the row belongs to.
     */
    private void addRowNoLevel(MatrixCursor cursor, int type, long id, String column0,
            String column1, int column2, long column3) {
        // The mailbox type column is fixed at -1. Example: addRowNoLevel(c, 0, 42, "Work", "a@b",
        // 3, 42) writes the row [0, 42, "Work", "a@b", -1, 3, 42].
        addRow(cursor, type, id, column0, column1, -1, column2, column3);
    }

    /**
     * Add a row to the cursor to indicate that a new section has started
     * @param cursor The cursor to add the row to.
     */
    private void addSeparatorRow(MatrixCursor cursor, long id) {
        // All separators share row id -1. Only the accountId column tells them apart.
        addRowNoLevel(cursor, 9, -1L, null, null,
                0, id);
    }

    /**
     * Adds a row to the cursor for a pending account.
     * @param cursor The cursor to add the row to.
     * @param emailAddress The pending account's email address.
     */
    private void addPendingAccountRow(MatrixCursor cursor, String emailAddress) {
        String title = context.getString(R.string.add_pending_account_title);
        addRowNoLevel(cursor, 11,
                NavigationDrawerAdapter.Setting.PENDING_ACCOUNT.id, title, emailAddress, 0, -1L);
    }

    /**
     * Adds rows for the given accounts mailboxes.
     *
     * @param extras     The cursor to write the rows to.
     * @param accountId  The id of the account which mailboxes will be added.
     */
    private void loadMailboxes(NavigationDrawerAdapter.CursorWithExtras extras, long accountId) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean first = true;
        // Only types 0, 3, 4, 5, 6 and 7 are read, plus type 1 when syncedFolder is 1. The CASE
        // sorts them by type in the order 0, 1, 3, 4, 5, 6, 7, then by displayName.
        Cursor mailboxCursor = contentResolver
                .query(Mailbox.CONTENT_URI, mailboxProjection,
                        "accountKey=? AND (type=? OR type=? OR type=? OR type=? OR type=? OR type=?"
                                + " OR (type=1 AND syncedFolder=?))",
                        new String[] {
                                Long.toString(accountId), Integer.toString(0),
                                Integer.toString(5),
                                Integer.toString(3),
                                Integer.toString(4),
                                Integer.toString(6),
                                Integer.toString(7), Long.toString(1)
                        },
                        "CASE type WHEN 0 THEN 0 WHEN 1 THEN 1 WHEN 3 THEN 2 WHEN 4 THEN 3"
                                + " WHEN 5 THEN 4 WHEN 6 THEN 5 WHEN 7 THEN 6 ELSE 10 END ,displayName");
        // A null result means no mailbox rows and none of the rows that follow them, such as
        // unread, separators, folder list or customize.
        if (mailboxCursor == null) {
            return;
        }
        try {
            // An empty cursor also skips every trailing row, so an account with no matching
            // mailboxes gets nothing below its account row.
            if (mailboxCursor.moveToFirst()) {
                do {
                    long rowId = mailboxCursor.getLong(mailboxCursor.getColumnIndex("_id"));
                    int type =
                            mailboxCursor
                                    .getInt(mailboxCursor.getColumnIndex("type"));
                    String displayName = folderProperties.getHeaderText(context, mailboxCursor);
                    int totalCount = folderProperties.getMailboxTypeValueFromCursor(getContext(),
                            mailboxCursor);

                    // Mailboxes of type 7 are left out of the main list, the others are added
                    // if they are visible.
                    if (7 != type &&
                            NavigationDrawerUtil.isMailboxShown(context, accountId, rowId)) {
                        first = first ? false : first;
                        addRow(extras, 1, rowId, displayName, null,
                                type, totalCount,
                                accountId);
                    }

                    // Make note of draft and outbox mailboxes
                    if (3 == type || 4 == type) {
                        // This is recorded whether or not a row was added above.
                        NavigationDrawerAdapter.ids.add(rowId);
                    }

                    // Dismiss the empty trash warning when it should be hidden
                    if (6 == type &&
                            EmptyTrashDialogFragment.shouldHideWarning(context, accountId,
                                    totalCount)) {
                        EmptyTrashDialogFragment.setTrashWarningDismissed(context, accountId);
                    }

                    // Test to see if the current mailbox is the "current mailbox"
                    if (rowId == this.mailboxId) {
                        extras.folderName = displayName;
                        extras.messageCount = totalCount;
                        extras.selectedMailboxType = type;
                    }

                    if (!mailboxCursor.moveToNext()) {
                        break;
                    }
                } while (true);
                // Row order: unread row, separator, special mailboxes, recent mailboxes, a second
                // separator only if either group added something, then folder list and customize.
                addUnreadMessagesRow(extras, accountId);
                addSeparatorRow(extras, accountId);

                boolean anyDefaultMailboxes = addDefaultMailboxes(extras, accountId);
                boolean anyRecentMailboxes = addRecentMailboxes(extras, accountId);

                if (anyDefaultMailboxes || anyRecentMailboxes) {
                    addSeparatorRow(extras, accountId);
                }

                addFolderListRow(extras, accountId);
                addCustomizeRow(extras, accountId);
            }
        } finally {
            mailboxCursor.close();
        }
    }

    /**
     * Fills the given <code>CursorWithExtras</code> with rows and extra information.
     *
     * This method computes the elements of a CursorWithExtras column, and calculates the specific
     * account information needing to be added by the view to render the passed in account
     *
     * @param extras The <code>CursorWithExtras</code> object to populate.
     * @param accountsCursor The cursor containing account rows.
     */
    private void populateExtras(NavigationDrawerAdapter.CursorWithExtras extras, Cursor accountsCursor) {
        // Rewinds so that the first moveToNext lands on row 0, wherever the cursor was left.
        accountsCursor.moveToPosition(-1);
        int nbrOfAccounts = accountsCursor.getCount();
        extras.loadCount = nbrOfAccounts;
        extras.isAccount = allAccountsMode;

        // Check mailbox and set title/account if needed
        if (!FilterUtilities.isFilter(mailboxId) && mailboxId > 0) {
            Mailbox m = Mailbox.restoreMailboxWithId(context, mailboxId);
            if (m != null) {
                extras.folderName = folderProperties.getDisplayName(context, m);
                extras.messageCount = Mailbox
                        .getUnreadCountByAccountAndMailboxType(context, this.accountId, m.type);
            }
        }

        // The account count row is shown only in all accounts mode and only with at least 2
        // accounts.
        boolean moreThanOneAccount = nbrOfAccounts > 1 && allAccountsMode;

        // The first pass puts the selected account's row at the top, ahead of the count row. If no
        // _id matches, no row is added and accountName stays unset.
        while (accountsCursor.moveToNext()) {
            // We support a mode where you are looking through accounts
            long nextAccountId = accountsCursor.getLong(
                    accountsCursor.getColumnIndex("_id"));
            if (nextAccountId == this.accountId) {
                addAccountRow(extras, accountsCursor);
                extras.selectorTitle = NavigationDrawerUtil.getDisplayName(accountsCursor);
                break;
            }
        }

        if (moreThanOneAccount) {
            addAccountCountRow(extras, nbrOfAccounts);
        }

        // The second pass starts again from the top. In all accounts mode it adds the other
        // accounts; otherwise it adds only the selected account's mailboxes.
        accountsCursor.moveToPosition(-1);
        int totalUnreadCount = 0;
        while (accountsCursor.moveToNext()) {
            // We support a mode where you are looking through accounts
            long nextAccountId = accountsCursor.getLong(
                    accountsCursor.getColumnIndex("_id"));
            if (nextAccountId != this.accountId && extras.isAccount) {
                addAccountRow(extras, accountsCursor);
            } else if (nextAccountId == this.accountId && !extras.isAccount) {
                // Load mailboxes
                loadMailboxes(extras, nextAccountId);
            }
            // The type 0 unread count of every account is added to the total, the selected account
            // included, in both modes.
            totalUnreadCount += Mailbox.getUnreadCountByAccountAndMailboxType(
                    context, nextAccountId, 0);

        }
        if (extras.isAccount) {
            // Show a pending account row when the managed configuration asks for account setup
            if (ManagedConfiguration.needsAccountSetup(context)) {
                addPendingAccountRow(extras, ManagedConfiguration.getRestrictedAddress(context));
            }
            // The pending row, when present, always comes before "Add account" at the bottom of
            // the list.
            addAddAccountRow(extras);
        }
        extras.unreadCount = totalUnreadCount;
    }

    /**
     * Add special mailboxes to the drawer based on the list of mailbox IDs provided.
     *
     * @param extras The cursor to write the rows into.
     * @param accountId The ID of the account the mailboxes should belong to.
     * @param decrementedMailboxIds The mailbox IDs to be created as special mailboxes.
     * @return True if at least one special mailbox was added, false if none was added.
     */
    private boolean addSpecialMailboxes(
            NavigationDrawerAdapter.CursorWithExtras extras, long accountId,
            Long... decrementedMailboxIds) {
        // The header is added once, just before the first row that passes. If none pass, nothing
        // is added and false is returned.
        boolean addHeader = true;
        boolean anyMailboxAdded = false;
        for (long decrementedMailboxId: decrementedMailboxIds) {
            if (NavigationDrawerUtil.isMailboxShown(context, accountId, decrementedMailboxId)) {
                if (addHeader) {
                    addFiltersHeaderRow(extras, accountId);
                    addHeader = false;
                }
                // Each row has row type 7, mailbox type 7 and a message count of 0. The row order
                // follows the order of the ids passed in.
                addRow(extras, 7, decrementedMailboxId,
                        folderProperties.getSpecialFolderName(context, decrementedMailboxId),
                        null, 7, 0, accountId);
                extras.filterCount++;
                anyMailboxAdded = true;
            }
        }
        return anyMailboxAdded;
    }

    private boolean isMailboxVisible(Mailbox mailbox) {
        // Mailboxes that are not filters always count as visible. Filters depend on their filter
        // id, not on their own id.
        return !mailbox.mIsFilter
                || !NavigationDrawerUtil.isMailboxShown(context, mailbox.accountKey,
                mailbox.mFilterId);
    }

    private void addDividerRow(MatrixCursor cursor, long accountId) {
        addRowNoLevel(cursor, 10, -1L, null, null, 0,
                accountId);
    }

    /**
     * Adds a row containing the total unread messages count.
     * @param extras The cursor to write to.
     * @param accountId The id of the accountID covered by the cursor.
     */
    private void addUnreadMessagesRow(NavigationDrawerAdapter.CursorWithExtras extras, long accountId) {
        String title = folderProperties.getSpecialFolderName(context, -15L);
        int mailboxCountValue = EmailContent.Message.getFilterMessageCount(getContext(),
                accountId, -15L);
        // The row has row type 8, row id -15 and mailbox type 11. Its count comes from the filter
        // message count, not from a mailbox.
        addRow(extras, 8,
                -15L, title,
                null, 11, mailboxCountValue, accountId);
    }

    /**
     * Adds the row showing basic info on an account.
     * @param extras The drawer cursor to write to.
     * @param cursor The accounts cursor to get the account from.
     */
    private void addAccountRow(NavigationDrawerAdapter.CursorWithExtras extras, Cursor cursor) {
        long accountKey = cursor.getLong(cursor.getColumnIndex("_id"));
        // An id of -1 logs an error and adds no row for this account.
        if (accountKey == -1L) {
            Elog.error(NavigationDrawerAdapter.class, "Account not found!");
            return;
        }
        int unreadPerAccount = Mailbox.getUnreadCountByAccountAndMailboxType(context, accountKey, 0);
        String displayName = NavigationDrawerUtil.getDisplayName(cursor);
        String accountName = NavigationDrawerUtil.getEmailAddress(cursor);

        // An address without '@' is replaced by a hint text.
        if (accountName != null && !accountName.contains("@")) {
            accountName = NavigationDrawerUtil.getAccountPushHint(context);
        }
        addRowNoLevel(extras, 0, accountKey, displayName,
                accountName, unreadPerAccount, accountKey);
    }

    /**
     * Adds a header for the filters row.
     * @param cursor the cursor to write to.
     * @param accountId the account ID to use as tag in the row.
     */
    private void addFiltersHeaderRow(MatrixCursor cursor, long accountId) {
        String title = context.getString(R.string.navigation_drawer_filter_header);
        addRowNoLevel(cursor, 3, NavigationDrawerAdapter.Setting.FILTERS.id, title, null, 0,
                accountId);
    }

    /**
     * Adds the default special mailboxes of the account.
     *
     * @param extras The cursor to write to.
     * @param accountId The account id which mailboxes will be added.
     * @return true if at least one mailbox is added, else false.
     */
    private boolean addDefaultMailboxes(NavigationDrawerAdapter.CursorWithExtras extras, long accountId) {
        boolean anyDefaultMailboxes;
        long sentIdToUse;
        Account account = Account.restoreAccountWithId(context, accountId);
        // An account that cannot be restored falls back to -11, the same as a non-Exchange
        // account.
        if (account == null || !AccountUtilities.isExchangeAccount(account, context)) {
            sentIdToUse = -11L;
        } else {
            // Exchange accounts use another sent mailbox id.
            sentIdToUse = -14L;
        }
        anyDefaultMailboxes = addSpecialMailboxes(
                extras, accountId,
                -9L,
                -10L,
                sentIdToUse,
                -12L,
                -13L);
        return anyDefaultMailboxes;
    }

    /**
     * Adds the header for the recent mailboxes part of the drawer
     * @param cursor The cursor to write to.
     */
    private void addRecentHeaderRow(MatrixCursor cursor, long accountId) {
        String title = context.getString(R.string.mailbox_list_recent_mailboxes);
        addRowNoLevel(cursor, 4, NavigationDrawerAdapter.Setting.RECENT_FOLDERS.id,
                title, null, 0, accountId);
    }

    /**
     * Adds recent mailboxes to the drawer the mailboxes are added in the order stored in the
     * RecentMailboxManager.
     *
     * @param extras The cursor to write to.
     * @param accountId The account id which mailboxes will be added.
     * @return true if at least one mailbox is added, else false.
     */
    private boolean addRecentMailboxes(NavigationDrawerAdapter.CursorWithExtras extras, long accountId) {
        // Get the stored recent mailboxes
        ArrayList<Long> recentMailboxes = RecentMailboxManager.getInstance()
                .getRecentMailboxIds(context,
                        accountId);

        boolean anyRecentMailboxes = false;

        // An empty list adds neither the divider nor the header, and the method returns false.
        if (recentMailboxes.size() > 0) {
            // Iterate over the stored recent mailboxes
            boolean addHeader = true;
            // A counter used to add a max of 3 folders to the drawer.
            int recentMailboxesToAdd = 0;
            for (long mailboxId : recentMailboxes) {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);

                // Mailboxes that no longer exist are skipped and do not count toward the limit of
                // 3.
                if (mailbox == null) {
                    Elog.printErrorFormatted(NavigationDrawerAdapter.class,
                            "addRecentMailboxes: Mailbox with id %d is null", mailboxId);
                    continue;
                }

                // Only add visible mailboxes
                if (isMailboxVisible(mailbox)) {
                    // add if this recent mailbox fits
                    if (recentMailboxesToAdd++ < 3) {
                        if (addHeader) {
                            addDividerRow(extras, accountId);
                            addRecentHeaderRow(extras, accountId);
                            addHeader = false;
                        }
                        addRow(extras, 6, mailboxId, mailbox.displayName,
                                null, 1, 0,
                                accountId);
                        extras.recentCount++;
                        anyRecentMailboxes = true;
                    }
                }

                // Test to see if the current mailbox is the "current mailbox"
                if (this.mailboxId == mailboxId) {
                    extras.folderName = mailbox.displayName;
                    extras.mailboxesLoaded = true;
                }
            }
        }
        return anyRecentMailboxes;
    }

    /**
     * Adds a row for folder list.
     * @param cursor The cursor to write to.
     */
    private void addFolderListRow(MatrixCursor cursor, long accountId) {
        String title = context.getString(R.string.mailbox_list_account_selector_show_all_folders);
        addRowNoLevel(cursor, 5, NavigationDrawerAdapter.Setting.FOLDER_LIST.id,
                title, null, 0, accountId);
    }

    /**
     * Adds a row for customize list.
     * @param cursor The cursor to write to.
     */
    private void addCustomizeRow(MatrixCursor cursor, long accountId) {
        String title = context.getString(R.string.action_bar_customize_list_title);
        addRowNoLevel(cursor, 5, NavigationDrawerAdapter.Setting.CUSTOMIZE.id, title, null, 0,
                accountId);
    }


    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        NavigationDrawerAdapter.CursorWithExtras cursorWithExtras =
                new NavigationDrawerAdapter.CursorWithExtras(cursorColumns, cursor);
        populateExtras(cursorWithExtras, cursor);
        // Runs after populateExtras, so the selection is made against the finished set of rows.
        cursorWithExtras.update(context, accountId, mailboxId);
        return cursorWithExtras;
    }
}
