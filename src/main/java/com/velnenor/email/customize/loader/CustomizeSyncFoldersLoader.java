package com.velnenor.email.customize.loader;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.email.data.ClosingMatrixCursor;
import com.velnenor.email.data.ThrottlingCursorLoader;
import com.velnenor.email.folder.FolderListLoader;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * A loader that fetches the {@link Mailbox}:es of an account, except for the
 * ones of type 3 and 4, and returns them as folder list rows in a
 * {@link android.database.Cursor}.
 */
public class CustomizeSyncFoldersLoader extends ThrottlingCursorLoader {

    /**
     * @param context The context.
     * @param accountId The account ID.
     */
    public CustomizeSyncFoldersLoader(Context context, long accountId) {
        // The account ID is the folder list URI's own argument; the selection narrows its rows.
        // Mailboxes of types 3 and 4 are left out.
        super(
                context,
                Mailbox.FOLDER_LIST_URI,
                null,
                "type!=4 AND type!=3",
                new String[] {
                        Long.toString(accountId)
                        },
                null
        );
    }

    /**
     * Returns the same cursor as loadInBackground().
     */
    @Override
    public Cursor onLoadInBackground() {
        return loadInBackground();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = super.loadInBackground();
        ClosingMatrixCursor result = new ClosingMatrixCursor(FolderListLoader.COLUMNS, c);

        // Add the regular rows
        // c is moved to its first row before its rows are copied, then rewound to position -1, so
        // a later moveToNext() on it starts at the first row again. An empty c adds no rows.
        if (c.moveToFirst()) {
            FolderListUtil.addFolderRows(
                    getContext(),
                    result,
                    c,
                    false,
                    -1L,
                    -1,
                    -1L,
                    true);
        }

        // Rewind the source cursor.
        c.moveToPosition(-1);

        return result;
    }
}
