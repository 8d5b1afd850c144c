package com.velnenor.email.customize.loader;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.email.utils.AccountUtilities;
import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.email.data.ClosingMatrixCursor;
import com.velnenor.email.data.ThrottlingCursorLoader;
import com.velnenor.email.folder.FolderListLoader;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * A loader that fetches the {@link Mailbox}:es of an {@link Account}, except for
 * the ones of type 7 and the ones of type 1 that are not synced folders.
 *
 * The mailboxes are followed by a filter header and the special folders and
 * returned as a {@link android.database.Cursor}.
 */
public class CustomizeVisibleFoldersLoader extends ThrottlingCursorLoader {
    /**
     * Kept so the account can be looked up when the special folder rows are built.
     */
    private final long accountId;

    /**
     *
     * @param context The context.
     * @param accountId The ID of the account.
     */
    public CustomizeVisibleFoldersLoader(Context context, long accountId) {
        super(
                context,
                Mailbox.FOLDER_LIST_URI,
                null,
                "((type!=1 AND type!=7) OR (type=1 AND syncedFolder=1))",
                new String[] {
                        Long.toString(accountId)
                        },
                null
        );
        this.accountId = accountId;
    }

    /**
     * Adds special folders below all other folders.
     * @param result The cursor.
     */
    private void addSpecialFolders(final ClosingMatrixCursor result) {
        Account account = Account.restoreAccount(getContext(), accountId);
        // The attachments entry uses ID -11 by default and -14 for an Exchange account. A null
        // account also gets -11.
        long attachmentsFolder = -11L;
        if (account != null && AccountUtilities.isExchangeAccount(account, getContext())) {
            attachmentsFolder = -14L;
        }

        // Add the special folder rows
        Long[] folderIds = {
                -9L,
                -10L,
                attachmentsFolder,
                -12L,
                -13L};

        FolderProperties folderProperties = FolderProperties.getInstance();
        // Rows are appended in array order, so the special folders appear below the header in
        // exactly this order.
        for (Long folderId : folderIds) {
            long id = folderId;
            // Every special row gets its name from FolderProperties by ID, 5 in two integer
            // columns and 0 in the rest.
            FolderListUtil.addRow(
                    result,
                    id,
                    folderProperties.getSpecialFolderName(getContext(), id),
                    5,
                    0L,
                    0,
                    0,
                    0,
                    0,
                    5,
                    0,
                    0);
        }
    }

    /**
     * Adds the folders from a {@link Mailbox} {@link Cursor} to a
     * {@link ClosingMatrixCursor}.
     *
     * @param result The {@link ClosingMatrixCursor}
     * @param c The {@link Mailbox} {@link Cursor}.
     */
    private void addFolders(final ClosingMatrixCursor result, final Cursor c) {
        // Copies every row of c starting from the first, wherever c was positioned before.
        if (!c.moveToFirst()) {
            return;
        }
        do {
            long curMailboxId = c.getInt(0);
            String curMailboxName = c.getString(1);

            // Columns 0 to 8 of c are read by position, so the mailbox projection must keep this
            // column order. The ninth and eleventh values are always 0.
            FolderListUtil.addRow(
                    result,
                    curMailboxId,
                    curMailboxName,
                    c.getInt(2),
                    c.getInt(3),
                    c.getInt(4),
                    c.getInt(5),
                    c.getInt(6),
                    c.getInt(7),
                    0,
                    c.getInt(8),
                    0);
        } while (c.moveToNext());
    }

    /**
     * Adds a header row with the given title.
     * @param result The items.
     * @param headerTitle The title of the header.
     */
    private void addHeader(ClosingMatrixCursor result,  String headerTitle) {
        // Every header row has ID -1, so the ID alone does not tell two header rows apart.
        FolderListUtil.addRow(
                result,
                -1L /* ID */,
                headerTitle,
                -1,
                -1L,
                -1,
                -1,
                -1,
                -1,
                1,
                0,
                0);
    }

    @Override
    public Cursor onLoadInBackground() {
        return loadInBackground();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = super.loadInBackground();
        ClosingMatrixCursor result = new ClosingMatrixCursor(FolderListLoader.COLUMNS, c);
        String folderHeaderFilter = getContext().getString(R.string.navigation_drawer_filter_header);

        // The order is fixed: the account's folders, then the filter header, then the special
        // folders, which always end the list.
        addFolders(result, c);
        addHeader(result, folderHeaderFilter);
        addSpecialFolders(result);

        return result;
    }
}
