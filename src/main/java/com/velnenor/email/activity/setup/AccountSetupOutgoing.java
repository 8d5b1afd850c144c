/*
 * Runs the outgoing-server step of account setup. onCreate reuses or adds the outgoing settings
 * fragment by tag and registers this activity as its callback. Next is forwarded to the fragment's
 * onNext. showCheckSettingsFragment adds a settings checker. A result of 0 in onSettingsChecked
 * opens the sync-options step and finishes this one. setNextEnabled mirrors the fragment's state
 * onto the second button.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Account;

public class AccountSetupOutgoing extends AccountSetupActivity implements
        AccountServerBaseFragment.Callback {

    /**
     * Found by tag first, so recreation reuses the existing fragment instead of adding a
     * duplicate.
     */
    AccountSetupOutgoingFragment mOutgoingFragment;
    boolean mNextEnabled;

    /**
     * Stores the flow mode and account in SetupData before starting, because this and later steps
     * read them from there.
     */
    public static void launch(Activity fromActivity, int flowMode, Account account) {
        SetupData.setFlowMode(flowMode);
        SetupData.setAccount(account);
        fromActivity.startActivity(new ForwardingIntent(fromActivity, AccountSetupOutgoing.class));
    }

    @Override
    public void onSettingsChecked(final int result, final int serverType) {
        // Only result 0 moves on; any other result leaves this screen open.
        // AccountSetupOptions.launch returns without starting anything if host auth is missing,
        // but this activity still finishes.
        if (result == 0) {
            AccountSetupOptions.launch(this);
            finish();
        }
    }

    @Override
    public void showCheckSettingsFragment(final int setupMode,
            final AccountServerBaseFragment parentFragment) {
        AccountCheckSettingsFragment checkerFragment =
                (AccountCheckSettingsFragment)getSupportFragmentManager().findFragmentByTag(
                        "AccountCheckSettingsFragment");
        // Add the checker only once, and only while the activity is active
        if (active && checkerFragment == null) {
            // Added to the back stack, so Back removes the checker before leaving this screen.
            checkerFragment = AccountCheckSettingsFragment.newInstance(setupMode, parentFragment);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(checkerFragment, "AccountCheckSettingsFragment");
            ft.addToBackStack("back");
            ft.commit();
        }
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        // Keeps the flag and the second button's enabled state in step.
        mNextEnabled = enabled;
        secondButton.setEnabled(enabled);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_setup_option_container);

        mOutgoingFragment =
                (AccountSetupOutgoingFragment)getSupportFragmentManager().findFragmentByTag(
                        "AccountSetupOutgoingFragment");
        if (mOutgoingFragment == null) {
            mOutgoingFragment = new AccountSetupOutgoingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.settings_fragment_container,
                    mOutgoingFragment, "AccountSetupOutgoingFragment")
                    .commit();
        }
        // Set on every create, so a fragment reused after recreation points at the new activity.
        mOutgoingFragment.setCallback(this);

        super.setupButtons(R.string.previous_action, R.string.next_action);
    }

    @Override
    public void onFirstButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onSecondButtonClicked() {
        // Next logic lives in the fragment; this activity only forwards the click.
        mOutgoingFragment.onNext();
    }
}
