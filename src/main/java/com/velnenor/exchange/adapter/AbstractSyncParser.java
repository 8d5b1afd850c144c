package com.velnenor.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.support.annotation.VisibleForTesting;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.CommandStatusException;
import com.velnenor.exchange.eas.EasFolderSync;
import com.velnenor.exchange.eas.EasSyncCalendar;
import com.velnenor.exchange.eas.EasSyncContacts;
import com.velnenor.exchange.eas.EasSyncTasks;
import com.velnenor.exchange.service.EasService;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for Sync response parsers. It handles status, sync key and more-available tags, leaves
 * adds, options and commits to subclasses, and applies provider operations, splitting them at
 * separators when a transaction is too large.
 */
public abstract class AbstractSyncParser extends Parser {

    /**
     * loadSyncOptions reads these columns by index: 0 serverId, 1 interval, 2 lookback, 3 UI
     * status.
     */
    private static final String[] PROJECTION = new String[] {
        "serverId",
        "syncInterval",
        "syncLookback",
        "uiSyncStatus"
    };

    protected android.accounts.Account androidAccount;
    protected Mailbox mailbox;
    protected Account account;
    protected Context context;
    protected ContentResolver contentResolver;
    @VisibleForTesting protected long accountId;
    @VisibleForTesting protected String accountIdString;
    /**
     * Filled by wipeAccount before mailboxes are deleted. saveSyncOptions writes the entries back,
     * then empties the map.
     */
    @VisibleForTesting private final HashMap<String, SyncOptions> syncOptionsByServerId = new HashMap<>();
    private boolean loopDetected;
    /**
     * Reused selection arguments for saveSyncOptions, in the order serverId, accountKey.
     */
    final String[] updateArgs = new String[2];

    public AbstractSyncParser(Context context, ContentResolver resolver, InputStream inputStream,
            Mailbox mailbox, Account account) throws IOException {
        super(inputStream);
        initialize(context, resolver, mailbox, account);
    }

    /**
     * A prebuilt operation is returned as is. Otherwise the builder is built, and gets a back
     * reference when columnName is set. The reference is relative to the batch start. For example,
     * offset 12 in a batch starting at 10 points to result 2. Throws when neither form is present.
     */
    @VisibleForTesting
    static ContentProviderOperation buildOperation(AbstractSyncAdapter.Operation operation, int batchPosition) {
        if (operation.operation != null) {
            // return the explicitly built operation
            return operation.operation;
        } else {
            if (operation.builder == null) {
                throw new IllegalArgumentException("Operation must have CPO.Builder");
            }
            // otherwise, build the compiled CPO (from a builder)
            ContentProviderOperation.Builder builder = operation.builder;
            if (operation.columnName != null) {
                builder.withValueBackReference(operation.columnName, operation.offset - batchPosition);
            }
            return builder.build();
        }
    }

    /**
     * Applies one batch and copies its results into results from batchStart, the batch's first
     * index in the full list. Empty batches are skipped. When a batch fails to apply, its slots
     * stay null. A RemoteException, including one for a still too large transaction, propagates.
     */
    private static void applyBatchInto(ContentResolver resolver, String
            authority, ArrayList<AbstractSyncAdapter.Operation> operations,
            ContentProviderResult[] results, int batchStart) throws RemoteException {
        if (operations.isEmpty()) {
            return;
        }
        try {
            ContentProviderResult[] partialResults =
                    applyOperationsFrom(resolver, authority, operations, batchStart);
            System.arraycopy(partialResults, 0, results, batchStart,
                    partialResults.length);
        } catch (OperationApplicationException oae) {
            // ignore
        }
    }

    /**
     * account must not be null. Its id becomes the selection argument string, and its email
     * address names the Android account.
     */
    private void initialize(Context context, ContentResolver resolver, Mailbox mailbox,
            Account account) {
        this.context = context;
        this.contentResolver = resolver;
        this.mailbox = mailbox;
        this.account = account;
        accountId = this.account.id;
        accountIdString = Long.toString(accountId);

        // Create the account
        androidAccount = new android.accounts.Account(account.emailAddress, "com.velnenor.exchange");
    }

    public abstract void parseAddRequest() throws IOException;

    public abstract void commitChanges() throws OperationApplicationException, RemoteException, IOException;

    public abstract void parseOptions() throws CommandStatusException, IOException;

    /**
     * Skips every tag read for this status until nextTag returns END.
     */
    public void waitUntilStatus(final int status) throws IOException {
        while (true) {
            int token = nextTag(status);
            if (token == END) {
                // Reached the wanted status, exit the loop
                break;
            }
            // Skip the tag (and it's value) if it's not the one requested
            skipTag();
        }
    }

