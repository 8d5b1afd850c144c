/*
 * Connects the EmailToolbar and a SearchController to a host that implements all three callback
 * interfaces. Expanding the search item starts an empty search for the current account. A long
 * query opens a search message list and schedules a throttled runSearch; a short query returns to
 * the mailbox the search came from. Toolbar and search state are saved together in one Bundle,
 * kept in savedState, and reapplied by performSearch when the menu item is attached. Showing and
 * hiding results flattens and restores the toolbar elevation.
 */
package com.velnenor.email.toolbar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.sonyericsson.email.utils.DeviceType;
import com.velnenor.email.MessageListContext;
import com.velnenor.email.R;
import com.velnenor.email.SortType;
import com.velnenor.email.Throttle;
import com.velnenor.email.activity.EmailActivity;
import com.velnenor.email.activity.UIControllerBase;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.toolbar.search.SearchController;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

/**
 * A controller for the email toolbar. Delegates to the SearchController for the search logic, while
 * managing UI logic as well.
 */
public class ToolbarController implements MenuItem.OnActionExpandListener,
        SearchController.Callback{
    private final FragmentActivity activity;
    private final EmailToolbar toolbar;
    private final SearchController searchController;
    private final UiControllerCallback uiCallback;
    private final SearchCallback searchCallback;
    private final SearchViewCallback searchViewCallback;
    private Throttle searchThrottle;
    private MenuItem searchMenuItem;
    private boolean searchExpanded = false;
    private Bundle savedState = null;

    /**
     * The intersection bound lets one host object serve as all three callbacks. The toolbar is
     * looked up by id and cast, so the activity's layout must already contain an EmailToolbar with
     * that id.
     */
    public <T extends SearchViewCallback & SearchCallback & UiControllerCallback>
            ToolbarController(FragmentActivity activity, T parentActivity) {
        this.activity = activity;
        toolbar = (EmailToolbar) this.activity.findViewById(R.id.email_activity_toolbar);
        searchController = new SearchController(this.activity, this);
        uiCallback = parentActivity;
        searchCallback = parentActivity;
        searchViewCallback = parentActivity;
    }

    /**
     * keepFragment is inverted into addToBackStack, so re-showing the current search adds no
     * back-stack entry.
     */
    private void launchSearchMessageList(String queryText, boolean keepFragment) {
        long accountId = uiCallback.getAccountId();
        long mailboxId = getSearchMailboxId();
        SortType sortType = uiCallback.getMessageListContext().getSortType();

        Intent intent = EmailActivity.createSearchIntent(activity, accountId, mailboxId,
                queryText, sortType);
        MessageListContext context = MessageListContext.forIntent(activity, intent);
        uiCallback.showMessageList(context, !keepFragment);
    }

    /**
     * Acts only when the list is showing a search. It rebuilds a plain view of the mailbox stored
     * in the search params and shows it without a back-stack entry.
     */
    private void restoreMessageList() {
        MessageListContext currentContext = uiCallback.getMessageListContext();
        if (currentContext.isSearch()) {
            long accountId = uiCallback.getAccountId();
            long mailboxId = currentContext.getSearchParams().mailboxId;
            Intent intent = EmailActivity.createViewIntent(activity, accountId, mailboxId, -1);
            MessageListContext context = MessageListContext.forIntent(activity,
                    intent);

            uiCallback.showMessageList(context, false);
        }
    }

    /**
     * Returns -1 when there is no list context. Otherwise it asks the host for a search mailbox,
     * telling it whether the current list is already a search, and falls back to the context's own
     * mailbox id when none is found.
     */
    private long getSearchMailboxId() {
        MessageListContext context = uiCallback.getMessageListContext();
        if (context == null) {
            return -1;
        }
        boolean amContainer = context.isSearch();
        Mailbox mailbox = searchCallback.findSearchMailbox(amContainer);
        return mailbox == null ? context.getMailboxId() : mailbox.id;
    }

    public Bundle saveState() {
        // While the search item exists but is hidden, the previous bundle is returned instead of a
        // fresh capture. This result may be null if nothing was saved yet.
        if (searchMenuItem != null && !searchMenuItem.isVisible()) {
            return savedState;
        }

        Bundle saveState = new Bundle();
        toolbar.saveState(saveState);
        searchController.saveState(saveState);

        savedState = saveState;
        return savedState;
    }

    public void restoreState(Bundle savedState) {
        // Only stored here; it is applied later through performSearch, for example from
        // attachSearchMenuItem.
        this.savedState = savedState;
    }

    public void attachSearchMenuItem(MenuItem searchItem, String currentSearch,
            boolean isSearchExpanded) {
        this.searchMenuItem = searchItem;
        searchController.setMenuItem(searchMenuItem);
        // This controller becomes the expand listener, which is what sets searchExpanded and makes
        // collapseSearchIfExpanded act.
        searchMenuItem.setOnActionExpandListener(this);
        if (searchMenuItem.isVisible()) {
            performSearch(currentSearch, isSearchExpanded);
        }
    }

    @Override
    public void onLongQuery(String query) {
        MessageListContext currentContext = uiCallback.getMessageListContext();
        // If the list already shows a search for the same query, for example "foo" followed by
        // "foo" again, the fragment is kept and no new search is scheduled.
        boolean isCurrentFragment = currentContext.isSearch()
                        && currentContext.getSearchParams().query.equals(query);

        launchSearchMessageList(query, isCurrentFragment);
        // Then, if we're returning to the stored fragment, there is no reason to search.
        if (isCurrentFragment) {
            // Do nothing
        } else {
            Elog.info(UIControllerBase.class, "Submitting search: [" + query + "]");
            // The throttle is created once, on the first submitted search, and posts to a Handler
            // on the calling thread's looper.
            if (searchThrottle == null) {
                searchThrottle = new Throttle("SubmitSearch", searchCallback::runSearch,
                        new Handler(), 300, 500);
            }
            searchThrottle.scheduleNext();
        }
    }

    public void performSearch(String currentSearch, boolean isSearchExpanded) {
        // Despite its name, this method only restores saved state and does nothing when no bundle
        // is held.
        if (savedState != null) {
            toolbar.restoreState(savedState);
            searchController.restoreState(savedState, currentSearch, isSearchExpanded);
        }
    }

    public void setSearchActive(boolean isActive) {
        searchController.setListSuspended(isActive);
    }

    @Override
    public void onResultsShown() {
        toolbar.flatten();
    }

    @Override
    public void onShortQuery(String query) {
        restoreMessageList();
    }

    /**
     * The returned value is whether search was expanded beforehand. isSelected is recorded on the
     * toolbar before collapsing, and onMenuItemActionCollapse reads it back to decide whether to
     * discard state and leave search.
     */
    public boolean collapseSearchIfExpanded(boolean isSelected) {
        boolean collapsed = searchExpanded;
        if (searchExpanded) {
            toolbar.setActionCollapsed(isSelected);
            searchMenuItem.collapseActionView();
        }
        return collapsed;
    }

    @Override
    public void onResultsHidden() {
        toolbar.restoreElevation();
    }

    public void search(String query) {
        onLongQuery(query);
    }

    public void setSearchText(String query) {
        // The account is otherwise set only when the search view expands.
        searchController.setAccountId(uiCallback.getAccountId());
        searchController.launchSearch(query);
    }

    public boolean isSearchActionExpanded() {
        return searchMenuItem != null && searchMenuItem.isActionViewExpanded();
    }

    public boolean isSearchControllerActive() {
        return searchController.isSearchFocused();
    }

    public void clearSearch() {
        // Reapplies any saved state with an empty query and collapsed search.
        performSearch("", false);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        searchExpanded = false;
        boolean isTablet = UiUtilities.isLandscapeOnDevice(activity, DeviceType.TABLET);
        // A full collapse, or a landscape tablet, drops the saved bundle, so a later
        // attachSearchMenuItem does not bring the old search back.
        if (toolbar.isActionCollapsed() || isTablet) {
            savedState = null;
        }

        if (item.getActionView() instanceof SearchView) {
            searchController.destroy();

            if (toolbar.isActionCollapsed() || isTablet) {
                restoreMessageList();
            }

            searchViewCallback.onSearchCollapsed();
        }
        // Returning true lets the menu item finish collapsing.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        searchExpanded = true;
        // This clears the flag left by an earlier collapse. The controller is initialized before
        // its account is set and before the empty search starts.
        toolbar.setActionCollapsed(false);
        if (item.getActionView() instanceof SearchView) {
            searchViewCallback.onSearchExpanded();
            searchController.initialize();
            searchController.setAccountId(uiCallback.getAccountId());
            searchController.startEmptySearch();
        }
        return true;
    }

    public interface UiControllerCallback {
        MessageListContext getMessageListContext();

        long getAccountId();

        void showMessageList(MessageListContext listContext, boolean addToBackStack);
    }

    public interface SearchCallback {
        void runSearch();

        Mailbox findSearchMailbox(boolean amContainer);
    }

    public interface SearchViewCallback {
        void onSearchExpanded();

        void onSearchCollapsed();
    }
}
