package com.velnenor.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.mail.log.Elog;

import java.util.ArrayList;

/**
* The SearchHistory class represents search suggestions which are stored in database
*/
public class SearchHistory extends EmailContent implements EmailContent.SearchHistoryColumns {
    /**
     * Column order matters: restore reads by index, so 0 is _id, 1 is accountKey, 2 is
     * suggestion and 3 is timestamp.
     */
    public static final String[] projection =
        {
            "_id", "accountKey", "suggestion", "timestamp"
        };
    public static final Uri contentUri = Uri.parse(EmailContent.BASE_URI + "/SearchHistory");

    public static final String[] suggestionProjection = {
        "suggestion"
    };

    /**
     * The row Id in the SearchHistory table
     */
    private long rowId;

    /**
     * The search query string
     */
    private String suggestion;

    /**
     * The time when the search was saved
     */
    private long timestamp;

    /**
     * The Account the search refers to
     */
    private long accountKey;

    /**
     * Creates a new SearchHistory object from the provided parameters
     *
     * @param suggestion the search query string
     * @param accountKey the key of the account this search refers to
     */
    public SearchHistory(String suggestion, long accountKey) {
        mBaseUri = contentUri;
        this.suggestion = suggestion;
        // The timestamp is taken when the object is built, not when the row is inserted. Queries
        // sort newest first by it.
        timestamp = now();
        this.accountKey = accountKey;
    }

    /**
     * Deletes all the search histories in the database
     *
     * @param context the context to use for this operation
     * @return the number of deleted SearchHistory
     */
    public static int deleteAll(final Context context) {
        return context.getContentResolver().delete(contentUri, null, null);
    }

    /**
     * Returns a cursor for searchHistory matching provided searchQuery and accountId
     *
     * @param context the context to use for this operation
     * @param searchQuery the matching query
     * @param accountKey the account id
     * @param limit the number of suggestion to be returned
     * @return searchSuggestion the cursor on matching SearchHistory
     */
    public static Cursor querySuggestions(Context context, String searchQuery, long accountKey,
            int limit) {
        return queryWithProjection(suggestionProjection, context, searchQuery, accountKey, limit);
    }

    private static Cursor queryWithProjection(String[] projection, Context context,
            String searchQuery, long accountKey, int limit) {


        final String selection;

        // For the all-accounts key there is no account filter. GROUP BY travels inside the
        // selection text, so a suggestion saved once per account comes back as a single row. The
        // placeholders must stay in step with buildSelectionArgs, which leaves out the account id
        // in the same case.
        if (isAllAccounts(accountKey)) {
            selection = "suggestion LIKE ? GROUP BY suggestion";
        } else {
            selection = "accountKey=? AND suggestion LIKE ?";
        }

        // A limit of 0 queries the plain URI. Any other limit is passed as the id segment, e.g. a
        // limit of 5 gives contentUri/5.
        Uri uri = limit == 0 ? contentUri : EmailContent.uriWithId(contentUri, limit);

        return context.getContentResolver().query(uri,
                projection, selection, buildSelectionArgs(accountKey, searchQuery),
                "timestamp DESC");
    }

    /**
     * Creates a new Searchhistory in the database
     *
     * @param context the context to use for this operation
     * @param searchQuery the searchQuery to save
     * @param accountKey the accountKey the search refers to
     */
    public static void saveSearch(Context context, String searchQuery, long accountKey) {
        // Null or empty queries are never saved.
        if (TextUtils.isEmpty(searchQuery)) {
            return;
        }
        // The all-accounts key is never stored itself. One row is inserted per existing account,
        // each with that account's id, and nothing is inserted when there are no accounts.
        if (isAllAccounts(accountKey)) {
            Cursor accounts = context.getContentResolver().query(Account.CONTENT_URI,
                    Account.ID_PROJECTION, null, null, null);
            if (accounts == null) {
                Elog.printError(SearchHistory.class,
                        "Trying to save search term, but no accounts were fetched from the db");
                return;
            }
            try {
                //create a new search suggestion for each account
                while (accounts.moveToNext()) {
                    final ContentValues cv = new SearchHistory(searchQuery,
                            accounts.getInt(0)).toContentValues();
                    context.getContentResolver().insert(SearchHistory.contentUri, cv);
                }
            } finally {
                accounts.close();
            }
        } else {
            final ContentValues cv = new SearchHistory(searchQuery, accountKey).toContentValues();
            context.getContentResolver().insert(SearchHistory.contentUri, cv);
        }
    }

    private static boolean isAllAccounts(long accountKey) {
        // Both the query and the save paths treat this exact key as all accounts.
        return accountKey == Account.ACCOUNT_ID_COMBINED_VIEW;
    }

    /**
     * To get the selectionArgs to be used in SearchHistory query.
     *
     * @param accountId ID of the account.
     * @param suggestion The query String.
     * @return The search arguments.
     */
    public static String[] buildSelectionArgs(Long accountId, String suggestion) {
        // Arguments follow the order of the ? marks in the selections: the account id first, then
        // the LIKE pattern. For example, account 7 and "foo" give ["7", "%foo%"], while the
        // all-accounts key with "foo" gives only ["%foo%"].
        final ArrayList<String> result = new ArrayList<String>();
        if (!isAllAccounts(accountId)) {
            result.add(Long.toString(accountId));
        }
        if (suggestion != null) {
            result.add("%" + suggestion + "%");
        }
        return result.toArray(new String[result.size()]);
    }

    /** Returns the current timestamp */
    private static long now() {
        return System.currentTimeMillis();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("suggestion", suggestion);
        values.put("timestamp", timestamp);
        values.put("accountKey", accountKey);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        // The cursor must follow the projection order above. Note that accountKey is index 1 and
        // suggestion is index 2.
        mBaseUri = contentUri;
        rowId = cursor.getLong(0);
        suggestion = cursor.getString(2);
        timestamp = cursor.getLong(3);
        accountKey = cursor.getLong(1);
    }
}
