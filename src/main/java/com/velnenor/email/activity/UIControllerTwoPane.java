/*
 * Runs the two-pane email screen on top of UIControllerBase. It reacts to mailbox changes and
 * message selection by rebuilding the pane fragments. It shows the folder and customize-folder
 * dialogs, and it gives the action bar a callback whose display mode and drawer lock depend on
 * whether the message list is installed and the activity is resumed. A manual refresh goes through
 * the nested RefreshTask: in the background it resolves the account id and checks the mailbox,
 * then on success it asks RefreshManager to refresh the mailbox, the account and the resolved
 * account, each only when it is not already refreshing and its last refresh is old enough. Many
 * methods first ask whether the customize dialog is showing and take a different path when it is.
 */
package com.velnenor.email.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Clock;
import com.velnenor.email.R;
import com.velnenor.email.RefreshManager;
import com.velnenor.email.customize.CustomizeFoldersFragment;
import com.velnenor.email.folder.FolderListFragment;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import java.util.Set;

/**
 * ActivityController implementation for the 2 pane layout screens.
 */
@SuppressLint("CommitTransaction")
class UIControllerTwoPane extends UIControllerBase {

    public UIControllerTwoPane(EmailActivity activity) {
        super(activity);
    }

    /**
     * Commits whatever the base class adds to a new transaction, then clears the mailbox list's
     * selection with -1 (no mailbox) and redraws the titles. onMailboxChanged calls this on every
     * mailbox change.
     */
    private void refreshPanes() {
        commitFragmentTransaction(prepareFragmentTransaction(fragmentManager.beginTransaction()));
        if (isMailboxListInstalled()) {
            getMailboxListFragment().setSelectedMailbox(-1L);
        }
        refreshTitleViews();
    }

    @Override
    protected ActionBarController createActionBarController(AppCompatActivity activity) {
        // The callback is an inner class, so each time the action bar asks for its mode it reads
        // this controller's live state rather than a snapshot.
        ActionBarControllerCallback callback = new ActionBarControllerCallbackTwoPane();
        return new ActionBarController(
                activity,
                activity.getSupportLoaderManager(),
                activity.getSupportActionBar(),
                (DrawerLayout) activity.findViewById(R.id.drawer_layout),
                callback);
    }

    @Override
    public void showCustomizeFolders(long accountId, CustomizeFoldersFragment.CustomizeFolderListType listType) {
        // Any open customize dialog is dismissed first, so the new one replaces it. Showing is
        // skipped when the activity is null or not resumed, because DialogFragment.show commits a
        // fragment transaction, and committing after state is saved throws.
        DialogFragment customFolderFragment =
                CustomizeFoldersFragment.newInstance(
                        accountId, -1L, listType);

        if (isCustomizeDialogShowing()) {
            getCustomizeDialog().dismiss();
        }
        if (activity != null && activity.isUiResumed()) {
            customFolderFragment.show(fragmentManager, "");
        }

    }

    @Override
    public void updateFlag(long id, boolean messageRead, Flag.Status status) {
        // If no message fragment exists, the flag update is dropped.
        if (getMessageFragment() != null) {
            getMessageFragment().updateFlag(id, messageRead, status);
        }
    }

    @Override
    protected void setMessageListFragment(MessageListFragment fragment) {
        super.setMessageListFragment(fragment);
    }

    @Override
    public void setSelectedMessages(Set<Long> messages) {
        // Without an installed message list the selection is ignored rather than passed to the
        // base class.
        if (!isMessageListInstalled()) return;
        super.setSelectedMessages(messages);
    }

    @Override
    public void dismissDialogs() {
        super.dismissDialogs();
        if (isCustomizeDialogShowing()) {
            getCustomizeDialog().dismiss();
        }
    }

    @Override
    public void openMailboxList() {
        // While the customize dialog is showing, this opens the selected mailbox through
        // messageListController. Otherwise it sets MessageListFragment's static detail flag before
        // showing the mailbox list.
        if (isCustomizeDialogShowing()) {
            messageListController.openMailbox(
                    activity.getBaseContext(), getSelectedMailboxId(), true);
        } else {
            MessageListFragment.setDetailVisible(true);
            showMailboxList();
        }
    }

