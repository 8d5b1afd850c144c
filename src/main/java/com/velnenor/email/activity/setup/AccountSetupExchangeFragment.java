/*
 * Drives a setup form for an "eas" account's server settings, reading from and writing to the
 * shared account held by SetupData. onCreate restores state and picks the protocol, onCreateView
 * binds the fields and makes every edit re-run validateForm, and onStart calls loadAccount to fill
 * the form from the account's incoming HostAuth. mLoaded guards that fill, so later loads only
 * revalidate unless reloadAccount clears it. saveSettings writes one login and connection into
 * both incoming and outgoing HostAuth, then starts a settings check. A client-certificate request,
 * from error code 3 or from the selector, opens a picker activity whose result sets the selector's
 * alias.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.provider.AccountBackupRestore;
import com.velnenor.email.view.CertificateSelector;
import com.velnenor.emailcommon.EmailAddressValidator;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.utility.CertificateRequestor;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Fragment for Account Exchange settings account setup_fragment screen.
 */
public class AccountSetupExchangeFragment extends AccountServerBaseFragment
        implements CompoundButton.OnCheckedChangeListener, CertificateSelector.HostCallback {

    /**
     * Checks the trimmed email text in validateForm.
     */
    private final EmailAddressValidator mEmailValidator = new EmailAddressValidator();
    /**
     * True only when the fragment was created without saved state; onStart clears it after its
     * one-time setup-mode-10 handling.
     */
    private boolean mFirstRun = false;

    private EditText mEmailField;
    private EditText mUsernameField;
    private EditText mServerField;
    private EditText mPortField;
    private CheckBox mSslCheckBox;
    private CheckBox mTrustCertificatesCheckBox;
    private CertificateSelector mCertificateSelector;
    private ImageView mHelpButton;
    private AuthenticationView mAuthenticationView;

    /**
     * Username with its leading backslash removed, set by saveSettings and passed to
     * startSettingsCheck; it survives recreation through the saved-state bundle.
     */
    private String mCredential;
    /**
     * True between onStart and onStop; setCallback reloads the account only while this is set.
     */
    private boolean mStarted;

    /**
     * Set once loadAccount has filled the fields; while true, loadAccount only revalidates, so
     * user edits are not overwritten. It is restored from saved state, and reloadAccount clears it
     * to force a refill.
     */
    boolean mLoaded;

    /**
     * Wraps a literal IPv6 address in brackets; any other host is returned unchanged.
     */
    private String bracketIpv6Host(String host) {
        try {
            // Only hosts with a colon and no opening bracket are parsed, so a plain host name is
            // returned without a lookup; for example "::1" parses as an Inet6Address and becomes
            // "[::1]".
            if (host.contains(":") && !host.startsWith("[")) {
                // try to determine if this is IPv6 address
                InetAddress addr = InetAddress.getByName(host);
                if (addr instanceof Inet6Address) {
                    StringBuilder urlBuilder = new StringBuilder(host);
                    urlBuilder.insert(0, "[");
                    urlBuilder.insert(urlBuilder.length(), "]");
                    return urlBuilder.toString();
                }
            }
        } catch (UnknownHostException e) {
            // Fall back to the original string.
            e.printStackTrace();
        }
        return host;
    }

    /**
     * Disables the children of the given container; the authentication view stays
     * enabled only for a new account.
     */
    private void refreshEnabledState(ViewGroup container) {
        // Used in setup mode 10: every child of the form is disabled first, then the
        // authentication view is re-enabled only when SetupData says the account is new.
        UiUtilities.setChildrenEnabled(container, false);
        boolean newAccount;
        newAccount = SetupData.getState().isNewAccount();
        mAuthenticationView.setEnabled(newAccount);
    }

    private boolean isFieldFilled(EditText textField) {
        return !TextUtils.isEmpty(textField.getText()) && !textField.getText().toString().equals("\\");
    }

    /**
     * Clearing mLoaded first makes loadAccount copy the account into the fields again instead of
     * only revalidating.
     */
    private boolean reloadAccount(Account account) {
        mLoaded = false;
        return loadAccount(account);
    }

    private int computeServerPort() {
        final boolean ssl = mSslCheckBox.isChecked();
        // The default depends on the SSL box and mProtocol, so the SSL state must be set before
        // this is read.
        final int port = AccountSettingsUtils.getDefaultPort(mContext, ssl, mProtocol);
        return port;
    }

    private void updatePortField() {
        int port = computeServerPort();
        mPortField.setText(Integer.toString(port));
    }

    @Override
    public void handleSetupError(int errorCode) {
        // 3: the server requires a client certificate
        if (errorCode == 3) {
            // Turning SSL on fires onCheckedChanged if the box changes, which shows the
            // certificate selector before the picker is opened.
            mSslCheckBox.setChecked(true);
            onCertificateRequested();
        } else {
            // Every other error code is left to the base class.
            super.handleSetupError(errorCode);
            return;
        }
    }

    /**
     * The host activity must be an AccountSetupExchange, or this cast fails.
     */
    @Override
    public void forwardHostAuth(int flags, HostAuth hostAuth) {
        ((AccountSetupExchange) getActivity()).onServerCheck(flags, hostAuth);
    }

    @Override
    public void setCallback(Callback callback) {
        super.setCallback(callback);
        // Before onStart the account is not loaded here, because onStart loads it itself.
        if (mStarted) {
            loadAccount(SetupData.getAccount());
        }
    }

    /**
     * Populate the view with content from the account, then validate the form.
     * @return false if the account has no incoming host auth or the form is not valid
     */
    boolean loadAccount(Account account) {
        if (mLoaded) {
            // Once loaded, the fields keep what the user typed and only the form state is
            // refreshed.
            return validateForm();
        }
        HostAuth hostAuth = account.hostAuthRecv;
        if (hostAuth == null) {
            // Returns without touching the fields or mLoaded, so a later call can try again.
            return false;
        }

        // Email address
        String email = account.emailAddress;
        if (email != null) {
            mEmailField.setText(email);
        }

        // User name
        String userName = hostAuth.mLogin;
        if (userName != null) {
            if (userName.indexOf('\\') < 0) {
                userName = "\\" + userName;
            }
            mUsernameField.setText(userName);
        }

        if (hostAuth.mPassword != null) {
            mAuthenticationView.setAuthenticationInfo(hostAuth);
        }

        // Server
        String protocol = hostAuth.mProtocol;
        // A null or non-"eas" protocol throws an Error, which is not caught here and propagates to
        // the caller.
        if (protocol == null || !protocol.startsWith("eas")) {
            throw new Error("Unknown account type: " + protocol);
        }

        if (hostAuth.mAddress != null) {
            mServerField.setText(hostAuth.mAddress);
        }

        // Flag bits: 1 = SSL, 8 = trust all certificates
        boolean sslChecked = ((hostAuth.mFlags & 1) != 0);
        boolean trustChecked = ((hostAuth.mFlags & 8) != 0);
        // The SSL box must be set before the port default below is computed, because
        // computeServerPort reads it.
        mSslCheckBox.setChecked(sslChecked);
        mTrustCertificatesCheckBox.setChecked(trustChecked);

        if (hostAuth.mClientCertAlias != null) {
            mCertificateSelector.setCertificate(hostAuth.mClientCertAlias);
        }

        // Called directly as well, because the checkbox listener fires only when the checked state
        // actually changes.
        setSecurityOptionsVisible(sslChecked);

        // Port
        if (hostAuth.mPort != -1) {
            mPortField.setText(Integer.toString(hostAuth.mPort));
        } else {
            updatePortField();
        }

        // The host auth is kept and the form marked loaded only after every field is filled.
        mHostAuth = hostAuth;
        mLoaded = true;

        return validateForm();
    }

    public boolean applyHostAuth(HostAuth hostAuth) {
        final Account account = SetupData.getAccount();
        // The same HostAuth object becomes both the send and receive settings before the form is
        // refilled from it.
        account.hostAuthSend = hostAuth;
        account.hostAuthRecv = hostAuth;
        return reloadAccount(account);
    }

    /**
     * Make security related fields visible or hidden.
     */
    public void setSecurityOptionsVisible(boolean visible) {
        // GONE also removes the two views from layout rather than only hiding them.
        int visibility = visible ? View.VISIBLE : View.GONE;
        mTrustCertificatesCheckBox.setVisibility(visibility);
        mCertificateSelector.setVisibility(visibility);
    }

    @Override
    protected void updateTitle() {
        getActivity().setTitle(getString(R.string.account_settings_incoming_label));
    }

    @Override
    public void saveAccount() {
        final Account account = SetupData.getAccount();
        // Store both host auths, then refresh the account backup
        account.hostAuthRecv.update(mContext, account.hostAuthRecv.toContentValues());
        account.hostAuthSend.update(mContext, account.hostAuthSend.toContentValues());
        AccountBackupRestore.backup(mContext);
    }

    @Override
    public void onFinishSetup() {

    }

    @Override
    public void saveSettings() {
        final Account account = SetupData.getAccount();

        // Trim the username and drop its leading backslash.
        String userPrefix = mUsernameField.getText().toString().trim();
        if (userPrefix.startsWith("\\")) {
            userPrefix = userPrefix.substring(1);
        }
        // Kept for startSettingsCheck and for saved state.
        mCredential = userPrefix;

        final String password = mAuthenticationView.getPassword();

        // Account
        String email = mEmailField.getText().toString().trim();
        // Objects.equals also handles a null stored address; the display name is reset to the
        // email only when the address changes.
        if (!Objects.equals(email, account.emailAddress)) {
            account.setEmailAddress(email);
            account.setDisplayName(email);
        }
        // SetupData keeps the email even when it is unchanged.
        SetupData.setEmail(email);

        // Incoming
        int flags = mSslCheckBox.isChecked() ? 1 : 0;
        if (mTrustCertificatesCheckBox.isChecked()) {
            flags |= 8;
        }
        String cert = mCertificateSelector.getCertificate();
        // A literal IPv6 address is bracketed before it is stored and checked.
        String address = bracketIpv6Host(mServerField.getText().toString().trim());
        String serverPortText = mPortField.getText().toString().trim();
        int serverPort;
        try {
            // An empty or non-numeric port falls back to 443 with SSL or 80 without; for example
            // "" with SSL on gives 443.
            serverPort = Integer.parseInt(serverPortText);
        } catch (NumberFormatException e) {
            serverPort = mSslCheckBox.isChecked() ? 443 : 80;
            Elog.warn(AccountSetupExchangeFragment.class, "Non-integer server port; using '"
                    + serverPort + "'");
        }
        // Incoming and outgoing get identical login and connection values, and any stored server
        // certificate is dropped from each.
        HostAuth hostAuth = account.getIncomingHostAuth(mContext);
        hostAuth.setLogin(userPrefix, password);
        hostAuth.setConnection(mProtocol, address, serverPort, flags, cert);
        hostAuth.mServerCert = null;

        // Outgoing
        hostAuth = account.getOutgoingHostAuth(mContext);
        hostAuth.setLogin(userPrefix, password);
        hostAuth.setConnection(mProtocol, address, serverPort, flags, cert);
        hostAuth.mServerCert = null;

        // Begins the server check with the address and the stripped username.
        startSettingsCheck(account.id, address, mCredential, 1);
    }

    @VisibleForTesting
    boolean validateForm() {
        // Before the first load the form is always reported invalid, even though text watchers
        // already fire.
        if (!mLoaded) {
            return false;
        }
        boolean settingsOkStatus = false;
        String email = mEmailField.getText().toString().trim();
        // All four checks must pass: a valid email, a username other than empty or a lone
        // backslash, credentials in the authentication view, and a valid server name. The port
        // field is not checked here.
        if (mEmailValidator.isValid(email)
                && isFieldFilled(mUsernameField)
                && mAuthenticationView.hasCredentials()
                && Utility.isServerNameValid(mServerField)) {
            settingsOkStatus = true;
        }
        // Reports the result to the base class as well as returning it.
        setFormValid(settingsOkStatus);
        return settingsOkStatus;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onActivityCreated");
        }
        UiUtilities.resetParentPadding(getView());
        super.onActivityCreated(savedInstanceState);
        // Lets the selector call back into onCertificateRequested.
        mCertificateSelector.setHostActivity(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 0 matches the call in onCertificateRequested; cancelled or other results
        // are ignored, and a missing alias leaves the selector unchanged.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            final String certalias = data.getStringExtra("CertificateRequestor.alias");
            if (certalias != null) {
                mCertificateSelector.setCertificate(certalias);
            }
        }
    }

    @Override
    public void onCertificateRequested() {
        final Intent i = new Intent(getString(R.string.intent_exchange_cert_action));
        i.setData(Uri.parse("eas://com.velnenor.emailcommon/certrequest"));
        // setData replaces any earlier data, so the intent carries
        // CertificateRequestor.REQUEST_URI.
        i.setData(CertificateRequestor.REQUEST_URI);
        startActivityForResult(i, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        final int id = buttonView.getId();
        switch (id) {
            // Only the SSL box registers this listener, so other checkboxes are ignored here.
            case R.id.account_ssl:
                setSecurityOptionsVisible(isChecked);
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.help_button:
                IncomingServerHelpDialog.showDialog(getFragmentManager(), R.string.account_setup_exchange_server_info_txt);
                break;
            // Clicks on other views are passed to the base class.
            default:
                super.onClick(view);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onCreate");
        }
        super.onCreate(savedInstanceState);

        // No saved state means a fresh start, which onStart uses for its one-time work.
        mFirstRun = (savedInstanceState == null);
        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState; mLoaded defaults to false.
            mCredential = savedInstanceState.getString("AccountSetupExchangeFragment.credential");
            mLoaded = savedInstanceState.getBoolean("AccountSetupExchangeFragment.loaded", false);
        }
        // The protocol feeds the default port and the connection written in saveSettings.
        mProtocol = Protocol.getEasProtocol(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onCreateView");
        }
        View view = inflateLayout(R.layout.account_setup_exchange_fragment, inflater, container);

        final LinearLayout parentLayout = (LinearLayout) UiUtilities.findRequiredChildView(view, R.id.incoming_settings_parent_layout);

        mEmailField = (EditText) UiUtilities.findRequiredChildView(view, R.id.account_user_email);
        mUsernameField = (EditText) UiUtilities.findRequiredChildView(view, R.id.account_username);
        mServerField = (EditText) UiUtilities.findRequiredChildView(view, R.id.account_server);
        mPortField = (EditText) UiUtilities.findRequiredChildView(view, R.id.account_port);
        mSslCheckBox = (CheckBox) UiUtilities.findRequiredChildView(view, R.id.account_ssl);
        mSslCheckBox.setOnCheckedChangeListener(this);
        mTrustCertificatesCheckBox =
                (CheckBox) UiUtilities.findRequiredChildView(view, R.id.account_trust_certificates);
        mCertificateSelector = (CertificateSelector) UiUtilities.findRequiredChildView(view, R.id.client_certificate_selector);
        mHelpButton = (ImageView) UiUtilities.findRequiredChildView(view, R.id.help_button);
        mAuthenticationView = (AuthenticationView) UiUtilities.findRequiredChildView(view, R.id.authentication_view);



        // One watcher is shared by every text field and the password, so any edit re-runs
        // validateForm.
        final TextWatcher validationTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                validateForm();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        };

        // mCredentialsLocked comes from the base class and also makes the email and username
        // fields read-only below.
        mAuthenticationView.enableShowPasswordToggle(mCredentialsLocked);

        if (mCredentialsLocked) {
            setUneditable(mEmailField, getString(R.string.account_setup_email_uneditable_error));
            setUneditable(mUsernameField, getString(R.string.account_setup_username_uneditable_error));
        }

        mEmailField.addTextChangedListener(validationTextWatcher);
        mUsernameField.addTextChangedListener(validationTextWatcher);
        mServerField.addTextChangedListener(validationTextWatcher);
        mPortField.addTextChangedListener(validationTextWatcher);
        mAuthenticationView.addPasswordWatcher(validationTextWatcher);

        mHelpButton.setOnClickListener(this);
        // The server field uses the base class's editor-action handling.
        mServerField.setOnEditorActionListener(mEditorActionListener);

        // In setup mode 10 the whole form is disabled through refreshEnabledState.
        if (SetupData.getSetupMode() == 10) {
            refreshEnabledState(parentLayout);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onPause");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onResume");
        }
        super.onResume();
        // The title is set only in single-pane layout.
        if (!UiUtilities.isTwoPaneEnabled(mContext)) {
            updateTitle();
        }

        // Revalidates in case the fields changed while paused.
        validateForm();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onSaveInstanceState");
        }
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate under the same keys.
        outState.putString("AccountSetupExchangeFragment.credential", mCredential);
        outState.putBoolean("AccountSetupExchangeFragment.loaded", mLoaded);
    }

    @Override
    public void onStart() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onStart");
        }
        super.onStart();

        // Set before loading so that setCallback calls made while started reload the account.
        mStarted = true;

        // Only set default values if we've never been here before
        final Account account = SetupData.getAccount();
        // After the first fill this only revalidates, because mLoaded stays set.
        loadAccount(account);

        // Runs once per fresh creation in setup mode 10: it cancels the system notification and
        // hands an account that is not new to the activity's handleExistingAccount.
        if (mFirstRun && SetupData.getSetupMode() == 10) {
            mFirstRun = false;
            NotificationController.cancelSystemNotification(getContext());
            if (!SetupData.getState().isNewAccount()) {
                ((AccountSetupExchange) getActivity()).handleExistingAccount();
            }
        }
    }

    @Override
    public void onStop() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.debug(AccountSetupExchangeFragment.class, "onStop");
        }
        super.onStop();
        // Cleared so that setCallback stops loading the account until the next onStart.
        mStarted = false;
    }
}
