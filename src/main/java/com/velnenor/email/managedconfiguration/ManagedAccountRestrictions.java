/*
 * Holds one managed account's settings, read from a restrictions Bundle or from a JSON string, and
 * compares one set of settings with another. fromBundle builds an instance only when the Bundle
 * has a non-empty username. toJsonString writes every field to JSON and fromJsonString reads it
 * back, and both turn JSONException into IllegalStateException. This lets a set be kept as text
 * and later checked against newer restrictions through equals, isSameAccount and the
 * package-private methods ending in Changed. Each of those methods tests one field of this
 * instance against the same field of the other. All fields are final, so an instance never changes
 * after a constructor fills it.
 */
package com.velnenor.email.managedconfiguration;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.base.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will hold all the necessary information needed to sync a managed account.
 */
public class ManagedAccountRestrictions {

    /**
     * Each key is used three times: in the Bundle constructor, in the JSON constructor and in
     * toJson. Renaming one key changes what is read from restrictions and also breaks reading of
     * JSON strings written with the old name.
     */
    private static final String EXCHANGE_EMAIL_ADDRESS = "exchange_email_address";
    private static final String EXCHANGE_HOST = "exchange_host";
    private static final String EXCHANGE_TRUST_ALL_CERTIFICATES = "exchange_trust_all_certificates";
    private static final String EXCHANGE_SSL_REQUIRED = "exchange_ssl_required";
    private static final String EXCHANGE_DISPLAY_NAME = "exchange_display_name";
    private static final String EXCHANGE_USERNAME = "exchange_username";
    private static final String EXCHANGE_PROMPT_PASSWORD = "exchange_prompt_password";
    private static final String EXCHANGE_PASSWORD = "exchange_password";
    private static final String EXCHANGE_DEFAULT_SYNC_WINDOW = "exchange_default_sync_window";
    private static final String EXCHANGE_DEFAULT_SYNC_SCHEDULE = "exchange_default_sync_schedule";
    private static final String EXCHANGE_DEVICE_ID = "exchange_device_id";
    private static final String EXCHANGE_DEFAULT_SIGNATURE = "exchange_default_signature";
    private static final String EXCHANGE_SYNC_EMAIL = "exchange_sync_email";
    private static final String EXCHANGE_SYNC_CONTACTS = "exchange_sync_contacts";
    private static final String EXCHANGE_SYNC_CALENDAR = "exchange_sync_calendar";
    private static final String EXCHANGE_LOGIN_CERTIFICATE_ALIAS = "exchange_login_certificate_alias";
    private static final String EXCHANGE_DOMAIN = "exchange_domain";

    /**
     * Every field is assigned once, in one of the two constructors. The String fields may be null,
     * except username: fromBundle rejects an empty one, and the JSON constructor reads it as a
     * required key.
     */
    private final String emailAddress;
    private final String host;
    private final boolean trustAllCertificates;
    private final boolean sslRequired;
    private final String displayName;
    private final String username;
    private final boolean promptPassword;
    private final String password;
    private final int defaultSyncWindow;
    private final int defaultSyncSchedule;
    private final String deviceId;
    private final String defaultSignature;
    private final boolean syncEmail;
    private final boolean syncContacts;
    private final boolean syncCalendar;
    private final String loginCertificateAlias;
    private final String domain;

