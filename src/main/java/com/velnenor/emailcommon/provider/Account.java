/*
 * Holds one mail account's row and the lookups around it. The static finders query the account
 * table and build Account objects through EmailContent's restore helpers. Each one then loads the
 * incoming HostAuth, because isEasAccount, getProtocol(Context) and the push checks read that
 * cached host auth. The single-column helpers for flags, protocol and email address read one value
 * without building an object. A new account's host auths and policy are saved before its row, so
 * that their ids land in hostAuthKeyRecv, hostAuthKeySend and policyKey, and save() keeps that
 * order. Parceling carries only the stored columns, keyed by CONTENT_PROJECTION.
 */
package com.velnenor.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.UUID;

/**
 * One mail account: its settings, and the keys of its incoming and outgoing HostAuth and of its
 * Policy. Flag bits seen by the code: 0x10 incomplete, 0x20 security hold, 0x100 signature
 * disabled, 0x800 supports search, 0x1000000 ringtone on, 0x4000000 sign, 0x8000000 encrypt,
 * 0x10000000 notification light, 0x40000000 hidden from the account counts.
 */
public final class Account extends EmailContent implements Parcelable {
    /**
     * Also the base of getUri(): a saved account with id 5 lives at .../account/5.
     */
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/account");
    /** Queried while an account is restored or created; the same rows as CONTENT_URI. */
    public static final Uri RESTORE_URI = CONTENT_URI;
    public static final Uri ADD_ACCOUNT_URI = CONTENT_URI;
    /** Observers of this URI hear of account changes; a deleted account notifies .../delete. */
    public static final Uri NOTIFIER_URI = Uri.parse(BASE_URI + "/accountNotifier");
    /**
     * Pseudo id of the view over every account: isValidId rejects it, getValidAccountId keeps it
     * as it is, and the message filter selections compare their account argument with this same
     * number to match all accounts.
     */
    public static final long ACCOUNT_ID_COMBINED_VIEW = 1152921504606846976L;
    /**
     * Bit in flags that isSecurityHold tests and clearSecurityHoldOnAllAccounts clears on every
     * row.
     */
    public static final int FLAGS_SECURITY_HOLD = 0x20;

    /**
     * Column order is the contract of restore(Cursor): the name at index i here is read by
     * c.getX(i) there, and the parcel path rebuilds a row in this order, so a new column goes in
     * the same place in this array, in restore and in toContentValues.
     */
    public static final String[] CONTENT_PROJECTION = {
        "_id", "displayName", "emailAddress", "syncKey", "syncLookback", "syncInterval",
        "hostAuthKeyRecv", "hostAuthKeySend", "flags", "senderName", "ringtoneUri",
        "protocolVersion", "securitySyncKey", "signature", "policyKey", "emailSizeLimit",
        "partialBodySizeLimit", "calendarSyncLookback", "preDownload", "privateKeyAlias",
        "signingAlgorithm", "encryptionAlgorithm", "certificateAlias", "calendarLookForward",
        "compatibilityUuid", "securityFlags", "color", "deletePolicy",
        "initialEmailBodySizeLimit", "initialSyncSize", "messageLimit", "customDomainName",
        "optionMode", "optionFlags", "notificationLed", "vibrate"
    };

    public String displayName;
    public String emailAddress;
    public String syncKey;
    /**
     * -1 until set, as the constructor leaves it.
     */
    public int syncLookback;
    /**
     * -1 until set; -2 asks for push (see isAlwaysPush).
     */
    public int syncInterval;
    /**
     * Row ids in the HostAuth table; 0 means none, and then the host auth getters load nothing.
     */
    public long hostAuthKeyRecv;
    public long hostAuthKeySend;
    public int flags;
    public String senderName;
    public String ringtoneUri;
    /**
     * Kept as text; setProtocolVersion writes it from an int.
     */
    public String protocolVersion;
    public String securitySyncKey;
    public String signature;
    public long policyKey;
    public int emailSizeLimit;
    public int partialBodySizeLimit;
    public int calendarSyncLookback;
    public int preDownload;
    public String privateKeyAlias;
    public String signingAlgorithm;
    public String encryptionAlgorithm;
    public String certificateAlias;
    public int calendarLookForward;
    /**
     * Random for each new object and replaced by the stored value on restore; findByUuid matches
     * it and getPreferencePrefix builds on it.
     */
    public String compatibilityUuid;
    public int securityFlags;
    public int color;
    public int deletePolicy;
    public int initialEmailBodySizeLimit;
    public int initialSyncSize;
    public int messageLimit;
    public String customDomainName;
    public int optionMode;
    public int optionFlags;
    /**
     * Written as a Boolean and read back as any non-zero int.
     */
    public boolean notificationLed;
    public boolean vibrate;

