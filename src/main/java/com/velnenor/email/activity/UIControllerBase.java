/*
 * Keeps the selected account id, mailbox id, list context and list flags, and turns requests from
 * the drawer, toolbar, message list, message pager and folder screens into fragment transactions
 * on one container. The main fragment is replaced in place, while the message pager is added over
 * it with the main fragment hidden and a back-stack entry. EmailActivity forwards lifecycle
 * events, state saving and fragment install and uninstall, and the fragment references collected
 * there are what the state queries read. Transactions are committed allowing state loss and
 * executed at once, so the queries see the new fragments as soon as each call returns.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sonyericsson.email.utils.DeviceType;
import com.velnenor.email.MessageListContext;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.RefreshManager;
import com.velnenor.email.activity.navigationdrawer.NavigationDrawerAdapter;
import com.velnenor.email.activity.setup.AccountSettings;
import com.velnenor.email.activity.setup.AccountSetupBasics;
import com.velnenor.email.customize.CustomizeFoldersFragment;
import com.velnenor.email.folder.FolderListFragment;
import com.velnenor.email.toolbar.ToolbarController;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.Utility;

import java.util.HashSet;
import java.util.Set;

/**
 * What the one-pane and two-pane screens share: which account, mailbox and message are shown,
 * the fragments in the activity's container (message list, message pager, customize folders),
 * the navigation drawer and the toolbar search. The fragments report to it through their
 * callbacks, which it sets when they install themselves in EmailActivity.
 */
