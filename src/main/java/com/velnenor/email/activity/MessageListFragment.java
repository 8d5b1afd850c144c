package com.velnenor.email.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Debug;
import com.sonyericsson.email.utils.DeviceType;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.BlockedByPolicyDialogFragment;
import com.velnenor.email.Controller;
import com.velnenor.email.ControllerResultUiThreadWrapper;
import com.velnenor.email.FolderProperties;
import com.velnenor.email.MessageListContext;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.RefreshManager;
import com.velnenor.email.SortType;
import com.velnenor.email.StatesPreferences;
import com.velnenor.email.activity.helper.CalendarPermissionHelper;
import com.velnenor.email.activity.hints.HintsUiController;
import com.velnenor.email.activity.messagelist.MessageListConfigLiveData;
import com.velnenor.email.activity.setup.EmailPermissionsContinueDialogFragment;
import com.velnenor.email.activity.setup.GeneralPreferences;
import com.velnenor.email.activity.setup.MailboxSettings;
import com.velnenor.email.agenda.AgendaFragment;
import com.velnenor.email.error.MessageListErrorBanner;
import com.velnenor.email.error.MessagingErrorAction;
import com.velnenor.email.error.MessagingErrorEvent;
import com.velnenor.email.error.MessagingErrorManager;
import com.velnenor.email.license.LicenseDialogFragment;
import com.velnenor.email.mailboxfinder.MailboxFinder;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.notification.NotificationStatusUpdater;
import com.velnenor.email.provider.SearchContent;
import com.velnenor.email.schedule.SchedulingProcessor;
import com.velnenor.email.schedule.dialog.ScheduleDialog;
import com.velnenor.email.undo.controller.DeleteDraftUndoableOperation;
import com.velnenor.email.undo.controller.DeleteMessagesUndoableOperation;
import com.velnenor.email.undo.controller.MoveMessagesUndoableOperation;
import com.velnenor.email.undo.controller.ScheduleMessagesUndoableOperation;
import com.velnenor.email.undo.controller.UndoController;
import com.velnenor.email.undo.controller.UndoSnackBarController;
import com.velnenor.email.undo.controller.UnscheduleMessagesUndoableOperation;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.email.view.ExpandableAnimationHandler;
import com.velnenor.email.view.FastScrollListView;
import com.velnenor.email.view.ListPositionListener;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.service.SearchParams;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.FilterUtilities;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;
import com.woxthebox.zephyr.StickySectionsContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * The message list fragment.
 * Handles user selections and opens the selected message.
 */
