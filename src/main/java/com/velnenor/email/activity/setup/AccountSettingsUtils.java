package com.velnenor.email.activity.setup;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.AccountProvider;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.customization.AccountData;
import com.velnenor.email.R;
import com.velnenor.email.provider.AccountBackupRestore;
import com.velnenor.emailcommon.EmailAddressValidator;
import com.velnenor.emailcommon.VendorPolicyLoader.OAuthProvider;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.mail.log.Elog;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Static helpers shared by the account setup screens: sync interval conversion, default ports,
 * provider lookup from XML resources, OAuth provider loading and e-mail address splitting.
 */
public class AccountSettingsUtils {
	
    /**
     * Normalizes a sync interval against a list of allowed intervals.
     * @param syncInterval The raw sync interval, in seconds
     * @param allowedIntervals A sorted list of allowed intervals. Must contain at least one value.
     * @return -1 for "manual" (zero), the interval in minutes for positive values, or the
     * negative value unchanged. An interval that is not allowed is replaced by the first
     * allowed interval first.
     */
    public static int normalizeSyncInterval(int syncInterval, int[] allowedIntervals) {
        // Sync interval must be one of the allowed values
        if (Arrays.binarySearch(allowedIntervals, syncInterval) < 0) {
            // binarySearch needs allowedIntervals sorted ascending, or a listed value can be
            // rejected. Example: allowed {0, 900, 3600} turns 600 into 0, which then becomes -1.
            syncInterval = allowedIntervals[0];
        }

        // This will convert 0 into -1 ("manual").
        if (syncInterval == 0) {
            syncInterval = -1;
        // positive values are given in seconds, use minutes instead
        } else if (syncInterval > 0) {
            // Integer division truncates: 900 gives 15, 90 gives 1. Negative values other than the
            // converted zero pass through unchanged.
            syncInterval /= 60;
        }

        return syncInterval;
    }

    /**
     * Resolves a requested sync interval: manual (-1) and positive minutes are kept, while push
     * (-2) or any other value takes the fallback, given in seconds and converted as
     * {@link #normalizeSyncInterval} does.
     */
    public static int resolveSyncInterval(int syncInterval, int fallbackInterval) {
        if (syncInterval == -1 || syncInterval > 0) {
            return syncInterval;
        }
        return normalizeSyncInterval(fallbackInterval, new int[] {fallbackInterval});
    }

    /**
     * Returns the default port for a given protocol and security flags.
     */
    public static int getDefaultPort(final Context context, final boolean useSSL,
            final String protocol) {
        // IMAP ports are the fallback for any protocol that is not POP3, EAS or SMTP, including
        // unknown names.
        int newPort = useSSL ? 993 : 143;
        if (Protocol.isPop3(context, protocol)) {
            newPort = useSSL ? 995 : 110;
        } else if (Protocol.isEas(context, protocol)) {
            newPort = useSSL ? 443 : 80;
        } else if (Protocol.isSmtp(context, protocol)) {
            // For SMTP, 465 is implicit TLS and 587 is the submission port used without SSL.
            newPort = useSSL ? 465 : 587;
        }
        return newPort;
    }

    /**
     * Returns the default port for a protocol and host auth security flags: SSL (flag 1) has
     * its own port, while TLS (flag 2) starts on the plain port.
     */
    public static int getPort(final Context context, final int flags, final String protocol) {
        return getDefaultPort(context, (flags & 1) != 0, protocol);
    }
    