    // Loaded or built on demand and written with the account by save().
    public transient HostAuth hostAuthRecv;
    public transient HostAuth hostAuthSend;
    public transient Policy policy;

    /**
     * Reverse of writeToParcel: reads the id first, then the ContentValues, and fills the fields
     * through EmailContent.restore(long, ContentValues, String[]). No host auth is loaded, so
     * isEasAccount is false on the result until getIncomingHostAuth is called.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            Account account = new Account();
            account.restore(in.readLong(), ContentValues.CREATOR.createFromParcel(in),
                    CONTENT_PROJECTION);
            return account;
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /** Carries the stored columns; the host auths and the policy are not carried. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first because createFromParcel reads it before the values, and
        // toContentValues leaves _id out.
        dest.writeLong(id);
        toContentValues().writeToParcel(dest, flags);
    }

    /**
     * Starts unsaved (id -1) with -1 sync interval and lookback and a fresh random uuid; restore
     * replaces all of these with the stored values.
     */
    public Account() {
        mBaseUri = CONTENT_URI;
        syncInterval = -1;
        syncLookback = -1;
        compatibilityUuid = UUID.randomUUID().toString();
    }

    /** Restores the account with its incoming host auth, which tells its protocol. */
    public static Account restoreAccountWithId(Context context, long id) {
        // Null for a negative id or a missing row; otherwise the host auth is loaded at once, so
        // isEasAccount and getProtocol(Context) answer without another query.
        Account account = restoreContentWithId(context, Account.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
        if (account != null) {
            account.getIncomingHostAuth(context);
        }
        return account;
    }

    /**
     * This method and the six below it only delegate to restoreAccountWithId, so they give the
     * same results, null included.
     */
    public static Account restoreWithId(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    public static Account restoreAccount(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    public static Account load(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    public static Account loadById(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    public static Account loadAccount(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    public static Account fromId(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    public static Account getAccountById(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    private static Account findBy(Context context, String selection, String arg) {
        // Builds only the first matching row, in whatever order the provider returns with no sort
        // given. When two accounts match, only one is found; when none match, the result is null.
        Account account = restoreContent(context, Account.class, CONTENT_URI, CONTENT_PROJECTION,
                selection, new String[] {arg});
        if (account != null) {
            account.getIncomingHostAuth(context);
        }
        return account;
    }

    /** Each account with its incoming host auth, which tells its protocol. */
    private static Account[] withIncomingHostAuth(Context context, List<Account> list) {
        // One host auth query for each account whose incoming key is non-zero.
        for (Account account : list) {
            account.getIncomingHostAuth(context);
        }
        return list.toArray(new Account[list.size()]);
    }

    public static Account restoreAccountWithAddress(Context context, String emailAddress) {
        return findBy(context, "emailAddress=? COLLATE NOCASE", emailAddress);
    }

    public static Account findByEmailAddress(Context context, String emailAddress) {
        return restoreAccountWithAddress(context, emailAddress);
    }

    /** The name of the Android account is the email address of the account. */
    public static Account findByName(Context context, String name) {
        return restoreAccountWithAddress(context, name);
    }

    /**
     * Matches compatibilityUuid, the same value that getUuid and getPreferencePrefix use.
     */
    public static Account findByUuid(Context context, String uuid) {
        return findBy(context, "compatibilityUuid=?", uuid);
    }

    public static Account[] loadAllAccounts(Context context) {
        // Ordered by _id; an empty table gives an empty array, never null.
        List<Account> list = restoreContents(context, Account.class, CONTENT_URI,
                CONTENT_PROJECTION, null, null, "_id");
        return withIncomingHostAuth(context, list);
    }

    /** The accounts whose incoming server uses the protocol ("eas", "imap", "pop3"). */
    public static Account[] getAccountsForProtocol(Context context, String protocol) {
        // The subquery picks the ids of the HostAuth rows with that protocol, and an account
        // matches when its incoming key is one of them; the outgoing host auth plays no part.
        List<Account> list = restoreContents(context, Account.class, CONTENT_URI,
                CONTENT_PROJECTION, "hostAuthKeyRecv IN (SELECT _id FROM HostAuth WHERE protocol=?)",
                new String[] {protocol}, "_id");
        return withIncomingHostAuth(context, list);
    }

    public static Account[] getAccountsOfType(Context context, String protocol) {
        return getAccountsForProtocol(context, protocol);
    }

    public static Long[] getAccountIdsWithProtocol(Context context, String protocol) {
        // Builds whole accounts, host auths included, only to read their ids; the ids come in _id
        // order, as the accounts do.
        Account[] accounts = getAccountsForProtocol(context, protocol);
        Long[] ids = new Long[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            ids[i] = accounts[i].id;
        }
        return ids;
    }

    public static boolean hasExchangeAccount(Context context) {
        // Counts rows only; true as soon as one account's incoming host auth has protocol "eas".
        return count(context, CONTENT_URI,
                "hostAuthKeyRecv IN (SELECT _id FROM HostAuth WHERE protocol='eas')", null) > 0;
    }

    public static boolean isValidId(long accountId) {
        // Rejects 0, negative ids such as NOT_SAVED (-1) and the combined view id: 12 is valid, 0
        // is not.
        return accountId > 0 && accountId != ACCOUNT_ID_COMBINED_VIEW;
    }

    public static boolean isVirtualAccount(long accountId) {
        return accountId == ACCOUNT_ID_COMBINED_VIEW;
    }

    private static boolean exists(Context context, long accountId) {
        // Counts on the row's own URI, so the result is true when that id's row yields a non-zero
        // count.
        return count(context, ContentUris.withAppendedId(CONTENT_URI, accountId), null, null) > 0;
    }

    /** The id itself when that account exists, else the first account, else -1. */
    public static long getDefaultAccountId(Context context, long preferredId) {
        // Ids of 0 or below skip the existence query. The fallback reads the _id of the first row
        // the provider returns with no sort order, or -1 when there are no accounts.
        if (preferredId > 0 && exists(context, preferredId)) {
            return preferredId;
        }
        return longValue(context, CONTENT_URI, ID_PROJECTION, null, null, -1L);
    }

    /** The combined view stays; an account that no longer exists becomes the default one. */
    public static long getValidAccountId(Context context, long accountId) {
        // For example, the combined view id comes back unchanged, a deleted id 7 becomes the first
        // account's id, and with no accounts at all the result is -1.
        return isVirtualAccount(accountId) ? accountId : getDefaultAccountId(context, accountId);
    }

    public static long getResolvedAccountId(Context context, long accountId) {
        return getValidAccountId(context, accountId);
    }

    public static Account getAccountForMessageId(Context context, long messageId) {
        // A missing message, or one whose accountKey is null, gives -1 and so null, without any
        // account being loaded.
        long accountId = longValue(context,
                ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId),
                new String[] {"accountKey"}, null, null, -1L);
        return accountId == -1L ? null : restoreAccountWithId(context, accountId);
    }

    public static String getProtocol(Context context, long accountId) {
        // Two queries: first the account's hostAuthKeyRecv, then that HostAuth row's protocol
        // column. A missing account or a null key gives null. Unlike getProtocol(Context), this
        // builds no objects.
        long hostAuthId = longValue(context, ContentUris.withAppendedId(CONTENT_URI, accountId),
                new String[] {"hostAuthKeyRecv"}, null, null, -1L);
        return hostAuthId == -1L ? null
                : stringValue(context, HostAuth.CONTENT_URI, "protocol", hostAuthId);
    }

    public static String getEmailAddress(Context context, long accountId) {
        return stringValue(context, CONTENT_URI, "emailAddress", accountId);
    }

    public static boolean isSecurityHold(Context context, long accountId) {
        // A missing account or a null flags value reads as 0, so the account counts as not held.
        return (longValue(context, ContentUris.withAppendedId(CONTENT_URI, accountId),
                new String[] {"flags"}, null, null, 0L) & FLAGS_SECURITY_HOLD) != 0;
    }

    public static void clearSecurityHoldOnAllAccounts(Context context) {
        // The operation is carried in the URI, and the empty ContentValues carry nothing. For
        // these constants the URI is .../removeFlags/Account/flags/32/1%3D1, whose encoded last
        // segment is the selection 1=1, true for every row.
        context.getContentResolver().update(
                BitwiseOperationUri.remove("Account", FLAGS_SECURITY_HOLD), new ContentValues(),
                null, null);
    }

    /**
     * An Exchange account held by security policies is synced only when the user asks.
     */
    public static boolean isManualSyncRequired(Context context, long accountId) {
        return isSecurityHold(context, accountId);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues values) {
        return EmailContent.update(context, baseUri, id, values);
    }

    /** Builds the provider's bitwise update URI (see email.provider.BitwiseOperation). */
    private static final class BitwiseOperationUri {
        static Uri remove(String table, int bits) {
            return Uri.parse(BASE_URI + "/removeFlags/" + table + "/flags/" + bits + "/"
                    + Uri.encode("1=1"));
        }
    }

    @Override
    public void restore(Cursor c) {
        // Set again so that getUri works whatever built the object; the indices below follow
        // CONTENT_PROJECTION.
        mBaseUri = CONTENT_URI;
        id = c.getLong(0);
        displayName = c.getString(1);
        emailAddress = c.getString(2);
        syncKey = c.getString(3);
        syncLookback = c.getInt(4);
        syncInterval = c.getInt(5);
        hostAuthKeyRecv = c.getLong(6);
        hostAuthKeySend = c.getLong(7);
        flags = c.getInt(8);
        senderName = c.getString(9);
        ringtoneUri = c.getString(10);
        protocolVersion = c.getString(11);
        securitySyncKey = c.getString(12);
        signature = c.getString(13);
        policyKey = c.getLong(14);
        emailSizeLimit = c.getInt(15);
        partialBodySizeLimit = c.getInt(16);
        calendarSyncLookback = c.getInt(17);
        preDownload = c.getInt(18);
        privateKeyAlias = c.getString(19);
        signingAlgorithm = c.getString(20);
        encryptionAlgorithm = c.getString(21);
        certificateAlias = c.getString(22);
        calendarLookForward = c.getInt(23);
        compatibilityUuid = c.getString(24);
        securityFlags = c.getInt(25);
        color = c.getInt(26);
        deletePolicy = c.getInt(27);
        initialEmailBodySizeLimit = c.getInt(28);
        initialSyncSize = c.getInt(29);
        messageLimit = c.getInt(30);
        customDomainName = c.getString(31);
        optionMode = c.getInt(32);
        optionFlags = c.getInt(33);
        // Any non-zero value reads as true; on the parcel path the booleans arrive as 1 or 0 for
        // this read.
        notificationLed = c.getInt(34) != 0;
        vibrate = c.getInt(35) != 0;
    }

    @Override
    public ContentValues toContentValues() {
        // _id is left out: an insert lets the provider assign it, and an update takes it from the
        // URI.
        ContentValues v = new ContentValues();
        v.put("displayName", displayName);
        v.put("emailAddress", emailAddress);
        v.put("syncKey", syncKey);
        v.put("syncLookback", syncLookback);
        v.put("syncInterval", syncInterval);
        v.put("hostAuthKeyRecv", hostAuthKeyRecv);
        v.put("hostAuthKeySend", hostAuthKeySend);
        v.put("flags", flags);
        v.put("senderName", senderName);
        v.put("ringtoneUri", ringtoneUri);
        v.put("protocolVersion", protocolVersion);
        v.put("securitySyncKey", securitySyncKey);
        v.put("signature", signature);
        v.put("policyKey", policyKey);
        v.put("emailSizeLimit", emailSizeLimit);
        v.put("partialBodySizeLimit", partialBodySizeLimit);
        v.put("calendarSyncLookback", calendarSyncLookback);
        v.put("preDownload", preDownload);
        v.put("privateKeyAlias", privateKeyAlias);
        v.put("signingAlgorithm", signingAlgorithm);
        v.put("encryptionAlgorithm", encryptionAlgorithm);
        v.put("certificateAlias", certificateAlias);
        v.put("calendarLookForward", calendarLookForward);
        v.put("compatibilityUuid", compatibilityUuid);
        v.put("securityFlags", securityFlags);
        v.put("color", color);
        v.put("deletePolicy", deletePolicy);
        v.put("initialEmailBodySizeLimit", initialEmailBodySizeLimit);
        v.put("initialSyncSize", initialSyncSize);
        v.put("messageLimit", messageLimit);
        v.put("customDomainName", customDomainName);
        v.put("optionMode", optionMode);
        v.put("optionFlags", optionFlags);
        v.put("notificationLed", notificationLed);
        v.put("vibrate", vibrate);
        return v;
    }

    /**
     * Saves a new account together with its host auths and policy (first, so that their keys
     * are written into the account row); a saved account is updated in place.
     */
    @Override
    public Uri save(Context context) {
        // A saved account has only its own row updated; changes made to its HostAuth or Policy
        // objects are not written here and need their own saves.
        if (isSaved()) {
            update(context, toContentValues());
            return getUri();
        }
        // A host auth that is already saved keeps its id, and an unsaved one is inserted first.
        // For example, a new HostAuth inserted as row 9 sets hostAuthKeyRecv to 9 before the
        // account row is written, so the row holds 9.
        if (hostAuthRecv != null) {
            if (!hostAuthRecv.isSaved()) {
                hostAuthRecv.save(context);
            }
            hostAuthKeyRecv = hostAuthRecv.id;
        }
        if (hostAuthSend != null) {
            if (!hostAuthSend.isSaved()) {
                hostAuthSend.save(context);
            }
            hostAuthKeySend = hostAuthSend.id;
        }
        if (policy != null) {
            if (!policy.isSaved()) {
                policy.save(context);
            }
            policyKey = policy.id;
        }
        // EmailContent.save inserts toContentValues(), which by now holds the new keys, and sets
        // id from the returned URI.
        return super.save(context);
    }

    /** Reads the account row again into this object. */
    public void refresh(Context context) {
        // When the row is gone the cursor is empty and this object keeps its old values; the
        // transient host auths and policy are not reloaded.
        Cursor c = context.getContentResolver().query(getUri(), CONTENT_PROJECTION, null, null,
                null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    restore(c);
                }
            } finally {
                c.close();
            }
        }
    }

    public HostAuth getOrCreateHostAuthRecv(Context context) {
        // Loads from the stored key once. When the key is 0 or its row is missing, a new unsaved
        // HostAuth is made, which save() inserts for a new account, so the result is never null.
        if (hostAuthRecv == null) {
            hostAuthRecv = hostAuthKeyRecv != 0
                    ? HostAuth.restoreHostAuthWithId(context, hostAuthKeyRecv) : null;
            if (hostAuthRecv == null) {
                hostAuthRecv = new HostAuth();
            }
        }
        return hostAuthRecv;
    }

    /**
     * Same rule as getOrCreateHostAuthRecv, for the outgoing side.
     */
    public HostAuth getOrCreateHostAuthSend(Context context) {
        if (hostAuthSend == null) {
            hostAuthSend = hostAuthKeySend != 0
                    ? HostAuth.restoreHostAuthWithId(context, hostAuthKeySend) : null;
            if (hostAuthSend == null) {
                hostAuthSend = new HostAuth();
            }
        }
        return hostAuthSend;
    }

    public HostAuth getIncomingHostAuth(Context context) {
        // The cached object wins: once hostAuthRecv is set, a later change of hostAuthKeyRecv is
        // not seen. The result is null when the key is 0 or the row is missing.
        if (hostAuthRecv == null && hostAuthKeyRecv != 0) {
            hostAuthRecv = HostAuth.restoreHostAuthWithId(context, hostAuthKeyRecv);
        }
        return hostAuthRecv;
    }

    public HostAuth getHostAuthRecv(Context context) {
        return getIncomingHostAuth(context);
    }

    public HostAuth getOutgoingHostAuth(Context context) {
        // Same caching rule as getIncomingHostAuth, applied to hostAuthKeySend.
        if (hostAuthSend == null && hostAuthKeySend != 0) {
            hostAuthSend = HostAuth.restoreHostAuthWithId(context, hostAuthKeySend);
        }
        return hostAuthSend;
    }

    public String getProtocol(Context context) {
        HostAuth hostAuth = getIncomingHostAuth(context);
        // Null when there is no incoming host auth.
        return hostAuth == null ? null : hostAuth.mProtocol;
    }

    public boolean isEasAccount() {
        // Reads only the cached host auth and queries nothing. An Account from createFromParcel or
        // new Account() answers false until getIncomingHostAuth or getOrCreateHostAuthRecv has
        // filled it.
        return hostAuthRecv != null && "eas".equals(hostAuthRecv.mProtocol);
    }

    /** Exchange accounts are pushed by the server. */
    public boolean supportsPush() {
        return isEasAccount();
    }

    /** A sync interval of -2 asks for push. */
    public boolean isAlwaysPush() {
        // For example, -1, the constructor's value, is not push.
        return syncInterval == -2;
    }

    /** Exchange mail comes in the background by push, so its frequencies offer push. */
    public boolean isBackgroundDataOn() {
        return supportsPush();
    }

    public boolean isSignatureDisabled() {
        return (flags & 0x100) != 0;
    }

    public boolean ignoreUnsupportedPolicies() {
        return (flags & 0x2000000) != 0;
    }

    public long getInboxId(Context context) {
        // Looks up this account's mailbox of type 0 through Mailbox.findMailboxOfType; an unsaved
        // account passes its id of -1.
        return Mailbox.findMailboxOfType(context, id, 0);
    }

    public long getId() {
        return id;
    }

    public long getAccountKey() {
        return id;
    }

    /** New top level folders have no parent server id. */
    public String getRootFolderId() {
        return null;
    }

    public String getServerUid() {
        return getRootFolderId();
    }

    public String getUuid() {
        return compatibilityUuid;
    }

    public String getPreferencePrefix() {
        // With uuid "u1" the prefix is "account.u1.", so each compatibilityUuid gives its own set
        // of preference keys.
        return "account." + compatibilityUuid + ".";
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The context is not used; the result is the same as getDisplayName().
     */
    public String getDisplayName(Context context) {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getSecurityFlags() {
        return securityFlags;
    }

    public void setSecurityFlags(int securityFlags) {
        this.securityFlags = securityFlags;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(int syncInterval) {
        this.syncInterval = syncInterval;
    }

    public int getSyncLookback() {
        return syncLookback;
    }

    public void setSyncLookback(int syncLookback) {
        this.syncLookback = syncLookback;
    }

    public int getCalendarLookForward() {
        return calendarLookForward;
    }

    public void setCalendarLookForward(int calendarLookForward) {
        this.calendarLookForward = calendarLookForward;
    }

    public String getRingtone() {
        return ringtoneUri;
    }

    public void setRingtone(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    /**
     * Same field as getRingtone and setRingtone.
     */
    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public boolean getNotificationLed() {
        return notificationLed;
    }

    public void setNotificationLed(boolean notificationLed) {
        this.notificationLed = notificationLed;
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public int getDeletePolicy() {
        return deletePolicy;
    }

    public void setDeletePolicy(int deletePolicy) {
        this.deletePolicy = deletePolicy;
    }

    public String getPrivateKeyAlias() {
        return privateKeyAlias;
    }

    public void setPrivateKeyAlias(String privateKeyAlias) {
        this.privateKeyAlias = privateKeyAlias;
    }

    /**
     * The S/MIME certificate of the account: the one chosen on its security page (saved as
     * privateKeyAlias), else the one silent provisioning gave it.
     */
    public String getCertificateAlias() {
        return privateKeyAlias != null ? privateKeyAlias : certificateAlias;
    }

    public String getSigningAlgorithm() {
        return signingAlgorithm;
    }

    public void setSigningAlgorithm(String signingAlgorithm) {
        this.signingAlgorithm = signingAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * This getter and the next return the same fields as getSigningAlgorithm and
     * getEncryptionAlgorithm.
     */
    public String getSmimeSignatureAlgorithm() {
        return signingAlgorithm;
    }

    public String getSmimeCryptoAlgorithm() {
        return encryptionAlgorithm;
    }

    public int getOptionMode() {
        return optionMode;
    }

    public void setOptionMode(int optionMode) {
        this.optionMode = optionMode;
    }

    public int getOptionFlags() {
        return optionFlags;
    }

    public void setOptionFlags(int optionFlags) {
        this.optionFlags = optionFlags;
    }

    public void setProtocolVersion(int version) {
        // Stored as decimal text, so 161 becomes "161".
        protocolVersion = Integer.toString(version);
    }

    public void setCustomDomainName(String customDomainName) {
        this.customDomainName = customDomainName;
    }

    public void setInitialSyncSize(int initialSyncSize) {
        this.initialSyncSize = initialSyncSize;
    }

    public void setInitialMessageCount(int count) {
        // Writes messageLimit, the same field that setMessageLimit writes.
        this.messageLimit = count;
    }

    public void setMessageLimit(int messageLimit) {
        this.messageLimit = messageLimit;
    }

    /** An enabled account is complete: the incomplete flag (0x10) is cleared. */
    public void setEnabled(boolean enabled) {
        // Only bit 0x10 changes: flags 0x30 becomes 0x20 when enabled, and 0x20 becomes 0x30 when
        // disabled.
        flags = enabled ? flags & ~0x10 : flags | 0x10;
    }
}
