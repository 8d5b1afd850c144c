/*
 * Holds the settings of one email account as read from customization data, and turns them into the
 * email app's Provider and Account objects. The *FromText setters trim and parse strings, and the
 * typed setters check values against fixed option lists before storing them. Most tunable settings
 * pair a value with a *Set flag: the setter raises the flag, and the getter returns a fixed
 * default while the flag is down. mergeFrom uses those flags to fill only the settings this object
 * lacks from another instance. toProvider and toAccount read the getters and fields to build URI
 * templates, ports, logins, sync interval and flag bits.
 */
package com.sonyericsson.email.utils.customization;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.email.utils.SizeUnit;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * AccountData class represents an email account.
 */
public final class AccountData implements Cloneable {
    /**
     * Legal sync intervals; toProvider divides the chosen one by 60, so 900 becomes 15. Entry 0 is
     * what pickFromOptions falls back to, and the first value 0 is also getSyncInterval's default.
     */
    static final int[] syncIntervals = new int[] {
        0, 300, 600, 900, 1800, 3600
    };

    /**
     * The incoming and poll intervals are checked against this list. Its first entry, -2, is the
     * fallback for pickFromOptions and the default of getIncomingSyncInterval and
     * getPollSyncInterval.
     */
    static final int[] syncIntervalsWithNever = new int[] {
        -2, 0, 300, 600, 900, 1800, 3600
    };

    /**
     * Attachment size limit options
     */
    private static final int[] sizeLimits = new int[] {
        0, 25, 50, 100, 300, 800
    };

    /**
     * String fields start empty rather than null, so buildIncomingUri, buildOutgoingUri and the
     * isEmpty checks need no null test. Most setters call trim, so they need a non-null argument.
     */
    private String emailAddress = "";
    private String accountName = "";
    private String username = "";
    private String password = "";
    private String outgoingUsername = "";
    private String outgoingPassword = "";
    private String logoAsset = "";
    private String notes = "";
    private String protocol = "";
    private String serverHost = "";
    private String securityType = "";
    /*
     * Parse a String to int
     */
    private int parseInt(String strValue) {
        try {
            return Integer.parseInt(strValue.trim());
        } catch (NumberFormatException e) {
            Elog.errorWithThrowable(AccountData.class,
                    "Error while parsing String into Int: " + strValue, e);
        }
        return -1;
    }
    /**
     * -1 until a port is set; toProvider and toAccount copy it unchanged.
     */
    private int incomingPort = -1;
    /**
     * Also written by setUserEmailAddress, so the flag holds whichever of the two calls came last.
     */
    private boolean enabled = true;
    /**
     * Also written by setUserAccessDomain.
     */
    private boolean verified = false;
    /**
     * Also written by setIncomingUserName; toAccount uses senderName, not this field, for the
     * account signature.
     */
    private String signature = "";
    private String outgoingHost = "";
    private String outgoingSecurityType = "";
    private int outgoingPort = -1;

    /** Determines whether outgoing service requires username and password */
    private boolean outgoingAuthentication = false;

    /** Determines whether incoming service requires username and password */
    private boolean incomingAuthentication = true;

    /**
     * Each flag becomes true in its setter and is never cleared. While it is false the matching
     * getter returns a fixed default, and mergeFrom may overwrite the value.
     */
    private boolean syncIntervalSet = false;
    private boolean incomingSyncIntervalSet = false;
    private boolean pollSyncIntervalSet = false;
    private boolean syncIntervalOptionsSet = false;
    private boolean notificationsEnabledSet = false;
    private boolean incomingSyncIntervalOptionsSet = false;
    private boolean maxAttachmentSizeSet = false;
    private boolean autoFetchSet = false;
    private boolean ringtoneUriSet = false;
    private boolean vibrateSet = false;
    private boolean syncWindowSet = false;
    private boolean syncLookbackDaysSet = false;
    /**
     * Starts false like every other *Set flag.
     */
    private boolean syncEnabledSet = false;

