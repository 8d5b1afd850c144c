/*
 * Runs the one-pane layout of the email activity, which reports no detail pane and no split view.
 * As a UIControllerBase subclass, it removes stale fragments before showing a message list or the
 * folder customization screen. It maps back navigation to the parent view, mailbox or account, and
 * handles menu items for creating folders and choosing folders to sync. Its inner action bar
 * callback turns the current screen and drawer state into a navigation mode number and decides
 * whether up is enabled.
 */
package com.velnenor.email.activity;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.velnenor.email.R;
import com.velnenor.email.customize.CustomizeFoldersFragment;
import com.velnenor.email.folder.FolderCreationDialogFragment;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

@SuppressLint("CommitTransaction")
public class UIControllerOnePane extends UIControllerBase {

    public UIControllerOnePane(EmailActivity activity) {
        super(activity);
    }

    private void refreshOptionsMenu() {
        activity.invalidateOptionsMenu();
    }

    @Override
    protected ActionBarController createActionBarController(AppCompatActivity activity) {
        return new ActionBarController(activity, activity.getSupportLoaderManager(), activity.getSupportActionBar(),
                (DrawerLayout) activity.findViewById(R.id.drawer_layout),
                new ActionBarControllerCallbackOnePane());
    }

    /**
     * Flag status changes cause no UI update in this layout.
     */
    @Override
    public void onFlagStatusChanged(long messageId, boolean show, Flag.Status status) {
    }

    @Override
    protected void showMessageList(MessageListFragment mlf) {
        // Stale fragments are removed before the base class shows the new list; the same order is
        // used for customize folders.
        removeStaleFragments();
        super.showMessageList(mlf);
    }

    @Override
    protected void showCustomizeFolders(CustomizeFoldersFragment cff) {
        removeStaleFragments();
        super.showCustomizeFolders(cff);
    }

    @Override
    public void openDefaultFolder() {
        super.openDefaultFolder();
        // After the base opens the default folder, reloads the account whose id the customize
        // folders fragment holds, passing true.
        loadAccount(getCustomizeFoldersFragment().getAccountId(), true);
    }

    /**
     * Checks run in order: a message view with a parent view returns to that parent, a message
     * view without one reopens its mailbox, and anything else opens the account view. The static
     * navigated-back flag on MessageListFragment is set before any of these opens.
     */
    @Override
    public void navigateBack() {
        if (!isNavigationAllowed()) {
            return;
        }
        MessageListFragment.setNavigatedBack(true);
        if (isMessageViewShown() && hasParentView()) {
            openParentView();
        } else if (isMessageViewShown()) {
            navigator.openMailboxView(activity, getCurrentAccountId(), getMailboxId(), true);
        } else {
            navigator.openAccountView(activity.getBaseContext(), getCurrentAccountId(), true);
        }
    }

    @Override
    protected boolean isNavigationAllowed() {
        // Back and home navigation are blocked until the controller is ready, and while search
        // mode or the customize folders screen is active.
        return isReady()
                && !isInSearchMode()
                && !isCustomizeFoldersShown();
    }

    @Override
    protected void openHomeView() {
        navigator.openHome(activity, getCurrentAccountId(), true);
    }

    @Override
    boolean isSplitView() {
        return false;
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.create_folders:
                // Account.fromId runs in doInBackground; onSuccess then uses the loaded account's
                // key, root folder id and display name to show the creation dialog on the child
                // fragment manager of the main fragment.
                new EmailAsyncTask<Void, Void, Account>(null) {
                    @Override
                    protected Account doInBackground(Void... arg0) {
                        return Account.fromId(activity, getAccountId());
                    }

                    @Override
                    protected void onSuccess(Account account) {
                        FragmentManager fm = getMainFragment().getChildFragmentManager();
                        String rootFolderId = account.getRootFolderId();
                        String displayName = account.getDisplayName(activity);
                        FolderCreationDialogFragment.showDialog(fm,
                                account.getAccountKey(), rootFolderId, displayName, null, -1);
                    }
                }.execute(new Void[] {});
                return true;
            case R.id.folders_to_sync_settings:
                refreshOptionsMenu();
                openCustomizeFolderList(getAccountId(), CustomizeFoldersFragment.CustomizeFolderListType.SYNC);
                return true;
            default:
                return super.handleMenuItem(item);
        }
    }

    /**
     * Reloads folders through reloadFolders, whatever account id is passed.
     */
    @Override
    public void refreshFolder(long accountId) {
        reloadFolders();
    }

    @Override
    public boolean hasDetailPane() {
        return false;
    }

    @Override
    public void openCustomizeFolders(long accountId) {
        openCustomizeFolderList(accountId, CustomizeFoldersFragment.CustomizeFolderListType.CUSTOMIZE);
    }

    /**
     * Updates whichever fragment shows the message: the message view if one is shown, otherwise a
     * current MessageListFragment, which both updates and refreshes that message. The action bar
     * is refreshed when a message list is shown, unless isInMode(8) holds.
     */
    @Override
    protected void onMessageChanged(long messageId) {
        if (isMessageViewShown()) {
            getMessageViewFragment().updateMessage(messageId);
        } else if (currentFragment instanceof MessageListFragment) {
            ((MessageListFragment) currentFragment).updateMessage(messageId);
            ((MessageListFragment) currentFragment).refreshMessage(messageId);
        }

        if (!isInMode(8) && isMessageListShown()) {
            refreshActionBar();
        }
        if (hasDetailPane() && isMessageViewShown()) {
            getMessageViewFragment().refreshMessage(messageId);
        }
    }

    @Override
    public void onConversationChanged(long messageId) {

    }

    /**
     * Returns -1 when no message view is shown.
     */
    @Override
    public long getSelectedMessageId() {
        return isMessageViewShown() ? getMessageViewFragment().getMessageId() : -1;
    }

    /**
     * Action bar callback for the one pane layout.
     */
    private class ActionBarControllerCallbackOnePane
            extends ActionBarControllerCallback {

        private ActionBarControllerCallbackOnePane() {
            super();
        }

        /**
         * Starts at 2, and later checks override earlier ones: customize folders gives 5 for SYNC
         * or 6 for CUSTOMIZE, a nested list within the message list gives 4, and an open drawer
         * gives 1. Example: with the sync list shown and the drawer open, the result is 1.
         */
        @Override
        public int getNavigationMode() {
            int ret = 2;
            if (isCustomizeFoldersShown()) {
                switch (getCustomizeFoldersFragment().getListType()) {
                    case SYNC:
                        ret = 5;
                        break;
                    case CUSTOMIZE:
                        ret = 6;
                        break;
                    default:
                        break;
                }
            }
            if (isNestedListShown() && isMessageListShown()) {
                ret = 4;
            }
            // The drawer overrides all.
            if (isDrawerOpen()) {
                ret = 1;
            }
            return ret;
        }

        /**
         * Up is enabled for a nested message list, the customize folders screen, or an open
         * drawer.
         */
        @Override
        public boolean isUpEnabled() {
            return (isMessageListShown() && isNestedListShown())
                    || isCustomizeFoldersShown()
                    || isDrawerOpen();
        }

    }
}
