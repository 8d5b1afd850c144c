package com.sonyericsson.email.receiver;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.sonyericsson.email.utils.AccountProvider;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.Controller;
import com.velnenor.email.Email;
import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.provider.AccountReconciler;
import com.velnenor.emailcommon.EmailAddressValidator;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;
import com.velnenor.email.Preferences;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This Service creates account from a BroadcastReceiver message (intent).
 */
public class AccountCreationService extends JobIntentService {

    /**
     * Validates e-mail addresses.
     */
    private final EmailAddressValidator mEmailValidator = new EmailAddressValidator();

    /**
     * Returns security flags for the security setting stored under the given key.
     * @param bundle Bundled data
     * @param securityFlagName The key of the security setting.
     * @return An integer representing the security flags.
     */
    private int getSecurityFlags(Bundle bundle, String securityFlagName) {
        String security = bundle.getString(securityFlagName);
        int securityFlags = 0;

        // Security flag to trust all certificates.
        boolean trustAllCerts = bundle.getBoolean("trustAllCertificates", false);
        if (trustAllCerts) {
            securityFlags |= 8;
        }

        if (!TextUtils.isEmpty(security)) {
            securityFlags |= 4;
            securityFlags |= security.toUpperCase(Locale.US).contains("TLS") ? 2 : 1;
        }
        return securityFlags;
    }

    /**
     * Returns a Email Provider account corresponding to the given email address.
     * @param emailAddress E-mail address for search.
     * @return Returns an account where the given email address is equal to the account's email
     *         address field.
     */
    private Account findAccountByEmail(String emailAddress) {
        Cursor accountCursor = getContentResolver().query(Account.RESTORE_URI, Account.CONTENT_PROJECTION, "emailAddress=?", new String[]{emailAddress}, null);
        if (accountCursor == null)
            return null;
        try {
            while (accountCursor.moveToNext()) {
                long accountId = accountCursor.getLong(0);
                Account account = Account.restoreAccountWithId(this, accountId);
                if (account != null) {
                    return account;
                }
            }
        } finally {
            accountCursor.close();
        }
        return null;
    }

    /**
     * Starts a new account creation.
     * @param context - the application context.
     * @param intent  - the intent with action, data and bundled data where the details of the
     *                account are defined.
     */
    public static void startAccountCreation(@NonNull Context context, Intent intent) {
        intent.setComponent(new ComponentName(context, AccountCreationService.class));
        enqueueWork(context, AccountCreationService.class, 67108864, intent);
    }

    /**
     * Deletes an account with same the given email address.
     * @param bundleExtras the bundle extras containing "email" address.
     */
    private void deleteAccountSilently(Bundle bundleExtras) {
        String email = bundleExtras.getString("email");
        Account account = findAccountByEmail(email);
        if (account != null) {
            Controller.getInstance(this).deleteAccount(getBaseContext(), account.id);

            AccountManager accountManager = AccountManager.get(this);
            String accountType = Protocol.isEas(this, account.getIncomingHostAuth(this).mProtocol) ? "com.velnenor.exchange" : "com.velnenor.email";
            accountManager.removeAccount(new android.accounts.Account(email, accountType),null, null);
        }
    }

    /**
     * Updates account's "HostAuth" incoming and outgoing information to create an EAS account.
     * @param account The account.
     * @param bundle The bundle.
     */
    private void setEasHostAuth(Account account, Bundle bundle) {
       Elog.verbose(AccountCreationService.class, "Begin set hostAuth for eas from bundle");
        HostAuth outgoingAuth;
        HostAuth incommingAuth = account.getIncomingHostAuth(this);
        String domain = bundle.getString("domain");
        String username = bundle.getString("username");
        if (domain != null && !"".equals(domain)) {
            username = domain + "\\" + username;
        }
        int securityFlags = getSecurityFlags(bundle, "inSecurity");
        // Update incomming host auth
        incommingAuth.setLogin(username, bundle.getString("password"));
        incommingAuth.setConnection(Protocol.getEasProtocol(this), bundle.getString("inServer"), bundle.getInt("inPort"), securityFlags, bundle.getString("clientCertificateAlias"));
        // Update outgoing host auth
        outgoingAuth = account.getOutgoingHostAuth(this);
        outgoingAuth.setLogin(username, bundle.getString("password"));
        outgoingAuth.setConnection(Protocol.getEasProtocol(this), bundle.getString("inServer"), bundle.getInt("inPort"), securityFlags, bundle.getString("clientCertificateAlias"));
    }

