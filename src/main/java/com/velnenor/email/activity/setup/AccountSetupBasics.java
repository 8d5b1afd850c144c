/*
 * First account setup step: it collects and validates the email address, then stores it in
 * SetupData, starts a provider lookup and opens the password step. Static starters set the flow
 * mode and the shared static returnAfterSetup flag before launching, and most of them do so only
 * while no setup step is current, so a flow in progress is not reset. On create the activity shows
 * either the Esso screen, which displays the pending Esso name and offers to add an account
 * through AccountManager, or the email screen. Depending on intent extras and the flow mode, the
 * email screen may finish at once instead of showing the form. A test-only action can build an
 * account directly from URI extras.
 */
package com.velnenor.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.email.receiver.EssoAccountUpdateReceiver;
import com.sonyericsson.email.ui.BrandedAccountsList;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.Controller;
import com.velnenor.email.Email;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.Welcome;
import com.velnenor.email.activity.helper.ProviderHelper;
import com.velnenor.email.provider.AccountReconciler;
import com.velnenor.email.service.MailService;
import com.velnenor.email.view.EmailDomainSpinnerView;
import com.velnenor.emailcommon.EmailAddressValidator;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.mail.log.Elog;

import java.net.URISyntaxException;

/**
 * Prompts the user for the email address.
 */
public class AccountSetupBasics extends AccountSetupActivity implements TextWatcher, View.OnClickListener {
    private final EmailAddressValidator emailValidator = new EmailAddressValidator();

    private ViewGroup settingsContainer;
    private TextView accountInfoView;
    private TextView instructionsView;
    /**
     * True while the Esso screen is shown; it changes what both buttons do.
     */
    private boolean essoMode;

    private EmailDomainSpinnerView emailField;

    /**
     * Whether forcing account creation is allowed outside of a test harness.
     */
    private static final Boolean forceCreateAllowed = false;

    /**
     * Identifies the return strategy after creating an account.
     */
    private static boolean returnAfterSetup = false;

    /**
     * Set when returnAfterSetup is on; showEmailScreen then exits at once instead of showing the
     * form.
     */
    private static final String EXTRA_RETURN = "com.velnenor.email.AccountSetupBasics.return";

    /**
     * Holds the new account id; showEmailScreen checks mail for it when the value is 0 or more.
     */
    private static final String EXTRA_MESSAGELIST = "com.velnenor.email.AccountSetupBasics.messageList";

    private static final String EXTRA_IS_PRECONFIGURED_ACCOUNT = "com.velnenor.email.AccountSetupBasics.isPreconfiguredAccount";

    /**
     * @param isManualSetup selects the flow mode used for the account
     */
    public static void startWithAccount(Activity fromActivity, Account account, boolean isManualSetup) {
        Intent intent = new Intent(fromActivity, AccountSetupBasics.class);
        // Without an account, the flow restarts as a plain setup with no return.
        if (account == null) {
            startSetup(fromActivity, false);
            return;
        }

        // Flow mode 9 keeps the current SetupData and only marks the intent to return to compose;
        // any other mode is replaced by 5 for manual setup or 6 otherwise, each with the given
        // account.
        if (SetupData.getFlowMode() != 9) {
            int flowMode;
            if (isManualSetup) {
                flowMode = 5;
            } else {
                flowMode = 6;
            }
            SetupData.init(flowMode, account);
        } else {
            intent.putExtra("return_to_message_compose", true);
        }

       if (returnAfterSetup) {
          intent.putExtra(EXTRA_RETURN, true);
          intent.putExtra(EXTRA_MESSAGELIST, account.id);
        }
        // CLEAR_TOP removes any steps above an existing instance of this activity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fromActivity.startActivity(intent);
    }

