/*
 * Lets the Android account manager create accounts of the IMAP account type. onBind returns the
 * authenticator's binder only for the authenticator action. The inner authenticator supports only
 * addAccount: with a username and password in the options it registers the account at once and
 * sets its sync flags; otherwise it returns an intent for the setup screen. Every other
 * authenticator call returns null.
 */
package com.velnenor.email.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.activity.setup.AccountSetupBasics;
import com.velnenor.emailcommon.provider.EmailContent;

public class PopImapAuthenticatorService extends Service {

    /**
     * The outer service creates a new instance for each authenticator bind and returns only its
     * binder.
     */
    class PopImapAuthenticator extends AbstractAccountAuthenticator {

        public PopImapAuthenticator(Context context) {
            super(context);
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // Not supported
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Not supported
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            // Not used
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            // Not supported
            return null;
        }


        /**
         * Returns null, like the other unsupported operations.
         */
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }


        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            // Not supported
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requireAuthenticationWaysSupported, Bundle options) {

            // Either all account details, like account, password and such, are
            // given in the options, or the user will fill them in manually in the UI.

            String domain = null;
            // enough information
            if (options != null && options.containsKey("password")
                    && options.containsKey("username")) {
                // The username option becomes the account name, and the account type comes from
                // Protocol, so both returned fields match the stored account.
                Account account = new Account(options.getString("username"),
                        Protocol.getImapAccountType(PopImapAuthenticatorService.this));
                // The password is stored with the account; no user data bundle is given.
                AccountManager.get(PopImapAuthenticatorService.this).addAccountExplicitly(account,
                        options.getString("password"), null);

                // A missing email key counts as false. For example, options holding only username
                // and password give an account whose email authority is syncable but never synced
                // automatically.
                boolean email = options.containsKey("email")
                        && options.getBoolean("email");
                // Only the email authority is marked syncable (1); contacts and calendar get 0, so
                // the sync framework never runs them for this account.
                ContentResolver.setIsSyncable(account, EmailContent.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, EmailContent.AUTHORITY, email);
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
                ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 0);

                // The result holds only the account name and type with no intent, so the account
                // manager completes the request without opening any screen.
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME,
                        options.getString("username"));
                result.putString(AccountManager.KEY_ACCOUNT_TYPE,
                        Protocol.getImapAccountType(PopImapAuthenticatorService.this));


                return result;
            }

            // Start activity
            if (options != null) {
                // Reached when options are null or lack the password or username; a null options
                // bundle leaves domain null.
                domain = options.getString("domain");
            }
            Bundle result = new Bundle();
            Intent addAccountIntent = AccountSetupBasics
                    .newAccountIntent(PopImapAuthenticatorService.this);

            // A non-null domain option replaces the generic setup intent with the one built by
            // newAccountIntentForProtocol.
            if (domain != null) {
                addAccountIntent = AccountSetupBasics.newAccountIntentForProtocol(
                        PopImapAuthenticatorService.this, domain);
            }

            // The response travels with the intent so the setup activity can send its outcome back
            // to the account manager caller.
            addAccountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result.putParcelable(AccountManager.KEY_INTENT, addAccountIntent);
            return result;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds with any other action get no binder.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return new PopImapAuthenticator(this).getIBinder();
        } else {
            return null;
        }
    }


}
