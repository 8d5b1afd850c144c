/*
 * Shows an account's folder list, either as a dialog or embedded, in one of two modes: choosing
 * visible folders (CUSTOMIZE) or choosing folders to sync (SYNC). onCreate reads the account, list
 * type and hidden-folder set from the arguments or the saved state, then builds a matching
 * CustomizeFolderAdapter and loader. onActivityCreated sets up the action bar or buttons and
 * starts the loader, whose cursor is swapped into the adapter. An item click either toggles a
 * folder's membership in the hidden set, saves a sync setting through SaveSyncSettingsTask, or
 * expands or collapses a subtree; the adapter holds the same set objects, so it sees these edits
 * directly. Done writes the hidden set to Preferences, and Next and Back are passed on to the
 * Callback.
 */
package com.velnenor.email.customize;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.primitives.Longs;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.RefreshManager;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.customize.loader.CustomizeSyncFoldersLoader;
import com.velnenor.email.customize.loader.CustomizeVisibleFoldersLoader;
import com.velnenor.email.customize.view.AbstractViewHolder;
import com.velnenor.email.customize.view.FilterViewHolder;
import com.velnenor.email.customize.view.ItemViewHolder;
import com.velnenor.email.folder.FolderListUtil;
import com.velnenor.email.listeners.OnScrollElevationListener;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.mail.log.Elog;

import java.util.HashSet;

import javax.annotation.Nullable;

/**
 * Displays a list of all Mailboxes in a given Account.
 */
public class CustomizeFoldersFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        OnScrollElevationListener.Callback, RecyclerViewCursorAdapter.OnItemClickListener {

    /**
     * Type of the folder list
     */
    public static enum CustomizeFolderListType {
        /**
         * The type is stored by name in the arguments and the saved state. toStoredName and
         * fromString convert in both directions, with null standing for no type.
         */
        SYNC,
        CUSTOMIZE;

        /**
         * Returns null both for null input and for a name that matches no constant, logging a
         * warning in each case. The caller then sees a list that is neither a sync list nor a
         * customize list.
         */
        public static CustomizeFolderListType fromString(String type) {
            if (type == null) {
                Elog.warnFormatted(CustomizeFoldersFragment.class, "Unable to parse mailbox type %s",
                        "null value");
            }
            CustomizeFolderListType result = null;
            try {
                if (type != null) {
                    result = CustomizeFolderListType.valueOf(type);
                }
            } catch (IllegalArgumentException e) {
                Elog.warnFormatted(CustomizeFoldersFragment.class, "Unable to parse mailbox type %s",
                        String.valueOf(type));
            }
            return result;
        }

        /**
         * Inverse of fromString. A null type maps to a null name.
         */
        public static String toStoredName(CustomizeFolderListType type) {
            return type != null ? type.name() : null;
        }
    }

    /**
     * Listener interface for clicks on the Action Bar or options elements.
     */
    public interface Callback {

        /**
         * Called when the refresh button of the plain list is pressed.
         */
        public void onRefresh();

        /**
         * Called when the next button is pressed.
         * @param accountId The ID of an account to use.
         */
        public void onNextPage(long accountId);

        /**
         * Called when the back key is pressed in the customize list.
         */
        public void onBackPressed(long accountId);

        /**
         * Called when user has finished with customizing the inbox, should be called when hitting
         * done button.
         */
        void onDone();

    }

    /**
     * No-op callback used whenever none is set, so callback is never null.
     */
    public static class EmptyCallback implements Callback {
        public static final Callback instance = new EmptyCallback();

        @Override
        public void onRefresh() { }

        @Override
        public void onNextPage(long accountId) { }

        @Override
        public void onBackPressed(long accountId) { }

        @Override
        public void onDone() { }
    }

    private ViewGroup headerContainer;
    private View headerView;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private CustomizeFolderAdapter adapter;
    private RefreshManager refreshManager;
    /**
     * All tasks it tracks are cancelled in onSaveInstanceState.
     */
    private final EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();

    /**
     * List of the folders to be displayed in a fragment instance
     */
    private HashSet<Long> staticFolders;

    /**
     * IDs of the expanded folders
     */
    private HashSet<Long> expandedItems = new HashSet<>();

