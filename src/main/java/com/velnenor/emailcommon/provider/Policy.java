/*
 * Holds an Exchange security policy row: password rules, device restrictions, lookback and
 * truncation limits, and message signing and encryption settings. restore reads a cursor in
 * CONTENT_PROJECTION order and toContentValues writes the same columns except the id. Parceling
 * reuses this by sending the id and then the content values, which CREATOR hands back to restore.
 * The DevicePolicyManager helpers turn the password fields into the platform's quality and timeout
 * values, and normalize clears password fields that the mode leaves meaningless.
 */
package com.velnenor.emailcommon.provider;

import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The security policy an Exchange server asks of an account (Account.policyKey). Password modes:
 * 0 none, 0x20 simple (numeric), 0x40 strong (alphanumeric).
 */
public final class Policy extends EmailContent implements Parcelable {
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/policy");
    public static final String[] ID_PROJECTION = EmailContent.ID_PROJECTION;
    /**
     * restore reads these by index, so their order must stay in step with it.
     */
    public static final String[] CONTENT_PROJECTION = {
        "_id", "passwordMode", "passwordMinLength", "passwordMaxFails", "passwordHistory",
        "passwordExpirationDays", "passwordComplexChars", "maxScreenLockTime",
        "bluetoothPermission", "maxEmailLookback", "maxCalendarLookback", "maxTextTruncationSize",
        "maxHtmlTruncationSize", "requireRemoteWipe", "requireEncryption",
        "requireEncryptionExternal", "allowSimplePassword", "dontAllowCamera",
        "requireRecoveryPassword", "disableWifi", "disableMountingExternalStorage",
        "disableTethering", "disableLocalDesktopSync", "disableBrowser", "disableInfrared",
        "disableTextMessaging", "disableNonMarketApps1", "disableNonMarketApps2",
        "disablePopImapEmail", "disableConsumerEmail", "disallowHtml", "requireSignedMessages",
        "requireEncryptedMessages", "denyPlainMessages", "signatureAlgorithm",
        "encryptionAlgorithm", "encryptionAlgorithmNegotiation", "protocolPoliciesUnsupported",
        "applicationList"
    };
    /** The policy of accounts that have none: it asks for nothing. */
    public static final Policy NO_POLICY = new Policy();

    public int mPasswordMode;
    public int mPasswordMinLength;
    public int mPasswordMaxFails;
    public int mPasswordHistory;
    public int mPasswordExpirationDays;
    public int mPasswordComplexChars;
    public int mMaxScreenLockTime;
    public int mBluetoothPermission;
    public int maxEmailLookback;
    public int maxCalendarLookback;
    public int maxTextTruncationSize;
    public int maxHtmlTruncationSize;
    public boolean mRequireRemoteWipe;
    public boolean mRequireEncryption;
    public boolean mRequireEncryptionExternal;
    public boolean mAllowSimplePassword;
    public boolean mDontAllowCamera;
    public boolean mRequireRecoveryPassword;
    public boolean mDisableWifi;
    public boolean mDisableMountingExternalStorage;
    public boolean mDisableTethering;
    public boolean mDisableLocalDesktopSync;
    public boolean mDisableBrowser;
    public boolean mDisableInfrared;
    public boolean mDisableTextMessaging;
    public boolean mDisableNonMarketApps1;
    public boolean mDisableNonMarketApps2;
    public boolean mDisablePopImapEmail;
    public boolean mDisableConsumerEmail;
    public boolean disallowHtml;
    public boolean requireSignedMessages;
    public boolean requireEncryptedMessages;
    public boolean denyPlainMessages;
    public String signatureAlgorithm;
    public String encryptionAlgorithm;
    public String encryptionAlgorithmNegotiation;
    public String mProtocolPoliciesUnsupported;
    /**
     * Starts empty, and restore always replaces it with a new list; it is stored as one
     * newline-joined string in the applicationList column.
     */
    public List<String> mApplicationList = new ArrayList<String>();

