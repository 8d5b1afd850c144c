package com.sonyericsson.email.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.sonyericsson.email.utils.AccountProvider;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.customization.AccountData;
import com.velnenor.email.Email;
import com.velnenor.email.R;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.email.service.MailService;
import com.velnenor.email.utils.BaseWeakTask;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;
import com.velnenor.email.Preferences;

import java.util.Arrays;
import java.util.List;

/**
 * Processes OMA CP provisioning messages and sets up a mail account from the
 * incoming and outgoing server settings they contain.
 */
public class ProvisioningReceiverProcessorService extends JobIntentService {

    /** It is possible to get several packets with POP3/IMAP or SMTP settings respectively.
     *  Currently we only take the first matching set. **/
    private static AccountData accountData;

    /** For those values that can be in the separate packets. */
    private static String authUser;
    private static String authSecret;

    /** If these are ports we know to use SSL, indicate this. **/
    private final static List<Integer> sslPorts = Arrays.asList(443, 465, 993, 995);

    /** These are the various APPID values that mean you want MAIL based accounts set up. */
    private final static List<String> mailAppIds = Arrays.asList("110", "143", "25");

    private static boolean pendingPopImap = true;
    private static boolean pendingSmtp = true;

    private ContentValues parseConfig(String[] configLines) {
        ContentValues values = new ContentValues();
        Elog.info(ProvisioningReceiverProcessorService.class,
                "com.sonyericsson.android.omacp.EXTRA_CONFIG:");
        for (String line : configLines) {
            if (!line.endsWith("/START")
                    && !line.endsWith("/END")) {
                String key = extractKey(line);
                String value = extractValue(line);
                // Keep the password out of the log
                Elog.info(ProvisioningReceiverProcessorService.class,
                        "AAUTHSECRET".equals(key) ? key + "=***" : line);
                if (!TextUtils.isEmpty(key)) {
                    values.put(key, value);
                }
            }
        }
        return values;
    }

    private String extractKey(String line) {
        String key = "";
        int index = line.indexOf('=');
        if (index >= 0) {
            key = line.substring(0, index);
            int slashPosition = key.lastIndexOf('/');
            if (slashPosition >= 0) {
                int nextPosition = slashPosition + 1;
                if (nextPosition < line.length()) {
                    key = key.substring(nextPosition);
                }
            }
        }
        return key;
    }

    private String extractValue(String line) {
        String value = "";
        int index = line.indexOf('=');
        if (index >= 0) {
            int nextPosition = index + 1;
            if (nextPosition < line.length()) {
                value = line.substring(nextPosition);
            }
        }
        return value;
    }

    /**
     * Get or instantiate a candidate account data structure
     *
     * @param context The current context.
     * @param key A key into the data.
     * @return The current AccountData or a newly allocated AccountData.
     */
    private static AccountData loadAccountData(Context context, String key) {
        if (accountData == null && !TextUtils.isEmpty(key)) {
            accountData = AccountProvider.getAccountDataFor(context, key);
        }
        if (accountData == null) {
            accountData = AccountProvider.getDefaultAccountData(context);
        }
        return accountData;
    }

    /**
     * Null to empty: convert null to an empty string.
     * @param str String to convert.
     * @return String (never null).
     */
    private static @NonNull String nullToEmpty(final String str) {
        return str == null ? "" : str;
    }

    /**
     * Determine the secure protocol type from the OMA-CP security and port info.
     * @param SEC Security parameter from the OMA-CP message.
     * @param port Port number.
     * @param defaultValue Default value if no known security type was found.
     * @return "ssl", "tls" or the default value.
     */
    private String resolveSecurity(String SEC, int port, String defaultValue) {
        String omaSecType = null;
        if (!TextUtils.isEmpty(SEC)) {
            if (SEC.equals("STARTTLS")) {
                omaSecType = "tls";
            } else if (SEC.equals("SSL/TLS")) {
                omaSecType = "ssl";
            }
        }

        if (omaSecType == null && sslPorts.contains(port)) {
            omaSecType = "ssl";
        }

        if (omaSecType == null) {
            omaSecType = defaultValue;
        }
        return omaSecType;
    }

