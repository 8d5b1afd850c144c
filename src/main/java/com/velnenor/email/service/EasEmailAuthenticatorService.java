/*
 * Binds an account authenticator that creates Exchange accounts on request. When addAccount gets a
 * user name and password it adds the account directly through AccountManager, marks four sync
 * authorities syncable and turns automatic sync on per boolean option. Without both credentials it
 * returns an intent for the Exchange setup screen carrying the caller's response. Every other
 * authenticator callback returns null.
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
import android.provider.ContactsContract;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.activity.setup.AccountSetupBasics;
import com.velnenor.emailcommon.provider.EmailContent;

/**
 * Authenticator service which adds an account from a user name and password,
 * or otherwise starts the account setup.
 */
public class EasEmailAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Only the authenticator action gets a binder, with a new authenticator per bind; any
        // other intent yields null.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            EasAuthenticator easAuth = new EasAuthenticator(this);
            return easAuth.getIBinder();
        }
        return null;
    }

    class EasAuthenticator extends AbstractAccountAuthenticator {
        /**
         * Kept to derive the Exchange account type in addAccount.
         */
        private Context context;

        public EasAuthenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // Both keys must be present; a null options bundle or one holding only the username
            // falls through to interactive setup.
            if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)
                    && options.containsKey("username")) {
                // The account name is the supplied username, typed with the Exchange account type;
                // no user data bundle is stored.
                final Account account = new Account(options.getString("username"),
                        Protocol.getExchangeAccountType(context));
                AccountManager.get(EasEmailAuthenticatorService.this).addAccountExplicitly(account,
                        options.getString(AccountManager.KEY_PASSWORD), null);

                // An absent key counts as false, so every authority is marked syncable but syncs
                // automatically only when its option is true. Example: contacts=true with no
                // calendar key enables contacts auto-sync and leaves calendar off.
                boolean syncContacts = options.containsKey("contacts") && options.getBoolean("contacts");
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, syncContacts);

                boolean syncCalendar = options.containsKey("calendar") && options.getBoolean("calendar");
                ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
                ContentResolver.setSyncAutomatically(account, "com.android.calendar", syncCalendar);

                boolean syncEmail = options.containsKey("email") && options.getBoolean("email");
                ContentResolver.setIsSyncable(account, EmailContent.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, EmailContent.AUTHORITY, syncEmail);

                boolean syncTask = options.containsKey("task") && options.getBoolean("task");
                ContentResolver.setIsSyncable(account, "com.velnenor.tasks.provider", 1);
                ContentResolver.setSyncAutomatically(account, "com.velnenor.tasks.provider", syncTask);

                // The result names the account just added, with the same name and type.
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, options.getString("username"));
                result.putString(AccountManager.KEY_ACCOUNT_TYPE,
                        Protocol.getExchangeAccountType(context));
                return result;
            } else {
                Bundle simpleResult = new Bundle();
                Intent addAccount = AccountSetupBasics.exchangeSetupIntent(EasEmailAuthenticatorService.this, false);
                // Putting the response in the intent lets the setup activity report its outcome to
                // the AccountManager caller.
                addAccount.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                // Returning KEY_INTENT makes AccountManager launch setup instead of receiving an
                // account.
                simpleResult.putParcelable(AccountManager.KEY_INTENT, addAccount);
                return simpleResult;
            }
        }
    }
}