    public static final Creator<Policy> CREATOR = new Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            Policy policy = new Policy();
            // Reads in the order writeToParcel writes: the id first, then the content values,
            // which go to restore together with the projection.
            policy.restore(in.readLong(), ContentValues.CREATOR.createFromParcel(in),
                    CONTENT_PROJECTION);
            return policy;
        }

        @Override
        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes separately because toContentValues leaves it out.
        dest.writeLong(id);
        toContentValues().writeToParcel(dest, flags);
    }

    public Policy() {
        mBaseUri = CONTENT_URI;
        // Simple passwords are allowed by default, so NO_POLICY and every new policy start
        // permissive here; all other fields start at zero, false or null.
        mAllowSimplePassword = true;
    }

    /** The calendar age filters of Exchange: 0 all, 4 two weeks to 7 six months. */
    public static final class MaxCalendarAgeFilter {
        public static boolean isValid(int filter) {
            // Only 4 to 7 pass; any other number, 0 included, gives false.
            return filter >= 4 && filter <= 7;
        }
    }

    public static Policy restorePolicyWithId(Context context, long id) {
        return restoreContentWithId(context, Policy.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    public static Policy load(Context context, long id) {
        return restorePolicyWithId(context, id);
    }

    public static Policy loadById(Context context, long id) {
        return restorePolicyWithId(context, id);
    }

    /** The id of the account that uses the policy, or -1. */
    public static long getAccountIdWithPolicyKey(Context context, long policyId) {
        // Searches the account table, not the policy table, for a row whose policyKey equals the
        // id; gives -1 when none does.
        return longValue(context, Account.CONTENT_URI, ID_PROJECTION, "policyKey=?",
                new String[] {Long.toString(policyId)}, -1L);
    }

    /** The password quality of DevicePolicyManager that the password mode asks for. */
    public int getDPManagerPasswordQuality() {
        // Example: mode 0x40 with mPasswordComplexChars 2 gives COMPLEX, and with 0 gives
        // ALPHANUMERIC. Mode 0x20 gives NUMERIC whatever the other fields hold, and any other
        // mode, 0 included, gives UNSPECIFIED.
        switch (mPasswordMode) {
            case 0x20:
                return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            case 0x40:
                return mPasswordComplexChars > 0 ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                        : DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            default:
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
    }

    /** The password expiration in milliseconds, as DevicePolicyManager takes it; 0 for none. */
    public long getDPManagerPasswordExpirationTimeout() {
        // The 24L makes the whole product long. Thirty days gives 2,592,000,000 ms, which is past
        // the int limit of 2,147,483,647, so int arithmetic would wrap; 0 days gives 0.
        return mPasswordExpirationDays * 24L * 60 * 60 * 1000;
    }

    /** Without a password mode the password settings mean nothing and are cleared. */
    public void normalize() {
        // Example: mode 0 with a minimum length of 6 leaves the length at 0. Mode 0x20 keeps its
        // length but drops complex characters, which only mode 0x40 uses in
        // getDPManagerPasswordQuality.
        if (mPasswordMode == 0) {
            mPasswordMinLength = 0;
            mPasswordMaxFails = 0;
            mPasswordHistory = 0;
            mPasswordExpirationDays = 0;
            mPasswordComplexChars = 0;
            mMaxScreenLockTime = 0;
        } else if (mPasswordMode != 0x40) {
            mPasswordComplexChars = 0;
        }
    }

    @Override
    public void restore(Cursor c) {
        // Set again so that a restored object targets the policy table; the indexes follow
        // CONTENT_PROJECTION.
        mBaseUri = CONTENT_URI;
        id = c.getLong(0);
        mPasswordMode = c.getInt(1);
        mPasswordMinLength = c.getInt(2);
        mPasswordMaxFails = c.getInt(3);
        mPasswordHistory = c.getInt(4);
        mPasswordExpirationDays = c.getInt(5);
        mPasswordComplexChars = c.getInt(6);
        mMaxScreenLockTime = c.getInt(7);
        mBluetoothPermission = c.getInt(8);
        maxEmailLookback = c.getInt(9);
        maxCalendarLookback = c.getInt(10);
        maxTextTruncationSize = c.getInt(11);
        maxHtmlTruncationSize = c.getInt(12);
        // Each flag is true only when the stored number is exactly 1.
        mRequireRemoteWipe = c.getInt(13) == 1;
        mRequireEncryption = c.getInt(14) == 1;
        mRequireEncryptionExternal = c.getInt(15) == 1;
        mAllowSimplePassword = c.getInt(16) == 1;
        mDontAllowCamera = c.getInt(17) == 1;
        mRequireRecoveryPassword = c.getInt(18) == 1;
        mDisableWifi = c.getInt(19) == 1;
        mDisableMountingExternalStorage = c.getInt(20) == 1;
        mDisableTethering = c.getInt(21) == 1;
        mDisableLocalDesktopSync = c.getInt(22) == 1;
        mDisableBrowser = c.getInt(23) == 1;
        mDisableInfrared = c.getInt(24) == 1;
        mDisableTextMessaging = c.getInt(25) == 1;
        mDisableNonMarketApps1 = c.getInt(26) == 1;
        mDisableNonMarketApps2 = c.getInt(27) == 1;
        mDisablePopImapEmail = c.getInt(28) == 1;
        mDisableConsumerEmail = c.getInt(29) == 1;
        disallowHtml = c.getInt(30) == 1;
        requireSignedMessages = c.getInt(31) == 1;
        requireEncryptedMessages = c.getInt(32) == 1;
        denyPlainMessages = c.getInt(33) == 1;
        signatureAlgorithm = c.getString(34);
        encryptionAlgorithm = c.getString(35);
        encryptionAlgorithmNegotiation = c.getString(36);
        mProtocolPoliciesUnsupported = c.getString(37);
        String list = c.getString(38);
        // Null or empty text becomes an empty list; otherwise each line is one entry, so "a\nb"
        // gives [a, b]. The result is copied into an ArrayList because Arrays.asList has a fixed
        // size.
        mApplicationList = TextUtils.isEmpty(list) ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(list.split("\\n")));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("passwordMode", mPasswordMode);
        v.put("passwordMinLength", mPasswordMinLength);
        v.put("passwordMaxFails", mPasswordMaxFails);
        v.put("passwordHistory", mPasswordHistory);
        v.put("passwordExpirationDays", mPasswordExpirationDays);
        v.put("passwordComplexChars", mPasswordComplexChars);
        v.put("maxScreenLockTime", mMaxScreenLockTime);
        v.put("bluetoothPermission", mBluetoothPermission);
        v.put("maxEmailLookback", maxEmailLookback);
        v.put("maxCalendarLookback", maxCalendarLookback);
        v.put("maxTextTruncationSize", maxTextTruncationSize);
        v.put("maxHtmlTruncationSize", maxHtmlTruncationSize);
        v.put("requireRemoteWipe", mRequireRemoteWipe);
        v.put("requireEncryption", mRequireEncryption);
        v.put("requireEncryptionExternal", mRequireEncryptionExternal);
        v.put("allowSimplePassword", mAllowSimplePassword);
        v.put("dontAllowCamera", mDontAllowCamera);
        v.put("requireRecoveryPassword", mRequireRecoveryPassword);
        v.put("disableWifi", mDisableWifi);
        v.put("disableMountingExternalStorage", mDisableMountingExternalStorage);
        v.put("disableTethering", mDisableTethering);
        v.put("disableLocalDesktopSync", mDisableLocalDesktopSync);
        v.put("disableBrowser", mDisableBrowser);
        v.put("disableInfrared", mDisableInfrared);
        v.put("disableTextMessaging", mDisableTextMessaging);
        v.put("disableNonMarketApps1", mDisableNonMarketApps1);
        v.put("disableNonMarketApps2", mDisableNonMarketApps2);
        v.put("disablePopImapEmail", mDisablePopImapEmail);
        v.put("disableConsumerEmail", mDisableConsumerEmail);
        v.put("disallowHtml", disallowHtml);
        v.put("requireSignedMessages", requireSignedMessages);
        v.put("requireEncryptedMessages", requireEncryptedMessages);
        v.put("denyPlainMessages", denyPlainMessages);
        v.put("signatureAlgorithm", signatureAlgorithm);
        v.put("encryptionAlgorithm", encryptionAlgorithm);
        v.put("encryptionAlgorithmNegotiation", encryptionAlgorithmNegotiation);
        v.put("protocolPoliciesUnsupported", mProtocolPoliciesUnsupported);
        // Joined with newlines to mirror the split in restore; an empty list stores an empty
        // string, which restore reads back as an empty list.
        v.put("applicationList", TextUtils.join("\n", mApplicationList));
        return v;
    }
}
