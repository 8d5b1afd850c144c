/*
 * Backs the store with one SQLite database. A table path maps to its index in TABLES and PATHS,
 * and a row path maps to that index with the ROW bit added. query, insert, update and delete turn
 * the match code back into a table and build the row selection with whereWithId. After a change
 * they call notifyChange and notifyMessageView to tell observers. Cascading deletes are done by
 * SQL triggers rather than Java code, which is why delete sends extra notifications for the tables
 * those triggers empty. applyBatch runs a whole batch inside one transaction.
 */
package com.velnenor.email.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.SyncUtils;
import com.velnenor.email.service.IncidentService;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.emailcommon.provider.ThreadQuery;
import com.velnenor.mail.utils.SyncScheduleProcessor;

import java.util.ArrayList;

/**
 * The app's store (EmailContent.AUTHORITY) on SQLite: accounts, host auths, credentials,
 * policies, mailboxes, messages with their bodies, attachments and headers, search history,
 * sync schedules and the address cache. A table is reached as .../table and a row as
 * .../table/id; "?limit=n" cuts a query. Besides: .../thread (messages with their thread),
 * .../search/strategy (SearchContent), .../folderList, .../addFlags and .../removeFlags
 * (BitwiseOperation), and the "sync_status" call of .../status. Deleting an account deletes what
 * belongs to it; a mailbox takes its messages, a message its body, attachments and headers.
 */
public class EmailProvider extends ContentProvider {
    /**
     * Name of the database file. The corruption handler in onCreate deletes this file.
     */
    static final String DATABASE_NAME = "EmailProvider.db";
    /**
     * The helper receives this with the extension version. Both upgrade hooks are empty, so
     * neither version drives any schema change.
     */
    private static final int DATABASE_VERSION = 1;
    private static final int EXTENSION_VERSION = 1;

