/*
 * Edits one server host auth of the setup account: the send record here, or whatever record a
 * subclass returns from getHostAuth. onStart copies the record into the fields once. The text
 * watcher and the two checkboxes re-run validateForm, which passes its result to setFormValid.
 * saveSettings writes the fields back into the record and starts a settings check; saveAccount
 * stores the record and backs up the accounts. mProtocol, set in onCreateView, decides the default
 * port.
 */
package com.velnenor.email.activity.setup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.R;
import com.velnenor.email.provider.AccountBackupRestore;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.utility.Utility;

/**
 * Outgoing (SMTP) server settings of the setup account: server, port, SSL and sign-in.
 */
public class AccountSetupOutgoingFragment extends AccountServerBaseFragment {
    private EditText mServerField;
    private EditText mPortField;
    private CheckBox mSslCheckBox;
    private CheckBox mRequireLoginCheckBox;
    private EditText mUsernameField;
    private EditText mPasswordField;
    /**
     * Stays false until onStart has filled the fields. Until then validateForm reports invalid,
     * and afterwards later starts do not reload the record over the user's edits.
     */
    private boolean mLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(R.layout.account_setup_outgoing_fragment, inflater, container);
        // An IMAP or POP3 account sends through SMTP (the password step leaves a placeholder)
        mProtocol = Protocol.getSmtpProtocol(getActivity());
        mServerField = (EditText) view.findViewById(R.id.account_server);
        mPortField = (EditText) view.findViewById(R.id.account_port);
        mSslCheckBox = (CheckBox) view.findViewById(R.id.account_ssl);
        mRequireLoginCheckBox = (CheckBox) view.findViewById(R.id.account_require_login);
        mUsernameField = (EditText) view.findViewById(R.id.account_username);
        mPasswordField = (EditText) view.findViewById(R.id.account_password);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validateForm();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        mServerField.addTextChangedListener(watcher);
        mPortField.addTextChangedListener(watcher);
        mUsernameField.addTextChangedListener(watcher);
        // Toggling SSL replaces whatever port was typed with the protocol's default for the new
        // SSL state. The text watcher then validates the new port.
        mSslCheckBox.setOnCheckedChangeListener((button, checked) -> mPortField.setText(
                String.valueOf(AccountSettingsUtils.getDefaultPort(mContext, checked, mProtocol))));
        mRequireLoginCheckBox.setOnCheckedChangeListener((button, checked) -> {
            mUsernameField.setEnabled(checked);
            mPasswordField.setEnabled(checked);
            validateForm();
        });
        mServerField.setOnEditorActionListener(mEditorActionListener);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Account account = SetupData.getAccount();
        // Only the first onStart with an account loads the record. With no account in SetupData
        // the fields stay empty and the form stays invalid.
        if (!mLoaded && account != null) {
            HostAuth send = getHostAuth(account);
            mHostAuth = send;
            mServerField.setText(send.mAddress);
            // Bit 1 of the flags is read as SSL, which matches saveSettings passing 1 for a
            // checked SSL box.
            mSslCheckBox.setChecked((send.mFlags & 1) != 0);
            // A stored port of zero or less counts as unset and is replaced by the default port
            // for the SSL state just set and mProtocol.
            mPortField.setText(String.valueOf(send.mPort > 0 ? send.mPort
                    : AccountSettingsUtils.getDefaultPort(mContext, mSslCheckBox.isChecked(),
                            mProtocol)));
            mRequireLoginCheckBox.setChecked((send.mFlags & 4) != 0);
            mUsernameField.setText(send.mLogin);
            mPasswordField.setText(send.mPassword);
            mLoaded = true;
        }
        validateForm();
        updateTitle();
    }

    private boolean validateForm() {
        // The port needs the length check because isDigitsOnly is true for empty text. With the
        // sign-in switch visible and off, any username passes. With the switch on or hidden (the
        // incoming form), a blank or spaces-only username makes the form invalid.
        boolean valid = mLoaded && Utility.isServerNameValid(mServerField)
                && TextUtils.isDigitsOnly(mPortField.getText())
                && mPortField.getText().length() > 0
                && (!mRequireLoginCheckBox.isChecked() && mRequireLoginCheckBox.getVisibility() == View.VISIBLE
                        || !TextUtils.isEmpty(mUsernameField.getText().toString().trim()));
        setFormValid(valid);
        return valid;
    }

    @Override
    protected void updateTitle() {
        getActivity().setTitle(R.string.account_settings_outgoing_label);
    }

    @Override
    public void saveSettings() {
        Account account = SetupData.getAccount();
        HostAuth send = getHostAuth(account);
        String server = mServerField.getText().toString().trim();
        // The port is parsed as an int. Digits-only text too long for an int, such as 99999999999,
        // throws NumberFormatException here.
        send.setConnection(mProtocol, server, Integer.parseInt(mPortField.getText().toString()),
                mSslCheckBox.isChecked() ? 1 : 0);
        String user = mUsernameField.getText().toString().trim();
        // A hidden switch counts as checked, so the incoming form always stores the login.
        // Otherwise an unchecked switch clears both login and password.
        if (mRequireLoginCheckBox.isChecked()
                || mRequireLoginCheckBox.getVisibility() != View.VISIBLE) {
            send.setLogin(user, mPasswordField.getText().toString());
        } else {
            send.setLogin(null, null);
        }
        // The last argument is 1 when the record being edited is the same object as
        // account.hostAuthRecv, and 2 otherwise.
        startSettingsCheck(account.id, server, user, send == account.hostAuthRecv ? 1 : 2);
    }

    @Override
    public void saveAccount() {
        HostAuth send = getHostAuth(SetupData.getAccount());
        // Writes every column of the record, not only the edited ones, and then backs up the
        // accounts.
        send.update(mContext, send.toContentValues());
        AccountBackupRestore.backup(mContext);
    }

    /** The host auth that this form edits. */
    HostAuth getHostAuth(Account account) {
        return account.getOrCreateHostAuthSend(mContext);
    }

    @Override
    public void onFinishSetup() {
    }
}