public class MessageListFragment extends ListFragment implements AdapterView.OnItemLongClickListener,
        DeleteMessageConfirmationDialog.Callback, EmailActivity.SnackBarCallback,
        EmptyTrashDialogFragment.Callback, MessagesAdapter.Callback,
        MoveMessageToDialog.Callback, ResendDialog.Callback,
        SingleChoiceDialogFragment.SingleChoiceDialogClickListener,
        EmailPermissionsContinueDialogFragment.Callback, ScheduleDialog.Callback {

    /**
     * The BUNDLE_ keys name entries that onSaveInstanceState writes and restoreState reads back.
     * BUNDLE_LOAD_FULL_LIST instead travels in loader arguments,
     * BUNDLE_LIST_STATE_SELECTED_POSITION lives in the bundle kept by StatesPreferences, and
     * BUNDLE_REFRESH_MESSAGE_LIST is also read from broadcast extras.
     */
    private static final String BUNDLE_LIST_STATE = "MessageListFragment.state.listState";
    private static final String BUNDLE_LIST_STATE_LIMIT = "messageListFragment.state.listState.list_limit";
    private static final String BUNDLE_LIST_STATE_SELECTED_ID = "messageListFragment.state.listState.selected_message_id";
    private static final String BUNDLE_LIST_STATE_LAST_SELECTED_ID = "messageListFragment.state.listState.last_selected_message_id";
    private static final String BUNDLE_FIRST_SEARCH_ON_SERVER = "MessageListFragment.first_search_on_server";
    private static final String BUNDLE_EMPTY_TRASH_DIALOG = "messageListFragment.emptyTrashDialogShown";
    private static final String BUNDLE_REFRESH_MESSAGE_LIST = "refreshMessageList";
    private static final String BUNDLE_LIST_STATE_SELECTED_POSITION = "selected_list_position";
    private static final String BUNDLE_LOAD_FULL_LIST = "load_full_list";

    /**
     * Argument key of the MessageListContext. newInstance writes it, ensureListContext reads it,
     * and onSaveInstanceState writes the current context back, so a recreated fragment starts from
     * the context it last showed rather than the first one.
     */
    private static final String EXTRA_LIST_CONTEXT = "listContext";

    /**
     * Intent action that the local BroadcastReceiver registered in onResume listens for; its
     * extras carry the BUNDLE_REFRESH_MESSAGE_LIST flag.
     */
    private static final String ACTION_MESSAGE_LIST_BROADCAST = "MessageListBroadcast";
    /**
     * GeneralPreferences key. When this preference is false, a long press and updateActionMode put
     * the adapter into select-all mode and redraw every row.
     */
    private static final String PREF_MESSAGE_LIST_CHECKBOX = "messagelist_checkbox";

    /**
     * The one loader id used by every initLoader, restartLoader, destroyLoader and getLoader call,
     * so at most one message cursor loader exists for this fragment.
     */
    private static final int LOADER_ID_MESSAGES_CURSOR = 2;
    /**
     * Starting value of listLimit, set in onCreate and passed to MessagesAdapter.createLoader as
     * the number of messages to load.
     */
    private static final int MESSAGES_LIST_LIMIT = 1500;
    /**
     * Step by which loadFullList raises listLimit when the loaded count has reached it; for
     * example a limit of 1500 with 1500 messages loaded becomes 1600.
     */
    private static final int SEARCH_INCREMENT = 100;

    /**
     * Mailbox id used for the combined view of all accounts.
     */

    private static final int FOOTER_MODE_NONE = 0;
    // add footer to be able to load more messages
    private static final int FOOTER_MODE_LOAD_MORE = 1;
    // add footer to be able to search on server
    private static final int FOOTER_MODE_SEARCH_SERVER = 2;
    // add footer to be able to load the full list
    private static final int FOOTER_MODE_FULL_LIST = 3;

    /**
     * These four flags are static, so every instance of this fragment shares them and they outlive
     * any one instance. onCreate sets sortDropdownEnabled from the two-pane setting; the sort
     * popup and the sort info row depend on it.
     */
    private static boolean sortDropdownEnabled;
    /**
     * onLoadFinished shows the last-update bar only while this is true. Opening a message or
     * showing the bar clears it, and onDestroyView and onDestroy set it back to true.
     */
    private static boolean showLastUpdateInfo = true;
    /**
     * True while the last-update bar is off screen. maybeShowLastUpdate waits for it, and the
     * delayed hide in showLastUpdateBar sets it again.
     */
    private static boolean lastUpdateBarHidden = true;
    /**
     * Set through setManualRefresh when the user asks for a refresh or for more messages. It gates
     * maybeShowLastUpdate and is passed to errorManager.reportError; maybeShowLastUpdate and
     * onDestroy clear it.
     */
    private static boolean manualRefresh;

    /**
     * True after a new loader, a sort change, a search filter change or a one-shot refresh. While
     * it is set, onLoadFinished rebuilds the adapter for the cursor's sort, runs the
     * open-first-message logic and restores the saved list state; it is cleared at the end of each
     * load.
     */
    private boolean isFirstLoadOrSearch;

    /**
     * Account being displayed. It is set when the messages are loaded.
     */
    private Account account;

    /**
     * Mailbox being displayed. It is set when the messages are loaded.
     */
    private Mailbox mailbox;

    /**
     * Indicates the mailbox that the search results belong to, or null if we're
     * not in search mode.
     */
    private Mailbox mSearchResultMailbox;

    /**
     * The cursor flags are copied from MessagesCursor in every onLoadFinished. onLoaderReset does
     * not clear them, so between loads they keep the previous cursor's values.
     */
    private boolean isExchangeAccount;
    private boolean isRefreshable;
    /**
     * Account count reported by the cursor. hasSearchResults returns accountCount > 0, which
     * decides whether isMailboxType looks up a folder by type or compares the loaded mailbox's
     * type. Account colours appear only in the unified inbox with more than one account.
     */
    private int accountCount;
    private boolean isDefaultMailbox;
    private boolean hasResendPending;
    private boolean isScheduleFilter;
    /**
     * Set once in onCreate. It decides whether onCreateView looks up the sort info views and the
     * tablet toolbar, so those fields stay null on other devices.
     */
    private boolean isTablet;
    /**
     * Changed only through setSendOptionEnabled, which invalidates the options menu just when the
     * value actually changes.
     */
    private boolean sendEnabled;
    /**
     * canMoveMessages, canMarkRead and canSchedule are recomputed by updateMenuState.
     * onMoveMessages, onReadStateChanged and onScheduleMessage check them before acting, and
     * onPrepareActionMode uses them to show or hide menu items.
     */
    private boolean canMoveMessages;
    private boolean canMarkRead;
    private boolean canSchedule;
    /**
     * Remembers whether the last load had rows, so the options menu is invalidated only when the
     * list goes from empty to non-empty or back.
     */
    private boolean hasItems;
    private View lastUpdateContainer;
    private TextView lastUpdateText;
    /**
     * Recomputed by updateLastUpdateFlag on every load; it is false for searches, filters and the
     * special folder ids that method lists, so no sync time is shown for them.
     */
    private boolean showLastUpdate;
    private TextView sortInfoText;
    /**
     * Created and registered on the first onResume that finds it null, and unregistered and nulled
     * in onDestroy, so only one registration is active at a time.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * LiveData observed from onCreate with this fragment as lifecycle owner; each emission reaches
     * onDataChanged and redraws the rows.
     */
    private MessageListConfigLiveData messageListConfig;
    /**
     * Read lazily from the arguments by ensureListContext and replaced by setListContext;
     * getListContext is the accessor the rest of the code uses.
     */
    private MessageListContext listContext;
    /**
     * Anchor for SearchFilterDropdownPopup. setupSearchHeader assigns it before it constructs the
     * popup, because the popup's constructor reads it.
     */
    private View anchorView;
    private TextView searchFilterText;
    private SearchFilterDropdownPopup searchFilterDropdown;
    private SearchFilterSpinnerAdapter searchFilterAdapter;
    /**
     * Parent of sortInfoText. It is found only on tablets in onCreateView and is shown or hidden
     * depending on whether the widest sort name fits.
     */
    private View sortInfoContainer;
    /**
     * Found in setupTabletToolbar on tablets. In landscape it carries the options menu, and
     * onLoadFinished may add a sort item to it.
     */
    private Toolbar tabletToolbar;

    /**
     * Currently SortListDropdown menu, or null.
     */
    private SortListDropdown sortDropdown;
    /**
     * True between onResume and onPause. The refresh that onResume posts runs only if this is
     * still set, and the blocking-policy dialog in onErrorEventWithFlag opens only while it is
     * set.
     */
    private boolean isResumed;
    /**
     * Set by onResume and cleared by its refresh, just after it over a loaded list or else by the
     * next load, so a resume refreshes the list once and the list's own reloads do not.
     */
    private boolean resumeRefreshPending;

    /**
     * Active action mode.
     */
    private ActionMode mActionMode;
    /**
     * A new instance is created by every startSelectionMode. finishSelection sets its
     * restoreOnFinish to false, and onConfigurationChanged dismisses its dropdown.
     */
    private SelectionModeCallback selectionModeCallback;

    /**
     * If set, it will override the adapter's state each time it's loaded
     */
    private Parcelable listState;
    /**
     * Created once by startLoading and reused for its restarts. loadFullList,
     * showContextWithSortPosition and reloadFullList pass fresh instances instead, which behave
     * the same because the callback's state lives in the fragment.
     */
    private MessagesLoaderCallback messagesLoaderCallback;
    /**
     * Created in onStart with the compose button as its anchor, and its snackbar is dismissed in
     * onStop.
     */
    private UndoSnackBarController undoSnackBarController;
    /**
     * True from onCreate and onResume, false after onSaveInstanceState. updateAgendaFragment does
     * nothing while it is false, because FragmentManager throws IllegalStateException for a commit
     * made after state has been saved.
     */
    private boolean isAttached;

    // dialog should be shown at most once per visibility of the dialog
    private boolean emptyTrashDialogShown;
    /**
     * Mirrors whether the list or the progress spinner is visible. setContentVisible returns early
     * when asked for the current value, so onCreateView first sets it to true to make its hide
     * call take effect.
     */
    private boolean isContentVisible;

    /**
     * Layout for the progress spinner
     */
    private View progressContainer;

    /**
     * Layout for the fastscroller
     */
    private View fastScrollerView;
    /**
     * Its refresh gesture calls refreshMessages. updateRefreshing stops its spinner, and
     * onLoadFinished enables it only for refreshable lists or the unified inbox outside search.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Built in onActivityCreated and rebuilt by setupAnimationHandler, always paired with the
     * current adapter and list view.
     */
    private ExpandableAnimationHandler expandableAnimationHandler;

    /**
     * Holds all the information of the current item.
     * Null if no item is selected.
     */
    private Bundle itemInfo;
    /**
     * Obtained in each onResume, or earlier in restoreState or onSaveInstanceState when it is
     * still null. onPause detaches its callback and registerErrorManager attaches a new one.
     */
    private MessagingErrorManager errorManager;

    /**
     * Error banner showing what is wrong when syncing messages
     */
    private MessageListErrorBanner errorBanner;
    /**
     * Wraps ControllerResult so that results are delivered through a Handler made in onCreate on
     * the UI thread. onCreateView adds it to the controller and onDestroyView removes it.
     */
    private Controller.Result mControllerResult;

    /**
     * Used to prevent unnecessary re-fetching of error status
     */
    private boolean errorBannerShown;
    /**
     * Time of the last onResume; isRepeatedOpen measures against it.
     */
    private long resumeTime;

    /**
     * Limit on the number of messages to show initially, and increases each time.
     */
    private int listLimit;

    // for empty trash dialog, the number of messages in the current folder
    private int messageCount;
    /**
     * Set from the broadcast extras. restoreAdapterIfNeeded acts on it once the view is ready and
     * then clears it; it is also written to the saved state.
     */
    private boolean refreshRequested;
    /**
     * Cast from getActivity in onCreate. Most methods use it without checking, so they assume
     * onCreate has run.
     */
    protected AppCompatActivity activity;
    /**
     * Wrapper adapter with section headers. createAdapterForSort swaps the inner MessagesAdapter
     * but keeps this wrapper, which sticky headers, the animation handler and the list all hold.
     */
    protected MessagesAdapterWithHeaders adapter;
    private Controller controller;
    private RefreshManager refreshManager;
    /**
     * True from onCreateView (set again in onResume) until onDestroyView. Async callbacks and
     * popups check it through isViewReady before they touch views.
     */
    private boolean mIsViewCreated;
    private View listPanel;
    /**
     * Inflated in onActivityCreated and added or removed by updateFooter. onListItemClick and
     * onItemLongClickCheck compare the clicked view with it.
     */
    private View footerView;
    private TextView footerText;
    private View footerProgress;
    private ViewGroup searchHeader;
    private TextView searchHeaderText;
    private FloatingActionButton composeButton;

    /**
     * reference to menu
     */
    private Menu menu;
    private StickySectionsContainer stickyHeaders;
    /**
     * FOOTER_MODE_ value last applied by updateFooter. onDestroyView resets it to NONE so a new
     * view gets its footer added again.
     */
    private int footerMode;
    /**
     * Position last found for the selected message. restoreSelection tries it before scanning the
     * whole list.
     */
    private int mSelectedPosition;
    /**
     * Registered with RefreshManager in onResume and unregistered in onPause.
     */
    private final RefreshListener refreshListener = new RefreshListener();
    /**
     * setCallback turns null into EmptyCallback.INSTANCE, whose methods do nothing and return
     * false or 0, so the code calls the callback without null checks.
     */
    protected Callback callback = EmptyCallback.INSTANCE;

    /**
     * Id of the message to highlight.
     */
    private long mSelectedMessageId = -1L;
    /**
     * Keeps the last selected id other than -1, so it survives clearing the selection.
     * onLoadFinished reopens it and isRepeatedOpen compares against it.
     */
    private long mLastSelectedMessageId = mSelectedMessageId;
    /**
     * MessageOpenTask registers with this tracker, and onStop cancels every task it holds.
     */
    private final EmailAsyncTask.Tracker asyncTracker = new EmailAsyncTask.Tracker();
    /**
     * Each data change in the adapter re-checks the row of the selected message without scrolling
     * to it.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            restoreSelection(false);
        }
    };
    /**
     * Last seen orientation. onConfigurationChanged dismisses the search and sort dropdowns only
     * when it really changes.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Handles the find-mailbox action from the error banner: it clears errors and runs
     * MailboxFinder for the loaded account, and the mailbox it finds is selected through callback.
     * It returns true even when no account is loaded, so the event counts as handled either way.
     */
    private final MessagingErrorAction.ErrorHandler errorHandler = new MessagingErrorAction.ErrorHandlerAdapter() {
        @Override
        public boolean handleFindMailbox(MessagingErrorEvent event) {
            if (account != null) {
                errorManager.clearErrors();
                new MailboxFinder(activity, account.getId(), 4, new MailboxFinder.Callback() {
                    @Override
                    public void onMailboxFound(long accountId, long mailboxId) {
                        callback.onMailboxSelected(accountId, mailboxId, false);
                    }
                }).start(0L);
            }
            return true;
        }
    };
    /**
     * True until the first server search started from the footer. Later footer clicks only advance
     * the search offset; the value is saved and restored with the instance state.
     */
    private boolean firstSearchOnServer = true;

    @NonNull
    private Context getNonNullContext() {
        // Uses getContext, falls back to getActivity, and lets requireNonNull throw
        // NullPointerException when both are null, as they are once the fragment is detached.
        return Objects.requireNonNull(getContext() != null ? getContext() : getActivity());
    }

    private void ensureListContext() {
        // A context set by setListContext is kept; the arguments are read only while the field is
        // null. If the arguments hold no context the field stays null and callers such as
        // getFolderId fail.
        if (listContext != null) {
            return;
        }
        listContext = getArguments().getParcelable(EXTRA_LIST_CONTEXT);
    }

    private void setupErrorBanner() {
        // A click on the banner clears errors and passes the event to errorHandler. The dismiss
        // listener clears errorBannerShown so that the next error can show the banner again.
        errorBanner.setOnClickCallback(new MessageListErrorBanner.OnClickCallback() {
            @Override
            public void onErrorClicked(MessagingErrorEvent event, View view) {
                errorManager.clearErrors();
                MessagingErrorAction.handleError(event, activity, errorHandler);
            }
        });
        errorBanner.setOnFinishDismissListener(new MessageListErrorBanner.OnFinishDismissListener() {
            @Override
            public void onDismissFinished() {
                errorBannerShown = false;
            }
        });
    }

    private void registerErrorManager() {
        // Delivers error callbacks on the main thread handler. onPause detaches the callback, so
        // onResume calls this again each time.
        errorManager.setCallback(Utility.getMainThreadHandler(), new MessagingErrorManager.ErrorManagerCallback() {
            // The previous toast is cancelled before a new one is made, so a run of errors
            // replaces the message on screen instead of queueing toasts.
            private Toast toast;

            @Override
            public void onDismissed() {
                errorBanner.hideNow();
            }

            @Override
            public void onErrorEvent(MessagingErrorEvent event) {
                if (toast != null) {
                    toast.cancel();
                }
                // Only four exception types produce a toast, each mapped to one string resource;
                // any other type returns without showing anything.
                int type = event.getException().getExceptionType();
                int resId;
                if (type != 29) {
                    if (type != 31) {
                        switch (type) {
                            case 34:
                                resId = R.string.toast_could_not_send_message;
                                break;
                            case 35:
                                resId = R.string.email_strings_ics_notificaiton_send_fail_txt;
                                break;
                            default:
                                return;
                        }
                    } else {
                        resId = R.string.email_strings_ics_notificaiton_send_fail_txt;
                    }
                } else {
                    resId = R.string.toast_could_not_send_message_airplane_mode_on;
                }
                toast = Toast.makeText(activity.getApplicationContext(),
                        activity.getResources().getString(resId), Toast.LENGTH_LONG);
                toast.show();
            }

            @Override
            public void onErrorEventWithFlag(MessagingErrorEvent event, boolean z) {
                // Type 26 while resumed opens the blocked-by-policy dialog instead of the banner.
                // Any other event goes to the banner only when none is showing, and
                // errorBannerShown then holds back further events until the banner's dismiss
                // listener clears it.
                if (event.getException().getExceptionType() == 26 && isResumed) {
                    BlockedByPolicyDialogFragment.showIfNotShown(activity.getSupportFragmentManager(), 1);
                } else if (!errorBannerShown) {
                    errorBanner.showEvent(event, z);
                    errorBannerShown = true;
                }
            }
        });
    }

    private void setupSearchHeader() {
        // setSearchHeaderCount calls this on every count update, so the popup, the adapter and the
        // click listeners are built again each time. The filter label shown is the one at the list
        // context's filterIndex.
        searchHeaderText = (TextView) UiUtilities.findRequiredChildView(searchHeader, R.id.search_header_text);
        anchorView = UiUtilities.findRequiredChildView(searchHeader, R.id.anchor_point);
        LinearLayout searchFilterSpinner = (LinearLayout) UiUtilities.findRequiredChildView(searchHeader,
                R.id.search_filter_spinner);
        searchFilterText = (TextView) UiUtilities.findRequiredChildView(searchFilterSpinner,
                R.id.search_filter_text);
        TextView dropDownSelector = (TextView) UiUtilities.findRequiredChildView(searchFilterSpinner,
                R.id.action_bar_drop_down_selector);
        searchFilterDropdown = new SearchFilterDropdownPopup(activity);
        searchFilterAdapter = new SearchFilterSpinnerAdapter(activity);
        searchFilterDropdown.setAdapter(searchFilterAdapter);
        searchFilterSpinner.setOnClickListener(v -> onSearchSpinnerClick(v));
        dropDownSelector.setOnClickListener(v -> onSearchFilterClick(v));
        searchFilterText.setText(searchFilterAdapter.getItem(getListContext().getSearchParams().filterIndex));
        UiUtilities.setViewVisibility(searchHeader, View.VISIBLE);
        // A tablet in portrait hides its main toolbar while the search header is visible;
        // startLoading shows it again for a tablet that is not searching.
        if (tabletToolbar != null && UiUtilities.isPortraitOnDevice(getActivity(), DeviceType.TABLET)) {
            tabletToolbar.setVisibility(View.GONE);
            tabletToolbar.invalidate();
        }
    }

    private void setupAnimationHandler() {
        // Called by switchListContext after the inner adapter changes, so the animation handler
        // works on the adapter and list in use.
        FastScrollListView listView = (FastScrollListView) getListView();
        expandableAnimationHandler = new ExpandableAnimationHandler(adapter, listView);
        adapter.setAnimationHandler(expandableAnimationHandler);
    }

    private void updateEmptyView() {
        // During a server search the list gets no empty view, so the empty text does not appear
        // while results are still coming from the server. The current empty view is hidden first
        // so that it does not stay visible after it is detached.
        hideEmptyView();
        View emptyView = getView().findViewById(android.R.id.empty);
        View listEmptyView = isSearchMode() && getListContext().searchOnServer ? null : emptyView;
        getListView().setEmptyView(listEmptyView);
    }

    private void updateEmptyViews() {
        // Inside the empty view, the schedule layout is shown for the scheduled filter and the
        // default layout for everything else. Nothing happens without a view.
        if (getView() == null) {
            return;
        }
        if (FilterUtilities.isScheduledFilter(getListContext().getFolderId())) {
            getView().findViewById(R.id.empty_schedule).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.empty_default).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.empty_schedule).setVisibility(View.GONE);
            getView().findViewById(R.id.empty_default).setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView() {
        View emptyView = getListView().getEmptyView();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private boolean isTrashMailbox() {
        // Mailbox type 6, checked through isMailboxType, drives the empty-trash menu item and the
        // empty-trash warning.
        return isMailboxType(6);
    }

    /**
     * This method will toggle selection on all items
     */
    private void toggleSelection() {
        // With every item checked this clears the selection; otherwise it calls
        // refreshCheckedState, the same call deleteSelected(true) uses to check everything before
        // it deletes. The action mode is then updated and the rows redrawn to show the new
        // checkbox states.
        if (adapter.isAllChecked()) {
            adapter.clearChecked();
        } else {
            adapter.refreshCheckedState();
        }
        updateActionMode();
        getListView().invalidateViews();
    }

    private MessagesAdapter.MessagesCursorLoader getMessagesCursorLoader() {
        // Returns null when no loader exists or it is of another type, so callers test for null.
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID_MESSAGES_CURSOR);
        if (loader instanceof MessagesAdapter.MessagesCursorLoader) {
            return (MessagesAdapter.MessagesCursorLoader) loader;
        }
        return null;
    }

    /**
     * Loads the next batch of messages even if there are more unsynced messages
     */
    private void loadFullList() {
        // listLimit grows by SEARCH_INCREMENT only when the current loader has not yet loaded the
        // full list and the adapter holds exactly listLimit messages. The restart passes
        // BUNDLE_LOAD_FULL_LIST, which makes onCreateLoader skip callback.onLoadStarted; the
        // footer spinner stays until updateFooter runs in onLoadFinished.
        MessagesAdapter.MessagesCursorLoader messageCursorLoader = getMessagesCursorLoader();
        if (messageCursorLoader != null && !messageCursorLoader.isFullList()
                && adapter.getMessageCount() == listLimit) {
            listLimit += SEARCH_INCREMENT;
        }
        // Show a spinner while loading
        footerText.setText(R.string.status_loading_messages);
        footerProgress.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_LOAD_FULL_LIST, true);
        getLoaderManager().restartLoader(LOADER_ID_MESSAGES_CURSOR, args, new MessagesLoaderCallback());
    }

    private void loadMoreMessages() {
        // Works only for refreshable mailboxes. The manual-refresh flag lets maybeShowLastUpdate
        // show the sync time once the refresh finishes.
        if (isRefreshable) {
            setManualRefresh(true);
            refreshManager.loadMoreMessages(getNonNullContext(), getMailboxId(), getFolderId());
        }
    }

    boolean hasUnreadSelected() {
        // toggleReadState uses this as the new read state: if any checked message is unread, every
        // checked message is marked read, otherwise all are marked unread.
        return adapter.hasUnreadCheckedItems();
    }

    boolean hasScheduledSelected() {
        return adapter.hasCheckedSchedule();
    }

    /**
     * Refresh the current folder if the protocol supports it and the list can be refreshed.
     */
    private void refreshOnResume() {
        // Runs the resume refresh at most once per resume. When account and mailbox are loaded,
        // the protocol must support the mailbox type; the list must be refreshable and the default
        // mailbox, and the pending flag must be set. The call onResume posts and the call in
        // onLoadFinished both come here, and whichever passes every check first clears the flag.
        if (account != null) {
            String protocol = account.getProtocol(activity);
            if (mailbox != null && !Protocol.isFlagCompatible(activity, protocol, mailbox.type)) {
                return;
            }
        }
        if (!isRefreshable) {
            return;
        }
        if (!isDefaultMailbox || !resumeRefreshPending) {
            return;
        }
        resumeRefreshPending = false;
        refreshMessageList(false);
    }

    private int computeFooterMode() {
        // Mailboxes of types 4 and 3, or no loaded mailbox, get no footer. In search, server
        // search gives SEARCH_SERVER, and Exchange accounts also need a non-empty query. Outside
        // search, non-Exchange accounts get LOAD_MORE. A loader reporting more results overrides
        // both with FULL_LIST. For example, an Exchange inbox outside search with no further
        // results stays NONE.
        int mode = FOOTER_MODE_NONE;
        if (mailbox != null && mailbox.type != 4 && mailbox.type != 3) {
            MessageListContext listContext = getListContext();
            SearchParams searchParams = listContext.getSearchParams();
            if (isSearchMode()) {
                if (listContext.searchOnServer
                        && (!isExchangeAccount || (isExchangeAccount
                        && searchParams.query != null
                        && searchParams.query.length() >= 1))) {
                    mode = FOOTER_MODE_SEARCH_SERVER;
                }
            } else if (!isExchangeAccount) {
                mode = FOOTER_MODE_LOAD_MORE;
            }
            MessagesAdapter.MessagesCursorLoader messageCursorLoader = getMessagesCursorLoader();
            if (messageCursorLoader != null && messageCursorLoader.hasMoreResults()) {
                mode = FOOTER_MODE_FULL_LIST;
            }
        }
        return mode;
    }

    private void updateFooter() {
        int footerMode = computeFooterMode();
        // An unchanged mode is skipped, except FULL_LIST, which is applied again each time so its
        // text and spinner follow the reload.
        if (this.footerMode == footerMode && footerMode != FOOTER_MODE_FULL_LIST) {
            return;
        }
        this.footerMode = footerMode;

        ListView listView = getListView();
        if (this.footerMode != FOOTER_MODE_NONE) {
            // The footer is added at most once. Its text and progress views are looked up again
            // each time because updateFooterText relies on them.
            if (listView.getFooterViewsCount() < 1) {
                listView.addFooterView(footerView);
                if (getListAdapter() != null) {
                    // Re-set the adapter so the footer is shown, keeping the list state.
                    Parcelable state = listView.onSaveInstanceState();
                    setListAdapter(adapter);
                    listView.onRestoreInstanceState(state);
                }
            }
            footerProgress = footerView.findViewById(R.id.progress);
            footerText = (TextView) footerView.findViewById(R.id.main_text);
        } else {
            listView.removeFooterView(footerView);
        }
        updateFooterText();
    }

    /** Set by the one-pane controller before the list is reopened by going back. */
    private static boolean sNavigatedBack;
    /** Set by the two-pane controller when the detail pane is shown beside the list. */
    private static boolean sDetailVisible;

    /**
     * setNavigatedBack and setDetailVisible write static fields, so the value is shared by every
     * instance of the fragment.
     */
    public static void setNavigatedBack(boolean navigatedBack) {
        sNavigatedBack = navigatedBack;
    }

    public static void setDetailVisible(boolean detailVisible) {
        sDetailVisible = detailVisible;
    }

    public static MessageListFragment newInstance(MessageListContext listContext) {
        // The context goes into the arguments rather than a field so that a fragment recreated by
        // the system can read it back through ensureListContext.
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_LIST_CONTEXT, listContext);
        fragment.setArguments(args);
        return fragment;
    }

    private String formatDateRange(long startTime, boolean showYear) {
        // Start and end are the same instant, so DateUtils formats one moment: date and time with
        // abbreviated names, with the year or without it.
        StringBuilder lastSyncDate = new StringBuilder();
        Formatter formatter = new Formatter(lastSyncDate);
        DateUtils.formatDateRange(activity, formatter, startTime, startTime,
                (showYear ? DateUtils.FORMAT_SHOW_YEAR : DateUtils.FORMAT_NO_YEAR)
                        | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_TIME);
        return lastSyncDate.toString();
    }

    private void openMessage(long mailboxIdOfMessage, long messageId) {
        // Swipe states are cleared so no row stays swiped open. When the message is in the
        // displayed mailbox its type is known and the host is told at once; otherwise
        // MessageOpenTask looks the type up and calls the host when it finishes.
        if (adapter != null) {
            adapter.clearSwipeStates();
        }
        if (mailbox != null && mailbox.id == mailboxIdOfMessage) {
            callback.onMessageOpen(messageId, mailboxIdOfMessage, getFolderId(), mapMailboxType(mailbox.type));
            return;
        }
        // The mailbox type of the message is not known here, look it up in the background.
        new MessageOpenTask(mailboxIdOfMessage, messageId).executeParallel(new Void[]{});
    }

    private void updateEmptyTrashItem(Menu menu) {
        // The empty-trash item is visible only for the trash mailbox with messages. messageCount
        // comes from the background count in onLoadFinished, so the item can lag behind a load
        // until that count finishes.
        if (menu != null) {
            UiUtilities.setMenuItemVisible(menu.findItem(R.id.empty_trash_action),
                    isTrashMailbox() && messageCount > 0);
        }
    }

    private void setupComposeButton(View parent) {
        // A landscape tablet uses one of two activity-level containers: the draft/outbox container
        // for the schedule filter or the outbox, the other container otherwise. A phone uses the
        // fragment's own button. A portrait tablet first hides the fragment's button and then
        // takes it as composeButton, with bottom gravity in search.
        if (UiUtilities.isLandscapeOnDevice(activity, DeviceType.TABLET)) {
            View fabButtonContainer = activity.findViewById(R.id.fab_button_container);
            View draftOutboxFabContainer = activity.findViewById(R.id.fab_button_container_draft_outbox);

            // Hide both containers and only show the proper one.
            fabButtonContainer.setVisibility(View.GONE);
            draftOutboxFabContainer.setVisibility(View.GONE);

            View view;
            if (!isScheduleFilter() && !isOutboxMailbox()) {
                fabButtonContainer.setVisibility(View.VISIBLE);
                view = UiUtilities.findRequiredChildView(fabButtonContainer, R.id.fab_compose_message);
            } else {
                draftOutboxFabContainer.setVisibility(View.VISIBLE);
                view = UiUtilities.findRequiredChildView(draftOutboxFabContainer, R.id.fab_compose_message);
            }
            composeButton = (FloatingActionButton) view;
        } else {
            // On phone or portrait based tablet
            FloatingActionButton fabButton = (FloatingActionButton) UiUtilities.findRequiredChildView(parent,
                    R.id.fab_compose_message);
            if (!DeviceType.isDeviceType(activity, DeviceType.TABLET)) {
                composeButton = fabButton;
            } else {
                FloatingActionButton fab = (FloatingActionButton) UiUtilities.findRequiredChildView(parent,
                        R.id.fab_compose_message);
                fab.setVisibility(View.GONE);
                fabButton.setVisibility(View.GONE);
                if (UiUtilities.isPortraitOnDevice(activity) && isSearchMode()) {
                    composeButton = fabButton;
                    composeButton.setForegroundGravity(Gravity.BOTTOM);
                } else {
                    composeButton = fab;
                }
            }
        }
        // Every branch ends with a visible button whose click disables it until the next onResume
        // enables it again.
        composeButton.setVisibility(View.VISIBLE);
        composeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // avoid clicking compose multiple times
                composeButton.setEnabled(false);
                callback.onComposeClicked();
            }
        });
    }

    private void openItem(MessageListItem item, long messageId) {
        // A thread row carries its messages' ids, and the first child id is the one opened.
        if (item.isThreadItem()) {
            // A conversation's row opens its newest message; its other messages follow it
            messageId = item.getChildIds()[0];
        }
        // The id is stored as selected before the outbox check, so a blocked open in the outbox
        // still changes the selection.
        setSelectedMessageId(messageId);

        // Don't allow editing a message in the outbox while it is being sent.
        if (isOutboxMailbox() && !controller.canEditOutboxMessage(getNonNullContext(), messageId,
                getListContext().accountId)) {
            Utility.showToast(activity, R.string.cannot_edit_move_sending_email_toast);
            return;
        }

        // The item's info plus the account address is kept for the host to read through
        // getItemInfo after the open. showLastUpdateInfo is cleared so the next load does not show
        // the sync bar.
        itemInfo = item.getInfo();
        itemInfo.putString("accountAddress", account != null ? account.getEmailAddress() : null);
        openMessage(item.mailboxId, messageId);
        showLastUpdateInfo = false;
    }

    private void onDataChanged(Void v) {
        // Observer of MessageListConfigLiveData. The emitted value is ignored and every row is
        // redrawn from the current data.
        adapter.notifyDataSetChanged();
    }

    /**
     * @param messages The messages to update.
     * @param markUnread Whether the messages are marked as unread.
     */
    private void updateReadState(Set<Long> messages, boolean markUnread) {
        // The controller takes the new read state, so markUnread is inverted. onReadStateChanged
        // runs this on a background thread through EmailAsyncTask.runAsync.
        controller.setMessagesRead(getNonNullContext(), messages, !markUnread);
    }

    private void updateNotifications(boolean markSeen, boolean visible) {
        // Only folder -2 and real folder ids above zero update notifications; other negative ids
        // are skipped. onPause passes markSeen true to mark the mailbox as notified in the
        // background, and visible tells NotificationController whether the list is on screen.
        long folderId = getFolderId();
        if (folderId == -2L || folderId > 0L) {
            if (markSeen) {
                new NotificationStatusUpdater(activity).markMailboxNotifiedAsync(folderId);
            }
            NotificationController.getInstance(activity).updateNotifications(getNonNullContext(), visible, folderId);
        }
    }

    private void updateFooterText() {
        // While the folder refreshes the footer shows a loading text with the spinner. Otherwise
        // the label follows the mode and the spinner hides. The outer check keeps resId from
        // staying 0, and footerText and footerProgress must already be set by updateFooter.
        if (footerMode != FOOTER_MODE_NONE) {
            boolean isSynchronizing = refreshManager.isMessageListRefreshing(getFolderId());
            int resId = 0;
            if (isSynchronizing) {
                resId = R.string.status_loading_messages;
                footerProgress.setVisibility(View.VISIBLE);
            } else {
                switch (footerMode) {
                    case FOOTER_MODE_LOAD_MORE:
                    case FOOTER_MODE_FULL_LIST:
                        resId = R.string.message_list_load_more_messages_action;
                        break;
                    case FOOTER_MODE_SEARCH_SERVER:
                        resId = R.string.message_list_search_more_on_server_action;
                        break;
                    default:
                        break;
                }
                footerProgress.setVisibility(View.GONE);
            }
            footerText.setText(resId);
        }
    }

    /**
     * Shows the time of the last sync of the current folder for a few seconds.
     */
    private void showLastUpdateBar() {
        // The first AsyncTask reads the folder's syncTime off the UI thread and formats it with
        // the year. If a sync time exists and the view is still alive, the bar is shown; a second
        // task sleeps 3 seconds and then hides it. Nothing happens when showLastUpdate is false or
        // syncTime is 0.
        final long folderId = getFolderId();
        if (showLastUpdate) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Mailbox folder = Mailbox.restoreMailboxWithId(activity, folderId);
                    return folder != null && folder.syncTime > 0L ? formatDateRange(folder.syncTime, true) : null;
                }

                @Override
                protected void onPostExecute(String lastSync) {
                    if (lastSync != null && mIsViewCreated) {
                        lastUpdateBarHidden = false;
                        lastUpdateText.setText(getString(R.string.email_strings_ics_mail_list_latest_update_info_bar_txt)
                                + "\n" + lastSync);
                        showLastUpdateInfo = false;
                        lastUpdateContainer.setVisibility(View.VISIBLE);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                lastUpdateContainer.setVisibility(View.GONE);
                                lastUpdateBarHidden = true;
                            }
                        }.execute();
                    }
                }
            }.execute();
        }
    }

    /**
     * Loads more messages, searches on server or loads the full list depending on the footer.
     */
    private void loadMoreAction() {
        // LOAD_MORE breaks to loadMoreMessages. SEARCH_SERVER with usable params also reaches
        // loadMoreMessages: the first click starts a server search at an offset equal to the
        // loaded count, and later clicks add the limit to the offset. With 40 messages and a limit
        // of 20 that gives offset 40, then 60. FULL_LIST reloads locally and returns.
        switch (footerMode) {
            case FOOTER_MODE_LOAD_MORE:
                break;
            case FOOTER_MODE_SEARCH_SERVER: {
                MessageListContext listContext = getListContext();
                SearchParams searchParams = listContext.getSearchParams();
                if (searchParams != null && listContext.searchOnServer && mailbox != null
                        && Account.isValidId(mailbox.accountKey)) {
                    searchParams.cancelled = false;
                    if (firstSearchOnServer) {
                        firstSearchOnServer = false;
                        searchParams.offset = adapter.getMessageCount();
                        controller.searchMessages(mailbox.accountKey, searchParams);
                        break;
                    }
                    searchParams.offset += searchParams.limit;
                    break;
                }
                return;
            }
            case FOOTER_MODE_FULL_LIST:
                loadFullList();
                return;
            default:
                return;
        }
        loadMoreMessages();
    }

    /**
     * Update the state of the menu. This should be called every time the state of the menu needs
     * to change.
     */
    private void updateMenuState() {
        // Send is offered only in the outbox with rows. Moving also needs the account to allow
        // modification. A search result mailbox overrides the loaded mailbox's permissions. The
        // results go into the adapter so that its swipe actions follow the same rules as the
        // menus.
        boolean isOutbox = isOutboxMailbox();
        setSendOptionEnabled(isOutbox && adapter.getCount() > 0);

        boolean modificationsAllowed = account == null
                || AccountUtilities.isAccountModificationAllowed(account, activity);
        canMoveMessages = modificationsAllowed && (mailbox == null || mailbox.canMove());
        canMarkRead = mailbox == null || mailbox.canMarkRead();
        canSchedule = mailbox == null || mailbox.canSchedule();
        if (mSearchResultMailbox != null) {
            canMoveMessages = modificationsAllowed && mSearchResultMailbox.canMove();
            canMarkRead = mSearchResultMailbox.canMarkRead();
            canSchedule = mSearchResultMailbox.canSchedule();
        }
        adapter.setCanMove(canMoveMessages);
        adapter.setCanMarkRead(canMarkRead);
        adapter.setCanSchedule(canSchedule);
        activity.invalidateOptionsMenu();
        updateMailboxSettingsItem(isSearchMode());
    }

    /**
     * Starts loading the list of messages.
     */
    private void startLoading() {
        // The content is hidden behind the spinner before loading. An existing loader of the same
        // kind, search or not, is restarted; otherwise it is destroyed and a new one started,
        // which also hides the search header until a count arrives. isFirstLoadOrSearch is set for
        // a new loader or a restart of a partial one, so onLoadFinished rebuilds the adapter.
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " startLoading");
        }
        isScheduleFilter = FilterUtilities.isScheduledFilter(getFolderId());
        setSendOptionEnabled(false);

        if (messagesLoaderCallback == null) {
            messagesLoaderCallback = new MessagesLoaderCallback();
        }
        setContentVisible(false, false);

        LoaderManager loaderManager = getLoaderManager();
        MessagesAdapter.MessagesCursorLoader existingLoader =
                (MessagesAdapter.MessagesCursorLoader) loaderManager.<Cursor>getLoader(LOADER_ID_MESSAGES_CURSOR);

        // Override the search filter in the list context if the search spinner has changed
        if (isSearchMode() && searchFilterText != null) {
            // The lowercased label must match an entry of SearchContent.searchTypes; indexOf
            // returns -1 when it does not, and the search params then stay as they were.
            String searchFilterString = searchFilterText.getText().toString().toLowerCase(Locale.getDefault());
            int searchFilterInt = Arrays.asList(SearchContent.searchTypes).indexOf(searchFilterString);
            if (searchFilterInt != -1) {
                SearchParams searchParams = getListContext().getSearchParams();
                searchParams.filterType = searchFilterString;
                searchParams.filterIndex = searchFilterInt;
            }
        }
        // See if we can simply reload the existing loader.
        if (existingLoader != null && isSearchMode() == existingLoader.isSearch()) {
            if (!existingLoader.isFullList()) {
                isFirstLoadOrSearch = true;
            }
            loaderManager.restartLoader(LOADER_ID_MESSAGES_CURSOR, null, messagesLoaderCallback);
        } else {
            setSearchHeaderCount(-1); // don't show yet
            isFirstLoadOrSearch = true;
            loaderManager.destroyLoader(LOADER_ID_MESSAGES_CURSOR);
            loaderManager.initLoader(LOADER_ID_MESSAGES_CURSOR, null, messagesLoaderCallback);
            if (isTablet && !isSearchMode()) {
                tabletToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Start the selection mode of this list.
     */
    private void startSelectionMode() {
        // onCreateActionMode stores the mode in mActionMode, so isSelectionActive turns true only
        // once the mode is actually created.
        selectionModeCallback = new SelectionModeCallback();
        activity.startSupportActionMode(selectionModeCallback);
    }

    private void finishActionMode() {
        // The bar is prepared again for the changed selection; ending it would clear the
        // selection.
        mActionMode.invalidate();
    }

    private void updateRefreshing() {
        // Stops the swipe spinner only when the matching refresh is over: every account for the
        // unified inbox, otherwise this folder. The view must exist, since swipeRefreshLayout
        // belongs to it.
        if (isUnifiedInbox() ? mIsViewCreated && !refreshManager.isRefreshingAllAccounts()
                : mIsViewCreated && !refreshManager.isMessageListRefreshing(getFolderId())) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Sort dropdown
     */
    private void setupSortDropdown() {
        // The sort row is hidden for the scheduled filter. A new popup with the sort names for
        // this folder and mailbox is built on each load, and a click on the sort text opens it.
        long folderId = listContext.getFolderId();
        if (FilterUtilities.isScheduledFilter(folderId)) {
            sortInfoContainer.setVisibility(View.INVISIBLE);
        }
        sortDropdown = new SortListDropdown();
        ensureListContext();
        String[] sortTypes = MailListSortUtility.getSortTypeNames(activity, folderId, mailbox);
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, sortTypes);
        sortDropdown.setAdapter(sortAdapter);
        sortInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDropdown.show();
            }
        });
    }

    private void saveListState() {
        // The adapter's checked state plus the first visible position are stored per list context
        // in StatesPreferences, the same key restoreListState reads. onStop, sortMessages and the
        // filter change call it.
        Bundle bundle = adapter.createStateBundle();
        ListView listView = getListView();
        if (listView != null) {
            bundle.putInt(BUNDLE_LIST_STATE_SELECTED_POSITION, listView.getFirstVisiblePosition());
        }
        StatesPreferences.getInstance(getActivity()).saveState(listContext, bundle);
    }

    private void restoreListState() {
        // Restores the checked items and scrolls to the saved first visible position; a bundle
        // without a position scrolls to 0. onStart and the first load call it, and the action mode
        // then follows the restored selection.
        Bundle bundle = StatesPreferences.getInstance(getActivity()).loadState(listContext);
        adapter.restoreCheckedState(bundle);
        ListView listView = getListView();
        if (listView != null) {
            listView.setSelectionFromTop(bundle.getInt(BUNDLE_LIST_STATE_SELECTED_POSITION), 0);
        }
        updateActionMode();
    }

    private void showMoveToDraftsInfo() {
        // The preference controls whether the dialog is wanted at all, and the tag check keeps
        // each onResume from stacking another copy.
        if (Preferences.isDisplayMoveToDraftsPopup(getActivity())
                && getFragmentManager().findFragmentByTag("MoveMailToDraftsInfoDialog") == null) {
            MoveMailToDraftsInfoDialog.newInstance(this).show(getFragmentManager(), "MoveMailToDraftsInfoDialog");
        }
    }

    private void updateAgendaFragment() {
        // The agenda child is added when the setting is on, the context supports it and calendar
        // permission is not denied. Denied means no permission and not skipped: the child is
        // removed and the rationale dialog shown once. When the setting is off or the context
        // lacks support the child is removed, and its data is cleared only if the setting is off.
        if (!isAttached) {
            return;
        }
        AgendaFragment agendaFragment = (AgendaFragment) getChildFragmentManager()
                .findFragmentByTag(AgendaFragment.TAG);
        boolean isEnabled = Preferences.getPreferences(activity).isShowAgendaItem();
        boolean displayStickyAgenda = getListContext().isAgendaSupported();
        boolean permissionDenied = !CalendarPermissionHelper.hasCalendarPermission(activity)
                && !Preferences.getPreferences(activity).isCalendarPermissionSkipped();

        FragmentTransaction ft;
        if (isEnabled && displayStickyAgenda) {
            if (permissionDenied) {
                if (agendaFragment != null) {
                    agendaFragment.clearData();
                    getChildFragmentManager().beginTransaction().remove(agendaFragment).commit();
                }
                if (!CalendarPermissionHelper.isCalendarDialogShown(this)) {
                    CalendarPermissionHelper.showCalendarRationaleDialog(this);
                }
                return;
            }
            if (agendaFragment != null) {
                return;
            }
            ft = getChildFragmentManager().beginTransaction()
                    .add(R.id.agenda_container, AgendaFragment.newInstance(), AgendaFragment.TAG);
        } else {
            if (agendaFragment == null) {
                return;
            }
            if (!isEnabled) {
                agendaFragment.clearData();
            }
            ft = getChildFragmentManager().beginTransaction().remove(agendaFragment);
        }
        ft.commit();
    }

    private void restoreAdapterIfNeeded() {
        // Setting the same adapter again makes the ListView rebuild every row; this waits for a
        // ready view and runs once per broadcast request.
        if (refreshRequested && isViewReady()) {
            getListView().setAdapter(adapter);
            refreshRequested = false;
        }
    }

    private void refreshMessages() {
        // Swipe-to-refresh handler. It marks the refresh as manual so the sync time may show
        // afterwards; the unified inbox refreshes every account and other lists refresh this
        // folder as a user request.
        setManualRefresh(true);
        if (isUnifiedInbox()) {
            refreshManager.refreshAllAccounts(getNonNullContext());
        } else {
            refreshManager.refreshMessageList(getNonNullContext(), getMailboxId(), getFolderId(), true);
        }
        adapter.clearSwipeStates();
    }

    private void setupTabletToolbar(View root) {
        // Only a landscape tablet inflates the options menu into the toolbar. menu then points at
        // it, so updateEmptyTrashItem and updateMailboxSettingsItem change that menu, and item
        // clicks go through onOptionsItemSelected.
        tabletToolbar = (Toolbar) UiUtilities.findRequiredChildView(root, R.id.tablet_toolbar_main);
        if (UiUtilities.isLandscapeOnDevice(activity, DeviceType.TABLET)) {
            tabletToolbar.inflateMenu(R.menu.email_activity_options);
            menu = tabletToolbar.getMenu();
            tabletToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onOptionsItemSelected(menuItem);
                    return false;
                }
            });
        }
    }

    /**
     * Save sort order (sort type) for folder which is selected
     *
     * @param sortId The selected sort type
     */
    private void saveSortOrder(SortType sortId, long mailboxId, long accountId) {
        // Id -1 is ignored. Ids below -1 store the sort through MailListSortUtility, and real
        // mailbox ids write the sortType column of their Mailbox row. sortMessages runs this on a
        // background thread because of the content resolver update.
        if (mailboxId == -1L) {
            // Ignore invalid mailbox
            return;
        }
        if (mailboxId < -1L) {
            // For special mailboxes sort type will be saved in sort type utility
            MailListSortUtility.setSortType(activity, mailboxId, accountId, sortId.id);
        } else {
            ContentValues value = new ContentValues();
            value.put("sortType", sortId.id);
            activity.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId),
                    value, null, null);
        }
    }

    /**
     * Show the dialog for selecting which mailbox to move messages to.
     *
     * @param messages The ids of the messages that we are considering moving
     */
    private void moveMessages(Set<Long> messages) {
        // Messages the controller reports as sending are removed from the set passed in, so the
        // caller's set changes too. If none remain, a toast appears only when some were sending.
        // The dialog is told whether some were dropped, and the tag check prevents two dialogs.
        Iterator<Long> iterator = messages.iterator();
        boolean hasOutgoingMail = false;
        while (iterator.hasNext()) {
            if (controller.isMessageSending(iterator.next())) {
                hasOutgoingMail = true;
                iterator.remove();
            }
        }
        if (messages.isEmpty()) {
            if (hasOutgoingMail) {
                Utility.showToast(getActivity(), R.string.cannot_edit_move_sending_email_toast);
            }
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag("MoveMessageToDialog") == null) {
            MoveMessageToDialog.newInstance(Utilities.toLongArray(messages), this, hasOutgoingMail)
                    .show(fm, "MoveMessageToDialog");
        }
    }

    /**
     * @param messages The messages to update.
     * @param newReadState The read state.
     */
    private void updateReadStateNow(Set<Long> messages, boolean newReadState) {
        // Unlike updateReadState this takes the new read state directly; toggleReadState calls it
        // on a background thread.
        controller.setMessagesRead(getNonNullContext(), messages, newReadState);
    }

    static void setManualRefresh(boolean manualRefresh) {
        // Writes the static flag shared by every instance; maybeShowLastUpdate and onDestroy clear
        // it.
        MessageListFragment.manualRefresh = manualRefresh;
    }

    /**
     * Sets the visibility of the content of the message list, which can be either hidden and
     * replaced by a progress bar or visible.
     *
     * @param visible True if the content should be visible, false if replaced by progress bar
     * @param animate Whether the change should be animated or not
     */
    private void setContentVisible(boolean visible, boolean animate) {
        // animate only adds cross-fades; the final visibilities are set either way. The list
        // becomes INVISIBLE rather than GONE while hidden, so it keeps its place in the layout.
        if (isContentVisible == visible) {
            return;
        }
        isContentVisible = visible;
        if (visible) {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                fastScrollerView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            }
            progressContainer.setVisibility(View.GONE);
            fastScrollerView.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                fastScrollerView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            }
            progressContainer.setVisibility(View.VISIBLE);
            fastScrollerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used when a search filter spinner item is clicked.
     * Perform search with new search type
     *
     * @param index Position of spinner item clicked.
     */
    private void showContextWithSortPosition(int index) {
        // Applies the search filter at index: the host is told the search restarts, the label and
        // search params take the new filter, the spinner replaces the list, checks are cleared and
        // saved, and the loader restarts as a first load. index must be valid both in the spinner
        // adapter and in SearchContent.searchTypes.
        callback.onSearchRestart();
        // Update UI
        searchFilterText.setText(searchFilterAdapter.getItem(index));

        // Update listContext
        SearchParams searchParams = getListContext().getSearchParams();
        searchParams.filterType = SearchContent.searchTypes[index];
        searchParams.filterIndex = index;

        // Wipe all messages from list
        onLoadingChanged(false);
        adapter.clearChecked();
        saveListState();

        // Reload
        getLoaderManager().restartLoader(LOADER_ID_MESSAGES_CURSOR, null, new MessagesLoaderCallback());
        isFirstLoadOrSearch = true;
    }

    /**
     * Called when search filter drop down button is clicked.
     */
    private void onSearchFilterClick(View v) {
        // onSearchFilterClick and onSearchSpinnerClick both open the same popup, from the arrow
        // and from the whole spinner.
        searchFilterDropdown.show();
    }

    private void onSearchSpinnerClick(View v) {
        searchFilterDropdown.show();
    }

    private void confirmDelete(Set<Long> selectedSet) {
        // The confirmation dialog appears only when the preference asks for it; its onConfirmed
        // comes back to deleteSelected(false), the same call made here when no dialog is wanted.
        if (GeneralPreferences.getBooleanPreference(activity, "display_delete_message_dialog")) {
            DeleteMessageConfirmationDialog.newInstance(selectedSet.size(), this)
                    .show(getFragmentManager(), "dialog");
        } else {
            deleteSelected(false);
        }
    }

    /**
     * Mapping mailbox types from internal to the types used by the message view pager
     */
    private int mapMailboxType(int mailboxType) {
        // Type 6 maps to 2, 3 to 1, 4 to 3, and every other type to 0; openMessage and
        // MessageOpenTask pass the result to callback.onMessageOpen.
        if (mailboxType != 6) {
            switch (mailboxType) {
                case 3:
                    return 1;
                case 4:
                    return 3;
                default:
                    return 0;
            }
        }
        return 2;
    }

    /**
     * Schedules all selected messages.
     */
    private void scheduleMessages(long[] messages) {
        // The chosen time comes back through onTimeSelected with the same message ids.
        ScheduleDialog.getOrShow(messages, this);
    }

    private MessagesAdapter createMessagesAdapter(MessageListContext listContext) {
        // The thread adapter is used only outside search with the by-thread sort; searches always
        // get the plain adapter.
        return !isSearchMode() && listContext.getSortType() == SortType.SORT_BY_THREAD
                ? new MessagesAdapterForThreads(activity, this)
                : new MessagesAdapter(activity, this);
    }

    private void setSearchHeaderCount(int count) {
        // The header is looked up in the activity once per view, since onDestroyView clears it. A
        // negative count, or not being in search, hides it. For example a count of 12 is formatted
        // into the result string and the header is set up again around it.
        if (searchHeader == null) {
            searchHeader = (ViewGroup) UiUtilities.findView(activity, R.id.search_header);
        }
        if (isSearchMode() && count >= 0) {
            setupSearchHeader();
            String text = String.format(activity.getString(R.string.email_strings_search_result_number_txt),
                    count);
            searchHeaderText.setText(text);
            return;
        }
        UiUtilities.setViewVisibility(searchHeader, View.GONE);
    }

    private void setListContext(MessageListContext listContext) {
        // The agenda is updated because whether it is shown depends on the new context.
        this.listContext = listContext;
        updateAgendaFragment();
    }

    private boolean isRepeatedOpen(long messageId) {
        // An open counts as repeated when it targets the last selected message within 300 ms of
        // onResume. For example, resumed at t and tapped at t+250 on that message, onListItemClick
        // delays the open by 200 ms.
        long now = System.currentTimeMillis();
        return getLastSelectedId() == messageId && now - resumeTime <= 300L;
    }

    private void maybeShowLastUpdate(long folderId) {
        // Only after a manual refresh, with the bar hidden and for this folder. The SEARCH_SERVER
        // footer returns, as does a destroyed view or a refresh still running. Then it waits 1
        // second, shows the sync bar and clears the manual flag.
        if (manualRefresh && lastUpdateBarHidden && folderId == getFolderId()) {
            if (footerMode != FOOTER_MODE_FULL_LIST && footerMode != FOOTER_MODE_NONE
                    && footerMode != FOOTER_MODE_LOAD_MORE) {
                return;
            }
            if (!mIsViewCreated) {
                return;
            }
            if (!refreshManager.isMessageListRefreshing(getFolderId())) {
                if (showLastUpdate) {
                    lastUpdateContainer.setVisibility(View.VISIBLE);
                } else {
                    lastUpdateContainer.setVisibility(View.GONE);
                }
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        showLastUpdateBar();
                        setManualRefresh(false);
                    }
                }.execute();
            }
        }
    }

    private void refreshMailbox(boolean resend) {
        // Sends pending outgoing messages for every account in the combined view, or for this
        // account only; resend is passed through from the resend dialog or the send item.
        long accountId = getListContext().accountId;
        RefreshManager manager = RefreshManager.getInstance(getNonNullContext());
        if (accountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
            manager.sendPendingMessagesForAllAccounts(getNonNullContext(), resend);
        } else {
            manager.sendPendingMessages(getNonNullContext(), accountId, resend);
        }
    }

    private void deleteSelected(boolean selectAll) {
        // With selectAll every item is checked first, which the empty-trash confirmation uses.
        // Nothing happens when nothing is checked. Otherwise the host is told, the delete is shown
        // as an undoable operation, and the selection is cleared.
        if (selectAll) {
            adapter.refreshCheckedState();
        }
        Set<Long> selected = adapter.getCheckedMessageIds();
        if (selected != null && selected.size() != 0) {
            callback.onMessagesRemoved(selected);
            long[] selection = Utilities.toLongArray(selected);
            DeleteMessagesUndoableOperation operation = new DeleteMessagesUndoableOperation(getContext(), selection);
            undoSnackBarController.showOperation(operation);
            refreshSelection();
        }
    }

    /**
     * Update the message list send option
     */
    private void setSendOptionEnabled(boolean enabled) {
        // Invalidates the options menu only on a real change, so repeated calls with the same
        // value cost nothing.
        if (enabled != sendEnabled) {
            sendEnabled = enabled;
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Clear the send failure notifications if this is the outbox
     *
     * @param clearAll if true always clear notifications
     */
    private void clearOutboxNotification(boolean clearAll) {
        // Applies only to mailboxes of type 4. Notifications are cleared when forced by a resend,
        // on the first load, or when the adapter has no messages.
        if (mailbox != null && mailbox.type == 4 && (clearAll || isFirstLoadOrSearch || getNewMessageCount() == 0)) {
            NotificationController.getInstance(activity).cancelSendFailureNotifications(getMailboxId());
        }
    }

    public boolean isSearchMode() {
        // The list context decides search mode; every search check in this fragment comes here.
        return getListContext().isSearch();
    }

    /**
     * <b>For debug only!</b>.  Return the list adapter.
     */
    public MessagesAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onAccepted() {
        // Recording the skip makes permissionDenied false in updateAgendaFragment, so the agenda
        // can be added right away.
        Preferences.getPreferences(activity).setCalendarPermissionSkipped();
        updateAgendaFragment();
    }

    @Override
    public void onDenied() {
        // Declining leaves the agenda as it is; the prompt may show again.
    }

    @Override
    public void onSnackBarDismissed() {
    }

    protected MessagesAdapterWithHeaders createAdapterForSort(MessageListContext listContext, SortType sortType) {
        // A new inner adapter is built only when the given sort differs from the context's sort;
        // switchListContext passes null, which always rebuilds. onLoadFinished sets the cursor's
        // sort first and passes the old one: a context sorted by date with a thread cursor becomes
        // thread and gets the thread adapter.
        if (listContext.getSortType() != sortType) {
            MessagesAdapter messagesAdapter = createMessagesAdapter(listContext);
            adapter.setMessagesAdapter(messagesAdapter);
        }
        adapter.setMessageListContext(listContext);
        return adapter;
    }

    @Override
    public void onDraftSaved(long messageId) {
        // The saved draft can be deleted through an undoable operation shown in the snackbar.
        DeleteDraftUndoableOperation operation = new DeleteDraftUndoableOperation(getNonNullContext(), messageId);
        undoSnackBarController.showOperation(operation);
    }

    @Override
    public void onMoveTo(long mailboxId, long[] messageIds) {
        // The host is told before the move so it can close a shown message. The target mailbox is
        // read on the calling thread to get its display name, and messageIds must hold at least
        // one id for the swipe reset.
        callback.onMessagesRemoved(Utilities.toLongSet(messageIds));
        Mailbox target = Mailbox.restoreMailboxWithId(getContext(), mailboxId);
        MoveMessagesUndoableOperation operation = new MoveMessagesUndoableOperation(getActivity(), messageIds,
                mailboxId, FolderProperties.getInstance().getDisplayName(getContext(), target), getMailbox() != null);
        undoSnackBarController.showOperation(operation);
        refreshSelection();
        adapter.resetSwipeItem(messageIds[0]);
    }

    @Override
    public void onChoiceSelected(DialogInterface dialog, int position) {
        // From Sort menu dialog
        sortMessages(MailListSortUtility.getSortTypeAt(position, getFolderId(), getMailbox()), getFolderId(),
                getMailboxId());
        dialog.dismiss();
    }

    @VisibleForTesting
    void restoreState(Bundle savedInstanceState) {
        // Counterpart of onSaveInstanceState. onActivityCreated calls it before startLoading so
        // the restored listLimit sizes the first loader. The last selected id falls back to the
        // selected id when absent.
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " restoreInstanceState");
        }
        adapter.restoreCheckedState(savedInstanceState);
        listState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
        mSelectedMessageId = savedInstanceState.getLong(BUNDLE_LIST_STATE_SELECTED_ID);
        mLastSelectedMessageId = savedInstanceState.getLong(BUNDLE_LIST_STATE_LAST_SELECTED_ID, mSelectedMessageId);
        // The error manager may not exist yet this early, since onResume normally fetches it.
        if (errorManager == null) {
            errorManager = MessagingErrorManager.getInstance(activity);
        }
        errorManager.restoreState(savedInstanceState);
        firstSearchOnServer = savedInstanceState.getBoolean(BUNDLE_FIRST_SEARCH_ON_SERVER);
        listLimit = savedInstanceState.getInt(BUNDLE_LIST_STATE_LIMIT);
        emptyTrashDialogShown = savedInstanceState.getBoolean(BUNDLE_EMPTY_TRASH_DIALOG);
    }

    /**
     * Handle clicks on an item in the list. If the item is expandable then a click expands it.
     * If the item is a message the message will get opened.
     */
    @Override
    public void onListItemClick(ListView l, final View v, int itemPosition, final long id) {
        // A footer click runs loadMoreAction. A selectable row expands with animation. A message
        // row opens unless it is already selected, with the delay isRepeatedOpen asks for. Any
        // other view is only logged.
        if (v != footerView) {
            errorManager.clearErrors();
            if (adapter.isSelectable(itemPosition, id)) {
                expandableAnimationHandler.prepareToStartAnimation(v);
                adapter.onPositionSelected(itemPosition);
            } else if (v instanceof MessageListItem) {
                if (mSelectedMessageId != id) {
                    if (isRepeatedOpen(id)) {
                        Utility.getMainThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openItem((MessageListItem) v, id);
                            }
                        }, 200L);
                    } else {
                        openItem((MessageListItem) v, id);
                    }
                }
            } else {
                Elog.printError(MessageListFragment.class,
                        "Item isn't expandable or instance of messagelistitem. View: " + v);
            }
        } else {
            loadMoreAction();
        }
    }

    @VisibleForTesting
    void sortMessages(final SortType sortType, final long folderId, final long mailboxId) {
        // Folder -1 is ignored. With a view the state is saved and the spinner shown. The sort is
        // written on a background thread, and the loader restarts on the UI thread as a first load
        // so onLoadFinished takes the new sort from the cursor.
        if (folderId == -1L) {
            return;
        }
        if (isViewReady()) {
            saveListState();
            setContentVisible(false, true);
        }
        EmailAsyncTask.runAsync(new Runnable() {
            @Override
            public void run() {
                saveSortOrder(sortType, folderId, mailboxId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getLoaderManager().restartLoader(LOADER_ID_MESSAGES_CURSOR, null, messagesLoaderCallback);
                        isFirstLoadOrSearch = true;
                    }
                });
            }
        });
    }

    public void setCallback(Callback callback) {
        // Null is replaced by EmptyCallback.INSTANCE so the rest of the code can call the callback
        // without checks.
        this.callback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }

    @Override
    public void onCheckboxClicked(MessageListItem item) {
        // The adapter changes the checked set and the action mode is then started, updated or
        // finished to match it.
        adapter.onCheckboxClicked(item);
        updateActionMode();
    }

    @Override
    public void onFlagChanged(MessageListItem item, boolean flagged, Flag.Status status) {
        // With status UNSUPPORTED the starred filter decides whether the item leaves the list,
        // otherwise the flagged filter does. A leaving item that is selected is reported to the
        // host, and unchecked if it is checked. Host and controller are told about the flag in
        // every case.
        boolean removeFromList;
        if (status.equals(Flag.Status.UNSUPPORTED)) {
            removeFromList = FilterUtilities.isStarredFilter(getFolderId());
        } else {
            removeFromList = FilterUtilities.isFlaggedFilter(getFolderId());
        }
        if (removeFromList && mSelectedMessageId == item.messageId) {
            callback.onSelectedMessageRemoved();
        }
        if (isSelectionActive() && removeFromList && adapter.isItemChecked(item)) {
            adapter.toggleChecked(item);
        }
        callback.onMessageFlagChanged(item.messageId, flagged, status);
        controller.setMessageFlag(getNonNullContext(), item.messageId, flagged, status);
    }

    @Override
    public void onResendRequested(ResendDialog dialog) {
        // A resend clears the outbox failure notifications unconditionally and sends pending
        // messages again.
        clearOutboxNotification(true);
        refreshMailbox(true);
    }

    protected void toggleReadState(Set<Long> messages) {
        // The set is copied and the new state computed on the UI thread, because the update runs
        // on another thread while the adapter's selection may change.
        Set<Long> selectedArray = new HashSet<>(messages);
        boolean newReadState = hasUnreadSelected();
        EmailAsyncTask.runAsync(() -> updateReadStateNow(selectedArray, newReadState));
    }

    public void onLoadingChanged(boolean visible) {
        // Passes animate true, so loading states cross-fade; showContextWithSortPosition uses it
        // to show the spinner.
        setContentVisible(visible, true);
    }

    @Override
    public void onSelectionChanged(boolean checked, int position) {
        updateActionMode();
    }

    @Override
    public void onRemoveMessages(long[] messageIds) {
        // A null or empty array does nothing; otherwise the host is told before the controller
        // removes the messages.
        if (messageIds != null && messageIds.length > 0) {
            callback.onMessagesRemoved(Utilities.toLongSet(messageIds));
            controller.removeMessages(getNonNullContext(), messageIds);
        }
    }

    @Override
    public void onTimeSelected(long[] messages, long timeMillis) {
        // A time earlier than now shows a toast and schedules nothing. Outside filter views the
        // operation offers undo and the messages leave the list, so the selection is cleared.
        // messages must not be empty, since its first id resets the swipe.
        if (timeMillis >= Calendar.getInstance().getTimeInMillis()) {
            boolean showUndo = !FilterUtilities.isFilter(getFolderId());
            ScheduleMessagesUndoableOperation operation = new ScheduleMessagesUndoableOperation(getContext()
                    .getApplicationContext(), messages, timeMillis, showUndo);
            Set<Long> selectedArray = Utilities.toLongSet(messages);
            undoSnackBarController.showOperation(operation);
            if (showUndo) {
                setSelectedMessageId(-1L);
                callback.onMessagesRemoved(selectedArray);
            }
            refreshSelection();
            adapter.resetSwipeItem(messages[0]);
        } else {
            Toast.makeText(activity, R.string.schedule_message_not_scheduled_bad_timestamp,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReadStateChanged(long[] messageIds, boolean markUnread) {
        // Without read permission a toast names the refused action. Marking unread clears the
        // selection and reports the messages to the host as removed; the update itself runs in the
        // background.
        Set<Long> messages = Utilities.toLongSet(messageIds);
        if (!canMarkRead) {
            int resId;
            if (markUnread) {
                resId = R.string.cannot_mark_unread_toast;
            } else {
                resId = R.string.cannot_mark_read_toast;
            }
            Utility.showToast(activity, resId);
            return;
        }
        if (markUnread) {
            setSelectedMessageId(-1L);
            callback.onMessagesRemoved(messages);
        }
        EmailAsyncTask.runAsync(() -> updateReadState(messages, markUnread));
    }

    /**
     * Return true if the current loaded view is matching provided Mailbox type
     */
    public boolean isMailboxType(int folderType) {
        // In the combined view types 0, 3 and 4 are answered by comparing the folder id with -2,
        // -5 and -6; other types fall through. Without search results the folder of that type is
        // looked up with Mailbox.findMailboxOfType and compared with the folder id. With search
        // results the loaded mailbox's type is compared.
        MessageListContext context = getListContext();
        long mailboxId = context.mailboxId;
        if (context.accountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
            if (folderType == 0) {
                return context.getFolderId() == -2L;
            }
            switch (folderType) {
                case 3:
                    return context.getFolderId() == -5L;
                case 4:
                    return context.getFolderId() == -6L;
                default:
                    break;
            }
        }
        if (!hasSearchResults()) {
            long folderId = Mailbox.findMailboxOfType(activity, mailboxId, folderType);
            return context.getFolderId() == folderId;
        }
        return mailbox != null && mailbox.type == folderType;
    }

    public boolean onItemLongClickCheck(View view, int position) {
        // Only message rows, and not the footer, react. With the checkbox preference off,
        // select-all mode is entered and the rows redrawn. Server search rows cannot be checked
        // and show a toast. Returning true consumes the long press, so no click follows it.
        if (view != footerView && view instanceof MessageListItem) {
            MessageListItem mli = (MessageListItem) view;
            if (!GeneralPreferences.getBooleanPreference(activity, PREF_MESSAGE_LIST_CHECKBOX)) {
                adapter.setSelectAll(true);
                getListView().invalidateViews();
            }
            if (mli.isServerSearch) {
                Utility.showToast(activity, R.string.email_message_server_search_checkbox_click);
            } else {
                mli.invalidate();
                adapter.toggleChecked(mli);
            }
            return true;
        }
        return false;
    }

    protected MessagesAdapterWithHeaders createHeaderAdapter(MessageListContext listContext) {
        // The header wrapper is built around an inner adapter chosen for the context's search and
        // sort.
        MessagesAdapter messagesAdapter = createMessagesAdapter(listContext);
        return new MessagesAdapterWithHeaders(activity, this, listContext, messagesAdapter);
    }

    public void setLastSelectedMessageId(long messageId) {
        // Lets the host set the id that onLoadFinished reopens and isRepeatedOpen compares.
        mLastSelectedMessageId = messageId;
    }

    @Override
    public void onMoveMessages(long[] messageIds) {
        // Without move permission a toast shows and nothing moves; otherwise moveMessages filters
        // out messages being sent.
        Set<Long> messages = Utilities.toLongSet(messageIds);
        if (!canMoveMessages) {
            Utility.showToast(activity, R.string.cannot_move_special_mailboxes_toast);
            return;
        }
        moveMessages(messages);
    }

    public boolean onActionItemSelected(int itemId) {
        // An empty selection returns true without acting. mark_read and mark_unread both go to
        // toggleReadState, which picks the direction from whether anything unread is checked.
        Set<Long> selectedSet = adapter.getCheckedMessageIds();
        if (selectedSet.isEmpty()) {
            return true;
        }
        switch (itemId) {
            case R.id.delete:
                confirmDelete(selectedSet);
                break;
            case R.id.mark_read:
            case R.id.mark_unread:
                toggleReadState(selectedSet);
                break;
            case R.id.move:
                moveMessages(selectedSet);
                break;
            case R.id.schedule:
                scheduleMessages(Utilities.toLongArray(selectedSet));
                break;
            case R.id.unschedule:
                unscheduleMessages(Utilities.toLongArray(selectedSet));
                break;
            default:
                break;
        }
        return true;
    }

    public void setSelectedMessageId(long messageId) {
        // Setting -1 clears the selection but keeps the last selected id, so a later load can
        // still reopen it.
        if (mSelectedMessageId == messageId) {
            return;
        }
        mSelectedMessageId = messageId;
        mLastSelectedMessageId = mSelectedMessageId != -1L ? mSelectedMessageId : mLastSelectedMessageId;
    }

    public void switchListContext(MessageListContext listContext) {
        // Passing null as the sort forces a new inner adapter, so the animation handler is rebuilt
        // for it before loading.
        setListContext(listContext);
        createAdapterForSort(listContext, null);
        setupAnimationHandler();
        startLoading();
    }

    public void updateScheduleClock(boolean inMultiWindowMode) {
        // The schedule clock is hidden in multi-window mode and shown otherwise; it does nothing
        // without a view or without the clock.
        View view = getView();
        if (view == null) {
            return;
        }
        ImageView clock = (ImageView) view.findViewById(R.id.schedule_clock);
        if (clock != null) {
            clock.setVisibility(inMultiWindowMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Unschedules the messages; they stay in the list only when shown in a filter other than the
     * schedule filter.
     */
    @Override
    public void unscheduleMessages(long[] messages) {
        boolean removeFromList;
        // removeFromList is false only in a filter view other than the scheduled filter.
        if (FilterUtilities.isFilter(getFolderId()) && !FilterUtilities.isScheduledFilter(getFolderId())) {
            removeFromList = false;
        } else {
            removeFromList = true;
        }
        UnscheduleMessagesUndoableOperation operation = new UnscheduleMessagesUndoableOperation(getContext()
                .getApplicationContext(), messages, removeFromList);
        Set<Long> selectedArray = Utilities.toLongSet(messages);
        undoSnackBarController.showOperation(operation);
        if (removeFromList) {
            setSelectedMessageId(-1L);
            callback.onMessagesRemoved(selectedArray);
        }
        refreshSelection();
    }

    /**
     * Returns the current mailbox ID. If the unified inbox is being viewed, this value is its
     * virtual mailbox -2.
     */
    public long getMailboxId() {
        ensureListContext();
        return listContext.mailboxId;
    }

    @Override
    public void onScheduleMessage(long messageId) {
        // Without schedule permission a toast shows; otherwise the single message goes to the
        // schedule dialog.
        if (!canSchedule) {
            Utility.showToast(activity, R.string.cannot_schedule_toast);
            return;
        }
        scheduleMessages(new long[]{messageId});
    }

    public void updateListContext(MessageListContext listContext) {
        // The context's own sort is passed, so createAdapterForSort keeps the inner adapter and
        // only updates its context before loading.
        setListContext(listContext);
        createAdapterForSort(listContext, listContext.getSortType());
        startLoading();
    }

    /** The message changed in the provider: the list is loaded again. */
    public void updateMessage(long messageId) {
        startLoading();
    }

    /** Lays out the message's row again, for a change that needs no new data. */
    public void refreshMessage(long messageId) {
        if (adapter != null) {
            adapter.resetSwipeItem(messageId);
        }
    }

    public void refreshMessageList(boolean userRequest) {
        // The unified inbox refreshes every account. Other lists refresh only when the last cursor
        // marked them refreshable, and userRequest is passed through.
        if (isUnifiedInbox()) {
            refreshManager.refreshAllAccounts(getNonNullContext());
        } else if (isRefreshable) {
            refreshManager.refreshMessageList(getNonNullContext(), getMailboxId(), getFolderId(), userRequest);
        }
    }

    public long getFolderId() {
        ensureListContext();
        return listContext.getFolderId();
    }

    @Override
    public void onScheduleThread(long threadId) {
        // Scheduling a thread only shows a toast.
        Utility.showToast(activity, R.string.schedule_thread);
    }

    public void updateMailboxSettingsItem(boolean isSearch) {
        // The mailbox settings item is visible only for Exchange accounts, outside the unified
        // inbox and outside search.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.mailbox_settings);
            if (item != null) {
                item.setVisible(isExchangeAccount && !isUnifiedInbox() && !isSearch);
            }
        }
    }

    public void setTabletToolbarVisible(boolean visible) {
        // tabletToolbar is set only on tablets, so callers use this only there.
        tabletToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isUnifiedInbox() {
        // The combined view's inbox is its virtual mailbox -2 (as its drawer row and shortcut
        // carry); the list context keeps the combined view's id as the account.
        return getListContext().accountId == Account.ACCOUNT_ID_COMBINED_VIEW && getFolderId() == -2L;
    }

    public MessageListContext getListContext() {
        ensureListContext();
        return listContext;
    }

    protected void restoreSelection(boolean scrollToSelection) {
        // Without a view nothing happens, and id -1 clears the checked row. The cached position is
        // tried first, then a linear scan. If the id is not found no row is checked; otherwise the
        // row is checked and, when asked, scrolled to later.
        if (!isViewReady()) {
            return;
        }
        ListView listView = getListView();
        if (mSelectedMessageId == -1L) {
            listView.clearChoices();
            return;
        }
        if (listView.getItemIdAtPosition(mSelectedPosition) != mSelectedMessageId) {
            mSelectedPosition = -1;
            int count = listView.getCount();
            for (int i = 0; i < count; i++) {
                if (listView.getItemIdAtPosition(i) == mSelectedMessageId) {
                    mSelectedPosition = i;
                    break;
                }
            }
        }
        if (mSelectedPosition != -1) {
            listView.setItemChecked(mSelectedPosition, true);
            if (scrollToSelection) {
                Utilities.scrollListViewLater(getActivity(), listView, mSelectedPosition);
            }
        }
    }

    public long getLastSelectedId() {
        return mLastSelectedMessageId;
    }

    public boolean hasSearchResults() {
        // True once the last cursor reported at least one account; isMailboxType uses it.
        return accountCount > 0;
    }

    /**
     * Return the currently active mailbox for this list, or null if this is not a mailbox view.
     */
    public Mailbox getMailbox() {
        return mailbox;
    }

    /**
     * Return the mailbox of the search results, or null if we're not in search mode.
     */
    public Mailbox getSearchResultMailbox() {
        return mSearchResultMailbox;
    }

    /**
     * Hide compose button.
     */
    public void hideComposeButton() {
        composeButton.setVisibility(View.GONE);
    }

    /**
     * Show compose button.
     */
    public void showComposeButton() {
        composeButton.setVisibility(View.VISIBLE);
    }

    protected boolean isViewReady() {
        // Follows mIsViewCreated, which runs from onCreateView to onDestroyView.
        return mIsViewCreated;
    }

    protected int getSelectedCount() {
        // Counts the adapter's checked set; updateActionMode and the action mode title use it.
        return adapter.getCheckedSet().size();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onActivityCreated");
        }
        super.onActivityCreated(savedInstanceState);

        // Reaching the bottom loads more only when a footer exists and neither the account nor the
        // mailbox is refreshing, so scrolling does not queue duplicate requests.
        final FastScrollListView listView = (FastScrollListView) getListView();
        listView.setListPositionListener(new ListPositionListener() {
            private void checkLoadMore() {
                // Do not request more if there's currently a refresh in progress
                if (account != null
                        && !refreshManager.isAccountRefreshing(account.id)
                        && !refreshManager.isMessageListRefreshing(mailbox.id)) {
                    loadMoreAction();
                }
            }

            @Override
            public void onBottomReached(boolean showingAll) {
                // only load more if there's a footer
                if (showingAll && listView.getFooterViewsCount() > 0) {
                    checkLoadMore();
                }
            }
        });
        // Single choice mode lets restoreSelection highlight the open message with setItemChecked.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemLongClickListener(this);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        expandableAnimationHandler = new ExpandableAnimationHandler(adapter, listView);
        adapter.setAnimationHandler(expandableAnimationHandler);
        swipeRefreshLayout.setOnRefreshListener(() -> refreshMessages());

        // The footer is inflated before restoreState and startLoading, because updateFooter adds
        // it after the first load.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.message_list_item_footer, listView, false);

        if (savedInstanceState != null) {
            // Fragment doesn't have this method.  Call it manually.
            restoreState(savedInstanceState);
        }

        startLoading();
        UiUtilities.installFragment(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dropdowns anchored to views that move on rotation are dismissed only on a real
        // orientation change. The selection dropdown is dismissed on any configuration change.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            // Dismiss search dropdown if open
            if (searchFilterDropdown != null && searchFilterDropdown.isShowing()) {
                searchFilterDropdown.dismiss();
            }
            if (sortDropdownEnabled && sortDropdown != null) {
                sortDropdown.dismiss();
            }
        }
        if (selectionModeCallback != null && selectionModeCallback.listDropdown != null) {
            selectionModeCallback.listDropdown.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onCreate");
        }
        super.onCreate(savedInstanceState);

        // The activity, controller, refresh manager and adapter are set up here, before any view
        // exists. Later callbacks assume they are set.
        activity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);

        controller = Controller.getInstance(activity);
        // The Handler is created on the UI thread that runs onCreate, so controller results reach
        // ControllerResult on that thread.
        mControllerResult = new ControllerResultUiThreadWrapper<>(new Handler(), new ControllerResult());
        refreshManager = RefreshManager.getInstance(activity);
        sortDropdownEnabled = UiUtilities.isTwoPaneEnabled(activity);
        isTablet = DeviceType.isDeviceType(getActivity(), DeviceType.TABLET);
        // The adapter observer re-applies the checked row after each data change.
        adapter = createHeaderAdapter(getListContext());
        adapter.registerDataSetObserver(dataSetObserver);
        isFirstLoadOrSearch = true;
        listLimit = MESSAGES_LIST_LIMIT;
        isAttached = true;
        updateAgendaFragment();

        messageListConfig = new MessageListConfigLiveData(getContext());
        messageListConfig.observe(this, v -> onDataChanged(v));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Phones inflate the fragment's menu. A landscape tablet hands the toolbar's search item
        // to the host. A portrait tablet adds nothing.
        if (!isTablet) {
            inflater.inflate(R.menu.message_list_fragment_option, menu);
        } else if (UiUtilities.isLandscapeOnDevice(getActivity(), DeviceType.TABLET)) {
            Toolbar abToolbar = (Toolbar) UiUtilities.findRequiredChildView(getView(), R.id.tablet_toolbar_main);
            if (abToolbar != null) {
                MenuItem searchItem = abToolbar.getMenu().findItem(R.id.search);
                if (searchItem != null) {
                    callback.onSearchMenuItemReady(searchItem);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onCreateView");
        }
        // Results from the controller are received only while a view exists; onDestroyView removes
        // this callback.
        controller.addResultCallback(mControllerResult);
        View view = inflater.inflate(R.layout.message_list_fragment, container, false);

        mIsViewCreated = true;

        listPanel = UiUtilities.findRequiredChildView(view, R.id.list_panel);
        lastUpdateContainer = UiUtilities.findRequiredChildView(view, R.id.last_update_container);
        lastUpdateText = (TextView) UiUtilities.findRequiredChildView(view, R.id.last_update_text);
        // showLastUpdate starts true for each new view and is recomputed on every load by
        // updateLastUpdateFlag.
        showLastUpdate = true;

        setupComposeButton(view);
        if (isTablet) {
            sortInfoText = (TextView) UiUtilities.findRequiredChildView(view, R.id.sort_info_container);
            sortInfoContainer = (View) sortInfoText.getParent();
            sortInfoText.setVisibility(isScheduleFilter ? View.GONE : View.VISIBLE);
            setupTabletToolbar(view);
        }

        fastScrollerView = view.findViewById(R.id.fastScrollerView);
        progressContainer = view.findViewById(R.id.progressContainer);

        errorBanner = (MessageListErrorBanner) UiUtilities.findRequiredChildView(view,
                R.id.message_list_error_banner_container);

        int accentColor = EmailThemes.getThemeResourceId(getActivity(), EmailThemes.ThemeResource.COLOR_ACCENT);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(accentColor);
        swipeRefreshLayout.setColorSchemeColors(Color.WHITE);

        setupErrorBanner();

        stickyHeaders = (StickySectionsContainer) view.findViewById(R.id.stickyHeaders);
        stickyHeaders.setAdapter(adapter);

        // isContentVisible is forced true so the next call is not skipped and the spinner shows
        // until the first load finishes.
        isContentVisible = true;
        setContentVisible(false, false);
        return view;
    }

    @Override
    public void onDestroy() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onDestroy");
        }
        // The receiver is unregistered here rather than in onPause, so broadcasts keep setting
        // refreshRequested while paused.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        // The static flags are reset so the next instance starts with the bar allowed and no
        // manual refresh.
        showLastUpdateInfo = true;
        setManualRefresh(false);

        // Stop a running server search when leaving search mode
        MessageListContext listContext = getListContext();
        // A server search still running is marked cancelled and stopped, so its progress no longer
        // changes the search offset.
        if (isSearchMode() && listContext.searchOnServer && mailbox != null) {
            listContext.getSearchParams().cancelled = true;
            refreshManager.cancelSearch(mailbox.accountKey, mailbox.id);
        }
        finishSelection();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onDestroyView");
        }
        // The controller callback and sticky header adapter are released with the view, and the
        // footer mode reset so a new view adds its footer again.
        controller.removeResultCallback(mControllerResult);
        stickyHeaders.setAdapter(null);
        stickyHeaders = null;
        setListAdapter(null);
        showLastUpdateInfo = true;
        mIsViewCreated = false;
        UiUtilities.uninstallFragment(this);
        // This runs after mIsViewCreated is false, so isViewReady fails and updateActionMode ends
        // any selection mode.
        updateActionMode();
        isContentVisible = false;
        searchHeader = null;
        footerMode = FOOTER_MODE_NONE;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onDetach");
        }
        super.onDetach();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return onItemLongClickCheck(view, position);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateScheduleClock(isInMultiWindowMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item is handled here and returns true; unknown ids return false so other handlers
        // may take them. The mailbox settings item ignores id -1.
        switch (item.getItemId()) {
            case R.id.account_settings: {
                callback.onAccountSettings();
                return true;
            }
            case R.id.empty_trash_action:
                callback.onEmptyTrash(getMailboxId());
                return true;
            case R.id.license_dialog_item:
                LicenseDialogFragment.show(getFragmentManager());
                return true;
            case R.id.mailbox_settings: {
                long mailboxId = callback.getCurrentMailboxId();
                if (mailboxId != -1L) {
                    MailboxSettings.openMailbox(getActivity(), mailboxId);
                }
                return true;
            }
            case R.id.send:
                onSendClicked();
                return true;
            case R.id.sort:
                callback.onSortSelected();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onPause");
        }
        // Dropdowns and swipe states are cleared while paused. isResumed is set false before
        // updateNotifications, so notifications treat the list as hidden and the mailbox as seen.
        if (searchFilterDropdown != null) {
            searchFilterDropdown.dismiss();
        }
        if (adapter != null) {
            adapter.clearSwipeStates();
        }
        isResumed = false;
        listState = getListView().onSaveInstanceState();
        updateNotifications(true, isResumed);
        refreshManager.unregisterListener(refreshListener);
        errorManager.detachCallback();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // On phones send is shown only when enabled and not hidden by the host, and never while
        // the host disables selection. Both the activity menu and the tablet toolbar menu get the
        // empty-trash visibility.
        if (!isTablet) {
            boolean sendHidden = callback.isSendHidden();
            menu.findItem(R.id.send).setVisible(!sendHidden && sendEnabled);
            if (callback.isSelectionDisabled()) {
                menu.findItem(R.id.send).setVisible(false);
            }
        }
        updateEmptyTrashItem(menu);
        updateEmptyTrashItem(this.menu);
    }

    @Override
    public void onResume() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onResume");
        }
        // listState from before is dropped, so a resumed list keeps its scroll rather than an old
        // one. The refresh is posted so it runs after the resuming transaction, and only if the
        // list is still resumed then.
        super.onResume();
        isAttached = true;
        listState = null;
        refreshManager.registerListener(refreshListener);
        isResumed = true;
        resumeRefreshPending = true;
        // A loaded list is refreshed once the transaction that resumed it is done, if it is still
        // shown then (a list resumed only while a pop passes over it is not).
        Utility.getMainThreadHandler().post(() -> {
            if (isResumed) {
                refreshOnResume();
            }
        });
        updateNotifications(false, isResumed);
        updateMenuState();
        // The view flag is set again because resuming implies a view, then the error manager is
        // fetched and its callback attached, since onPause detached it.
        mIsViewCreated = true;
        errorManager = MessagingErrorManager.getInstance(getContext());
        registerErrorManager();
        showMoveToDraftsInfo();
        Preferences preferences = Preferences.getPreferences(getActivity());
        // A one-shot refresh requested elsewhere (a sort chosen on the introduction pages) runs on
        // resume, with the list loaded again in that sort; the request is then cleared.
        if (preferences.isRefreshSorting()) {
            refreshMessageList(true);
            getLoaderManager().restartLoader(LOADER_ID_MESSAGES_CURSOR, null, messagesLoaderCallback);
            isFirstLoadOrSearch = true;
            preferences.setRefreshSorting(false);
        }
        // resumeTime is taken after the resume work, so isRepeatedOpen measures from here.
        resumeTime = System.currentTimeMillis();
        if (composeButton != null) {
            composeButton.setEnabled(true);
        }
        updateAgendaFragment();
        // Registered once and kept until onDestroy; pending broadcast requests are applied at the
        // end.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver();
            IntentFilter filter = new IntentFilter(ACTION_MESSAGE_LIST_BROADCAST);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
        }
        restoreAdapterIfNeeded();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onSaveInstanceState");
        }
        super.onSaveInstanceState(outState);
        // Checked items, list scroll, selected and last selected ids, error banner state, the
        // server search flag, listLimit and dialog flags are saved; restoreState reads them back.
        adapter.saveCheckedState(outState);
        if (isViewReady()) {
            outState.putParcelable(BUNDLE_LIST_STATE, getListView().onSaveInstanceState());
        }
        outState.putLong(BUNDLE_LIST_STATE_SELECTED_ID, mSelectedMessageId);
        mLastSelectedMessageId = mSelectedMessageId != -1L ? mSelectedMessageId : mLastSelectedMessageId;
        outState.putLong(BUNDLE_LIST_STATE_LAST_SELECTED_ID, mLastSelectedMessageId);
        if (errorManager == null) {
            errorManager = MessagingErrorManager.getInstance(activity);
        }
        errorManager.saveState(outState, errorBannerShown);
        outState.putBoolean(BUNDLE_FIRST_SEARCH_ON_SERVER, firstSearchOnServer);
        outState.putInt(BUNDLE_LIST_STATE_LIMIT, listLimit);
        outState.putBoolean(BUNDLE_EMPTY_TRASH_DIALOG, emptyTrashDialogShown);
        outState.putBoolean(BUNDLE_REFRESH_MESSAGE_LIST, refreshRequested);
        getArguments().putParcelable(EXTRA_LIST_CONTEXT, listContext);
        // Cleared last so updateAgendaFragment makes no child transaction after state is saved;
        // onResume sets it again.
        isAttached = false;
    }

    @Override
    public void onStart() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onStart");
        }
        // The snackbar controller is anchored to the compose button found in onCreateView, and an
        // operation still pending is shown again.
        undoSnackBarController = new UndoSnackBarController(composeButton);
        undoSnackBarController.showPendingOperation();
        super.onStart();
        // Restores checks and position only after super.onStart.
        restoreListState();
    }

    @Override
    public void onStop() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(MessageListFragment.class, this + " onStop");
        }
        // Background open tasks are cancelled and UndoController runs its pending operations
        // before the fragment stops. The list state is saved for the next onStart.
        asyncTracker.cancelAll();
        UndoController.getInstance().executePending();
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.clearAnimation();
        if (undoSnackBarController != null) {
            undoSnackBarController.dismissSnackBar();
        }
        saveListState();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hints child is added only on first creation; the child fragment manager restores it
        // after recreation, so adding it again would duplicate it.
        updateScheduleClock(UiUtilities.isInMultiWindow(getActivity()));
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.hints_container, HintsUiController.newInstance()).commit();
        }
    }

    public boolean isEmpty() {
        // Counts adapter rows, so headers added by the wrapper also count.
        return adapter.getCount() == 0;
    }

    public boolean isSelectionActive() {
        // mActionMode is set in onCreateActionMode and cleared in onDestroyActionMode.
        return mActionMode != null;
    }

    public Bundle getItemInfo() {
        return itemInfo;
    }

    @Override
    public void onConfirmed() {
        // Confirmation from the delete dialog removes only the checked messages.
        deleteSelected(false);
    }

    public boolean isScheduleFilter() {
        return isMailboxType(3);
    }

    @Override
    public void onConfirmEmptyTrash() {
        // Confirming empty trash deletes after checking every item.
        deleteSelected(true);
    }

    public boolean isOutboxMailbox() {
        return isMailboxType(4);
    }

    protected void refreshSelection() {
        // Checks are cleared first, so finishSelection ending the mode leaves nothing selected.
        adapter.clearChecked();
        if (isSelectionActive()) {
            finishSelection();
        }
    }

    public void onSendClicked() {
        // With resend pending the resend dialog asks first; otherwise pending messages are sent.
        if (hasResendPending) {
            ResendDialog.newInstance(this).show(getFragmentManager(), DialogFragment.class.getName());
        } else {
            refreshMailbox(false);
        }
    }

    public void updateActionMode() {
        // With checked items, a ready view and selection allowed by the host, the mode is started
        // or prepared again; otherwise any mode is ended. Select-all mode is turned on when the
        // checkbox preference is off.
        if (getSelectedCount() != 0 && isViewReady() && !callback.isSelectionDisabled()) {
            if (!GeneralPreferences.getBooleanPreference(activity, PREF_MESSAGE_LIST_CHECKBOX)) {
                adapter.setSelectAll(true);
            }
            if (isSelectionActive()) {
                finishActionMode();
            } else {
                startSelectionMode();
            }
            return;
        }
        finishSelection();
    }

    public void finishSelection() {
        // restoreOnFinish false makes onDestroyActionMode hide the bar instead of calling
        // refreshSelection, which would clear checks and call this again.
        if (isSelectionActive()) {
            selectionModeCallback.restoreOnFinish = false;
            adapter.setSelectAll(false);
            mActionMode.finish();
            if (!GeneralPreferences.getBooleanPreference(activity, PREF_MESSAGE_LIST_CHECKBOX)) {
                getListView().invalidateViews();
            }
        }
    }

    public void showSortDialog() {
        // Needs a valid folder that is virtual (negative) or has a loaded mailbox. The dialog
        // preselects the current sort, and the target fragment lets onChoiceSelected receive the
        // choice.
        long folderId = getFolderId();
        if (folderId != -1L && (folderId < 0L || getMailbox() != null)) {
            SortType[] sortTypes = MailListSortUtility.getSortTypes(folderId, getMailbox());
            int[] stringIds = new int[sortTypes.length];
            for (int i = 0; i < sortTypes.length; i++) {
                stringIds[i] = sortTypes[i].pickSortResId;
            }
            SingleChoiceDialogFragment dlg = SingleChoiceDialogFragment.newInstance(
                    R.string.eas_email_sort_by_title_txt, stringIds,
                    MailListSortUtility.indexOfSortType(getListContext().getSortType(), folderId, getMailbox()));
            dlg.setTargetFragment(this, 0);
            dlg.setCancelable(true);
            dlg.show(activity.getSupportFragmentManager(), "sortDialogFragment");
        }
    }

    public int getNewMessageCount() {
        // Asks the adapter for its message count; loadFullList and the search header count use the
        // same value.
        return adapter.getMessageCount();
    }

    public class BroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras must carry the flag. A true value re-sets the adapter once the view is
            // ready, otherwise when onResume runs.
            Bundle bundle = intent.getExtras();
            refreshRequested = bundle.getBoolean(BUNDLE_REFRESH_MESSAGE_LIST);
            restoreAdapterIfNeeded();
        }
    }

    /**
     * Class that manages the data callback from the controller.
     */
    private class ControllerResult extends Controller.Result {
        /**
         * Errors for account -1, null errors, non-reportable types, or any error while a banner is
         * showing are ignored. Others are reported to the error manager with the manual refresh
         * flag.
         */
        private int errorCode = -1;

        private void handleError(MessagingException error, long accountId, long mailboxId) {
            if (accountId == -1L) {
                return;
            }
            if (error != null && isReportableError(error) && !errorBannerShown) {
                Account account = Account.restoreAccountWithId(getActivity(), accountId);
                if (account != null && errorManager != null) {
                    errorManager.reportError(getActivity(), error, account, manualRefresh, true, mailboxId);
                }
            }
        }

        private boolean isReportableError(MessagingException error) {
            // These error types do not show the error banner
            int type = error.getExceptionType();
            if (type != 0 && type != 25) {
                switch (type) {
                    case 22:
                    case 23:
                        break;
                    default:
                        return true;
                }
            }
            return false;
        }

        private boolean isNotAuthError(MessagingException error) {
            // Type 5 is dropped only for the general onError path; mailbox, sync, send and search
            // errors skip this check.
            return error.getExceptionType() != 5;
        }

        @Override
        public void onError(MessagingException error, long accountId, int errorTypeHint) {
            if (error != null && isNotAuthError(error)) {
                handleError(error, accountId, -1L);
            }
        }

        @Override
        public void onMailboxError(MessagingException error, long accountId, long mailboxId, int errorTypeHint) {
            handleError(error, accountId, mailboxId);
        }

        @Override
        public void onMessagesResult(MessagingException error, long accountId, long mailboxId, int progress,
                int numNewMessages, ArrayList<Long> requestedAttachments) {
            handleError(error, accountId, -1L);
        }

        @Override
        public void onSyncResult(MessagingException error, long accountId, long mailboxId, int progress,
                long timestamp) {
            handleError(error, accountId, -1L);
        }

        @Override
        public void onSendResult(MessagingException error, long accountId, long mailboxId, long messageId,
                int progress) {
            handleError(error, accountId, mailboxId);
        }

        @Override
        public void onSchedulingStatus(long[] messageIds, SchedulingProcessor.StatusType statusType,
                SchedulingProcessor.Progress progress, SchedulingProcessor.Error error) {
        }

        @Override
        public void onSearchError(MessagingException error, long accountId, long mailboxId, int errorTypeHint) {
            handleError(error, accountId, mailboxId);
        }
    }

    private class RefreshListener implements RefreshManager.Listener {
        /**
         * onRefreshFinished updates the footer text, may show the sync time, and stops the swipe
         * spinner when the matching refresh is over.
         */
        @Override
        public void onRefreshFinished(long accountId, long folderId) {
            updateFooterText();
            maybeShowLastUpdate(folderId);
            updateRefreshing();
        }

        @Override
        public void onRefreshProgress(long accountId, long folderId, int progress) {
            // For an active server search in this mailbox, progress -1 shows an end-of-range
            // toast. A progress below the limit pulls the offset back by the shortfall, clamped at
            // 0: offset 60, limit 20, progress 5 gives 45.
            MessageListContext listContext = getListContext();
            if (isSearchMode() && listContext.searchOnServer && mailbox != null
                    && mailbox.id == folderId && !listContext.getSearchParams().cancelled) {
                SearchParams searchParams = listContext.getSearchParams();
                if (progress == -1) {
                    Utility.showToast(activity, R.string.toast_search_end_of_retrievable_range);
                } else if (progress < searchParams.limit) {
                    searchParams.offset -= searchParams.limit - progress;
                    if (searchParams.offset < 0) {
                        searchParams.offset = 0;
                    }
                }
            }
        }

        @Override
        public void onRefreshMessage(long accountId, long messageId, String subject) {
        }
    }

    private class SelectionModeCallback implements ActionMode.Callback {
        /**
         * The menu items are looked up once in onCreateActionMode and shown or hidden in every
         * onPrepareActionMode.
         */
        private MenuItem deleteItem;
        private MenuItem markReadItem;
        private MenuItem markUnreadItem;
        private MenuItem moveItem;
        private MenuItem scheduleItem;
        private MenuItem unscheduleItem;

        /**
         * The TextView for show number of selected items
         */
        private TextView selectedCountText;

        /**
         * The TextView for select all emails or unselect all emails
         */
        private TextView selectAllText;

        /**
         * The dropdown to select all or unselect all emails
         */
        private ListDropdown listDropdown;

        /**
         * The view set on the action mode
         */
        private View actionBarView;
        /**
         * True unless finishSelection ended the mode. onDestroyActionMode then clears the
         * selection; otherwise it only hides the action mode bar.
         */
        boolean restoreOnFinish = true;

        private int getScheduleTitle(boolean reschedule) {
            // The schedule item's title turns into a reschedule title when scheduled messages are
            // checked.
            return reschedule ? R.string.reschedule_action : R.string.schedule_action;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The host is told first. mActionMode is cleared before refreshSelection runs, so
            // isSelectionActive is false and no second finish happens.
            callback.onSelectionModeChanged(false);
            if (mActionMode != null) {
                mActionMode.setTitle("");
            }
            if (listDropdown != null) {
                listDropdown.dismiss();
                listDropdown = null;
            }
            adapter.setSelectAll(false);
            mActionMode = null;
            if (restoreOnFinish) {
                refreshSelection();
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.findViewById(R.id.action_mode_bar).setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is stored here, which makes isSelectionActive true.
            mActionMode = mode;
            callback.onSelectionModeChanged(true);
            getActivity().getMenuInflater().inflate(R.menu.message_list_fragment_cab_options, menu);
            deleteItem = menu.findItem(R.id.delete);
            markReadItem = menu.findItem(R.id.mark_read);
            markUnreadItem = menu.findItem(R.id.mark_unread);
            moveItem = menu.findItem(R.id.move);
            scheduleItem = menu.findItem(R.id.schedule);
            unscheduleItem = menu.findItem(R.id.unschedule);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return onActionItemSelected(item.getItemId());
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs on creation and on every invalidate. Mark read shows when anything unread is
            // checked, mark unread otherwise. Move hides when a scheduled message is checked. The
            // custom view is inflated once, and the dropdown and its click listener are made once
            // per mode.
            String cabTitle = getString(R.string.email_header_number_of_items_container, getSelectedCount());
            mActionMode.setTitle(cabTitle);
            boolean hasUnread = hasUnreadSelected();
            markReadItem.setVisible(hasUnread && canMarkRead);
            markUnreadItem.setVisible(!hasUnread && canMarkRead);
            // Check if any selected is scheduled to hide move and show reschedule.
            boolean showReschedule = hasScheduledSelected();
            moveItem.setVisible(canMoveMessages && !showReschedule);
            scheduleItem.setVisible(canSchedule);
            scheduleItem.setTitle(getScheduleTitle(canSchedule && showReschedule));
            unscheduleItem.setVisible(canSchedule && showReschedule);
            if (actionBarView == null) {
                actionBarView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.action_bar_custom_select, null);
            }
            mActionMode.setCustomView(actionBarView);
            selectedCountText = (TextView) UiUtilities.findRequiredChildView(actionBarView, R.id.select_item_num);
            selectedCountText.setText(cabTitle);
            selectAllText = (TextView) UiUtilities.findRequiredChildView(actionBarView, R.id.select_item);
            if (listDropdown == null) {
                listDropdown = new ListDropdown(getActivity());
                selectAllText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listDropdown != null) {
                            listDropdown.updateAdapterLabels();
                            listDropdown.show();
                        }
                    }
                });
            }
            return true;
        }

        /**
         * The dropdown for select all and unselect all
         */
        private class ListDropdown extends ListPopupWindow {
            /**
             * A popup with a single label that reads mark all or unmark all depending on whether
             * every item is checked; clicking it runs toggleSelection.
             */
            private String markAllLabel;
            private String unmarkAllLabel;

            public ListDropdown(Context context) {
                super(context);
                Resources resources = getActivity().getResources();
                markAllLabel = resources.getString(R.string.eas_email_menu_mark_all_txt);
                unmarkAllLabel = resources.getString(R.string.eas_email_menu_unmark_all_txt);
                setAnchorView(actionBarView.findViewById(R.id.mark_mode_select_num));
                setModal(true);
                setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
                setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        toggleSelection();
                        dismiss();
                    }
                });
            }

            public void updateAdapterLabels() {
                String[] adapterLabels = adapter.isAllChecked()
                        ? new String[]{unmarkAllLabel} : new String[]{markAllLabel};
                ArrayAdapter<String> labelAdapter = new ArrayAdapter<>(getActivity(),
                        R.layout.mark_unmark_spinner_dropdown, adapterLabels);
                listDropdown.setAdapter(labelAdapter);
            }

            @Override
            public void show() {
                // Before the first show no list view exists to measure, so the popup is shown once
                // to create it. Its measured width then sets the popup width and it is shown
                // again.
                if (getListView() == null) {
                    super.show();
                }
                getListView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                setWidth(getListView().getMeasuredWidth());
                setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                super.show();
            }
        }
    }

    private class SortListDropdown extends ListPopupWindow {
        /**
         * Content width is fixed at 500 pixels. A click sorts only while the view exists and
         * always dismisses the popup.
         */
        public SortListDropdown() {
            super(activity);
            setAnchorView(sortInfoText);
            setModal(true);
            setContentWidth(500);
            setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mIsViewCreated) {
                        SortType sortType = MailListSortUtility.getSortTypeAt(position, getFolderId(), getMailbox());
                        sortMessages(sortType, getFolderId(), getMailboxId());
                    }
                    dismiss();
                }
            });
        }

        @Override
        public void show() {
            setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            super.show();
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    private class MessagesLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Decide whether to show the Empty Trash dialog.
         */
        private void maybeShowEmptyTrash() {
            // The warning shows once until emptyTrashDialogShown is cleared, which happens in
            // onLoadFinished when nothing is checked.
            long mailboxId = getMailboxId();
            if (EmptyTrashDialogFragment.shouldShowWarning(activity, mailboxId, messageCount)
                    && !emptyTrashDialogShown) {
                showEmptyTrashAsync(mailboxId, true);
            }
        }

        private void showEmptyTrashAsync(long folderId, boolean showWarning) {
            // The flag is set at once so a second count cannot queue another dialog. Posting moves
            // the dialog to the main thread, since the caller runs in a background runnable.
            emptyTrashDialogShown = true;
            Utility.getMainThreadHandler().post(() -> showEmptyTrashDialog(showWarning, folderId));
        }

        private void reloadFullList(Bundle loaderArguments) {
            // A new callback instance is used; it behaves like the shared one because the state
            // lives in the fragment.
            getLoaderManager().restartLoader(LOADER_ID_MESSAGES_CURSOR, loaderArguments, new MessagesLoaderCallback());
        }

        private void showEmptyTrashDialog(boolean showDefaultWarning, long folderId) {
            // Bail if the fragment is not attached
            if (getContext() == null) {
                return;
            }
            String message = showDefaultWarning
                    ? getString(R.string.trash_full_dialog_body,
                    getResources().getInteger(R.integer.trash_full_amount))
                    : getString(R.string.empty_trash_dialog_body);
            EmptyTrashDialogFragment.showDialog(getFragmentManager(), folderId, message, MessageListFragment.this);
        }

        /**
         * Returns {@code true} if the list is empty while the mailbox is being refreshed.
         */
        private boolean isOutboxEmpty(int numMessages) {
            // True when there are no messages while the loaded mailbox refreshes; onLoadFinished
            // then keeps the spinner rather than an empty list.
            return numMessages == 0 && mailbox != null && refreshManager.isMessageListRefreshing(mailbox.id);
        }

        private void clearMenu() {
            if (menu != null) {
                menu.clear();
            }
        }

        private void updateLastUpdateFlag() {
            // Mailboxes of types 3 and 4, searches, filters and the virtual ids listed get no sync
            // time. A null mailbox counts as a real folder.
            long folderId = getFolderId();
            Mailbox currentMailbox = getMailbox();
            boolean isRealFolder;
            if (currentMailbox != null) {
                int mailboxType = getMailbox().type;
                isRealFolder = mailboxType != 3 && mailboxType != 4;
            } else {
                isRealFolder = true;
            }
            showLastUpdate = !isSearchMode() && !FilterUtilities.isFilter(folderId) && folderId != -2L
                    && folderId != -5L && folderId != -6L && folderId != -3L && folderId != -8L && isRealFolder;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            MessageListContext context = getListContext();
            if (Logging.PROTOCOL_LOGGING) {
                Elog.verbose(MessageListFragment.class, MessageListFragment.this
                        + " onCreateLoader(messages) listContext=" + context);
            }
            // Only loads that are not full-list loads tell the host loading has started, so the
            // background completion of a partial list does not.
            boolean loadFullList = args != null && args.getBoolean(BUNDLE_LOAD_FULL_LIST, false);
            if (!loadFullList) {
                callback.onLoadStarted();
            }
            return MessagesAdapter.createLoader(getActivity(), context, loadFullList, listLimit);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (Logging.PROTOCOL_LOGGING) {
                Elog.verbose(MessageListFragment.class, MessageListFragment.this + " onLoaderReset(messages)");
            }
            // Only these fields are reset. isExchangeAccount, isRefreshable and the other cursor
            // flags keep their last values.
            adapter.changeCursor(null);
            account = null;
            mailbox = null;
            mSearchResultMailbox = null;
            accountCount = 0;
        }

        /**
         * When the Cursor is loaded, initialize the adapter and restore its state.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (Logging.PROTOCOL_LOGGING) {
                Elog.verbose(MessageListFragment.class, MessageListFragment.this
                        + " onLoadFinished(messages) mailboxId=" + getFolderId()
                        + ", mIsFirstLoadOrSearch: " + isFirstLoadOrSearch);
            }
            // Each completed load goes through these steps: copy the cursor metadata into fields,
            // rebuild the adapter if needed, swap in the cursor, then update menus, footer,
            // selection and visibility.
            updateLastUpdateFlag();
            MessagesAdapter.MessagesCursor messagesCursor = (MessagesAdapter.MessagesCursor) cursor;
            Cursor messagesCursorUnwrapped = messagesCursor.getWrappedCursor();

            account = messagesCursor.account;
            mailbox = messagesCursor.mailbox;
            // Mailboxes other than type 8 clear the excluded id; a search may set it again below.
            if (mailbox != null && mailbox.type != 8) {
                adapter.setExcludeId(-1L);
            }

            // Copy relevant metadata from the cursor.
            isExchangeAccount = messagesCursor.isExchangeAccount;
            isRefreshable = messagesCursor.isRefreshable;
            accountCount = messagesCursor.accountCount;
            isDefaultMailbox = messagesCursor.isDefaultMailbox;
            hasResendPending = messagesCursor.hasResendPending;
            boolean loadingComplete = messagesCursor.loadingComplete;
            SortType cursorSort = messagesCursor.sortType;

            MessageListContext listContext = getListContext();
            SortType listContextSort = listContext.getSortType();
            // The adapter is rebuilt on a first load or when the cursor's sort differs from the
            // context's. The context takes the cursor's sort, so a sort stored in the database
            // wins.
            if (isFirstLoadOrSearch || cursorSort != listContextSort) {
                listContext.setSortType(cursorSort);
                adapter = createAdapterForSort(listContext, listContextSort);
                setListAdapter(adapter);
                if (isSearchMode()) {
                    adapter.setSearchText(listContext.getSearchParams().query);
                    // In search mode the cursor is a SearchResultsCursor. An Exchange search with
                    // a valid result mailbox excludes that mailbox's id from the list.
                    mSearchResultMailbox = ((MessagesAdapter.SearchResultsCursor) messagesCursor).getMailbox();
                    if (isExchangeAccount && mSearchResultMailbox != null && mSearchResultMailbox.id != -1L) {
                        adapter.setExcludeId(mSearchResultMailbox.id);
                    }
                } else {
                    adapter.setSearchText((String) null);
                    mSearchResultMailbox = null;
                    adapter.setExcludeId(-1L);
                }
                adapter.setShowAccountColor(isUnifiedInbox() && accountCount > 1);
            }

            if (mailbox != null && !isSearchMode()) {
                adapter.setActivePosition(mailbox.type);
            }
            // The unwrapped cursor goes to the adapter, and checked ids no longer in it are
            // dropped.
            adapter.changeCursor(messagesCursorUnwrapped);
            adapter.pruneCheckedState();
            // Show the sort info only if the widest sort name fits, else move sort to the toolbar menu
            if (sortDropdownEnabled && !isSearchMode()) {
                setupSortDropdown();
                final String sortInfo = MailListSortUtility.getSortTypeName(activity, listContext.getSortType());
                // The widest sort name is chosen by measured width. The post measures again after
                // layout, when the container's available width is known; if the name does not fit,
                // the sort row hides and a sort item is added to the toolbar menu once.
                final String widest = Collections.max(Arrays.asList(MailListSortUtility.getSortTypeNames(activity,
                        getFolderId(), mailbox)), new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return UiUtilities.measureTextWidth(s1, sortInfoText)
                                > UiUtilities.measureTextWidth(s2, sortInfoText) ? 1 : 0;
                    }
                });
                sortInfoContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        float widestWidth = UiUtilities.measureTextWidth(widest, sortInfoText);
                        float maxWidth = UiUtilities.getTextAvailableWidth(sortInfoContainer, sortInfoText);
                        if (widestWidth <= maxWidth) {
                            sortInfoText.setVisibility(isScheduleFilter && isTablet ? View.GONE : View.VISIBLE);
                            sortInfoContainer.setVisibility(View.VISIBLE);
                            sortInfoText.setText(sortInfo);
                        } else {
                            sortInfoContainer.setVisibility(View.GONE);
                            if (tabletToolbar != null && tabletToolbar.getMenu().findItem(R.id.sort) == null) {
                                tabletToolbar.getMenu().add(0, R.id.sort, 150,
                                        sortInfoText.getResources().getString(R.string.eas_sort_action));
                            }
                        }
                    }
                });
            }

            // An incomplete load stops here and leaves the menus, footer and visibility for a
            // complete one.
            if (!loadingComplete) {
                callback.onLoadIncomplete();
                return;
            }

            // On a first load the schedule filter and the outbox tell the host and clear the menu.
            // Other lists report an empty list, or open a message when the host wants one: the
            // first message, or the last selected one when one is already open.
            if (isFirstLoadOrSearch) {
                if (isScheduleFilter()) {
                    callback.onScheduleFilterLoaded();
                    clearMenu();
                } else if (!isOutboxMailbox()) {
                    if (adapter.getCount() == 0) {
                        callback.onListEmpty();
                    } else if (callback.shouldOpenMessage()) {
                        if (!callback.hasOpenedMessage()) {
                            long firstMessageId = adapter.getFirstItemId();
                            // Negative folder ids hand the first message to the host; real folders
                            // open it directly with that folder as its mailbox.
                            if (getFolderId() < 0L) {
                                callback.openFirstMessage(firstMessageId);
                            } else {
                                openMessage(getFolderId(), firstMessageId);
                            }
                        } else if (getFolderId() >= 0L) {
                            openMessage(getFolderId(),
                                    getLastSelectedId() == -1L ? adapter.getFirstItemId() : getLastSelectedId());
                            callback.updateFlags(128);
                        }
                    }
                } else {
                    callback.onOutboxLoaded();
                    clearMenu();
                }
            }
            updateNotifications(false, isResumed);
            clearOutboxNotification(false);
            updateMenuState();

            // The menu is invalidated only when the list switches between empty and non-empty.
            if (hasItems != adapter.getCount() > 0) {
                hasItems = adapter.getCount() > 0;
                activity.invalidateOptionsMenu();
            }
            activity.reportFullyDrawn();
            Debug.Listeners.notifyDebugListener();
            adapter.notifyDataSetChanged();
            // A search with a query shows the result count; other lists try the refresh onResume
            // asked for.
            if (isSearchMode() && listContext.getSearchParams().query.length() > 0) {
                setSearchHeaderCount(adapter.getMessageCount());
            } else {
                refreshOnResume();
            }
            updateFooter();
            if (UiUtilities.isTwoPaneEnabled(activity) || callback.shouldUpdateSelection()) {
                updateActionMode();
            }
            // With nothing checked the empty trash warning may show again on a later count.
            if (getSelectedCount() == 0) {
                emptyTrashDialogShown = false;
            }
            if (showLastUpdateInfo) {
                showLastUpdateBar();
            }
            // The panel appears and the saved state is restored only on a first load, so later
            // reloads keep the scroll position.
            if (isFirstLoadOrSearch) {
                listPanel.setVisibility(View.VISIBLE);
                restoreListState();
            }
            // An empty list whose mailbox is refreshing keeps the spinner; otherwise the adapter
            // is set if missing and the content shown, animated unless this is the full-list load.
            boolean isOutboxEmpty = isOutboxEmpty(adapter.getCount());
            if (getListAdapter() == null && !isOutboxEmpty) {
                setListAdapter(adapter);
            }
            if (getListAdapter() != null && !isOutboxEmpty) {
                if (messagesCursor.isFullList) {
                    setContentVisible(true, false);
                } else {
                    setContentVisible(true, true);
                }
            }
            updateEmptyViews();
            updateEmptyView();
            // A saved list state is applied once and then dropped.
            if (listState != null) {
                getListView().onRestoreInstanceState(listState);
                listState = null;
                callback.shouldOpenMessage();
            }
            swipeRefreshLayout.setEnabled((isRefreshable || isUnifiedInbox()) && !isSearchMode());

            // Count the messages of the folder in the background
            EmailAsyncTask.runAsync(new Runnable() {
                @Override
                public void run() {
                    messageCount = EmailContent.count(activity, EmailContent.Message.CONTENT_URI,
                            "mailboxKey=?", new String[]{Long.toString(getFolderId())});
                    activity.invalidateOptionsMenu();
                    if (isTrashMailbox()) {
                        maybeShowEmptyTrash();
                    }
                }
            });
            isFirstLoadOrSearch = false;

            // If only a part of the list is loaded, load the rest
            if (!messagesCursor.isFullList) {
                Bundle fullLoad = new Bundle();
                fullLoad.putBoolean(BUNDLE_LOAD_FULL_LIST, true);
                Runnable getAll = () -> reloadFullList(fullLoad);
                new Handler().postAtFrontOfQueue(getAll);
            }
        }
    }

    private class MessageOpenTask extends EmailAsyncTask<Void, Void, Integer> {
        /**
         * Looks up the mailbox type in the background for a message outside the displayed mailbox,
         * then opens it with the mapped type. The task belongs to asyncTracker, so onStop can
         * cancel it.
         */
        private final long mailboxId;
        private final long messageId;

        public MessageOpenTask(long mailboxId, long messageId) {
            super(asyncTracker);
            this.mailboxId = mailboxId;
            this.messageId = messageId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return mapMailboxType(Mailbox.getMailboxType(activity, mailboxId));
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result ends without opening anything.
            if (result == null) {
                return;
            }
            callback.onMessageOpen(messageId, mailboxId, getFolderId(), result);
        }
    }

    private class SearchFilterDropdownPopup extends ListPopupWindow {
        /**
         * A popup of search filters anchored to anchorView. A choice reloads the search with that
         * filter only while the view exists.
         */
        public SearchFilterDropdownPopup(Context context) {
            super(context);
            setAnchorView(anchorView);
            setModal(true);
            setOnItemClickListener((parent, view, position, id) -> onFilterSelected(parent, view, position, id));
        }

        private void onFilterSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mIsViewCreated) {
                showContextWithSortPosition(position);
            }
            dismiss();
        }

        @Override
        public void show() {
            // The width comes from a dimension resource and the keyboard is not requested; single
            // choice mode is set after show, when the popup's list exists.
            setWidth((int) getResources().getDimension(R.dimen.search_filter_dropdown_width));
            setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            super.show();
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    private static class SearchFilterSpinnerAdapter extends ArrayAdapter<String> {
        /**
         * Labels come from the display string array, whose order must match
         * SearchContent.searchTypes, because positions are used as indexes into both.
         */
        public SearchFilterSpinnerAdapter(Context context) {
            super(context, R.layout.search_filter_spinner_item, android.R.id.text1,
                    context.getResources().getStringArray(R.array.search_result_filters_display));
        }

        private String getFilterLabel(int position) {
            return getItem(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            TextView t1 = (TextView) view.findViewById(android.R.id.text1);
            t1.setText(getFilterLabel(position));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView t1 = (TextView) view.findViewById(android.R.id.text1);
            t1.setText(getFilterLabel(position));
            return view;
        }
    }

    private static final class EmptyCallback implements Callback {
        /**
         * Used until the host sets a callback and when it passes null. Every method does nothing;
         * queries answer false and getCurrentMailboxId answers 0.
         */
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onSearchRestart() {
        }

        @Override
        public void updateFlags(int flags) {
        }

        @Override
        public void openFirstMessage(long messageId) {
        }

        @Override
        public void onMessageOpen(long messageId, long mailboxId, long sourceMailboxId, int mailboxType) {
        }

        @Override
        public void onMailboxSelected(long accountId, long mailboxId, boolean isAccount) {
        }

        @Override
        public void onMessageFlagChanged(long messageId, boolean flagged, Flag.Status status) {
        }

        @Override
        public void onSearchMenuItemReady(MenuItem searchItem) {
        }

        @Override
        public void onMessagesRemoved(Set<Long> messageIds) {
        }

        @Override
        public void onSelectionModeChanged(boolean active) {
        }

        @Override
        public void onLoadIncomplete() {
        }

        @Override
        public void onEmptyTrash(long mailboxId) {
        }

        @Override
        public void onListEmpty() {
        }

        @Override
        public boolean shouldOpenMessage() {
            return false;
        }

        @Override
        public boolean shouldUpdateSelection() {
            return false;
        }

        @Override
        public boolean isSendHidden() {
            return false;
        }

        @Override
        public boolean hasOpenedMessage() {
            return false;
        }

        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onScheduleFilterLoaded() {
        }

        @Override
        public boolean onComposeClicked() {
            return false;
        }

        @Override
        public boolean onAccountSettings() {
            return false;
        }

        @Override
        public long getCurrentMailboxId() {
            return 0L;
        }

        @Override
        public void onSortSelected() {
        }

        @Override
        public void onOutboxLoaded() {
        }

        @Override
        public boolean isSelectionDisabled() {
            return false;
        }

        @Override
        public void onSelectedMessageRemoved() {
        }
    }

    /**
     * All activities that host this list must implement this.
     */
    public interface Callback {
        /**
         * Implemented by the host; the list calls it to open messages, report removals and
         * selection mode, and learn whether to open or select messages after a load.
         */
        void onSearchRestart();

        void updateFlags(int flags);

        void openFirstMessage(long messageId);

        void onMessageOpen(long messageId, long mailboxId, long sourceMailboxId, int mailboxType);

        void onMailboxSelected(long accountId, long mailboxId, boolean isAccount);

        void onMessageFlagChanged(long messageId, boolean flagged, Flag.Status status);

        void onSearchMenuItemReady(MenuItem searchItem);

        void onMessagesRemoved(Set<Long> messageIds);

        void onSelectionModeChanged(boolean active);

        // called when loading does not complete
        void onLoadIncomplete();

        void onEmptyTrash(long mailboxId);

        void onListEmpty();

        /**
         * Asked after a first load to decide whether a message opens automatically; also called
         * when a saved list state is restored.
         */
        boolean shouldOpenMessage();

        boolean shouldUpdateSelection();

        boolean isSendHidden();

        boolean hasOpenedMessage();

        /**
         * Called by list fragment to indicate that the underlying Loader is in the
         * process of loading.
         */
        void onLoadStarted();

        void onScheduleFilterLoaded();

        boolean onComposeClicked();

        boolean onAccountSettings();

        /**
         * Returns the id of the mailbox that is currently being viewed.
         */
        long getCurrentMailboxId();

        void onSortSelected();

        void onOutboxLoaded();

        /**
         * While true, updateActionMode ends selection mode and the send item stays hidden.
         */
        boolean isSelectionDisabled();

        void onSelectedMessageRemoved();
    }
}