    @Override
    protected boolean canRefresh() {
        // Refresh needs a real selected mailbox and no customize dialog. For example, a selected
        // id of -1 returns false whatever the dialog state.
        return getSelectedMailboxId() != -1L && !isCustomizeDialogShowing();
    }

    @Override
    protected void startRefresh() {
        // The account and mailbox ids are read once here, so a selection change while the task
        // runs does not redirect the refresh.
        new RefreshTask(tracker, activity,
                        getSelectedAccountId(),
                        getSelectedMailboxId()).executeParallel();
    }

    @Override
    boolean isCustomizeShowing() {
        // True only when the current fragment is the customize-folders fragment and the displayed
        // fragment is a message list.
        return currentFragment instanceof CustomizeFoldersFragment
                && getDisplayedFragment() instanceof MessageListFragment;
    }

    @Override
    public void onMailboxChanged() {
        refreshPanes();
    }

    @Override
    public void onMessageSelected(long message) {
        // With the customize dialog open, the mailbox selection is cleared to -1 and the tapped
        // message becomes the only checked message. Otherwise the list is shown if it isn't
        // visible. Because visibility equals two-pane mode, nothing happens here in two-pane mode.
        if (isCustomizeDialogShowing()) {
            final Set<Long> checkedMessages = Utilities.toLongSet(new long[]{message});
            setSelectedMailbox(-1L);
            setSelectedMessages(checkedMessages);
        } else if (!isMessageListVisible()) {
            showMessageList();
        }
    }

    @Override
    public boolean isMessageListVisible() {
        // Visibility follows two-pane mode alone, not whether a list fragment is installed.
        return isTwoPaneMode();
    }

    @Override
    protected void showFolderDialog(long accountId) {
        // Same replace-then-show pattern as the customize dialog: an open folder dialog is
        // dismissed, and the new one is shown only while the activity is resumed.
        DialogFragment dialogFolder =
                FolderListFragment.newInstance(accountId);
        if (isFolderDialogShowing()) {
            getFolderDialog().dismiss();
        }
        if (activity != null && activity.isUiResumed()) {
            dialogFolder.show(fragmentManager, "");
        }
    }

    @Override
    public void showCustomizeDialog(long accountId) {
        // The list type is fixed to CUSTOMIZE, and an open customize dialog is dismissed first so
        // this one replaces it.
        DialogFragment customFolderFragment =
                CustomizeFoldersFragment.newInstance(
                        accountId, -1L, CustomizeFoldersFragment.CustomizeFolderListType.CUSTOMIZE);

        if (isCustomizeDialogShowing()) {
            getCustomizeDialog().dismiss();
        }
        customFolderFragment.show(fragmentManager, "");
    }

    @Override
    protected void openFolder(long mailboxId) {
        // When the list is visible (two-pane mode), the mailbox is loaded into containerId.
        // Otherwise only the selection is recorded.
        if (isMessageListVisible()) {
            showMailbox(containerId, mailboxId);
        } else {
            setSelectedMailbox(mailboxId);
        }
    }

    @Override
    public void onSyncFolder(long accountId) {
        // Re-syncs only when the customize dialog is open and reports it is refreshing, and
        // refresh is allowed. It then reopens the dialog with the SYNC list type, and
        // showCustomizeFolders dismisses the old dialog.
        if (isCustomizeDialogShowing() && getCustomizeDialog().isRefreshing()) {
            if (isRefreshAllowed()) {
                showCustomizeFolders(accountId, CustomizeFoldersFragment.CustomizeFolderListType.SYNC);
            }
        }
    }

    @Override
    public long getCurrentAccountId() {
        return getSelectedAccountId();
    }

    @Override
    public boolean hasActiveView() {
        // In two-pane mode this is true without asking the base class.
        return isMessageListVisible() || super.hasActiveView();
    }

    /**
     * Action bar callback that derives the mode and the drawer lock from whether the message list
     * is installed and the activity is resumed.
     */
    private class ActionBarControllerCallbackTwoPane extends ActionBarControllerCallback {

        private ActionBarControllerCallbackTwoPane() {
            super();
        }