    /**
     * Missing boolean entries read as false. Sync window and schedule arrive as strings, and
     * missing ones take the built-in defaults 6 and -1; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private ManagedAccountRestrictions(Bundle bundle) {
        emailAddress = bundle.getString(EXCHANGE_EMAIL_ADDRESS);
        host = bundle.getString(EXCHANGE_HOST);
        trustAllCertificates = bundle.getBoolean(EXCHANGE_TRUST_ALL_CERTIFICATES, false);
        sslRequired = bundle.getBoolean(EXCHANGE_SSL_REQUIRED, false);
        displayName = bundle.getString(EXCHANGE_DISPLAY_NAME);
        username = bundle.getString(EXCHANGE_USERNAME);
        promptPassword = bundle.getBoolean(EXCHANGE_PROMPT_PASSWORD, false);
        password = bundle.getString(EXCHANGE_PASSWORD);
        // Example: a restrictions value "30" gives 30, an absent entry gives 6, and an empty
        // string makes parseInt throw.
        defaultSyncWindow = Integer.parseInt(bundle.getString(EXCHANGE_DEFAULT_SYNC_WINDOW, "6"));
        defaultSyncSchedule =
                Integer.parseInt(bundle.getString(EXCHANGE_DEFAULT_SYNC_SCHEDULE, "-1"));
        deviceId = bundle.getString(EXCHANGE_DEVICE_ID);
        defaultSignature = bundle.getString(EXCHANGE_DEFAULT_SIGNATURE);
        syncEmail = bundle.getBoolean(EXCHANGE_SYNC_EMAIL);
        syncContacts = bundle.getBoolean(EXCHANGE_SYNC_CONTACTS);
        syncCalendar = bundle.getBoolean(EXCHANGE_SYNC_CALENDAR);
        loginCertificateAlias = bundle.getString(EXCHANGE_LOGIN_CERTIFICATE_ALIAS);
        domain = bundle.getString(EXCHANGE_DOMAIN);
    }

    /**
     * Every key must be present, or the getter throws JSONException, except the optional string
     * keys, which toJson omits when unset and which read back as null. The sync values are written
     * as JSON numbers by toJson and read back through getString, so 30 becomes "30" and is parsed
     * to 30 again.
     */
    private ManagedAccountRestrictions(JSONObject jsonObject) throws JSONException {
        emailAddress = optStringOrNull(jsonObject, EXCHANGE_EMAIL_ADDRESS);
        host = optStringOrNull(jsonObject, EXCHANGE_HOST);
        trustAllCertificates = jsonObject.getBoolean(EXCHANGE_TRUST_ALL_CERTIFICATES);
        sslRequired = jsonObject.getBoolean(EXCHANGE_SSL_REQUIRED);
        displayName = optStringOrNull(jsonObject, EXCHANGE_DISPLAY_NAME);
        // Unlike the other strings, username goes through getString, so JSON without it throws
        // JSONException, which fromJson turns into IllegalStateException.
        username = jsonObject.getString(EXCHANGE_USERNAME);
        promptPassword = jsonObject.getBoolean(EXCHANGE_PROMPT_PASSWORD);
        password = optStringOrNull(jsonObject, EXCHANGE_PASSWORD);
        // getString turns a stored number such as -1 into the text "-1", and parseInt then gives
        // -1 again.
        defaultSyncWindow = Integer.parseInt(jsonObject.getString(EXCHANGE_DEFAULT_SYNC_WINDOW));
        defaultSyncSchedule = Integer.parseInt(jsonObject.getString(EXCHANGE_DEFAULT_SYNC_SCHEDULE));
        deviceId = optStringOrNull(jsonObject, EXCHANGE_DEVICE_ID);
        defaultSignature = optStringOrNull(jsonObject, EXCHANGE_DEFAULT_SIGNATURE);
        syncEmail = jsonObject.getBoolean(EXCHANGE_SYNC_EMAIL);
        syncContacts = jsonObject.getBoolean(EXCHANGE_SYNC_CONTACTS);
        syncCalendar = jsonObject.getBoolean(EXCHANGE_SYNC_CALENDAR);
        loginCertificateAlias = optStringOrNull(jsonObject, EXCHANGE_LOGIN_CERTIFICATE_ALIAS);
        domain = optStringOrNull(jsonObject, EXCHANGE_DOMAIN);
    }

    /**
     * isNull is true both when the key is absent and when it holds JSON null. Either case gives
     * null, so a value that toJson left out because it was null reads back as null.
     */
    private static String optStringOrNull(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.isNull(key) ? null : jsonObject.getString(key);
    }

    /**
     * Parse a ManagedAccountRestriction from a {@link Bundle}
     *
     * @param bundle A {@link Bundle} containing the ManagedAccountRestrictions parameters
     * @return A ManagedAccountRestrictions instance if a username is set, null otherwise.
     */
    public static ManagedAccountRestrictions fromBundle(Bundle bundle) {
        // A null Bundle gives null rather than an exception, so callers must check the result.
        if (bundle == null) {
            return null;
        } else if (TextUtils.isEmpty(bundle.getString(EXCHANGE_USERNAME))) {
            // An empty or missing username also gives null, so every instance built from a Bundle
            // has a non-empty username. getAccountName and usernameChanged rely on this.
            return null;
        }
        return new ManagedAccountRestrictions(bundle);
    }

    /**
     * Creates a {@link ManagedAccountRestrictions} from a Json string.
     * @param json A json string
     * @return a {@link ManagedAccountRestrictions} or null if the json string was null
     */
    @Nullable
    static ManagedAccountRestrictions fromJsonString(String json) {
        // A null string, such as nothing saved yet, gives null. Malformed text does not give null:
        // it ends in IllegalStateException.
        if (json == null) {
            return null;
        }
        try {
            // The JSONObject constructor throws JSONException on text that is not a valid JSON
            // object. The catch below turns it into IllegalStateException.
            final JSONObject jsonObject = new JSONObject(json);
            return fromJson(jsonObject);
        } catch (JSONException e) {
            // This should never be reached if everything is coded correctly.
            throw new IllegalStateException("Exception while parsing json string for managed "
                    + "restrictions: " + e);
        }
    }