    /**
     * Built in onCreate for the list type and handed back by onCreateLoader, so onCreate must run
     * before startLoading.
     */
    private Loader<Cursor> loader;
    private View rootView;
    private RecyclerView recyclerView;
    private ImageView refreshButton;
    private ProgressBar progressBar;
    /**
     * Boxed so that null means the arguments have not been read yet. loadArguments fills it once.
     */
    private Long accountId;
    private CustomizeFolderListType listType;
    /** Set by setRefreshing: a sync of the folder list is running. */
    private boolean refreshing;

    /**
     * Replaced through setCallback, which maps null back to the empty callback.
     */
    private Callback callback = EmptyCallback.instance;

    /**
     * Null until onCreateView runs, and showProgress does nothing before then.
     */
    private View progressContainer;

    /**
     * Create a new instance of CustomizeFoldersFragment, providing "accountId"
     * and "initialParentMailboxId" as arguments.
     *
     * @param initialParentMailboxId parent mailboxId
     * @return Returns a new instance of CustomizeFoldersFragment.
     */
    public static CustomizeFoldersFragment newInstance(long accountId, long initialParentMailboxId,
                                                       CustomizeFolderListType type) {
        // The static-folder set from Preferences is copied into the arguments as a long array.
        // Later edits in Preferences do not reach this instance; Done writes the fragment's own
        // set back.
        final CustomizeFoldersFragment f = new CustomizeFoldersFragment();
        final Preferences preferences = Preferences.getPreferences(f.getActivity());

        final Bundle args = new Bundle();
        args.putLong("accountId", accountId);
        args.putLong("initialParentMailboxId", initialParentMailboxId);
        args.putString("mailboxListType", CustomizeFolderListType.toStoredName(type));
        args.putLongArray("staticFolders", Longs.toArray(preferences.getStaticFolders(accountId)));
        f.setArguments(args);
        return f;
    }

    public void setCallback(Callback callback) {
        this.callback = callback != null ? callback : EmptyCallback.instance;
    }

    /**
     * Save sync setting for current folder
     *
     * @param mailboxId mailbox id
     * @param syncAll whether the folder should be synced
     */
    private void saveSyncSetting(long mailboxId, boolean syncAll) {
        // The adapter's cached state is updated first, so rebinding the row shows the new value at
        // once. The database write runs in the background with the application context.
        adapter.setCheckedState(mailboxId, syncAll);
        SaveSyncSettingsTask.create(getContext().getApplicationContext())
                .execute(mailboxId, syncAll);
    }

    /**
     * Flips the holder's expanded flag, updates expandedItems, and tells the adapter which range
     * of rows to rebind.
     */
    private void toggleExpansion(ItemViewHolder holder) {
        final long parentFolderId = holder.getFolderId();
        final int childCount = holder.getChildCount();
        final long mainFolderId = holder.getParentId();
        final int folderType = holder.getFolderType();
        final boolean isExpanded = holder.isExpanded();
        holder.setExpanded(!isExpanded);
        final int adapterPosition = holder.getAdapterPosition();

        // The holder's flag has already been flipped. Without a valid adapter position, the
        // expanded set and the adapter are left untouched.
        if (adapterPosition < 0) {
            return;
        }

        // Example: expanding a parent with 3 children gives 3 + 1 = 4 rows, the parent and its
        // children.
        int effectedItemCount = childCount;
        if (!isExpanded) {
            expandedItems.add(parentFolderId);
            effectedItemCount++;
        } else {
            // Collapsing counts the child IDs collected from the parent's cursor row rather than
            // using childCount. Those IDs are then removed from the expanded set.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(adapterPosition);
            final HashSet<Long> removedChildren = FolderListUtil.collectChildIds(cursor);
            effectedItemCount = removedChildren.size() + 1;
            expandedItems.removeAll(removedChildren);
        }

        // For accessible folders the range grows by one row before and one row after. At position
        // 10 with 4 rows, it becomes 6 rows starting at 9, covering rows 9 to 14.
        if (FolderListUtil.isFolderAccessible(mainFolderId, folderType)) {
            effectedItemCount += 2;
            adapter.notifyItemRangeChanged(adapterPosition - 1, effectedItemCount);
        } else {
            adapter.notifyItemRangeChanged(adapterPosition, effectedItemCount);
        }
    }

    /**
     * Reports only the first back press (repeat count 0) in the customize list to the callback.
     * Returning false lets the dialog still handle the key itself.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && isCustomizeList()) {
            callback.onBackPressed(getAccountId());
        }
        return false;
    }

    /**
     * The header is shown only outside multi-window mode.
     */
    private void updateHeaderForWindowMode(boolean inMultiWindowMode) {
        if (!inMultiWindowMode) {
            showHeader();
        } else {
            hideHeader();
        }
    }

