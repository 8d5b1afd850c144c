/*
 * Drives the action bar title and the navigation drawer of an email activity. scheduleRefresh
 * queues refreshDrawer on the main thread. refreshDrawer compares the Callback's account and
 * mailbox ids with the last ones seen and starts or restarts loader 0. The cursor that loader
 * returns reaches onLoadFinished, which hands it to the drawer adapter and to updateActionBar for
 * the title. A drawer click becomes a pending Runnable that is only posted once the drawer closes
 * or onResume runs, and only if the Callback reports it is safe to commit. saveState and
 * restoreState keep the ids, the account-list toggle and the adapter state across re-creation.
 */
package com.velnenor.email.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.sonyericsson.email.utils.DeviceType;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.navigationdrawer.NavigationDrawerAdapter;
import com.velnenor.email.activity.navigationdrawer.NavigationDrawerLoader;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.DelayedOperations;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

/**
 * Encapsulates the action bar functionality, including the navigation drawer.
 */
public class ActionBarController implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * One static span shared by every instance; updateActionBar applies it to the account subtitle
     * on small phones.
     */
    private static final TypefaceSpan condensedTypeface = new TypefaceSpan("sans-serif-condensed");

    /** The activity that we're being used by */
    private final Activity activity;
    private final LoaderManager loaderManager;

    /** Adapter for the navigation drawer list */
    private final NavigationDrawerAdapter drawerAdapter;
    /** Listener for account selection changes */
    public final Callback callback;
    /** The action bar we affect */
    private final ActionBar actionBar;
    /**
     * The view mode last read from the Callback in updateActionBar; it selects which title layout
     * is shown.
     */
    private int displayMode;

    /**
     * The latest cursor from loader 0. It is null before the first load and after a loader reset,
     * and updateActionBar treats null as not yet loaded.
     */
    private NavigationDrawerAdapter.CursorWithExtras cursor;
    private final String mailboxListTitle;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * The account and mailbox ids the drawer was last loaded for. -1 means none, so the next
     * refreshDrawer sees a change and restarts the loader.
     */
    private long accountId = -1;
    private long mailboxId = -1;
    /**
     * When true, the loader is asked for account data even when a single account is shown. The
     * account switch row flips it, and it is cleared when the drawer closes or an account row is
     * picked.
     */
    private boolean loadAccounts = false;
    private final DelayedOperations delayedOperations;
    /**
     * Set by the account switch row so that the next cursor from the loader is swapped in through
     * swapCursorWithRange with only item 0 redrawn, instead of replacing the whole list.
     */
    private boolean reloadPending = false;
    /**
     * Action picked in the drawer, held until the drawer closes or onResume runs. Each new
     * selection overwrites it, so only the latest one survives.
     */
    @Nullable
    private Runnable pendingAction;
    private final Handler handler = Utility.getMainThreadHandler();
    /**
     * True when the last picked row was a combined or smart mailbox. It is cleared at each
     * selection and on a back press that does not close a drawer, and callers read it through
     * isDrawerStateFlag.
     */
    private boolean drawerStateFlag;

    /**
     * The drawer layout must contain left_drawer, nav_view and nav_view_footer with its settings
     * and help items. Otherwise findViewById returns null and the calls below throw a
     * NullPointerException.
     */
    public ActionBarController(Activity _activity, LoaderManager _loaderManager,
            ActionBar _actionBar, DrawerLayout drawerLayout, Callback _callback) {
        super();
        this.activity = _activity;
        this.loaderManager = _loaderManager;
        this.actionBar = _actionBar;
        this.drawerLayout = drawerLayout;
        this.callback = _callback;
        this.drawerList = (RecyclerView) this.drawerLayout.findViewById(R.id.left_drawer);
        this.navigationView = (NavigationView) this.drawerLayout.findViewById(R.id.nav_view);

        drawerList.setLayoutManager(new LinearLayoutManager(activity));
        LinearLayout navigationViewFooter = (LinearLayout) drawerLayout.findViewById(R.id.nav_view_footer);
        View settingsFooterItem = navigationViewFooter.findViewById(R.id.drawer_settings_item);
        View helpFooterItem = navigationViewFooter.findViewById(R.id.drawer_help_item);
        settingsFooterItem.setOnClickListener(this);
        helpFooterItem.setOnClickListener(this);

        ((SimpleItemAnimator) drawerList.getItemAnimator()).setSupportsChangeAnimations(false);

        // Operations posted through this object run on the main thread, and cancelOperations drops
        // any that are still queued.
        delayedOperations = new DelayedOperations(handler);

        mailboxListTitle = activity.getResources().getString(R.string.action_bar_mailbox_list_title);
        drawerAdapter = new NavigationDrawerAdapter(activity, _callback);
        drawerAdapter.setItemClickListener((viewHolder, position, id) -> onDrawerItemClicked(viewHolder, position, id));
        drawerList.setAdapter(drawerAdapter);

        navigationView.setOnFocusChangeListener((view, hasFocus) -> onNavigationFocusChanged(view, hasFocus));

        drawerToggle = new ActionBarDrawerToggle(_activity,
                this.drawerLayout,
                R.string.navigation_drawer_open_description,
                R.string.navigation_drawer_close_description) {
            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                // Moving focus into the drawer once it opens lets onNavigationFocusChanged close
                // it again when focus leaves.
                drawerView.requestFocus();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Reports a state change only at the two edges of a slide: the first nonzero
                // offset while the navigation view is still invisible, and offset 0 when
                // drawerLayout.isDrawerOpen(navigationView) is false.
                boolean drawerStateChanged = slideOffset > 0 && navigationView.getVisibility() == View.INVISIBLE;
                drawerStateChanged |= slideOffset == 0 && !drawerLayout.isDrawerOpen(navigationView);

                if (drawerStateChanged) {
                    callback.onDrawerStateChanged();
                }
            }
        };

        this.drawerLayout.addDrawerListener(drawerToggle);

        // This second listener runs when the drawer closes. It posts the pending action first,
        // then collapses the account list and resets the ids, so the queued refresh reloads the
        // drawer for the current account.
        this.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                Elog.info(getClass(), "onDrawerClosed: execute pending actions");
                executePendingAction();
                ActionBarController.this.loadAccounts = false;
                resetAccountAndMailbox();
            }
        });

        actionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout.setStatusBarBackgroundColor(EmailThemes.getThemeColor(activity,
                EmailThemes.ThemeResource.COLOR_ACCENT));
    }

    /**
     * Loader id 0 is the only loader used. restartLoader drops the old loader so the new args take
     * effect, while initLoader keeps an existing loader with its old args and only creates one if
     * none exists yet.
     */
    private void loadNavigationData(long accountId, long mailboxId, boolean restartLoader) {
        Bundle args = new Bundle();

        args.putLong("accountId", accountId);
        args.putLong("mailboxId", mailboxId);
        args.putBoolean("loadAccounts", loadAccounts);

        if (restartLoader) {
            loaderManager.restartLoader(0, args, this);
        } else {
            loaderManager.initLoader(0, args, this);
        }
    }


    /**
     * In both branches the adapter gets the new cursor. updateActionBar then builds the title from
     * the cursor field, not from this argument.
     */
    private void updateDrawerCursor(Cursor cursor) {
        if (reloadPending) {
            reloadPending = false;
            drawerAdapter.swapCursorWithRange(cursor, true, 1, -1);
            drawerAdapter.notifyItemRangeChanged(0, 1);
        } else {
            drawerAdapter.swapCursor(cursor);
        }
        updateActionBar();
    }

    /**
     * Closes the drawer only when handleItemSelection says so; any action it stored then runs from
     * the close listener.
     */
    private void onDrawerItemClicked(RecyclerView.ViewHolder viewHolder, int position, long id) {
        boolean closeDrawer = handleItemSelection(position);

        if (closeDrawer) {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    /**
     * Any loss of focus on the navigation view closes the drawer.
     */
    private void onNavigationFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    /**
     * Returns whether the drawer should close. The account switch row and expandable rows change
     * the drawer itself, return false and leave pendingAction as it is. Rows that pick a
     * destination store a Runnable and return true. Clicking the mailbox already shown, or a row
     * of no known type, closes the drawer without an action.
     */
    private boolean handleItemSelection(int position) {


        // Positions beyond the item count just close the drawer.
        if (null == drawerAdapter || drawerAdapter.getItemCount() < position) {
            return true;
        }

        drawerStateFlag = false;

        Runnable action = null;
        // The account switch row only toggles the account list when the current account id differs
        // from the combined view's. Otherwise the click falls through to the checks below.
        if (drawerAdapter.isFirstPosition(position)
                && callback.getAccountId() != Account.ACCOUNT_ID_COMBINED_VIEW) {
            // Restarts the loader, not initLoader, so the flipped loadAccounts value reaches the
            // new loader's args. reloadPending makes the cursor swap partial.
            loadAccounts = !loadAccounts;
            reloadPending = true;
            loadNavigationData(callback.getAccountId(), callback.getMailboxId(), true);
            return false;
        } else if (drawerAdapter.isRowType3Or4At(position)) {
            drawerAdapter.toggleExpansion(position);
            return false;
        }

        // Read as a final local so that each Runnable below captures the clicked row's account id.
        final long accountId = drawerAdapter.getAccountIdAt(position);

        if (drawerAdapter.isRowType5At(position)) {
            final long settingId = drawerAdapter.getRowIdAt(position);
            action = new Runnable() {
                @Override
                public void run() {
                    callback.onSettingSelected(accountId,
                            NavigationDrawerAdapter.Setting.fromId(settingId));
                }

                @Override
                public String toString() {
                    return "onSettingSelected";
                }
            };
        } else if (drawerAdapter.isAccountRowAt(position)) { //account selected
            loadAccounts = false;
            drawerAdapter.resetExpansion();
            action = new Runnable() {
                @Override
                public void run() {
                    callback.onAccountSelected(accountId);
                }

                @Override
                public String toString() {
                    return "onAccountSelected";
                }
            };
        } else if (drawerAdapter.isSystemFolderRowAt(position)) { //mailbox selected
            // The flag is set even when the click turns out to be on the current mailbox and
            // returns early below.
            drawerStateFlag = drawerAdapter.isCombinedMailbox(position) || drawerAdapter.isSmartMailbox(position);
            final long _mailboxId = drawerAdapter.getRowIdAt(position);
            final boolean manualSelection = isMailboxUnset(accountId, drawerAdapter.getRowIdAt(position));
            if (_mailboxId == this.callback.getMailboxId()) {
                // current mailbox selected, only close drawer
                return true;
            }
            action = new Runnable() {
                @Override
                public void run() {
                    callback.onMailboxSelected(accountId, _mailboxId, manualSelection);
                }

                @Override
                public String toString() {
                    return "onMailboxSelected";
                }
            };
        } else if (drawerAdapter.isPendingAccountRowAt(position)) { // pending managed account
            action = new Runnable() {
                @Override
                public void run() {
                    callback.onManagedAccountSelected();
                }

                @Override
                public String toString() {
                    return "onManagedAccountSelected";
                }
            };
        } else {
            return true;
        }

        // Overwrites any earlier pending action; it runs once the drawer has closed.
        pendingAction = action;
        return true;
    }

    /**
     * Checks if mailbox is "unset".
     * @param accountId Account id.
     * @param mailboxId Mailbox id.
     * @return True if mailbox is unset. Otherwise false.
     */
    private boolean isMailboxUnset(long accountId, long mailboxId) {
        // Unset means the combined view's account id or the mailbox key 0 or -2.
        return accountId == Account.ACCOUNT_ID_COMBINED_VIEW || mailboxId == 0 || mailboxId == -2;
    }

    /**
     * Refresh the current state of the drawer.
     */
    private void refreshDrawer() {
        // The lock state is recomputed on every refresh, so a changed answer from the Callback
        // takes effect at the next scheduled refresh.
        boolean shouldLockDrawer = shouldLockDrawer();
        drawerToggle.setDrawerIndicatorEnabled(!shouldLockDrawer);
        drawerLayout.setDrawerLockMode(shouldLockDrawer ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED);

        // reload becomes true when either id differs from the last one seen. Switching from
        // account 3 to 5 restarts the loader, while an unchanged pair goes through initLoader and
        // keeps the existing one.
        boolean reload = false;

        final long currentAccountId = callback.getAccountId();
        final boolean changedAccount = accountId != currentAccountId;
        if (changedAccount) {
            reload = true;
            accountId = currentAccountId;
        }

        final long currentMailboxId = callback.getMailboxId();
        final boolean changedMailbox = mailboxId != currentMailboxId;
        if (changedMailbox) {
            reload = true;
            mailboxId = currentMailboxId;
        }

        // With no current account (-1) nothing is loaded, but the title is still updated from
        // whatever cursor is held.
        if (currentAccountId != -1) {
            loadNavigationData(currentAccountId, currentMailboxId, reload);
        }
        updateActionBar();
    }

    /**
     * Refresh the current state of the action bar.
     */
    @SuppressLint("StringFormatInvalid")
    private void updateActionBar() {
        // Cursor is not loaded yet.
        if (cursor == null) {
            applyDefaultTitleStyle();
            actionBar.setTitle((CharSequence) null);
            actionBar.setSubtitle((CharSequence) null);
            return;
        }
        // No accounts are defined.
        if (cursor.getLoadCount() == 0) {
            callback.onNoAccountAvailable();
            return;
        }
        // The current account is not available, switch to another one
        if (cursor.getAccountId() != -1 && !cursor.isValid()) {
            // Falls back to the last used account. A -1 from getValidAccountId goes to
            // onNoAccountAvailable; any other id is passed to onAccountSelected, and the rest of
            // the title update is skipped.
            long accountId = Preferences.getPreferences(activity).getLastAccountUsed();
            long validAccountId = Account.getValidAccountId(activity, accountId);
            if (validAccountId == -1) {
                // No usable account
                callback.onNoAccountAvailable();
                return;
            }
            callback.onAccountSelected(validAccountId);
            return;
        }

        // Mode 4 clears the title and 3 shows the message subject. Mode 1 shows the mailbox list
        // title over the folder name, 5 and 6 show the customize title, and 2 shows the folder
        // name with the account title and unread count below it. Any other value shows only the
        // folder name.
        displayMode = callback.getViewMode();
        if (displayMode == 4) {
            applyDefaultTitleStyle();
            actionBar.setTitle((CharSequence) null);
            actionBar.setSubtitle((CharSequence) null);
        } else if (displayMode == 3) {
            applyMessageTitleStyle();

            // A null subject becomes "", so building the SpannableString and applying a span of
            // length 0 still work.
            CharSequence title = callback.getMessageSubject();
            if ( title == null ) {
                title = "";
            }
            SpannableString accountText = new SpannableString(title);
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

            TextAppearanceSpan textAppearanceSpan =
                    new TextAppearanceSpan(activity, R.style.subject_action_bar_title_text);
            accountText.setSpan(textAppearanceSpan, 0, title.length(), 0);
            stringBuilder.append(accountText);

            actionBar.setTitle(stringBuilder);
            actionBar.setSubtitle((CharSequence) null);
        } else if (displayMode == 1) {
            applyDefaultTitleStyle();
            actionBar.setTitle(mailboxListTitle);

            actionBar.setSubtitle(cursor.getFolderName());

        } else if (displayMode == 5 || displayMode == 6) {
            applyDefaultTitleStyle();
            actionBar.setTitle(R.string.action_bar_customize_list_title);
            actionBar.setSubtitle((CharSequence) null);

        } else if (displayMode == 2) {
            applyDefaultTitleStyle();
            String accountDescription = cursor.getSelectorTitle();
            String mailboxDisplayName = cursor.getFolderName();

            // When the selector title is null, mode 2 sets neither title nor subtitle, so whatever
            // was shown before stays.
            if (accountDescription != null) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(accountDescription);

                int unreadMessageCount = cursor.getUnreadCount();
                // The unread count is added only when it is positive, as a space plus the
                // localized number in its own style. With 12 unread, the subtitle is the selector
                // title followed by " " and the formatted 12.
                if (unreadMessageCount > 0) {
                    String quantityString = activity.getResources().getString(
                            R.string.localized_number, unreadMessageCount);
                    SpannableString spannableNumber = new SpannableString(" " + quantityString);
                    spannableNumber.setSpan(new TextAppearanceSpan(activity, R.style.unreadCount),
                            0, spannableNumber.length(), 0);
                    sb.append(spannableNumber);
                }

                if (DeviceType.isDeviceType(activity, DeviceType.PHONE_SMALL)) {
                    sb.setSpan(condensedTypeface, 0, sb.length(), 0);
                }

                actionBar.setTitle(mailboxDisplayName);
                actionBar.setSubtitle(sb);

            }
        } else {
            applyDefaultTitleStyle();
            actionBar.setTitle(cursor.getFolderName());
        }

        // On tablets in landscape the drawer indicator is turned back on after every title update,
        // overriding the lock-based setting from refreshDrawer.
        if (UiUtilities.isLandscapeOnDevice(activity, DeviceType.TABLET)) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    private void applyMessageTitleStyle() {
        actionBar.setDisplayOptions(10, 26);
    }

    private void applyDefaultTitleStyle() {
        actionBar.setDisplayOptions(10, 26);
    }

    /**
     * Posts the action instead of running it at once, and checks isSafeToCommit both now and again
     * when the post runs, because the state can change in between. If the second check fails the
     * action is dropped, since pendingAction was already cleared.
     */
    private void executePendingAction() {
        Elog.verboseWithClass(getClass(),
                "trying to execute pending action: " + pendingAction);
        if (pendingAction != null && callback.isSafeToCommit()) {
            class SafeToCommitRunnable implements Runnable {
                Runnable action;

                SafeToCommitRunnable(final Runnable action) {
                    this.action = action;
                }

                @Override
                public void run() {
                    if (callback.isSafeToCommit()) {
                        action.run();
                        Elog.verboseWithClass(getClass(), "pending action executed: " + action);
                    } else {
                        Elog.info(getClass(),
                                "It's not safe to execute transactions. Ignoring request.");
                    }
                }
            }
            handler.post(new SafeToCommitRunnable(pendingAction));
            // Cleared right after posting, so a later close or resume cannot post the same action
            // again.
            pendingAction = null;
        } else {
            Elog.verboseWithClass(getClass(),
                    "Either pending action is null or it's not safe to execute transactions. "
                            + "This is normal.");
        }
    }

    /**
     * Builds the loader for id 0 from the args written by loadNavigationData; any other id yields
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        NavigationDrawerLoader loader = null;

        if (id == 0) {
            long topLevelAccountId = args.getLong("accountId");
            long mailboxId = args.getLong("mailboxId");
            boolean forceLoadAccounts = args.getBoolean("loadAccounts");

            // The account list is loaded for the combined view's account id, or when the user
            // toggled the account list open.
            boolean wantAccountData =
                    (topLevelAccountId == Account.ACCOUNT_ID_COMBINED_VIEW || forceLoadAccounts);

            // The selection is "displayName" for the combined view; otherwise it is prefixed by an
            // id filter, so account 7 gives "_id = 7,displayName".
            String accountSelection;
            if (topLevelAccountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
                accountSelection = "displayName";
            } else {
                accountSelection = "_id = " + topLevelAccountId + ",displayName";
            }

            loader = new NavigationDrawerLoader(activity, topLevelAccountId, mailboxId,
                    accountSelection, wantAccountData);
        }

        return loader;
    }

    /**
     * Aligns the toggle's indicator with the drawer's current open state and queues a refresh.
     */
    public void syncDrawerState() {
        drawerToggle.syncState();
        scheduleRefresh();
    }

    /**
     * Message to be called during onConfigurationChanged
     */
    public void onConfigurationChanged(Configuration _configuration) {
        drawerToggle.onConfigurationChanged(_configuration);
    }

    /**
     * Saves the ids the drawer was last loaded for. After restoreState, refreshDrawer sees no
     * change and uses initLoader instead of restarting.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("loadAccounts", loadAccounts);
        outState.putLong("accountId", accountId);
        outState.putLong("mailboxId", mailboxId);

        drawerAdapter.saveState(outState);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Cleared before the update so that updateActionBar treats the drawer as not loaded and
        // empties the title.
        cursor = null;
        updateDrawerCursor((Cursor) null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The field must be set before updateDrawerCursor, because updateActionBar reads the title
        // data from the field.
        cursor = (NavigationDrawerAdapter.CursorWithExtras) data;
        updateDrawerCursor(cursor); }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        return drawerToggle.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns true only when the press closed an open drawer; otherwise the flag is cleared and
     * the caller handles back itself.
     */
    public boolean handleBackPressed(boolean cursorLoading) {
        if (isDrawerOpen()) {
            drawerLayout.closeDrawers();
            return true;
        }
        drawerStateFlag = false;
        return false;
    }

    /**
     * Runs an action that was picked while it was not yet safe to commit, for example while the
     * activity was paused.
     */
    public void onResume() {
        Elog.verboseWithClass(getClass(), "onActivityResume() called");
        executePendingAction();
    }

    public void restoreState(final @Nullable Bundle savedInstanceState){
        if (null != savedInstanceState) {
            loadAccounts = savedInstanceState.getBoolean("loadAccounts");
            accountId = savedInstanceState.getLong("accountId");
            mailboxId = savedInstanceState.getLong("mailboxId");

            drawerAdapter.restoreState(savedInstanceState);
        }
    }

    /**
     * Cancels the queued background operations.
     */
    public void cancelOperations() {
        delayedOperations.cancelAll();
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(navigationView);
    }

    public boolean shouldLockDrawer() {
        return callback.shouldLockDrawer();
    }

    /**
     * Reset account and mailbox Ids.
     */
    public void resetAccountAndMailbox() {
        // Forgetting both ids makes the next refresh see them as changed and restart the loader.
        accountId = -1;
        mailboxId = -1;
        scheduleRefresh();
    }

    /**
     * Removing before posting keeps at most one refresh queued, so several calls before the main
     * thread gets to it lead to one refreshDrawer.
     */
    public void scheduleRefresh() {
        delayedOperations.removeCallbacks(refreshAction);
        delayedOperations.post(refreshAction);
    }

    /**
     * Kept in a field so removeCallbacks receives the same instance that post queued.
     */
    private final Runnable refreshAction = () -> refreshDrawer();

    /**
     * Implemented by the host: it supplies the current ids, view mode, subject and lock state, and
     * receives the selections made in the drawer.
     */
    public interface Callback {
        public long getAccountId();

        public long getMailboxId();

        public int getViewMode();

        public CharSequence getMessageSubject();

        public boolean isTwoPane();

        public void onNoAccountAvailable();

        public void onDrawerStateChanged();

        public void onAccountSelected(long accountId);

        public void onMailboxSelected(long accountId, long mailboxId, boolean manualSwitch);

        public void onManagedAccountSelected();

        public void onSettingSelected(long accountId, NavigationDrawerAdapter.Setting _setting);

        public boolean isSafeToCommit();

        boolean shouldLockDrawer();

    }

    public void openDrawer() {
        // Checks and opens by the start-edge gravity, so calling it while the drawer is already
        // open does nothing.
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Returns -1 until a cursor has loaded.
     */
    public int getSelectedPosition() {
        return cursor != null ? cursor.getAccountPosition() : -1;
    }

    public boolean isDrawerStateFlag() {
        return drawerStateFlag;
    }

    /**
     * Footer clicks store a settings action with account id -1 and close the drawer; the action
     * then runs from the close listener. Any other view id returns without changing pendingAction.
     */
    @Override
    public void onClick(View view) {
        final NavigationDrawerAdapter.Setting setting;

        switch (view.getId()) {
            case R.id.drawer_help_item:
                setting = NavigationDrawerAdapter.Setting.HELP;
                break;
            case R.id.drawer_settings_item:
                setting = NavigationDrawerAdapter.Setting.SETTINGS;
                break;
            default: return;
        }

        pendingAction = new Runnable() {
            @Override
            public void run() {
                callback.onSettingSelected(-1, setting);
            }

            @Override
            public String toString() {
                return "onSettingSelected";
            }
        };

        drawerLayout.closeDrawer(navigationView);
    }
}