    /**
     * Returns the account's default interval after normalizeSyncInterval, so the result is in
     * minutes, or -1 for manual. EAS and always-push accounts draw from the incoming option list;
     * only plain polling accounts use the regular options.
     */
    public static int getAccountSyncInterval(final Account account, final Context context) {
        int syncInterval;
        int[] syncIntervalList;
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        String hostAuthProtocol = (hostAuth != null) ? hostAuth.mProtocol : "";

        AccountData data = AccountProvider.getDefaultAccountData(context);

        boolean isAlwaysPush = account.isAlwaysPush();

        if (Protocol.isEas(context, hostAuthProtocol)) {
            syncInterval = data.getIncomingSyncInterval();
            syncIntervalList = data.getIncomingSyncIntervalOptions();
        } else {
            if (!isAlwaysPush) {
                syncInterval = data.getSyncInterval();
                syncIntervalList = data.getSyncIntervalOptions();
            } else {
                syncInterval = data.getPollSyncInterval();
                syncIntervalList = data.getIncomingSyncIntervalOptions();
            }
        }

        syncInterval = normalizeSyncInterval(syncInterval, syncIntervalList);
        return syncInterval;
    }

    /**
     * For an account that is already saved, saveAccountSettings writes only these columns, so any
     * other changed field is not persisted by that update. Keys must match the provider's column
     * names. Values go in raw, so syncInterval is stored in whatever unit mSyncInterval holds.
     */
    public static ContentValues toContentValues(final Account account) {
            final ContentValues cv = new ContentValues();
            cv.put("displayName", account.getDisplayName());
            cv.put("senderName", account.getSenderName());
            cv.put("signature", account.getSignature());
            cv.put("syncInterval", account.syncInterval);
            cv.put("ringtoneUri", account.getRingtone());
            cv.put("flags", account.flags);
            cv.put("syncLookback", account.syncLookback);
            cv.put("preDownload", account.preDownload);
            cv.put("securitySyncKey", account.securitySyncKey);
            cv.put("calendarSyncLookback", account.calendarSyncLookback);
            cv.put("privateKeyAlias", account.privateKeyAlias);
            cv.put("signingAlgorithm", account.signingAlgorithm);
            cv.put("encryptionAlgorithm", account.encryptionAlgorithm);
            cv.put("initialEmailBodySizeLimit", account.initialEmailBodySizeLimit);
            return cv;
    }
    
    /**
     * Builds a URI that can be used to authorize an account.
     * 
     * @param context A Context
     * @param provider The OAuthProvider to access
     * @param userId The user's id
     * @return A URI that can be used to start the authorization.
     */
    public static Uri buildOAuthUri(final Context context, final OAuthProvider provider, final String userId) {
        // appendQueryParameter encodes each value, so scopes with spaces or a redirect URI with
        // reserved characters are escaped. Parameters already in authEndpoint are kept, and these
        // are added after them.
        Uri.Builder builder = Uri.parse(provider.authEndpoint).buildUpon();

        builder.appendQueryParameter("response_type", provider.responseType);
        builder.appendQueryParameter("client_id", provider.clientId);
        builder.appendQueryParameter("redirect_uri", provider.redirectUri);
        builder.appendQueryParameter("scope", provider.scope);
        builder.appendQueryParameter("state", provider.state);
        // login_hint carries the user's id so the provider can prefill its sign-in form.
        builder.appendQueryParameter("login_hint", userId);

        return builder.build();
    }

