package com.velnenor.email.toolbar.search;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.velnenor.email.R;

/**
 * Email search view
 *
 * A SearchView that reports query and focus changes to a {@link Callback}.
 */
public class EmailSearchView extends SearchView
        implements SearchView.OnQueryTextListener, View.OnFocusChangeListener {

    private static final String STATE_SAVED_STATE = "emailSearchViewSaveState";
    private static final String STATE_SAVED_QUERY = "emailSearchViewQuery";
    private static final String STATE_SAVED_IS_FOCUSED = "emailSearchViewIsFocused";

    private AutoCompleteTextView mSearchText;
    /**
     * True only while the action view expands or collapses or restoreState puts a query back, so
     * text changes the SearchView makes during those steps are not reported to the callback.
     */
    private boolean mSuppressQuery = false;
    private String mQuery = "";
    /**
     * Starts as focused. restoreState clears focus only when the saved value is false.
     */
    private boolean mIsFocused = true;
    /**
     * Never null by default, so the listener methods can call it before setCallback runs.
     */
    private Callback mCallback = EmptyCallback.EMPTY;

    public EmailSearchView(Context context) {
        super(context);
        initViews();
    }

    public EmailSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EmailSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Init views
     */
    private void initViews() {
        // Looks up the SearchView's own text field. Every constructor calls this after super so
        // the field already exists for the cast and the listener.
        mSearchText = (AutoCompleteTextView) findViewById(R.id.search_src_text);
        mSearchText.setOnFocusChangeListener(this);
        this.setOnQueryTextListener(this);
    }

    /**
     * Save the state of the view
     */
    public void saveState(final Bundle saveInstanceState) {
        saveInstanceState.putParcelable(STATE_SAVED_STATE, super.onSaveInstanceState());
        // Saves the raw field text, which may differ from the trimmed mQuery.
        saveInstanceState.putString(STATE_SAVED_QUERY, getQuery().toString());
        saveInstanceState.putBoolean(STATE_SAVED_IS_FOCUSED, mIsFocused);
    }

    /**
     * Restore the state of the search view
     * The content might be explicitly set or restored depending on parameters.
     *
     * @param savedInstanceState that constains all the data needed for the restore
     * @param query              to restore if not null/empty and param @restoreQuery
     * @param restoreQuery       if the query should be be restored
     */
    public void restoreState(final Bundle savedInstanceState, String query, final boolean restoreQuery) {
        super.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_SAVED_STATE));

        // A non-empty query passed in takes priority over the saved one. The saved query is used
        // only when restoreQuery is set.
        if (TextUtils.isEmpty(query)) {
            if (restoreQuery) {
                query = savedInstanceState.getString(STATE_SAVED_QUERY);
            }
        }

        final boolean isFocused = savedInstanceState.getBoolean(STATE_SAVED_IS_FOCUSED);

        if (restoreQuery) {
            // submit is false, so restoring the text never reaches onQueryTextSubmit, and the
            // flag keeps it from onQueryChanged: the results of the query are already listed.
            mSuppressQuery = true;
            setQuery(query, false);
            mQuery = getQuery().toString().trim();
            mSuppressQuery = false;
        }

        if (!isFocused) {
            // getFocusedChild() may be null here. The view is only handed to onFocusChange, which
            // does not read it.
            unfocusView(getFocusedChild());
        }
    }

    /**
     * Clear the focus from a view and invoke the focus callback
     */
    public void unfocusView(final View view) {
        // The callback is invoked directly, so mIsFocused and the callback see the unfocused state
        // even if clearFocus raises no focus event.
        clearFocus();
        onFocusChange(view, false);
    }

    /**
     * Return the search view focus state
     *
     * @return true if the view or the text field is focused
     */
    public boolean isSearchFocused() {
        return super.isFocused() || mSearchText.isFocused();
    }

    @Override
    public void onActionViewCollapsed() {
        // Collapsing changes the query text, and the flag makes onQueryTextChange ignore that. It
        // is reset afterwards so later typing is reported.
        mSuppressQuery = true;
        super.onActionViewCollapsed();
        mSuppressQuery = false;
    }

    @Override
    public void onActionViewExpanded() {
        mSuppressQuery = true;
        super.onActionViewExpanded();
        mSuppressQuery = false;
    }

    /**************************************************************************************
     * Listener implementations
     */

    /**
     * Listener for focus changes
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        mIsFocused = hasFocus;
        mCallback.onFocusChanged(hasFocus);
    }

    /**
     * Listener for query changes
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        // Returning false leaves these internal changes to the SearchView's default handling.
        if (mSuppressQuery) {
            return false;
        }

        String query = newText.trim();
        // The comparison uses trimmed text, so going from "foo" to "foo " does not notify the
        // callback.
        if (mQuery.equals(query)) {
            return true;
        }

        mQuery = query;

        mCallback.onQueryChanged(mQuery);
        return true;
    }

    /**
     * Listen for query submission
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submission is always reported, even when the query equals the previous one.
        mQuery = query.trim();
        mCallback.onQuerySubmitted(mQuery);
        clearFocus();
        return true;
    }

    /**************************************************************************************
     * Custom implementations
     */

    /**
     * Set the callback receiver
     */
    public void setCallback(@NonNull final Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Update the query content from a search result
     */
    public void setQueryFromResultList(final String query) {
        // Submits only when a query was already entered and differs from the chosen one. With
        // mQuery "ab", picking "abc" submits, while picking "ab" only fills the field. With an
        // empty mQuery, any pick only fills the field.
        setQuery(query, !TextUtils.isEmpty(mQuery) && !mQuery.equals(query));
    }

    /**************************************************************************************
     * Callbacks
     */

    public interface Callback {

        /**
         * Called when the query was changed from user input but before
         * the search was submitted
         *
         * @param query that has changed
         */
        void onQueryChanged(String query);

        /**
         * Called when the search view changes focus
         *
         * @param focused which contains the new focus state for the search view
         */
        void onFocusChanged(boolean focused);

        /**
         * Called when the search was submitted
         *
         * @param query that was published at time of launch
         */
        void onQuerySubmitted(String query);
    }

    /**
     * An empty callback implementation
     */
    public interface EmptyCallback extends Callback {

        EmptyCallback EMPTY = new EmptyCallback() {
            @Override
            public void onQueryChanged(final String query) { /* do nothing */ }

            @Override
            public void onQuerySubmitted(final String query) { /* do nothing */ }

            @Override
            public void onFocusChanged(final boolean focused) { /* do nothing */ }
        };
    }
}
