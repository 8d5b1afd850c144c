/*
 * Reads the operator's account customization XML resource once per process and serves it from
 * memory. The private constructor walks the pull parser's start tags: a default tag fills the
 * shared defaults, and each single, branded or account tag becomes an AccountData filled by
 * readAttributes. After parsing, each entry is completed from the defaults with mergeFrom and
 * sorted by its tag into the single account, the branded list or the other list. getInstance
 * builds the object lazily under the class lock, and the lookup methods then only read the fields,
 * returning copy() of stored entries except getAccountData.
 */
package com.sonyericsson.email.utils.customization;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.velnenor.email.R;
import com.velnenor.mail.log.Elog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The operator's email customization, read once from R.xml.customization_accounts: the default
 * account data, a single preconfigured account, the branded accounts and the settings of other
 * domains. Callers get copies, so they may change what they get.
 */
public final class Customization {

    /**
     * Built by the first getInstance call and kept for the life of the process; getInstance's
     * class lock guards it.
     */
    private static Customization instance = null;

    /**
     * Holds the values of the default tag. It is complete before any entry is merged from it, and
     * getAccountData returns this object itself, so all its callers share it.
     */
    private final AccountData defaultData;
    /**
     * Stays null when the resource has no single tag; with several single tags, each assignment
     * replaces the previous one, so the last one read is kept.
     */
    private AccountData singleAccount = null;
    /**
     * Branded entries in document order, which getBrandedAccounts keeps and findAccountData
     * searches first.
     */
    private final List<AccountData> brandedAccounts = new ArrayList<AccountData>();
    /**
     * Entries from account tags: searched by getAccountDataFor, and by findAccountData when no
     * branded entry matches.
     */
    private final List<AccountData> otherAccounts = new ArrayList<AccountData>();

    /**
     * Parsing and sorting are two passes. Entries are collected in accounts with their tag names
     * at the same index in tags, so a default tag anywhere in the document, even after the
     * entries, is complete before any merge.
     */
    private Customization(Context context) {
        AccountData defaults = new AccountData();
        List<AccountData> accounts = new ArrayList<AccountData>();
        List<String> tags = new ArrayList<String>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.customization_accounts);
        try {
            // Only start tags matter, so text, end tags and the depth of nesting are ignored; the
            // loop stops at END_DOCUMENT.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                // Several default tags all write into the same defaults object, and a later
                // attribute of the same name overwrites the earlier value.
                if ("default".equals(tag)) {
                    readAttributes(context, parser, defaults);
                } else if ("single".equals(tag) || "branded".equals(tag)
                        || "account".equals(tag)) {
                    AccountData data = new AccountData();
                    readAttributes(context, parser, data);
                    accounts.add(data);
                    tags.add(tag);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error is only logged. The entries read before it are still merged and sorted
            // below, so a broken resource gives a partial customization rather than no instance.
            Elog.error(Customization.class, "Error reading the customization: " + e);
        } finally {
            // Closed on success and failure alike.
            parser.close();
        }
        defaultData = defaults;
        // The two lists run in step: the entry at index i of accounts was read from the tag at
        // index i of tags.
        for (int i = 0; i < accounts.size(); i++) {
            AccountData data = accounts.get(i);
            // Values an entry leaves out come from the defaults
            data.mergeFrom(context, defaults);
            // Any tag that is neither single nor branded can only be account here, because the
            // parse loop kept no other names.
            if ("single".equals(tags.get(i))) {
                singleAccount = data;
            } else if ("branded".equals(tags.get(i))) {
                brandedAccounts.add(data);
            } else {
                otherAccounts.add(data);
            }
        }
    }