    /**
     * Try to find the provider for the given e-mail in the given provider xml.
     * 
     * @param context A Context
     * @param email users email
     * @param providerXmlId the provider xml id
     * @return A Provider, or null if none matches
     */
    public static Provider loadProviderFromXml(final Context context, final String email, final int providerXmlId) {
        // The first provider element whose domain mask matches wins. Its incoming and outgoing
        // tags fill the templates, and it is returned at its end tag. Those tags under
        // non-matching providers are ignored because provider is still null.
        Provider provider = null;
        XmlResourceParser xml = null;

        try {
            xml = context.getResources().getXml(providerXmlId);
            int xmlEventType;
            while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (xmlEventType == XmlResourceParser.START_TAG && "provider".equals(xml.getName())) {
                    final String domainMask = getXmlAttribute(context, xml, "domain");
                    try {
                        // A mask that makes domainMatches throw IllegalArgumentException is logged
                        // with its line, and the scan continues.
                        if (domainMatches(email, domainMask)) {
                            provider = new Provider();
                            provider.domain = email.toLowerCase(Locale.US);
                        }
                    } catch (final IllegalArgumentException e) {
                        int line = xml.getLineNumber();
                        Elog.printError(AccountSettingsUtils.class, "providers line: " + line
                                + "; Domain contains multiple globals");
                    }
                } else if (xmlEventType == XmlResourceParser.START_TAG && "incoming".equals(xml.getName())
                        && provider != null) {
                    provider.incomingUriTemplate = getXmlAttribute(context, xml, "uri");
                    provider.incomingUsernameTemplate = getXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.START_TAG && "outgoing".equals(xml.getName())
                        && provider != null) {
                    provider.outgoingUriTemplate = getXmlAttribute(context, xml, "uri");
                    provider.outgoingUsernameTemplate = getXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.END_TAG && "provider".equals(xml.getName())
                        && provider != null) {
                    // Every provider read from XML requires outgoing authentication; no attribute
                    // turns it off.
                    provider.outgoingAuthentication = true;
                    return provider;
                }
            }
        } catch (final Exception e) {
            Elog.errorWithThrowable(AccountSettingsUtils.class, "Error while trying to load provider settings.", e);
            // Any parser or resource failure yields null, the same result as no match.
            return null;
        } finally {
            if (xml != null) {
                xml.close();
            }
        }

