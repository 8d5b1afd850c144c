package com.velnenor.email.toolbar.search;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.email.utils.DeviceType;
import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.emailcommon.provider.SearchHistory;
import com.velnenor.emailcommon.utility.Utility;

/**
 * Connects the EmailSearchView in a menu item to a list of history and suggestion rows loaded
 * through the LoaderManager. Call setMenuItem before initialize, and call destroy when done.
 */
public class SearchController implements
        LoaderManager.LoaderCallbacks<Cursor>, EmailSearchView.Callback {

    private static final int LOADER_ID_SEARCH_HISTORY = 11;
    /**
     * Shorter queries are reported as short and never launched as a search, but results are still
     * loaded for them.
     */
    private static final int MIN_SEARCH_QUERY_LENGTH = 2;
    private static final String ARG_SEARCH_TERM = "searchTerm";

    private final Activity mActivity;
    private final LoaderManager mLoaderManager;
    private ListView mResultList;
    private MenuItem mMenuItem;
    private SearchResultListAdapter mAdapter;
    private EmailSearchView mSearchView;
    private Animation showAnimation;
    private Animation hideAnimation;
    private long mAccountId;
    private final Callback mCallback;
    private float mItemHeight;

    /** Flag that sets the state for showing and hiding the result list */
    private boolean mListSuspended = false;

    /**
     * Main thread handler, so the delayed show task runs on the UI thread.
     */
    private final Handler handler = Utility.getMainThreadHandler();

    /** The cursor loader that fetches the data from the database */
    private SearchResultCursorLoader mLoader;

    /**
     * Runnable for showing the list
     * This is used to provide a small delay between the focus change until the list shows
     */
    private Runnable showListTask = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time because the data can change during the delay.
            if (mResultList.getAdapter().getCount() == 0) {
                return;
            }

            // Keeps a task that was posted twice from animating the list a second time.
            if (isResultListShown()) {
                return;
            }

            mResultList.setVisibility(View.VISIBLE);
            mResultList.startAnimation(showAnimation);
            mCallback.onResultsShown();
            updateListHeight();
        }
    };

    /** Layout listener */
    //We must set as not final to be able to null it when going to destroy.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver
            .OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The layout listener is added in the constructor, before initialize creates the list.
            if (mResultList == null) {
                return;
            }
            updateListHeight();
        }
    };

    private View mContentView;

    /**************************************************************************************
     * Listeners
     */

    /**
     * Listener for clicks on the list items
     *
     * @param listItemTextView that was clicked
     */
    private void onResultItemClicked(AdapterView<?> parent, View listItemTextView, int position,
            long id) {

        // A LinearLayout row is narrowed to its history text view so the id switch below can match
        // it.
        if (listItemTextView instanceof LinearLayout) {
            listItemTextView = (TextView) listItemTextView.findViewById(R.id.search_history_item);
        }
        String searchString = null;
        switch (listItemTextView.getId()) {
            case R.id.search_history_item:
                searchString = ((TextView) listItemTextView).getText().toString();
                break;

            case R.id.search_suggestion_item:
                // Replace the last word of the query with the suggestion
                String query = mSearchView.getQuery().toString();
                searchString = ((TextView) listItemTextView).getText().toString();
                // Only the last word is replaced. Query "foo ba" with suggestion "bar" gives "foo
                // bar". A query without a space is replaced whole.
                if (query.contains(" ")) {
                    String subStr = query.substring(0, query.lastIndexOf(" "));
                    searchString = subStr + " " + searchString;
                }
                break;
        }

        // Clicks on any other view id leave the query unchanged.
        if (searchString == null) {
            return;
        }
        applyQuery(searchString);
    }

    /**
     * Apply a selected query to the search view
     *
     * @param query String that should be applied
     */
    private void applyQuery(String query) {
        mSearchView.setQueryFromResultList(query);
        mSearchView.clearFocus();
    }

    /**
     * Initialize the search views
     */
    private void initSearchView() {
        initResultList();
        // setMenuItem must have been called first, and its action view must be an EmailSearchView.
        mSearchView = (EmailSearchView) mMenuItem.getActionView();
        mSearchView.setCallback(this);
        mSearchView.setQueryHint(mActivity.getResources().getString(
                R.string.email_strings_search_input_textfield_txt));
    }

    /**
     * Start the search loader with a search term
     *
     * @param term to search for
     */
    private void startSearchLoader(String term) {
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TERM, term);
        mLoaderManager.restartLoader(LOADER_ID_SEARCH_HISTORY, args, this);
    }

    private void initResultList() {
        mResultList = (ListView) UiUtilities.findRequiredActivityView(mActivity,
                R.id.search_result_list);
        mResultList.setAdapter(mAdapter);
        mResultList.setOnItemClickListener(
                (parent, view, position, id) ->
                onResultItemClicked(parent, view, position, id)
        );
    }

    /**
     * Hide the result list
     */
    private void hideResultList() {

        // Cancels a pending show first, so a show scheduled earlier cannot reopen the list after
        // it is hidden.
        handler.removeCallbacks(showListTask);

        if (mResultList == null || mResultList.getVisibility() == View.GONE) {
            return;
        }

        mResultList.setVisibility(View.GONE);
        mResultList.startAnimation(hideAnimation);
        mCallback.onResultsHidden();
    }

    /**
     * Schedule the result list to show with a delay
     *
     * Does nothing if showing the list has been suspended with
     *         {@link SearchController#setListSuspended(boolean)}
     */
    private void showResultList() {

        if (mResultList == null || mListSuspended) {
            return;
        }

        // Waits 300 ms after focus before showing the list. Repeated calls may post the task
        // again, and the visibility check in the task absorbs that.
        handler.postDelayed(showListTask, 300);
    }

    /**
     * Checks if the result list is already shown
     *
     * @return true if the result list is shown; otherwise false.
     */
    private boolean isResultListShown() {
        return mResultList != null && mResultList.getVisibility() == View.VISIBLE;
    }

    /**
     * Make sure that the list height fits to the list element count, if not restrict
     * height to what's left on the screen.
     */
    private void updateListHeight() {
        int availableHeight = getAvailableHeight();
        // New layout params lay the screen out again, which calls this again: only a change is set.
        int height = computeListHeight() > availableHeight ? availableHeight
                : RelativeLayout.LayoutParams.WRAP_CONTENT;
        if (mResultList.getLayoutParams() != null && mResultList.getLayoutParams().height == height) {
            return;
        }
        // Caps the list at the visible height. For example, 8 items of 48 px need 384 px; with 300
        // px available the list gets 300 px and scrolls. Otherwise it wraps its content.
        if (computeListHeight() > availableHeight) {
            RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, availableHeight);
            mResultList.setLayoutParams(listParams);
        } else {
            RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mResultList.setLayoutParams(listParams);
        }
    }

    /**
     * Compute the total list height based on the amount of items in the list at current time.
     *
     * If the list is scrolled, this size is constant and not dependent on what is presented for
     * the moment.
     *
     * @return the total height to accommodate the list without scrolling
     * When no cursor is set the method will always return 0;
     */
    private int computeListHeight() {
        // Rounds the total once. For example, 3 items of 40.5 px give 122 px.
        return Math.round(mAdapter.getCount() * mItemHeight);
    }

    /**
     * Get the screen height available for the list
     * This is the visible display frame height minus the toolbars.
     */
    private int getAvailableHeight() {

        Rect r = new Rect();
        mActivity.getWindow().getDecorView().findViewById(android.R.id.content)
                .getWindowVisibleDisplayFrame(r);
        int toolbarsHeight = getToolbarsHeight();
        // The visible display frame excludes areas covered by system windows such as the soft
        // keyboard.
        return r.bottom - r.top - toolbarsHeight;
    }

    private int getToolbarsHeight() {
        int toolbarsHeight = (getActivityToolbar().getMeasuredHeight());
        // In tablet landscape a second toolbar also takes vertical space.
        if (UiUtilities.isLandscapeOnDevice(mActivity, DeviceType.TABLET)) {
            toolbarsHeight += (getTabletToolbar().getMeasuredHeight());
        }
        return toolbarsHeight;
    }

    private View getTabletToolbar() {
        return UiUtilities.findRequiredActivityView(mActivity, R.id.tablet_toolbar_main);
    }

    private View getActivityToolbar() {
        return UiUtilities.findRequiredActivityView(mActivity, R.id.email_activity_toolbar);
    }

    /**************************************************************************************
     * Public methods
     */

    /**
     * Handle a new loader request
     *
     * @param id for the new loader
     * @param args with data for the creation
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This controller serves only the one loader id.
        if (id != LOADER_ID_SEARCH_HISTORY) {
            throw new IllegalStateException("Wrong loader id!");
        }

        String searchTerm = args.getString(ARG_SEARCH_TERM);
        // Kept so destroy can unregister its observer.
        mLoader = new SearchResultCursorLoader(mActivity, searchTerm, mAccountId);
        return mLoader;
    }

    /**
     * Constructor of the search controller
     *
     * @param activity which contains the search host
     * @param callback for handling the list visibility
     */
    public SearchController(final FragmentActivity activity, final Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mLoaderManager = activity.getSupportLoaderManager();
        mContentView = mActivity.findViewById(android.R.id.content);
        // Recomputes the list height on every layout pass, for example when the keyboard opens. It
        // is removed in destroy.
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Initialize the search controller
     */
    public void initialize() {
        mAdapter = new SearchResultListAdapter(mActivity, null);
        showAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.show_search_list);
        hideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.hide_search_list);
        mItemHeight = mActivity.getResources()
                .getDimension(R.dimen.search_result_list_item_height);
        initSearchView();
    }

    /**
     * Set the account id for the search
     *
     * @param id for the selected account
     */
    public void setAccountId(final long id) {
        this.mAccountId = id;
    }

    /**
     * Save the state of the view
     */
    public void saveState(final Bundle saveInstanceState) {
        if (mSearchView == null) {
            return;
        }
        mSearchView.saveState(saveInstanceState);
    }

    /**
     * Restore the state of the search view
     *
     * The content might be explicitly set or not depending on parameters.
     *
     * @param savedInstanceState that constains all the data needed for the restore
     * @param query to search for
     * @param restoreQuery if the query should be be restored
     */
    public void restoreState(final Bundle savedInstanceState, String query,
                             final boolean restoreQuery) {
        if (mSearchView == null) {
            return;
        }
        mSearchView.restoreState(savedInstanceState, query, restoreQuery);
    }

    /**************************************************************************************
     * Loader callbacks
     */

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        if (loader.getId() != LOADER_ID_SEARCH_HISTORY) {
            mAdapter.swapCursor(null);
        } else if (data != null) {
            // An empty result hides the list. A non-empty result shows it only while the search
            // has focus.
            if (data.getCount() == 0) {
                hideResultList();
            } else {
                if (isSearchFocused()) {
                    showResultList();
                }
            }
            // The new cursor is swapped in right after the show is scheduled, so the delayed task
            // sees the new rows.
            mAdapter.swapCursor(data);
        }
    }

    public void setMenuItem(final MenuItem menuItem) {
        this.mMenuItem = menuItem;
    }

    /**************************************************************************************
     * EmailSearchView callback methods
     */

    @Override
    public void onQueryChanged(final String query) {
        // The length is taken after trimming, so "a" counts as short and "ab" as long.
        if (query.length() >= MIN_SEARCH_QUERY_LENGTH) {
            mCallback.onLongQuery(query);
        } else {
            mCallback.onShortQuery(query);
        }
        // Results load for every length, including empty input.
        startSearchLoader(query);
    }

    @Override
    public void onFocusChanged(final boolean focused) {
        if (focused) {
            showResultList();
        } else {
            hideResultList();
        }
    }

    /**
     * Uses an empty term, which also gives an empty suggestion term, so only history rows are
     * added.
     */
    public void startEmptySearch() {
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TERM, "");
        mLoaderManager.initLoader(LOADER_ID_SEARCH_HISTORY, args, this);
    }

    @Override
    public void onQuerySubmitted(final String query) {
        // Short submissions are dropped without notifying the callback.
        if (query.length() >= MIN_SEARCH_QUERY_LENGTH) {
            mCallback.onLongQuery(query);
            launchSearch(query);
        }
    }

    /**************************************************************************************
     * Other public methods
     */

    /**
     * Set the list visibility
     *
     * @param suspend if the result list should be suspended
     */
    public void setListSuspended(boolean suspend) {
        mListSuspended = suspend;
        if (mListSuspended) {
            hideResultList();
        } else if (isSearchFocused() && mAdapter.getCount() > 0){
            showResultList();
        }
    }

    /**
     * Launch search with specified query
     *
     * @param query to be used by the search
     */
    public void launchSearch(final String query) {
        // Also covers direct callers: null or fewer than two characters does nothing.
        if (TextUtils.isEmpty(query) || query.length() < MIN_SEARCH_QUERY_LENGTH) {
            return;
        }
        Controller.getInstance(mActivity).searchMessages(mActivity, query, mAccountId);
        SearchHistory.saveSearch(mActivity, query, mAccountId);
    }

    /**
     * Return whether the search view is focused or not
     *
     * @return true if the view is focused
     */
    public boolean isSearchFocused() {
        return mSearchView != null && mSearchView.isSearchFocused();
    }

    /**
     * Method used for destroying the SearchController.
     *
     * Releases the loader, the adapter and the layout listener.
     */
    public void destroy(){
        // The show task is cancelled and the list hidden before the adapter is cleared, because
        // showListTask and updateListHeight both use the adapter.
        handler.removeCallbacks(showListTask);
        hideResultList();
        mLoaderManager.destroyLoader(LOADER_ID_SEARCH_HISTORY);
        if(mLoader != null) {
            mLoader.unregisterObserver();
        }
        if(mResultList != null) {
            mResultList.setAdapter(null);
        }
        mAdapter = null;
        //layout listener
        mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // Cleared so the listener and its reference to this controller are not kept after destroy.
        layoutListener = null;
    }

    /**************************************************************************************
     * Callbacks
     */

    public interface Callback {
        void onResultsShown();
        void onResultsHidden();
        void onShortQuery(String query);
        void onLongQuery(String query);
    }
}
