package com.velnenor.email;

import android.accounts.AccountManager;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.provider.AccountReconciler;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  A subclass of BackupAgent supplies backup and restore of the data and of the account persistently.
 */
public class EmailBackupAgent extends BackupAgent implements Serializable {

    /** Unique identification number of the current serialized version */
    private static final long serialVersionUID = 6551444155109220820L;

    /** Key to lookup the account back up data in AOSP backup files */
    private static final String DATABASE_BACKUP_KEY = "database_backup";

    /** File to store the cached data for later restore */
    private static final String DATABASE_CACHE_FILE = "database_cache";

    /** Stores Content Resolver that will be used to query Providers */
    private transient ContentResolver mContentResolver;

    /** Context used for account lookups; falls back to this agent when not set */
    private transient Context mContext;

    /**
     * The list of account backup settings being saved and restored.
     */
    private ArrayList<AccountBackup> accountBackups;

    /**
     * Reads a serialized agent, resolving only the classes that its account backups are made of.
     */
    private static class BackupInputStream extends ObjectInputStream {
        private static final List<String> BACKUP_CLASSES = Arrays.asList(
                EmailBackupAgent.class.getName(), ArrayList.class.getName(),
                AccountBackup.class.getName(), HostAuthBackup.class.getName(),
                SyncScheduleBackup.class.getName());

        BackupInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            if (!BACKUP_CLASSES.contains(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "not part of an account backup");
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * Initializes the content provider and the content resolver and marks a backup/restore
     * session as running.
     */
    @Override
    public void onCreate() {
        Elog.info(EmailBackupAgent.class,"Starting instance of EmailBackupAgent.");
        EmailContent.init(this);

        // Store the content resolver
        mContentResolver = getContentResolver();

        // Mark the account DB backup/restore session as running
        AccountReconciler.backupInProgress = true;
    }


    /**
     * Releases the held references and marks the backup/restore session as finished.
     */
    @Override
    public void onDestroy() {
        // unlink with the current Content Resolver
        mContentResolver = null;
        // clear the context
        mContext = null;
        // clear the backup list
        if (accountBackups != null) {
            accountBackups.clear();
            accountBackups = null;
        }
        // Mark the account DB backup/restore session as finished
        AccountReconciler.backupInProgress = false;
    }


    /**
     * Load a complete backup of HostAuth data for the given id.
     * @param id Id of the HostAuth data to load from the database
     * @return The complete backup data of the HostAuth entity object
     */
    private HostAuthBackup loadHostAuth(final long id) {
        Cursor cursor = mContentResolver.query(HostAuth.CONTENT_URI, HostAuth.CONTENT_PROJECTION,
                "_id=?", new String[] {Long.toString(id)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new HostAuthBackup().readFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Load a complete backup of the SyncSchedule data for the given Account Id
     * @param accountId The id of the account the SyncSchedule belongs to
     * @return the complete backup of the the SyncSchedule data object;
     *         'null' if the settings for given account id could not be found
     */
    private SyncScheduleBackup loadSyncSchedule(final long accountId) {
        Cursor cursor = mContentResolver.query(SyncSchedule.syncScheduleUri, SyncSchedule.projection,
                "accountId=?", new String[] {Long.toString(accountId)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return new SyncScheduleBackup().loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Loads full Account backup objects into memory
     */
    private void loadAccountBackups() {
        Cursor cursor = mContentResolver.query(Account.CONTENT_URI, Account.CONTENT_PROJECTION,
                null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // initialize the list of Account Backup data container
                accountBackups = new ArrayList<AccountBackup>(cursor.getCount());

                final Context context = getApplicationContext();

                while (cursor.moveToNext()) {
                    AccountBackup accountBackup = new AccountBackup().loadFromCursor(cursor);

                    // Load HostAuth properties from the database and store them into the backup DS
                    accountBackup.setHostAuthRecv(loadHostAuth(accountBackup.getHostAuthKeyRecv()));
                    accountBackup.setHostAuthSend(loadHostAuth(accountBackup.getHostAuthKeySend()));
                    accountBackup.setAccountSyncSchedule(loadSyncSchedule(cursor.getLong(0)));

                    // backup SYNC settings on Email, Contacts and Calendar
                    if (accountBackup.needsSecurityPolicy(context)) {
                        android.accounts.Account syncAccount =
                            new android.accounts.Account(
                                accountBackup.getEmailAddress(),
                                        Protocol.getExchangeAccountType(context));
                        accountBackup.setSyncEmail(
                            ContentResolver.getSyncAutomatically(syncAccount,
                                    EmailContent.AUTHORITY));
                        accountBackup.setSyncContacts(ContentResolver.getSyncAutomatically(
                                syncAccount, "com.android.contacts"));
                        accountBackup.setSyncCalendar(ContentResolver.getSyncAutomatically(
                                syncAccount, "com.android.calendar"));
                    }

                    accountBackups.add(accountBackup);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Restore the loaded Account Backup objects into the database
     */
    private void restoreAccounts() {
        // process database account backups
        if (accountBackups != null) {
            for (AccountBackup accountBackup : accountBackups) {
                Account account = accountBackup.toAccount();
                SyncSchedule syncSchedule = null;

                HostAuthBackup hostAuthRecvBk = accountBackup.getHostAuthRecv();
                if (hostAuthRecvBk == null) {
                    continue;
                }
                HostAuth hostAuth = hostAuthRecvBk.toHostAuth();

                // skip accounts whose receive HostAuth data already exists
                if (Utility.findExistingAccount(
                        mContext != null ? mContext : this, -1L, hostAuth.mAddress, hostAuth.mLogin)
                        != null) {
                    continue;
                }

                // store new HostAuth Entry and get new ID
                account.hostAuthKeyRecv = Long.parseLong(mContentResolver.insert(
                        HostAuth.CONTENT_URI,
                        hostAuth.toContentValues()).getLastPathSegment());

                Context context = getApplicationContext();
                android.accounts.Account acctMgrAcct =
                        new android.accounts.Account(
                                account.emailAddress,
                                accountBackup.needsSecurityPolicy(context) ?
                                        Protocol.getExchangeAccountType(context):
                                        Protocol.getImapAccountType(context));

                // store Account in Android Account Manager
                AccountManager.get(mContext != null ? mContext : this)
                        .addAccountExplicitly(acctMgrAcct, hostAuth.mPassword, null);

                HostAuthBackup hostAuthSendBk = accountBackup.getHostAuthSend();
                if (hostAuthSendBk != null) {
                    // store new HostAuth Entry and link to the account entry
                    hostAuth = hostAuthSendBk.toHostAuth();
                    account.hostAuthKeySend = Long.parseLong(mContentResolver.insert(
                            HostAuth.CONTENT_URI, hostAuth.toContentValues()).getLastPathSegment());
                }

                // Retrieve Sync settings
                SyncScheduleBackup accountSyncScheduleBk = accountBackup.getAccountSyncSchedule();
                if (accountSyncScheduleBk != null) {
                    syncSchedule = accountSyncScheduleBk.toSyncSchedule();
                }

                // Restore MS Exchange Settings
                if (accountBackup.needsSecurityPolicy(context)) {
                    // reset the security related fields of the account
                    account.securitySyncKey = null;
                    account.syncKey = null;
                    account.securityFlags = 0;

                    // restore Sync settings on Email, Contacts and Calendar
                    ContentResolver
                            .setSyncAutomatically(acctMgrAcct, EmailContent.AUTHORITY,
                                    accountBackup.isSyncEmail());
                    ContentResolver
                            .setSyncAutomatically(acctMgrAcct, "com.android.contacts",
                                    accountBackup.isSyncContacts());
                    ContentResolver
                            .setSyncAutomatically(acctMgrAcct, "com.android.calendar",
                                    accountBackup.isSyncCalendar());
                }

                // This needs to be done last so that
                // Account/HostAuth IDs are resolved properly
                Uri accountUri = mContentResolver.insert(Account.CONTENT_URI, account.toContentValues());
                // Stores Account.id value
                long accountId = Long.parseLong(accountUri.getLastPathSegment());

                if (syncSchedule != null) {
                    syncSchedule.accountId = accountId;
                    mContentResolver.insert(
                            SyncSchedule.syncScheduleUri, syncSchedule.toContentValues());
                }
                NotificationController.getInstance(mContext != null ? mContext : this)
                        .removeChannel(accountId);
            }
        }
    }

    /**
     * Queries the accounts once and closes the cursor.
     */
    private void queryAccounts() {
        Cursor cursor = mContentResolver.query(
                Account.CONTENT_URI, Account.CONTENT_PROJECTION,
                null, null, null);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns the stored account backups
     * @return an array of AccountBackup data. can be 'null' or empty.
     */
    public ArrayList<AccountBackup> getAccountBackups() {
        return accountBackups;
    }

    /**
     * Serializes the account backups and writes them under a single key.
     * @param oldState An open, read-only ParcelFileDescriptor pointing to the last backup state
     *      provided by the application. May be null, in which case no prior state is being supplied.
     * @param data A structured wrapper around an open, read/write file
     *      descriptor pointing to the backup data destination.
     * @param newState A file descriptor pointing to a file that stores the state of
     *      the data being backed up.
     * @throws IOException if the backup has failed
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
    		ParcelFileDescriptor newState) throws IOException {
        // read data from the DB into a backup DS
        loadAccountBackups();

        // form a byte array using the backup DS
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oss = new ObjectOutputStream(baos)) {
            oss.writeObject(this);
            oss.flush();
        }
        byte[] buffer = baos.toByteArray();

        // write the buffer's content to the BackupDataOutput Instance
        int len = buffer.length;
        data.writeEntityHeader(DATABASE_BACKUP_KEY, len);
        data.writeEntityData(buffer, len);
    }

    /**
     * Serializes the account backups into a cache file and backs it up together with
     * the shared preferences.
     * @param full Backup container for the file to back up
     * @throws IOException if the backup has failed
     */
    @Override
    public void onFullBackup(FullBackupDataOutput full) throws IOException {
        // read data from the DB into a backup DS
        loadAccountBackups();

        // serialize the backup DS into the cache file
        File file = new File(getFilesDir(), DATABASE_CACHE_FILE);
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        try (ObjectOutputStream oss = new ObjectOutputStream(new FileOutputStream(file))) {
            oss.writeObject(this);
            oss.flush();
        }

        if (full != null) {
            // Backup shared preferences
            File preferencesDir = new File(getDataDir(), "shared_prefs");
            if (preferencesDir.exists() && preferencesDir.isDirectory()) {
                File[] files = preferencesDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        fullBackupFile(f, full);
                    }
                }
            }
            fullBackupFile(file, full);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Reads the account backups from the first entity with the backup key and restores them.
     * @param data A structured wrapper around an open, read-only
     *      file descriptor with the backup data.
     * @param appVersionCode contains the value of 'android:versionCode' attribute
     *      of application tag in the manifest of the application that
     *      wrote this backup set.
     * @param newState A file descriptor for storing any output state representation
     *      for the backup agents.
     * @throws IOException if the restore has failed
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        queryAccounts();
        // get the backup data
        byte[] buffer = null;
        while (data.readNextHeader()) {
            String key = data.getKey();
            if (DATABASE_BACKUP_KEY.equals(key)) {
                final int dataSize = data.getDataSize();
                buffer = new byte[dataSize];

                // extract temporary data from entity data provided in the Backup Data Stream
                data.readEntityData(buffer, 0, dataSize);

                // read the restored data registers into the internal state of EmailBackupAgent
                // instance
                try (ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                     ObjectInputStream ois = new BackupInputStream(bais)) {
                        accountBackups = ((EmailBackupAgent) ois.readObject()).getAccountBackups();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e.getMessage());
                }
                // only the first backup entity is used
                break;
            } else {
                // Skip the rest of the entity data. The method 'readNextHeader' cannot be
                // executed if the previous data entity was not fully read.
                data.skipEntityData();
            }
        }

        restoreAccounts();
    }


    /**
     * Restore an entire file worth of data from a backup in order to use it.
     * @param bfd An open, read-only file descriptor referring to the file data
     *        within the archive, or null.
     * @param size Length, in bytes, of the file's contents
     * @param file A relative path oriented to the root of the directory tree where this file
     *   should be restored.
     * @param mode A chmod-style file mode for the file data being restored.
     * @param mtime The time of the last modification of the file, as reported by
     *   the backup archive, or -1 if the time is not known.
     * @param crc A CRC32 value of the file's payload as reported by the archiving
     *   layer at backup time.
     * @throws IOException if the file could not been restored
     */
    @Override
    public void onRestoreFile(ParcelFileDescriptor bfd, long size,
            File file, int mode, long mtime, long crc)
                    throws IOException {
        queryAccounts();
        if (bfd != null) {
            super.onRestoreFile(bfd, size, file, mode, mtime, crc);
        }
        File cacheFile = new File(getFilesDir(), DATABASE_CACHE_FILE);
        if (cacheFile.exists()) {
            try (ObjectInputStream ois = new BackupInputStream(new FileInputStream(cacheFile))) {
                accountBackups = ((EmailBackupAgent)(ois.readObject())).getAccountBackups();
            } catch (ClassNotFoundException e) {
                throw new IOException(e.getMessage());
            }
            restoreAccounts();
            if (bfd != null) {
                cacheFile.delete();
            }
        }
    }
}