    /**
     * Updates account's "HostAuth" incoming information from the bundle.
     * @param account The account.
     * @param bundle The bundle.
     * @param incommingAuth Not used; the account's incoming HostAuth is updated.
     */
    private void setReceiveHostAuth(Account account, Bundle bundle, HostAuth incommingAuth) {
        Elog.verbose(AccountCreationService.class, "Begin set hostAuth for Receive from bundle");
        int securityFlags;// Update incomming host auth
        securityFlags = getSecurityFlags(bundle, "inSecurity");
        incommingAuth = account.getIncomingHostAuth(getBaseContext());
        incommingAuth.setLogin(getLoginOrEmail(bundle, "inLogin"), bundle.getString("password"));
        incommingAuth.setConnection(bundle.getString("serviceType"), bundle.getString("inServer"), bundle.getInt("inPort"), securityFlags);
    }

    private void applyProvider(Account account, AccountSettingsUtils.Provider provider) {
        AccountUtilities.applySyncInterval(account, provider);
        account.setRingtone(provider.ringtoneUri);
        if (TextUtils.isEmpty(provider.ringtoneUri)) {
            account.flags = (account.flags & ~0x1000000);
        } else {
            account.flags = (account.flags | 0x1000000);
        }


        if((provider.mFlags & 1) == 0) {
            account.flags = (account.flags & ~1);
        }else{
            account.flags = (account.flags | 1);
        }

        if((provider.mFlags & 2) == 0) {
            account.flags = (account.flags & ~2);
        }else{
            account.flags = (account.flags | 2);
        }

    }

    /**
     * Sends a broadcast to signal callers of an updated result.
     * @param action the action for the broadcast.
     * @param bundle the bundle of data.
     * @param result the result code, 0 on success.
     * @param resultCode the result code from the Account Manager.
     * @param errorCodeName the name of the error code.
     */
    private void sendResultBroadcast(String action, Bundle bundle, int result, int resultCode, String errorCodeName) {
        String action_result = "com.velnenor.email.CREATE_ACCOUNT_SILENT_RESULT";
        if ("com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM".equals(action)) {
            action_result = "com.velnenor.email.CREATE_ACCOUNT_SILENT_XTM_RESULT";
        }
        Intent result_intent = new Intent(action_result);
        result_intent.putExtra("success", result == 0);
        result_intent.putExtra("1.2", bundle.getString("version"));
        result_intent.putExtra("email", bundle.getString("email"));
        result_intent.putExtra("errorCode", resultCode);
        result_intent.putExtra("errorMessage", errorCodeName);
        result_intent.putExtra("intent", action);
        sendBroadcast(result_intent,"com.velnenor.email.permission.CREATE_ACCOUNT_SILENT");
    }

    /**
     * Updates an EAS account password account manager. It also notifies the Email Provider account
     * database.
     * @param existingAcc the Email Provider account.
     * @param email the email address of the account manager account.
     * @param password the password.
     * @return True if the password was updated, false otherwise.
     */
    private boolean updateEasAccountPassword(Account existingAcc, String email, String password) {
        AccountManager am = AccountManager.get(this);
        boolean ret = true;
        android.accounts.Account amAcc = new android.accounts.Account(email, "com.velnenor.exchange");
        try {
            am.setPassword(amAcc, password);
            HostAuth hostAuth = existingAcc.getIncomingHostAuth(this);
            hostAuth.mPassword = password;
            hostAuth.update(this, hostAuth.toContentValues());
        } catch (RuntimeException e) {
            ret = false;
            Elog.printError(AccountCreationService.class, "updateEasAccountPassword() failed");
        }
        return ret;
    }

