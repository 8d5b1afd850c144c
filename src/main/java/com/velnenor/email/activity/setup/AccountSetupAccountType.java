/*
 * Lets the user pick IMAP, Exchange or POP3 and prepares the shared SetupData account for that
 * protocol before the next setup screen opens. A click builds an AccountTypeClickHandler from the
 * row's id and the policy flag, and its run shows a ProviderTaskFragment. That fragment calls
 * onProviderFound, which applies any provider found to the account and then dispatches to a
 * selection handler or a policy block dialog. onSetupStep then calls the matching setup method,
 * which fills the receive (and for Exchange, send) host auth, sets the flow step, starts the next
 * activity and finishes this one.
 */
package com.velnenor.email.activity.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.email.utils.AccountProvider;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.customization.AccountData;
import com.velnenor.email.BlockedByPolicyDialogFragment;
import com.velnenor.email.R;
import com.velnenor.email.SecurityPolicy;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.helper.ProviderTaskFragment;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.mail.log.Elog;

import java.net.URISyntaxException;

/**
 * Prompts the user to select an account type (IMAP, Exchange or POP3).
 */
public class AccountSetupAccountType extends AccountSetupActivity implements View.OnClickListener,
             EmailPermissionsContinueDialogFragment.Callback {

    /**
     * Set once setupExchangeAccount runs, so repeated step callbacks do not configure the
     * account or start Exchange setup twice.
     */
    private boolean setupStarted = false;

    private ViewGroup createProtocolItem(int titleId, int summaryId, LayoutInflater inflater, ViewGroup parent) {
        // Inflated with attachToRoot false so the caller can set the id and click listener before
        // adding the row itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.simple_list_item, parent, false);

        ((TextView)(view.findViewById(R.id.first_line_text))).setText(titleId);
        ((TextView)(view.findViewById(R.id.second_line_text))).setText(summaryId);


        return view;
    }

    /**
     * The type becomes the row's view id, which onClick later passes on as the handler's actionId;
     * an unknown type is logged and no row is added.
     */
    private void addProtocolItem(int type, LayoutInflater inflater, ViewGroup parent) {
        int titleId;
        int summaryId;
        switch (type) {
            case 1:
                titleId = R.string.account_setup_account_type_imap_action;
                summaryId = R.string.protocol_imap_help_text;
                break;
            case 2:
                titleId = R.string.account_setup_account_type_exchange_action;
                summaryId = R.string.protocol_eas_help_text;
                break;
            case 3:
                titleId = R.string.account_setup_account_type_pop_action;
                summaryId = R.string.protocol_pop_help_text;
                break;
            default:
                Elog.error(AccountSetupAccountType.class, "Wrong account type id");
                return;
        }

        ViewGroup view = createProtocolItem(titleId, summaryId, inflater, parent);
        view.setId(type);
        view.setOnClickListener(this);
        parent.addView(view);
    }

    public static void start(Activity parentActivity) {
        Intent i = new ForwardingIntent(parentActivity, AccountSetupAccountType.class);
        parentActivity.startActivity(i);
    }

    /**
     * With a non-null prefix, buildHostName returns a domain that starts with "imap", "pop3",
     * "pop" or "mail" unchanged and otherwise prepends the prefix, so prefix "p" and "example.com"
     * give "p.example.com" while "mail.example.com" stays as is; the null default prefix is never
     * used.
     */
    private String buildHostForDomain(String domain) {
        String prefix;
        // Only "gmail.com" gets the POP3 host prefix; every other domain uses the POP3 protocol
        // string as the prefix.
        if ("gmail.com".equals(domain)) {
            prefix = Protocol.getPop3HostPrefix(this);
        } else {
            prefix = Protocol.getPop3Protocol(this); // default
        }
        return AccountSettingsUtils.buildHostName(domain, prefix, null);
    }

    /**
     * Shows the list of selectable account types.
     */
    @SuppressLint("InflateParams")
    private void showProtocolList() {
        final LayoutInflater inflater = LayoutInflater.from(this);

        final ViewGroup protocolsContainer;

        // Inflated with no parent because the view becomes the whole content view, which is why
        // the lint warning is suppressed.
        View protocolSelector = inflater.inflate(R.layout.account_setup_protocol_selector, null);

        protocolsContainer = (ViewGroup) UiUtilities.findRequiredChildView(protocolSelector, R.id.protocol_type_container);

        addProtocolItem(1, inflater, protocolsContainer);
        addProtocolItem(2, inflater, protocolsContainer);
        addProtocolItem(3, inflater, protocolsContainer);

        setContentView(protocolSelector);
    }

    private void setupPop3Account() {
        Account account = SetupData.getAccount();
        HostAuth recv = account.hostAuthRecv;

        // Connection settings are only rebuilt when the account is not already POP3, so POP3
        // values entered earlier are kept.
        if (!Protocol.isPop3(this, recv.mProtocol)) {
            String protocol = Protocol.getPop3Protocol(this);
            String email = SetupData.getUserName();
            String domain = AccountSettingsUtils.getDomainPart(email);
            // Flag 1 is the SSL flag, matching the SSL port picked by getDefaultPort with useSSL
            // true.
            recv.setConnection(protocol, buildHostForDomain(domain), AccountSettingsUtils
                    .getDefaultPort(this, true, protocol), 1);
            recv.mLogin = email;

            AccountSetupBasics.applyProtocolDefaults(account, protocol, this);
        }
        recv.refresh();

        HostAuth send = account.hostAuthSend;
        send.refresh();

        SetupData.setFlowStep(3);
        AccountSetupIncoming.startIncomingSetup(this, SetupData.getSetupType(), account);
        finish();
    }

    private void setupImapAccount() {
        Account account = SetupData.getAccount();
        HostAuth recv = account.hostAuthRecv;

        // Same as the POP3 path, but the host prefix is the IMAP protocol string itself and
        // neither host auth is refreshed.
        if (!Protocol.isImap(this, recv.mProtocol)) {
            String protocol = Protocol.getImapProtocol(this);
            String email = SetupData.getUserName();
            String domain = AccountSettingsUtils.getDomainPart(email);
            recv.setConnection(protocol, AccountSettingsUtils.buildHostName(domain, protocol, null), AccountSettingsUtils
                    .getDefaultPort(this, true, protocol), 1);
            recv.mLogin =email;

            AccountSetupBasics.applyProtocolDefaults(account, protocol, this);
        }

        SetupData.setFlowStep(3);
        AccountSetupIncoming.startIncomingSetup(this, SetupData.getSetupType(), account);
        finish();
    }

    private void setupExchangeAccount() {

        // Guards against a repeated step callback configuring the account and starting Exchange
        // setup a second time.
        if (setupStarted) {
            return;
        }
        setupStarted = true;

        Account account = SetupData.getAccount();
        HostAuth recv = account.getOrCreateHostAuthRecv(this);

        if (!Protocol.isEas(this, recv.mProtocol)) {
            String protocol = Protocol.getEasProtocol(this);
            String email = SetupData.getUserName();
            String username = AccountSettingsUtils.getLocalPart(email);
            String domain = AccountSettingsUtils.getDomainPart(email);
            // Exchange uses the bare e-mail domain as host and only the local part as login, and
            // ORs in the SSL flag so other flags already set are kept.
            recv.setConnection(protocol, domain, AccountSettingsUtils
                    .getDefaultPort(this, true, protocol), recv.mFlags | 1);
            recv.mLogin = username;

            HostAuth send = account.getOrCreateHostAuthSend(this);
            // The send side gets the same host, port, login and protocol as the receive side.
            send.setConnection(protocol, domain, AccountSettingsUtils
                    .getDefaultPort(this, true, protocol), send.mFlags | 1);
            send.mLogin = username;

            AccountSetupBasics.applyProtocolDefaults(account, protocol, this);
        }

        SetupData.setFlowStep(4);
        // The sync interval and lookback below are set on the account after Exchange setup has
        // been started.
        AccountSetupExchange.startExchangeSetup(this, SetupData.getSetupType(), account);

        AccountData data = AccountProvider.getDefaultAccountData(getApplicationContext());

        int syncInterval = data.getIncomingSyncInterval();
        int[] syncIntervalList = data.getIncomingSyncIntervalOptions();
        // Incoming defaults are in seconds and come back in minutes, so 900 becomes 15, while 0
        // becomes -1 for manual; a value not in the options list is first replaced by the list's
        // first entry.
        syncInterval = AccountSettingsUtils.normalizeSyncInterval(syncInterval, syncIntervalList);
        account.setSyncInterval(syncInterval);

        account.setSyncLookback(1);
        finish();
    }

    /**
     * True only for setup type 1, which skips the protocol list and ends this activity from either
     * permission callback.
     */
    private boolean showPhonePermissionDialog() {
       return  SetupData.getSetupType() == 1;
    }

    @Override
    public void onDenied() {
        if (showPhonePermissionDialog()) {
            finish();
        }
    }

    @Override
    public void onAccepted() {
        if (showPhonePermissionDialog()) {
            finish();
        }
    }

    @Override
    protected void onSetupStep(int setupStep) {
        // Steps 1, 2 and 3 map to IMAP, Exchange and POP3; any other step is ignored.
        switch (setupStep) {
            case 1:
                setupImapAccount();
                break;
            case 2:
                setupExchangeAccount();
                break;
            case 3:
                setupPop3Account();
                break;
        }
    }

    /**
     * Class that handles the selection in {@link AccountSetupAccountType}.
     */
    private class AccountTypeClickHandler implements ProviderTaskFragment.TaskFragmentCallback, Runnable {
        /**
         * The id of the clicked row, chosen by the type passed to addProtocolItem.
         */
        private int actionId;
        /**
         * Holds SecurityPolicy.isEmailPolicyDisabled at click time; when true, action ids 1 and 3
         * show the blocked dialog instead of proceeding.
         */
        private boolean requiresPolicy;

        /**
         * The constructor.
         *
         * @param actionId The action id.
         * @param requiresPolicy True if the option requires policy support.
         */
        public AccountTypeClickHandler(int actionId, boolean requiresPolicy) {
            this.actionId = actionId;
            this.requiresPolicy = requiresPolicy;
        }

        @Override
        public void onProviderFound(AccountSettingsUtils.Provider provider) {
            // A null provider skips applying settings but still dispatches, so setup continues
            // with whatever the account already holds.
            if (provider != null) {
                final HostAuth setupAccount = SetupData.getAccount().getOrCreateHostAuthRecv(AccountSetupAccountType.this);
                try {
                    // Passing true makes the provider's incoming and outgoing usernames the
                    // logins, reusing the password already stored on the receive host auth.
                    AccountSettingsUtils.applyProviderToAccount(AccountSetupAccountType.this, provider,
                            SetupData.getAccount(), SetupData.getUserName(), setupAccount.mPassword, true);
                } catch (URISyntaxException e) {
                    // A malformed provider URI is only logged; the dispatch below still runs.
                    Elog.errorWithThrowable(AccountSetupAccountType.class,
                            "setProviderDataToSetupAccount failed", e);
                }
            }

            onProviderFound();
        }

        /**
         * The callback when the provider lookup is finished
         */
        private void onProviderFound() {
            // Action id 2 always proceeds, ids 1 and 3 fall through to the blocked dialog when
            // requiresPolicy is set, and unknown ids do nothing.
            switch (actionId) {
                case 1:
                    if (!requiresPolicy) {
                        onImapSelected();
                        return;
                    }
                    break;

                case 2:
                    onPop3Selected();
                    return;

                case 3:
                    if (!requiresPolicy) {
                        onExchangeSelected();
                        return;
                    }
                    break;

                default:
                    return;
            }

            // showIfNotShown keeps repeated clicks from stacking several copies of the dialog.
            BlockedByPolicyDialogFragment.showIfNotShown(getSupportFragmentManager(), 0);
        }

        @Override
        public void run() {
            // The provider lookup runs inside the task fragment, and its result arrives through
            // onProviderFound on this handler.
            ProviderTaskFragment.newInstance(this).showTaskDialog(getSupportFragmentManager());
        }
    }

    @Override
    public void onFirstButtonClicked() {
    }

    @Override
    public void onSecondButtonClicked() {
    }

    @Override
    public void onClick(final View v) {
        // A new handler is made per click, so the policy check reflects the state at the moment of
        // the click.
        AccountTypeClickHandler handler = new AccountTypeClickHandler(
                v.getId(), SecurityPolicy.getInstance(this).isEmailPolicyDisabled(this));
        handler.run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For setup type 1 the list is never shown and POP3 is selected directly.
        if (showPhonePermissionDialog()) {
            onPop3Selected();
        } else {
            showProtocolList();
        }
    }
}
