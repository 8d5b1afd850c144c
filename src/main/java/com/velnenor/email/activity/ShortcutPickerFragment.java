package com.velnenor.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * Lists what a shortcut can point at. The host activity (PickerCallback) gets the choice.
 */
public class ShortcutPickerFragment {

    public interface PickerCallback {
        Integer getFolderRowStyle(Account account);
        void onAccountSelected(Account account, long mailboxId);
        void onPickerDone(boolean newUseSmartMailboxes, boolean newUseUnifiedInbox);
        void showAccountList();
    }

    /** The accounts; picking one makes a shortcut to its inbox (mailbox type 0). */
    public static class AccountShortcutPickerFragment extends ListFragment {
        private static final String[] PROJECTION = {"_id", "displayName", "emailAddress"};

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final Context context = getActivity().getApplicationContext();
            new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... params) {
                    return context.getContentResolver().query(Account.CONTENT_URI, PROJECTION,
                            null, null, "displayName");
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    onAccountsLoaded(cursor);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void onAccountsLoaded(Cursor cursor) {
            if (!isAdded()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            PickerCallback callback = (PickerCallback) getActivity();
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                callback.onPickerDone(false, false);
                return;
            }
            setListAdapter(new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_list_item_2, cursor,
                    new String[] {"displayName", "emailAddress"},
                    new int[] {android.R.id.text1, android.R.id.text2}, 0));
            callback.showAccountList();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Account account = Account.restoreAccountWithId(getActivity(), id);
            if (account != null) {
                ((PickerCallback) getActivity()).onAccountSelected(account,
                        Mailbox.findMailboxOfType(getActivity(), id, 0));
            }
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