    /**
     * Validates a request of account creation from an intent and its bundled data.
     * @param action the intent action string.
     * @param bundle the bundled data of the intent.
     * @return True if the request is valid, false otherwise.
     */
    private boolean validateRequest(String action, Bundle bundle) {
        String result;
        if (!isSupportedVersion(bundle)) {
            result = "RESULT_INVALID_VERSION";
        } else if (!hasRequiredParameters(bundle)) {
            result = "RESULT_MISSING_REQUIRED_PARAMETER";
        } else if (!mEmailValidator.isValid(bundle.getString("email"))) {
            result = "EMAIL_ADDRESS_MALFORMED";
        } else {    // email address is valid
            return true;
        }
        sendResultBroadcast(action, bundle, 1, 0, result);
            return false;
    }

    /**
     * Adds a new account to the system account manager based on the given credentials.
     * @param email - the email address of the new account.
     * @param password - the password of the new account.
     * @param bundle - the bundle containing more data concerning the new account. Like "version".
     * @param incommingAuth - the host authentication details for the new account.
     * @return True if the account was added to the system, false otherwise.
     */
    private boolean addSystemAccount(String email, String password, Bundle bundle, HostAuth incommingAuth) {
        Elog.verbose(AccountCreationService.class, "Add System Account start");
        // Add in Account Manager
        Bundle amParams = new Bundle();
        amParams.putString("username", email);
        amParams.putString("password", password);
        amParams.putBoolean("email", bundle.getBoolean("syncEmail",  true));
        amParams.putBoolean("contacts", bundle.getBoolean("syncContacts"));
        amParams.putBoolean("calendar", bundle.getBoolean("syncCalendar"));

        // Create an account in account manager
        AccountManager accountManager = AccountManager.get(this);

        AccountManagerFuture<Bundle> future = accountManager.addAccount(Protocol.isEas(this, incommingAuth.mProtocol) ? Protocol.getExchangeAccountType(this) : Protocol.getImapAccountType(this), null, null, amParams, null, null, null);
        Bundle result = null;
        try {
            result = future.getResult(5, TimeUnit.SECONDS);
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            result = null;
        }
        return hasAuthResult(result);
    }

    private String getAccountDisplayName(Bundle bundle) {
        String accountDisplayName = bundle.getString("displayName");
        if (accountDisplayName == null) {
            accountDisplayName = bundle.getString("email");
        }
        return accountDisplayName;
    }

    /**
     * Returns the login string or the email address string (both from the bundle).
     * @param bundle the bundle from previous parsed intent.
     * @param loginKey the login key string.
     * @return the login string or the email address string (both from the bundle).
     */
    private String getLoginOrEmail(Bundle bundle, String loginKey) {
        String loginKeyValue = bundle.getString(loginKey);
        if (loginKeyValue == null) {
            loginKeyValue = bundle.getString("email");
        }
        return loginKeyValue;
    }

    /**
     * Updates account's "HostAuth" outgoing information from the bundle.
     * @param account Account object
     * @param bundle Bundled data
     * @param outgoingAuth Not used; the account's outgoing HostAuth is updated.
     */
    private void setSendHostAuth(Account account, Bundle bundle, HostAuth outgoingAuth) {
        int securityFlags;
        Elog.verbose(AccountCreationService.class, "Begin set hostAuth for send from bundle");
        securityFlags = getSecurityFlags(bundle, "outSecurity");
        outgoingAuth = account.getOutgoingHostAuth(getBaseContext());
        outgoingAuth.setLogin(getLoginOrEmail(bundle, "outLogin"), bundle.getString("password"));
        outgoingAuth.setConnection(Protocol.getSmtpProtocol(this), bundle.getString("outServer"), bundle.getInt("outPort"), securityFlags);
    }