    /**
     * Saves the collected account data as an account and starts its services.
     */
    private synchronized void finishAccountSetup(Context appContext) {
        Account saveAccount = accountData.toAccount(appContext, false);
        if (saveAccount.getSyncInterval() == 0) {
            saveAccount.setSyncInterval(-1);
        }

        // Place an initial sync restriction on POP and IMAP accounts
        String protocol = accountData.getProtocol();
        if (Protocol.isImap(appContext, protocol)) {
            saveAccount.setMessageLimit(30);
        } else if (Protocol.isPop3(appContext, protocol)) {
            saveAccount.setMessageLimit(getResources().getInteger(R.integer.pop3_initial_message_count));
        }

        if (saveAccount.getEmailAddress().contains("@")) {
            // Use the outgoing login for the sending server
            saveAccount.getOutgoingHostAuth(this)
                    .setLogin(accountData.getOutgoingUsername(), accountData.getOutgoingPassword());
        }

        // Flag accounts without a full email address
        if (TextUtils.isEmpty(saveAccount.getEmailAddress()) || !saveAccount.getEmailAddress().contains("@")) {
            saveAccount.flags |= 0x10;
        }

        // Set partial body download limit
        saveAccount.partialBodySizeLimit = appContext.getResources().getInteger(R.integer.partial_body_size_limit);

        saveAccount.save(appContext);
        Preferences.getPreferences(appContext).setAccountCreationTime(saveAccount.id);
        ChannelManager.getInstance(appContext).accountCreated(saveAccount.id);

        // Start services for accounts with a full email address.
        if (!TextUtils.isEmpty(saveAccount.getEmailAddress()) && saveAccount.getEmailAddress().contains("@")) {
            MailService.startAccountServices(appContext, saveAccount, false, false, false, null);
        }

        accountData = null;
    }

    /**
     * Check for duplicate accounts in a background thread.  If all is ok,
     * create the account and proceed.
     */
    private static class DuplicateCheckTask extends BaseWeakTask {
        private final String serverHost;
        private final String emailAddress;
        private final AccountData data;

        public DuplicateCheckTask(@NonNull Context context,
                @NonNull ProvisioningReceiverProcessorService parent,
                String serverHost, String emailAddress) {
            super(context, parent);
            this.data = accountData;
            this.serverHost = serverHost;
            this.emailAddress = emailAddress;
        }

        protected Account queryDuplicate(Void... params) {
            Context appContext = getContext();
            if (appContext == null) return null;
            return Utility.findExistingAccount(appContext, -1L, serverHost, emailAddress);
        }

        @Override
        protected @NonNull Class getLogClass() {
            return ProvisioningReceiverProcessorService.class;
        }

        protected void onDuplicateResult(Account duplicate) {
            Pair<Context, ProvisioningReceiverProcessorService> pair = getContextAndParent();
            if (pair == null) return;

            Context appContext = pair.first;
            if (duplicate != null) {
                String message = appContext.getString(
                        R.string.account_duplicate_dlg_message_fmt, emailAddress);
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            } else {
                ProvisioningReceiverProcessorService parent = pair.second;
                synchronized (ProvisioningReceiverProcessorService.class) {
                    AccountData current = accountData;
                    accountData = data;
                    parent.finishAccountSetup(appContext);
                    accountData = current;
                }
                Email.setServicesEnabledAsync(appContext);
                appContext.sendBroadcast(new Intent("AccountSetupActivity.close"));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryDuplicate(); // a raw task is run with an Object[], never a Void[]
        }

        @Override
        protected void onPostExecute(Object result) {
            onDuplicateResult((Account) result);
        }
    }

