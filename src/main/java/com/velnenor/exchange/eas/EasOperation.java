/*
 * Runs one Exchange ActiveSync command against a server and turns the outcome into an integer
 * result. Subclasses supply the command name, body and response handling; performOperation loops
 * around sendRequest, which builds URL, headers and body on an HttpURLConnection, and then returns
 * what handleResponse gives for a 200, saves a redirect's new host and retries, provisions and
 * retries, or maps the HTTP status to a negative code. When no protocol version is known, an
 * EasOptions request runs first and picks the highest version both sides support. Child operations
 * built from a parent share its Account and HostAuth objects, and abort may be called from another
 * thread.
 */
package com.velnenor.exchange.eas;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.sonyericsson.email.utils.Device;
import com.velnenor.email.SecurityPolicy;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.exchange.CommandStatusException;
import com.velnenor.exchange.CommandStatusException.CommandStatus;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.R;
import com.velnenor.exchange.adapter.EnterprisePolicy;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Base of all EAS commands: posts the command built by the subclass to the account's server with
 * the account's credentials (Basic authentication), protocol version and policy key, follows
 * server redirects (451), provisions the account when the server asks for it (449 or a
 * provisioning status in the response) and hands a successful response to the subclass.
 * <p>
 * {@link #performOperation()} returns what {@link #handleResponse(EasResponse)} returns for a
 * successful response, else one of the negative RESULT_ codes.
 */
public abstract class EasOperation {
    /** Operation was stopped before it finished. */
    public static final int RESULT_ABORT = -1;
    /** The request must be sent again (after a redirect or provisioning). */
    public static final int RESULT_RESTART = -2;
    /**
     * Returned once more redirects than MAX_REDIRECTS arrive within one performOperation call.
     */
    public static final int RESULT_TOO_MANY_REDIRECTS = -3;
    /** The server could not be reached or the connection broke. */
    public static final int RESULT_NETWORK_PROBLEM = -4;
    public static final int RESULT_FORBIDDEN = -5;
    public static final int RESULT_PROVISIONING_ERROR = -6;
    public static final int RESULT_AUTHENTICATION_ERROR = -7;
    public static final int RESULT_CLIENT_CERTIFICATE_REQUIRED = -8;
    /**
     * Returned when the server lists no version from SUPPORTED_VERSIONS, or answers the Options
     * request with HTTP 400.
     */
    public static final int RESULT_PROTOCOL_VERSION_UNSUPPORTED = -9;
    /**
     * Returned when sending the request fails with an SSLException.
     */
    public static final int RESULT_CERTIFICATE_ERROR = -10;
    /** The account or its server settings could not be loaded. */
    public static final int RESULT_ACCOUNT_ID_INVALID = -11;
    public static final int RESULT_OTHER_FAILURE = -99;
    /** The account is on security hold: its policies are not in force. */
    public static final int RESULT_SECURITY_HOLD = -100;

    /** The protocol versions this engine speaks, lowest first. */
    static final String[] SUPPORTED_VERSIONS = {"2.5", "12.0", "12.1", "14.0", "14.1"};
    /**
     * Used while no version is known, including for the Options request itself.
     */
    static final String DEFAULT_PROTOCOL_VERSION = "14.1";

    /**
     * Counted per performOperation call: with 3, the fourth redirect ends the call with
     * RESULT_TOO_MANY_REDIRECTS.
     */
    private static final int MAX_REDIRECTS = 3;
    /**
     * One counter serves both HTTP 449 and provisioning command statuses: the third provisioning
     * attempt in one call returns RESULT_PROVISIONING_ERROR instead.
     */
    private static final int MAX_PROVISION_TRIES = 2;
    static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    /**
     * The connect timeout is fixed; the read timeout comes from getTimeout, which subclasses can
     * override.
     */
    static final int COMMAND_TIMEOUT_MS = 60 * 1000;
    private static final String WBXML_CONTENT_TYPE = "application/vnd.ms-sync.wbxml";

    protected final Context mContext;
    /**
     * Replaced by a freshly loaded copy after provisioning, and its securitySyncKey then holds the
     * final policy key.
     */
    protected Account mAccount;
    /**
     * Null when the account or its settings could not be loaded, which makes performOperation
     * return RESULT_ACCOUNT_ID_INVALID; redirects change its address in place.
     */
    protected HostAuth mHostAuth;
    private final long mAccountId;
    /**
     * Null until known; performOperation then runs EasOptions first to fill it.
     */
    private String mProtocolVersion;
    /**
     * Volatile because abort reads it from another thread to disconnect the request in flight.
     */
    private volatile HttpURLConnection mConnection;
    /**
     * Volatile for the same reason; once set, the next loop pass and any failed read return
     * RESULT_ABORT until resetStopped clears it.
     */
    private volatile boolean mStopped;

    protected EasOperation(Context context, long accountId) {
        mContext = context;
        mAccountId = accountId;
        // If the account row is gone, mHostAuth stays null and performOperation fails before any
        // network traffic.
        mAccount = Account.restoreAccountWithId(context, accountId);
        if (mAccount != null) {
            mHostAuth = HostAuth.restoreHostAuthWithId(context, mAccount.hostAuthKeyRecv);
            mProtocolVersion = mAccount.protocolVersion;
        }
    }

    protected EasOperation(Context context, Account account) {
        mContext = context;
        mAccount = account;
        mAccountId = account != null ? account.id : -1;
        if (account != null) {
            // Settings already attached to the account object are used before loading them by key.
            mHostAuth = account.hostAuthRecv != null ? account.hostAuthRecv
                    : HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);
            mProtocolVersion = account.protocolVersion;
        }
    }

    /** Runs in the same account and connection settings as the given operation. */
    protected EasOperation(EasOperation parent) {
        // The Account and HostAuth references are shared, so a redirect handled by the child moves
        // the parent's host as well; the protocol version String is only read now, which is why
        // EasOptions sets it on its parent explicitly.
        mContext = parent.mContext;
        mAccount = parent.mAccount;
        mAccountId = parent.mAccountId;
        mHostAuth = parent.mHostAuth;
        mProtocolVersion = parent.mProtocolVersion;
    }

    /** An operation against server settings that belong to no stored account (validation). */
    protected EasOperation(Context context, HostAuth hostAuth) {
        // With no account there is no stored version, so the first performOperation runs
        // EasOptions, and provisioning only collects the policy.
        mContext = context;
        mAccount = null;
        mAccountId = -1;
        mHostAuth = hostAuth;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public Account getAccount() {
        return mAccount;
    }

    /** The command name sent as Cmd=, optionally followed by further query parameters. */
    protected abstract String getCommand();

    /** The request body, or null when no request can be built (the operation then fails). */
    protected abstract HttpEntity getRequestEntity();

    /**
     * Handles a successful (200) response.
     *
     * @return the result of the operation; negative values are failures.
     */
    protected abstract int handleResponse(EasResponse response)
            throws IOException, CommandStatusException;

    /** The read timeout of the request. */
    protected int getTimeout() {
        return COMMAND_TIMEOUT_MS;
    }

    /** The HTTP method of the request: POST, or OPTIONS for EasOptions. */
    protected String getRequestMethod() {
        return "POST";
    }

    /** Whether the command needs the account's policy key; all commands but the first do. */
    protected boolean addPolicyKeyHeader() {
        return true;
    }

    /** The content type of the request body. */
    protected String getRequestContentType() {
        return WBXML_CONTENT_TYPE;
    }

    /** Called when the server moved the mailbox; the new host is saved. */
    protected void onRedirect(String newHost) {
        // The in-memory address always changes, so the restarted request goes to the new host;
        // storage is written only when the settings have a row (id above 0).
        mHostAuth.mAddress = newHost;
        if (mHostAuth.id > 0) {
            ContentValues cv = new ContentValues(1);
            cv.put("address", newHost);
            mHostAuth.update(mContext, cv);
        }
    }

    /** The protocol version in use, as a number. */
    public double getProtocolVersion() {
        // A version that is not a number falls back to 14.1, the same as the default.
        String version = mProtocolVersion != null ? mProtocolVersion : DEFAULT_PROTOCOL_VERSION;
        try {
            return Double.parseDouble(version);
        } catch (NumberFormatException e) {
            return 14.1;
        }
    }

    protected String getProtocolVersionString() {
        return mProtocolVersion != null ? mProtocolVersion : DEFAULT_PROTOCOL_VERSION;
    }

    protected void setProtocolVersion(String version) {
        mProtocolVersion = version;
    }

    /** Wraps a finished serializer as the request body. */
    protected HttpEntity makeEntity(Serializer s) {
        // The serializer must already be finished with done, since its bytes are taken here.
        ByteArrayEntity entity = new ByteArrayEntity(s.toByteArray());
        entity.setContentType(WBXML_CONTENT_TYPE);
        return entity;
    }

    /** Stops the operation; a request in progress is broken off. */
    public void abort() {
        mStopped = true;
        // Read once into a local so a concurrent change of mConnection cannot turn into a null
        // dereference between the check and the call.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    protected boolean isStopped() {
        return mStopped;
    }

    protected void resetStopped() {
        mStopped = false;
    }

    /**
     * Sends the command and handles the answer, following redirects and provisioning.
     */
    public int performOperation() {
        // Covers both a missing account and server settings that could not be loaded.
        if (mHostAuth == null) {
            Elog.error(EasOperation.class, "performOperation: no account or server settings");
            return RESULT_ACCOUNT_ID_INVALID;
        }
        // Provision requests still run while the account is on hold, so a child
        // EasProvisionRequest is not blocked here.
        if (mAccount != null && (mAccount.flags & Account.FLAGS_SECURITY_HOLD) != 0
                && !(this instanceof EasProvisionRequest)) {
            Elog.info(EasOperation.class, "Account is on security hold");
            return RESULT_SECURITY_HOLD;
        }
        int redirects = 0;
        int provisions = 0;
        // Each pass sends the command once; a redirect or successful provisioning continues the
        // loop to send it again, and every other outcome returns.
        while (true) {
            if (mStopped) {
                return RESULT_ABORT;
            }
            // EasOptions is excluded because it runs this same loop and would otherwise start yet
            // another Options request.
            if (mProtocolVersion == null && !(this instanceof EasOptions)) {
                int result = new EasOptions(this).getProtocolVersionResult();
                if (result < 0) {
                    return result;
                }
            }
            EasResponse response;
            try {
                response = sendRequest();
            } catch (SSLException e) {
                Elog.errorWithThrowable(EasOperation.class, "SSL failure", e);
                return RESULT_CERTIFICATE_ERROR;
            } catch (IOException e) {
                Elog.info(EasOperation.class, "Network problem: " + e);
                // Breaking the connection in abort surfaces here as an IOException, so mStopped
                // tells an abort from a real network failure.
                return mStopped ? RESULT_ABORT : RESULT_NETWORK_PROBLEM;
            } catch (IllegalStateException e) {
                // Thrown by sendRequest when a POST has no request body.
                Elog.errorWithThrowable(EasOperation.class, "No request", e);
                return RESULT_OTHER_FAILURE;
            }
            try {
                if (response.isSuccess()) {
                    try {
                        return handleResponse(response);
                    } catch (CommandStatusException e) {
                        int status = e.mStatus;
                        Elog.info(EasOperation.class, getCommand() + ": command status " + status);
                        // A provisioning status inside a 200 response is handled like HTTP 449 and
                        // draws on the same counter.
                        if (CommandStatus.isNeedsProvisioning(status)) {
                            if (++provisions > MAX_PROVISION_TRIES) {
                                return RESULT_PROVISIONING_ERROR;
                            }
                            int result = provision();
                            if (result != RESULT_RESTART) {
                                return result;
                            }
                            continue;
                        } else if (CommandStatus.isDeniedAccess(status)) {
                            return RESULT_FORBIDDEN;
                        }
                        // Any other command status is a plain failure.
                        return RESULT_OTHER_FAILURE;
                    } catch (IOException e) {
                        Elog.info(EasOperation.class, "Failure reading response: " + e);
                        return mStopped ? RESULT_ABORT : RESULT_NETWORK_PROBLEM;
                    }
                }
                // Redirect and provisioning checks come before the generic mapping, so 451 and 449
                // lead to a retry instead of an error result.
                if (response.isRedirectError()) {
                    if (++redirects > MAX_REDIRECTS) {
                        return RESULT_TOO_MANY_REDIRECTS;
                    }
                    int result = handleRedirect(response);
                    if (result != RESULT_RESTART) {
                        return result;
                    }
                    continue;
                }
                if (response.isProvisionError()) {
                    if (++provisions > MAX_PROVISION_TRIES) {
                        return RESULT_PROVISIONING_ERROR;
                    }
                    int result = provision();
                    if (result != RESULT_RESTART) {
                        return result;
                    }
                    continue;
                }
                return handleHttpError(response);
            } finally {
                // Every response is closed, including each one a continue leaves behind before the
                // next pass sends a new request.
                response.close();
            }
        }
    }

    /** Maps a failed (non-200) response to a result code. */
    protected int handleHttpError(EasResponse response) {
        int status = response.getStatus();
        Elog.info(EasOperation.class, getCommand() + ": HTTP status " + status);
        // Checks run in order: authentication, forbidden, the Options-only 400, then statuses of
        // 500 and up as network problems; for example 503 gives RESULT_NETWORK_PROBLEM and 404
        // gives RESULT_OTHER_FAILURE.
        if (response.isAuthError()) {
            return RESULT_AUTHENTICATION_ERROR;
        } else if (response.isForbidden()) {
            return RESULT_FORBIDDEN;
        } else if (status == 400 && "Options".equals(getCommand())) {
            return RESULT_PROTOCOL_VERSION_UNSUPPORTED;
        } else if (status >= 500) {
            return RESULT_NETWORK_PROBLEM;
        }
        return RESULT_OTHER_FAILURE;
    }

    /**
     * Handles a redirect (451 with X-MS-Location, or an HTTP redirect): the mailbox moved to
     * another host, which is saved.
     *
     * @return {@link #RESULT_RESTART} to send the command to the new host, else a failure.
     */
    protected int handleRedirect(EasResponse response) {
        String host = findRedirectHost(response);
        // A redirect carrying neither header fails instead of retrying against the same host.
        if (host == null) {
            return RESULT_OTHER_FAILURE;
        }
        Elog.info(EasOperation.class, "Redirected to " + host);
        onRedirect(host);
        return RESULT_RESTART;
    }

    /** The host named by a redirect response (X-MS-Location or Location). */
    static String findRedirectHost(EasResponse response) {
        String location = response.getHeader("X-MS-Location");
        if (location == null) {
            location = response.getHeader("Location");
        }
        if (location == null) {
            return null;
        }
        // A full URL in the header yields just its host; a bare host name, for which URI finds no
        // host, or a value URI cannot parse is returned as it stands.
        try {
            URI uri = new URI(location);
            return uri.getHost() != null ? uri.getHost() : location;
        } catch (Exception e) {
            return location;
        }
    }

    /** The URL of the command for the current server settings. */
    protected String getRequestUrl() {
        String command = getCommand();
        StringBuilder sb = new StringBuilder(getServerUri());
        // getCommand may already carry further parameters, such as SendMail&SaveInSent=T, which
        // follow Cmd= unchanged; User and DeviceId are URL-encoded, DeviceType is constant.
        sb.append("?Cmd=").append(command);
        sb.append("&User=").append(encode(mHostAuth.mLogin));
        sb.append("&DeviceId=").append(encode(getDeviceId()));
        sb.append("&DeviceType=").append(getDeviceType());
        return sb.toString();
    }

    /** scheme://host[:port]/Microsoft-Server-ActiveSync for the server settings. */
    protected String getServerUri() {
        // Bit 1 of the flags selects https. Example: with https and port 443 or 0 no port is
        // added; with https and port 8443 the URI gets :8443.
        boolean ssl = (mHostAuth.mFlags & 1) != 0;
        StringBuilder sb = new StringBuilder(ssl ? "https://" : "http://");
        sb.append(mHostAuth.mAddress);
        int port = mHostAuth.mPort;
        if (port > 0 && port != (ssl ? 443 : 80)) {
            sb.append(':').append(port);
        }
        sb.append("/Microsoft-Server-ActiveSync");
        return sb.toString();
    }

    protected String getDeviceId() {
        try {
            String id = Device.getDeviceId(mContext, false);
            // An empty id, a missing one or a failure reading it falls back to a fixed id, so the
            // URL always carries a DeviceId.
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (IOException | RuntimeException e) {
            Elog.errorWithThrowable(EasOperation.class, "No device id", e);
        }
        return "androidc0000000";
    }

    protected static String getDeviceType() {
        return "Android";
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter rather than the text null.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    /** The Basic authentication header for the server settings. */
    protected String getAuthorization() {
        // A null login or password counts as empty; login u and password p give u:p, sent as Basic
        // dTpw, and NO_WRAP keeps the header on one line.
        String login = mHostAuth.mLogin != null ? mHostAuth.mLogin : "";
        String password = mHostAuth.mPassword != null ? mHostAuth.mPassword : "";
        String credentials = login + ":" + password;
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    /** The policy key to send; "0" before the account is provisioned. */
    protected String getPolicyKey() {
        // Once provision has stored the final key in mAccount.securitySyncKey, the retried request
        // sends it from here.
        if (mAccount != null && !TextUtils.isEmpty(mAccount.securitySyncKey)) {
            return mAccount.securitySyncKey;
        }
        return "0";
    }

    /** Opens the connection, sends the request and reads the status line. */
    protected EasResponse sendRequest() throws IOException {
        HttpEntity entity = null;
        // The body is built before any connection is opened, so a missing body fails without
        // network traffic; OPTIONS requests send none.
        if ("POST".equals(getRequestMethod())) {
            entity = getRequestEntity();
            if (entity == null) {
                throw new IllegalStateException(getCommand() + ": no request entity");
            }
        }
        URL url = new URL(getRequestUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection && (mHostAuth.mFlags & 8) != 0) {
            trustAll((HttpsURLConnection) connection);
        }
        // Published before connecting so abort can disconnect it while connecting or writing.
        mConnection = connection;
        // The connection does not follow redirects itself, so performOperation sees them and saves
        // the new host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(getTimeout());
        connection.setUseCaches(false);
        connection.setRequestMethod(getRequestMethod());
        connection.setRequestProperty("Authorization", getAuthorization());
        connection.setRequestProperty("MS-ASProtocolVersion", getProtocolVersionString());
        connection.setRequestProperty("User-Agent", "Android-EAS/" + getDeviceType());
        connection.setRequestProperty("Connection", "keep-alive");
        // EasOptions turns this off, so its request carries no policy key.
        if (addPolicyKeyHeader()) {
            connection.setRequestProperty("X-MS-PolicyKey", getPolicyKey());
        }
        try {
            if (entity != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", getRequestContentType());
                long length = entity.getContentLength();
                // With a known length the body is streamed without buffering; an unknown length of
                // -1 keeps the connection's default buffering.
                if (length >= 0) {
                    connection.setFixedLengthStreamingMode(length);
                }
                try (OutputStream os = connection.getOutputStream()) {
                    entity.writeTo(os);
                }
            }
            // A stop while the request was made: reading the answer would send it again
            if (mStopped) {
                throw new IOException(getCommand() + " stopped");
            }
            return EasResponse.fromConnection(connection);
        } catch (IOException e) {
            // The connection is dropped on failure, and the exception still reaches
            // performOperation for mapping.
            connection.disconnect();
            throw e;
        }
    }

    private static void trustAll(HttpsURLConnection connection) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            Elog.errorWithThrowable(EasOperation.class, "Cannot trust all certificates", e);
        }
    }

    /**
     * Provisions the account: fetches the server's policy, hands it to the security policy of
     * the app and acknowledges it to get the final policy key.
     *
     * @return {@link #RESULT_RESTART} when the command can be sent again, else a failure.
     */
    protected int provision() {
        // First request: no acknowledgement key, so policy key 0 is sent and the answer carries
        // the policy and a temporary key.
        EasProvisionRequest request = new EasProvisionRequest(this, null, null, false);
        int result = request.performOperation();
        if (result != 1) {
            // A non-negative result other than 1 becomes RESULT_PROVISIONING_ERROR, so callers
            // never get a success code from a failed request.
            return result < 0 ? result : RESULT_PROVISIONING_ERROR;
        }
        if (request.mRemoteWipe) {
            Elog.info(EasOperation.class, "Server requests a remote wipe");
            // The wipe is acknowledged with status 1 before it starts; the acknowledgement's own
            // result is not checked, and the command ends with RESULT_ABORT.
            new EasProvisionRequest(this, request.mPolicyKey, "1", true).performOperation();
            SecurityPolicy.getInstance(mContext).remoteWipe();
            return RESULT_ABORT;
        }
        if (mAccount == null) {
            // Validation: the policy goes back to the setup screens
            mProvisionedPolicy = request.mPolicy;
            // Returning a failure stops the command; the policy stays in mProvisionedPolicy for
            // the caller to read.
            return RESULT_PROVISIONING_ERROR;
        }
        // Second request acknowledges the policy with the temporary key and status 1; its answer
        // carries the final key.
        EasProvisionRequest ack = new EasProvisionRequest(this, request.mPolicyKey, "1", false);
        result = ack.performOperation();
        if (result != 1 || ack.mPolicyKey == null) {
            return RESULT_PROVISIONING_ERROR;
        }
        SecurityPolicy securityPolicy = SecurityPolicy.getInstance(mContext);
        securityPolicy.setAccountPolicy(mContext, mAccount.id, request.mPolicy, ack.mPolicyKey,
                true);
        // The account is reloaded after setAccountPolicy and its flags checked for a security
        // hold; securitySyncKey is set on the in-memory copy either way, so getPolicyKey sends the
        // final key on the retry.
        Account account = Account.restoreAccountWithId(mContext, mAccount.id);
        if (account != null) {
            mAccount = account;
        }
        mAccount.securitySyncKey = ack.mPolicyKey;
        if ((mAccount.flags & Account.FLAGS_SECURITY_HOLD) != 0) {
            return RESULT_SECURITY_HOLD;
        }
        // RESULT_RESTART makes performOperation send the original command again.
        return RESULT_RESTART;
    }

    /** The policy found while validating server settings, if the server asked for one. */
    protected Policy mProvisionedPolicy;

    /**
     * Queues a message for sending: it goes to the account's outbox, from where the next sync
     * sends it.
     */
    protected void sendMessage(Account account, EmailContent.Message message) {
        // The outbox is found by the same mailbox type that EasFullSyncOperation.sendOutbox reads,
        // so that sync sends the message; without an outbox nothing is saved.
        Mailbox outbox = Mailbox.restoreMailboxOfType(mContext, account.id, 4);
        if (outbox == null) {
            Elog.error(EasOperation.class, "sendMessage: no outbox");
            return;
        }
        message.mailboxKey = outbox.id;
        message.accountKey = account.id;
        // The message is saved before the sync is requested, so the sync finds it in the outbox.
        message.save(mContext);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // The extras name no mailbox, so the full sync sends the outbox and then syncs the inbox.
        ContentResolver.requestSync(new android.accounts.Account(account.emailAddress,
                "com.velnenor.exchange"), EmailContent.AUTHORITY, extras);
    }

    /**
     * OPTIONS request: finds the highest protocol version that both sides speak.
     */
    static class EasOptions extends EasOperation {
        /**
         * Kept to hand the chosen version to the operation that needed it.
         */
        private final EasOperation mParent;
        /**
         * The raw MS-ASProtocolVersions header, or null if the server sent none.
         */
        private String mServerVersions;

        EasOptions(EasOperation parent) {
            super(parent);
            mParent = parent;
        }

        @Override
        protected String getCommand() {
            return "Options";
        }

        @Override
        protected String getRequestMethod() {
            return "OPTIONS";
        }

        @Override
        protected String getRequestUrl() {
            // OPTIONS goes to the bare server URI, without Cmd, User or device parameters.
            return getServerUri();
        }

        @Override
        protected boolean addPolicyKeyHeader() {
            return false;
        }

        @Override
        protected HttpEntity getRequestEntity() {
            return null;
        }

        @Override
        protected int handleResponse(EasResponse response) {
            // A missing header gives null, which pickVersion turns into
            // RESULT_PROTOCOL_VERSION_UNSUPPORTED.
            mServerVersions = response.getHeader("MS-ASProtocolVersions");
            return 1;
        }

        /**
         * Runs the request and sets the chosen version on this operation and the parent.
         *
         * @return 1, or a failure code.
         */
        int getProtocolVersionResult() {
            // Set first so this request sends a version header and performOperation does not start
            // another Options run.
            setProtocolVersion(DEFAULT_PROTOCOL_VERSION);
            int result = performOperation();
            if (result != 1) {
                return result;
            }
            String version = pickVersion(mServerVersions);
            if (version == null) {
                return RESULT_PROTOCOL_VERSION_UNSUPPORTED;
            }
            mParent.setProtocolVersion(version);
            // The parent stores the version on its account through onProtocolVersionFound, so
            // later operations for that account skip the Options request.
            mParent.onProtocolVersionFound(version);
            return 1;
        }
    }

    /** Called when the protocol version was learned from the server; the account keeps it. */
    protected void onProtocolVersionFound(String version) {
        // Validation operations without a stored account keep the version only in memory.
        if (mAccount != null && mAccount.id > 0) {
            mAccount.protocolVersion = version;
            ContentValues cv = new ContentValues(1);
            cv.put("protocolVersion", version);
            mAccount.update(mContext, cv);
        }
    }

    /** The highest supported version in a comma separated list, or null. */
    static String pickVersion(String serverVersions) {
        if (serverVersions == null) {
            return null;
        }
        String best = null;
        // Example: 2.5,12.0,14.1,16.0 picks 14.1, as 16.0 is not in SUPPORTED_VERSIONS and among
        // matches the numerically highest wins; matching is by exact string after trimming, so
        // 14.00 matches nothing.
        for (String v : serverVersions.split(",")) {
            v = v.trim();
            for (String supported : SUPPORTED_VERSIONS) {
                if (supported.equals(v)
                        && (best == null || Double.parseDouble(v) > Double.parseDouble(best))) {
                    best = v;
                }
            }
        }
        return best;
    }

    /**
     * One Provision request: without a policy key it asks for the policy; with the temporary key
     * and a status it acknowledges the policy (or a remote wipe) and gets the final key.
     */
    static class EasProvisionRequest extends EasOperation {
        /**
         * Null for the first request; set together with mAckStatus to acknowledge a policy or a
         * remote wipe.
         */
        private final String mAckKey;
        private final String mAckStatus;
        private final boolean mRemoteWipeAck;
        /**
         * Filled by handleResponse from the parser, for provision to read.
         */
        String mPolicyKey;
        Policy mPolicy;
        boolean mRemoteWipe;

        EasProvisionRequest(EasOperation parent, String ackKey, String ackStatus,
                boolean remoteWipeAck) {
            super(parent);
            mAckKey = ackKey;
            mAckStatus = ackStatus;
            mRemoteWipeAck = remoteWipeAck;
        }

        private String getPolicyType() {
            // From 12.0 the WBXML policy format is asked for, below that the XML one.
            return getProtocolVersion() >= 12.0 ? "MS-EAS-Provisioning-WBXML"
                    : "MS-WAP-Provisioning-XML";
        }

        @Override
        protected String getCommand() {
            return "Provision";
        }

        @Override
        protected String getPolicyKey() {
            // Replaces the account's key: the first request sends 0 even if the account already
            // has a key, and acknowledgements send the temporary key.
            return mAckKey != null ? mAckKey : "0";
        }

        @Override
        protected HttpEntity getRequestEntity() {
            Serializer s = new Serializer();
            s.start(901);
            // A remote wipe acknowledgement carries only the status inside the wipe element; a
            // policy request carries the policy type, plus the key and status when acknowledging.
            if (mRemoteWipeAck) {
                s.start(908).data(907, mAckStatus).end();
            } else {
                s.start(902).start(903);
                s.data(904, getPolicyType());
                if (mAckKey != null) {
                    s.data(905, mAckKey);
                    s.data(907, mAckStatus);
                }
                s.end().end();
            }
            s.end().done();
            return makeEntity(s);
        }

        @Override
        protected int handleResponse(EasResponse response) throws IOException {
            if (response.isEmpty()) {
                return RESULT_OTHER_FAILURE;
            }
            ProvisionParser parser = new ProvisionParser(mContext, response.getInputStream());
            if (!parser.parse()) {
                // A status other than 1 without a remote wipe ends provisioning as an error.
                return RESULT_PROVISIONING_ERROR;
            }
            mPolicyKey = parser.mPolicyKey;
            mPolicy = parser.mPolicy;
            mRemoteWipe = parser.mRemoteWipe;
            return 1;
        }

        @Override
        protected int provision() {
            // The Provision command itself is never provisioned
            return RESULT_PROVISIONING_ERROR;
        }
    }

    /**
     * Parses a Provision response: status, policy key and the EAS provisioning document. The
     * rules the document asks for that this device can't apply are listed, by name, in the
     * policy's unsupported list.
     */
    static class ProvisionParser extends Parser {
        private final Context mContext;
        /**
         * Names of the rules this device can't apply, gathered by restrict and at the end of
         * parseProvisionDoc.
         */
        private final ArrayList<String> mUnsupported = new ArrayList<>();
        String mPolicyKey;
        Policy mPolicy;
        boolean mRemoteWipe;
        private int mStatus;

        ProvisionParser(Context context, InputStream in) throws IOException {
            super(in);
            mContext = context;
        }

        @Override
        public boolean parse() throws IOException {
            // A response whose first tag is not the Provision root throws instead of returning
            // false.
            if (nextTag(START_DOCUMENT) != 901) {
                throw new EasParserException();
            }
            boolean ok = false;
            while (nextTag(START_DOCUMENT) != DONE) {
                if (tag == 907) {
                    mStatus = getValueInt();
                    // The last status read decides ok; a remote wipe element makes the parse
                    // succeed whatever the status.
                    ok = mStatus == 1;
                } else if (tag == 902) {
                    parsePolicies();
                } else if (tag == 908) {
                    mRemoteWipe = true;
                    skipTag();
                } else {
                    skipTag();
                }
            }
            return ok || mRemoteWipe;
        }

        private void parsePolicies() throws IOException {
            while (nextTag(902) != END) {
                if (tag == 903) {
                    parsePolicy();
                } else {
                    skipTag();
                }
            }
        }

        private void parsePolicy() throws IOException {
            // Key and document are read from each policy element; with several, the last one wins.
            while (nextTag(903) != END) {
                if (tag == 905) {
                    mPolicyKey = getValue();
                } else if (tag == 906) {
                    while (nextTag(906) != END) {
                        if (tag == 909) {
                            mPolicy = parseProvisionDoc();
                        } else {
                            skipTag();
                        }
                    }
                } else {
                    skipTag();
                }
            }
            // mPolicy is never left null after a policy element, even when it held no provisioning
            // document.
            if (mPolicy == null) {
                mPolicy = new Policy();
            }
        }

        /**
         * Notes a rule of the enterprise policy tag that the server asks for and the device
         * can't apply.
         *
         * @return whether the rule is asked for
         */
        private boolean restrict(int tag, boolean asked) {
            EnterprisePolicy.EnterprisePolicyItem item = EnterprisePolicy.findItemByTag(tag);
            // Rules that are not asked for, or that the device supports, add nothing; the value
            // returned is asked unchanged, so callers store the same boolean.
            if (asked && item != null && !item.isSupported(mContext)) {
                mUnsupported.add(mContext.getString(item.getErrorStringResId()));
            }
            return asked;
        }

        private Policy parseProvisionDoc() throws IOException {
            Policy policy = new Policy();
            boolean passwordEnabled = false;
            boolean alphanumeric = false;
            // Each rule tag sets one field; a rule missing from the document keeps the value a new
            // Policy starts with.
            while (nextTag(909) != END) {
                switch (tag) {
                    case 910:
                        passwordEnabled = getValueInt() == 1;
                        break;
                    case 911:
                        alphanumeric = getValueInt() == 1;
                        break;
                    case 912:
                        policy.mRequireEncryptionExternal = restrict(912, getValueInt() == 1);
                        break;
                    case 913:
                        policy.mRequireRecoveryPassword = getValueInt() == 1;
                        break;
                    case 916:
                        policy.mPasswordMinLength = getValueInt();
                        break;
                    case 917:
                        policy.mMaxScreenLockTime = getValueInt();
                        break;
                    case 918:
                        policy.mPasswordMaxFails = getValueInt();
                        break;
                    case 920:
                        // Here asked means a value of 0, simple passwords not allowed, so the
                        // stored flag is its inverse: 0 gives false, 1 gives true.
                        policy.mAllowSimplePassword = !restrict(920, getValueInt() == 0);
                        break;
                    case 921:
                        policy.mPasswordExpirationDays = getValueInt();
                        break;
                    case 922:
                        policy.mPasswordHistory = getValueInt();
                        break;
                    case 923:
                        policy.mDisableMountingExternalStorage = restrict(923, getValueInt() == 0);
                        break;
                    case 924:
                        policy.mDontAllowCamera = getValueInt() == 0;
                        break;
                    case 925:
                        policy.mRequireEncryption = getValueInt() == 1;
                        break;
                    case 926:
                        policy.mDisableNonMarketApps1 = restrict(926, getValueInt() == 0);
                        break;
                    case 927:
                        policy.mDisableNonMarketApps2 = restrict(927, getValueInt() == 0);
                        break;
                    case 928:
                        policy.mPasswordComplexChars = getValueInt();
                        break;
                    case 929:
                        policy.mDisableWifi = restrict(929, getValueInt() == 0);
                        break;
                    case 930:
                        policy.mDisableTextMessaging = restrict(930, getValueInt() == 0);
                        break;
                    case 931:
                        policy.mDisablePopImapEmail = restrict(931, getValueInt() == 0);
                        break;
                    case 932:
                        // 0 no Bluetooth, 1 hands-free only, 2 allowed: stored as how strict
                        int bluetooth = getValueInt();
                        // Worked values: 0 gives 2, 1 gives 1, and 2 or more gives 0 because
                        // restrict is not asked.
                        policy.mBluetoothPermission =
                                restrict(932, bluetooth < 2) ? 2 - bluetooth : 0;
                        break;
                    case 933:
                        policy.mDisableInfrared = restrict(933, getValueInt() == 0);
                        break;
                    case 935:
                        policy.mDisableLocalDesktopSync = restrict(935, getValueInt() == 0);
                        break;
                    case 936:
                        policy.maxCalendarLookback = getValueInt();
                        break;
                    case 937:
                        policy.disallowHtml = getValueInt() == 0;
                        break;
                    case 938:
                        policy.maxEmailLookback = getValueInt();
                        break;
                    case 939:
                        policy.maxTextTruncationSize = getValueInt();
                        break;
                    case 940:
                        policy.maxHtmlTruncationSize = getValueInt();
                        break;
                    case 941:
                        policy.requireSignedMessages = getValueInt() == 1;
                        break;
                    case 942:
                        policy.requireEncryptedMessages = getValueInt() == 1;
                        break;
                    case 943:
                        policy.signatureAlgorithm = getValue();
                        break;
                    case 944:
                        policy.encryptionAlgorithm = getValue();
                        break;
                    case 945:
                        policy.encryptionAlgorithmNegotiation = getValue();
                        break;
                    case 947:
                        policy.mDisableBrowser = restrict(947, getValueInt() == 0);
                        break;
                    case 948:
                        policy.mDisableConsumerEmail = restrict(948, getValueInt() == 0);
                        break;
                    case 950:
                        policy.mDisableTethering = restrict(950, getValueInt() == 0);
                        break;
                    case 951:
                        // The applications that are not allowed, by name
                        while (nextTag(951) != END) {
                            if (tag == 952) {
                                policy.mApplicationList.add(getValue());
                            } else {
                                skipTag();
                            }
                        }
                        // The application list counts as asked only when it named at least one
                        // application.
                        restrict(951, !policy.mApplicationList.isEmpty());
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
            // The password mode is set only when a password is required; the alphanumeric rule
            // alone changes nothing.
            if (passwordEnabled) {
                // Password modes as the security policy knows them: simple or strong
                policy.mPasswordMode = alphanumeric ? 0x40 : 0x20;
            }
            // Device admins can no longer set the password and camera rules
            if (ApiHelper.isPasswordPolicyUnsupported()) {
                // These two rules are noted as unsupported here rather than through restrict.
                if (passwordEnabled) {
                    mUnsupported.add(mContext.getString(R.string.policy_password_required));
                }
                if (policy.mDontAllowCamera) {
                    mUnsupported.add(mContext.getString(R.string.policy_camera_restricted));
                }
            }
            if (!mUnsupported.isEmpty()) {
                // The names are joined with the character of code 1 between them, so a name may
                // contain commas; with no unsupported rule the field keeps its initial value.
                policy.mProtocolPoliciesUnsupported =
                        TextUtils.join(String.valueOf((char) 1), mUnsupported);
            }
            return policy;
        }
    }
}