    /**
     * Extracts the details from the bundled data of an intent and builds an account.
     * @param bundle the bundled data of the intent.
     * @return an initialised new account.
     */
    private Account createAccountFromBundle(Bundle bundle) {

        Account account = AccountProvider.getDefaultAccountData(this).toAccount(this, Protocol.isEas(this, bundle.getString("serviceType")));
        account.partialBodySizeLimit = AccountUtilities.getPartialBodyLimit(this);
        account.displayName = getAccountDisplayName(bundle);
        account.emailAddress = bundle.getString("email");
        // Cleared again once the account has been saved and added to the system
        account.flags |= 0x10;
        account.certificateAlias = bundle.getString("certificateAlias");
        return account;
    }

    /**
     * Validates the authenticator result data and returns it's correctness.
     * @param result the authenticator result bundle.
     * @return True if the bundle contains correct authentication result data, false otherwise.
     */
    private boolean hasAuthResult(Bundle result) {
        return result != null && result.containsKey(AccountManager.KEY_ACCOUNT_NAME) && result.containsKey(AccountManager.KEY_ACCOUNT_TYPE);
    }

    /**
     * Checks if a bundle contains incoming server details.
     * @param bundle the bundle.
     * @return True if the bundle has incoming server details, false otherwise.
     */
    private boolean hasIncomingServer(Bundle bundle) {
        return bundle.containsKey("inPort") && bundle.containsKey("inServer");
    }

    /**
     * Checks if a bundle contains outgoing server details.
     * @param extras the bundle.
     * @return True of the bundle has outgoing server details, false otherwise.
     */
    private boolean hasOutgoingServer(Bundle extras) {
        return extras.containsKey("outPort") && extras.containsKey("outServer");
    }

    /**
     * Checks if a bundle contains a service type details and an incoming server type.
     * @param extras the bundle.
     * @return True if the bundle has a service type details and an incoming server type.
     */
    private boolean hasServiceTypeAndIncomingServer(Bundle extras) {
        return extras.containsKey("serviceType") && hasIncomingServer(extras);
    }

    /**
     * Checks if a given bundle contains a supported version field.
     * @param bundle the bundle.
     * @return true if the bundle declares a supported version code, false otherwise.
     */
    private boolean isSupportedVersion(Bundle bundle) {
        final String version = bundle.getString("version", "0");
        return "1.0".equals(version) ||
            "1.1".equals(version) ||
            "1.2".equals(version);
    }

