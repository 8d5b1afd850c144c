/*
 * Writes a typed email address and password into an existing account whose id arrives in the start
 * intent. Next runs checkDuplicateAccount, which loads the account with both host auths, copies
 * the typed values and host auth flags into fields, and starts DuplicateCheckTask off the UI
 * thread. If no other account matches, the task puts the credentials on the loaded account, stores
 * it in SetupData and, while the activity is visible, adds AccountCheckSettingsFragment. Its
 * onSettingsCheckDone callback with result 0 starts PushAccountSetupTask, which updates the
 * account and host auth rows, opens the account and finishes. Both tasks read the activity's
 * fields back through a weak parent reference.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.email.Email;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.Welcome;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.service.MailService;
import com.velnenor.email.utils.BaseWeakTask;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

/**
 * Provides easy setup for push account.
 */
public class PushAccountSetup extends ThemedAppCompatActivity
        implements TextWatcher, View.OnClickListener, AccountCheckSettingsFragment.Callbacks {

    private EditText mEmailField;
    private EditText mPasswordField;
    private Button mNextButton;
    private String mEmail;
    private String mPassword;
    /**
     * Copied from the stored incoming host auth in checkDuplicateAccount and written back
     * unchanged by PushAccountSetupTask together with the new login; mOutgoingFlags does the same
     * for the outgoing host auth.
     */
    private int mIncomingFlags;
    private int mOutgoingFlags;
    /**
     * Gates the settings-check fragment in DuplicateCheckTask; see onSaveInstanceState.
     */
    private boolean mVisible;
    private String mDomain;
    /**
     * -1 when the intent carries no id, in which case checkDuplicateAccount only hides the
     * keyboard and returns.
     */
    private long mAccountId;
    /**
     * Loaded with both host auths in checkDuplicateAccount; DuplicateCheckTask sets the typed
     * credentials on this object before storing it in SetupData.
     */
    private Account mAccount;

    /**
     * Starts PushAccountSetup
     *
     * @param activity Activity to start from.
     * @param domain Preset domain if known.
     * @param accountId Account id.
     */
    public static void start(Activity activity, String domain, long accountId) {
        // Resets the shared SetupData before launching, so state from an earlier flow is not
        // carried in; the domain and id travel as extras read back in onCreate.
        SetupData.resetWithType(0);
        final Intent intent = new Intent(activity, PushAccountSetup.class);
        intent.putExtra("account_domain", domain);
        intent.putExtra("account_id", accountId);
        activity.startActivity(intent);
    }

    /**
     * Set's password visible or hidden depending on given parameter.
     *
     * @param buttonView Checkbox button view.
     * @param isChecked Show password if true, hide if false.
     */
    private void setPasswordVisible(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Puts the cursor back at the end of the text after the input type changes.
        final Editable localEditable = mPasswordField.getText();
        Selection.setSelection(localEditable, localEditable.length());
        // A password input type can switch the field to a monospace typeface, so the email field's
        // typeface is reapplied to keep both fields alike.
        mPasswordField.setTypeface(mEmailField.getTypeface());
    }

    /**
     * Enable or disable "Next" button.
     */
    private void setNextEnabled(boolean enabled) {
        mNextButton.setEnabled(enabled);
    }

    /**
     * Checks if account already exists and informs user if so.
     */
    private void checkDuplicateAccount() {
        // The keyboard is hidden first, so it also goes away when the id check below returns
        // early.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (imm != null && imm.isActive() && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (mAccountId == -1) {
            return;
        }

        mAccount = Account.restoreAccountWithId(this, mAccountId);
        if (mAccount != null) {
            mAccount.hostAuthRecv = HostAuth.restoreHostAuthWithId(this, mAccount.hostAuthKeyRecv);
            mAccount.hostAuthSend = HostAuth.restoreHostAuthWithId(this, mAccount.hostAuthKeySend);
            // The flags of both host auths are kept so the later update writes them back unchanged
            // along with the new login.
            mIncomingFlags = mAccount.hostAuthRecv.mFlags;
            mOutgoingFlags = mAccount.hostAuthSend.mFlags;
            // The email is trimmed, but the password is taken as typed, so leading or trailing
            // spaces stay in it.
            mEmail = mEmailField.getText().toString().trim();
            mPassword = mPasswordField.getText().toString();
            // The lookup pairs the stored login of the existing incoming host auth with the new
            // email; the result comes back on the UI thread in showDuplicateResult.
            new DuplicateCheckTask(getBaseContext(), this, mAccount.hostAuthRecv.mLogin, mEmail)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            // A missing account is only logged; no dialog or further step follows, so Next appears
            // to do nothing.
            Elog.printErrorFormatted(PushAccountSetup.class,
                    "PushAccountSetup onNext: Account with id %d is null", mAccountId);
        }
    }

    @Override
    public void onAuthResult(int checkResult, HostAuth host) {
    }

    @Override
    public void onSettingsCheckDone(int checkResult) {
        // Only result 0 starts saving; any other result leaves the screen open with nothing
        // written.
        if (checkResult == 0) {
            new PushAccountSetupTask(
                    getBaseContext(), this, mEmail, mPassword, mIncomingFlags, mOutgoingFlags)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public void onCheckingChanged(boolean isChecking) {
    }

    /**
     * Fills email domain automatically if it's given when starting the activity.
     */
    private void fillEmailDomain() {
        // With domain example.com the email field starts as "@example.com"; a null or empty domain
        // leaves the field as the layout made it.
        if (!TextUtils.isEmpty(mDomain)) {
            mEmailField.setText("@" + mDomain);
        }
    }

    /**
     * Updates the button enabled state.
     */
    private void updateNextButtonState() {
        // TextUtils.isEmpty checks only length, so a field holding just spaces still counts as
        // filled.
        boolean enabled = !TextUtils.isEmpty(mEmailField.getText()) &&
                !TextUtils.isEmpty(mPasswordField.getText());
        setNextEnabled(enabled);
        AccountSettingsUtils.validatePasswordSpaces(this, mPasswordField);
    }

    /**
     * Setup account in the background. Needs to be in static but retains reference to the parent
     * by using WeakReference.
     */
    private static class PushAccountSetupTask extends BaseWeakTask {
        private String mPassword;
        private String mEmail;
        private int mIncomingFlags;
        private int mOutgoingFlags;

        /**
         * The values are copies taken when the settings check finishes, so later edits to the
         * fields do not reach the saved account.
         */
        public PushAccountSetupTask(@NonNull Context context, @NonNull PushAccountSetup parent,
                String email, String password, int incomingFlags, int outgoingFlags) {
            super(context, parent);
            mEmail = email;
            mPassword = password;
            mIncomingFlags = incomingFlags;
            mOutgoingFlags = outgoingFlags;
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return PushAccountSetupTask.class;
        }

        /**
         * Runs on a worker thread through doInBackground. It returns null when the parent is gone,
         * when the account row cannot be loaded or when any step throws, and onAccountCreated then
         * finishes without opening anything.
         */
        protected Account setupAccount(Void... voids) {
            final Pair<Context, PushAccountSetup> contextAndParent = getContextAndParent();
            if (contextAndParent == null) {
                return null;
            }
            final Context context = contextAndParent.first;
            final PushAccountSetup self = contextAndParent.second;
            try {
                ContentValues cv = new ContentValues();
                cv.put("displayName", mEmail);
                cv.put("emailAddress", mEmail);
                Account.update(context, Account.CONTENT_URI, self.mAccountId, cv);
                // The same ContentValues is reused for both host auths, so the account columns are
                // cleared out first.
                cv.clear();
                cv.put("login", mEmail);
                cv.put("password", mPassword);
                cv.put("flags", mIncomingFlags);
                // Reloads the account row to get the keys of its two host auths.
                Account account = Account.restoreAccountWithId(context, self.mAccountId);
                if (account != null) {
                    HostAuth.update(context, HostAuth.CONTENT_URI, account.hostAuthKeyRecv, cv);
                    // Only flags differ between the two updates; both host auths get the same
                    // login and password.
                    cv.put("flags", mOutgoingFlags);
                    HostAuth.update(context, HostAuth.CONTENT_URI, account.hostAuthKeySend, cv);
                    AccountSettingsUtils.toContentValues(account);
                    MailService.setupAccountManagerAccount(context, account, false, false, false, null);
                } else {
                    Elog.errorFormatted(PushAccountSetup.class,
                        "PushAccountSetupTask: Account with id %d is null", self.mAccountId);
                }
                return account;
            } catch (Exception e) {
                Elog.errorWithThrowable(PushAccountSetup.class, "PushAccountSetupTask", e);
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return setupAccount((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onAccountCreated((Account) o);
        }

        /**
         * Opens the set up account and closes the setup screen.
         */
        protected void onAccountCreated(Account account) {
            // The activity may have been destroyed while the task ran; then nothing is opened or
            // finished.
            final Pair<Context, PushAccountSetup> contextAndParent = getContextAndParent();
            if (contextAndParent == null) {
                return;
            }

            final PushAccountSetup self = contextAndParent.second;
            // On success the account opens on the welcome screen and its login-failed notification
            // is cancelled.
            if (account != null) {
                Welcome.startWelcomeForAccount(self, self.mAccountId);
                NotificationController
                        .getInstance(contextAndParent.first).cancelLoginFailedNotification(
                        account.id);
            }
            // Finishes even when saving failed, so an error closes the screen with no message from
            // this code.
            self.finish();
        }
    }

    /**
     * Checks for account existence in the background. Needs to be static and retains reference
     * to parent by using WeakReference.
     */
    private static class DuplicateCheckTask extends BaseWeakTask {
        /**
         * Login of the existing incoming host auth, matched together with the new address.
         */
        private final String mLogin;
        private final String mEmailAddress;

        public DuplicateCheckTask(@NonNull Context context, @NonNull PushAccountSetup parent, String login,
                String emailAddress) {
            super(context, parent);
            mLogin = login;
            mEmailAddress = emailAddress;
        }

        /**
         * Runs on a worker thread through doInBackground. A null result, from either no match or a
         * lost context, takes the no-duplicate path in showDuplicateResult, which itself stops if
         * the parent is gone.
         */
        protected Account findDuplicate(Void... voids) {
            // If either the account or context gets gc:d, just return null
            if (getContext() == null) {
                return null;
            }
            return Utility.findExistingAccount(getContext(),
                    -1, mLogin, mEmailAddress);
        }

        protected void showDuplicateResult(Account duplicateAccount) {
            final Pair<Context, PushAccountSetup> contextAndParent = getContextAndParent();
            if (contextAndParent == null) {
                return;
            }
            final Context context = contextAndParent.first;
            final PushAccountSetup self = contextAndParent.second;

            if (duplicateAccount != null) {
                DuplicateAccountDialogFragment dlgDuplicate =
                        DuplicateAccountDialogFragment.newInstance(
                                duplicateAccount.displayName);
                // commitAllowingStateLoss lets the dialog be added even after the activity's state
                // was saved, at the cost of it possibly not coming back after a restore.
                self.getSupportFragmentManager().beginTransaction()
                        .add(dlgDuplicate, "DuplicateAccountDialogFragment").commitAllowingStateLoss();
            } else {
                // Done, proceed with checking incoming and outgoing settings
                Account mAccount = self.mAccount;
                if (mAccount == null) {
                    return;
                }
                // Only the in-memory account changes here; the database rows are written later by
                // PushAccountSetupTask.
                mAccount.setDisplayName(self.mEmail);

                // Make sure the other account fields are set
                mAccount.setEmailAddress(self.mEmail);

                // Incoming and outgoing host auths get the same email as login and the same
                // password.
                mAccount.getOrCreateHostAuthRecv(context).setLogin(
                        self.mEmail, self.mPassword);
                mAccount.getOrCreateHostAuthSend(context).setLogin(
                        self.mEmail, self.mPassword);
                SetupData.setAccount(mAccount);

                Email.hasAccounts(context);
                // When state was already saved, no check starts and the user has to press Next
                // again.
                if (self.mVisible) {
                    Fragment setupFragment = AccountCheckSettingsFragment.newInstance(
                            3,
                            (Fragment) null);
                    final FragmentManager fragmentManager = self.getSupportFragmentManager();
                    final FragmentTransaction trans = fragmentManager.beginTransaction();
                    trans.add(setupFragment, "AccountCheckSettingsFragment");
                    // Added to the back stack so Back removes the check fragment before it closes
                    // the activity.
                    trans.addToBackStack("back");
                    trans.commit();
                }
            }
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return DuplicateCheckTask.class;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return findDuplicate((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showDuplicateResult((Account) o);
        }
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    public void onClick(View v) {
        // btn_first is labelled Cancel and btn_second Next in onCreate.
        int vId = v.getId();
        switch (vId) {
            case R.id.btn_first:
                finish();
                break;

            case R.id.btn_second:
                checkDuplicateAccount();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVisible = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.account_setup_option_container);
        final ViewGroup parent = findViewById(R.id.settings_fragment_container);
        LayoutInflater.from(this).inflate(R.layout.account_setup_pushaccount, parent, true);

        Intent intent = getIntent();
        // -1 marks a missing id; see checkDuplicateAccount.
        mAccountId = intent.getLongExtra("account_id", -1);
        mDomain = intent.getStringExtra("account_domain");

        Button cancelBtn = findViewById(R.id.btn_first);
        cancelBtn.setText(R.string.cancel_action);
        cancelBtn.setOnClickListener(this);
        mNextButton = findViewById(R.id.btn_second);
        mNextButton.setText(R.string.next_action);
        mNextButton.setOnClickListener(this);

        TextView instructionsTextView = findViewById(R.id.instructions);
        instructionsTextView.setText(R.string.email_string_accounts_push_account_welcome_txt);

        mEmailField = findViewById(R.id.account_email);
        mPasswordField = findViewById(R.id.account_password);
        mPasswordField.setTypeface(mEmailField.getTypeface());

        // Both fields share this activity as watcher, so an edit in either one re-evaluates Next.
        final TextWatcher inputWatcher = this;
        mEmailField.addTextChangedListener(inputWatcher);
        mPasswordField.addTextChangedListener(inputWatcher);

        CheckBox showPassword = (CheckBox) UiUtilities
                .findRequiredActivityView(this, R.id.account_show_password);
        showPassword.setOnCheckedChangeListener((buttonView, isChecked) ->
                PushAccountSetup.this.setPasswordVisible(buttonView, isChecked));

        // When a domain is set, this text change fires afterTextChanged while the password is
        // still empty, so Next starts disabled.
        fillEmailDomain();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared once state is saved so DuplicateCheckTask skips its plain commit, which would
        // fail at that point; onStart or onResume sets it true again.
        mVisible = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mVisible = true;
    }

    /**
     * Validates input fields to enable or disable then "Next" button.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit of either field.
        updateNextButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // NOP
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // NOP
    }
}