    public static void startWithAccountId(Activity fromActivity, boolean validate, long accountId) {
        Intent intent = new ForwardingIntent(fromActivity, AccountSetupBasics.class);
        // -1 means no account, so validation checks mail only for a real id.
        if (validate && accountId != -1L) {
            Context context = fromActivity.getApplicationContext();
            Controller.getInstance(context).checkMail(context, accountId, false);
        }
        // Flow mode 5 makes showEmailScreen return RESULT_OK at once and open Welcome when
        // accounts exist.
        SetupData.init(5);
        if (returnAfterSetup) {
          intent.putExtra(EXTRA_RETURN, true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fromActivity.startActivity(intent);
        MailService.reschedule(fromActivity);
    }

    /**
     * Allow other activities to get an intent that starts this one in "manual setup" mode.
     */
    public static Intent manualSetupIntent(Context context, boolean forReturn) {
        // Only a fresh flow resets SetupData and the return flag; while a step is current, the
        // intent just brings up this activity with the existing state.
        if (SetupData.getCurrentActivity() == null) {
            SetupData.init(0);
            returnAfterSetup = forReturn;
        }
        Intent i = new Intent(context, AccountSetupBasics.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Allow other activities to start this one in "manual setup" mode.
     */
    public static void startSetup(Activity parent, boolean forReturn) {
        if (SetupData.getCurrentActivity() == null) {
            SetupData.init(0);
            returnAfterSetup = forReturn;
        }
        Intent i = new Intent(parent, AccountSetupBasics.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        parent.startActivity(i);
    }

    /**
     * Call this to take the user directly to the account setup flow with preconfigured settings
     * for an account.
     */
    public static void startPreconfigured(Activity parent, String givenUserName, String protocol,
                                          boolean returnFlow, boolean isPreconfiguredAccount) {

        Intent i = new Intent(parent, AccountSetupBasics.class);

        // The username and protocol are seeded only for a fresh flow; showEmailScreen prefills the
        // field from the username and then clears it.
        if (SetupData.getCurrentActivity() == null) {
                SetupData.init(8);
                SetupData.setUsername(givenUserName);
                SetupData.setProtocol(protocol);
            returnAfterSetup = returnFlow;
            // The preconfigured extra is added only here, so a flow already in progress is never
            // marked preconfigured.
            i.putExtra(EXTRA_IS_PRECONFIGURED_ACCOUNT, isPreconfiguredAccount);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        parent.startActivity(i);
    }

    /**
     * Call this to take the user directly to the account setup flow for
     * Exchange EAS accounts.
     */
    public static Intent exchangeSetupIntent(Context parent, boolean forReturn) {
        if (SetupData.getCurrentActivity() == null) {
            SetupData.init(1);
            returnAfterSetup = forReturn;
        }
        Intent i = new Intent(parent, AccountSetupBasics.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static Intent newAccountIntent(Context parent) {
        if (SetupData.getCurrentActivity() == null) {
            SetupData.init(2);

            returnAfterSetup = false;
        }
        Intent i = new Intent(parent, AccountSetupBasics.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Creates an intent to create a new account.
     *
     * @param parent the parent context.
     * @param protocol the protocol. It is ignored.
     */
    public static Intent newAccountIntentForProtocol(Context parent, String protocol) {
        // Same as newAccountIntent, except that returnAfterSetup becomes true; the protocol
        // argument is not read.
        Intent i = new Intent(parent, AccountSetupBasics.class);
        if (SetupData.getCurrentActivity() == null) {
            SetupData.init(2);
            returnAfterSetup = true;
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Starts adding an account of type "com.velnenor.sso".
     */
    public static void addSsoAccount(Activity parent) {
        AccountManager am = AccountManager.get(parent);
        // AccountManager hands the rest of the setup to the authenticator for this type; no
        // callback or handler is passed, so no result comes back here.
        am.addAccount("com.velnenor.sso", null, null, null, parent, null, null);
    }

    /**
     * Applies the sync defaults of the given protocol to the account.
     * @param account the account to write to
     * @param uriString the protocol of the account
     * @param context context
     * */
    static void applyProtocolDefaults(Account account, String uriString, Context context) {
        int initialMessageCount;
        // Exchange gets sync interval 2, flag bit 0x800 and 30 initial messages; IMAP gets
        // interval 2 and 3 messages; anything else keeps its interval and reads its count from
        // resources.
        boolean isBrandedExchange = Protocol.isEas(context, uriString);
        if (isBrandedExchange) {
            account.setSyncInterval(2);
            account.flags |= 0x800;
            initialMessageCount = 30;
        } else if (Protocol.isImap(context, uriString)) {
            account.setSyncInterval(2);
            initialMessageCount = 3;
        } else {
            initialMessageCount = context.getResources().getInteger(R.integer.pop3_initial_message_count);
        }
        account.setInitialMessageCount(initialMessageCount);
    }

    private void initAccount(String givenUserName, String emailAddress) {
        // Works on the shared SetupData account, so its receive host auth must already exist,
        // because its protocol is read below.
        Account setupAccount = SetupData.getAccount();
        setupAccount.setSenderName(givenUserName);
        setupAccount.setDisplayName(emailAddress);
        setupAccount.setEmailAddress(emailAddress);
        applyProtocolDefaults(setupAccount, setupAccount.hostAuthRecv.mProtocol, this);

    }

    private void createAccountFromExtras(String emailAddress, String userName, String incomingUri, String outgoingUri) {
        Account setupAccount = SetupData.getAccount();
        try {
            HostAuth inHostAuth = setupAccount.getOrCreateHostAuthRecv(this);
            // Both URIs are parsed with ":-1" appended; if either fails to parse, initAccount is
            // skipped and only a toast is shown.
            inHostAuth.setFromUri(incomingUri + ":-1");
            HostAuth outHostAuth = setupAccount.getOrCreateHostAuthSend(this);
            outHostAuth.setFromUri(outgoingUri + ":-1");
            initAccount(userName, emailAddress);
        } catch (URISyntaxException e) {
            Toast.makeText(this, R.string.account_setup_username_password_toast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.ACCENT_BACKGROUND_NO_ACTION_BAR_SETUP_FLOW;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decided once per creation; onFirstButtonClicked clears it when the user skips.
        essoMode = isEssoAccountPending();
        if (essoMode) {
            showEssoScreen();
        } else {
            showEmailScreen();
        }
    }

    @Override
    public void onFirstButtonClicked() {
        // In Esso mode the first button is skip and brings up the email screen; otherwise it
        // submits the address.
        if (essoMode) {
            essoMode = false;
            showEmailScreen();
        } else {
            UiUtilities.hideSoftKeyboard(this, getWindow());
            proceedWithEmail();
        }
    }

    @Override
    public void onSecondButtonClicked() {
        // The second button only acts on the Esso screen; on the email screen setupButtons hides
        // it.
        if (essoMode) {
            addSsoAccount(this);
            finish();
        }
    }

    private boolean isEssoAccountPending() {
        // Only flow modes 0 and 1 can offer Esso; it is pending when a name is stored and no
        // account with that name exists yet.
        switch (SetupData.getFlowMode()) {
            case 0 :
            case 1 :
                String essoUsername = EssoAccountUpdateReceiver.getEssoEasName(this);
                if (essoUsername == null) {
                    return false;
                }
                return !AccountReconciler.accountExists(this, essoUsername);
            default :
                return false;
        }
    }

    private void showEssoScreen() {
        setContentView(R.layout.account_setup_container);

        settingsContainer = (ViewGroup) findViewById(R.id.settings_fragment_container);
        LayoutInflater.from(this).inflate(R.layout.account_setup_esso, settingsContainer, true);

        accountInfoView = (TextView) UiUtilities.findRequiredActivityView(this, R.id.account_info);
        String username = EssoAccountUpdateReceiver.getEssoEasName(this);
        accountInfoView.setText(username);

        // Skip goes on the first button and continue on the second, both handled through onClick.
        super.setupButtons(R.string.account_esso_skip, R.string.account_esso_continue);
    }

    private void showEmailScreen() {
        Intent intent = getIntent();
        // A return-flow launch never shows the form: it exits the branded list, confirms and syncs
        // the new account when an id came with the intent, and finishes with RESULT_OK.
        if (intent.getBooleanExtra(EXTRA_RETURN, false)) {
            BrandedAccountsList.startExit(this);
            long messageList = intent.getLongExtra(EXTRA_MESSAGELIST, -1);
            if (messageList >= 0) {
                Toast.makeText(this,
                        getString(R.string.email_strings_account_creation_success_txt),
                        Toast.LENGTH_LONG).show();
                Controller.getInstance(getApplication()).checkMail(
                        getApplication(), messageList, false);
            }
            setResult(RESULT_OK);
            finishAndRemoveTask();
            return;
        }
        String action = intent.getAction();
        // The force-create action and the EAS flow extra rewrite the flow mode before it is read
        // below; the extra counts only when the intent has no action.
        if ("com.velnenor.email.CREATE_ACCOUNT".equals(action)) {
            SetupData.init(4);
        }

        if (action == null && intent.getBooleanExtra("com.velnenor.email.extra.eas_flow", false)) {
            SetupData.init(1);
        }

        int flowMode = SetupData.getFlowMode();

        // Flow mode 5 finishes immediately with RESULT_OK and opens Welcome only when at least one
        // account exists.
        if (flowMode == 5) {
            setResult(RESULT_OK);
            if (Email.hasAccounts(this)) {
                Intent reselectIntent = new Intent(this, Welcome.class);
                startActivity(reselectIntent);
            }
            finishAndRemoveTask();
            return;
        } else if (flowMode == 6) {
            Account account = SetupData.getAccount();
            // Flow mode 6 with a stored account whose id is 0 or more opens that account and
            // clears the current-activity marker before finishing, so the next starter can
            // reinitialize SetupData; otherwise it falls through to the form.
            if (account != null && account.id >= 0) {
                Welcome.openAccount(this, account.id);
                SetupData.setCurrentActivity((Class<? extends Activity>) null);
                finishAndRemoveTask();
                return;
            }
        } else if ((flowMode == 9)
                && Email.hasAccounts(this)
                && intent.getBooleanExtra("return_to_message_compose", false)) {
                // Flow mode 9 returns to compose through Welcome, but only when accounts exist and
                // the intent carries the return flag.
                setResult(RESULT_OK);

                // Starts Welcome activity.
                Intent returnIntent = new Intent(this, Welcome.class);
                returnIntent.putExtra("return_to_message_compose", true);
                startActivity(returnIntent);
                finishAndRemoveTask();
                return;
        }

        setContentView(R.layout.account_setup_container);
        // The side paddings are hidden and the container's start, top and end padding are zeroed,
        // keeping only the bottom, so the form spans the full width.
        UiUtilities.setViewVisibility(findViewById(R.id.account_setup_start_padding), View.GONE);
        UiUtilities.setViewVisibility(findViewById(R.id.account_setup_end_padding), View.GONE);

        ViewGroup settingsContainer = (ViewGroup) findViewById(R.id.settings_fragment_container);
        settingsContainer.setPaddingRelative(0, 0, 0, settingsContainer.getPaddingBottom());
        LayoutInflater.from(this).inflate(R.layout.account_setup_user_name, settingsContainer, true);
        instructionsView = (TextView) UiUtilities.findRequiredActivityView(this, R.id.instructions);
        emailField = (EmailDomainSpinnerView) UiUtilities.findRequiredActivityView(this, R.id.account_email_field);
        emailField.setDomainEntries(null);

        if (flowMode == 1) {
            setTitle(R.string.account_setup_basics_exchange_title);
            instructionsView.setText(R.string.accounts_welcome_exchange);
        }

        // A single next button, disabled until afterTextChanged sees a valid address.
        super.setupButtons(R.string.next_action, -1);
        setNextButtonEnabled(false);

        // The authenticator response from the launching intent is kept in SetupData, even when the
        // extra is absent.
        SetupData.setAccountAuthenticatorResponse((AccountAuthenticatorResponse) getIntent().getParcelableExtra("accountAuthenticatorResponse"));
        boolean isPreconfiguredAccount = intent.getBooleanExtra(EXTRA_IS_PRECONFIGURED_ACCOUNT, false);
        SetupData.setPreconfiguredAccount(isPreconfiguredAccount);

        String user = SetupData.getUsername();
        if (user != null) {
            // A preconfigured address is locked against editing and replaced by the result of
            // resolveDomain before it is shown.
            if (SetupData.isPreconfiguredAccount()) {
                emailField.setFocusableInTouchMode(false);
                emailField.setEnabled(false);
                user = resolveDomain(user);
            }
            emailField.setText(user);
        }

        // Clear preconfigured value to avoid preconfiguring following
        // adding account flows.
        SetupData.setUsername((String) null);

        // setText ran before the text watcher was attached, so for a prefilled preconfigured
        // address the button is enabled here explicitly.
        if (SetupData.isPreconfiguredAccount()) {
            // Allow the next button since email field is pre filled out
            // This will of course be validated later
            firstButton.setEnabled(true);
        }

        if (SetupData.getFlowMode() == 4) {
            // Force creation needs the test harness, since forceCreateAllowed is false, and all
            // four extras; either way the activity finishes and no text watcher is attached.
            if (forceCreateAllowed
                    || ActivityManager.isRunningInTestHarness()) {
                String emailAddress = intent.getStringExtra("EMAIL");
                String userName = intent.getStringExtra("USER");
                String incomingUri = intent.getStringExtra("INCOMING");
                String outgoingUri = intent.getStringExtra("OUTGOING");
                if (!TextUtils.isEmpty(emailAddress) && !TextUtils.isEmpty(userName) &&
                        !TextUtils.isEmpty(incomingUri) && !TextUtils.isEmpty(outgoingUri)) {
                    createAccountFromExtras(emailAddress, userName, incomingUri, outgoingUri);
                } else {
                    Elog.error(AccountSetupBasics.class,
                            "ERROR: Force account create requires extras EMAIL, USER, INCOMING, OUTGOING");
                }
            } else {
                Elog.error(AccountSetupBasics.class,
                        "ERROR: Force account create only allowed while in test harness");
            }
            finish();
        } else {
            emailField.addTextChangedListener(this);
        }
    }

    private void updateNextButton() {
      // The trimmed text is validated, so leading or trailing spaces neither block the button nor
      // reach the stored address.
      boolean enabled = !emailField.isEmpty() && emailValidator.isValid(emailField.getText().trim());
      setNextButtonEnabled(enabled);
    }

    private void proceedWithEmail() {
        // The lookup uses the stored username and the protocol already held in SetupData, and is
        // started before the password step opens.
        SetupData.setUsername(emailField.getText().trim());
        ProviderHelper.getInstance().startProviderLookup(getApplicationContext(),
                SetupData.getUsername(), SetupData.getProtocol());

        startActivity(AccountSetupPassword.createIntent(this));
    }

    private void setNextButtonEnabled(boolean enabled) {
        firstButton.setEnabled(enabled);
    }

    /**
     * Only afterTextChanged matters here; the other TextWatcher callbacks stay empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Called when the email address changes. Updates the next button
     * enable state.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateNextButton();
    }

    /**
     * Records the full address as the preconfigured email, then returns a fixed capitalized label
     * when the domain part matches one specific name ignoring case, and the full address
     * otherwise.
     */
    private String resolveDomain(String user) {
        SetupData.setPreconfiguredEmail(user);
        String domain = AccountSettingsUtils.getDomainPart(user);
        if (domain.equalsIgnoreCase("telstra")) {
            domain = "Telstra";
        } else {
            domain = SetupData.getPreconfiguredEmail();
        }
        return domain;
    }
}
