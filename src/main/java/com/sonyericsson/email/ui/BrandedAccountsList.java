package com.sonyericsson.email.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sonyericsson.email.utils.customization.AccountData;
import com.sonyericsson.email.utils.customization.Customization;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.setup.AccountSetupBasics;

/**
 * Set up the branded accounts screen.
 */
public class BrandedAccountsList extends ThemedAppCompatActivity implements AdapterView.OnItemClickListener {

    // Set this to true to exit after ending the account setup.
    private boolean exitAfterSetup;
    private ListView accountsListView;
    private BrandedAccountsListAdapter accountsAdapter;

    /**
     * Start from anywhere, and end.
     * @param caller Caller context
     */
    public static void startExit(Activity caller) {
        Intent exitIntent = new Intent(caller, BrandedAccountsList.class);
        exitIntent.putExtra("exit", true);
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        caller.startActivity(exitIntent);
    }

    /**
     * Start up to set up an account.
     * @param caller Caller context.
     * @param exit Exit at the end of setup or not.
     */
    public static void startAfterSetup(Activity caller, boolean exit) {
        Intent setupIntent = new Intent(caller, BrandedAccountsList.class);
        setupIntent.putExtra("EXTRA_EXIT_AFTER_SETUP", exit);
        setupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        caller.startActivity(setupIntent);
    }

    /**
     * Should we show the branded accounts?
     * @param context Current context.
     * @return true if there are branded accounts or a single preconfigured account.
     */
    public static boolean showBrandedAccounts(Context context) {
        Customization customization = Customization.getInstance(context);
        return customization.hasBrandedAccounts(context) || customization.hasSingleAccount(context);
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean exit = getIntent().getBooleanExtra("exit", false);
        if (exit) {
            finish();
            return;
        }

        exitAfterSetup = getIntent().getBooleanExtra("EXTRA_EXIT_AFTER_SETUP", false);

        setContentView(R.layout.branded_accounts_list);

        accountsListView = (ListView)findViewById(android.R.id.list);

        accountsAdapter = new BrandedAccountsListAdapter(this);
        accountsListView.setAdapter(accountsAdapter);
        accountsListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int lastItem = accountsAdapter.getCount();
        Customization customization = Customization.getInstance(this);
        if (id == 0 && customization.hasSingleAccount(this)) {
            AccountData accountData = customization.getSingleAccount(this);
            if (accountData != null) {
                AccountSetupBasics.startPreconfigured(this, accountData.getAccountName(),
                        accountData.getPassword(), exitAfterSetup, true);
            }
        } else if (id == lastItem - 2) {
            // "Exchange"
            Intent manualSetupIntent = AccountSetupBasics.manualSetupIntent(this, exitAfterSetup);
            startActivity(manualSetupIntent);
        } else if (id == lastItem - 1) {
            // Last item is "Other": go to the account setup
            AccountSetupBasics.startSetup(this, exitAfterSetup);
        } else {
            // Go to Account setup with preconfigured account
            String emailAddress = accountsAdapter.getAccountAddress((int) id);
            AccountSetupBasics.startPreconfigured(this, emailAddress, null, exitAfterSetup, false);
        }
    }
}
