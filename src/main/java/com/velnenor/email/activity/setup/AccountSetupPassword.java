/*
 * Collects the password for the address entered earlier in setup, or an OAuth token, and turns it
 * into a configured account. Next starts a provider lookup through ProviderTaskFragment.
 * onProviderFound then fills the shared SetupData account from the provider, or falls back to
 * finishSetup, which writes placeholder server settings and opens the account type screen. A
 * FutureTask started in onCreate looks up the sender name of an existing account, and both
 * saveAccountSettings and finishSetup block on it. Once taskFinished is set, onSetupStep runs
 * DuplicateCheckTask, which shows a duplicate dialog or adds AccountCheckSettingsFragment, whose
 * success opens the options screen.
 */
package com.velnenor.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.AccountProvider;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.customization.AccountData;
import com.sonyericsson.email.utils.customization.Customization;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.helper.ProviderTaskFragment;
import com.velnenor.email.utils.BaseWeakTask;
import com.velnenor.emailcommon.VendorPolicyLoader;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Credential;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.Utility;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AccountSetupPassword extends AccountSetupActivity
        implements AccountCheckSettingsFragment.Callbacks {

    /**
     * Shows the provider lookup dialog; a new one is created each time a lookup starts, and
     * onDestroy sets its callback to null.
     */
    private ProviderTaskFragment providerTaskFragment;
    private EditText passwordView;
    private CheckBox showPasswordCheckBox;
    /**
     * Typeface read from the show-password checkbox in onCreate and put back on the password field
     * after every input type change.
     */
    private Typeface nodeTypeface;

    /**
     * Provider from the last lookup; saved and restored under the key AccountSetupBasics.provider,
     * and read by saveAccountSettings and onSetupStep.
     */
    private AccountSettingsUtils.Provider provider;
    /**
     * Set once saveAccount has stored the provider settings; onSetupStep uses it to choose the
     * duplicate check over a new provider lookup, and it is kept across recreation through the
     * saved state.
     */
    private boolean taskFinished = false;
    /**
     * Created and started in onCreate; awaitLookupResult blocks on it, so it must exist before any
     * save path runs.
     */
    FutureTask<String> lookupTask;

    /**
     * Body of lookupTask; its result, possibly null, becomes the new account's sender name in
     * initAccount.
     */
    private final Callable<String> accountNameCallable = () -> {
        return findExistingAccountName();
    };

    /**
     * Set in onCreate when setup came with an account authenticator response; finish reports a
     * cancel to it unless onCheckSettingsResult cleared this after a successful check.
     */
    private boolean hasAuthenticatorResponse;
    /**
     * True from the construction of DuplicateCheckTask until its result arrives;
     * onSecondButtonClicked ignores Next while it is set.
     */
    private boolean duplicateCheckRunning;
    private Account account;
    /**
     * Written through setFinished and stored in the saved state under is_finished.
     */
    private boolean isFinished = true;
    /**
     * Starts true and is false only between onResume and onPause; a duplicate check result that
     * arrives while paused is dropped.
     */
    private boolean paused = true;

    public static Intent createIntent(Activity parent) {
        return new Intent(parent, AccountSetupPassword.class);
    }

    /**
     * Null extras mean there is no OAuth sign-in, so any stored credential is removed. Otherwise
     * the credential gets the provider id and both tokens, and its expiration is now plus
     * expiresIn seconds: expiresIn 3600 puts it one hour ahead, and a missing value makes it
     * expire now.
     */
    private void applyCredentials(Context context, HostAuth hostAuth, Bundle extras) {
        if (extras == null) {
            hostAuth.removeCredential();
        } else {
            Credential credential = hostAuth.getOrCreateCredential(context);
            credential.providerId = extras.getString("provider");
            credential.accessToken = extras.getString("accessToken");
            credential.refreshToken = extras.getString("refreshToken");
            credential.expiration = System.currentTimeMillis()
                    + extras.getInt("expiresIn", 0) * 1000L;
        }
    }

    /**
     * Set the text for a CheckBox. This is only set if the text is different.
     *
     * @param checkBox the checkbox to modify
     * @param strId the string resource id
     */
    private void setCheckBoxText(CheckBox checkBox, int strId) {
        // Compares against the resolved string, so the label is not set again on every onResume
        // when it has not changed.
        if (!checkBox.getText().equals(getString(strId))) {
            checkBox.setText(strId);
        }
    }

    @Override
    protected void onSetupStep(int mode) {
        // After a provider save, checks for an existing account with the same incoming address and
        // provider username before the server settings are verified; otherwise the provider lookup
        // dialog is shown again.
        if (taskFinished) {
            new DuplicateCheckTask(getBaseContext(), this,
                    SetupData.getAccount().getOrCreateHostAuthRecv(this).mAddress, provider.incomingUsername)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            providerTaskFragment = ProviderTaskFragment.newInstance(this);
            providerTaskFragment.showTaskDialog(getSupportFragmentManager());
        }
    }

    /**
     * Changing the input type can reset the cursor and the font. The cursor is therefore moved
     * back to the end and the saved checkbox typeface is applied again.
     */
    private void togglePasswordVisibility(CompoundButton buttonView, boolean isChecked) {
        passwordView.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Editable editable = passwordView.getText();
        Selection.setSelection(editable, editable.length());
        passwordView.setTypeface(nodeTypeface);
    }

    private static void scrollToBottom(ScrollView view) {
        if (view != null) {
            view.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * IMAP and EAS both get delete policy 2, and IMAP also gets flag 0x800. The final sync
     * lookback is 3 for EAS and the pop3_initial_message_count resource value for every other
     * protocol.
     */
    @VisibleForTesting
    static void applyProtocolDefaults(Account mAccount, String protocol, Context context) {
        if (Protocol.isImap(context, protocol)) {
            mAccount.setDeletePolicy(2);
            mAccount.flags |= 0x800;
            mAccount.setSyncLookback(30);
        }
        int recomendedSyncWindow;
        if (Protocol.isEas(context, protocol)) {
            mAccount.setDeletePolicy(2);
            recomendedSyncWindow = 3;
        } else {
            recomendedSyncWindow = context.getResources().getInteger(R.integer.pop3_initial_message_count);
        }
        mAccount.setSyncLookback(recomendedSyncWindow);
    }

    /**
     * Only the first OAuth provider in the list is used, and an empty list does nothing. The
     * result comes back to onActivityResult with request code 1.
     */
    private void startOAuth(String email, View view) {
        List<VendorPolicyLoader.OAuthProvider> supportedProviders =
                AccountSettingsUtils.getOAuthProviders(this);
        if (supportedProviders.size() > 0) {
            String provider = supportedProviders.get(0).id;
            Intent intent = new Intent(this, OAuthAuthenticationActivity.class);
            intent.putExtra("email_address", email);
            intent.putExtra("provider", provider);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Saves the account settings from the found provider and continues with the next step.
     *
     * @param username the email address
     * @param password the password
     */
    private void saveAccount(String username, String password) {
        // On success the provider settings are stored and taskFinished is set before
        // onProtocolSelected continues the flow. A bad server URI from the provider falls back to
        // finishSetup with auto setup on.
        try {
            saveAccountSettings(username, password, true);
            saveAttachmentSettings();
            taskFinished = true;
            onProtocolSelected(SetupData.getAccount().getProtocol(AccountSetupPassword.this));
        } catch (URISyntaxException e) {
            finishSetup(true);
        }
    }

    /**
     * Fills the shared SetupData account from the provider and attaches any OAuth credential to
     * both servers. It then copies bits 1 and 2 of the provider's flags into the account, the same
     * bits that finishSetup sets from the notification and vibrate settings.
     */
    private void saveAccountSettings(String username, String password, boolean makeDefault)
            throws URISyntaxException {
        Account account = SetupData.getAccount();
        AccountSettingsUtils.applyProviderToAccount(this, provider, account, username, password, makeDefault);
        HostAuth incoming = account.getOrCreateHostAuthRecv(this);
        HostAuth outgoing = account.getOrCreateHostAuthSend(this);
        Bundle extras = SetupData.getOAuthCredentials();
        applyCredentials(this, incoming, extras);
        applyCredentials(this, outgoing, extras);
        outgoing.setAuthentication(provider.outgoingAuthentication);
        account.flags = (provider.mFlags & 1) == 0 ?
                account.flags & ~1 :
                account.flags | 1;

        account.flags = (provider.mFlags & 2) == 0 ?
                account.flags & ~2 :
                account.flags | 2;

        // Blocks until the existing-account lookup ends. initAccount then stores the account in
        // this.account, which the steps below change.
        String domain = awaitLookupResult();
        initAccount(domain, username);
        AccountUtilities.applySyncInterval(this.account, provider);
        this.account.setRingtone(provider.ringtoneUri);
        // Flag 0x1000000 is set exactly when the provider has a non-empty ringtone URI.
        this.account.flags = TextUtils.isEmpty(provider.ringtoneUri) ? this.account.flags & ~0x1000000
                : this.account.flags | 0x1000000;
        this.account.setCustomDomainName(getCustomDomainName());
        ensureDefaultAccountPrefs();
    }

    /**
     * Saves the same settings as saveAccount but without making the account the default, then
     * hands over to the manual incoming server screen instead of the automatic flow.
     */
    private void saveIncomingSettings(String email, String password) {
        try {
            saveAccountSettings(email, password, false);
            Account account = SetupData.getAccount();
            AccountSetupIncoming.startIncomingSetup(this, SetupData.getFlowMode(), account);
        } catch (URISyntaxException e) {
            finishSetup(true);
        }
    }

    /**
     * The manual setup button and the Next button are always enabled or disabled together.
     */
    private void setNextEnabled(boolean enable) {
        firstButton.setEnabled(enable);
        secondButton.setEnabled(enable);
    }

    @SuppressLint("DefaultLocale")
    private boolean isSignInWithGoogleSupported(String email) {
        // Needs the resource flag to be on and the lowercased account name from the address to be
        // gmail, googlemail, google or android; any other name hides the OAuth sign-in container.
        String domain = AccountSettingsUtils.getAccountNameFromEmail(email).toLowerCase();
        return getResources().getBoolean(R.bool.show_sign_in_with_google_button)
                && (domain.equals("gmail") || domain.equals("googlemail") ||
                    domain.equals("google") || domain.equals("android"));
    }

    /**
     * Returns null both for null input and for the app's default domain name, so only a value that
     * differs from the default is passed on.
     */
    private String filterDefaultValue(String input) {
        String defaultString = UiUtilities.getDefaultDomainName(getApplicationContext());
        if (input != null && !input.equals(defaultString)) {
            return input;
        }
        return null;
    }

    /**
     * Sets the looked-up name as the sender name, uses the address as both email and display name,
     * applies the defaults for the receive protocol and picks the next account color. Both callers
     * create the receive server settings first, which applyProtocolDefaults reads through
     * hostAuthRecv.
     */
    private void initAccount(String emailDomain, String email) {

        Account tmpAccount = SetupData.getAccount();
        tmpAccount.setSenderName(emailDomain);
        tmpAccount.setEmailAddress(email);
        tmpAccount.setDisplayName(email);
        applyProtocolDefaults(tmpAccount, tmpAccount.hostAuthRecv.mProtocol, this);
        tmpAccount.color = AccountUtilities.getNextAccountColor(this);
        this.account = tmpAccount;
    }

    /**
     * Finish the setup setting and continue with the next activity
     */
    private void finishSetup(boolean goodbye) {
        // Used when no provider applies, when the provider settings fail, or from the manual setup
        // button. The login is the local part of the address, and both servers get a placeholder
        // protocol, the address domain as host and port -1. goodbye is stored as the auto setup
        // flag.
        String emailAddress = SetupData.getEmail();
        String password = passwordView.getText().toString();
        String userName = AccountSettingsUtils.getLocalPart(emailAddress);
        String domain = AccountSettingsUtils.getDomainPart(emailAddress);

        // debug credentials open the debug settings instead
        if ("d@d.d".equals(emailAddress) && "debug".equals(password)) {
            passwordView.setText("");
            AccountSettings.startDebugSettings(this);
            return;
        }

        Account account = SetupData.getAccount();
        Bundle extras = SetupData.getOAuthCredentials();
        HostAuth hostAuthRecvEdit = account.getOrCreateHostAuthRecv(this);
        hostAuthRecvEdit.setLogin(userName, password);
        applyCredentials(this, hostAuthRecvEdit, extras);
        hostAuthRecvEdit.setConnection("placeholder", domain, -1, 0);
        HostAuth hostAuthSendEdit = account.getOrCreateHostAuthSend(this);
        hostAuthSendEdit.setLogin(userName, password);
        applyCredentials(this, hostAuthSendEdit, extras);
        hostAuthSendEdit.setConnection("placeholder", domain, -1, 0);

        // Here bits 1 and 2 come from the notification and vibrate settings of the default account
        // data rather than from a provider.
        AccountData accountData = AccountProvider.getDefaultAccountData(getApplicationContext());
        account.setEmailAddress(AccountSettingsUtils.buildEmailAddress(accountData.getUsername(), accountData.getCustomDomainName()));
        account.flags = accountData.isNotificationsEnabled()
                ? account.flags | 1
                : account.flags & ~1;

        account.flags = accountData.isVibrate()
                ? account.flags | 2
                : account.flags & ~2;

        // Waits on the background lookup, as saveAccountSettings does.
        String accountName = awaitLookupResult();
        initAccount(accountName, emailAddress);
        account.setCustomDomainName(getCustomDomainName());
        ensureDefaultAccountPrefs();

        saveAttachmentSettings(); // Save attachment settings
        SetupData.setAutoSetup(goodbye);
        AccountSetupAccountType.start(this);
    }

    private void fetchProviderIfNeeded() {
        // These four flow modes open the lookup dialog, whose result arrives in onProviderFound.
        switch (SetupData.getFlowMode()) {
            case 0:
            case 1:
            case 2:
            case 8:
                providerTaskFragment = ProviderTaskFragment.newInstance(this);
                providerTaskFragment.showTaskDialog(getSupportFragmentManager());
                break;
            default:
                // other flow modes skip the provider lookup
                proceed();
                break;
        }
    }

    /**
     * Goes on without a provider lookup, as when no provider is found.
     */
    private void proceed() {
        finishSetup(true);
    }

    /**
     * Next can be used once an OAuth token is stored or a password has been typed; this runs after
     * every edit and on resume.
     */
    private void updateNextButton() {
        setNextEnabled(SetupData.getOAuthCredentials() != null
                || !TextUtils.isEmpty(passwordView.getText()));
        AccountSettingsUtils.validatePasswordSpaces(this, passwordView);
    }

    @Override
    public void finish() {
        // If setup came from an authenticator request and no successful check cleared the flag,
        // the caller gets error code 4. The stored response is then cleared, so it is answered
        // only once.
        if (hasAuthenticatorResponse) {
            AccountAuthenticatorResponse response = SetupData.getAccountAuthenticatorResponse();
            if (response != null) {
                response.onError(4, "canceled");
                SetupData.setAccountAuthenticatorResponse((AccountAuthenticatorResponse) null);
            }
        }
        super.finish();
    }

    @Override
    public ThemedAppCompatActivity.ThemeStyle getThemeStyle() {
        return ThemedAppCompatActivity.ThemeStyle.ACCENT_BACKGROUND_NO_ACTION_BAR_SETUP_FLOW;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, from startOAuth, is handled. A result code of 0 with extras stores
        // the OAuth bundle in SetupData and starts the provider lookup; any other result shows the
        // token failure toast.
        Bundle extras = data != null ? data.getExtras() : null;
        if (requestCode == 1) {
            if (resultCode == 0 && extras != null) {
                SetupData.setOAuthCredentials(extras);
                fetchProviderIfNeeded();
            } else {
                Utility.showToast(this, R.string.oauth_failed_getting_token);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_setup_container);
        // Hides the side padding views and sets the container's start, top and end padding to
        // zero, keeping only the bottom padding.
        UiUtilities.setViewVisibility(findViewById(R.id.account_setup_start_padding), View.GONE);
        UiUtilities.setViewVisibility(findViewById(R.id.account_setup_end_padding), View.GONE);

        ViewGroup fragmentContainer = (ViewGroup) findViewById(R.id.settings_fragment_container);
        fragmentContainer.setPaddingRelative(0, 0, 0, fragmentContainer.getPaddingBottom());
        LayoutInflater.from(this).inflate(R.layout.account_setup_password_common,
                fragmentContainer, true);

        final ScrollView scrollView = (ScrollView) UiUtilities.findRequiredActivityView(this,
                R.id.account_setup_scrollview);
        // Posted so the scroll runs after layout.
        scrollView.post(() -> {
                scrollToBottom(scrollView);
            });

        passwordView = (EditText) UiUtilities.findRequiredActivityView(this, R.id.account_password);
        passwordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });

        showPasswordCheckBox = (CheckBox) UiUtilities.findRequiredActivityView(this,
                R.id.account_show_password);
        nodeTypeface = showPasswordCheckBox.getTypeface();
        passwordView.setTypeface(nodeTypeface);
        // The show-password toggle is only wired up and shown when the resource allows it.
        final boolean showPasswordCheckboxEnabled =
                getResources().getBoolean(R.bool.show_password_visible_checkbox);
        if (showPasswordCheckboxEnabled) {
            showPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    togglePasswordVisibility(buttonView, isChecked);
                });
            showPasswordCheckBox.setVisibility(View.VISIBLE);
        }

        ViewGroup oAuthContainer = (ViewGroup) UiUtilities.findRequiredActivityView(this, R.id.oauth_container);
        Button oauthButton = (Button) UiUtilities.findRequiredActivityView(this, R.id.sign_in_with_oauth);
        // The address from the earlier step is used for the OAuth request and to decide whether
        // Google sign-in is shown.
        String username = SetupData.getEmail();
        oauthButton.setOnClickListener(view -> {
                startOAuth(username, view);
            });

        oAuthContainer.setVisibility(isSignInWithGoogleSupported(username) ? View.VISIBLE : View.GONE);

        // The first button is manual setup and the second is Next.
        super.setupButtons(R.string.account_setup_basics_manual_setup_action, R.string.next_action);
        duplicateCheckRunning = false;
        String password = SetupData.getPassword();
        if (password != null) {
            // A locked password from the earlier step can be neither edited nor revealed.
            if (SetupData.isPasswordLocked()) {
                passwordView.setFocusableInTouchMode(false);
                passwordView.setEnabled(false);
                showPasswordCheckBox.setEnabled(false);
            }
            passwordView.setText(password);
        }
        // Cleared so that this screen uses the stored password only once.
        SetupData.setPassword((String)null);

        // Started before any button can be pressed, because every save path blocks on its result.
        lookupTask = new FutureTask<>(accountNameCallable);
        EmailAsyncTask.runAsync(lookupTask);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("AccountSetupBasics.provider")) {
                provider = (AccountSettingsUtils.Provider) savedInstanceState.getSerializable("AccountSetupBasics.provider");
            }
        }

        if (SetupData.getAccountAuthenticatorResponse() != null) {
            hasAuthenticatorResponse = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the lookup fragment.
        if (providerTaskFragment != null) {
            providerTaskFragment.setCallback(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores whether the provider save already happened, so onSetupStep goes on to the
        // duplicate check.
        taskFinished = state.getBoolean("taskFinished");
        if (state.containsKey("AccountSetupBasics.provider")) {
            provider = (AccountSettingsUtils.Provider) state.getSerializable("AccountSetupBasics.provider");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        updateNextButton();
        setCheckBoxText(showPasswordCheckBox,
                R.string.account_setup_basics_show_password);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // A failure in the superclass save is printed and ignored, so the provider and flags below
        // are still written.
        try {
            super.onSaveInstanceState(bundle);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (null != provider) {
            bundle.putSerializable("AccountSetupBasics.provider", provider);
        }
        bundle.putBoolean("is_finished", isFinished);
        bundle.putBoolean("taskFinished", taskFinished);
    }

    @Override
    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    @Override
    public void onCheckSettingsResult(int result) {
        // Result 0 opens the options screen and clears hasAuthenticatorResponse, so finish no
        // longer reports a cancel.
        if (result == 0) {
            AccountSetupOptions.launch(this);
            hasAuthenticatorResponse = false;
        }
    }

    @Override
    public void onCheckSettingsError(int progress, HostAuth failServer) {
        throw new IllegalStateException();
    }

    public String getCustomDomainName() {
        return lookupCustomDomain(Customization.getInstance(this));
    }

    /**
     * An empty custom domain name in the customization data becomes null. The value then passes
     * through filterDefaultValue, which also maps the default domain name to null.
     */
    String lookupCustomDomain(Customization customization) {
        String result = "";
        AccountData account = customization.getAccountData();
        if (account != null) {
            result = account.getCustomDomainName();
            if (result.isEmpty()) {
                result = null;
            }
        }
        return filterDefaultValue(result);
    }

    /**
     * Runs inside lookupTask. Resolves the default account, starting from the last used id. When
     * the id is -1 or the account cannot be restored the result is null; otherwise it is that
     * account's sender name.
     */
    private String findExistingAccountName() {
        long preferenceAccount = Preferences.getInstance(this).getLastAccountUsed();
        Account account = null;
        long accountId = Account.getDefaultAccountId(this, preferenceAccount);
        if (accountId != -1L) {
            account = Account.restoreAccountWithId(this, accountId);
        }
        if (account != null) {
            return account.getSenderName();
        }
        return null;
    }

    /**
     * The customization data decides when it has a value; otherwise the result is the inverse of
     * the stored SenderAboveSubject preference.
     */
    public boolean isSenderAboveSubject() {
        AccountData account = Customization.getInstance(this).getAccountData();
        return account != null && account.hasSenderAboveSubject()
                ? account.isSenderAboveSubject()
                : !GeneralPreferences.getBooleanPreference(getApplicationContext(),
                "SenderAboveSubject");
    }

    /**
     * Copies the attachment size limits and the cost warning setting from the default account data
     * into the app's shared preferences; apply writes them asynchronously.
     */
    private void saveAttachmentSettings() {
        AccountData accountData = AccountProvider.getDefaultAccountData(getApplicationContext());
        final int maxSize = accountData.getSingleAttachmentSize();
        final int maxTotalSize = accountData.getTotalAttachmentSize();
        final boolean enableCostWarning = accountData.isCostWarningEnabled();
        getSharedPreferences("com.velnenor.email_preferences", Context.MODE_PRIVATE).edit()
                .putInt("single_attachment_size", maxSize)
                .putInt("total_attachment_size", maxTotalSize)
                .putBoolean("enable_cost_warning", enableCostWarning)
                .apply();
    }

    /**
     * Only when no default account exists does this store the inverse of isSenderAboveSubject. If
     * the customization says true, the preference becomes false. Without a customized value,
     * isSenderAboveSubject already returns the inverted preference, so the stored value stays the
     * same.
     */
    private void ensureDefaultAccountPrefs() {
        Context context = getApplicationContext();
        long defaultId = Account.getDefaultAccountId(context, -1L);
        if (defaultId == -1L) {
            GeneralPreferences.setBooleanPreference(context,
                    "SenderAboveSubject", !isSenderAboveSubject());
        }
    }

    /**
     * The result is null when the lookup found nothing, was interrupted or failed, and initAccount
     * stores that as the sender name.
     */
    private String awaitLookupResult() {
        // block to wait for the existing account lookup to complete
        String domain = null;
        try {
            domain = lookupTask.get();
        } catch (InterruptedException | ExecutionException e) {
            // the result stays null
        }
        return domain;
    }

    @Override
    public void onFirstButtonClicked() {
        // The manual setup button skips the provider lookup and leaves auto setup off.
        finishSetup(false);
    }

    @Override
    public void onSecondButtonClicked() {
        UiUtilities.hideSoftKeyboard(this, getWindow());
        // While a duplicate check is running, another tap does not start another lookup.
        if (!duplicateCheckRunning) {
            fetchProviderIfNeeded();
        }
    }

    @Override
    public void onProviderFound(AccountSettingsUtils.Provider provider) {
        // The address is lowercased and trimmed before its domain is taken.
        String emailAddress = SetupData.getEmail()
                .toLowerCase()
                .trim();
        String domain = AccountSettingsUtils.getDomainPart(emailAddress);

        // A flow in mode 0 switches to mode 8 when the customization has account data for this
        // domain.
        if (SetupData.getFlowMode() == 0
                && Customization.getInstance(this)
                              .findAccountData(this, domain) != null) {
            SetupData.setFlowMode(8);
        }
        if (provider != null) {
            this.provider = provider;
            String password = passwordView.getText().toString();

            // mopera.net addresses go to the manual incoming screen after saving, other domains
            // continue automatically, and a null provider falls back to finishSetup.
            if (domain.equalsIgnoreCase("mopera.net")) {
                saveIncomingSettings(emailAddress, password);
            } else {
                saveAccount(emailAddress, password);
            }

        } else {
            finishSetup(true);
        }
    }

    /**
     * Looks up an existing account with the same address and username in doInBackground, off the
     * main thread. It then shows the duplicate dialog or adds the settings check fragment with a
     * back stack entry. Constructing the task marks the activity as having a check in progress.
     */
    private static class DuplicateCheckTask
            extends BaseWeakTask<Void, Void, Account, AccountSetupPassword> {

        private final String email;

        private final String username;

        public DuplicateCheckTask(@NonNull Context context,
                @NonNull AccountSetupPassword activity, String email, String username) {
            super(context, activity);
            this.email = email;
            this.username = username;
            activity.duplicateCheckRunning = true;
        }

        /**
         * A null context gives null, which onDuplicateChecked treats as no duplicate.
         */
        protected Account checkDuplicate(Void... params) {
            Context context = getContext();
            if (null != context) {
                return Utility.findExistingAccount(context, -1L, email,
                        username);
            } else {
                return null;
            }
        }

        @NonNull
        @Override
        protected Class getLogClass() {
            return DuplicateCheckTask.class;
        }

        /**
         * Returns at once when getParent gives null. The running flag is cleared before the paused
         * check, so a result that arrives while paused is dropped but Next works again. The check
         * fragment is only added while the activity's active field is true.
         */
        protected void onDuplicateChecked(Account duplicate) {
            AccountSetupPassword activity = (AccountSetupPassword) getParent();
            if (activity == null) {
                return;
            }
            activity.duplicateCheckRunning = false;
            if (activity.paused) {
                return;
            }

            if (duplicate != null) {
                DuplicateAccountDialogFragment.newInstance(duplicate.displayName)
                        .show(activity.getSupportFragmentManager(), "DuplicateAccountDialogFragment");
            } else {
                if (activity.active) {
                    AccountCheckSettingsFragment checkerFragment =
                            AccountCheckSettingsFragment.newInstance(
                                    3,
                                    (Fragment) null);
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.add(checkerFragment, "AccountCheckSettingsFragment");
                    transaction.addToBackStack("back");
                    transaction.commit();
                }
            }
        }

        @Override
        protected Account doInBackground(Void... os) {
            return checkDuplicate(os);
        }

        @Override
        protected void onPostExecute(Account o) {
            onDuplicateChecked(o);
        }
    }

}
