package com.velnenor.email;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.emailcommon.provider.Account;

import java.io.Serializable;

/**
 * Helper class for backup of account settings.
 */
class AccountBackup implements Serializable {
    /**
     * Changing this value makes backups serialized under the current value fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1314037255281563990L;

    public int mCalendarSyncLookback;

    private String mDisplayName;
    private String mEmailAddress;

    private String mSyncKey;

    private int mSyncLookback;
    private int mSyncInterval;
    /**
     * Transient, so this is only valid on the instance filled by loadFromCursor; after
     * deserialization both keys are 0. The host data itself travels in mHostAuthRecv and
     * mHostAuthSend.
     */
    private transient long hostAuthKeyRecv;
    private transient long hostAuthKeySend;
    private HostAuthBackup mHostAuthRecv;
    private HostAuthBackup mHostAuthSend;

    private SyncScheduleBackup mAccountSyncSchedule;

    private int mFlags;
    private String mCompatibilityUuid;
    private String mSenderName;
    private String mRingtoneUri;
    private String mProtocolVersion;
    private String mSecuritySyncKey;
    private String mSignature;
    private long mPolicyKey;

    private boolean mSyncEmail;
    private boolean mSyncContacts;
    private boolean mSyncCalendar;

    private String mPrivateKeyAlias;
    private String mSigningAlgorithm;
    private String mEncryptionAlgorithm;

    /**
     * Loads the account settings from an account cursor row.
     *
     * @param cursor Cursor positioned on the account row.
     * @return This object.
     */
    public AccountBackup loadFromCursor(Cursor cursor) {
        // Column indexes must match the projection of the query that produced the cursor;
        // reordering that projection shifts values into the wrong fields without any error. Host
        // backups, the sync schedule and the three sync flags are not read here and must be set
        // through the setters.
        mDisplayName = cursor.getString(1);
        mEmailAddress = cursor.getString(2);
        mSyncKey = cursor.getString(3);

        mSyncLookback = cursor.getInt(4);
        mSyncInterval = cursor.getInt(5);

        // Only the row keys are kept here; getHostAuthKeyRecv and getHostAuthKeySend expose them,
        // and the host backups are attached separately.
        hostAuthKeyRecv = cursor.getLong(6);
        hostAuthKeySend = cursor.getLong(7);

        mFlags = cursor.getInt(8);
        // The UUID comes from column 24, out of sequence with its neighbours; columns 15, 16, 18,
        // 22 and 23 are not read.
        mCompatibilityUuid = cursor.getString(24);
        mSenderName = cursor.getString(9);
        mRingtoneUri = cursor.getString(10);
        mProtocolVersion = cursor.getString(11);

        mSecuritySyncKey = cursor.getString(12);
        mSignature = cursor.getString(13);

        mPolicyKey = cursor.getLong(14);

        mCalendarSyncLookback = cursor.getInt(17);

        mPrivateKeyAlias = cursor.getString(19);
        mSigningAlgorithm = cursor.getString(20);
        mEncryptionAlgorithm = cursor.getString(21);

        return this;
    }

    /**
     * Creates a copy of the current backup in Account form.
     *
     * @return The new account.
     */
    public Account toAccount() {
        // Host backups, the sync schedule and the email, contacts and calendar flags are not
        // copied to the account; the transient host keys are not set either.
        Account account = new Account();
        account.displayName = mDisplayName;
        account.emailAddress = mEmailAddress;
        account.syncKey = mSyncKey;
        account.syncLookback = mSyncLookback;
        account.syncInterval = mSyncInterval;
        account.flags = mFlags;
        account.compatibilityUuid = mCompatibilityUuid;
        account.senderName = mSenderName;
        // The ringtone goes through setRingtone rather than a direct field write, unlike every
        // other value here.
        account.setRingtone(mRingtoneUri);
        account.protocolVersion = mProtocolVersion;
        account.securitySyncKey = mSecuritySyncKey;
        account.signature = mSignature;
        account.policyKey = mPolicyKey;
        account.calendarSyncLookback = mCalendarSyncLookback;
        account.privateKeyAlias = mPrivateKeyAlias;
        account.signingAlgorithm = mSigningAlgorithm;
        account.encryptionAlgorithm = mEncryptionAlgorithm;
        return account;
    }

    /**
     * Sets the HostAuth object for incoming mail hosts.
     * @param hostAuthRecv
     */
    public void setHostAuthRecv(HostAuthBackup hostAuthRecv) {
        mHostAuthRecv = hostAuthRecv;
    }

    /**
     * Sets the SyncSchedule object.
     * @param schedule
     */
    public void setAccountSyncSchedule(SyncScheduleBackup schedule) {
        mAccountSyncSchedule = schedule;
    }

