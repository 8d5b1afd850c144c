/*
 * Shows one account's folder tree in a RecyclerView, either embedded in a layout or as a dialog,
 * and reports the chosen folder to a Callback. onCreateView builds the adapter and starts a
 * FolderListLoader. onLoadFinished swaps in the flattened cursor and caches the Account and its
 * protocol, and the create-folder button and the per-folder options menu wait for that cache
 * before they act. Item clicks are routed by which part of the row was touched: the options icon,
 * the expand control, or the row itself. The expanded folder ids and the pending-selection flag
 * are written to the saved instance state and read back in onCreate.
 */
package com.velnenor.email.folder;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.primitives.Longs;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.setup.MailboxSettings;
import com.velnenor.email.folder.view.FolderViewHolder;
import com.velnenor.email.folder.view.ViewHolderNormal;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import java.util.HashSet;

public class FolderListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    public static final String TAG = "FolderListFragment";

    /**
     * Receives the fragment's outgoing events: a refresh request from the dialog's refresh button,
     * and the folder the user picked.
     */
    public interface Callback {
        void onRefreshRequested();

        void onFolderSelected(long accountId, long mailboxId, boolean canSwitchAccount);
    }

    private static final String BUNDLE_KEY_ACCOUNT_ID = "bundleKeyAccountId";

    /**
     * onLoadFinished checks this id so that it only applies results from the folder list loader.
     */
    private static final int LOADER_ID_FOLDER_LIST = 12;

    private Context mContext;

    private RecyclerView mRecyclerView;

    private PopupMenu mPopupMenu;

    private ImageView mRefreshButton;

    private ProgressBar mProgressbar;

    private FolderListAdapter mAdapter;

    /**
     * Set by selectFolderOnLoad or restored from saved state. It stays true until a finished load
     * finds mPendingFolderId in the cursor.
     */
    private boolean mAwaitingFolderSelection = false;

    private long mAccountId;

    /**
     * Folder to expand after the next load. A value of -1 makes onLoadFinished return without
     * clearing the pending flag.
     */
    private long mPendingFolderId;

    /**
     * Ids of expanded folders. onCreate replaces the set from saved state, and onSaveInstanceState
     * writes it back as a long array.
     */
    private HashSet<Long> mExpandedItemIds;

    private String mAccountProtocol;

    private LoaderManager mLoaderManager;

    private Callback mCallback;

    /**
     * Null until the first load finishes. onClick and showOptionsMenu do nothing while it is null.
     */
    private Account mAccount;

    private static final String BUNDLE_KEY_FOLDER_CREATED = "bundle_key_folder_created";

    private static final String BUNDLE_KEY_EXPANDED_ITEMS = "bundle_key_expanded_items";

    private RecyclerViewCursorAdapter.OnItemClickListener mItemClickListener =
            new RecyclerViewCursorAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, int position, long itemId) {
            // Only FolderViewHolder rows record which sub-view was touched, so clicks on other
            // holders are ignored.
            if (!(holder instanceof FolderViewHolder)) {
                return;
            }
            FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
            FolderViewHolder.ClickedView clickedView = folderViewHolder.getClickedView();
            switch (clickedView) {
                // NONE returns before resetClickedView, so the holder's recorded target is left as
                // it is.
                case NONE:
                    return;
                // OPTIONS, EXPAND and the default branch all cast to ViewHolderNormal, so only
                // that holder type may report those targets.
                case OPTIONS:
                    showOptionsMenu((ViewHolderNormal) holder);
                    break;
                case EXPAND:
                    toggleExpand((ViewHolderNormal) holder);
                    break;
                default:
                    ViewHolderNormal viewHolderNormal = (ViewHolderNormal) holder;
                    // A dimmed row shows a toast instead of opening the folder.
                    if (viewHolderNormal.isDimmed()) {
                        final Context context = mContext;
                        String toast = context
                                .getString(R.string.toast_for_touch_on_un_synchronized_local_folder);
                        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                    } else {
                        // The account id comes from this fragment.
                        long mailboxId = viewHolderNormal.getMailboxId();
                        int mailboxType = viewHolderNormal.getMailboxType();
                        notifyFolderSelected(mAccountId, mailboxId, mailboxType);
                    }
                    break;
            }
            // Clears the recorded target so the next click on this holder is read afresh.
            folderViewHolder.resetClickedView();
        }
    };

    /**
     * onCreate reads the account id from these arguments, so the fragment has to be created
     * through this method.
     */
    public static FolderListFragment newInstance(long accountId) {
        Bundle arguments = new Bundle();
        arguments.putLong(FolderListFragment.BUNDLE_KEY_ACCOUNT_ID, accountId);
        FolderListFragment folderListFragment = new FolderListFragment();
        folderListFragment.setArguments(arguments);
        return folderListFragment;
    }

    /**
     * Stateless no-op Callback, shared through INSTANCE.
     */
    private static final class EmptyCallback implements Callback {

        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onRefreshRequested() {
            // Do nothing
        }

        @Override
        public void onFolderSelected(long accountId, long mailboxId, boolean canSwitchAccount) {
            // Do nothing
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with uninstallFragment in onDestroyView.
        UiUtilities.installFragment(this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // getDialog is null when the fragment is embedded. Only the dialog layout gets the action
        // bar, the refresh button and the progress bar, so mRefreshButton and mProgressbar stay
        // null in embedded mode.
        if (getDialog() == null) {
            view = inflater.inflate(R.layout.folder_list_fragment, container, false);
        } else {
            view = inflater.inflate(R.layout.folder_list_fragment_dialog, container, false);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            setupDialogViews(view);
        }
        // Set up the list and its adapter
        mRecyclerView = (RecyclerView) view.findViewById(R.id.folder_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The adapter starts with no cursor, and onLoadFinished supplies it.
        mAdapter = new FolderListAdapter(null, mContext, mExpandedItemIds, mAccountId);
        mAdapter.setItemClickListener(mItemClickListener);
        mRecyclerView.setAdapter(mAdapter);

        loadFolders();
        return view;
    }

    private void setupDialogViews(View view) {
        view.findViewById(R.id.folder_list_dialog_action_bar).setVisibility(View.VISIBLE);
        view.findViewById(R.id.folder_list_dialog_action_bar_divider).setVisibility(View.VISIBLE);

        final ImageView createFolderImageView = (ImageView) view.findViewById(R.id.folder_list_dialog_create_folder);
        createFolderImageView.setOnClickListener(this);
        // Reads the account and checks its sync support off the main thread. onSuccess then shows
        // the create-folder icon only when the check returns true.
        new EmailAsyncTask<Void, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Void... params) {
                final Account account =  Account.restoreAccountWithId(mContext, mAccountId);
                return AccountUtilities.hasSupportedSyncApi(account, mContext);
           }
            @Override
            protected void onSuccess(Boolean result) {
                createFolderImageView.setVisibility(result ? View.VISIBLE : View.GONE);
            }
        }.execute();

        final TextView dialogTitle = (TextView) view.findViewById(R.id.folder_list_dialog_title);
        mRefreshButton = (ImageView) view.findViewById(R.id.folder_list_dialog_refresh);
        mProgressbar = (ProgressBar) view.findViewById(R.id.folder_list_dialog_progressbar);

        // The refresh button starts visible; onClick and setRefreshing later swap it with the
        // progress bar.
        mRefreshButton.setVisibility(View.VISIBLE);
        mRefreshButton.setOnClickListener(this);
        dialogTitle.setText(R.string.action_bar_mailbox_list_title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folder_list_dialog_create_folder:
                if (mAccount == null) {
                    return; // Don't create folder until loader has finished
                }
                // Passes no parent (a null name and -1 as the id), unlike the options-menu path,
                // which passes the clicked folder. The server uid and protocol come from the last
                // load.
                showFolderCreationDialog(mAccount.getId(), mAccount.getServerUid(),
                        mAccountProtocol, null, -1L);
                break;
            case R.id.folder_list_dialog_refresh:
                // Swaps the refresh button for the progress bar until setRefreshing(false) swaps
                // them back.
                mRefreshButton.setVisibility(View.GONE);
                mProgressbar.setVisibility(View.VISIBLE);
                mCallback.onRefreshRequested();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Precondition: newInstance set the arguments.
        mAccountId = getArguments().getLong(BUNDLE_KEY_ACCOUNT_ID);
        mExpandedItemIds = new HashSet<>();
        if (savedInstanceState != null) {
            // The saved bundle comes from onSaveInstanceState, which always writes the expanded-id
            // array that is read next.
            mAwaitingFolderSelection = savedInstanceState
                    .getBoolean(BUNDLE_KEY_FOLDER_CREATED, false);
            long[] items = savedInstanceState.getLongArray(BUNDLE_KEY_EXPANDED_ITEMS);
            mExpandedItemIds = new HashSet<>(Longs.asList(items));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_KEY_FOLDER_CREATED, mAwaitingFolderSelection);
        outState.putLongArray(BUNDLE_KEY_EXPANDED_ITEMS, Longs.toArray(mExpandedItemIds));
        super.onSaveInstanceState(outState);
    }

    /**
     * Show a PopupMenu for operations that can be performed on this mailbox.
     *
     * @param holder The ViewHolder for the folder item that the user clicked on.
     */
    public void showOptionsMenu(ViewHolderNormal holder) {
        // Does nothing until the first load has cached the account.
        if (mAccount == null) {
            return;
        }

        View clickedView = holder.itemView.findViewById(R.id.folder_list_item_option_menu_icon);
        final String folderName = holder.getFolderName();
        final long mailboxId = holder.getMailboxId();
        final int mailboxType = holder.getMailboxType();

        // The popup is kept in a field so that onDestroy can dismiss it.
        mPopupMenu = new PopupMenu(mContext, clickedView, Gravity.END, 0, R.style.FolderPopupMenu);
        mPopupMenu.inflate(R.menu.folders_list_item_menu);
        Menu menu = mPopupMenu.getMenu();

        // When Protocol.isEas is false, the create-folder entry is hidden. Otherwise, mailbox type
        // 4 hides the folder-options entry instead.
        if (!Protocol.isEas(mContext, mAccountProtocol)) {
            MenuItem createFolderMenuItem =
                    menu.findItem(R.id.folder_overflow_create_folder);
            createFolderMenuItem.setVisible(false);
            createFolderMenuItem.setEnabled(false);
        } else if (mailboxType == 4) {
            MenuItem folderOptionsMenuItem =
                    menu.findItem(R.id.folder_overflow_folder_options);
            folderOptionsMenuItem.setVisible(false);
            folderOptionsMenuItem.setEnabled(false);
        }

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.folder_overflow_create_folder:
                        // Passes the clicked folder's name and id as the parent, with a null
                        // server uid and protocol.
                        showFolderCreationDialog(mAccountId, null, null, folderName, mailboxId);
                        return true;
                    case R.id.folder_overflow_folder_options:
                        MailboxSettings.openMailbox(mContext, mailboxId);
                        return true;
                }
                return false;
            }
        });

        mPopupMenu.show();
    }

    private void showFolderCreationDialog(long accountId, String accountServerUid,
            String accountProtocol, String parentFolderName, long parentFolderId) {
        DialogFragment dialogFragment = FolderCreationDialogFragment.newInstance(accountId, accountServerUid, accountProtocol,
                parentFolderName, parentFolderId);
        // Using the child fragment manager makes the creation dialog belong to this fragment.
        dialogFragment.show(getChildFragmentManager(), FolderCreationDialogFragment.TAG);
    }

    private void loadFolders() {
        Bundle args = new Bundle();
        args.putLong(BUNDLE_KEY_ACCOUNT_ID, mAccountId);

        mLoaderManager = getLoaderManager();
        // initLoader reuses an existing loader with this id, so a recreated view receives the last
        // result instead of starting a new query.
        mLoaderManager.initLoader(LOADER_ID_FOLDER_LIST, args, this);
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the popup does not stay on screen after the fragment is destroyed.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
        // After these are cleared, setSelectedMailbox does nothing.
        mAdapter = null;
        mLoaderManager = null;
        mRecyclerView = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        UiUtilities.uninstallFragment(this);
        super.onDestroyView();
    }

    /**
     * Toggles a folder and works out the adapter range to rebind. Example: expanding an
     * accessible folder with a child count of 2 at position 10 gives 2 + 1 = 3, then 3 + 2 = 5
     * rows from position 9, so rows 9 to 13.
     */
    private void toggleExpand(ViewHolderNormal holder) {
        long folderId = holder.getMailboxId();
        // This is the child count stored by FolderListUtil, which already includes the summary
        // row.
        int childCount = holder.getChildCount();
        long parentKey = holder.getParentKey();
        int mailboxType = holder.getMailboxType();
        // The holder's selected state is what marks the folder as expanded.
        boolean isExpanded = holder.isSelected();
        // Toggle expand state
        holder.setSelected(!isExpanded);
        int position = holder.getAdapterPosition();
        int itemCount = childCount;
        if (!isExpanded) {
            // add to expanded folders collection
            mExpandedItemIds.add(folderId);
            itemCount += 1;
        } else {
            // Collapsing walks the cursor from the folder's row. collectChildIds takes every
            // following row at a deeper level, so nested descendants are counted too, and their
            // ids leave the expanded set.
            Cursor c = mAdapter.getCursor();
            c.moveToPosition(position);
            HashSet<Long> children = FolderListUtil.collectChildIds(c);
            itemCount = children.size() + 1;
            mExpandedItemIds.removeAll(children);
        }
        // FolderListUtil puts a separator row before each accessible folder, so the range starts
        // one row earlier.
        if (FolderListUtil.isFolderAccessible(parentKey, mailboxType)) {
            itemCount += 2;
            position -= 1;
        }
        mAdapter.notifyItemRangeChanged(position, itemCount);
    }

    public long getAccountId() {
        return mAccountId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without the arguments built in loadFolders, no loader is created.
        if (args == null) {
            return null;
        }
        long accountId = args.getLong(BUNDLE_KEY_ACCOUNT_ID);
        return new FolderListLoader(mContext, accountId);
    }

    void notifyFolderSelected(long accountId, long mailboxId, int mailboxType) {
        final Dialog dialog = getDialog();
        // In embedded mode there is no dialog to dismiss.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Only mailbox type 0 lets the receiver switch account.
        boolean canSwitchAccount = mailboxType == 0;
        mCallback.onFolderSelected(accountId, mailboxId, canSwitchAccount);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_ID_FOLDER_LIST) {
            // The cast relies on onCreateLoader returning a FolderListLoader. Its account and
            // protocol were filled in by loadInBackground before this cursor was delivered.
            FolderListLoader l = (FolderListLoader) loader;
            mAccount = l.loadWithoutThrottle();
            mAccountProtocol = l.getAccountDescription();
            mAdapter.swapCursor(data);
            if (mAwaitingFolderSelection) {
                // When the pending folder is missing from this cursor, the flag stays set and a
                // later load tries again. When it is found, the folder joins the expanded set and
                // the request ends.
                if (mPendingFolderId == -1L) {
                    return;
                }
                int position = FolderListUtil.findPositionById(data, mPendingFolderId);
                if (position == -1) {
                    return;
                }
                data.moveToPosition(position);
                mExpandedItemIds.add(mPendingFolderId);
                mAwaitingFolderSelection = false;
            }
        }
    }

    /** Highlights the mailbox whose messages are shown; -1 highlights none. */
    public void setSelectedMailbox(long mailboxId) {
        // Calls before onCreateView, or after onDestroy, are dropped.
        if (mAdapter != null) {
            mAdapter.setSelectedMailbox(mailboxId);
        }
    }

    public void setCallback(Callback callback) {
        // Null is replaced by EmptyCallback, so later calls on mCallback need no null check.
        mCallback = callback == null ? EmptyCallback.INSTANCE : callback;
    }

    public void setRefreshing(boolean isRefreshing) {
        // Only the dialog layout has these views, so embedded mode ignores the call.
        if (getDialog() != null) {
            mRefreshButton.setVisibility(isRefreshing ? View.GONE : View.VISIBLE);
            mProgressbar.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Call this before the load it should affect finishes. onLoadFinished acts on it by adding the
     * id to the expanded set.
     */
    public void selectFolderOnLoad(long folderId) {
        mAwaitingFolderSelection = true;
        mPendingFolderId = folderId;
    }
}