    /**
     * These raw values are read only through getters that check the matching flag, so the -1
     * starting values never reach callers.
     */
    private int syncInterval = -1;
    private int incomingSyncInterval = -1;
    private int pollSyncInterval = -1;
    /**
     * Null until set. The getters hand out a clone of the static default while unset, but return
     * the stored array itself once set.
     */
    private int[] syncIntervalOptions = null;
    private int[] incomingSyncIntervalOptions = null;
    private int maxAttachmentSize = -1;
    private boolean autoFetch = false;
    private String ringtoneUri = "";
    private boolean vibrate = false;
    private String senderName = "";
    private boolean notificationsEnabled = false;
    /**
     * Integer.MAX_VALUE is both the starting value and what setSyncWindowDays stores for negative
     * input.
     */
    private int syncWindowDays = Integer.MAX_VALUE;
    private int syncLookbackDays = Integer.MAX_VALUE;
    private boolean syncEnabled = true;
    private String brandingName = "";
    /**
     * Only stored and returned here; no flag and no range check.
     */
    private int retryCount = 0;
    private String customDomainName = "";
    private boolean senderAboveSubjectSet = false;
    private boolean senderAboveSubject = false;
    /**
     * Unlike the other strings these start null, and toAccount passes them to HostAuth.mDomain as
     * they are.
     */
    private String incomingDomain;
    private String outgoingDomain;
    /** A managed account comes from restrictions and is found again by its email address. */
    private boolean managed = false;
    /** Integer.MAX_VALUE, the unset value, sets no limit on the attachments of one message. */
    private int totalAttachmentSize = Integer.MAX_VALUE;
    /**
     * Starts true; only setCostWarningEnabledFromText changes it.
     */
    private boolean costWarningEnabled = true;
    public int getRetryCount() {
        return retryCount;
    }
    public String getSenderName() {
        return senderName;
    }

    /**
     * @return the notificationsEnabled
     */
    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * @return the brandingName
     */
    public String getBrandingName() {
        return brandingName;
    }