    /**
     * Synchronized so that concurrent first callers build one instance; the application context is
     * passed in, so the singleton does not keep the caller's context.
     */
    public static synchronized Customization getInstance(Context context) {
        if (instance == null) {
            instance = new Customization(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sets each attribute on the AccountData property of the same name
     */
    private static void readAttributes(Context context, XmlPullParser parser, AccountData data) {
        // Attribute values arrive as text. The FromText setters and parseInts turn them into
        // numbers or flags, and verified is trimmed before Boolean.valueOf, so " true " counts as
        // true.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String value = parser.getAttributeValue(i);
            // Names match exactly and case-sensitively. An unknown name is logged in the default
            // branch and otherwise ignored, so a misspelt attribute leaves that property as the
            // entry had it.
            switch (parser.getAttributeName(i)) {
                case "email-address": data.setEmailAddress(value); break;
                case "account-name": data.setAccountName(value); break;
                case "username": data.setUsername(value); break;
                case "password": data.setPassword(value); break;
                case "outgoing-username": data.setOutgoingUsername(value); break;
                case "outgoing-password": data.setOutgoingPassword(value); break;
                case "logo-asset": data.setLogoAsset(value); break;
                case "notes": data.setNotes(value); break;
                case "protocol": data.setProtocol(value); break;
                case "server-host": data.setServerHost(value); break;
                case "security-type": data.setSecurityType(value); break;
                case "incoming-port": data.setIncomingPortFromText(value); break;
                case "enabled": data.setEnabledFromText(value); break;
                case "verified": data.setVerified(Boolean.valueOf(value.trim())); break;
                case "signature": data.setSignature(value); break;
                case "outgoing-host": data.setOutgoingHost(value); break;
                case "outgoing-security-type": data.setOutgoingSecurityType(value); break;
                case "outgoing-port": data.setOutgoingPortFromText(value); break;
                case "outgoing-authentication": data.setOutgoingAuthenticationFromText(value); break;
                case "incoming-authentication": data.setIncomingAuthenticationFromText(value); break;
                case "sync-interval": data.setSyncIntervalFromText(value); break;
                case "incoming-sync-interval": data.setIncomingSyncIntervalFromText(value); break;
                case "poll-sync-interval": data.setPollSyncIntervalFromText(value); break;
                case "sync-interval-options":
                    data.setSyncIntervalOptions(parseInts(value));
                    break;
                case "incoming-sync-interval-options":
                    data.setIncomingSyncIntervalOptions(parseInts(value));
                    break;
                case "max-attachment-size": data.setMaxAttachmentSizeFromText(value); break;
                case "total-attachment-size": data.setTotalAttachmentSizeFromText(value); break;
                case "cost-warning-enabled": data.setCostWarningEnabledFromText(value); break;
                case "auto-fetch": data.setAutoFetchFromText(value); break;
                // This is the only setter that also needs the context.
                case "ringtone-uri": data.setRingtoneUri(value, context); break;
                case "vibrate": data.setVibrateFromText(value); break;
                case "sender-name": data.setSenderName(value); break;
                case "notifications-enabled": data.setNotificationsEnabledFromText(value); break;
                case "sync-window-days": data.setSyncWindowDaysFromText(value); break;
                case "sync-lookback-days": data.setSyncLookbackDaysFromText(value); break;
                case "sync-enabled": data.setSyncEnabledFromText(value); break;
                case "branding-name": data.setBrandingName(value); break;
                case "retry-count": data.setRetryCountFromText(value); break;
                case "custom-domain-name": data.setCustomDomainName(value); break;
                case "sender-above-subject": data.setSenderAboveSubjectFromText(value); break;
                default:
                    Elog.error(Customization.class, "Unknown customization attribute: "
                            + parser.getAttributeName(i));
                    break;
            }
        }
    }

    /**
     * Parses a comma separated list; entries that are no number are left out
     */
    private static int[] parseInts(String value) {
        // Example: " 15, x,60" splits into three parts. 15 and 60 parse after trimming and x is
        // logged, so count ends at 2 and the copy is {15, 60}. An empty string gives one empty
        // part that fails to parse, so the result is an empty array.
        String[] parts = value.split(",");
        int[] result = new int[parts.length];
        int count = 0;
        for (String part : parts) {
            try {
                // count grows only after a successful parse, so the valid numbers are packed at
                // the front with no gaps for Arrays.copyOf to cut.
                result[count] = Integer.parseInt(part.trim());
                count++;
            } catch (NumberFormatException e) {
                Elog.error(Customization.class, "Not a number in the customization: " + part);
            }
        }
        return Arrays.copyOf(result, count);
    }

    /**
     * Null-tolerant, so the getters of the optional single account return null when there is none.
     */
    private static AccountData copyOf(AccountData data) {
        return data != null ? data.copy() : null;
    }

    private static AccountData findByDomain(List<AccountData> list, String domain) {
        // An email address is matched by its domain part
        String key = domain.substring(domain.lastIndexOf('@') + 1).toLowerCase(Locale.US);
        for (AccountData data : list) {
            // The whole email address field of a stored entry is compared with the domain,
            // ignoring case, and the first entry in list order that matches is returned.
            if (data.getEmailAddress().equalsIgnoreCase(key)) {
                return data.copy();
            }
        }
        return null;
    }

    /**
     * @return the operator's default account data, which holds the branding; not to be changed
     */
    public AccountData getAccountData() {
        return defaultData;
    }

    /**
     * @return a copy of the operator's default account data
     */
    public AccountData getDefaultAccountData() {
        return defaultData.copy();
    }

    /**
     * @param emailAddress an email address or a domain
     * @return the settings given for its domain, null if the customization has none
     */
    public AccountData getAccountDataFor(Context context, String emailAddress) {
        // Only account entries are searched here; branded entries are not, unlike in
        // findAccountData.
        return emailAddress != null ? findByDomain(otherAccounts, emailAddress) : null;
    }

    /**
     * @param domain an email domain
     * @return the branded or other settings given for the domain, null if there are none
     */
    public AccountData findAccountData(Context context, String domain) {
        if (domain == null) {
            return null;
        }
        // Branded settings win: a domain listed in both lists gives the branded entry.
        AccountData data = findByDomain(brandedAccounts, domain);
        return data != null ? data : findByDomain(otherAccounts, domain);
    }

    /**
     * @return the preconfigured account, null if there is none
     */
    public AccountData getPreconfAccountData(Context context) {
        // Gives the same entry as getSingleAccount.
        return copyOf(singleAccount);
    }

    public boolean hasSingleAccount(Context context) {
        return singleAccount != null;
    }

    /**
     * @return the preconfigured account offered first in the branded accounts list, null if none
     */
    public AccountData getSingleAccount(Context context) {
        return copyOf(singleAccount);
    }

    public boolean hasBrandedAccounts(Context context) {
        return !brandedAccounts.isEmpty();
    }

    /**
     * @return the branded accounts, their email address holding the domain
     */
    public AccountData[] getBrandedAccounts(Context context) {
        // Each element comes from copy() on the stored entry, as in findByDomain, in the order of
        // brandedAccounts.
        AccountData[] result = new AccountData[brandedAccounts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = brandedAccounts.get(i).copy();
        }
        return result;
    }

    /**
     * @return the branded accounts, see {@link #getBrandedAccounts(Context)}
     */
    public AccountData[] getBrandedAccountData(Context context) {
        return getBrandedAccounts(context);
    }
}