    /**
     * Proceed with the interpreted OTA parameters and create an account once both the
     * incoming and the outgoing settings have been received.
     * @param context A valid context.
     * @param configValues The set of provisioning messages received.
     * @return true if all set.
     */
    private boolean handleAccountValues(Context context, ContentValues configValues) {
        String appId = configValues.getAsString("APPID");

        if (TextUtils.isEmpty(appId) || mailAppIds.contains(appId) == false) {
            // We are only prepared to set up Mail-based accounts.
            Elog.info(ProvisioningReceiverProcessorService.class,
                    "Cannot handle OTA data, appId = " + appId);
            return false;
        }

        String username = configValues.getAsString("AAUTHNAME");
        if (TextUtils.isEmpty(username)) {
            username = nullToEmpty(authUser);
        }
        authUser = username;

        String authSecretLocal = configValues.getAsString("AAUTHSECRET");
        if (TextUtils.isEmpty(authSecretLocal)) {
            authSecretLocal = nullToEmpty(authSecret);
        }
        authSecret = authSecretLocal;

        // This is either a server name (IMAP/POP3 name or SMTP server name) or an IP address
        String serverName = configValues.getAsString("ADDR");
        if (TextUtils.isEmpty(serverName)) {
            return false;
        }

        String domainName;
        if (serverName.trim().matches("(?:\\d{1,3}\\.){3}\\d{1,3}")) {
            domainName = serverName; // for IP address, just use server name as domain name
        } else {
            // drop the first part of the server name to get the domain name
            String[] hostParts = serverName.split("\\.", 2);
            domainName = (hostParts.length > 1 ? hostParts[1] : hostParts[0]).trim();
        }

        String fullUsername;
        if (username.isEmpty()) {
            fullUsername = "";
        } else if (username.contains("@")) {
            String[] parts = username.split("@");
            username = parts[0].trim(); // keep only the part before "@" as user name
            if (parts.length > 1) {
                domainName = parts[1].trim(); // override "domainName"
            }
            fullUsername = nullToEmpty(authUser); // save full name
        } else {
            fullUsername = nullToEmpty(authUser) + "@" + domainName; // save full name
        }

        int port = Integer.parseInt(appId);
        if (configValues.getAsInteger("PORTNBR") != null) {
            port = configValues.getAsInteger("PORTNBR");
        }

        String secSocket = configValues.getAsString("SERVICE");

        accountData = loadAccountData(context, domainName);
        if (accountData == null) {
            Elog.info(ProvisioningReceiverProcessorService.class, "Could not instantiate account data");
            return false;
        }

        boolean isOutgoingPacket = !appId.equals("110")
                && !appId.equals("143");

        if (!isOutgoingPacket) {
            // Adjust the username to match the type of the incoming server
            String usernameToUse;
            if (accountData.isEnabled()) {
                usernameToUse = fullUsername;
            } else {
                usernameToUse = username;
            }
            accountData.setUsername(usernameToUse);
            accountData.setPassword(authSecretLocal);

            String protocol = appId.equals("110") ? "pop3" : "imap";
            accountData.setProtocol(protocol);
            accountData.setServerHost(serverName);
            accountData.setIncomingPort(port);
            String omaSecType = resolveSecurity(
                    secSocket, port, accountData.getSecurityType());
            accountData.setSecurityType(omaSecType);
            pendingPopImap = false;
        } else {
            String usernameToUse;
            if (accountData.isIncomingAuthentication()) {
                usernameToUse = fullUsername;
            } else {
                usernameToUse = username;
            }

            accountData.setOutgoingUsername(usernameToUse);
            accountData.setOutgoingPassword(authSecretLocal);
            accountData.setOutgoingHost(serverName);
            accountData.setOutgoingPort(port);
            String omaSecType = resolveSecurity(
                    secSocket, port, accountData.getOutgoingSecurityType());
            accountData.setOutgoingSecurityType(omaSecType);
            pendingSmtp = false;
        }

        boolean done = !pendingPopImap && !pendingSmtp;
        if (!done) {
            return false;
        } else {
            authUser = null;
            authSecret = null;
            pendingPopImap = true;
            pendingSmtp = true;
        }

        if (TextUtils.isEmpty(accountData.getServerHost())
                || TextUtils.isEmpty(accountData.getOutgoingHost())) {
            Elog.error(ProvisioningReceiverProcessorService.class, "OMA CP Request "
                    + "did NOT contain sufficient data");
            return false;
        }

        boolean inetAccount = !TextUtils.isEmpty(fullUsername);

        String accountLabel = configValues.getAsString("FROM");
        if (TextUtils.isEmpty(accountLabel)) {
            // if FROM header does not exist, use the user's email address
            accountLabel = fullUsername;
        }
        accountData.setAccountName(accountLabel);

        if (inetAccount) {
            // Check for duplicates, and if found show message and abort.
            new DuplicateCheckTask(context, this, accountData.getServerHost(), fullUsername)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            accountData = null;
        } else if (Utility.getFirstRowInt(context, Account.CONTENT_URI, EmailContent.COUNT_PROJECTION,
                "emailAddress not like :1",
                new String[]{"%@%"}, null, 0, 0) < 10) {
            accountData.setAccountName(domainName);
            finishAccountSetup(context);
            sendBroadcast(new Intent("AccountSetupActivity.close"));
        } else {
            accountData = null;
            // Run on UI thread
            new Thread() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(() -> showTooManyToast());
                }

                private void showTooManyToast() {
                    Toast.makeText(ProvisioningReceiverProcessorService.this,
                            getString(R.string.email_strings_failed_push_account_toast_txt,
                            String.valueOf(10)),
                            Toast.LENGTH_LONG).show();
                }
            }.start();
            Elog.info(ProvisioningReceiverProcessorService.class, "Too many push accounts, ignore it!");
        }

        return true;
    }

    /**
     * Queue a received provisioning intent for processing.
     * @param parent Parent context.
     * @param intent Intent that was received.
     */
    public static void startProvisioning(Context parent, Intent intent) {
        Intent receiverIntent = new Intent(parent, ProvisioningReceiverProcessorService.class);
        receiverIntent.putExtra(Intent.EXTRA_INTENT, intent);
        enqueueWork(parent, ProvisioningReceiverProcessorService.class,
                134217728, receiverIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Elog.info(ProvisioningReceiverProcessorService.class, "Work handled: " + intent);
        Intent messageIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        String[] configLines = messageIntent.getStringArrayExtra("com.sonyericsson.android.omacp.EXTRA_CONFIG");
        if (configLines == null) {
            return;
        }
        ContentValues configValues = parseConfig(configLines);
        synchronized (ProvisioningReceiverProcessorService.class) {
            handleAccountValues(this, configValues);
        }
    }
}