    /**
     * Parallel to PATHS: the same index names the same table in both arrays. The literal indexes
     * used below (0 Account, 4 Mailbox, 5 Message, 9 SearchHistory, 10 syncschedule) depend on
     * this order, so reordering either array breaks them.
     */
    private static final String[] TABLES = {
        "Account", "HostAuth", "Credential", "Policy", "Mailbox", "Message", "Body",
        "Attachment", "header", "SearchHistory", "syncschedule", "AddressCache"
    };
    private static final String[] PATHS = {
        "account", "hostauth", "credential", "policy", "mailbox", "message", "body",
        "attachment", "header", "SearchHistory", "syncschedule", "addressCache"
    };
    /**
     * This bit is ORed with a table index for .../table/id URIs, and code & ~ROW gives the index
     * back. Example: "message/7" matches 0x100 | 5 = 0x105.
     */
    private static final int ROW = 0x100;
    /**
     * The special codes sit at 0x200 and above. With the ROW bit cleared they are still at least
     * TABLES.length (12), so every generic branch rejects them. Example: a delete on "thread"
     * gives 0x200 & ~0x100 = 0x200, which is at least 12, so it throws.
     */
    private static final int THREAD = 0x200;
    private static final int SEARCH = 0x201;
    private static final int FOLDER_LIST = 0x202;
    private static final int BITWISE = 0x203;
    private static final int REFRESH_SYNC_SCHEDULE = 0x204;
    /**
     * Must equal the position of "SearchHistory" in TABLES, because query treats a row URI of this
     * table specially.
     */
    private static final int SEARCH_HISTORY = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = EmailContent.AUTHORITY;
        for (int i = 0; i < PATHS.length; i++) {
            // Each table gets two entries: the bare path matches code i, and the path with a
            // numeric id matches ROW | i.
            MATCHER.addURI(a, PATHS[i], i);
            MATCHER.addURI(a, PATHS[i] + "/#", ROW | i);
        }
        MATCHER.addURI(a, "thread", THREAD);
        // The strategy is the last segment, which search reads back with getLastPathSegment.
        MATCHER.addURI(a, "search/*", SEARCH);
        MATCHER.addURI(a, "folderList", FOLDER_LIST);
        // Both flag paths share one code. BitwiseOperation.fromUri later tells them apart from the
        // URI itself.
        MATCHER.addURI(a, "addFlags/*/*/#/*", BITWISE);
        MATCHER.addURI(a, "removeFlags/*/*/#/*", BITWISE);
        MATCHER.addURI(a, "refreshSyncschedule", REFRESH_SYNC_SCHEDULE);
    }

    private DatabaseHelper mHelper;

    private static final class DatabaseHelper extends SQLiteExtensionOpenHelper {
        DatabaseHelper(Context context, DatabaseErrorHandler errorHandler) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION, EXTENSION_VERSION,
                    errorHandler);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The prefix ends in ", ", so each CREATE below appends its remaining columns directly
            // after it.
            String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
            db.execSQL("CREATE TABLE Account (" + id + "displayName TEXT, emailAddress TEXT,"
                    + " syncKey TEXT, syncLookback INTEGER, syncInterval INTEGER,"
                    + " hostAuthKeyRecv INTEGER, hostAuthKeySend INTEGER, flags INTEGER,"
                    + " senderName TEXT, ringtoneUri TEXT, protocolVersion TEXT,"
                    + " securitySyncKey TEXT, signature TEXT, policyKey INTEGER,"
                    + " emailSizeLimit INTEGER, partialBodySizeLimit INTEGER,"
                    + " calendarSyncLookback INTEGER, preDownload INTEGER, privateKeyAlias TEXT,"
                    + " signingAlgorithm TEXT, encryptionAlgorithm TEXT, certificateAlias TEXT,"
                    + " calendarLookForward INTEGER, compatibilityUuid TEXT,"
                    + " securityFlags INTEGER, color INTEGER, deletePolicy INTEGER,"
                    + " initialEmailBodySizeLimit INTEGER, initialSyncSize INTEGER,"
                    + " messageLimit INTEGER, customDomainName TEXT, optionMode INTEGER,"
                    + " optionFlags INTEGER, notificationLed INTEGER, vibrate INTEGER,"
                    + " notifiedMessageId INTEGER, notifiedMessageCount INTEGER)");
            db.execSQL("CREATE TABLE HostAuth (" + id + "protocol TEXT, address TEXT,"
                    + " port INTEGER, flags INTEGER, login TEXT, password TEXT, domain TEXT,"
                    + " certAlias TEXT, serverCert BLOB, credentialKey INTEGER)");
            db.execSQL("CREATE TABLE Credential (" + id + "provider TEXT, accessToken TEXT,"
                    + " refreshToken TEXT, expiration INTEGER)");
            StringBuilder policy = new StringBuilder("CREATE TABLE Policy (" + id);
            String[] columns = com.velnenor.emailcommon.provider.Policy.CONTENT_PROJECTION;
            // Starting at 1 leaves out the first projection entry, because the id prefix already
            // supplies _id. The remaining entries are added comma-separated with no declared type.
            // Example: {_id, a, b} gives "CREATE TABLE Policy (_id INTEGER PRIMARY KEY
            // AUTOINCREMENT, a, b)".
            for (int i = 1; i < columns.length; i++) {
                policy.append(i > 1 ? ", " : "").append(columns[i]);
            }
            db.execSQL(policy.append(")").toString());
            db.execSQL("CREATE TABLE Mailbox (" + id + "displayName TEXT, serverId TEXT,"
                    + " parentServerId TEXT, parentKey INTEGER DEFAULT -1, accountKey INTEGER,"
                    + " type INTEGER, delimiter INTEGER, syncKey TEXT, syncLookback INTEGER,"
                    + " syncInterval INTEGER, syncTime INTEGER, flagVisible INTEGER DEFAULT 1,"
                    + " flags INTEGER DEFAULT 0, visibleLimit INTEGER, syncStatus TEXT,"
                    + " uiSyncStatus INTEGER DEFAULT 0, lastTouchedTime INTEGER DEFAULT 0,"
                    + " notificationFlags INTEGER DEFAULT 0, notificationStatus INTEGER DEFAULT 0,"
                    + " ringtoneUri TEXT, localCollectionId TEXT, sortType INTEGER DEFAULT 0,"
                    + " syncedFolder INTEGER DEFAULT 0, unreadCount INTEGER DEFAULT 0,"
                    + " messageCount INTEGER DEFAULT 0)");
            // sortIncludingSchedule is computed by SQLite and never written. A row with
            // scheduleStatus 2 or more sorts by scheduledTime, and any other row sorts by
            // timeStamp.
            db.execSQL("CREATE TABLE Message (" + id + "syncServerId TEXT, displayName TEXT,"
                    + " timeStamp INTEGER, subject TEXT, flagRead INTEGER DEFAULT 0,"
                    + " flagLoaded INTEGER DEFAULT 0, flagFavorite INTEGER DEFAULT 0,"
                    + " flagAttachment INTEGER DEFAULT 0, flags INTEGER DEFAULT 0,"
                    + " messageId TEXT, mailboxKey INTEGER, accountKey INTEGER, fromList TEXT,"
                    + " toList TEXT, ccList TEXT, bccList TEXT, replyToList TEXT,"
                    + " meetingInfo TEXT, snippet TEXT, threadTopic TEXT,"
                    + " importance INTEGER DEFAULT 1, emailSize INTEGER DEFAULT 0,"
                    + " security INTEGER DEFAULT 0, easFlagState INTEGER DEFAULT 0,"
                    + " scheduledTime INTEGER DEFAULT 0, scheduleStatus INTEGER DEFAULT 0,"
                    + " threadId TEXT, threadIndex INTEGER DEFAULT 0,"
                    + " sendStatus INTEGER DEFAULT 0, cacheState INTEGER DEFAULT 0,"
                    + " cachedFilePath TEXT, originalSubject TEXT, pendingBodyDownload TEXT,"
                    + " pendingAttachmentDownload TEXT, notificationStatus INTEGER DEFAULT 0,"
                    + " sortIncludingSchedule INTEGER GENERATED ALWAYS AS (CASE WHEN"
                    + " scheduleStatus >= 2 THEN scheduledTime ELSE timeStamp END) VIRTUAL)");
            // Speeds up per-mailbox lookups, such as the mailbox_delete trigger and the unread and
            // message counts in the folder-list query.
            db.execSQL("CREATE INDEX message_mailbox ON Message (mailboxKey)");
            db.execSQL("CREATE TABLE Body (" + id + "messageKey INTEGER, htmlContent TEXT,"
                    + " textContent TEXT, htmlReply TEXT, textReply TEXT,"
                    + " sourceMessageKey INTEGER, introText TEXT, searchContent TEXT,"
                    + " mimeContent TEXT, mimeData TEXT)");
            db.execSQL("CREATE TABLE Attachment (" + id + "fileName TEXT, mimeType TEXT,"
                    + " size INTEGER, contentId TEXT, contentUri TEXT, messageKey INTEGER,"
                    + " location TEXT, encoding TEXT, flags INTEGER DEFAULT 0,"
                    + " content_bytes BLOB, accountKey INTEGER, uiState INTEGER DEFAULT 0)");
            // The triggers chain. Deleting an account removes its mailboxes, which fires
            // mailbox_delete on each one. That removes their messages, and message_delete then
            // removes each message's bodies and attachments. Removing the host auths fires
            // hostauth_delete, which removes their credentials.
            db.execSQL("CREATE TRIGGER account_delete AFTER DELETE ON Account BEGIN"
                    + " DELETE FROM Mailbox WHERE accountKey=old._id;"
                    + " DELETE FROM HostAuth WHERE _id IN (old.hostAuthKeyRecv, old.hostAuthKeySend);"
                    + " DELETE FROM Policy WHERE _id=old.policyKey; END");
            db.execSQL("CREATE TRIGGER hostauth_delete AFTER DELETE ON HostAuth BEGIN"
                    + " DELETE FROM Credential WHERE _id=old.credentialKey; END");
            db.execSQL("CREATE TRIGGER mailbox_delete AFTER DELETE ON Mailbox BEGIN"
                    + " DELETE FROM Message WHERE mailboxKey=old._id; END");
            db.execSQL("CREATE TRIGGER message_delete AFTER DELETE ON Message BEGIN"
                    + " DELETE FROM Body WHERE messageKey=old._id;"
                    + " DELETE FROM Attachment WHERE messageKey=old._id; END");
        }

        /**
         * Left empty, so a change of DATABASE_VERSION alters no table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /** The tables kept beside the mail: headers, search history, schedules, addresses. */
        @Override
        protected void onCreateExtension(SQLiteDatabase db) {
            String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
            db.execSQL("CREATE TABLE header (" + id + "messageKey INTEGER, name TEXT,"
                    + " value TEXT)");
            db.execSQL("CREATE TABLE SearchHistory (" + id + "accountKey INTEGER,"
                    + " suggestion TEXT, timestamp INTEGER)");
            db.execSQL("CREATE TABLE syncschedule (" + id + "mailboxKey INTEGER,"
                    + " dayofweek INTEGER, peaktimestart INTEGER, peaktimeend INTEGER,"
                    + " syncinterval INTEGER, offsyncinterval INTEGER, ispeaktime INTEGER,"
                    + " accountId INTEGER)");
            // Because address is UNIQUE, inserting an address that already exists makes
            // insertOrThrow in insert throw. For that reason AddressCache updates the weight of a
            // known address rather than inserting it again.
            db.execSQL("CREATE TABLE AddressCache (" + id + "displayName TEXT,"
                    + " address TEXT UNIQUE, weight INTEGER)");
            // Each sender once: GROUP_CONCAT(DISTINCT) joins with ',' alone, so that becomes ', ',
            // while a comma within a name is held as CHAR(1).
            db.execSQL("CREATE VIEW Thread AS SELECT threadId AS threadThreadId,"
                    + " mailboxKey AS threadMailboxKey, MAX(timeStamp) AS threadTimeStamp,"
                    + " COUNT(*) AS threadCount, SUM(flagRead) AS threadReadCount,"
                    + " MAX(flags&536870912) AS threadFlagHasNonInlinedAttachments,"
                    + " MAX(flagFavorite) AS threadFlagFavorite,"
                    + " MAX(easFlagState) AS threadEasFlagState,"
                    + " REPLACE(REPLACE(GROUP_CONCAT(DISTINCT REPLACE(displayName, ',', CHAR(1))),"
                    + " ',', ', '), CHAR(1), ',') AS threadSenders FROM Message"
                    + " WHERE flagLoaded IN (1,2,6,5) AND (scheduleStatus!=1)"
                    + " AND (flags&4194304 = 0) GROUP BY threadId, mailboxKey");
            // These triggers live here because their tables are created here. On one account
            // delete they fire alongside account_delete, as message_delete_ext does alongside
            // message_delete.
            db.execSQL("CREATE TRIGGER account_delete_ext AFTER DELETE ON Account BEGIN"
                    + " DELETE FROM syncschedule WHERE accountId=old._id;"
                    + " DELETE FROM SearchHistory WHERE accountKey=old._id; END");
            db.execSQL("CREATE TRIGGER message_delete_ext AFTER DELETE ON Message BEGIN"
                    + " DELETE FROM header WHERE messageKey=old._id; END");
        }

        @Override
        protected void onUpgradeExtension(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        protected void onDowngradeExtension(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * EmailContent is initialised before the helper exists, so the static URIs it provides are
     * ready for the first request.
     */
    @Override
    public boolean onCreate() {
        EmailContent.init(getContext());
        // The handler runs when SQLite reports the database corrupt. It removes the whole database
        // file, so every account and message is lost. It then queues a job so the user is told.
        mHelper = new DatabaseHelper(getContext(), dbObj -> {
            getContext().deleteDatabase(DATABASE_NAME);
            // The user is told that the mail data was lost (CriticalIncidentNotifier)
            JobIntentService.enqueueWork(getContext(), IncidentService.class, 0x0F000000,
                    new Intent());
        });
        return true;
    }

    private int match(Uri uri) {
        // Every entry point goes through here, so an unknown URI fails with
        // IllegalArgumentException before any database work.
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The selection with the row of a .../table/id URI added. */
    private static String whereWithId(Uri uri, String selection) {
        // Example: ".../message/7" with selection "flagRead=0" gives "_id=7 AND (flagRead=0)". The
        // parentheses stop an OR in the caller's selection from escaping the id test.
        String where = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        int code = match(uri);
        // Only the generic table branch applies this limit. The row form of SearchHistory takes
        // its limit from the id instead.
        String limit = uri.getQueryParameter("limit");
        Cursor c;
        switch (code) {
            case THREAD:
                // ThreadQuery builds the SQL. Messages are sorted newest first when the caller
                // gives no order.
                c = db.rawQuery(ThreadQuery.buildQuery(projection, selection,
                        TextUtils.isEmpty(sortOrder) ? "timeStamp DESC" : sortOrder),
                        selectionArgs);
                break;
            case SEARCH:
                c = search(db, uri, projection, selectionArgs, sortOrder);
                break;
            case FOLDER_LIST:
                // The first "?" is the account, so selectionArgs[0] must be the account id,
                // followed by any arguments of the extra selection. Each mailbox row also gets its
                // unread count and its number of direct children.
                c = db.rawQuery("SELECT _id, displayName, type, parentKey, (SELECT COUNT(*)"
                        + " FROM Message WHERE mailboxKey=Mailbox._id AND flagRead=0)"
                        + " AS unreadCount, serverId, (SELECT COUNT(*) FROM Mailbox AS child"
                        + " WHERE child.parentKey=Mailbox._id) AS childCount, syncTime,"
                        + " syncedFolder FROM Mailbox WHERE accountKey=? AND flagVisible=1"
                        + " AND type<64" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection
                        + ")") + " ORDER BY type, displayName", selectionArgs);
                break;
            case ROW | SEARCH_HISTORY:
                // SearchHistory takes the number of rows it wants as the id.
                c = db.query(TABLES[SEARCH_HISTORY], projection, selection, selectionArgs, null,
                        null, sortOrder, Long.toString(ContentUris.parseId(uri)));
                break;
            default:
                // Reached by BITWISE and REFRESH_SYNC_SCHEDULE, whose codes lie outside TABLES, so
                // they cannot be queried.
                if ((code & ~ROW) >= TABLES.length) {
                    throw new IllegalArgumentException("Cannot query " + uri);
                }
                c = db.query(TABLES[code & ~ROW], projection,
                        (code & ROW) != 0 ? whereWithId(uri, selection) : selection,
                        selectionArgs, null, null, sortOrder, limit);
        }
        // A search shows message rows, so it is loaded again when messages change.
        c.setNotificationUri(getContext().getContentResolver(),
                code == SEARCH ? EmailContent.Message.CONTENT_URI : uri);
        return c;
    }

    /**
     * The search of SearchContent: the searched mailbox is the one given, or every mailbox of
     * the accounts (all accounts for the combined view) whose messages are searched.
     */
    private Cursor search(SQLiteDatabase db, Uri uri, String[] projection, String[] args,
            String sortOrder) {
        SearchContent.validateSearchArgs(uri, args);
        String strategy = uri.getLastPathSegment();
        // args[1] is the mailbox id. Any value of -1 or less leaves mailboxIds null, and
        // SearchContent then builds the query over more than one mailbox.
        long mailboxId = Long.parseLong(args[1]);
        String mailboxIds = null;
        if (mailboxId > -1) {
            mailboxIds = Long.toString(mailboxId);
        }
        // A null projection falls back to the search's own column list.
        if (projection == null) {
            projection = SearchContent.projection;
        }
        String sql = SearchContent.buildSearchQuery(projection, strategy, args, mailboxIds,
                TextUtils.isEmpty(sortOrder) ? "timeStamp DESC" : sortOrder);
        // The bound arguments are rebuilt by SearchContent for the chosen strategy rather than
        // passed through unchanged.
        return db.rawQuery(sql, SearchContent.buildSelectionArgs(strategy, args));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are published for this store.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // Only a bare table URI can be inserted into. A row URI has the ROW bit set, and special
        // codes are 12 or more.
        if ((code & ROW) != 0 || code >= TABLES.length) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // This throws on a constraint failure, such as a duplicate AddressCache address, instead
        // of returning -1.
        long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[code], null, values);
        // Example: inserting into .../message with new id 42 returns .../message/42. That row URI
        // is what observers are told about.
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChange(code, result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int code = match(uri);
        int count;
        if (code == BITWISE) {
            // op.uri holds SQL that is run directly. The passed values and selection play no part
            // in it.
            BitwiseOperation.BitwiseProviderOperation op = BitwiseOperation.fromUri(uri);
            db.execSQL(op.uri);
            // Reported as 1 whatever number of rows the SQL changed.
            count = 1;
            for (int i = 0; i < TABLES.length; i++) {
                // op.table is matched against TABLES ignoring case. Every matching table gets a
                // table-wide notification.
                if (TABLES[i].equalsIgnoreCase(op.table)) {
                    notifyChange(i, null);
                }
            }
            return count;
        } else if (code == REFRESH_SYNC_SCHEDULE) {
            // The schedules changed: each account gets the interval that applies now.
            new SyncScheduleProcessor(getContext()).scheduleFromNow();
            // The sync-schedule refresh changes no rows, so it returns 0 and sends no
            // notification.
            return 0;
        } else if ((code & ~ROW) >= TABLES.length) {
            // Any other special code, such as THREAD or SEARCH, cannot be updated.
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        count = db.update(TABLES[code & ~ROW], values,
                (code & ROW) != 0 ? whereWithId(uri, selection) : selection, selectionArgs);
        // Nothing is notified when no row matched.
        if (count > 0) {
            notifyChange(code & ~ROW, (code & ROW) != 0 ? uri : null);
            notifyMessageView(code, "update", uri);
            // An account row (table 0) given a sync interval
            if (code == (ROW | 0) && values.containsKey("syncInterval")) {
                updateSyncInterval(ContentUris.parseId(uri), values);
            }
        }
        return count;
    }

    /**
     * An Exchange account's new sync interval: its periodic sync follows it, and the Exchange
     * service is asked (a push-only sync request) to start or stop the account's push.
     */
    private void updateSyncInterval(long accountId, ContentValues values) {
        android.accounts.Account account = SyncUtils.getSyncAccount(getContext(), accountId);
        // Accounts with no sync account, or with a non-Exchange type, are left alone.
        if (account != null
                && account.type.equals(Protocol.getExchangeAccountType(getContext()))) {
            SyncUtils.updateSyncInterval(getContext(), accountId, values);
            SyncUtils.requestImmediateSync(account);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        // Special codes such as THREAD and SEARCH cannot be deleted.
        if ((code & ~ROW) >= TABLES.length) {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        // The triggers remove dependent rows within this same statement. The count covers only
        // rows of the named table.
        int count = mHelper.getWritableDatabase().delete(TABLES[code & ~ROW],
                (code & ROW) != 0 ? whereWithId(uri, selection) : selection, selectionArgs);
        if (count > 0) {
            int table = code & ~ROW;
            notifyChange(table, (code & ROW) != 0 ? uri : null);
            notifyMessageView(code, "delete", uri);
            // Rows removed by triggers send no notifications of their own. That is why mailbox and
            // message observers are told here, along with watchers of the account delete notifier
            // path.
            if (TABLES[table].equals("Account")) {
                getContext().getContentResolver().notifyChange(
                        Account.NOTIFIER_URI.buildUpon().appendEncodedPath("delete").build(),
                        null);
                notifyChange(4, null);
                notifyChange(5, null);
            } else if (TABLES[table].equals("Mailbox")) {
                // The mailbox_delete trigger has just removed this mailbox's messages, so message
                // observers need telling.
                notifyChange(5, null);
            }
        }
        return count;
    }

    /** The message view watches .../message/update/id and .../message/delete/id. */
    private void notifyMessageView(int code, String change, Uri uri) {
        // Only the Message table (index 5) is watched this way. Example: deleting .../message/7
        // notifies .../message/delete/7, while a table-wide update notifies .../message/update.
        if ((code & ~ROW) == 5) {
            Uri.Builder b = EmailContent.Message.CONTENT_URI.buildUpon().appendPath(change);
            if ((code & ROW) != 0) {
                b.appendPath(Long.toString(ContentUris.parseId(uri)));
            }
            getContext().getContentResolver().notifyChange(b.build(), null);
        }
    }

    /**
     * Tells the observers of the table, of the row if given, of the table's notifier URI and of
     * the whole store.
     */
    private void notifyChange(int table, Uri row) {
        android.content.ContentResolver resolver = getContext().getContentResolver();
        // Example: table 5 gives BASE_URI + "/message". Table observers are told even when a
        // single row changed.
        Uri base = Uri.parse(EmailContent.BASE_URI + "/" + PATHS[table]);
        if (row != null) {
            resolver.notifyChange(row, null);
        }
        resolver.notifyChange(base, null);
        // These indexes match TABLES: Account, Mailbox, Message and syncschedule each also have
        // their own notifier URI.
        if (table == 0) {
            resolver.notifyChange(Account.NOTIFIER_URI, null);
        } else if (table == 4) {
            resolver.notifyChange(Mailbox.NOTIFIER_URI, null);
        } else if (table == 5) {
            resolver.notifyChange(ThreadQuery.threadUri, null);
        } else if (table == 10) {
            resolver.notifyChange(SyncSchedule.syncScheduleUri, null);
        }
        // Observers of the whole store hear about every change to any table.
        resolver.notifyChange(EmailContent.CONTENT_URI, null);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // super.applyBatch calls this provider's insert, update and delete on this thread. Those
        // use the same writable database, so they join this transaction. If any operation throws,
        // setTransactionSuccessful is never reached, and endTransaction rolls the whole batch
        // back.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** "sync_status": a sync reports its status (EmailServiceStatus) to the refresh monitor. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method, or a call without extras, is ignored. Every call returns null.
        if ("sync_status".equals(method) && extras != null) {
            RefreshStatusMonitor.getInstance(getContext()).onSyncStatus(extras);
        }
        return null;
    }
}
