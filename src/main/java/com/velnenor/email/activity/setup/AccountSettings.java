package com.velnenor.email.activity.setup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.SyncUtils;
import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.emailcommon.provider.Account;

/**
 * The settings screen: general settings (GeneralPreferences), or the settings of one account
 * (AccountSettingsFragment) and the pages it opens (check frequency, notifications, security),
 * or the debug page. Each page replaces the one before and Back returns to it.
 */
public class AccountSettings extends ThemedAppCompatActivity
        implements GeneralPreferences.Callback, AccountSettingsFragment.Callback,
        SyncWarningDialog.Callback {
    private static final String EXTRA_ACCOUNT_ID = "AccountSettings.account_id";
    private static final String EXTRA_ACCOUNT_NAME = "AccountSettings.account_name";
    private static final String EXTRA_EDIT_INCOMING = "AccountSettings.edit_incoming";
    private static final String EXTRA_DEBUG = "AccountSettings.debug";
    /** Setup flow mode of an account that is edited. */
    private static final int FLOW_MODE_EDIT = 3;

    /** The page shown last; AccountSettingsFragment reads the check frequency page from it. */
    Fragment currentFragment;

    /** Settings of one account, e.g. from a login-failed notification. */
    public static Intent createAccountSettingsIntent(Context context, long accountId,
            String accountName) {
        return new Intent(context, AccountSettings.class)
                .putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_ACCOUNT_NAME, accountName);
    }

    /**
     * Settings of the account of an error; with editIncoming its incoming server settings open
     * at once, as the error needs them changed.
     */
    public static void showAccountSettings(Activity activity, Account account,
            boolean editIncoming) {
        activity.startActivity(createAccountSettingsIntent(activity, account.id,
                account.displayName).putExtra(EXTRA_EDIT_INCOMING, editIncoming));
    }

    /** General settings, also from outside an activity. */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, AccountSettings.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void startDebugSettings(Activity activity) {
        activity.startActivity(new Intent(activity, AccountSettings.class)
                .putExtra(EXTRA_DEBUG, true));
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
        Fragment first;
        if (intent.getBooleanExtra(EXTRA_DEBUG, false)) {
            first = new DebugFragment();
        } else if (accountId != -1) {
            Account account = Account.restoreAccountWithId(this, accountId);
            if (account == null) {
                finish();
                return;
            }
            first = new AccountSettingsFragment();
            first.setArguments(AccountSettingsFragment.createArguments(accountId,
                    account.emailAddress, intent.getStringExtra(EXTRA_ACCOUNT_NAME)));
            if (intent.getBooleanExtra(EXTRA_EDIT_INCOMING, false)) {
                onIncomingRequested(account);
            }
        } else {
            first = new GeneralPreferences();
        }
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only the pages count: the dialogs they show are attached here too.
        if (fragment.getId() == android.R.id.content) {
            currentFragment = fragment;
        }
        if (fragment instanceof AccountSettingsFragment) {
            ((AccountSettingsFragment) fragment).setCallback(this);
        } else if (fragment instanceof GeneralPreferences) {
            ((GeneralPreferences) fragment).setCallback(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Some pages set their own title (check frequency, security): the back stack entry keeps the
     * title shown before the page, which Back gives the page returned to.
     */
    private void showPage(Fragment page) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page)
                .addToBackStack(String.valueOf(getSupportActionBar().getTitle())).commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragments = getSupportFragmentManager();
        int count = fragments.getBackStackEntryCount();
        if (count > 0) {
            getSupportActionBar().setTitle(fragments.getBackStackEntryAt(count - 1).getName());
        }
        super.onBackPressed();
    }

    private void showAccountPage(Fragment page, long accountId) {
        Bundle args = new Bundle();
        args.putLong("accountId", accountId);
        page.setArguments(args);
        showPage(page);
    }

    // SyncWarningDialog.Callback: the check frequency page asks to turn automatic sync on

    @Override
    public void onAutosyncActivated() {
        Fragment page = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (page instanceof AccountCheckFrequencyFragment) {
            ((AccountCheckFrequencyFragment) page).onSyncWarningConfirmed();
        }
    }

    @Override
    public void onAutosyncDeclined() {
    }

    // GeneralPreferences.Callback

    @Override
    public void onAccountSettingsRequested(Bundle accountInformation) {
        Fragment page = new AccountSettingsFragment();
        page.setArguments(accountInformation);
        showPage(page);
    }

    @Override
    public void onAccountListEmpty() {
        finish();
    }

    @Override
    public void onDebugRequested() {
        showPage(new DebugFragment());
    }

    // AccountSettingsFragment.Callback

    @Override
    public void onAccountDeleted(Account account) {
        // Null when a page could not load its account: back to the page before. A deleted
        // account's pages all close (popping would take the confirmation dialog instead).
        if (account != null) {
            // Its Android account goes with it, as in the operator's silent removal
            AccountManager.get(this).removeAccount(SyncUtils.buildAccount(this,
                    account.emailAddress, account.getProtocol(this)), null, null);
            Controller.getInstance(this).deleteAccount(this, account.id);
            finish();
        } else if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    public void onLoadFailed() {
        onAccountDeleted(null);
    }

    @Override
    public void onDescriptionChanged(String description) {
        setTitle(description);
        // A title a page set (see showPage) hides the screen's own
        getSupportActionBar().setTitle(description);
    }

    @Override
    public void onOutgoingRequested(Account account) {
        AccountSetupOutgoing.launch(this, FLOW_MODE_EDIT, account);
    }

    @Override
    public void onSecurityRequested(long accountId) {
        showAccountPage(new SecurityPreferenceFragment(), accountId);
    }

    @Override
    public void onCheckFrequencyRequested(long accountId) {
        showPage(AccountCheckFrequencyFragment.newInstance(accountId));
    }

    @Override
    public void onIncomingRequested(Account account) {
        if (Protocol.isEas(this, account.getProtocol(this))) {
            AccountSetupExchange.startExchangeSetup(this, FLOW_MODE_EDIT, account);
        } else {
            AccountSetupIncoming.startIncomingSetup(this, FLOW_MODE_EDIT, account);
        }
    }

    @Override
    public void onNotifyRequested(long accountId) {
        showAccountPage(new NotificationPreferenceFragment(), accountId);
    }

    @Override
    public void onQuickResponsesRequested(Account account) {
        showPage(AccountSettingsEditQuickResponsesFragment.newInstance(account));
    }
}
