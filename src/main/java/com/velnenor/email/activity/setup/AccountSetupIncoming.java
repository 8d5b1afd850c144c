/*
 * Edits the receiving (IMAP or POP3) server of the account being set up, using a form that reuses
 * the outgoing one. startIncomingSetup puts the flow mode and account into the static SetupData
 * before it launches this screen, and both the activity and its IncomingFragment read them back
 * from there. The fragment reports through the Callback methods. showCheckSettings adds a check
 * fragment, and a result of zero from onCheckSettingsResult opens the outgoing step with the same
 * flow mode and account and closes this screen.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.email.R;
import com.velnenor.email.provider.AccountBackupRestore;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;

/**
 * Incoming (IMAP or POP3) server settings of the setup account; after a good check the outgoing
 * settings follow.
 */
public class AccountSetupIncoming extends AccountSetupActivity
        implements AccountServerBaseFragment.Callback {
    private IncomingFragment mFragment;

    /**
     * SetupData is shared static state, so it must be filled before startActivity. onCreate and
     * the fragment's onCreateView read the account from it rather than from the intent.
     */
    public static void startIncomingSetup(Activity fromActivity, int flowMode, Account account) {
        SetupData.setFlowMode(flowMode);
        SetupData.setAccount(account);
        fromActivity.startActivity(new ForwardingIntent(fromActivity, AccountSetupIncoming.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_option_container);
        // After a configuration change the fragment manager restores the form under this tag.
        // Looking it up first keeps a second form from being added on top of the restored one.
        mFragment = (IncomingFragment) getSupportFragmentManager()
                .findFragmentByTag("AccountSetupIncomingFragment");
        if (mFragment == null) {
            mFragment = new IncomingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.settings_fragment_container,
                    mFragment, "AccountSetupIncomingFragment").commit();
        }
        // Runs for a restored fragment as well as a new one, so the callback always points at the
        // current activity.
        mFragment.setCallback(this);
        super.setupButtons(R.string.previous_action, R.string.next_action);
    }

    @Override
    public void showCheckSettings(int setupMode, AccountServerBaseFragment fragment) {
        // While active is false nothing is added. The tag lookup keeps repeated taps on next from
        // stacking several check fragments.
        if (active && getSupportFragmentManager()
                .findFragmentByTag("AccountCheckSettingsFragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(AccountCheckSettingsFragment.newInstance(setupMode, fragment),
                            "AccountCheckSettingsFragment")
                    .commit();
        }
    }

    @Override
    public void onCheckSettingsResult(int result, int setupMode) {
        // Any other result leaves the user on this form to correct it.
        if (result == 0) {
            AccountSetupOutgoing.launch(this, SetupData.getFlowMode(), SetupData.getAccount());
            finish();
        }
    }

    @Override
    public void onNextEnabled(boolean enabled) {
        if (secondButton != null) {
            secondButton.setEnabled(enabled);
        }
    }

    @Override
    public void onFirstButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onSecondButtonClicked() {
        mFragment.onNext();
    }

    /** The form: the outgoing form without the sign-in switch, on the receiving host auth. */
    public static class IncomingFragment extends AccountSetupOutgoingFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            View view = super.onCreateView(inflater, container, state);
            mProtocol = getHostAuth(SetupData.getAccount()).mProtocol;
            // With the switch gone, the parent's validateForm requires a non-blank username, and
            // saveSettings always stores the login and password.
            view.findViewById(R.id.account_require_login).setVisibility(View.GONE);
            return view;
        }

        @Override
        HostAuth getHostAuth(Account account) {
            // Because this override replaces the parent's send host auth, onStart, saveSettings
            // and saveAccount in the parent all read and write the receiving record.
            return account.getOrCreateHostAuthRecv(mContext);
        }

        @Override
        protected void updateTitle() {
            getActivity().setTitle(R.string.account_settings_incoming_label);
        }
    }
}