public abstract class UIControllerBase implements MessageListFragment.Callback,
        MessageViewFragment.Callback, FolderListFragment.Callback,
        CustomizeFoldersFragment.Callback, ToolbarController.UiControllerCallback,
        ToolbarController.SearchCallback, ToolbarController.SearchViewCallback {

    /**
     * Bundle keys for onSaveInstanceState and restoreInstanceState; the toolbar's own state is
     * merged into the same bundle with putAll.
     */
    private static final String BUNDLE_ACCOUNT_ID = "UIControllerBase.accountId";
    private static final String BUNDLE_MAILBOX_ID = "UIControllerBase.mailboxId";
    private static final String BUNDLE_DRAWER = "UIControllerBase.drawer";
    private static final String BUNDLE_LIST_CONTEXT = "UIControllerBase.listContext";
    private static final String BUNDLE_SEARCH_STATE = "UIControllerBase.searchState";
    private static final String TAG_MESSAGE_VIEW = "MessageViewPagerFragment";
    /**
     * The folder dialog is found again only by this tag; getFolderDialog's lookup is the only
     * record of whether it shows.
     */
    private static final String TAG_FOLDER_DIALOG = "FolderListFragment";

    protected final EmailActivity activity;
    protected final FragmentManager fragmentManager;
    /**
     * Cancelled as a whole in onActivityDestroy.
     */
    protected final EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();
    /**
     * The one container that holds the main fragment and, above it, the message pager.
     */
    protected final int containerId = R.id.message_holder;
    protected final Navigator navigator = new Navigator();
    protected final MessageListController messageListController = new MessageListController();
    /** The main fragment in the container: message list or customize folders. */
    protected Fragment currentFragment;

    /**
     * Created in onActivityViewReady; onActivityCreated, onSaveInstanceState, onCreateOptionsMenu
     * and the other callers that use it without a null check must run after that.
     */
    private ActionBarController actionBarController;
    private ToolbarController toolbarController;
    /**
     * The context of the list on screen; replaced by each showMessageList and showMailbox call and
     * saved as a Parcelable.
     */
    private MessageListContext listContext;
    /**
     * Set by setMessageListFragment when a list fragment installs, and cleared in
     * onUninstallFragment.
     */
    private MessageListFragment messageListFragment;
    private MessageViewPagerFragment messageViewFragment;
    /**
     * -1 means nothing chosen; hasAccountSelected and canRefresh test for it.
     */
    private long selectedAccountId = -1L;
    private long selectedMailboxId = -1L;
    private Set<Long> selectedMessages = new HashSet<>();
    /**
     * Mailbox type reported by the list or the pager for the message being opened; isSpecialFolder
     * reads it.
     */
    private int mailboxType = -1;
    /**
     * Bit flags from the list's updateFlags; isInMode tests one bit, and getListMode hands all of
     * them to the pager.
     */
    private int listFlags;
    private boolean activityResumed;
    /**
     * True while the toolbar search field is expanded, which is separate from a list context that
     * is itself a search.
     */
    private boolean searchMode;
    private boolean selectionMode;
    /**
     * Drawer state taken in restoreInstanceState and applied in onActivityCreated, once the action
     * bar controller exists.
     */
    private Bundle savedDrawerState;
    /**
     * Toolbar search state kept when a message opens over search results on a phone, and reapplied
     * when openParentView returns to the list.
     */
    private Bundle searchState;
    /**
     * An account's inbox row can come after its screen opened (an Exchange account's comes with
     * its first folder sync): while the list shows the account without a mailbox (-1), its inbox
     * opens once the row is made, or when the screen comes back if its state was saved then.
     */
    private final ContentObserver inboxObserver =
            new ContentObserver(Utility.getMainThreadHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Acts only when the list shows the account with no folder, the fragment state is not
            // saved, and an inbox (type 0) now exists; loadAccount then opens it. While the state
            // is saved it waits for onActivityStart, which calls this observer directly.
            if (listContext != null && listContext.getFolderId() == -1L
                    && !fragmentManager.isStateSaved()
                    && Mailbox.findMailboxOfType(activity, listContext.accountId, 0) != -1L) {
                loadAccount(listContext.accountId, false);
            }
        }
    };

    /**
     * Only the fragment manager is taken here; the toolbar and action bar controllers come later,
     * in onActivityViewReady.
     */
    public UIControllerBase(EmailActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * Called once, from onActivityViewReady.
     */
    protected abstract ActionBarController createActionBarController(AppCompatActivity activity);

    // ---- Opening screens ----

    /** Opens the list of the context's mailbox, and the message on top of it when one is given. */
    public void open(MessageListContext mlc, long messageId) {
        // The state is set before the list fragment is created, so its install callback and the
        // action bar read the new account and mailbox.
        listContext = mlc;
        selectedAccountId = mlc.accountId;
        selectedMailboxId = mlc.getMailboxId();
        recordLastAccountUsed();
        showMessageList(MessageListFragment.newInstance(mlc));
        // -1 opens only the list; any other id also adds the pager over the list with a back-stack
        // entry.
        if (messageId != -1L) {
            openMessage(messageId);
        }
    }

    public void openFromLink(MessageListContext mlc, long messageId) {
        open(mlc, messageId);
    }

    /**
     * The pager is removed before the replace, so the new list is not hidden under a leftover
     * message view.
     */
    protected void showMessageList(MessageListFragment mlf) {
        closeMessageView();
        replaceMainFragment(mlf);
    }

    /** Shows the list of the current context again, closing what covers it. */
    public void showMessageList() {
        if (listContext != null) {
            showMessageList(MessageListFragment.newInstance(listContext));
        }
    }

    @Override
    public void showMessageList(MessageListContext context, boolean addToBackStack) {
        listContext = context;
        if (!addToBackStack) {
            // Without a back-stack entry the list takes the main list's place: put beside the
            // stack, it would stay added when a pop brings back the list it replaced.
            showMessageList(MessageListFragment.newInstance(context));
            return;
        }
        // A nested list goes on the back stack, so Back pops to the list it covered;
        // currentFragment points at the nested one, while messageListFragment follows whichever
        // list installs.
        closeMessageView();
        MessageListFragment nested = MessageListFragment.newInstance(context);
        currentFragment = nested;
        commitFragmentTransaction(fragmentManager.beginTransaction()
                .replace(containerId, nested)
                .addToBackStack(null));
    }

    protected void showCustomizeFolders(CustomizeFoldersFragment cff) {
        // Same path as a list: the pager is removed, then the customize screen becomes the main
        // fragment without a back-stack entry.
        closeMessageView();
        replaceMainFragment(cff);
    }

    public void showCustomizeFolders(long accountId,
            CustomizeFoldersFragment.CustomizeFolderListType listType) {
        showCustomizeFolders(CustomizeFoldersFragment.newInstance(accountId, -1L, listType));
    }

    protected void openCustomizeFolderList(long accountId,
            CustomizeFoldersFragment.CustomizeFolderListType listType) {
        showCustomizeFolders(accountId, listType);
    }

    public void openCustomizeFolders(long accountId) {
        showCustomizeDialog(accountId);
    }

    public void showCustomizeDialog(long accountId) {
        openCustomizeFolderList(accountId, CustomizeFoldersFragment.CustomizeFolderListType.CUSTOMIZE);
    }

    private void replaceMainFragment(Fragment fragment) {
        // currentFragment is updated before the commit, so isReady and the other queries already
        // see the new main fragment while the transaction runs.
        currentFragment = fragment;
        commitFragmentTransaction(fragmentManager.beginTransaction().replace(containerId, fragment));
    }

    /**
     * Selects the inbox of the selected account; the one-pane screen then opens it in place of
     * the customize screen it still shows.
     */
    public void openDefaultFolder() {
        // Only records the mailbox and opens nothing here; findMailboxOfType gives -1 when the
        // account has no inbox, which leaves no mailbox selected.
        setSelectedMailbox(Mailbox.findMailboxOfType(activity, selectedAccountId, 0));
    }

    protected void loadAccount(long accountId, boolean keepMailbox) {
        // The combined view has no inbox row: its inbox is the virtual mailbox -2.
        long mailboxId = keepMailbox && accountId == selectedAccountId ? selectedMailboxId
                : Account.isVirtualAccount(accountId) ? -2L
                : Mailbox.findMailboxOfType(activity, accountId, 0);
        // Must be updated before showMailbox, which builds the view intent from it.
        selectedAccountId = accountId;
        showMailbox(containerId, mailboxId);
    }

    /** Shows the message list of the mailbox in the container. */
    protected void showMailbox(int container, long mailboxId) {
        selectedMailboxId = mailboxId;
        // The list context is rebuilt from a view intent with no message (-1); a null context
        // leaves the current list on screen, while the ids, recent mailboxes and action bar still
        // change.
        Intent intent = EmailActivity.createViewIntent(activity, selectedAccountId, mailboxId, -1L);
        MessageListContext context = MessageListContext.forIntent(activity, intent);
        if (context != null) {
            listContext = context;
            showMessageList(MessageListFragment.newInstance(context));
        }
        // Recorded for every mailbox, virtual ones included.
        RecentMailboxManager.getInstance().onMailboxSelected(activity, mailboxId);
        recordLastAccountUsed();
        onMailboxChanged();
    }

    /**
     * The account the user is in: search suggestions and the toolbar's fallback read it. The
     * combined view is no account to fall back to.
     */
    private void recordLastAccountUsed() {
        // Skipped for virtual ids such as the combined view.
        if (!Account.isVirtualAccount(selectedAccountId)) {
            Preferences.getPreferences(activity).setLastAccountUsed(selectedAccountId);
        }
    }

    protected void openFolder(long mailboxId) {
        showMailbox(containerId, mailboxId);
    }

    /**
     * The message pager went on to another message of the list (a swipe, or the next one after a
     * delete or move): the list selects and marks it.
     */
    public void selectMailbox(long messageId) {
        // Ignored when no list is installed.
        if (messageListFragment != null) {
            messageListFragment.setSelectedMessageId(messageId);
            messageListFragment.restoreSelection(false);
        }
    }

    public void openMailboxList() {
        actionBarController.openDrawer();
    }

    protected void showMailboxList() {
        showFolderDialog(selectedAccountId);
    }

    protected void showFolderDialog(long accountId) {
        // A dialog already showing is dismissed first, so only one exists under the tag.
        if (isFolderDialogShowing()) {
            getFolderDialog().dismiss();
        }
        FolderListFragment.newInstance(accountId).show(fragmentManager, TAG_FOLDER_DIALOG);
    }

    /** Opens the message in the pager above the list, in the order of the list. */
    protected void openMessage(long messageId) {
        // On a phone the search field gives way to the message's menu; the results stay below,
        // and the field's state is kept for Back (openParentView), which opens it again.
        if (toolbarController != null && !hasDetailPane()) {
            // The field's state is kept only when the field is expanded; otherwise it is null and
            // openParentView restores nothing.
            searchState = toolbarController.isSearchActionExpanded()
                    ? toolbarController.saveState() : null;
            toolbarController.collapseSearchIfExpanded(false);
            toolbarController.restoreState(null);
        }
        // Only one pager lives in the container, so a previous one is removed before the new one
        // is added.
        closeMessageView();
        messageViewFragment = MessageViewPagerFragment.newInstance(messageId, getSearchQuery());
        FragmentTransaction ft = fragmentManager.beginTransaction()
                .add(containerId, messageViewFragment, TAG_MESSAGE_VIEW);
        // The list shares the container: it is hidden under the message until back shows it.
        if (currentFragment != null && currentFragment.isAdded()) {
            ft.hide(currentFragment);
        }
        // On the back stack, so popBackStack in openParentView removes the pager and shows the
        // hidden list again.
        commitFragmentTransaction(ft.addToBackStack(null));
        refreshActionBar();
    }

    private void closeMessageView() {
        if (messageViewFragment != null) {
            Fragment view = messageViewFragment;
            // The field is cleared before the remove, so isMessageViewShown is already false
            // during the transaction; a pager that was never added is simply forgotten.
            messageViewFragment = null;
            if (view.isAdded()) {
                commitFragmentTransaction(fragmentManager.beginTransaction().remove(view));
            }
        }
    }

    private String getSearchQuery() {
        // Null unless the list context is a search; onBackPressed and the toolbar take null to
        // mean no search.
        return listContext != null && listContext.isSearch()
                ? listContext.getSearchParams().query : null;
    }

    /** Gives the pager the order of the messages in the list. */
    private void updateMessageOrder(boolean fullReload) {
        // Needs both the pager and a list with an adapter; without them there is no order to pass.
        if (messageViewFragment == null || messageListFragment == null
                || messageListFragment.getAdapter() == null) {
            return;
        }
        Cursor cursor = messageListFragment.getAdapter().getCursor();
        // The order is taken around the pager's current page, the one a swipe went to.
        if (cursor != null && !cursor.isClosed()) {
            // The MessageOrderManager is built from the list's cursor around the pager's current
            // message; fullReload is true only when a pager installs.
            messageViewFragment.updateMessageOrder(new MessageOrderManager(cursor,
                    messageViewFragment.getCurrentItemMessageId()), fullReload);
        }
    }

    protected void removeStaleFragments() {
        closeMessageView();
        // Removes the pager and pops every back-stack entry at once, returning to the root main
        // fragment.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected FragmentTransaction prepareFragmentTransaction(FragmentTransaction ft) {
        // Hook that returns the transaction unchanged here.
        return ft;
    }

    protected void commitFragmentTransaction(FragmentTransaction ft) {
        // Empty transactions are skipped. Commits may come after onSaveInstanceState, and
        // executePendingTransactions applies them at once, so isAdded checks right after a call
        // are current.
        if (ft != null && !ft.isEmpty()) {
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    // ---- Navigation ----

    public void navigateBack() {
        // Does nothing before a main fragment is added, or during a search.
        if (!isNavigationAllowed()) {
            return;
        }
        // With a message open, Up goes back to the list; otherwise Navigator opens the account's
        // home.
        if (isMessageViewShown()) {
            openParentView();
        } else {
            openHomeView();
        }
    }

    protected boolean isNavigationAllowed() {
        return isReady() && !isInSearchMode();
    }

    protected void openHomeView() {
        navigator.openHome(activity, getCurrentAccountId(), true);
    }

    protected boolean hasParentView() {
        return messageListFragment != null && messageListFragment.isAdded();
    }

    protected void openParentView() {
        // The search field is restored first, so the list below comes back with its search shown.
        if (searchState != null) {
            toolbarController.restoreState(searchState);
        }
        // On a phone no message stays beside the list: a tap on the one just read opens it again.
        if (!hasDetailPane() && hasParentView()) {
            // Clearing the selected id means no row stays marked for the message just left.
            messageListFragment.setSelectedMessageId(-1L);
        }
        closeMessageView();
        // Pops the entry that openMessage added, which unhides the list.
        fragmentManager.popBackStack();
        refreshActionBar();
    }

    /** Back: the drawer first, then the message view, search results, then a nested list. */
    public boolean onBackPressed(boolean isSystemBackKey) {
        // Each step returns true to consume Back; false at the end lets EmailActivity handle it.
        if (actionBarController != null && actionBarController.handleBackPressed(false)) {
            return true;
        }
        if (toolbarController != null && toolbarController.collapseSearchIfExpanded(true)) {
            return true;
        }
        if (isMessageViewShown()) {
            openParentView();
            return true;
        }
        if (getSearchQuery() != null) {
            // Leaving a search reopens the folder the search ran in, taken from the context's
            // folder id.
            openFolder(listContext.getFolderId());
            return true;
        }
        if (isCustomizeFoldersShown()) {
            // The customize screen is left by selecting the inbox.
            openDefaultFolder();
            return true;
        }
        return false;
    }

    // ---- State queries ----

    boolean isSplitView() {
        return isTwoPaneMode();
    }

    public boolean hasDetailPane() {
        return isTwoPaneMode();
    }

    protected boolean isTwoPaneMode() {
        // isSplitView and hasDetailPane both resolve through this method, so an override here
        // changes all three.
        return UiUtilities.isTwoPaneEnabled(activity);
    }

    protected boolean isReady() {
        // Ready means a main fragment is attached; navigation is blocked until then.
        return currentFragment != null && currentFragment.isAdded();
    }

    protected boolean isInSearchMode() {
        // True when the toolbar search is expanded or the list itself shows search results.
        return searchMode || (listContext != null && listContext.isSearch());
    }

    protected boolean isInMode(int mode) {
        return (listFlags & mode) != 0;
    }

    protected boolean isActivityResumed() {
        return activityResumed;
    }

    protected boolean isMessageViewShown() {
        // A pager that is added but hidden does not count as shown.
        return messageViewFragment != null && messageViewFragment.isAdded()
                && !messageViewFragment.isHidden();
    }

    protected boolean isMessageListShown() {
        return currentFragment instanceof MessageListFragment && currentFragment.isAdded();
    }

    protected boolean isMessageListInstalled() {
        return messageListFragment != null;
    }

    public boolean isMessageListVisible() {
        // True only when the list is the main fragment and no pager covers it.
        return isMessageListShown() && !isMessageViewShown();
    }

    /** A list reached from another list (a search, a folder opened from a folder). */
    protected boolean isNestedListShown() {
        // Any back-stack entry counts, including the one openMessage adds for a pager.
        return fragmentManager.getBackStackEntryCount() > 0 || isInSearchMode();
    }

    protected boolean isCustomizeFoldersShown() {
        return currentFragment instanceof CustomizeFoldersFragment;
    }

    boolean isCustomizeShowing() {
        return isCustomizeFoldersShown();
    }

    protected boolean isDrawerOpen() {
        return actionBarController != null && actionBarController.isDrawerOpen();
    }

    protected boolean isCustomizeDialogShowing() {
        CustomizeFoldersFragment dialog = getCustomizeDialog();
        // getShowsDialog tells a customize fragment shown as a dialog apart from one shown as the
        // main fragment.
        return dialog != null && dialog.getShowsDialog() && dialog.isAdded();
    }

    protected CustomizeFoldersFragment getCustomizeDialog() {
        return getCustomizeFoldersFragment();
    }

    protected CustomizeFoldersFragment getCustomizeFoldersFragment() {
        return currentFragment instanceof CustomizeFoldersFragment
                ? (CustomizeFoldersFragment) currentFragment : null;
    }

    protected boolean isFolderDialogShowing() {
        return getFolderDialog() != null;
    }

    protected DialogFragment getFolderDialog() {
        // The tag lookup is all the state kept; nothing is stored when the dialog opens.
        return (DialogFragment) fragmentManager.findFragmentByTag(TAG_FOLDER_DIALOG);
    }

    protected boolean isMailboxListInstalled() {
        return getMailboxListFragment() != null;
    }

    protected FolderListFragment getMailboxListFragment() {
        return (FolderListFragment) getFolderDialog();
    }

    protected Fragment getMainFragment() {
        return currentFragment;
    }

    /** What the user sees: the message view when it covers the list, else the main fragment. */
    protected Fragment getDisplayedFragment() {
        return isMessageViewShown() ? messageViewFragment : currentFragment;
    }

    protected MessageViewFragment getMessageViewFragment() {
        // The pager holds several message fragments; this gives the one on its current page, or
        // null without a pager.
        return messageViewFragment != null ? messageViewFragment.getCurrentMessageFragment() : null;
    }

    protected MessageViewFragment getMessageFragment() {
        return getMessageViewFragment();
    }

    public boolean hasActiveView() {
        return currentFragment != null;
    }

    public boolean hasAccountSelected() {
        return selectedAccountId != -1L;
    }

    public long getSelectedAccountId() {
        return selectedAccountId;
    }

    public long getSelectedMailboxId() {
        return selectedMailboxId;
    }

    public long getCurrentAccountId() {
        return selectedAccountId;
    }

    @Override
    public long getAccountId() {
        return selectedAccountId;
    }

    @Override
    public long getMailboxId() {
        return selectedMailboxId;
    }

    public long getSelectedMessageId() {
        MessageViewFragment view = getMessageViewFragment();
        // -1 unless a message view is visible.
        return isMessageViewShown() && view != null ? view.getMessageId() : -1L;
    }

    protected void setSelectedMailbox(long mailboxId) {
        selectedMailboxId = mailboxId;
    }

    public void setSelectedMessages(Set<Long> messages) {
        selectedMessages = messages;
    }

    @Override
    public MessageListContext getMessageListContext() {
        return listContext;
    }

    // ---- Refresh and updates ----

    protected boolean canRefresh() {
        // A refresh needs a chosen mailbox; -1 means none.
        return selectedMailboxId != -1L;
    }

    protected boolean isRefreshAllowed() {
        return canRefresh() && !isInSearchMode();
    }

    protected void startRefresh() {
        RefreshManager.getInstance(activity).refreshMailbox(activity, selectedAccountId,
                selectedMailboxId, true);
    }

    public void refreshFolder(long accountId) {
        // The account id is not used; the drawer's account and mailbox are reset for the current
        // selection.
        reloadFolders();
    }

    protected void reloadFolders() {
        if (actionBarController != null) {
            actionBarController.resetAccountAndMailbox();
        }
    }

    public void onMailboxChanged() {
        refreshActionBar();
    }

    public void onMessageSelected(long messageId) {
        openMessage(messageId);
    }

    protected void onMessageChanged(long messageId) {
        // The pager is updated only while it is visible; the action bar refreshes either way.
        if (isMessageViewShown() && getMessageViewFragment() != null) {
            getMessageViewFragment().updateMessage(messageId);
        }
        refreshActionBar();
    }

    public void onConversationChanged(long messageId) {
        onMessageChanged(messageId);
    }

    public void onFlagStatusChanged(long messageId, boolean show, Flag.Status status) {
        updateFlag(messageId, show, status);
    }

    public void updateFlag(long id, boolean messageRead, Flag.Status status) {
        // Goes only to the pager's current message fragment; the list is not told here.
        if (getMessageFragment() != null) {
            getMessageFragment().updateFlag(id, messageRead, status);
        }
    }

    public void onSyncFolder(long accountId) {
        // The account id is not used; sync requests are dropped with no mailbox selected or during
        // a search.
        if (isRefreshAllowed()) {
            startRefresh();
        }
    }

    protected void refreshActionBar() {
        if (actionBarController != null) {
            // The action bar refresh is scheduled, while the options menu is invalidated right
            // away.
            actionBarController.scheduleRefresh();
        }
        activity.invalidateOptionsMenu();
    }

    protected void refreshTitleViews() {
        refreshActionBar();
    }

    public void dismissDialogs() {
        if (isFolderDialogShowing()) {
            getFolderDialog().dismiss();
        }
    }

    public void onLoadingFinished() {
        // After the list loads, a pager already open gets the new order without a full reload.
        updateMessageOrder(false);
    }

    // ---- Activity events, forwarded by EmailActivity ----

    public int getLayoutId() {
        return R.layout.email_activity;
    }

    public void onActivityViewReady() {
        // Both controllers exist from here on; this must come before onActivityCreated,
        // restoreInstanceState and the menu calls.
        actionBarController = createActionBarController(activity);
        toolbarController = new ToolbarController(activity, this);
    }

    public void onActivityCreated() {
        // Applies the drawer state taken in restoreInstanceState, so that has to run first; the
        // state is null when none was saved.
        actionBarController.restoreState(savedDrawerState);
        NfcHandler.create(this, activity);
        // Watches each mailbox change, descendants included, so an inbox made late can be opened;
        // it is unregistered in onActivityDestroy.
        activity.getContentResolver().registerContentObserver(Mailbox.NOTIFIER_URI, true,
                inboxObserver);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        selectedAccountId = savedInstanceState.getLong(BUNDLE_ACCOUNT_ID, -1L);
        selectedMailboxId = savedInstanceState.getLong(BUNDLE_MAILBOX_ID, -1L);
        savedDrawerState = savedInstanceState.getBundle(BUNDLE_DRAWER);
        if (toolbarController != null) {
            // The toolbar reads its keys from the same bundle that onSaveInstanceState merged them
            // into.
            toolbarController.restoreState(savedInstanceState);
        }
        listContext = savedInstanceState.getParcelable(BUNDLE_LIST_CONTEXT);
        searchState = savedInstanceState.getBundle(BUNDLE_SEARCH_STATE);
        // Without a saved context, one is rebuilt from the restored account and mailbox ids, as
        // showMailbox does; forIntent can still give null.
        if (listContext == null) {
            Intent intent = EmailActivity.createViewIntent(activity, selectedAccountId,
                    selectedMailboxId, -1L);
            listContext = MessageListContext.forIntent(activity, intent);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(BUNDLE_ACCOUNT_ID, selectedAccountId);
        outState.putLong(BUNDLE_MAILBOX_ID, selectedMailboxId);
        // The drawer gets its own nested bundle, so its keys cannot clash with the toolbar's,
        // which go at the top level.
        Bundle drawer = new Bundle();
        actionBarController.saveState(drawer);
        outState.putBundle(BUNDLE_DRAWER, drawer);
        outState.putParcelable(BUNDLE_LIST_CONTEXT, listContext);
        outState.putBundle(BUNDLE_SEARCH_STATE, searchState);
        if (toolbarController != null) {
            outState.putAll(toolbarController.saveState());
        }
    }

    public void onActivityStart() {
        // Runs the inbox check by hand on each start, which picks up an inbox made while the state
        // was saved.
        inboxObserver.onChange(false);
    }

    public void onActivityResume() {
        activityResumed = true;
        actionBarController.onResume();
        refreshActionBar();
    }

    public void onActivityStop() {
        activityResumed = false;
    }

    public void onActivityDestroy() {
        // Pending async tasks are cancelled and the observer removed, so neither calls back into a
        // destroyed activity.
        tracker.cancelAll();
        activity.getContentResolver().unregisterContentObserver(inboxObserver);
        if (actionBarController != null) {
            actionBarController.cancelOperations();
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        actionBarController.onConfigurationChanged(configuration);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean canInvalidateOptionsMenu() {
        // The menu is not rebuilt while the search field is expanded.
        return !searchMode;
    }

    public EmailActivity.SnackBarCallback getPrimarySnackBarCallback() {
        // Snackbars go to the pager while it is visible, otherwise to the list, which can be null.
        return isMessageViewShown() ? messageViewFragment : null;
    }

    public EmailActivity.SnackBarCallback getFallbackSnackBarCallback() {
        return messageListFragment;
    }

    /** The activity's options; on a tablet in landscape the list's own toolbar holds them. */
    public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // On a tablet in landscape no activity menu is inflated, so no search item is attached
        // here.
        if (!UiUtilities.isLandscapeOnDevice(activity, DeviceType.TABLET)) {
            inflater.inflate(R.menu.email_activity_options, menu);
            onSearchMenuItemReady(menu.findItem(R.id.search));
        }
        // Runs in both cases, after any inflation.
        actionBarController.syncDrawerState();
    }

    /** The combined view has no folders of its own: what acts on an account's is not offered. */
    public void onPrepareOptionsMenu(Menu menu) {
        // Hidden for virtual ids such as the combined view.
        boolean oneAccount = !Account.isVirtualAccount(selectedAccountId);
        UiUtilities.setMenuItemVisible(menu.findItem(R.id.create_folders), oneAccount);
        UiUtilities.setMenuItemVisible(menu.findItem(R.id.folders_to_sync_settings), oneAccount);
        UiUtilities.setMenuItemVisible(menu.findItem(R.id.mailbox_settings), oneAccount);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar controller gets the first chance at the item, then the home button acts
        // as navigateBack, then handleMenuItem.
        if (actionBarController.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            navigateBack();
            return true;
        }
        return handleMenuItem(item);
    }

    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    /**
     * A query from a search intent; like a typed one it needs two characters, and like a
     * submitted one it is searched on the server and kept in the search history.
     */
    public void onSearchQuery(String query) {
        // Null queries, and queries shorter than two characters after trimming, are ignored; for
        // example " a " trims to length 1 and is dropped.
        if (toolbarController != null && query != null && query.trim().length() >= 2) {
            toolbarController.search(query);
            toolbarController.setSearchText(query);
        }
    }

    /** Fragments of the screen register here when they are created. */
    public void onInstallFragment(Fragment fragment) {
        // Only the list and pager references are kept; folder and customize fragments get the
        // callback but are looked up when needed.
        if (fragment instanceof MessageListFragment) {
            setMessageListFragment((MessageListFragment) fragment);
        } else if (fragment instanceof MessageViewPagerFragment) {
            messageViewFragment = (MessageViewPagerFragment) fragment;
            messageViewFragment.setCallback(this);
            // Each pager install, new or restored, gets the list's order with a full reload.
            updateMessageOrder(true);
        } else if (fragment instanceof FolderListFragment) {
            ((FolderListFragment) fragment).setCallback(this);
        } else if (fragment instanceof CustomizeFoldersFragment) {
            ((CustomizeFoldersFragment) fragment).setCallback(this);
        }
    }

    public void onUninstallFragment(Fragment fragment) {
        // Compared by identity; the list's callback is cleared before the reference, so a
        // departing list cannot call back.
        if (fragment == messageListFragment) {
            messageListFragment.setCallback(null);
            messageListFragment = null;
        } else if (fragment == messageViewFragment) {
            messageViewFragment = null;
        }
    }

    protected void setMessageListFragment(MessageListFragment fragment) {
        messageListFragment = fragment;
        fragment.setCallback(this);
        // The first list to install becomes the main fragment when none is set yet; a later list
        // install does not replace currentFragment.
        if (currentFragment == null) {
            currentFragment = fragment;
        }
    }

    // ---- MessageListFragment.Callback ----

    @Override
    public void onSearchRestart() {
        runSearch();
    }

    @Override
    public void updateFlags(int flags) {
        listFlags = flags;
        // New flags change which actions apply, so the action bar refreshes.
        refreshActionBar();
    }

    @Override
    public void openFirstMessage(long messageId) {
        // Only with a detail pane, and only when no message is already open, so an open message is
        // not replaced by the first one.
        if (hasDetailPane() && !isMessageViewShown()) {
            openMessage(messageId);
        }
    }

    @Override
    public void onMessageOpen(long messageId, long mailboxId, long sourceMailboxId,
            int type) {
        // Recorded even for drafts, which leave for compose.
        mailboxType = type;
        // The list gives a draft type 1: it opens in compose, for the draft's own account (-1).
        if (type == 1) {
            activity.startActivity(MessageCompose.createComposeIntent(activity, messageId, -1L));
            return;
        }
        onMessageSelected(messageId);
    }

    @Override
    public void onMailboxSelected(long accountId, long mailboxId, boolean isAccount) {
        // An account pick, or a mailbox of another account, goes through loadAccount, which opens
        // that account's inbox (or -2 for a virtual account) rather than mailboxId; a folder of
        // the current account opens directly.
        if (isAccount || accountId != selectedAccountId) {
            loadAccount(accountId, false);
        } else {
            openFolder(mailboxId);
        }
    }

    @Override
    public void onMessageFlagChanged(long messageId, boolean flagged, Flag.Status status) {
        onFlagStatusChanged(messageId, flagged, status);
    }

    @Override
    public void onSearchMenuItemReady(MenuItem searchItem) {
        toolbarController.attachSearchMenuItem(searchItem, getSearchQuery(), isInSearchMode());
    }

    @Override
    public void onMessagesRemoved(Set<Long> messageIds) {
        // The pager closes only when the message on screen is among the removed ones; the stored
        // selection drops them either way.
        if (isMessageViewShown() && messageIds.contains(getSelectedMessageId())) {
            onSelectedMessageRemoved();
        }
        selectedMessages.removeAll(messageIds);
    }

    @Override
    public void onSelectionModeChanged(boolean active) {
        // The action bar shows different actions in selection mode, so it is refreshed.
        selectionMode = active;
        refreshActionBar();
    }

    @Override
    public void onLoadIncomplete() {
        refreshActionBar();
    }

    @Override
    public void onEmptyTrash(long mailboxId) {
        // The list empties the trash once the user confirms.
        EmptyTrashDialogFragment.showDialog(fragmentManager, mailboxId,
                activity.getString(R.string.empty_trash_dialog_body), messageListFragment);
    }

    @Override
    public void onListEmpty() {
        // On a tablet an empty list closes the message beside it; on a phone the message stays.
        if (hasDetailPane() && isMessageViewShown()) {
            openParentView();
        }
    }

    @Override
    public boolean shouldOpenMessage() {
        // Asked once the list has loaded: a message open over it takes the list's order.
        updateMessageOrder(false);
        // Only a detail pane beside the list opens a message by itself once the list loads.
        return hasDetailPane() && !selectionMode;
    }

    @Override
    public boolean shouldUpdateSelection() {
        // Asked on each load of the list on a phone: a message open over it follows its changes.
        updateMessageOrder(false);
        return isMessageListVisible();
    }

    @Override
    public boolean isSendHidden() {
        return false;
    }

    @Override
    public boolean hasOpenedMessage() {
        return isMessageViewShown();
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onScheduleFilterLoaded() {
        refreshActionBar();
    }

    /** Starts the compose screen (registered for mailto: links) from the account on screen. */
    @Override
    public boolean onComposeClicked() {
        // SENDTO with a bare mailto: URI, limited to this app's package so no other mail app is
        // offered, and carrying the selected account.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .setPackage(activity.getPackageName())
                .putExtra(MessageCompose.EXTRA_ACCOUNT_ID, selectedAccountId));
        return true;
    }

    @Override
    public boolean onAccountSettings() {
        // Virtual ids open the general settings; a real account opens its own settings, with its
        // email address.
        if (Account.isVirtualAccount(selectedAccountId)) {
            AccountSettings.launch(activity);
        } else {
            activity.startActivity(AccountSettings.createAccountSettingsIntent(activity,
                    selectedAccountId, Account.getEmailAddress(activity, selectedAccountId)));
        }
        return true;
    }

    @Override
    public long getCurrentMailboxId() {
        return selectedMailboxId;
    }

    @Override
    public void onSortSelected() {
        if (messageListFragment != null) {
            messageListFragment.showSortDialog();
        }
    }

    @Override
    public void onOutboxLoaded() {
        refreshActionBar();
    }

    @Override
    public boolean isSelectionDisabled() {
        // Selecting in the list is turned off while search results are shown with a message over
        // them.
        return isInSearchMode() && listContext != null && listContext.getSearchParams() != null
                && isMessageViewShown();
    }

    @Override
    public void onSelectedMessageRemoved() {
        // Closes the pager only when it is visible; otherwise nothing changes.
        if (isMessageViewShown()) {
            openParentView();
        }
    }

    // ---- MessageViewFragment.Callback ----

    @Override
    public void onMessageNotExists() {
        onSelectedMessageRemoved();
    }

    @Override
    public int getMailboxType() {
        return mailboxType;
    }

    @Override
    public void onMailboxTypeChanged(int type) {
        mailboxType = type;
    }

    @Override
    public void onMessageMarkedRead(long messageId) {
        onMessageChanged(messageId);
    }

    @Override
    public void onMessageMarkedUnread(long messageId) {
        onMessageChanged(messageId);
    }

    @Override
    public boolean canMoveMessage() {
        return !isSpecialFolder();
    }

    /** Types 3 and 4 (see Mailbox.canMove) and virtual folders hold messages that can't move. */
    @Override
    public boolean isSpecialFolder() {
        // selectedMailboxId < 0 covers virtual mailboxes such as the combined inbox (-2), and also
        // -1 when no mailbox is chosen.
        return mailboxType == 3 || mailboxType == 4 || selectedMailboxId < 0;
    }

    @Override
    public void refreshMessageList() {
        if (messageListFragment != null) {
            messageListFragment.refreshMessageList(false);
        }
    }

    @Override
    public void onNavigateNext() {
        // Paging moves the pager to another message, so the order is rebuilt around it.
        updateMessageOrder(false);
    }

    @Override
    public void onNavigatePrevious() {
        updateMessageOrder(false);
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public void isActive() {
    }

    @Override
    public int getListMode() {
        return listFlags;
    }

    // ---- FolderListFragment.Callback and CustomizeFoldersFragment.Callback ----

    @Override
    public void onRefreshRequested() {
        onSyncFolder(selectedAccountId);
    }

    @Override
    public void onFolderSelected(long accountId, long mailboxId, boolean canSwitchAccount) {
        // The folder dialog closes before navigating; canSwitchAccount is not used.
        dismissDialogs();
        onMailboxSelected(accountId, mailboxId, false);
    }

    @Override
    public void onRefresh() {
        onSyncFolder(selectedAccountId);
    }

    @Override
    public void onNextPage(long accountId) {
        showCustomizeDialog(accountId);
    }

    @Override
    public void onBackPressed(long accountId) {
        // Reopens the account, keeping the current mailbox when the account is unchanged.
        loadAccount(accountId, true);
    }

    @Override
    public void onDone() {
        // Reloads the current account at its mailbox, then resets the drawer's account and
        // mailbox.
        loadAccount(selectedAccountId, true);
        reloadFolders();
    }

    // ---- Toolbar search ----

    @Override
    public void runSearch() {
        if (toolbarController != null) {
            // Reruns the current context's query, which is null when the list is not a search.
            toolbarController.performSearch(getSearchQuery(), true);
        }
    }

    @Override
    public Mailbox findSearchMailbox(boolean amContainer) {
        // Only positive ids are mailbox rows; virtual and unset ids give null. amContainer is not
        // used.
        return selectedMailboxId > 0 ? Mailbox.restoreMailboxWithId(activity, selectedMailboxId)
                : null;
    }

    @Override
    public void onSearchExpanded() {
        // The action bar and menu change while the search field is expanded.
        searchMode = true;
        refreshActionBar();
    }

    @Override
    public void onSearchCollapsed() {
        searchMode = false;
        refreshActionBar();
    }

    /**
     * Opens the app's screens for an account: its mailbox list screen, a mailbox, or home (the
     * inbox of the account, or of the default account when it is gone).
     */
    protected class Navigator {

        /**
         * Context and clearTop are not used; everything opens in this activity's container.
         */
        public void openMailboxView(Context context, long accountId, long mailboxId,
                boolean clearTop) {
            // The account is set before openFolder, so the list intent is built for it.
            selectedAccountId = accountId;
            openFolder(mailboxId);
        }

        public void openAccountView(Context context, long accountId, boolean clearTop) {
            // The id goes through getValidAccountId first, then the account opens at its inbox.
            loadAccount(Account.getValidAccountId(context, accountId), false);
        }

        public void openHome(Context context, long accountId, boolean clearTop) {
            openAccountView(context, accountId, clearTop);
        }
    }

    /** Opens mailboxes in the message list of the current account. */
    protected class MessageListController {

        public void openMailbox(Context context, long mailboxId, boolean clearSelection) {
            // clearSelection empties the selection kept here before the folder opens.
            if (clearSelection) {
                selectedMessages.clear();
            }
            openFolder(mailboxId);
        }
    }

    /**
     * What the action bar and drawer show, for the one-pane and two-pane screens: the
     * subclasses override the mode and lock methods.
     */
    protected class ActionBarControllerCallback implements ActionBarController.Callback {

        /** 1 drawer, 2 mailbox, 4 nested list, 5 sync folders, 6 customize folders. */
        public int getNavigationMode() {
            // The base reports 2, mailbox mode.
            return 2;
        }

        public int getDisplayMode() {
            return getNavigationMode();
        }

        public boolean isUpEnabled() {
            // Up is offered whenever a back-stack entry exists or a search is active.
            return isNestedListShown();
        }

        public boolean isDrawerLocked() {
            return false;
        }

        @Override
        public long getAccountId() {
            return selectedAccountId;
        }

        @Override
        public long getMailboxId() {
            return selectedMailboxId;
        }

        @Override
        public int getViewMode() {
            return getDisplayMode();
        }

        @Override
        public CharSequence getMessageSubject() {
            MessageViewFragment view = getMessageViewFragment();
            // Null with no pager, or before its message has loaded.
            return view != null && view.getMessage() != null ? view.getMessage().subject : null;
        }

        @Override
        public boolean isTwoPane() {
            return isTwoPaneMode();
        }

        @Override
        public void onNoAccountAvailable() {
            // With no account left, the welcome screen starts and this activity finishes.
            Welcome.startWelcome(activity);
            activity.finish();
        }

        @Override
        public void onDrawerStateChanged() {
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onAccountSelected(long accountId) {
            loadAccount(accountId, false);
        }

        @Override
        public void onMailboxSelected(long accountId, long mailboxId, boolean manualSwitch) {
            UIControllerBase.this.onMailboxSelected(accountId, mailboxId, false);
        }

        @Override
        public void onManagedAccountSelected() {
            activity.startActivity(AccountSetupBasics.newAccountIntent(activity));
        }

        @Override
        public void onSettingSelected(long accountId, NavigationDrawerAdapter.Setting setting) {
            // -1 from the drawer stands for the selected account.
            long account = accountId != -1L ? accountId : selectedAccountId;
            switch (setting) {
                case FOLDER_LIST:
                    showFolderDialog(account);
                    break;
                case CUSTOMIZE:
                    openCustomizeFolders(account);
                    break;
                case SETTINGS:
                    onAccountSettings();
                    break;
                case ADD_ACCOUNT:
                case PENDING_ACCOUNT:
                    activity.startActivity(AccountSetupBasics.newAccountIntent(activity));
                    break;
                default:
                    // Folder creation, filters, recent folders and help open from the drawer's
                    // own rows and menus.
                    break;
            }
        }

        @Override
        public boolean isSafeToCommit() {
            // The drawer commits transactions only while the activity's UI is resumed.
            return activity.isUiResumed();
        }

        @Override
        public boolean shouldLockDrawer() {
            return isDrawerLocked();
        }
    }
}
