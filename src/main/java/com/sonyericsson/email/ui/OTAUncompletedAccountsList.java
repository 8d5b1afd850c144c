/*
 * Shows the accounts returned by the adapter's loader, followed by a final "Other" row. onCreate
 * wires the adapter into the list and then starts the loader, whose callback swaps each finished
 * cursor into the adapter. Tapping the last row opens generic account setup. Tapping any other row
 * moves the cursor to that row and starts push account setup with that row's address and account
 * id.
 */
package com.sonyericsson.email.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.setup.AccountSetupBasics;
import com.velnenor.email.activity.setup.PushAccountSetup;

/**
 * List of configured OTA accounts that have not had config completed.
 */
public class OTAUncompletedAccountsList extends ThemedAppCompatActivity implements
        AdapterView.OnItemClickListener {

    private OTAUncompletedAccountsListAdapter accountsAdapter;

    /**
     * Start from anywhere to review the accounts.
     * @param caller Caller context
     */
    public static void startList(Activity caller) {
        Intent listIntent = new Intent(caller,
                OTAUncompletedAccountsList.class);
        // If an instance already sits in the task, the activities above it are cleared instead of
        // a new copy being stacked.
        listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        caller.startActivity(listIntent);
    }

    @Override
    public ThemedAppCompatActivity.ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ota_uncomplete_account_list);
        accountsAdapter = new OTAUncompletedAccountsListAdapter(this);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(accountsAdapter);
        listView.setOnItemClickListener(this);

        // The loader starts only after the adapter exists, because onLoadFinished writes into it.
        loadAccounts();
    }

    /**
     * Load the push account list.
     */
    private void loadAccounts() {
        // Id 7 names this loader in the manager; initLoader reuses an existing loader with that
        // id, for example after a configuration change, rather than querying again.
        getSupportLoaderManager().initLoader(7,
                null, new AccountLoaderCallback());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter counts one row beyond the cursor rows; with 2 accounts the count is 3, and
        // position 2 is "Other".
        if (position == accountsAdapter.getCount() - 1) {
            // Go to account type chooser
            AccountSetupBasics.startSetup(this, false);
        } else {
            // Go to account setup with got account address
            accountsAdapter.getCursor().moveToPosition(position);
            // Both getters read the cursor's current row, so they depend on the moveToPosition
            // call just above.
            String emailAddress = accountsAdapter.getEmailAddress();
            long accountId = accountsAdapter.getAccountId();
            PushAccountSetup.start(this, emailAddress, accountId);
        }
    }

    /**
     * Loads the list of accounts directly from Database.
     */
    private class AccountLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return OTAUncompletedAccountsListAdapter.createLoader(OTAUncompletedAccountsList.this);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // The adapter's getCount and getView read the new cursor, so the list reflects the
            // latest query.
            accountsAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
    }
}
