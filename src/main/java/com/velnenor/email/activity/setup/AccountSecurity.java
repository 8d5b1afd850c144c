package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.R;
import com.velnenor.email.SecurityPolicy;
import com.velnenor.email.UnsupportedPoliciesDialog;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.mail.log.Elog;

/**
 * Given an account id, this activity checks that the security policy of the account is
 * active.  If it is not, the user is asked to allow the requested security changes.
 */
public class AccountSecurity extends ThemedAppCompatActivity {
    /**
     * Matched in onActivityResult to detect the return from the device admin screen.
     */
    private static final int REQUEST_ENABLE = 1;

    private long mAccountId;
    private boolean mAdminActivityShown = false;
    private boolean mPasswordRequested = false;
    private boolean mEncryptionRequested = false;
    private boolean mSdEncryptionRequested = false;
    private String mAccountName;
    private final EmailAsyncTask.Tracker mSecurityTracker = new EmailAsyncTask.Tracker();

    /**
     * True means the next onResume should run advanceSecurity. It is cleared after each run and
     * after any activity result.
     */
    private boolean mIsPendingAdvance = false;

    /**
     * Obtain intent that will launch the AccountSecurity activity.  Use this intent when launching
     * the activity (as opposed to calling startActivity directly) as proper flags are set for
     * launch.
     *
     * @param context              the calling context for starting the activity
     * @param accountId            the account id to be secured
     * @param popupDialogAnyway    indicating if needs to popup another dialog to remind user to set up
     *
     * @return a new Intent ready to launch this activity
     */
    public static Intent getStartIntent(Context context, long accountId, boolean popupDialogAnyway) {
        Intent intent = new Intent(context, AccountSecurity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("SHOW_DIALOG", popupDialogAnyway);
        // Brings an existing instance in the task to the top and removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Re-posts the security notification for the given account in the background.
     */
    private void repostNotification(long accountId, SecurityPolicy securityPolicy) {
        // -1 is the "no account" default used by onCreate, so nothing is posted for it.
        if (accountId == -1L) return;
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the background thread of the task, off the UI thread.
                securityPolicy.onPoliciesRequired(AccountSecurity.this, accountId);
                return null;
            }
        }.execute();
    }

