/*
 * Builds the search list's cursor by merging up to three saved search-history matches with up to
 * three content suggestions for the last typed word, in the columns _id, listItemValue and
 * listItemType. The constructor registers a ListObserver on EmailContent.CONTENT_URI, and each
 * change it sees triggers onContentChanged so the load reruns. The observer is dropped in onReset
 * or when a caller invokes unregisterObserver.
 */
package com.velnenor.email.toolbar.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.text.TextUtils;

import com.velnenor.email.data.ClosingMatrixCursor;
import com.velnenor.email.data.ThrottlingCursorLoader;
import com.velnenor.email.provider.ContentSuggestion;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.SearchHistory;
import com.velnenor.mail.log.Elog;

public class SearchResultCursorLoader extends ThrottlingCursorLoader {

    /** The search term */
    private String searchTerm;

    /** The account id for fetching the right suggestions */
    private long accountId;

    private String suggestionTerm;

    private MatrixCursor resultCursor;

    private ListObserver observer;

    private ContentResolver resolver;


    /**
     * Constructor
     *
     * @param context that is needed during loader initialization
     * @param term for filtering the database query
     */
    public SearchResultCursorLoader(final Context context, final String term,
            final long id) {
        super(context);
        accountId = id;
        searchTerm = term.trim();
        // A trailing space empties the suggestion term, e.g. "meet " gives "" so no suggestion
        // rows are added, while "meet jo" gives "meet jo".
        suggestionTerm = term.endsWith(" ") ? "" : term.trim();
        observer = new ListObserver();
        resolver = getContext().getContentResolver();
        resolver.registerContentObserver(EmailContent.CONTENT_URI, false, observer);
    }

    /**
     * Splits on single spaces and returns the last non-blank piece, e.g. "meet  jo" gives "jo"; an
     * empty or all-space term gives "".
     */
    private String lastWord(String term) {
        String[] parts = term.split(" ");
        for (int i = parts.length-1; i >= 0; --i) {
            String last = parts[i].trim();
            if (!last.equals("")) {
                return last;
            }
        }
        return "";
    }

    /**
     * Unregister the content observer
     */
    public void unregisterObserver() {
        if (observer != null) {
            // The observer field is not cleared after unregistering, so a second call lands here
            // and is only logged.
            try {
                resolver.unregisterContentObserver(observer);
            } catch (IllegalStateException e) {
                Elog.warn(getClass(), "Observer was not registered!");
            }
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        unregisterObserver();
    }

    /**
     * Build a cursor with the suggestion rows (type 1) followed by the history rows (type 0)
     */
    @Override
    public Cursor loadInBackground() {
        Cursor history = SearchHistory.querySuggestions(getContext(), searchTerm, accountId, 3);
        Cursor suggestions = ContentSuggestion.querySuggestions(getContext().getContentResolver(),
                lastWord(suggestionTerm), accountId, 3);
        resultCursor = new ClosingMatrixCursor(
                new String[]{"_id", "listItemValue", "listItemType"}, history, suggestions);
        int rowId = 0;
        // The suggestions cursor is walked to its end even when no rows are kept; rowId runs on
        // across both loops so _id stays unique, e.g. two suggestions and three history rows get
        // ids 0 to 4.
        while (suggestions.moveToNext()) {
            if (!TextUtils.isEmpty(suggestionTerm)) {
                resultCursor.addRow(new Object[]{rowId, suggestions.getString(0), 1});
                rowId++;
            }
        }
        while (history.moveToNext()) {
            resultCursor.addRow(new Object[]{rowId, history.getString(0), 0});
            rowId++;
        }
        return resultCursor;
    }

    /**
     * Reloads the list when the observed content changes
     */
    private class ListObserver extends ContentObserver {
        /**
         * The Handler is bound to the looper of the thread that builds the loader, and onChange is
         * delivered there.
         */
        public ListObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            SearchResultCursorLoader.this.onContentChanged();
        }
    }
}
