/*
 * Two list fragments make up a shortcut picker. The account fragment loads accounts off the main
 * thread and puts a combined-view row in front when there are at least two. A tap on an account
 * replaces the account fragment in R.id.shortcut_list with the folder fragment and passes the
 * account id as an argument. The folder fragment rebuilds the Account, fills an in-memory cursor
 * of folder ids and names, and reports the tapped folder through PickerCallback.onAccountSelected.
 * Both fragments cast the host activity to PickerCallback, and both drop their adapter's cursor in
 * onDestroy.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * Lists what a shortcut can point at. The host activity (PickerCallback) gets the choice.
 */
public class ShortcutPickerFragment {

    /**
     * Implemented by the host activity; each fragment here casts getActivity() to it, which throws
     * ClassCastException when the host does not implement it.
     */
    public interface PickerCallback {
        /**
         * A result of 0 makes the folder fragment list the fixed combined-view mailboxes instead
         * of querying the account's folders.
         */
        Integer getFolderRowStyle(Account account);
        void onAccountSelected(Account account, long mailboxId);
        /**
         * Called with both flags false when there is nothing to pick: no accounts, or a null query
         * result.
         */
        void onPickerDone(boolean newUseSmartMailboxes, boolean newUseUnifiedInbox);
        /**
         * Called once the account list has its adapter, so the host can show it.
         */
        void showAccountList();
    }

    /**
     * The accounts, after the combined view when there is one (from two accounts, as the drawer
     * shows it); picking one lists its folders.
     */
    public static class AccountShortcutPickerFragment extends ListFragment {
        /**
         * SimpleCursorAdapter needs the _id column, which also becomes the id passed to
         * onListItemClick.
         */
        private static final String[] PROJECTION = {"_id", "displayName", "emailAddress"};

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The application context is captured on the main thread, so the background query does
            // not go through the fragment, which may be detached by then.
            final Context context = getActivity().getApplicationContext();
            new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... params) {
                    Cursor accounts = context.getContentResolver().query(Account.CONTENT_URI,
                            PROJECTION, null, null, "displayName");
                    // A null cursor or a single account goes back as it is, without the combined
                    // row.
                    if (accounts == null || accounts.getCount() < 2) {
                        return accounts;
                    }
                    // The extra row uses the same three columns so MergeCursor can stack it above
                    // the accounts; its email column is null, which leaves text2 empty. For
                    // example, three accounts give four rows, with the combined view at position
                    // 0.
                    MatrixCursor combined = new MatrixCursor(PROJECTION);
                    combined.addRow(new Object[] {Account.ACCOUNT_ID_COMBINED_VIEW, context
                            .getString(R.string.mailbox_list_account_selector_combined_view), null});
                    return new MergeCursor(new Cursor[] {combined, accounts});
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    // onPostExecute runs on the main thread, where the adapter can be set.
                    onAccountsLoaded(cursor);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void onAccountsLoaded(Cursor cursor) {
            // The fragment may have been removed while the query ran; the cursor then has no owner
            // and is closed here.
            if (!isAdded()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            PickerCallback callback = (PickerCallback) getActivity();
            // An empty or failed result ends the picker; the cursor is closed because no adapter
            // takes it.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                callback.onPickerDone(false, false);
                return;
            }
            // The adapter takes the cursor over; onDestroy releases it with changeCursor(null),
            // which closes it.
            setListAdapter(new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_list_item_2, cursor,
                    new String[] {"displayName", "emailAddress"},
                    new int[] {android.R.id.text1, android.R.id.text2}, 0));
            callback.showAccountList();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Bundle args = new Bundle();
            // The id is the row's _id, so the combined-view row passes
            // Account.ACCOUNT_ID_COMBINED_VIEW on to the folder fragment.
            args.putLong("accountId", id);
            MailboxShortcutPickerFragment folders = new MailboxShortcutPickerFragment();
            folders.setArguments(args);
            // The replacement is put on the back stack so Back returns to the account list.
            getFragmentManager().beginTransaction().replace(R.id.shortcut_list, folders)
                    .addToBackStack(null).commit();
        }

        @Override
        public void onDestroy() {
            // The adapter is null when loading ended early or the fragment left before the query
            // finished.
            if (getListAdapter() != null) {
                ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
            }
            super.onDestroy();
        }
    }

    /**
     * The folders of an account, or those of the combined view (row style 0); picking one makes
     * a shortcut to it.
     */
    public static class MailboxShortcutPickerFragment extends ListFragment {
        /** The combined view's inbox, drafts and outbox. */
        private static final long[] COMBINED_MAILBOXES = {-2L, -5L, -6L};
        private static final String[] PROJECTION = {"_id", "type", "displayName"};
        /**
         * Written on the background thread and read on the main thread in onListItemClick; null
         * when no account row matched the id.
         */
        private Account account;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final Context context = getActivity().getApplicationContext();
            // The id and the callback are read on the main thread before the task starts, so the
            // background work calls neither getArguments nor getActivity.
            final long accountId = getArguments().getLong("accountId");
            final PickerCallback callback = (PickerCallback) getActivity();
            new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... params) {
                    // A virtual id has no account row, so a bare Account carrying the id and the
                    // combined-view name is built; the row style check and the selection callback
                    // still get an account.
                    if (Account.isVirtualAccount(accountId)) {
                        account = new Account();
                        account.id = accountId;
                        account.displayName = context.getString(
                                R.string.mailbox_list_account_selector_combined_view);
                    } else {
                        account = Account.restoreAccountWithId(context, accountId);
                    }
                    // A missing account yields null, and onPostExecute then leaves the list
                    // without an adapter.
                    return account == null ? null : queryFolders(context, callback);
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    if (!isAdded() || cursor == null) {
                        return;
                    }
                    setListAdapter(new SimpleCursorAdapter(getActivity(),
                            android.R.layout.simple_list_item_1, cursor,
                            new String[] {"displayName"}, new int[] {android.R.id.text1}, 0));
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /** The rows to pick from, named as the folder list names them. */
        private Cursor queryFolders(Context context, PickerCallback callback) {
            // Folder names come from FolderProperties, so they read as the folder list names them.
            FolderProperties properties = FolderProperties.getInstance();
            MatrixCursor rows = new MatrixCursor(new String[] {"_id", "displayName"});
            // getFolderRowStyle is called here on the background thread.
            if (callback.getFolderRowStyle(account) == 0) {
                // Three fixed rows, in the array's order, each named by getSpecialFolderName.
                for (long mailboxId : COMBINED_MAILBOXES) {
                    rows.addRow(new Object[] {mailboxId,
                            properties.getSpecialFolderName(context, mailboxId)});
                }
                return rows;
            }
            // Keeps the account's mailboxes of type below 64 other than 8, sorted by type and then
            // name; the account id goes in as a bound argument.
            Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI, PROJECTION,
                    "accountKey=? AND type<64 AND type!=8",
                    new String[] {Long.toString(account.id)}, "type, displayName");
            if (c != null) {
                try {
                    // Rows are copied into the MatrixCursor and the query cursor is closed in
                    // finally, so the list holds only the in-memory copy; getDisplayName reads the
                    // query cursor at its current row.
                    while (c.moveToNext()) {
                        rows.addRow(new Object[] {c.getLong(0),
                                properties.getDisplayName(context, c)});
                    }
                } finally {
                    c.close();
                }
            }
            // A null query result gives an empty list, not null.
            return rows;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ((PickerCallback) getActivity()).onAccountSelected(account, id);
        }

        @Override
        public void onDestroy() {
            if (getListAdapter() != null) {
                ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
            }
            super.onDestroy();
        }
    }
}
