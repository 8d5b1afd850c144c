/*
 * Exchange setup step that hosts the credential fragment and runs a settings check through a
 * headless check fragment: once automatically at start, when SetupData allows autodiscovery, and
 * otherwise when the user moves on. The fragment reports whether next may be enabled, and the base
 * class permission flow ends in onSetupStep, which also advances the fragment. Check results
 * either open the options step, finish this step or leave it open.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.mail.log.Elog;

/**
 * Prompts the user for exchange username / password and performs the Autodiscover sequence
 * with AccountCheckSettingsFragment
 */
public class AccountSetupExchange extends AccountSetupActivity implements
        AccountServerBaseFragment.Callback {
    /**
     * Found by tag after recreation; its callback is set again in onCreate because it still refers
     * to the old activity instance.
     */
    AccountSetupExchangeFragment exchangeFragment;
    boolean nextEnabled;
    /**
     * Saved across recreation, so autodiscovery is attempted at most once for this step.
     */
    boolean autoDiscoveryStarted;

    public static void startExchangeSetup(Activity activity, int setupFlowMode, Account account) {
        // SetupData is filled before launching because the new step reads it in onCreate.
        SetupData.setFlowMode(setupFlowMode);
        SetupData.setAccount(account);
        activity.startActivity(new ForwardingIntent(activity, AccountSetupExchange.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_setup_option_container);

        exchangeFragment = (AccountSetupExchangeFragment) getSupportFragmentManager().findFragmentByTag(
                "AccountSetupExchange");

        if (null == exchangeFragment) {
            exchangeFragment = new AccountSetupExchangeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.settings_fragment_container,
                    exchangeFragment, "AccountSetupExchange").commit();
        }
        exchangeFragment.setCallback(this);

        super.setupButtons(R.string.previous_action, R.string.next_action);

        autoDiscoveryStarted = false;
        if (savedInstanceState != null) {
            autoDiscoveryStarted = savedInstanceState
                    .getBoolean("AccountSetupExchange.StartedAutoDiscovery");
        }
        if (!autoDiscoveryStarted) {
            startAutoDiscover();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("AccountSetupExchange.StartedAutoDiscovery", autoDiscoveryStarted);
    }

    private void startAutoDiscover() {
        // Marked as started even when SetupData disallows autodiscovery, so the decision is not
        // repeated after recreation.
        autoDiscoveryStarted = true;
        if (!SetupData.shouldAutoDiscover()) {
            return;
        }

        Account account = SetupData.getAccount();
        if (account != null && account.hostAuthRecv != null) {
            String user = account.hostAuthRecv.mLogin;
            String pass = account.hostAuthRecv.mPassword;
            // The check runs only when both login and password are present, and it uses flow mode
            // 4.
            if (user != null && pass != null) {
                showCheckSettings(4, exchangeFragment);
            }
        } else {
           Elog.warn(AccountSetupExchange.class, "startAutoDiscover get NULL Pointer for account");
        }

    }

    @Override
    public void onCheckSettingsResult(int result, int setupFlowMode) {
        // Result 0 opens the options step and then finishes; result 2 only finishes; any other
        // result keeps this step open.
        if (result == 0) {
            AccountSetupOptions.launch(this);
        } else if (result != 2) {
            return;
        }

        finish();
    }

    @Override
    public void showCheckSettings(int setupFlowMode, AccountServerBaseFragment fragment) {
        final AccountCheckSettingsFragment checkerFragment = (AccountCheckSettingsFragment) getSupportFragmentManager()
                .findFragmentByTag("AccountCheckSettingsFragment");
        // An existing check fragment is reused; a new one is added only while active, because
        // committing after onSaveInstanceState would throw.
        if (checkerFragment == null) {
            // Only start if activity is not in the paused phase
            if (this.active) {
                AccountCheckSettingsFragment checkerFragmentInstance =
                            AccountCheckSettingsFragment.newInstance(
                            setupFlowMode, fragment);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(checkerFragmentInstance, "AccountCheckSettingsFragment");
                fragmentTransaction.commit();
            }
        } else {
            checkerFragment.startCheck(setupFlowMode, fragment);
        }
    }

    /**
     * A managed account that exists already: its pushed settings are checked at once, as if
     * next was pressed.
     */
    void handleExistingAccount() {
        exchangeFragment.onNext();
    }

    public void onServerCheck(int state, HostAuth result) {
        // State 2 ends the step; state 0 applies the found host settings and advances only if the
        // fragment accepts them; other states are ignored.
        if (state == 2) {
            finish();
        } else if (state == 0) {
            if (exchangeFragment.applyHostAuth(result)) {
                exchangeFragment.onNext();
            }
        }
    }

    @Override
    public void onNextEnabled(boolean enabled) {
        nextEnabled = enabled;
        // The second button is next here, because setupButtons put previous on the first.
        secondButton.setEnabled(enabled);
    }

    @Override
    protected void onSetupStep(int accountFlowType) {
        // The base permission flow ends here, so any accepted protocol simply advances the
        // fragment.
        exchangeFragment.onNext();
    }

    @Override
    public void onFirstButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onSecondButtonClicked() {
        int flowMode = SetupData.getFlowMode();
        // Flow mode 10 goes through the base POP3 permission path, which sets account type 2 and
        // reaches onSetupStep, and therefore onNext, once the permission checks pass.
        if (flowMode == 10) {
            onPop3Selected();
        } else {
            exchangeFragment.onNext();
        }
    }
}