    /**
     * Creates a ManagedAccountRestrictions object from a JSONObject
     *
     * @param jsonObject The JSONObject with all the data.
     * @return the parsed {@link ManagedAccountRestrictions}
     */
    private static ManagedAccountRestrictions fromJson(JSONObject jsonObject) {
        // The JSON constructor throws JSONException when a required key is missing or has the
        // wrong type. That exception is turned into IllegalStateException here, so callers see no
        // checked exception.
        try {
            return new ManagedAccountRestrictions(jsonObject);
        } catch (JSONException e) {
            // This should only happen if something is wrong with the way we write and read json data.
            throw new IllegalStateException("Exception while trying to create" +
                    "ManagedAccountRestrictions from json string: " + e);
        }
    }

    /**
     * Creates a {@link JSONObject} from this ManagedAccountRestrictions
     *
     * @return a ManagedAccountRestrictions represented as {@link JSONObject}
     * @throws JSONException if a value can not be written
     */
    private JSONObject toJson() throws JSONException {
        // The sync window and schedule go in as JSON numbers and every flag goes in as a JSON
        // boolean. A null String field is left out of the object.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(EXCHANGE_EMAIL_ADDRESS, emailAddress);
        jsonObject.put(EXCHANGE_HOST, host);
        jsonObject.put(EXCHANGE_TRUST_ALL_CERTIFICATES, trustAllCertificates);
        jsonObject.put(EXCHANGE_SSL_REQUIRED, sslRequired);
        jsonObject.put(EXCHANGE_DISPLAY_NAME, displayName);
        jsonObject.put(EXCHANGE_USERNAME, username);
        jsonObject.put(EXCHANGE_PROMPT_PASSWORD, promptPassword);
        jsonObject.put(EXCHANGE_PASSWORD, password);
        jsonObject.put(EXCHANGE_DEFAULT_SYNC_WINDOW, defaultSyncWindow);
        jsonObject.put(EXCHANGE_DEFAULT_SYNC_SCHEDULE, defaultSyncSchedule);
        jsonObject.put(EXCHANGE_DEVICE_ID, deviceId);
        jsonObject.put(EXCHANGE_DEFAULT_SIGNATURE, defaultSignature);
        jsonObject.put(EXCHANGE_SYNC_EMAIL, syncEmail);
        jsonObject.put(EXCHANGE_SYNC_CONTACTS, syncContacts);
        jsonObject.put(EXCHANGE_SYNC_CALENDAR, syncCalendar);
        jsonObject.put(EXCHANGE_LOGIN_CERTIFICATE_ALIAS, loginCertificateAlias);
        jsonObject.put(EXCHANGE_DOMAIN, domain);
        return jsonObject;
    }

    /**
     * Creates a json string representation.
     *
     * @return A json string representing this ManagedAccountRestrictions
     */
    String toJsonString() {
        try {
            // toString gives the compact form of the object, which fromJsonString accepts again.
            return toJson().toString();
        } catch (JSONException e) {
            // This should never be reached as long as we maintain the JSON methods correctly:
            throw new IllegalStateException("Exception while trying to create " +
                    "json string for managed restrictions: " + e);
        }
    }