    /**
     * Checks if a given bundle contains a mandatory fields.
     * @param bundle the bundle which will be checked.
     * @return true if the bundle contains all mandatory fields.
     */
    private boolean hasRequiredParameters(Bundle bundle) {
        // mandatory fields are email, password
        return bundle.containsKey("email") && bundle.containsKey("password");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Elog.info(AccountCreationService.class, "Work handled: " + intent);
        Bundle bundleExtras = intent.getExtras();
        String action = intent.getAction();

        int resultCode = 0;
        String errorCode = "OK";

        if ("com.velnenor.email.DELETE_ACCOUNT_SILENT".equals(action) && bundleExtras != null) {
            deleteAccountSilently(bundleExtras);
            return;
        }

        //Intent validation
        if (bundleExtras == null) {
            bundleExtras = new Bundle();
        }
        if (!validateRequest(action, bundleExtras)) {
            return;
        }

        String email = bundleExtras.getString("email");
        String password = bundleExtras.getString("password");
        String serviceType = bundleExtras.getString("serviceType");
        // Populate account.
        Account account = createAccountFromBundle(bundleExtras);

        try {
            if (Protocol.isEas(this, serviceType)) {

                if (hasServiceTypeAndIncomingServer(bundleExtras)) {
                    setEasHostAuth(account, bundleExtras);
                } else {
                    sendResultBroadcast(action, bundleExtras, 1, 0, "RESULT_MISSING_REQUIRED_PARAMETER");
                    return;
                }
                account.setInitialSyncSize(2);
                account.setProtocolVersion(3);
                account.setEnabled(true);

            } else {
                AccountSettingsUtils.Provider provider = null;

                if ((hasIncomingServer(bundleExtras) && hasOutgoingServer(bundleExtras))) {
                } else {
                    // Do a provider look-up and use the details from there.
                    provider = AccountSettingsUtils.lookupProvider(this, email, password);
                    if (provider != null) {
                        provider.applyEmailAddress(email);
                        // Populate account details.
                        applyProvider(account, provider);
                    }
                }


                if (hasOutgoingServer(bundleExtras)) {
                    setSendHostAuth(account, bundleExtras, null);
                } else {
                    if (provider != null) {
                        HostAuth sendAuth = account.getOutgoingHostAuth(this);
                        sendAuth.setFromUri(provider.outgoingUri);
                        sendAuth.setLogin(provider.outgoingUsername, password);
                    } else {
                        sendResultBroadcast(action, bundleExtras, 1, 0,  "RESULT_INVALID_HOST");
                        return;
                    }
                }
                if (hasIncomingServer(bundleExtras)) {

                    setReceiveHostAuth(account, bundleExtras, null);

                } else {
                    if (provider != null) {
                        HostAuth recvAuth = account.getIncomingHostAuth(this);
                        recvAuth.setFromUri(provider.incomingUri);
                        recvAuth.setLogin(provider.incomingUsername, password);
                    } else {
                        sendResultBroadcast(action, bundleExtras, 1, 0,  "RESULT_INVALID_HOST");
                        return;
                    }
                }

                if (Protocol.isImap(this, account.getIncomingHostAuth(this).mProtocol)) {
                    account.setInitialSyncSize(2);
                    account.flags |= 0x800;
                }

            }

            final Account duplicateAccount = Utility.findExistingAccount(this,
                    -1L,
                    account.getIncomingHostAuth(this).mAddress ,
                    account.getIncomingHostAuth(this).mLogin);
            if (duplicateAccount != null) {
                resultCode = 1;
                errorCode = "RESULT_DUPLICATE_ACCOUNT";

                // For EAS the password of the existing account is updated instead of
                // returning RESULT_DUPLICATE_ACCOUNT.
                if (Protocol.isEas(this, serviceType)) {
                    AccountReconciler.sSuspended = true;
                    if (updateEasAccountPassword(duplicateAccount, email, password)) {
                        Email.hasAccounts(this);
                        resultCode = 0;
                        errorCode = "OK";
                    }
                    AccountReconciler.sSuspended = false;
                }
                sendResultBroadcast(action, bundleExtras, resultCode, 0, errorCode);
                return;
            }
        } catch (URISyntaxException e) {
            resultCode = 1;
            errorCode = "RESULT_INVALID_HOST";
            sendResultBroadcast(action, bundleExtras, resultCode, 0, errorCode);
            return;
        }
        errorCode = "RESULT_UNKNOWN";
        // Create account in account manager
        AccountReconciler.sSuspended = true;
        if (account.save(this) != null) {
            Preferences.getPreferences(this).setAccountCreationTime(account.id);
            boolean result = addSystemAccount(email, password, bundleExtras, account.getIncomingHostAuth(this));
            ContentValues values = new ContentValues();
            account.flags &= ~0x10;
            values.put("flags", account.flags);
            int updated = account.update(this, values);
            if (updated == 1 && result) {
                Email.hasAccounts(this);
                resultCode = 0;
                errorCode = "OK";
                sendResultBroadcast(action, bundleExtras, resultCode, 0, errorCode);
                NotificationController.getInstance(this).removeChannel(account.getId());
                AccountReconciler.sSuspended = false;
                return;
            }
        }
        resultCode = 1;
        sendResultBroadcast(action, bundleExtras, resultCode, 0, errorCode);
        AccountReconciler.sSuspended = false;
    }
}