        return null;
    }

    /**
     * @param context A Context
     * @param accountName the account name
     * @param emailName the e-mail
     * @return A Provider, or null if the lookup failed
     */
    public static Provider lookupProvider(final Context context, final String accountName, final String emailName) {
        new Provider();
        Provider provider = null;
        try {
            // Any exception from the lookup is logged and null is returned, so null means either
            // "not found" or "failed".
            provider = AccountProvider.findProvider(context, accountName, emailName);
        } catch (final Exception e1) {
            Elog.errorWithThrowable(AccountSettingsUtils.class, "Can't visit the r2r", e1);
        }

        return provider;
    }

    /**
     * The attribute could be a direct String or String resource Id
     * 
     * @param context A Context
     * @param xml XmlResourceParser
     * @param name the attribute name
     * @return the value of the attribute
     */
    private static String getXmlAttribute(final Context context, final XmlResourceParser xml, final String name) {
        // With 0 as the default, an attribute that is not a resource reference returns its literal
        // text; a missing attribute gives null.
        final int resId = xml.getAttributeResourceValue(null, name, 0);
        if (resId == 0)
            return xml.getAttributeValue(null, name);
        else
            return context.getString(resId);
    }

    /**
     * Builds the label used at the top of the activity.
     */
    public static String getSignedInLabel(final Context context, final String providerId) {
        // Get human readable label for the service provider.
        final OAuthProvider oAuthProvider = findOAuthProviderById(context, providerId);
        // findOAuthProviderById never returns null, so an unknown id still reaches getString with
        // that object's label.
        final String providerLabel = oAuthProvider.label;
        return context.getString(R.string.signed_in_with_service_label, providerLabel);
    }
    
    /**
     * Builds an account name from the first label of the e-mail domain,
     * starting with a title case letter. Returns an empty string for an
     * empty or invalid address.
     */
    public static String getAccountNameFromEmail(String emailAddress) {
        EmailAddressValidator emailAddressValidator = new EmailAddressValidator();
        if (TextUtils.isEmpty(emailAddress) || !emailAddressValidator.isValid(emailAddress)) {
            return "";
        }
        
        String name = emailAddress.replaceAll(".*@([^.]+).*", "$1");
        return Character.toTitleCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Build host name from domain and prefix.
     * @param domain The domain (e.g. "myisp.com")
     * @param prefix Optional text to appear before the domain part (e.g. "mail")
     * @param defaultPrefix The prefix to use if none is provided
     * @return Host name, for example "mail.myisp.com"
     */
    public static String buildHostName(String domain, String prefix, String defaultPrefix) {
        // See if we can do anything with this at all
        int index = domain.indexOf('.');
        // Examples: "example.com" with prefix "imap" gives "imap.example.com". With a non-null
        // prefix, a domain whose first label is imap, pop3, pop or mail (any case) is returned as
        // is. With a null prefix and default "mail", "pop.example.com" gives "mail.example.com",
        // while "mail.example.com" stays unchanged. A domain without a dot is always prefixed:
        // "localhost" gives "imap.localhost".
        String lastSegment = domain;
        if (index != -1) {
             String firstSegment = domain.substring(0, index).toLowerCase(Locale.US);
             // host name already included
             boolean hostGiven = "imap".equals(firstSegment) || "pop3".equals(firstSegment)
                     || "pop".equals(firstSegment);
             boolean mailGiven = "mail".equals(firstSegment);
             if (prefix != null) {
                 // If the user specified the host name or "mail", use the domain as the host name
                 if (hostGiven || mailGiven) {
                     return domain;
                 }
             } else {
                 if (hostGiven) {
                     // Replace the given host name by the default prefix
                     lastSegment = domain.substring(index + 1);
                 } else if (mailGiven) {
                     // If domain starts with "mail" we have to assume it's a full host name
                     return domain;
                 }
              }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(prefix == null ? defaultPrefix : prefix);
        sb.append('.');
        sb.append(lastSegment);
        return sb.toString();
     }

    /**
     * List of providers and the preset information. To load the providers from
     * XML
     */
    private static List<OAuthProvider> oauthProviders;

    /**
     * The list is cached in a static field for the life of the process, and all callers receive
     * the same list instance.
     */
    public static List<OAuthProvider> getOAuthProviders(final Context context) {
        return loadOAuthProviders(context, R.xml.oauth);
    }
    
    /**
     * List of providers and the preset information. To load the providers from
     * XML
     */
    @VisibleForTesting
    static synchronized List<OAuthProvider> loadOAuthProviders(final Context context, final int resourceId) {
        // An empty cache counts as not loaded, so a resource that produced no providers, or
        // failed, is parsed again on every call. synchronized keeps two threads from filling the
        // shared list at once.
        if (oauthProviders == null || oauthProviders.isEmpty()) {
            oauthProviders = new ArrayList<OAuthProvider>();
            XmlResourceParser xml = null;
            try {
                xml = context.getResources().getXml(resourceId);
                int xmlEventType;
                while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                    if (xmlEventType == XmlResourceParser.START_TAG && "provider".equals(xml.getName())) {
                        try {
                            // Each attribute may be a literal string or a string resource
                            // reference; missing ones stay null.
                            final OAuthProvider provider = new OAuthProvider();

                            provider.id = getXmlAttribute(context, xml, "id");
                            provider.label = getXmlAttribute(context, xml, "label");
                            provider.authEndpoint = getXmlAttribute(context, xml, "auth_endpoint");
                            provider.tokenEndpoint = getXmlAttribute(context, xml, "token_endpoint");
                            provider.refreshEndpoint = getXmlAttribute(context, xml, "refresh_endpoint");
                            provider.responseType = getXmlAttribute(context, xml, "response_type");
                            provider.redirectUri = getXmlAttribute(context, xml, "redirect_uri");
                            provider.scope = getXmlAttribute(context, xml, "scope");
                            provider.state = getXmlAttribute(context, xml, "state");
                            provider.clientId = getXmlAttribute(context, xml, "client_id");
                            provider.clientSecret = getXmlAttribute(context, xml, "client_secret");

                            oauthProviders.add(provider);
                        } catch (final IllegalArgumentException e) {
                            int line = xml.getLineNumber();
                            Elog.printError(AccountSettingsUtils.class, "providers line: " + line
                                    + "; Domain contains multiple globals");
                        }
                    }
                } // while
            } catch (final Exception e) {
                Elog.errorWithThrowable(AccountSettingsUtils.class, "Error while trying to load provider settings", e);
                // A failure midway drops the providers read so far, and the empty list makes the
                // next call retry.
                oauthProviders = new ArrayList<OAuthProvider>();
            } finally {
                if (xml != null) {
                    xml.close();
                }
            }
        }
        return oauthProviders;
    }
    
    /**
     * Find the record for a given provider, by id.
     * 
     * @param providerId The id of the provider to find
     * @return The OAuthProvider that corresponds to the id or an empty one.
     */
    public static OAuthProvider findOAuthProviderById(final Context context, final String providerId) {
        // Never returns null: an unknown id yields this new, unfilled OAuthProvider.
        // TextUtils.equals treats two nulls as equal, so a null id matches the first provider that
        // has no id.
        OAuthProvider provider = new OAuthProvider();

        final List<OAuthProvider> x = getOAuthProviders(context);
        for (OAuthProvider p : x) {
            if (TextUtils.equals(providerId, p.id)) {
                provider = p;
                break;
            }
        }
        return provider;
    }
    
    /**
     * Setup data for one mail provider: the XML templates, the URIs and usernames built from them,
     * and ports, flags and sync settings. The fixed serialVersionUID keeps serialized instances
     * readable after compatible field changes.
     */
    public static class Provider implements Serializable {
        private static final long serialVersionUID = 8511656164616538989L;
        public String domain;
        public String incomingUriTemplate;
        public String incomingUsernameTemplate;
        public String outgoingUriTemplate;
        public String outgoingUsernameTemplate;
        public String incomingUri;
        public String incomingUsername;
        public String outgoingUri;
        public String outgoingUsername;
        public String ringtoneUri;
        public int syncInterval;
        public int incomingPort;
        public int outgoingPort;
        public int mFlags;
        public boolean outgoingAuthentication;

        private String replaceTemplateVariables(String template, String email, String emailUser) {
            // These are like $regexp$. RegEx allows escaping ($) with \$.
            return template.replaceAll("\\$email", Matcher.quoteReplacement(email))
                    .replaceAll("\\$user", Matcher.quoteReplacement(emailUser))
                    .replaceAll("\\$domain", domain);
        }

        /**
         * Given an e-mail address, updates the incomingUri, incomingUsername,
         * outgoingUri and outgoingUsername. Usernames that are already set are kept.
         * 
         * @param email users e-mail address
         */
        public void applyEmailAddress(String email) {
            // Takes the text before the first '@'; an address without '@' is used whole as the
            // user.
            String emailUser = email.split("@")[0];
            this.incomingUri = replaceTemplateVariables(this.incomingUriTemplate, email, emailUser);
            // A username that is already set, for example one typed by the user, is kept. URIs are
            // always rebuilt from the templates.
            if (this.incomingUsername == null || this.incomingUsername.isEmpty()) {
                this.incomingUsername = replaceTemplateVariables(this.incomingUsernameTemplate, email,
                        emailUser);
            }
            this.outgoingUri = replaceTemplateVariables(this.outgoingUriTemplate, email, emailUser);
            if (this.outgoingUsername == null || this.outgoingUsername.isEmpty()) {
                this.outgoingUsername = replaceTemplateVariables(this.outgoingUsernameTemplate, email,
                        emailUser);
            }
        }

        @Override
        public String toString() {
            // Prints the templates rather than the applied URIs, so it shows what the XML
            // supplied.
            return String.format(Locale.US, "incoming=%s:%d outgoing=%s:%d", incomingUriTemplate, incomingPort,
                    outgoingUriTemplate, outgoingPort);
        }
        
    }

    /**
     * Shows an error on the password field if the password starts or ends with a space.
     */
    public static void validatePasswordSpaces(Context context, EditText passwordView) {
        // Only the space character is tested, at either end. An empty field sets no error, and
        // this method never clears one.
        Editable passwordText = passwordView.getText();
        int length = passwordText.length();
        if (length > 0) {
            if (passwordText.charAt(0) == ' ' || passwordText.charAt(length - 1) == ' ') {
                passwordView.setError(context.getString(R.string.account_password_spaces_error));
            }
        }
    }
    
    public static void applyProviderToAccount(Context context, Provider provider, Account account,
            String email, String password, boolean enablePush) throws URISyntaxException {
        // Fills the provider's URIs and usernames from the address first, because the store URIs
        // below are built from those results.
        provider.applyEmailAddress(email);

        HostAuth recvAuth = account.getOrCreateHostAuthRecv(context);
        recvAuth.setStoreUri(provider.incomingUri + ":" + provider.incomingPort);
        // Without push the login name is blank, but the password is still stored.
        recvAuth.setLogin(enablePush ? provider.incomingUsername : "", password);

        HostAuth sendAuth = account.getOrCreateHostAuthSend(context);
        sendAuth.setStoreUri(provider.outgoingUri + ":" + provider.outgoingPort);
        // Outgoing credentials are cleared only when the provider needs no outgoing authentication
        // and the account is not EAS, so an EAS account always keeps a send login.
        if (!provider.outgoingAuthentication
                && !Protocol.isEas(context, account.getProtocol(context))) {
            sendAuth.setLogin((String) null, (String) null);
        } else {
            sendAuth.setLogin(enablePush ? provider.outgoingUsername : "", password);
        }
    }
    
    public static void saveAccountSettings(Context context, Account account) {
        // New accounts are inserted whole; saved ones are updated only with the columns from
        // toContentValues.
        if (!account.isSaved()) {
            account.save(context);
        } else {
            account.update(context, toContentValues(account));
        }
        // The backup runs after both insert and update, so it holds the latest settings.
        AccountBackupRestore.backup(context);
    }
    
    /**
     * Return true if user name matches the pattern. The pattern can contain
     * globs (*).
     * 
     * @param user full user name (joe@example.com)
     * @param patternString glob pattern (implicit ^ at beginning, and $ at end)
     * @return true if they match
     */
    private static boolean domainMatches(final String user, final String patternString) {

        // check for domain match. we break up both pattern and domain name
        // by dots, then compare individual glob patterns to each subdomain.
        // Both must have the same number of sections.
        final String[] userSections = user.split("\\.");
        // Example: "*.example.com" matches "mail.example.com" but not "a.b.example.com". split
        // drops trailing empty strings, so a trailing dot adds no section.
        final String[] patternSections = patternString.split("\\.");
        if (userSections.length != patternSections.length) {
            return false;
        }

        for (int i = 0; i < userSections.length; i++) {
            // Both sides are lower-cased with Locale.US, so matching ignores case whatever the
            // device locale.
            final String userSection = userSections[i].toLowerCase(Locale.US);
            final String patternSection = patternSections[i].toLowerCase(Locale.US);
            // "*" is a wildcard only as a whole section. Inside a section it is compared as a
            // literal character.
            if (patternSection.equals("*"))
                continue;
            if (!wildcardMatch(userSection, patternSection)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Glob matching implementation. The "pattern" can contain only ?
     * wildcards, each matching exactly one character.
     * 
     * @param basis The source (pattern is matched against this)
     * @param pattern The pattern to match
     * @return true if the pattern matches the source
     */
    private static boolean wildcardMatch(final String basis, final String pattern) {
        // Since the only glob is ?, both must have the same length
        final int patternLength = pattern.length();
        // Example: "ex?mple" matches "example" but not "exmple".
        if (basis.length() != patternLength) {
            return false;
        }
        for (int i = 0; i < patternLength; i++) {
            final char singlePatternChar = pattern.charAt(i);
            final char singleBasisChar = basis.charAt(i);
            if (singleBasisChar != singlePatternChar && singlePatternChar != '?') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Get Entries from given params by judging each one's validation.
     * @param context A context param used to load XML values
     * @param isPush Push mode or not
     * @param accountData This used to got the allowed check value.
     * @return Check Entries that satisfy requirement.
     */
    public static String[] getCheckFrequencyEntries(Context context, boolean isPush, AccountData accountData) {
        final ArrayList<String> allowedEntries = new ArrayList<String>();
        final int entryArrayId = isPush ? R.array.account_settings_check_frequency_entries_push
                : R.array.account_settings_check_frequency_entries;
        final int valueArrayId = isPush ? R.array.account_settings_check_frequency_values_push
                : R.array.account_settings_check_frequency_values;
        final int[] allowedValues = isPush ? accountData.getIncomingSyncIntervalOptions()
                : accountData.getSyncIntervalOptions();
        final String[] entries = context.getResources().getStringArray(entryArrayId);
        final String[] values = context.getResources().getStringArray(valueArrayId);
        // entries and values must have the same length and order. index keeps them parallel, and a
        // values array longer than entries throws.
        int index = 0;
        for (String value : values) {
            int intValue = Integer.parseInt(value);
            // Resource values are minutes with -1 for manual, while the allowed options are
            // seconds with 0 for manual, so each value is converted back before the lookup. "15"
            // becomes 900, "-1" becomes 0, and other negatives stay as they are. A value that is
            // not an integer throws NumberFormatException.
            intValue = (intValue == -1) ? 0 : (intValue > 0) ? (60 * intValue) : intValue;
            // binarySearch requires the options array sorted ascending.
            if (Arrays.binarySearch(allowedValues, intValue) >= 0) {
                allowedEntries.add(entries[index]);
            }
            index++;
        }
        return allowedEntries.toArray(new String[allowedEntries.size()]);
    }
    
    /**
     * Get check values from given params by judging each one's validation.
     * @param context A context param used to load XML values
     * @param isPush Push mode or not
     * @param accountData This used to got the allowed check value.
     * @return Check Entries Values that satisfy requirement.
     */
    public static String[] getCheckFrequencyValues(Context context, boolean isPush, AccountData accountData) {
        // Applies the same filter as getCheckFrequencyEntries but returns the raw minute strings,
        // so for the same arguments the two results line up index by index.
        final ArrayList<String> allowedEntries = new ArrayList<String>();
        final int valueArrayId = isPush ? R.array.account_settings_check_frequency_values_push
                : R.array.account_settings_check_frequency_values;
        final int[] allowedValues = isPush ? accountData.getIncomingSyncIntervalOptions()
                : accountData.getSyncIntervalOptions();
        final String[] values = context.getResources().getStringArray(valueArrayId);

        for (String value : values) {
            Integer.parseInt(value);
            int intValue = Integer.parseInt(value);
            intValue = (intValue == -1) ? 0 : (intValue > 0) ? (60 * intValue) : intValue;
            if (Arrays.binarySearch(allowedValues, intValue) >= 0) {
                allowedEntries.add(value);
            }
        }
        return allowedEntries.toArray(new String[allowedEntries.size()]);
    }

    
    /**
     * Given an email address, returns the local part. For example, for
     * "foo@bar.com", returns "foo". Will return an empty string if no part is
     * found.
     * 
     * @param emailAddress The full e-mail, including the domain name.
     * @return The local part, for example, "foo"
     */
    public static String getLocalPart(final String emailAddress) {
        final String[] emailParts = splitEmailAddress(emailAddress);
        return (emailParts.length > 0) ? emailParts[0].trim() : "";
    }

    /**
     * Given an email address, returns the domain part. For example, for
     * "foo@bar.com", returns "bar.com". Will return an empty string if no part
     * is found.
     * 
     * @param emailAddress The full e-mail, including the domain name.
     * @return The domain name, for example, "bar.com"
     */
    public static String getDomainPart(final String emailAddress) {
        final String[] emailParts = splitEmailAddress(emailAddress);
        // Every '@' splits, so "a@b@c" gives "b". "foo@" gives "" because split drops the trailing
        // empty part.
        return (emailParts.length > 1) ? emailParts[1].trim() : "";
    }

    /**
     * Joins a local part and a domain: "foo" and "bar.com" give "foo@bar.com".
     */
    public static String buildEmailAddress(final String localPart, final String domain) {
        return localPart + "@" + domain;
    }

    /**
     * Given an email address, splits it in the local/domain parts (separated by
     * "@"). For example, for "foo@bar.com", returns "{ 'foo', 'bar.com'}". Will
     * return an empty array if the e-mail is empty.
     * 
     * @param emailAddress The full e-mail, including the domain name.
     * @return The parts of the address separated by "@".
     */
    private static String[] splitEmailAddress(final String emailAddress) {
        final String[] emptyAddressParts = new String[0];
        // Null or empty input gives an empty array; split would otherwise return one empty
        // element.
        if (TextUtils.isEmpty(emailAddress)) {
            return emptyAddressParts;
        }

        return emailAddress.split("@");
    }
    
    /**
     * Domain / Provider mapping
     */
    private static Map<String, String> domainProviderMap;

    /**
     * Get provider domains defined
     * 
     * @param context A Context
     * @param provider the provider name
     * @return the domains of the provider, or null if there are none
     */
    public static String[] getProviderDomains(Context context, String provider) {
        if (TextUtils.isEmpty(provider)) {
            return null;
        }

        String[] sProviderDomains = null; // this will be used to contain the
                                          // list of each provider domain
        Resources res = context.getResources();
        // Example: "Example.co" maps to the array resource "domains_example_co".
        String arrayName = "domains_" + provider.toLowerCase(Locale.US).replace('.', '_');

        // get list resource with provider settings
        try {
            // getIdentifier returns 0 for an unknown name. getStringArray(0) then throws
            // NotFoundException, which is logged and answered with null.
            int id = res.getIdentifier(arrayName, "array", context.getApplicationContext()
                    .getPackageName());
            sProviderDomains = res.getStringArray(id);
            return sProviderDomains;

        } catch (Resources.NotFoundException e) {

            Elog.error(AccountSettingsUtils.class, "Resource not found: "
                    + arrayName);
        }
        return sProviderDomains;
    }

    /**
     * Get the provider that the domain belongs to
     * 
     * @param context A Context
     * @param domain the domain
     * @return the provider, or null if there is none
     */
    public static String getProviderForDomain(Context context, String domain) {
        // The map is filled once, on first use, under its own lock. If no domains are found it
        // stays empty, and the resources are read again on the next call.
        synchronized (domainProviderMap) {
            if (domainProviderMap.size() == 0) {
                String[] providersWithNotifyIconCustomization = context.getResources().getStringArray(R.array.domains_to_customize_notify_icon);
                if (providersWithNotifyIconCustomization != null && providersWithNotifyIconCustomization.length > 0) {
                    String[] sProviderDomains = null;
                    for (String provider : providersWithNotifyIconCustomization) {
                        sProviderDomains = getProviderDomains(context, provider);
                        if (sProviderDomains != null && sProviderDomains.length > 0) {
                            for (String s : sProviderDomains) {
                                // A domain listed for several providers maps to the last of them
                                // in the customization list.
                                domainProviderMap.put(s, provider);
                            }
                        }
                    }
                }
            }
            // Exact, case-sensitive key lookup; an unknown or null domain gives null.
            return domainProviderMap.get(domain);
        }
    }

    static {
        // Runs during class initialization, before any static method can lock on the map.
        domainProviderMap = new HashMap<String, String>();
    }
    
    /**
     * @param context the current context.
     * @param serverName the server name that will be check if copies to sent.
     */
    public static boolean isCopyToSentFolderServer(Context context, String serverName) {
        java.lang.String[] defaultCopyToSentFolderServers = context.getResources().getStringArray(
                R.array.default_copy_to_sent_folder_servers);
        // Prefix match against the configured server names. A null serverName never matches, and
        // the first match logs and returns.
        for (int i = 0; i < defaultCopyToSentFolderServers.length; i++) {
            if (serverName != null && serverName.startsWith(defaultCopyToSentFolderServers[i])) {
                Elog.warnFormatted(AccountSettingsUtils.class, "Server %s copies to Sent folder",
                        serverName);
                return true;
            }
        }
        return false;
    }
}