        @Override
        public int getDisplayMode() {
            // Returns 4 only when the activity is resumed and a message list is installed, and 2
            // otherwise. ActionBarController interprets these values.
            if (isActivityResumed() && isMessageListInstalled()) {
                return 4;
            } else {
                return 2;
            }
        }

        @Override
        public boolean isDrawerLocked() {
            // Locks the drawer under exactly the same condition that yields display mode 4.
            return isMessageListInstalled() && isActivityResumed();
        }
    }

    /**
     * Background refresh: doInBackground does the lookups off the UI thread, and onSuccess decides
     * which RefreshManager calls to make.
     */
    @VisibleForTesting
    static class RefreshTask extends EmailAsyncTask<Void, Void, Boolean> {

        /**
         * Set in doInBackground and read afterwards by onSuccess and shouldRefreshResolvedAccount.
         * It stays 0 until the background step has run.
         */
        @VisibleForTesting
        long resolvedAccountId;
        private final RefreshManager refreshManager;
        private final Clock clock;
        private final Context context;
        private final long accountId;
        private final long mailboxId;

        /**
         * The production constructor wires in the shared Clock and RefreshManager. The
         * package-private overload lets tests inject both.
         */
        public RefreshTask(EmailAsyncTask.Tracker tracker, Context context, long accountId, long mailboxId) {
            this(tracker, context,
                    accountId, mailboxId,
                    Clock.INSTANCE,
                    RefreshManager.getInstance(context));
        }

        @VisibleForTesting
        RefreshTask(EmailAsyncTask.Tracker tracker, Context context,
                    long accountId, long mailboxId,
                    Clock clock,
                    RefreshManager refreshManager) {
            super(tracker);
            this.clock = clock;
            this.context = context;
            this.refreshManager = refreshManager;
            this.accountId = accountId;
            this.mailboxId = mailboxId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Both calls query the provider, so they stay on the background thread.
            resolvedAccountId = Account.getResolvedAccountId(context, accountId);
            return Mailbox.isMailboxValid(context, mailboxId);
        }

        @Override
        protected void onSuccess(Boolean mailboxIsValid) {
            // A null result returns before any refresh is started.
            if (mailboxIsValid == null) {
                return;
            }

            // The mailbox refresh depends on validity, but the account refresh does not. An
            // account id of -1 skips the account refresh.
            if (mailboxIsValid) {
                refreshManager.refreshMailbox(context, accountId, mailboxId, true);
            }
            if (accountId != -1L && shouldRefreshAccount()) {
                refreshManager.refreshAccount(context, accountId, true);
            }
            // A third, separate check that refreshes using resolvedAccountId with its own
            // 10-second throttle.
            if (shouldRefreshResolvedAccount()) {
                refreshManager.refreshMailbox(context, accountId, resolvedAccountId, true);
            }
        }

        @VisibleForTesting
        boolean shouldRefreshAccount() {
            // Returns false while the account is refreshing. Otherwise it needs at least 30000 ms
            // since the last refresh. Example: last refresh at 100000 and now 125000 gives 25000,
            // so false; now 130000 gives 30000, so true.
            boolean refreshing = refreshManager.isAccountRefreshing(accountId);
            if (refreshing) {
                return false;
            }
            long sinceLastRefresh =
                    clock.currentTimeMillis() - refreshManager.getLastRefreshTime(accountId);
            return sinceLastRefresh >= 30000L;
        }

        @VisibleForTesting
        boolean shouldRefreshResolvedAccount() {
            // Returns false when resolvedAccountId equals mailboxId or a resolved refresh is
            // running. Otherwise the throttle is 10000 ms. Example: last refresh at 50000 and now
            // 58000 gives 8000, so false; now 61000 gives true.
            if (resolvedAccountId == mailboxId) {
                return false;
            }
            final boolean refreshing = refreshManager.isResolvedAccountRefreshing(resolvedAccountId);
            if (refreshing) {
                return false;
            }
            long sinceLastRefresh =
                    clock.currentTimeMillis() - refreshManager.getLastResolvedRefreshTime(resolvedAccountId);
            return sinceLastRefresh >= 10000L;
        }
    }
}