    /**
     * Sets the email sync flag.
     * @param exists Is email being synced?
     */
    public void setSyncEmail(boolean exists) {
        mSyncEmail = exists;
    }

    /**
     * Checks the protocol of the incoming host.
     *
     * @return False if there is no incoming host or protocol.
     */
    public boolean needsSecurityPolicy(Context context) {
        // A missing host or protocol means no policy is needed; otherwise the result depends only
        // on whether Protocol.isEas accepts the incoming protocol.
        if (mHostAuthRecv == null || mHostAuthRecv.getProtocol() == null) {
            return false;
        }

        return Protocol.isEas(context, mHostAuthRecv.getProtocol());
    }

    /**
     * The email address this account represents.
     */
    public String getEmailAddress() {
        return mEmailAddress;
    }

    /**
     * Sets the HostAuth object for outgoing mail hosts.
     * @param hostAuthSend
     */
    public void setHostAuthSend(HostAuthBackup hostAuthSend) {
        mHostAuthSend = hostAuthSend;
    }

    /**
     * Sets the contacts sync flag.
     * @param exists Is contact being synced?
     */
    public void setSyncContacts(boolean exists) {
        mSyncContacts = exists;
    }

    /**
     * The key of the incoming host as read from the cursor.
     */
    public long getHostAuthKeyRecv() {
        return hostAuthKeyRecv;
    }

    /**
     * Sets the calendar sync flag.
     * @param exists Is calendar being synced?
     */
    public void setSyncCalendar(boolean exists) {
        mSyncCalendar = exists;
    }

    /**
     * The key of the outgoing host as read from the cursor.
     */
    public long getHostAuthKeySend() {
        return hostAuthKeySend;
    }

    /**
     * Get HostAuth object for incoming mail hosts.
     */
    public HostAuthBackup getHostAuthRecv() {
        return mHostAuthRecv;
    }

    /**
     * Get HostAuth object for outgoing mail hosts.
     */
    public HostAuthBackup getHostAuthSend() {
        return mHostAuthSend;
    }

    /**
     * Get SyncSchedule object.
     */
    public SyncScheduleBackup getAccountSyncSchedule() {
        return mAccountSyncSchedule;
    }

    /**
     * Is email being synced?
     */
    public boolean isSyncEmail() {
        return mSyncEmail;
    }

    /**
     * Is contacts being synced?
     */
    public boolean isSyncContacts() {
        return mSyncContacts;
    }

    /**
     * Is calendar being synced?
     */
    public boolean isSyncCalendar() {
        return mSyncCalendar;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[mDisplayName: ").append(mDisplayName);
        builder.append("][mEmailAddress: ").append(mEmailAddress);
        builder.append("][mSyncKey: ").append(mSyncKey);
        builder.append("][mSyncLookback: ").append(mSyncLookback);
        builder.append("][mSyncInterval: ").append(mSyncInterval);
        // Either host backup may be null here and is then printed as "null"; only the sync
        // schedule is checked before use.
        builder.append("][mHostAuthRecv: ").append(mHostAuthRecv);
        builder.append("][mHostAuthSend: ").append(mHostAuthSend);
        builder.append("]");

        if (mAccountSyncSchedule != null) {
            builder.append("[mAccountSyncSchedule:");
            builder.append(mAccountSyncSchedule.toString());
            builder.append("]");
        }

        builder.append("[mFlags: ").append(mFlags);
        builder.append("][mCompatibilityUuid: ").append(mCompatibilityUuid);
        builder.append("][mSenderName: ").append(mSenderName);
        builder.append("][mRingtoneUri: ").append(mRingtoneUri);
        builder.append("][mProtocolVersion: ").append(mProtocolVersion);
        builder.append("][mSecuritySyncKey: ").append(mSecuritySyncKey);
        builder.append("][mSignature: ").append(mSignature);
        builder.append("][mPolicyKey: ").append(mPolicyKey);
        builder.append("][mCalendarSyncLookback: ").append(mCalendarSyncLookback);
        builder.append("][mSyncEmail: ").append(mSyncEmail);
        builder.append("][mSyncContacts: ").append(mSyncContacts);
        builder.append("][mSyncCalendar: ").append(mSyncCalendar);
        builder.append("][mPrivateKeyAlias: ").append(mPrivateKeyAlias);
        builder.append("][mSigningAlgorithm: ").append(mSigningAlgorithm);
        builder.append("][mEncryptionAlgorithm: ").append(mEncryptionAlgorithm);
        builder.append("]");

        return builder.toString();
    }
}