    /**
     * Reads the arguments only while accountId is still null, so later calls return at once.
     * getAccountId also calls this, so the ID can be read before onCreate.
     */
    private void loadArguments() {
        if (accountId == null) {
            final Bundle args = getArguments();
            if (args != null) {
                accountId = args.getLong("accountId");
                staticFolders = new HashSet<>(Longs.asList(args.getLongArray
                        ("staticFolders")));
                listType = CustomizeFolderListType.fromString(args.getString("mailboxListType"));
            }
        }
    }

    /**
     * Used only when the fragment is shown as a dialog. The plain list, which is neither customize
     * nor sync, gets the refresh button; the customize and sync lists get the page buttons
     * instead.
     */
    private void setupActionBar() {
        getDialog().setOnKeyListener(this::onDialogKey);

        // Actionbar
        rootView.findViewById(R.id.mailbox_list_action_bar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.mailbox_list_action_bar_divider).setVisibility(View.VISIBLE);
        TextView titleView = (TextView) rootView.findViewById(R.id.mailbox_list_title);
        TextView subTitleView = (TextView) rootView.findViewById(R.id.mailbox_list_sub_title);
        if (!isCustomizeList() && !isSyncList()) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(this);
            titleView.setText(R.string.action_bar_mailbox_list_title);
            subTitleView.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.action_bar_customize_list_title);
            setupButtons();
        }
    }

    private void showHeader() {
        headerView.setVisibility(View.VISIBLE);
        headerTitle.setText(getString(isSyncList() ?
                R.string.sync_folders_title : R.string.visible_folders_title));
        headerSubtitle.setText(getString(isSyncList() ?
                R.string.sync_folders_subtitle : R.string.visible_folders_subtitle));
    }

    private void hideHeader() {
        headerView.setVisibility(View.GONE);
    }

    private void setupButtons() {
        Button done = (Button) rootView.findViewById(R.id.mailbox_list_done);
        Button next = (Button) rootView.findViewById(R.id.mailbox_list_next);
        ImageView syncPage = (ImageView) rootView.findViewById(R.id.sync_page);
        ImageView customizePage = (ImageView) rootView.findViewById(R.id.customize_page);
        Context context = getContext();
        final boolean isСustomizeList = isCustomizeList();

        // The two page indicators are shown only for EAS accounts.
        if (Protocol.isEas(context, Account.getProtocol(context, accountId)) ) {
            syncPage.setVisibility(View.VISIBLE);
            customizePage.setVisibility(View.VISIBLE);
        } else {
            syncPage.setVisibility(View.GONE);
            customizePage.setVisibility(View.GONE);
        }

        // The current page's indicator is drawn fully opaque and the other is dimmed to 0.4.
        if (isСustomizeList) {
            syncPage.setAlpha(0.4f);
            customizePage.setAlpha(1f);
        } else {
            syncPage.setAlpha(1f);
            customizePage.setAlpha(0.4f);
        }

        // Done appears only on the customize page and Next only on the other page. Both share this
        // fragment's onClick.
        done.setVisibility(isСustomizeList ? View.VISIBLE : View.GONE);
        done.setOnClickListener(this);
        next.setVisibility(isСustomizeList ? View.GONE : View.VISIBLE);
        next.setOnClickListener(this);

        // Refresh is hidden in both paged lists.
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * A dialog exists only when the fragment is shown as a dialog, not when it is embedded.
     */
    private boolean isDialogShowing() {
        return (getDialog() != null);
    }

    private void startLoading() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(CustomizeFoldersFragment.class, "" + this + " startLoading");
        }

        showProgress(true);
        // initLoader gets its loader from onCreateLoader, which returns the one built in onCreate.
        // The progress view stays up until onLoadFinished receives rows.
        getLoaderManager().initLoader(LOADER_ID_MAILBOX_LIST, null, this);
    }

    public long getAccountId() {
        loadArguments();
        return accountId;
    }

    private static final int LOADER_ID_MAILBOX_LIST = 1;

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onCreateLoader");
        }
        return loader;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(CustomizeFoldersFragment.class, "" + this + " onLoaderReset");
        }
        // Clears the adapter's cursor so it no longer reads from the reset loader's data.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        boolean empty = false;
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onLoadFinished"
                    + "  count=" + data.getCount());
        }
        // An empty result is shown as no cursor and keeps the progress view visible, rather than
        // showing an empty list.
        if (data.getCount() == 0) {
            adapter.swapCursor(null);
            empty = true;
        } else {
            adapter.swapCursor(data);
        }
        showProgress(empty);
    }

    /**
     * Shows either the progress view or the list, never both.
     */
    public void showProgress(Boolean show) {
        if (progressContainer != null) {
            if (show) {
                progressContainer.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                progressContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onElevationChanged(boolean show) {
        // Raises the header above the list when the scroll listener reports it, and flattens it
        // otherwise.
        Resources r = getResources();
        float elevation = 0f;
        if (show) {
            elevation = r.getDimension(R.dimen.container_elevation);
        }
        headerContainer.setElevation(elevation);
    }

    /**
     * Only the plain list has the refresh button and spinner, so the paged lists just record the
     * flag.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (!isCustomizeList() && !isSyncList()) {
            if (refreshing) {
                refreshButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                refreshButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isCustomizeList() {
        return listType == CustomizeFolderListType.CUSTOMIZE;
    }

    public boolean isSyncList() {
        return listType == CustomizeFolderListType.SYNC;
    }

    public CustomizeFolderListType getListType() {
        return listType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onActivityCreated");
        }
        super.onActivityCreated(savedInstanceState);

        // These views must be found before setupActionBar or setupButtons run, because both change
        // refreshButton.
        refreshButton = (ImageView) rootView.findViewById(R.id.mailbox_list_refresh);
        progressBar = (ProgressBar) rootView.findViewById(R.id.mailbox_list_progressbar);

        // Embedded customize or sync lists still need their page buttons even though they have no
        // dialog action bar.
        if (isDialogShowing()) {
            setupActionBar();
        } else if (isCustomizeList() || isSyncList()) {
            setupButtons();
        }
        updateHeaderForWindowMode(UiUtilities.isInMultiWindow(getActivity()));
        // Loading starts before the adapter is attached. The adapter has no cursor until
        // onLoadFinished swaps one in.
        startLoading();
        recyclerView.setAdapter(adapter);

        UiUtilities.installFragment(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mailbox_list_done:
                // Saves the hidden-folder set, which onItemClick edited in place, for this account
                // before reporting completion.
                Preferences.getPreferences(getActivity()).setStaticFolders(
                        getAccountId(), staticFolders);
                callback.onDone();
                break;
            case R.id.mailbox_list_next:
                callback.onNextPage(getAccountId());
                break;
            case R.id.mailbox_list_refresh:
                // The spinner stays until setRefreshing(false) restores the button.
                refreshButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                callback.onRefresh();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onCreate");
        }
        super.onCreate(savedInstanceState);

        refreshManager = RefreshManager.getInstance(getActivity());
        loadArguments();

        // Saved state takes precedence over the arguments for the hidden set, the expanded set and
        // the list type.
        if (savedInstanceState != null) {
            final long[] staticFolderStates = savedInstanceState.getLongArray(
                    "MailboxListFragment.state.static_folders");
            final long[] expandedFolderStates = savedInstanceState.getLongArray(
                    "bundle_key_expanded_items");
            staticFolders = new HashSet<>(Longs.asList(staticFolderStates));
            expandedItems = new HashSet<>(Longs.asList(expandedFolderStates));
            listType = CustomizeFolderListType.fromString(
                    savedInstanceState.getString("MailboxListFragment.state.type"));
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        final Context context = getContext();
        final long accountId = getAccountId();
        // Any type other than SYNC builds the visibility adapter. The adapter receives the
        // fragment's own set, not a copy, so later edits to expandedItems or staticFolders reach
        // it.
        switch (listType) {
            case SYNC:
                adapter = new CustomizeFolderAdapter(context, null, expandedItems, true);
                loader = new CustomizeSyncFoldersLoader(context, accountId);
                break;
            case CUSTOMIZE:
            default:
                adapter = new CustomizeFolderAdapter(context, null, staticFolders, false);
                loader = new CustomizeVisibleFoldersLoader(context, accountId);
                break;
        }
        adapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onCreateView");
        }

        final LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rootView = inflater.inflate(R.layout.customize_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.mailbox_list);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The scroll position drives onElevationChanged.
        recyclerView.addOnScrollListener(new OnScrollElevationListener(this, llm));

        headerContainer = (ViewGroup) rootView.findViewById(R.id.customize_header_container);
        headerView = headerContainer.findViewById(R.id.customize_header);
        headerTitle = (TextView) headerView.findViewById(R.id.customize_header_title);
        headerSubtitle = (TextView) headerView.findViewById(R.id.customize_header_subtitle);

        progressContainer = rootView.findViewById(R.id.progressContainer);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onDestroyView");
        }

        // Balances the installFragment call made in onActivityCreated.
        UiUtilities.uninstallFragment(this);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, int pos, long id) {
        // Any holder that is not an AbstractViewHolder is treated as a programming error.
        if (!(viewHolder instanceof AbstractViewHolder)) {
            throw new IllegalStateException("wrong view holder used!");
        }
        AbstractViewHolder abstractViewHolder = (AbstractViewHolder) viewHolder;
        AbstractViewHolder.ClickedView clickedView = abstractViewHolder.getClickedView();
        ItemViewHolder holder = null;
        FilterViewHolder filterViewHolder = null;

        if (viewHolder instanceof ItemViewHolder) {
            holder = (ItemViewHolder) viewHolder;
        } else if (viewHolder instanceof FilterViewHolder){
            filterViewHolder = (FilterViewHolder) viewHolder;
        } else {
            // Holders that are neither item holders nor filter holders do nothing, apart from
            // having their recorded click reset.
            abstractViewHolder.resetClickedView();
            return;
        }

        switch (clickedView) {
            // NONE returns without resetting the clicked view.
            case NONE:
                return;
            case EXPAND:
                toggleExpansion(holder);
                break;
            case SWITCH:
                // Expandable item rows store a sync setting at once. Other item rows and filter
                // rows only toggle visibility.
                if (holder != null && holder.isExpandable()) {
                    saveSyncSetting(holder.getFolderId(), holder.isChecked());
                } else {
                    long folderId;
                    boolean isChecked;

                    if (holder != null) {
                        folderId = holder.getFolderId();
                        isChecked = holder.isChecked();
                    } else {
                        folderId = filterViewHolder.getFolderId();
                        isChecked = filterViewHolder.isChecked();
                    }
                    // staticFolders holds hidden folder IDs, matching the adapter's checked = not
                    // contained. A checked switch removes the ID and an unchecked switch adds it.
                    // Nothing is persisted until Done is pressed.
                    if (isChecked) {
                        staticFolders.remove(folderId);
                    } else {
                        staticFolders.add(folderId);
                    }
                }
                break;
        }
        abstractViewHolder.resetClickedView();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindow) {
        super.onMultiWindowModeChanged(isInMultiWindow);
        updateHeaderForWindowMode(isInMultiWindow);
    }

    @Override
    public void onResume() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onResume");
        }
        super.onResume();
        final long accountId = getAccountId();
        // Asks RefreshManager to refresh the folder list only when it marks the list as stale.
        if (refreshManager.isMailboxListStale(accountId)) {
            refreshManager.refreshMailboxList(getContext(), accountId, false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onSaveInstanceState");
        }
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate.
        outState.putString("MailboxListFragment.state.type",
                CustomizeFolderListType.toStoredName(listType));
        outState.putLongArray("MailboxListFragment.state.static_folders",
                Longs.toArray(staticFolders));
        outState.putLongArray("bundle_key_expanded_items", Longs.toArray(expandedItems));
        tracker.cancelAll();
    }

    @Override
    public void onStop() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(CustomizeFoldersFragment.class, "" + this + " onStop");
        }
        super.onStop();
        // For sync lists only: in the background, checks whether the account syncs automatically
        // and, if it does, requests an account sync.
        if (isSyncList()) {
            final Context context = getActivity();
            new EmailAsyncTask<Void, Void, Boolean>(null) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    long accountId = getAccountId();
                    // The platform account is identified by the account's email address and the
                    // protocol's account type, and the check is made against the email content
                    // authority.
                    String accountType = Protocol.getProtocolAccountType(context,
                            Account.getProtocol(context, accountId));
                    String emailAuthority = EmailContent.AUTHORITY;
                    return ContentResolver.getSyncAutomatically(
                            new android.accounts.Account(Account.getEmailAddress(context, accountId),
                                    accountType), emailAuthority);
                }

                @Override
                protected void onSuccess(Boolean result) {
                    if (result) {
                        RefreshManager.getInstance(context)
                                .syncAccount(context, getAccountId(), false);
                    }
                }
            }.execute();
        }
    }
}