    /**
     * Two sets count as the same account when their account names match, including the domain
     * prefix. The same username under a different domain is therefore a different account, even
     * when the host and the other fields agree.
     */
    public boolean isSameAccount(@NonNull ManagedAccountRestrictions other) {
        // getAccountName is not null for an instance with a username, so equals is called on a
        // real String here.
        return getAccountName().equals(other.getAccountName());
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    boolean hostChanged(ManagedAccountRestrictions other) {
        // Objects.equal treats two nulls as equal, so a host missing on both sides counts as
        // unchanged.
        return !Objects.equal(host, other.getHost());
    }

    public String getDeviceId() {
        return deviceId;
    }

    boolean trustAllCertificatesChanged(ManagedAccountRestrictions other) {
        return trustAllCertificates != other.isTrustAllCertificates();
    }

    /**
     * Joins the domain and the username with a backslash when a domain is set. For example, domain
     * CORP and username jdoe give CORP\jdoe.
     */
    public String getAccountName() {
        // TextUtils.isEmpty is true for both null and "", so an empty domain gives the bare
        // username, without a leading backslash.
        if (!TextUtils.isEmpty(domain)){
            return domain+"\\"+username;
        } else {
            return username;
        }
    }

    boolean displayNameChanged(ManagedAccountRestrictions other) {
        return !Objects.equal(displayName, other.getDisplayName());
    }

    public String getHost() {
        return host;
    }

    boolean passwordChanged(ManagedAccountRestrictions other) {
        return !Objects.equal(password, other.getPassword());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than instanceof, so an instance of a subclass never equals
        // an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        ManagedAccountRestrictions that = (ManagedAccountRestrictions) o;
        // Primitive fields are compared first, with plain inequality. The String fields that
        // follow go through Objects.equal, which is null-tolerant. All seventeen fields take part.
        if (trustAllCertificates != that.trustAllCertificates) return false;
        if (sslRequired != that.sslRequired) return false;
        if (promptPassword != that.promptPassword) return false;
        if (defaultSyncWindow != that.defaultSyncWindow) return false;
        if (defaultSyncSchedule != that.defaultSyncSchedule) return false;
        if (syncEmail != that.syncEmail) return false;
        if (syncContacts != that.syncContacts) return false;
        if (syncCalendar != that.syncCalendar) return false;
        if (!Objects.equal(emailAddress, that.emailAddress)) return false;
        if (!Objects.equal(host, that.host)) return false;
        if (!Objects.equal(displayName, that.displayName)) return false;
        if (!Objects.equal(username, that.username)) return false;
        if (!Objects.equal(password, that.password)) return false;
        if (!Objects.equal(deviceId, that.deviceId)) return false;
        if (!Objects.equal(defaultSignature, that.defaultSignature)) return false;
        if (!Objects.equal(loginCertificateAlias, that.loginCertificateAlias)) return false;
        return Objects.equal(domain, that.domain);

    }

    public boolean isTrustAllCertificates() {
        return trustAllCertificates;
    }

    boolean defaultSyncWindowChanged(ManagedAccountRestrictions other) {
        return defaultSyncWindow != other.getDefaultSyncWindow();
    }

    public boolean isSslRequired() {
        return sslRequired;
    }

    boolean defaultSyncScheduleChanged(ManagedAccountRestrictions other) {
        return defaultSyncSchedule != other.getDefaultSyncSchedule();
    }

    public String getDisplayName() {
        return displayName;
    }

    boolean defaultSignatureChanged(ManagedAccountRestrictions other) {
        return !Objects.equal(defaultSignature, other.getDefaultSignature());
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen fields that equals compares, so equal instances always have
        // equal hash codes. A field added to one method must also be added to the other.
        return Objects.hashCode(emailAddress, host, trustAllCertificates, sslRequired, displayName,
                username, promptPassword, password, defaultSyncWindow, defaultSyncSchedule, deviceId,
                defaultSignature, syncEmail, syncContacts, syncCalendar, loginCertificateAlias, domain);
    }

    public boolean isPromptPassword() {
        return promptPassword;
    }

    boolean syncEmailChanged(ManagedAccountRestrictions other) {
        return syncEmail != other.isSyncEmail();
    }

    public String getPassword() {
        return password;
    }

    boolean syncContactsChanged(ManagedAccountRestrictions other) {
        return syncContacts != other.isSyncContacts();
    }

    public int getDefaultSyncWindow() {
        return defaultSyncWindow;
    }

    boolean syncCalendarChanged(ManagedAccountRestrictions other) {
        return syncCalendar != other.isSyncCalendar();
    }

    public int getDefaultSyncSchedule() {
        return defaultSyncSchedule;
    }

    boolean loginCertificateAliasChanged(ManagedAccountRestrictions other) {
        return !Objects.equal(loginCertificateAlias, other.getLoginCertificateAlias());
    }

    public String getDefaultSignature() {
        return defaultSignature;
    }

    boolean domainChanged(ManagedAccountRestrictions other) {
        return !Objects.equal(domain, other.getDomain());
    }

    public boolean isSyncEmail() {
        return syncEmail;
    }

    public boolean isSyncContacts() {
        return syncContacts;
    }

    public boolean isSyncCalendar() {
        return syncCalendar;
    }

    public String getLoginCertificateAlias() {
        return loginCertificateAlias;
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    boolean usernameChanged(ManagedAccountRestrictions other) {
        // Calls equals on username directly, with no null check. This relies on username being set
        // on this instance, which fromBundle and the JSON constructor ensure.
        return !username.equals(other.getUsername());
    }
}
