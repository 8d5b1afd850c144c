/*
 * Answers search-suggestion queries with matching messages and sends every other URI to the
 * recent-queries store set up in the constructor. For each suggestion query, query resets the
 * shared state and loadAccountMailboxes fills accountMailboxPairs. createSuggestions then opens
 * one search cursor per mailbox, and buildSuggestionCursor copies filtered rows into a
 * MatrixCursor through addSuggestionRows, which closes each cursor. suggestionCount carries over
 * from one addSuggestionRows call to the next, so the row limit covers all mailboxes together;
 * this is why query must reset it first.
 */
package com.velnenor.email.provider;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Pair;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.MailListSortUtility;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.List;

/**
 * Search suggestion provider that suggests matching messages from the mailboxes of the
 * selected account, or of all accounts in the combined view.
 */
public class EmailSearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    private static final int SEARCH_SUGGESTION = 0;
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * One more than the rows already added for the current query. It starts at 1, so the check
     * against 50 in addSuggestionRows allows at most 49 rows in total.
     */
    private int suggestionCount = 1;
    /**
     * Account id and mailbox id pairs to search, in the order loadAccountMailboxes adds them. That
     * order decides which mailboxes fill the row limit first.
     */
    private List<Pair<Integer, Long>> accountMailboxPairs = new ArrayList<Pair<Integer, Long>>();

    /**
     * Pairs an open search cursor with the account and mailbox it searched, so each row's intent
     * data can carry both ids.
     */
    private static class EmailSearchSuggestion {
        private int accountId;
        private long mailboxId;
        private Cursor cursor;

        public EmailSearchSuggestion(int accountId, long mailboxId, Cursor cursor) {
            this.accountId = accountId;
            this.mailboxId = mailboxId;
            this.cursor = cursor;
        }

        public int getAccountId() {
            return accountId;
        }

        public long getMailboxId() {
            return mailboxId;
        }

        public Cursor getCursor() {
            return cursor;
        }

    }

    /**
     * addSuggestionRows reads these columns by position (0 id, 1 display name, 2 subject plus
     * snippet, then 6 the search's own searchMode), so reordering them changes the suggestion rows.
     */
    private final String[] mProjection = new String[] {
            "Message._id as _id",
            "Message.displayName as suggest_text_1",
            "Message.subject ||' '|| snippet as suggest_text_2",
            "Message._id as suggest_intent_data_id",
            "timeStamp",
            " CASE WHEN scheduleStatus >= 2 THEN scheduledTime ELSE timeStamp END AS sortIncludingSchedule"
    };

    /**
     * The authority must match the one in URI_MATCHER. DATABASE_MODE_QUERIES makes the superclass
     * store and return recent query strings for URIs this class does not match itself.
     */
    public EmailSearchSuggestionProvider() {
        super();
        setupSuggestions("com.velnenor.email.EmailSearchSuggestionProvider", DATABASE_MODE_QUERIES);
    }

    private long getMailboxId(Cursor c, int type) {
        return Mailbox.findMailboxOfType(getContext(), c.getInt(0), type);
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // The bare suggest path and the same path with one extra segment map to the same code.
        matcher.addURI("com.velnenor.email.EmailSearchSuggestionProvider", SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGESTION);
        matcher.addURI("com.velnenor.email.EmailSearchSuggestionProvider", SearchManager.SUGGEST_URI_PATH_QUERY
                        + "/*", SEARCH_SUGGESTION);
        return matcher;
    }

    private Cursor querySuggestions(String query) {
        loadAccountMailboxes();
        return buildSuggestionCursor(createSuggestions(query, mProjection));
    }

    /**
     * Passes the search text and the mailbox id twice as selection arguments, with no selection
     * string, to the /all search URI.
     */
    private Cursor queryMessages(String query, String[] projection, Long mailboxId) {
        ContentResolver resolver = getContext().getContentResolver();

        String searchQuery = query;
        Uri searchUri = Uri.parse(SearchContent.SEARCH_URI + "/all");
        String[] args = new String[] {
            searchQuery, String.valueOf(mailboxId), String.valueOf(mailboxId)
        };

        return resolver.query(searchUri, projection, null, args,
                MailListSortUtility.getSortOrderClause(null));
    }

    private Cursor buildSuggestionCursor(List<EmailSearchSuggestion> searchSuggestions) {
        // a limit and filter is used in addSuggestionRows
        String[] columnNames = {
                BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA
        };
        // The capacity counts every row of every cursor, before the searchMode filter and the
        // limit, so it can exceed the rows actually added.
        MatrixCursor matrixCursor = new MatrixCursor(columnNames, countRows(searchSuggestions));
        for (EmailSearchSuggestion searchSuggestion : searchSuggestions) {
            addSuggestionRows(matrixCursor, searchSuggestion);
        }
        return matrixCursor;
    }

    /**
     * Opens one cursor per pair before any rows are copied, so every cursor stays open until
     * buildSuggestionCursor has counted and drained it.
     */
    private List<EmailSearchSuggestion> createSuggestions(String query, String[] projection) {
        List<EmailSearchSuggestion> searchSuggestions = new ArrayList<EmailSearchSuggestion>();
        for (Pair<Integer, Long> accountMailboxPair : accountMailboxPairs) {
            Cursor cursor = queryMessages(query, projection, accountMailboxPair.second);
            searchSuggestions.add(new EmailSearchSuggestion(accountMailboxPair.first,
                    accountMailboxPair.second, cursor));
        }
        return searchSuggestions;
    }

    private void addSuggestionRows(MatrixCursor matrix, EmailSearchSuggestion searchSuggestion) {
        // Continues from the count left by earlier mailboxes. If the first mailbox added 30 rows,
        // the counter is 31, so this one can add at most 19 rows before reaching 50; once it
        // reaches 50, later mailboxes add nothing.
        int tmpSuggestionCount = suggestionCount;
        Cursor cursor = searchSuggestion.getCursor();
        try {
            while(tmpSuggestionCount < 50 && cursor.moveToNext()) {
                // Only rows of the searched mailbox itself (searchMode "1", the column the search
                // adds after the projection) become suggestions; skipped rows do not use up the
                // limit.
                if(!"1".equals(searchSuggestion.getCursor().getString(6))) {
                    continue;
                }
                // For example, account 2, mailbox 15 and message 300 give
                // "...ACCOUNT_ID=2&MAILBOX_ID=15&MESSAGE_ID=300"; the extra data below gives
                // "2,15,300".
                String intentData = "content://ui.email.android.com/view/mailbox?ACCOUNT_ID="
                        + searchSuggestion.getAccountId() + "&MAILBOX_ID="
                        + searchSuggestion.getMailboxId() + "&MESSAGE_ID="
                        + searchSuggestion.getCursor().getString(0);
                String intentExtraData = searchSuggestion.getAccountId() + "," +
                        searchSuggestion.getMailboxId() + "," + searchSuggestion.getCursor().getString(0);
                // Values follow columnNames in buildSuggestionCursor: the message id fills both
                // _id and the intent data id, and the icon column holds the resource id as a
                // string.
                matrix.addRow(new String[]{
                        searchSuggestion.getCursor().getString(0),
                        searchSuggestion.getCursor().getString(1),
                        searchSuggestion.getCursor().getString(2), searchSuggestion.getCursor().getString(0),
                        intentExtraData,
                        String.valueOf(R.mipmap.email),
                        intentData});
                tmpSuggestionCount++;
                suggestionCount = tmpSuggestionCount;
            }
        } finally {
            // Runs even when the limit ends the loop early, so cursors of mailboxes past the limit
            // are still closed.
            searchSuggestion.getCursor().close();
        }
    }

    private int countRows(List<EmailSearchSuggestion> searchSuggestions) {
        int rows = 0;
        for (EmailSearchSuggestion searchSuggestion : searchSuggestions) {
            rows = rows + searchSuggestion.getCursor().getCount();
        }
        return rows;
    }

    /**
     * Appends five pairs per selected account, for mailbox types 0, 4, 3, 5 and 6 in that order.
     * Because it only appends, the list must be cleared beforehand.
     */
    private void loadAccountMailboxes() {
        long selAcct = Preferences.getInstance(getContext()).getLastAccountUsed();
        Cursor cursor = getContext().getContentResolver().query(Account.CONTENT_URI, Account.CONTENT_PROJECTION,
                null, null, null);

        try {
            while (cursor.moveToNext()) {
                // The combined view selects all accounts
                if ((selAcct == cursor.getInt(0))
                        || (selAcct == Account.ACCOUNT_ID_COMBINED_VIEW)) {
                        accountMailboxPairs.add(new Pair<Integer, Long>(cursor.getInt(0),
                                getMailboxId(cursor, 0)));
                        accountMailboxPairs.add(new Pair<Integer, Long>(cursor.getInt(0),
                                getMailboxId(cursor, 4)));
                        accountMailboxPairs.add(new Pair<Integer, Long>(cursor.getInt(0),
                                getMailboxId(cursor, 3)));
                        accountMailboxPairs.add(new Pair<Integer, Long>(cursor.getInt(0),
                                getMailboxId(cursor, 5)));
                        accountMailboxPairs.add(new Pair<Integer, Long>(cursor.getInt(0),
                                getMailboxId(cursor, 6)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null for a suggestion query shorter than 3 characters.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        switch (URI_MATCHER.match(uri)) {
            case SEARCH_SUGGESTION:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri:" + uri);
                }
                // The reset and the whole fill run under the instance lock, because
                // suggestionCount and accountMailboxPairs are shared by every query on this
                // provider.
                synchronized (this) {
                    suggestionCount = 1;
                    accountMailboxPairs = new ArrayList<Pair<Integer, Long>>();
                    String query = selectionArgs[0];
                    if (query.length() >= 3) {
                        cursor = querySuggestions(query);
                    }
                }
                break;
            default:
                cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        return cursor;
    }
}