    /**
     * Obtain intent that will launch the AccountSecurity activity when responding to
     * password expiration.
     *
     * @param context   the calling context for starting the activity
     * @param accountId the account id to be secured
     * @param expired   true if password expired dialog is to be shown, false to show expire warning
     *
     * @return a new Intent ready to launch this activity
     */
    public static Intent getExpiryIntent(Context context, long accountId, boolean expired) {
        Intent intent = new Intent(context, AccountSecurity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        // Exactly one of the two extras is set. onCreate handles both the same way except for the
        // dialog text.
        intent.putExtra(expired ? "EXPIRED" : "EXPIRING", true);
        return intent;
    }

    /**
     * This is called after the user is asked to allow a security update.  It either finishes
     * (if security is considered good) or requests the next missing security step.  It can
     * be re-entered to advance from one level of security to the next.
     */
    private void advanceSecurity() {
        SecurityPolicy policies = SecurityPolicy.getInstance(this);
        Account account = Account.restoreAccountWithId(this, mAccountId);
        if (account == null) {
            finish();
            return;
        }

        // if not active admin, enable system and do nothing else
        if (!policies.isDeviceAdminActive() && !mAdminActivityShown) {
            // Use the address of the receiving HostAuth in the explanation.
            HostAuth hostAuthRecv = HostAuth.restoreHostAuthWithId(this, account.hostAuthKeyRecv);
            // Without the receiving HostAuth there is no address for the admin explanation, so the
            // notification is re-posted and the activity finishes instead.
            if (hostAuthRecv == null) {
                Elog.verbose(AccountSecurity.class, "No HostAuth: re-post notification");
                repostNotification(account.getId(), policies);
                finish();
            } else {
                Elog.verbose(AccountSecurity.class, "Not active admin: request via DPM");
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        policies.getAdminComponent());
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.account_security_policy_explanation_fmt,
                                hostAuthRecv.mAddress));
                startActivityForResult(intent, REQUEST_ENABLE);
                mAdminActivityShown = true;
            }
            // Returns whether the admin screen was launched or the activity finished. The admin
            // result re-enters this method from onActivityResult.
            return;
        }

        // Nothing more to do while the admin activity is being shown
        if (mAdminActivityShown) return;

        // check each of the security bits, and ask for changes as needed
        int inactiveReasons = policies.getInactiveReasons(this, account);

        if (inactiveReasons == 0) {
            Elog.verbose(AccountSecurity.class, "Security active; clear holds");
            SecurityPolicy.setAccountSecurity(this, account, false);
            policies.showPolicyNotification(this, account.id);
            setResult(RESULT_OK);
            finish();
            return;
        }

        // Unless bit 0x10 is set, apply the active policies and check again
        if ((inactiveReasons & 0x10) == 0) {
            policies.applyActivePolicies(this);
            // Recomputed so the checks below see the state after the policies were applied, not
            // the stale value.
            inactiveReasons = policies.getInactiveReasons(this, account);
        }

        // The branches form a priority chain: unsupported policies first, then password, device
        // encryption and SD card encryption. Each pass handles at most one missing step; the
        // screen it starts returns through onPause and onResume, which re-enters this method to
        // check the next one.
        if ((inactiveReasons & 0x40) != 0) {
            // These policies aren't supported - notify user
            Policy requiredPolicies = Policy.restorePolicyWithId(this, account.policyKey);
            // The dialog is shown only when the policy row exists and carries an unsupported list.
            // In either case this branch neither finishes nor sets a result.
            if (requiredPolicies != null && requiredPolicies.mProtocolPoliciesUnsupported != null) {
                UnsupportedPoliciesDialog dlg =
                        UnsupportedPoliciesDialog.newInstance(requiredPolicies.mProtocolPoliciesUnsupported, true);
                dlg.show(getFragmentManager(), null);
            }
            Elog.debugWithTag("Email/AccountSecurity", "tryAdvanceSecurity: Policies not supported");
        } else if ((inactiveReasons & 4) != 0) {
            // password needed
            if (mPasswordRequested) {
                // Already requested once; offer to set up another account
                Elog.verbose(AccountSecurity.class, "Password needed; re-post notification");
                showSetupAnotherAccountDialog();
            } else {
                Elog.verbose(AccountSecurity.class, "Password needed; request it via DPM");
                // Set before launching so the next pass, after the user returns, offers another
                // account instead of reopening the password screen in a loop.
                mPasswordRequested = true;
                startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
            }
        } else if ((inactiveReasons & 8) != 0) {
            // encryption needed
            if (mEncryptionRequested) {
                Elog.verbose(AccountSecurity.class, "Encryption needed; re-post notification");
                showSetupAnotherAccountDialog();
            } else {
                Elog.verbose(AccountSecurity.class, "Encryption needed; request it via DPM");
                // Same one-shot rule as the password step: a second pass with encryption still
                // missing shows the setup-another-account dialog.
                mEncryptionRequested = true;
                startActivity(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION));
            }
        } else if ((inactiveReasons & 0x20) != 0) {
            // SD card encryption needed
            if (mSdEncryptionRequested) {
                Elog.verbose(AccountSecurity.class, "Sd encryption needed; re-post notification");
            } else {
                Elog.verbose(AccountSecurity.class, "Sd encryption needed; request it via SDPM");
                mSdEncryptionRequested = true;
                Intent intent = new Intent("com.velnenor.enterprise.intent.action.START_SD_ENCRYPTION");
                try {
                    startActivity(intent);
                    // Return only when the SD encryption screen started. If no activity handles
                    // the action, or it was already requested once, control falls through to the
                    // setup-another-account dialog.
                    return;
                } catch (ActivityNotFoundException e) {
                    Elog.errorWithTag("Email/AccountSecurity", "Couldn't start activity with action: " +
                            "com.velnenor.enterprise.intent.action.START_SD_ENCRYPTION");
                }
            }
            showSetupAnotherAccountDialog();
        } else {
            // Reached when reasons are non-zero but none of bits 0x40, 4, 8 or 0x20 is set. Any
            // other remaining bit is treated as satisfied, and the holds are cleared as in the
            // zero case.
            Elog.verbose(AccountSecurity.class, "Policies enforced; clear holds");
            SecurityPolicy.setAccountSecurity(this, account, false);
            policies.showPolicyNotification(this, account.id);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showSetupAnotherAccountDialog() {
        Elog.info(AccountSecurity.class, "interrupted, show SetupAnotherAccountDialog!");
        // showIfAbsent keeps repeated passes from stacking several copies of the dialog.
        SetupAnotherAccountDialog.showIfAbsent(getSupportFragmentManager(),
                mAccountName);
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Elog.verbose(AccountSecurity.class, "Result received for request code = " + requestCode
                + "; result: " + (resultCode == RESULT_OK ? "OK" : "CANCELED"));
        switch (requestCode) {
            case REQUEST_ENABLE:
                // The admin activity is no longer shown
                mAdminActivityShown = false;

                // Any result other than RESULT_CANCELED counts as acceptance and re-runs every
                // check.
                if (resultCode == RESULT_CANCELED) {
                    // User declined - notify user to setup another email account
                    showSetupAnotherAccountDialog();
                } else {
                    // Force a recheck of all policies
                    advanceSecurity();
                }
                break;
        }

        // Receiving results makes the Activity Resumed, but we don't want to advance security
        // this point.
        mIsPendingAdvance = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // the account to check
        long accountId = intent.getLongExtra("ACCOUNT_ID", -1L);
        boolean expiring = intent.getBooleanExtra("EXPIRING", false);
        boolean expired = intent.getBooleanExtra("EXPIRED", false);
        boolean popupDialogAnyway = intent.getBooleanExtra("SHOW_DIALOG", false);

        // Runs only on first creation, not after a configuration change. It also runs before the
        // id check, so an id of -1 reaches it.
        if (savedInstanceState == null) {
            SecurityPolicy.getInstance(this).showPolicyNotification(
                    this, accountId);
        }

        // Finishing without setResult returns RESULT_CANCELED to a caller that used
        // startActivityForResult.
        if (accountId == -1L) {
            finish();
            return;
        }

        Account account = Account.restoreAccountWithId(this, accountId);
        if (account == null) {
            finish();
            return;
        }

        mAccountId = accountId;
        mAccountName = account.getDisplayName();
        // Restore state after a configuration change
        if (savedInstanceState != null) {
            // Only the admin flag survives recreation. The password, encryption and SD request
            // flags start false again, so those screens may be requested once more.
            mAdminActivityShown = savedInstanceState.getBoolean("deviceAdministratorActivityShown");
        } else {
            // If doing an expiring/expired pre-alert, just show that window.
            if (expiring || expired) {
                FragmentManager fm = getSupportFragmentManager();
                // The tag lookup keeps a second launch from adding a duplicate expiration dialog.
                Fragment f = fm.findFragmentByTag("PasswordExpirationDialog");
                if (f == null) {
                    PasswordExpirationDialog dialog =
                            PasswordExpirationDialog.newInstance(mAccountName, expired);
                    dialog.show(fm, "PasswordExpirationDialog");
                }
            } else {
                // The account must have a policy key
                if (account.policyKey == 0) {
                    Elog.wtfFormattedWithTag("Email/AccountSecurity",
                            "Account, id %d, doesn't have policy key. Finishing activity."
                            , accountId);
                    this.finish();
                } else {
                    if (popupDialogAnyway) {
                        FragmentManager fm = getSupportFragmentManager();
                        SecurityNeededDialog dialog = SecurityNeededDialog.newInstance(mAccountName);
                        // Shown after 500 ms through the tracker. onDestroy and
                        // onSaveInstanceState cancel the tracker, so the delayed show never
                        // commits a fragment after state is saved, which would throw
                        // IllegalStateException.
                        dialog.showDelayed(fm, mSecurityTracker, "SecurityNeededDialog", 500);
                    } else {
                        // With no dialog, the first onResume starts advancing security.
                        mIsPendingAdvance = true;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        mSecurityTracker.cancelAll();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any trip to another screen (device admin, new password, encryption) pauses this
        // activity. Marking the advance pending here makes the next onResume re-run the checks.
        mIsPendingAdvance = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Copied only for the log line; the condition below reads the field itself.
        final boolean isPendingAdvance = mIsPendingAdvance;
        Elog.verbose(AccountSecurity.class,
                "Resuming activity, will try to advance security = " + isPendingAdvance);

        FragmentManager manager = getSupportFragmentManager();
        boolean isSecurityNeededDialogShowing =
                (manager.findFragmentByTag("SecurityNeededDialog") != null);
        boolean isSetupAnotherAccountDialogShowing =
                (manager.findFragmentByTag("SetupAnotherAccountDialog") != null);

        // While either dialog is present, its buttons drive the next step, so nothing is run here.
        // The flag stays true, so a later resume retries once the dialogs are gone.
        if (mIsPendingAdvance && !isSecurityNeededDialogShowing
                && !isSetupAnotherAccountDialogShowing) {
            advanceSecurity();

            mIsPendingAdvance = false;
        }
    }

    /**
     *  Saves whether the device administrator activity is shown.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Kept so a rotation while the admin screen is up does not launch that screen again.
        outState.putBoolean("deviceAdministratorActivityShown", mAdminActivityShown);
        // Drops a pending delayed SecurityNeededDialog before state is saved.
        mSecurityTracker.cancelAll();
        super.onSaveInstanceState(outState);
    }

    /**
     * Dialog that asks user to setup another email account
     */
    public static class SetupAnotherAccountDialog extends DialogFragment implements
            DialogInterface.OnClickListener {

        public static void showIfAbsent(FragmentManager fragmentManager, String accountName) {
            if (!isShowing(fragmentManager)) {
                SetupAnotherAccountDialog dialog = new SetupAnotherAccountDialog();
                Bundle bundle = new Bundle();
                bundle.putString(SETUP_ANOTHER_ACCOUNT_DIALOG_ACCOUNT_NAME, accountName);
                dialog.setArguments(bundle);
                dialog.show(fragmentManager, "SetupAnotherAccountDialog");
            }
        }

        private static final String SETUP_ANOTHER_ACCOUNT_DIALOG_ACCOUNT_NAME =
                "SetupAnotherAccountDialog.ACCOUNT_NAME";

        public static boolean isShowing(FragmentManager fragmentManager) {
            Fragment f = fragmentManager.findFragmentByTag("SetupAnotherAccountDialog");
            return f != null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // The cast holds because these dialogs are only shown from AccountSecurity.
            AccountSecurity activity = (AccountSecurity) getActivity();
            // Back or an outside touch cancels the dialog: the notification is re-posted and the
            // activity finishes with no result set.
            activity.repostNotification(activity.mAccountId,
                    SecurityPolicy.getInstance(activity));
            activity.finish();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            this.dismiss();
            AccountSecurity activity = (AccountSecurity) getActivity();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Both buttons finish the activity. Only the negative button re-posts the security
                // notification.
                AccountSetupBasics.startSetup(activity, false);
            } else {
                activity.repostNotification(activity.mAccountId,
                        SecurityPolicy.getInstance(activity));
            }
            activity.finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String accountName = getArguments().getString(SETUP_ANOTHER_ACCOUNT_DIALOG_ACCOUNT_NAME);
            final Resources res = getResources();
            String message = res.getString(R.string.setup_another_account_dialog_content_fmt_verizon,
                    accountName);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.setup_action_popup_button, this)
                    .setNegativeButton(R.string.close_action_popup_button, this).create();
        }
    }

    /**
     * Dialog that asks user about imminent/actual expiration of password.  An "okay" action
     * opens the screen to set a new password; the activity then finishes.
     */
    public static class PasswordExpirationDialog extends DialogFragment implements
            DialogInterface.OnClickListener {
        /**
         * Create the dialog with the passed arguments
         */
        static public PasswordExpirationDialog newInstance(String accountName, boolean expired) {
            PasswordExpirationDialog dialog = new PasswordExpirationDialog();
            Bundle args = new Bundle();
            args.putString("account_name", accountName);
            args.putBoolean("expired", expired);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            this.dismiss();
            AccountSecurity activity = (AccountSecurity) getActivity();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the password screen is started. No recheck follows, because the activity
                // finishes right after.
                activity.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
            }
            activity.finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String accountName = getArguments().getString("account_name");
            final boolean expired = getArguments().getBoolean("expired");

            final int titleId = expired ? R.string.password_expired_dialog_title
                    : R.string.password_expire_warning_dialog_title;
            final int contentId = expired ? R.string.password_expired_dialog_content_fmt
                    : R.string.password_expire_warning_dialog_content_fmt;
            final Context context = getActivity();
            final Resources res = context.getResources();
            final AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(titleId);
            b.setMessage(res.getString(contentId, accountName));
            b.setPositiveButton(R.string.okay_action, this);
            b.setNegativeButton(R.string.cancel_action, this);
            return b.create();
        }
    }

    /**
     * Dialog that asks user if they will support/enact the security policies.  An "okay"
     * action advances security; "cancel" offers to set up another account.
     */
    public static class SecurityNeededDialog extends DialogFragment implements
            DialogInterface.OnClickListener {

        /**
         * Create the dialog with the passed arguments
         */
        static public SecurityNeededDialog newInstance(String accountName) {
            SecurityNeededDialog dialog = new SecurityNeededDialog();
            Bundle args = new Bundle();
            args.putString("account_name", accountName);
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Private, so callers go through newInstance and this delayed path. The show runs only if
         * the tracker has not been cancelled first.
         */
        private void showDelayed(FragmentManager fragmentManager,
                EmailAsyncTask.Tracker tracker, String tag, int delayInMs) {
            EmailAsyncTask.runDelayed(tracker,
                    () -> {
                        showDialogNow(fragmentManager, tag);
                    }, delayInMs);
        }

        private void showDialogNow(FragmentManager fragmentManager, String tag) {
            super.show(fragmentManager, tag);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Elog.verbose(AccountSecurity.class, "User declines; re-post notification");
            AccountSecurity activity = (AccountSecurity) getActivity();
            activity.repostNotification(activity.mAccountId,
                    SecurityPolicy.getInstance(activity));
            activity.finish();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            this.dismiss();    // Force dismissal/removal of the dialog
            AccountSecurity activity = (AccountSecurity) getActivity();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Elog.verbose(AccountSecurity.class, "User accepts; advance to next step");
                    // Advances directly, because onResume skipped the advance while this dialog
                    // was present.
                    activity.advanceSecurity();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Elog.verbose(AccountSecurity.class, "User declines; re-post notification");
                    // The activity stays open until the setup-another-account dialog is answered
                    // or cancelled.
                    activity.showSetupAnotherAccountDialog();
                    break;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String accountName = getArguments().getString("account_name");
            final Context context = getActivity();
            final Resources res = context.getResources();
            final AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(R.string.account_security_dialog_title);
            b.setMessage(res.getString(R.string.account_security_dialog_content_fmt, accountName));
            b.setPositiveButton(R.string.okay_action, this);
            b.setNegativeButton(R.string.cancel_action, this);
            Elog.verbose(AccountSecurity.class, "Posting security needed dialog");
            return b.create();
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    }
}