    /**
     * Adds a separator entry: a delete of id Long.MAX_VALUE flagged as separator. If everything is
     * sent at once, it goes with the rest. When splitting, it ends a batch and is not sent.
     */
    protected static void addDelete(ArrayList<AbstractSyncAdapter.Operation> operations, Uri uri) {
        AbstractSyncAdapter.Operation op = new AbstractSyncAdapter.Operation(ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri, Long.MAX_VALUE)));
        op.separator = true;
        operations.add(op);
    }

    /**
     * Apply a set of operations to the ContentProvider. If the transaction is too large,
     * the operations are applied in batches split at the separator operations.
     *
     * @param resolver to apply the operations with
     * @param authority of the provider
     * @param operations to be performed
     * @return results of the operations, or null if applying them failed
     */
    protected static ContentProviderResult[] applyOperations(ContentResolver resolver,
            String authority, ArrayList<AbstractSyncAdapter.Operation> operations)
            throws RemoteException {
        try {
            // Just try sending everything
            return applyOperationsFrom(resolver, authority, operations, 0);
        } catch (TransactionTooLargeException ex) {
            // Send the operations in smaller batches instead
            int ops = operations.size();
            // Index in operations, and in results, of the current batch's first entry.
            int batchStart = 0;
            // Full length, so indexes match operations. Separator slots stay null.
            ContentProviderResult[] results = new ContentProviderResult[ops];

            ArrayList<AbstractSyncAdapter.Operation> batch = new ArrayList<AbstractSyncAdapter.Operation>();
            int opCount = 0;
            for (AbstractSyncAdapter.Operation op : operations) {
                // A separator finishes the current batch
                boolean newBatch = op.separator;
                if (newBatch) {
                    applyBatchInto(resolver, authority, batch, results, batchStart);
                    // Clear out the current batch, prepare to go on after the separator
                    batch.clear();
                    // The next batch starts after the separator. For example, a separator at index
                    // 4 gives batchStart 5.
                    batchStart = opCount + 1;
                } else {
                    batch.add(op);
                }
                opCount++;
            }
            // When we are done, the last batch is finished off
            int batchSize = batch.size();
            if (batchSize > 0) {
                if (batchSize != 1 || !batch.get(0).separator) {
                    applyBatchInto(resolver, authority, batch, results, batchStart);
                }
            }
            return results;
        } catch (RemoteException ex) {
            // Remote failures reach the caller. Only OperationApplicationException from the single
            // attempt leads to null.
            throw ex;
        } catch (OperationApplicationException ex) {
        }
        return null;
    }

    private static ContentProviderResult[] applyOperationsFrom(ContentResolver resolver,
            String authority, ArrayList<AbstractSyncAdapter.Operation> operations,
            int batchStart) throws RemoteException, OperationApplicationException {

        // Empty input gives an empty array without contacting the provider.
        if (operations.isEmpty()) {
            return new ContentProviderResult[0];
        }

        ArrayList<ContentProviderOperation> cpoList =
                new ArrayList<ContentProviderOperation>();
        for (AbstractSyncAdapter.Operation op : operations) {
            // batchStart serves as batchPosition, so back references become batch-relative.
            cpoList.add(buildOperation(op, batchStart));
        }
        return applyBatchOrEmpty(resolver, authority, cpoList);
    }

    private static ContentProviderResult[] applyBatchOrEmpty(ContentResolver resolver,
            String authority, ArrayList<ContentProviderOperation> cpoList)
            throws RemoteException, OperationApplicationException {
        return !cpoList.isEmpty()
                ? resolver.applyBatch(authority, cpoList)
                : new ContentProviderResult[0];
    }

    /**
     * Does nothing when accountId is -1. Otherwise it removes the account's calendars, contacts,
     * task lists and mailboxes, and stores sync key "0" so the next sync starts over.
     */
    protected void wipeAccount(boolean sync) {
        if (accountId == -1L) {
            return;
        }

        String className = this.getClass().getSimpleName();
        Elog.warnFormatted(AbstractSyncParser.class, className + " Wipe account for %s, id: %d", Elog.maskIfNotDebug(account.emailAddress), account.id);

        // Delete the calendar associated with this account
        EasSyncCalendar.removeAccountCalendars(context, account.emailAddress);

        // Delete the contacts associated with this account
        EasSyncContacts.removeAccountContacts(context, account.emailAddress);

        // Remove the task lists associated with this account
        EasSyncTasks.removeAccountTaskLists(context, account.emailAddress);

        // Remember the sync options of the mailboxes before they are deleted
        loadSyncOptions();

        // Delete the mailboxes for this account, removing these from the account list
        contentResolver.delete(Mailbox.CONTENT_URI,
                "accountKey=?", new String[] {accountIdString});

        // To prevent this from looping, we have to clear the sync key
        account.syncKey = "0";
        ContentValues cv = new ContentValues();
        cv.put("syncKey", account.syncKey);
        contentResolver.update(
                ContentUris.withAppendedId(Account.CONTENT_URI, account.id), cv, null, null);
        // Optionally requests an immediate sync of the default adapters.
        if (sync) {
            EasService.requestSyncOfDefaultAdapters(account.emailAddress);
        }
    }

    /**
     * Parses one Sync response. Returns true when more should be requested: status 7, tag 20, or a
     * response to sync key "0". Other error statuses throw, and status 3 or a wipe status first
     * wipes the account.
     */
    @Override
    public boolean parse() throws CommandStatusException, IOException {
        int status = 0;
        boolean res = false;
        loopDetected = false;
        // The response must open with tag 5.
        if (nextTag(START_DOCUMENT) != 5) {
            throw new Parser.EasParserException();
        }
        ContentValues cv = new ContentValues();
        boolean changed = false;
        while (nextTag(START_DOCUMENT) != DONE) {
            if (tag == 15 || tag == 28) {
                // Ignore these tags
            } else if (tag == 14) {
                status = getValueInt();
                if (status != 1) {
                    Elog.printErrorFormatted(AbstractSyncParser.class, "AbstractSyncParser: error status: %d", status);
                    // The in-memory key is reset before the wipe. The IOException then aborts this
                    // sync.
                    if (status == 3 || CommandStatusException.CommandStatus.requiresWipe(status)) {
                        // This should cause a delete
                        mailbox.syncKey = "0";
                        wipeAccount(true);
                        throw new IOException();
                    } else if (status == 16 || status == 5) {
                        throw new IOException();
                    } else if (status == 8 || status == 12) {
                        // Request a folder sync, then fail this sync
                        EasFolderSync.requestFolderSync(androidAccount);
                        throw new IOException();
                    } else if (status != 7) {
                        Elog.error(AbstractSyncParser.class, "Sync: Unknown status: " + status);
                        throw new CommandStatusException(status);
                    }
                    // Status 7 is reported as more available
                    res = true;
                }
            } else if (tag == 22) {
                parseOptions();
            } else  if (tag == 6) {
                parseAddRequest();
            } else if (tag == 20) {
                res = true;
            } else if (tag == 11) {
                // Checked before a new key replaces it.
                if (mailbox.syncKey.equals("0")) {
                    // More is available when the previous sync key was "0"
                    res = true;
                }
                String newKey = getValue();
                Elog.warnFormatted(AbstractSyncParser.class, "Parsed key for %s: %s", Elog.maskIfNotDebug(mailbox.displayName),
                        newKey);
                // An equal key leaves changed false. If more is also reported, this counts as a
                // loop.
                if (!newKey.equals(mailbox.syncKey)) {
                    // we have found a new key.
                    changed = true;
                    mailbox.syncKey = newKey;
                    cv.put("syncKey", newKey);
                }
            } else {
                skipTag();
            }
        }
        if (res && !changed) {
            Elog.error(AbstractSyncParser.class, "Looping detected");
            // We are looping; remember it
            loopDetected = true;
        }
        // The key is written only after commitChanges returns. If that throws RemoteException or
        // OperationApplicationException, the stored key stays old, mailbox.syncKey in memory
        // already holds the new value, and res is still returned.
        try {
            commitChanges();
            if (changed) {
                mailbox.update(context, cv);
            }
        } catch (RemoteException | OperationApplicationException e) {
            Elog.errorWithThrowable(AbstractSyncParser.class, "Failed to commit changes", e);
        }
        if (res) {
            Elog.info(AbstractSyncParser.class, "MoreAvailable");
        }
        return res;
    }

    /**
     * Keeps only mailboxes whose interval is not -1 or whose lookback is not 0. A UI status other
     * than 8 is stored as 0.
     */
    @VisibleForTesting
    private void loadSyncOptions() {
        syncOptionsByServerId.clear();
        Cursor c = contentResolver.query(Mailbox.CONTENT_URI, PROJECTION,
                "accountKey=? AND (syncInterval!=-1 OR syncLookback!=0)",
                new String[] {accountIdString}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int uiStatus = c.getInt(3);
                    if (uiStatus != 8) {
                        uiStatus = 0;
                    }
                    syncOptionsByServerId.put(c.getString(0),
                            new SyncOptions(c.getInt(1),
                                    c.getInt(2), uiStatus));
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Writes saved interval and lookback back by serverId and account. uiSyncStatus is not
     * written. The map is cleared even if an update throws.
     */
    @VisibleForTesting
    void saveSyncOptions() {
        try {
            ContentValues cv = new ContentValues();
            updateArgs[1] = accountIdString;
            for (String serverId: syncOptionsByServerId.keySet()) {
                SyncOptions o = syncOptionsByServerId.get(serverId);
                cv.put("syncInterval", o.syncInterval);
                cv.put("syncLookback", o.syncLookback);
                updateArgs[0] = serverId;
                contentResolver.update(Mailbox.CONTENT_URI,
                        cv, "serverId=? AND accountKey=?", updateArgs);
            }
        } finally {
            syncOptionsByServerId.clear();
        }
    }

    /**
     * Immutable snapshot of one mailbox's settings, keyed by serverId.
     */
    private static class SyncOptions {
        private final int syncInterval;
        private final int syncLookback;
        private final int uiSyncStatus;

        private SyncOptions(final int syncInterval, final int syncLookback, final int uiSyncStatus) {
            this.syncInterval = syncInterval;
            this.syncLookback = syncLookback;
            this.uiSyncStatus = uiSyncStatus;
        }
    }
}