    /**
     * Reads logo from RRO
     */
    public Bitmap getLogo(Context context) {
        // The stream is opened from the app assets under the logoAsset name and closed in finally
        // on every path. An IOException is logged and gives null. BitmapFactory.decodeStream can
        // also return null when the data is not an image.
        InputStream is = null;
        try {
            is = context.getAssets().open(logoAsset);
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            String message = e.getMessage();
            //CHECKSTYLE:OFF
            Elog.error(AccountData.class, "Error reading RRO customized logo:" + message);
            //CHECKSTYLE:ON
            return null;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    //CHECKSTYLE:OFF
                    //catch blank for check style
                }
                //CHECKSTYLE:ON
            }
        }
    }

    /*
     * Builds an incoming uri template from string representation of a
     * protocol
     */
    private String buildIncomingUri(boolean trustAllCerts) {
        StringBuilder sb = new StringBuilder();
        sb.append(protocol);
        if (!securityType.isEmpty()) {
            sb.append("+");
            sb.append(securityType);
        }
        if (trustAllCerts) {
            sb.append("+");
            sb.append("trustallcerts");
        }

        return sb.append("://").append(serverHost).toString();
    }

    /*
     * Returns a valid size limit or default if not in options
     */
    private int validSizeLimit(int limit) {
        // The loop has no break, so it checks every option. For example, 100 stays 100, 0 stays 0,
        // and 30 becomes 50.
        int verifiedSize = 50;
        for (int size : sizeLimits) {
            if (limit == size) {
                verifiedSize = limit;
            }
        }
        return verifiedSize;
    }

    /*
     * Builds an outgoing uri template from string representation of a
     * protocol
     */
    private String buildOutgoingUri(boolean isEAS) {
        StringBuilder sb = new StringBuilder();

        if (isEAS) {
            sb.append("eas");
            if (!securityType.isEmpty()) {
                sb.append("+");
                sb.append(securityType);
            }

            sb.append("://");
            sb.append(serverHost);

        } else {
            sb.append("smtp");
            if (!outgoingSecurityType.isEmpty()) {
                sb.append("+");
                sb.append(outgoingSecurityType);
            }

            sb.append("://");
            sb.append(outgoingHost);
        }
        return sb.toString();
    }

    private String normalizeProtocol(String proto) {
        // Trims and lowercases with the default locale, so "POP " becomes "pop3" and "IMAP"
        // becomes "imap".
        proto = proto.trim().toLowerCase(Locale.getDefault());
        // Accept 'pop' as 'pop3'
        if (proto.equals("pop")) {
            proto = "pop3";
        }
        return proto;
    }

    /**
     * Tries to match the given value against the options and selects first from
     * options it finds. Otherwise returns [0] from options
     * @param value to check
     * @param options array of legal values. Option [0] is returned if no one
     *            else matches
     * @return chosen value
     */
    private int pickFromOptions(int value, int[] options) {
        // options must hold at least one entry, or options[0] throws. Against syncIntervals, 600
        // returns 600 and 450 returns 0.
        int defaultValue = options[0];

        for (int option : options) {
            if (value == option) {
                return value;
            }
        }
        return defaultValue;
    }

    private String findRingtoneUri(Context context, String displayName) {
        // Looks up internal audio media by display name and builds a URI from the first row's _ID,
        // so an id of 42 gives INTERNAL_CONTENT_URI plus "/42". A null cursor or no match keeps
        // the default sound URI. Query exceptions are not caught here; finally only closes the
        // cursor.
        final String defaultRingtoneUri = "content://settings/system/notification_sound";

        Cursor cursor = null;
        String uri = defaultRingtoneUri;
        final Uri ringtonesUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

        try {
            cursor = context.getContentResolver().query(ringtonesUri, null,
                    MediaStore.Audio.Media.DISPLAY_NAME + "=?", new String[] {
                        displayName
                    }, null);

            if (null != cursor && cursor.moveToFirst()) {
                uri = Uri.withAppendedPath(ringtonesUri, "" + cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.Media._ID))).toString();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uri;
    }

    /**
     * Filters given array against legal values
     * @param given An array of integers containing options, some may be illegal
     * @param legal An array of integers containing legal options. These can not
     *            be fooled
     * @return An array of legal integers from given. If none of given is legal
     *         returns legal
     */
    private int[] filterOptions(int[] given, int[] legal) {
        // Keeps the given legal values in their given order, duplicates included. Against
        // syncIntervals, {300, 450, 600} gives {300, 600}. {450} gives the legal array itself, not
        // a copy. A value equal to legal[0] passes because pickFromOptions returns it unchanged.
        int[] accepted = new int[given.length];
        int acceptedCount = 0;

        for (int value : given) {
            int picked = pickFromOptions(value, legal);
            if (picked == value) {
                accepted[acceptedCount++] = value;
            }
        }

        return acceptedCount > 0 ? Arrays.copyOf(accepted, acceptedCount) : legal;
    }

    private String resolveRingtone(String value, Context context) {
        final String defaultRingtoneUri = "content://settings/system/notification_sound";
        final String ringtoneSilent = "silent";

        String uri = defaultRingtoneUri;
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
            if (value.equalsIgnoreCase(ringtoneSilent)) {
                uri = "";
            } else if (!value.startsWith("content://")) {
                if (context != null) {
                    uri = findRingtoneUri(context, value);
                }
            } else {
                uri = value;
            }
        }
        return uri;
    }

    protected void setAutoFetchFromText(String value) {
        // Boolean.valueOf is true only for "true", ignoring case, so any other text, even "1" or
        // "yes", sets false. The flag is still raised.
        setAutoFetch(Boolean.valueOf(value.trim()));
    }

    public boolean isSyncWindowSet() {
        return syncWindowSet;
    }

    protected void setVibrateFromText(String value) {
        setVibrate(Boolean.valueOf(value.trim()));
    }

    public boolean isSyncLookbackDaysSet() {
        return syncLookbackDaysSet;
    }

    public boolean isSyncEnabledSet() {
        return syncEnabledSet;
    }

    public int getSyncInterval() {
        // Unset gives 0, the first entry of syncIntervals.
        return syncIntervalSet ? syncInterval : 0;
    }

    public int getPollSyncInterval() {
        // Unset gives -2, matching the fallback of syncIntervalsWithNever.
        return pollSyncIntervalSet ? pollSyncInterval : -2;
    }

    public int getSyncWindowDays() {
        return syncWindowSet ? syncWindowDays : Integer.MAX_VALUE;
    }

    public int getSyncLookbackDays() {
        return syncLookbackDaysSet ? syncLookbackDays : Integer.MAX_VALUE;
    }

    public boolean isSyncEnabled() {
        // Unset reads as true, matching the field's starting value.
        return syncEnabledSet ? syncEnabled : true;
    }

    public int getIncomingSyncInterval() {
        return incomingSyncIntervalSet ? incomingSyncInterval : -2;
    }

    public int[] getSyncIntervalOptions() {
        // Cloning keeps callers from changing the shared static default list.
        return syncIntervalOptionsSet ? syncIntervalOptions : syncIntervals.clone();
    }

    public int[] getIncomingSyncIntervalOptions() {
        return incomingSyncIntervalOptionsSet ? incomingSyncIntervalOptions :
            syncIntervalsWithNever.clone();
    }

    public int getMaxAttachmentSize() {
        // Unset gives 50, the same value validSizeLimit falls back to.
        return maxAttachmentSizeSet ? maxAttachmentSize : 50;
    }

    /** The limit of one attachment in bytes, as the attachment settings keep it (MB above). */
    public int getSingleAttachmentSize() {
        return (int) SizeUnit.MEGABYTES.toBytes(getMaxAttachmentSize());
    }

    public boolean isAutoFetch() {
        // Unset reads as true even though the field starts false; toAccount repeats this rule.
        return autoFetchSet ? autoFetch : true;
    }

    public String getRingtoneUri() {
        // Unset gives the system notification sound, the same URI resolveRingtone uses as its
        // default.
        return ringtoneUriSet ? ringtoneUri : "content://settings/system/notification_sound";
    }

    public boolean isVibrate() {
        return vibrateSet ? vibrate : false;
    }

    /**
     * Object.clone copies fields shallowly, so option arrays are shared with the copy. The class
     * implements Cloneable, so the null branch is not reached.
     */
    public AccountData copy() {
        try {
            return (AccountData) super.clone();
        } catch (CloneNotSupportedException e) { // SUPPRESS CHECKSTYLE
            return null;
        }
    }

    /**
     * @return a {@link AccountSettingsUtils.Provider} instance with mail account settings
     */
    public AccountSettingsUtils.Provider toProvider() {
        AccountSettingsUtils.Provider provider = new AccountSettingsUtils.Provider();
        // The check is exact, which works because setProtocol stores the protocol lowercased.
        boolean isEAS = protocol.equals("eas");
        provider.incomingUriTemplate = buildIncomingUri(false);
        provider.incomingUsernameTemplate = "$email";
        // The incoming port and username are copied raw, so an unset port stays -1.
        provider.incomingPort = incomingPort;
        provider.outgoingUriTemplate = buildOutgoingUri(isEAS);
        provider.outgoingUsernameTemplate = "$email";
        if (isEAS) {
            // EAS sends through the incoming server
            provider.outgoingPort = incomingPort;
            provider.outgoingUsername = username;
        } else {
            provider.outgoingPort = outgoingPort;
            provider.outgoingUsername = outgoingUsername;
        }
        provider.outgoingAuthentication = outgoingAuthentication;
        // Sync intervals are kept in seconds and the provider gets minutes, so 1800 becomes 30 and
        // an unset interval becomes 0.
        provider.syncInterval = getSyncInterval() / 60;
        provider.ringtoneUri = getRingtoneUri();
        // An empty ringtone, the stored form of "silent", clears bit 0x1000000, and any other
        // ringtone sets it. An unset ringtone counts as the default sound and sets the bit.
        provider.mFlags = TextUtils.isEmpty(provider.ringtoneUri)
                ? provider.mFlags & 0xfeffffff : provider.mFlags | 0x1000000;
        provider.incomingUsername = username;
        provider.outgoingAuthentication = outgoingAuthentication;
        // Bit 1 follows isAutoFetch and bit 2 follows isVibrate, using their defaults when unset,
        // so an untouched object sets bit 1 and clears bit 2.
        provider.mFlags = isAutoFetch() ? provider.mFlags | 1 : provider.mFlags & ~1;
        provider.mFlags = isVibrate() ? provider.mFlags | 2 : provider.mFlags & ~2;
        return provider;
    }

    /**
     * Copies each setting that is not set on this object but is set on
     * {@code candidate}.
     * @param candidate AccountData object contain new values
     */
    public void mergeFrom(Context context, AccountData candidate) {
        // A null candidate changes nothing. Values go through this object's setters, so they are
        // checked again and their flags are raised, and the candidate's getters already return
        // checked values. A setting set on both sides keeps this object's value.
        if (candidate != null) {
            if (!this.isSyncIntervalOptionsSet() && candidate.isSyncIntervalOptionsSet()) {
                this.setSyncIntervalOptions(candidate.getSyncIntervalOptions());
            }
            if (!this.isIncomingSyncIntervalOptionsSet() &&
                    candidate.isIncomingSyncIntervalOptionsSet()) {
                this.setIncomingSyncIntervalOptions(candidate.getIncomingSyncIntervalOptions());
            }
            if (!this.isSyncIntervalSet() && candidate.isSyncIntervalSet()) {
                this.setSyncInterval(candidate.getSyncInterval());
            }
            if (!this.isIncomingSyncIntervalSet() && candidate.isIncomingSyncIntervalSet()) {
                this.setIncomingSyncInterval(candidate.getIncomingSyncInterval());
            }
            if (!this.isMaxAttachmentSizeSet() && candidate.isMaxAttachmentSizeSet()) {
                this.setMaxAttachmentSize(candidate.getMaxAttachmentSize());
            }
            if (!this.isAutoFetchSet() && candidate.isAutoFetchSet()) {
                this.setAutoFetch(candidate.isAutoFetch());
            }
            if (!this.isRingtoneUriSet() && candidate.isRingtoneUriSet()) {
                this.setRingtoneUri(candidate.getRingtoneUri(), context);
            }
            if (!this.isVibrateSet() && candidate.isVibrateSet()) {
                this.setVibrate(candidate.isVibrate());
            }
            if (!this.isSyncWindowSet() && candidate.isSyncWindowSet()) {
                this.setSyncWindowDays(candidate.getSyncWindowDays());
            }
            if (!this.isSyncLookbackDaysSet() && candidate.isSyncLookbackDaysSet()) {
                this.setSyncLookbackDays(candidate.getSyncLookbackDays());
            }
            if (!this.isSyncEnabledSet() && candidate.isSyncEnabledSet()) {
                this.setSyncEnabled(candidate.isSyncEnabled());
            }
        }
    }

    protected void setIncomingAuthenticationFromText(String value) {
        setIncomingAuthentication(Boolean.valueOf(value.trim()));
    }

    protected void setOutgoingAuthenticationFromText(String value) {
        setOutgoingAuthentication(Boolean.valueOf(value.trim()));
    }

    /**
     * Text that is not a number stores port -1.
     */
    protected void setIncomingPortFromText(String value) {
        setIncomingPort(parseInt(value));
    }

    protected void setOutgoingPortFromText(String value) {
        setOutgoingPort(parseInt(value));
    }

    protected void setIncomingSyncIntervalFromText(String value) {
        setIncomingSyncInterval(parseInt(value));
    }

    protected void setMaxAttachmentSizeFromText(String value) {
        setMaxAttachmentSize(parseInt(value));
    }

    protected void setRetryCountFromText(String value) {
        setRetryCount(parseInt(value));
    }

    public void setIncomingPort(int incomingPort) {
        this.incomingPort = incomingPort;
    }

    public void setAccountName(String accountName) {
        // Trimmed here; toAccount uses this name as the display name and, for unmanaged accounts,
        // as the email address.
        this.accountName = accountName.trim();
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setBrandingName(String brandingName) {
        this.brandingName = brandingName;
    }

    /**
     * Unlike the other text setters this one does not trim, so " true" sets false. The flag is
     * raised either way.
     */
    public void setNotificationsEnabledFromText(String value) {
        this.notificationsEnabledSet = true;

        this.notificationsEnabled = Boolean.valueOf(value);
    }

    public void setEmailAddress(String emailAddress) {
        // Lowercased with the default locale, so getEmailDomain and toAccount see the address in
        // lowercase.
        this.emailAddress = emailAddress.trim().toLowerCase(Locale.getDefault());
    }

    public void setOutgoingPort(int outgoingPort) {
        this.outgoingPort = outgoingPort;
    }

    protected void setEnabledFromText(String value) {
        setEnabled(Boolean.valueOf(value.trim()));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setProtocol(String protocol) {
        this.protocol = normalizeProtocol(protocol);
    }

    public void setLogoAsset(String logoAsset) {
        this.logoAsset = logoAsset;
    }

    public void setNotes(String notes) {
        this.notes = notes.trim();
    }

    public void setOutgoingUsername(String outgoingUsername) {
        this.outgoingUsername = outgoingUsername.trim();
    }

    public void setUsername(String username) {
        this.username = username.trim();
    }

    public void setPassword(String password) {
        this.password = password.trim();
    }

    public void setIncomingAuthentication(boolean incomingAuthentication) {
        this.incomingAuthentication = incomingAuthentication;
    }

    public void setOutgoingAuthentication(boolean outgoingAuthentication) {
        this.outgoingAuthentication = outgoingAuthentication;
    }

    public void setOutgoingPassword(String outgoingPassword) {
        this.outgoingPassword = outgoingPassword.trim();
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost.trim();
    }

    public void setSecurityType(String securityType) {
        // Stored lowercased, so buildIncomingUri and buildOutgoingUri emit "ssl" even for input
        // "SSL".
        this.securityType = securityType.trim().toLowerCase(Locale.getDefault());
    }

    public void setOutgoingHost(String outgoingHost) {
        this.outgoingHost = outgoingHost.trim();
    }

    public void setOutgoingSecurityType(String outgoingSecurityType) {
        this.outgoingSecurityType = outgoingSecurityType.trim()
                .toLowerCase(Locale.getDefault());
    }

    public void setIncomingSyncIntervalOptions(int[] intervals) {
        this.incomingSyncIntervalOptionsSet = true;
        // Raises the flag even when nothing given is legal, in which case the full legal list is
        // stored.
        this.incomingSyncIntervalOptions = filterOptions(intervals, syncIntervalsWithNever);
    }

    protected void setSyncIntervalFromText(String value) {
        setSyncInterval(parseInt(value));
    }

    public void setPollSyncIntervalFromText(String value) {
        setPollSyncInterval(parseInt(value));
    }

    public void setSyncWindowDaysFromText(String value) {
        setSyncWindowDays(parseInt(value));
    }

    public void setSyncLookbackDaysFromText(String value) {
        setSyncLookbackDays(parseInt(value));
    }

    public void setSyncEnabledFromText(String value) {
        // Only text that parses to 1 enables sync; "true" parses to -1 and disables it.
        setSyncEnabled(parseInt(value) == 1);
    }

    public void setSyncIntervalOptions(int[] intervals) {
        this.syncIntervalOptionsSet = true;

        int[] intervalsParsed = filterOptions(intervals, syncIntervals);
        this.syncIntervalOptions = intervalsParsed;
    }

    public void setSyncInterval(int interval) {
        this.syncIntervalSet = true;
        // An interval outside syncIntervals is stored as 0, for example 450 becomes 0.
        this.syncInterval = pickFromOptions(interval, syncIntervals);
    }

    public void setIncomingSyncInterval(int interval) {
        this.incomingSyncIntervalSet = true;
        // An interval outside syncIntervalsWithNever is stored as -2.
        this.incomingSyncInterval = pickFromOptions(interval, syncIntervalsWithNever);
    }

    public void setPollSyncInterval(int interval) {
        this.pollSyncIntervalSet = true;
        this.pollSyncInterval = pickFromOptions(interval, syncIntervalsWithNever);
    }

    public void setMaxAttachmentSize(int maxAttachmentSize) {
        this.maxAttachmentSizeSet = true;
        // The size is checked against sizeLimits, so 30 is stored as 50.
        this.maxAttachmentSize = validSizeLimit(maxAttachmentSize);
    }

    public void setSyncWindowDays(int syncWindowDays) {
        this.syncWindowSet = true;

        // Negative values become Integer.MAX_VALUE, but 0 is kept as 0.
        this.syncWindowDays = syncWindowDays < 0
                ? Integer.MAX_VALUE : syncWindowDays;
    }

    public void setSyncLookbackDays(int syncLookbackDays) {
        this.syncLookbackDaysSet = true;

        // Unlike setSyncWindowDays, 0 also becomes Integer.MAX_VALUE here.
        this.syncLookbackDays = syncLookbackDays <= 0
                ? Integer.MAX_VALUE : syncLookbackDays;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabledSet = true;

        this.syncEnabled = syncEnabled;
    }

    public void setAutoFetch(boolean autoFetch) {
        this.autoFetchSet = true;
        this.autoFetch = autoFetch;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrateSet = true;
        this.vibrate = vibrate;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRingtoneUri(String ringtoneUri, Context context) {
        this.ringtoneUriSet = true;

        // The URI is resolved once, when set, so the stored value is already a URI or "". A null
        // context skips the name lookup.
        this.ringtoneUri = resolveRingtone(ringtoneUri, context);
    }

    public void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabledSet = true;

        this.notificationsEnabled = enabled;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setIncomingHost(String host) {
        // Alias kept in line with setServerHost; it also trims.
        setServerHost(host);
    }

    public void setIncomingSecurity(String security) {
        setSecurityType(security);
    }

    public void setIncomingProtocol(String protocol) {
        setProtocol(protocol);
    }

    public void setOutgoingSecurity(String security) {
        setOutgoingSecurityType(security);
    }

    /**
     * Log in with the whole email address. Kept in the flag that the provider lookup and the
     * OMA provisioning read as that choice ({@link #isEnabled()}).
     */
    public void setUserEmailAddress(boolean userEmailAddress) {
        setEnabled(userEmailAddress);
    }

    /**
     * Log in as the access domain, a backslash and the user name; the lookup reads the choice as
     * {@link #isVerified()} and the domain as {@link #getSignature()}.
     */
    public void setUserAccessDomain(boolean userAccessDomain) {
        setVerified(userAccessDomain);
    }

    /** The name put before the backslash when {@link #setUserAccessDomain} is chosen. */
    public void setIncomingUserName(String userName) {
        setSignature(userName);
    }

    /**
     * Send with the whole email address as the user name; OMA provisioning reads the choice as
     * {@link #isIncomingAuthentication()}.
     */
    public void setOutgoingUserEmailAddress(boolean userEmailAddress) {
        setIncomingAuthentication(userEmailAddress);
    }

    public void setIncomingDomain(String incomingDomain) {
        this.incomingDomain = incomingDomain;
    }

    public void setOutgoingDomain(String outgoingDomain) {
        this.outgoingDomain = outgoingDomain;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * @return the domain part of the email address, or the whole value when it holds a domain
     *         only (as the R2R lookup sets it)
     */
    public String getEmailDomain() {
        // lastIndexOf gives -1 when there is no '@', and -1 + 1 = 0 returns the whole string. With
        // "a@b@c" only "c" is returned.
        return emailAddress.substring(emailAddress.lastIndexOf('@') + 1);
    }

    public String getAccountName() {
        return accountName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getOutgoingUsername() {
        return outgoingUsername;
    }

    public String getOutgoingPassword() {
        return outgoingPassword;
    }

    public String getLogoAsset() {
        return logoAsset;
    }

    public String getNotes() {
        return notes;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getSecurityType() {
        return securityType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getSignature() {
        return signature;
    }

    public String getOutgoingHost() {
        return outgoingHost;
    }

    public String getOutgoingSecurityType() {
        return outgoingSecurityType;
    }

    public boolean isIncomingAuthentication() {
        return incomingAuthentication;
    }

    public boolean isOutgoingAuthentication() {
        return outgoingAuthentication;
    }

    public String getCustomDomainName() {
        return customDomainName;
    }

    public void setCustomDomainName(String customDomainName) {
        // Trimmed, so a null argument throws.
        this.customDomainName = customDomainName.trim();
    }

    public boolean hasSenderAboveSubject() {
        // Returns the flag, not the value, so callers can tell an explicit false from an unset
        // one.
        return senderAboveSubjectSet;
    }

    public boolean isSenderAboveSubject() {
        return senderAboveSubject;
    }

    protected void setSenderAboveSubjectFromText(String value) {
        this.senderAboveSubjectSet = true;
        // Boolean.valueOf after trim, so only "true" in any case gives true.
        this.senderAboveSubject = Boolean.valueOf(value.trim());
    }

    public int getTotalAttachmentSize() {
        return totalAttachmentSize;
    }

    protected void setTotalAttachmentSizeFromText(String value) {
        // Not range-checked; text that is not a number stores -1.
        this.totalAttachmentSize = parseInt(value);
    }

    public boolean isCostWarningEnabled() {
        return costWarningEnabled;
    }

    protected void setCostWarningEnabledFromText(String value) {
        this.costWarningEnabled = Boolean.valueOf(value.trim());
    }

    public boolean isSyncIntervalSet() {
        return syncIntervalSet;
    }

    public boolean isIncomingSyncIntervalSet() {
        return incomingSyncIntervalSet;
    }

    public boolean isSyncIntervalOptionsSet() {
        return syncIntervalOptionsSet;
    }

    public boolean isIncomingSyncIntervalOptionsSet() {
        return incomingSyncIntervalOptionsSet;
    }

    public boolean isMaxAttachmentSizeSet() {
        return maxAttachmentSizeSet;
    }

    public boolean isAutoFetchSet() {
        return autoFetchSet;
    }

    public boolean isRingtoneUriSet() {
        return ringtoneUriSet;
    }

    public boolean isVibrateSet() {
        return vibrateSet;
    }

    public boolean isNotificationsEnabledSet() {
        return notificationsEnabledSet;
    }

    /**
     * @return a {@link Account} instance with mail account settings
     */
    public Account toAccount(Context context, boolean accountOnly) {
        // Both HostAuth objects are created fresh and filled only from this object's fields.
        Account account = new Account();
        account.hostAuthRecv = new HostAuth();
        account.hostAuthSend = new HostAuth();

        account.setDisplayName(accountName);
        // A managed account uses its email address, and any other account uses its account name as
        // the address.
        account.setEmailAddress(managed ? emailAddress : accountName);
        account.hostAuthRecv.mLogin = username;
        account.hostAuthRecv.mPassword = password;
        account.hostAuthRecv.mDomain = incomingDomain;
        account.hostAuthSend.mDomain = outgoingDomain;
        account.hostAuthSend.mLogin = outgoingUsername;
        account.hostAuthSend.mPassword = outgoingPassword;
        //CHECKSTYLE:OFF
        account.hostAuthRecv.emailAddress = emailAddress;
        //CHECKSTYLE:ON
        account.hostAuthRecv.mProtocol = protocol;
        account.hostAuthRecv.mAddress = serverHost;
        // equalsIgnoreCase makes the check case-blind, and only "ssl" (bit 1) or "tls" (bit 2)
        // sets a bit. Any other security type leaves both clear.
        if ("ssl".equalsIgnoreCase(securityType)) {
            account.hostAuthRecv.mFlags |= 1;
        } else if ("tls".equalsIgnoreCase(securityType)) {
            account.hostAuthRecv.mFlags |= 2;
        }
        //CHECKSTYLE:OFF
        account.hostAuthRecv.mFlags |= 4;
        //CHECKSTYLE:ON
        account.hostAuthRecv.mPort = incomingPort;
        //CHECKSTYLE:OFF
        account.hostAuthSend.emailAddress = emailAddress;
        //CHECKSTYLE:ON
        account.hostAuthSend.mAddress = outgoingHost;
        account.hostAuthSend.mPort = outgoingPort;
        // Any protocol other than "eas" sends with "smtp", matching buildOutgoingUri.
        account.hostAuthSend.mProtocol = protocol.equals("eas") ? "eas" : "smtp";
        if ("ssl".equalsIgnoreCase(outgoingSecurityType)) {
            account.hostAuthSend.mFlags |= 1;
        } else if ("tls".equalsIgnoreCase(outgoingSecurityType)) {
            account.hostAuthSend.mFlags |= 2;
        }
        // Bit 4 is set on the receive side unconditionally, but on the send side only when
        // outgoingAuthentication is true.
        if (outgoingAuthentication) {
            account.hostAuthSend.mFlags |= 4;
        }

        // accountOnly picks the incoming interval and options, whose unset defaults are -2 and
        // syncIntervalsWithNever. Otherwise the general ones are used, whose defaults are 0 and
        // syncIntervals.
        int interval = accountOnly ? getIncomingSyncInterval() : getSyncInterval();
        int[] options = accountOnly ? getIncomingSyncIntervalOptions() :
                getSyncIntervalOptions();

        int normalizedInterval = AccountSettingsUtils.normalizeSyncInterval(interval, options);

        account.setSyncInterval(normalizedInterval);

        // Reads getRingtoneUri(). An unset ringtone therefore gets the default sound and sets
        // 0x1000000, as toProvider does.
        account.setRingtoneUri(getRingtoneUri());
        // Gives the same result as isAutoFetch: true while unset, otherwise the stored value.
        boolean autofetch = !autoFetchSet || autoFetchSet && autoFetch;
        int newFlags = 0;
        if (autofetch) {
            newFlags |= 1;
        }
        // Reading the raw field matches isVibrate, because the field stays false until setVibrate
        // runs.
        if (vibrate) {
            newFlags |= 2;
        }
        // These two bits are set on every account built here.
        newFlags |= 0x10000000;
        newFlags |= 0x100;
        // The bit is checked on the ringtone the Account holds after setRingtoneUri, so only a
        // stored "" leaves 0x1000000 clear.
        account.setFlags(!TextUtils.isEmpty(account.getRingtoneUri())
                        ? newFlags | 0x1000000 : newFlags);
        // An empty or null sender name falls back to the device signature from UiUtilities.
        String signature = TextUtils.isEmpty(senderName) ?
                UiUtilities.getSignatureForDevice(context) : senderName;
        account.setSignature(signature);

        return account;
    }
}
