/*
 * Loads one account's mailboxes from Mailbox.FOLDER_LIST_URI and rewrites them through
 * FolderListUtil.addFolderRows into a ClosingMatrixCursor with COLUMNS, adding separator,
 * section-header and summary rows. The same background pass reads the Account and its protocol,
 * and the fragment takes those through the two getters once the cursor is delivered.
 */
package com.velnenor.email.folder;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.email.data.ClosingMatrixCursor;
import com.velnenor.email.data.ThrottlingCursorLoader;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

public class FolderListLoader extends ThrottlingCursorLoader  {

    /**
     * The order must match the order in which FolderListUtil.addRow adds values.
     */
    public static final String[] COLUMNS = {
            "_id",
            "displayName",
            "type",
            "parentKey",
            "unreadCount",
            "serverId",
            "childCount",
            "syncTime",
            "rowType",
            "level",
            "syncedFolder"
    };

    private final long accountId;

    private Account account;

    private String accountDescription;

    FolderListLoader(Context context, long accountId) {
        // The account id, as a string, is the only entry in the string array given to the base
        // loader.
        super(context, Mailbox.FOLDER_LIST_URI, null, null, new String[] { Long.toString(accountId) }, null);
        this.accountId = accountId;
    }

    public Account loadWithoutThrottle() {
        // Returns the account read by the last loadInBackground. It is null before the first load,
        // or when no account has this id.
        return account;
    }

    public String getAccountDescription() {
        return accountDescription;
    }

    @Override
    public Cursor loadInBackground() {
        final Cursor mailboxList = super.loadInBackground();
        ClosingMatrixCursor result = new ClosingMatrixCursor(COLUMNS, mailboxList);
        boolean handleCommonMailboxes = true;
        // addFolderRows reads the current row before it moves, so the cursor is put on the first
        // row. An empty list adds no rows.
        if (mailboxList.moveToFirst()) {
            FolderListUtil.addFolderRows(getContext(), result, mailboxList, false, -1L, -1, -1L, handleCommonMailboxes);
        }
        // Returns the source cursor to before its first row after addFolderRows has moved it.
        mailboxList.moveToPosition(-1);
        account = Account.restoreAccountWithId(getContext(), accountId);
        accountDescription = account != null ? account.getProtocol(getContext()) : null;
        return result;
    }
}
