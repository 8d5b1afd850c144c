/*
 * Maps provider rows to Java objects and holds the shared query helpers. Each subclass sets
 * mBaseUri, lists its columns in CONTENT_PROJECTION, reads them by index in restore(Cursor) and
 * writes them by name in toContentValues. The static restore helpers query the provider and build
 * objects by reflection through fromCursor, so each subclass needs a public no-argument
 * constructor. id starts at NOT_SAVED; save() inserts the row and takes the new id from the
 * returned URI, and update() needs a saved row. Message adds the selections for real mailboxes,
 * filters and virtual mailboxes, and saves a new message with its body, headers and attachments in
 * one batch.
 */
package com.velnenor.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velnenor.emailcommon.internet.MimeHeader;
import com.velnenor.emailcommon.utility.FilterUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the rows kept by the email content provider (EmailProvider): each row knows the URI of
 * its table, writes itself to ContentValues and reads itself back from a cursor over its
 * CONTENT_PROJECTION.
 */
public abstract class EmailContent {
    public static final String AUTHORITY = "com.velnenor.email.provider";
    public static final String CONTENT_AUTHORITY = AUTHORITY;
    public static final String BASE_URI = "content://" + AUTHORITY;
    public static final String BASE_CONTENT_URI = BASE_URI;
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI);
    /** Sync status reports are delivered to this URI through ContentResolver.call. */
    public static final Uri CALLBACK_URI = Uri.parse(BASE_URI + "/status");
    public static final String[] ID_PROJECTION = {"_id"};
    /**
     * A one-column projection for longValue, whose first column is the number of matching rows.
     */
    public static final String[] COUNT_PROJECTION = {"count(*)"};
    /**
     * The id of every new object; any other value means the row has been saved.
     */
    public static final long NOT_SAVED = -1;

    /**
     * Table URI: save inserts into it and getUri appends id to it.
     */
    public Uri mBaseUri;
    public long id = NOT_SAVED;

    /**
     * The context is not used; only SyncSchedule.initUris is called.
     */
    public static void init(Context context) {
        SyncSchedule.initUris();
    }

    public abstract ContentValues toContentValues();

    public abstract void restore(Cursor cursor);

    public boolean isSaved() {
        return id != NOT_SAVED;
    }

    public Uri getUri() {
        // An unsaved object gives the URI ending in /-1.
        return ContentUris.withAppendedId(mBaseUri, id);
    }

    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        id = Long.parseLong(res.getPathSegments().get(1));
        return res;
    }

    public int update(Context context, ContentValues values) {
        // Needs a saved row; returns the number of rows the provider reports changed.
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), values, null, null);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues values) {
        // Works from an id alone, with no object and no saved check.
        return context.getContentResolver().update(
                ContentUris.withAppendedId(baseUri, id), values, null, null);
    }

    public static int updateById(Context context, Uri baseUri, long id, ContentValues values) {
        return update(context, baseUri, id, values);
    }

    public static int delete(Context context, Uri baseUri, long id) {
        // Returns the number of rows the provider deleted, 0 when none matched.
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(baseUri, id), null, null);
    }

    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        // A null cursor or an empty result gives 0; the long count is cast to int.
        return (int) longValue(context, uri, COUNT_PROJECTION, selection, selectionArgs, 0L);
    }

    public static Uri uriWithId(Uri uri, long id) {
        return ContentUris.withAppendedId(uri, id);
    }

    /** The provider cuts the result of a query on this URI to the given number of rows. */
    public static Uri uriWithLimit(Uri uri, int limit) {
        // For example, uriWithLimit(Message.CONTENT_URI, 20) gives .../message?limit=20.
        return uri.buildUpon().appendQueryParameter("limit", Integer.toString(limit)).build();
    }

    /** Reads the first column of the first row, or returns the default when there is none. */
    static long longValue(Context context, Uri uri, String[] projection, String selection,
            String[] args, long defaultValue) {
        // A null cursor, no row and a NULL first column all give defaultValue; the cursor is
        // closed on every path.
        Cursor c = context.getContentResolver().query(uri, projection, selection, args, null);
        if (c == null) {
            return defaultValue;
        }
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    static String stringValue(Context context, Uri uri, String column, long id) {
        // Queries one column of the row with that id; a missing row or a NULL value gives null.
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(uri, id),
                new String[] {column}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static <T extends EmailContent> T restoreContent(Context context, Class<T> klass, Uri uri,
            String[] projection, String selection, String[] args) {
        // Builds only the first row and ignores further matches; null when the cursor is null or
        // empty.
        Cursor c = context.getContentResolver().query(uri, projection, selection, args, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? fromCursor(c, klass) : null;
        } finally {
            c.close();
        }
    }

    static <T extends EmailContent> T restoreContentWithId(Context context, Class<T> klass,
            Uri baseUri, String[] projection, long id) {
        // No row has an id below 0 (-1 is "none"): the caller gets null, as for a missing row
        if (id < 0) {
            return null;
        }
        return restoreContent(context, klass, ContentUris.withAppendedId(baseUri, id), projection,
                null, null);
    }

    static <T extends EmailContent> List<T> restoreContents(Context context, Class<T> klass,
            Uri uri, String[] projection, String selection, String[] args, String order) {
        // Never null: a null cursor gives an empty list. Rows are built in cursor order, which
        // order sets.
        List<T> list = new ArrayList<T>();
        Cursor c = context.getContentResolver().query(uri, projection, selection, args, order);
        if (c == null) {
            return list;
        }
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c, klass));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Fills the row from values keyed by the columns of its projection (as parcels carry it). */
    void restore(long rowId, ContentValues values, String[] projection) {
        // A one-row MatrixCursor lets the subclass's restore(Cursor) fill the fields, so parcels
        // and queries share one reader. rowId goes into column 0, so the projection's first column
        // must be _id, and columns absent from values become null.
        android.database.MatrixCursor c = new android.database.MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        row[0] = rowId;
        for (int i = 1; i < row.length; i++) {
            Object o = values.get(projection[i]);
            // Booleans become 1 or 0 because restore reads them with getInt, which MatrixCursor
            // answers from numbers or numeric text.
            row[i] = o instanceof Boolean ? (((Boolean) o) ? 1 : 0) : o;
        }
        c.addRow(row);
        c.moveToFirst();
        restore(c);
        c.close();
    }

    static <T extends EmailContent> T fromCursor(Cursor c, Class<T> klass) {
        try {
            // Calls the public no-argument constructor by reflection; a class without one fails
            // with an IllegalStateException that wraps the cause.
            T content = klass.newInstance();
            content.restore(c);
            return content;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface SearchHistoryColumns {
        String ACCOUNT_KEY = "accountKey";
        String SUGGESTION = "suggestion";
        String TIMESTAMP = "timestamp";
    }

    /**
     * One message row. The transient fields are not columns: save() writes them to their own
     * tables, and only when the message is new.
     */
    public static final class Message extends EmailContent {
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/message");
        public static final Uri NOTIFIER_URI = Uri.parse(BASE_URI + "/message");
        /** Flag bits of an Exchange mail whose read state or flag set here waits for its sync. */
        public static final int FLAG_READ_CHANGED = 0x1000000;
        public static final int FLAG_FLAG_CHANGED = 0x2000000;
        /** flagLoaded of an Exchange mail deleted for good here, hidden until its next sync. */
        public static final int FLAG_LOADED_DELETED = 4;
        public static final String[] CONTENT_PROJECTION = {
            "_id", "displayName", "timeStamp", "subject", "flagRead", "flagLoaded",
            "flagFavorite", "flagAttachment", "flags", "syncServerId", "messageId",
            "mailboxKey", "accountKey", "fromList", "toList", "ccList", "bccList",
            "replyToList", "meetingInfo", "snippet", "threadTopic", "importance", "emailSize",
            "security", "easFlagState", "scheduledTime", "scheduleStatus", "threadId",
            "threadIndex", "sendStatus", "cacheState", "cachedFilePath", "originalSubject",
            "pendingBodyDownload", "pendingAttachmentDownload"
        };

        public String displayName;
        public long timeStamp;
        public String subject;
        public boolean mFlagRead;
        public int mFlagLoaded;
        public boolean mFlagFavorite;
        public boolean flagAttachment;
        public int flags;
        public String serverId;
        public String messageId;
        public long mailboxKey;
        public long accountKey;
        public String from;
        public String to;
        public String cc;
        public String bccList;
        public String replyTo;
        public String meetingInfo;
        public String snippet;
        public String threadTopic;
        public int importance;
        public long messageSize;
        public int security;
        /** Follow-up flag as in Flag.toFlagValue; -1 (unsupported) but on Exchange mail. */
        public int mFlagStatus = -1;
        public long scheduledTime;
        public int scheduleStatus;
        public String threadId;
        public int threadIndex;
        public int sendStatus;
        public int cacheState;
        public String cachedFilePath;
        public String originalSubject;
        public String mPendingBodyDownload;
        public String mPendingAttachmentDownload;

        // Not stored in the message row: the body parts, attachments and reference headers
        // (HeaderUtils) written with it.
        public transient String text;
        public transient String html;
        public transient String textReply;
        public transient String htmlReply;
        public transient String introText;
        /**
         * -1 means no source message; any other value makes save() write a body row even when no
         * text is set.
         */
        public transient long sourceKey = -1L;
        public transient ArrayList<Attachment> attachments;
        public transient MimeHeader headers;

        public Message() {
            mBaseUri = CONTENT_URI;
        }

        /**
         * Null for a negative id or a missing row; the transient fields such as text and
         * attachments stay unset.
         */
        public static Message restoreMessageWithId(Context context, long id) {
            return restoreContentWithId(context, Message.class, CONTENT_URI, CONTENT_PROJECTION,
                    id);
        }

        /**
         * This method and the next two delegate to restoreMessageWithId.
         */
        public static Message restoreWithId(Context context, long id) {
            return restoreMessageWithId(context, id);
        }

        public static Message load(Context context, long id) {
            return restoreMessageWithId(context, id);
        }

        public static Message loadById(Context context, long id) {
            return restoreMessageWithId(context, id);
        }

        @Override
        public void restore(Cursor c) {
            // The indices follow CONTENT_PROJECTION, so a new column goes in the same place there,
            // here and in toContentValues.
            mBaseUri = CONTENT_URI;
            id = c.getLong(0);
            displayName = c.getString(1);
            timeStamp = c.getLong(2);
            subject = c.getString(3);
            // Only the value 1 reads as true, unlike Account, where any non-zero value does.
            mFlagRead = c.getInt(4) == 1;
            mFlagLoaded = c.getInt(5);
            mFlagFavorite = c.getInt(6) == 1;
            flagAttachment = c.getInt(7) == 1;
            flags = c.getInt(8);
            serverId = c.getString(9);
            messageId = c.getString(10);
            mailboxKey = c.getLong(11);
            accountKey = c.getLong(12);
            from = c.getString(13);
            to = c.getString(14);
            cc = c.getString(15);
            bccList = c.getString(16);
            replyTo = c.getString(17);
            meetingInfo = c.getString(18);
            snippet = c.getString(19);
            threadTopic = c.getString(20);
            importance = c.getInt(21);
            messageSize = c.getLong(22);
            security = c.getInt(23);
            // Read from the easFlagState column.
            mFlagStatus = c.getInt(24);
            scheduledTime = c.getLong(25);
            scheduleStatus = c.getInt(26);
            threadId = c.getString(27);
            threadIndex = c.getInt(28);
            sendStatus = c.getInt(29);
            cacheState = c.getInt(30);
            cachedFilePath = c.getString(31);
            originalSubject = c.getString(32);
            mPendingBodyDownload = c.getString(33);
            mPendingAttachmentDownload = c.getString(34);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("displayName", displayName);
            v.put("timeStamp", timeStamp);
            v.put("subject", subject);
            v.put("flagRead", mFlagRead);
            v.put("flagLoaded", mFlagLoaded);
            v.put("flagFavorite", mFlagFavorite);
            v.put("flagAttachment", flagAttachment);
            v.put("flags", flags);
            v.put("syncServerId", serverId);
            v.put("messageId", messageId);
            v.put("mailboxKey", mailboxKey);
            v.put("accountKey", accountKey);
            v.put("fromList", from);
            v.put("toList", to);
            v.put("ccList", cc);
            v.put("bccList", bccList);
            v.put("replyToList", replyTo);
            v.put("meetingInfo", meetingInfo);
            v.put("snippet", snippet);
            // The subject sort reads the topic: a message that brings none sorts by its subject.
            v.put("threadTopic", threadTopic != null ? threadTopic : subject);
            v.put("importance", importance);
            v.put("emailSize", messageSize);
            v.put("security", security);
            v.put("easFlagState", mFlagStatus);
            v.put("scheduledTime", scheduledTime);
            v.put("scheduleStatus", scheduleStatus);
            v.put("threadId", threadId);
            v.put("threadIndex", threadIndex);
            v.put("sendStatus", sendStatus);
            v.put("cacheState", cacheState);
            v.put("cachedFilePath", cachedFilePath);
            v.put("originalSubject", originalSubject);
            v.put("pendingBodyDownload", mPendingBodyDownload);
            v.put("pendingAttachmentDownload", mPendingAttachmentDownload);
            return v;
        }

        /**
         * Saves the message, and with it its body parts, reference headers and attachments when it
         * is new, in one batch: the message is seen whole or not at all.
         */
        @Override
        public Uri save(Context context) {
            if (isSaved()) {
                throw new UnsupportedOperationException();
            }
            if (TextUtils.isEmpty(threadId)) {
                // The conversation sort lists only rows with a thread: a message of its own
                threadId = ThreadUtils.generateLocalThreadId(this);
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The message insert must stay at index 0: the body and attachment inserts put its new
            // id into messageKey by back reference 0, the header operations get 0 from
            // HeaderUtils.buildInsertOperations, and id is read from results[0].
            ops.add(ContentProviderOperation.newInsert(mBaseUri).withValues(toContentValues())
                    .build());
            // A body row is written when any body text is set or sourceKey is not -1; a message
            // with only sourceKey 12 gets a body row whose texts are all null.
            if (text != null || html != null || textReply != null || htmlReply != null
                    || introText != null || sourceKey != -1L) {
                ContentValues bv = new ContentValues();
                bv.put("textContent", text);
                bv.put("htmlContent", html);
                bv.put("textReply", textReply);
                bv.put("htmlReply", htmlReply);
                bv.put("introText", introText);
                bv.put("sourceMessageKey", sourceKey);
                ops.add(ContentProviderOperation.newInsert(Body.CONTENT_URI).withValues(bv)
                        .withValueBackReference("messageKey", 0).build());
            }
            if (headers != null) {
                ops.addAll(HeaderUtils.buildInsertOperations(0, true, headers));
            }
            // Attachments go last, so after applyBatch their results are the last
            // attachments.size() entries. Each one is given the message's accountKey before its
            // values are taken.
            if (attachments != null) {
                for (Attachment att : attachments) {
                    att.accountKey = accountKey;
                    ops.add(ContentProviderOperation.newInsert(Attachment.CONTENT_URI)
                            .withValues(att.toContentValues())
                            .withValueBackReference("messageKey", 0).build());
                }
            }
            ContentProviderResult[] results;
            try {
                // On failure the exception is rethrown as IllegalStateException and id stays -1.
                results = context.getContentResolver().applyBatch(AUTHORITY, ops);
            } catch (RemoteException | OperationApplicationException e) {
                throw new IllegalStateException(e);
            }
            id = ContentUris.parseId(results[0].uri);
            // Results map back by position. With a body row, no headers and 2 attachments there
            // are 4 results, so attachment 0 takes results[2] and attachment 1 takes results[3];
            // an operation added after the attachments would break this mapping.
            for (int i = 0; attachments != null && i < attachments.size(); i++) {
                attachments.get(i).messageKey = id;
                attachments.get(i).id = ContentUris.parseId(
                        results[results.length - attachments.size() + i].uri);
            }
            return results[0].uri;
        }

        public boolean isFlagSet(int flag) {
            // True when any bit of the mask is set: isFlagSet(0x3000000) is true with only
            // FLAG_READ_CHANGED set.
            return (flags & flag) != 0;
        }

        /** Partly loaded: flagLoaded 2 (partial) or 3 (only the envelope). */
        public boolean isPartial() {
            return mFlagLoaded == 2 || mFlagLoaded == 3;
        }

        public boolean isScheduled() {
            // Any non-zero scheduleStatus counts.
            return scheduleStatus != 0;
        }

        // Bits of the security column: 0x1 stored S/MIME content, 0x2 signed, 0x4 signature
        // verified, 0x8 signature failed, 0x10 encrypted, 0x20 decrypted, 0x40 decryption failed.
        public boolean hasSmimeInfo() {
            // Any bit of the security column counts.
            return security != 0;
        }

        public boolean isSigned() {
            return (security & 0x2) != 0;
        }

        public boolean isEncrypted() {
            return (security & 0x10) != 0;
        }

        // A received message gets the signed (0x2) or encrypted (0x10) bit with its result, so the
        // list shows its icons.
        public void markSignatureValid() {
            // Sets signed and verified and clears failed, so 0x8 becomes 0x6.
            security = (security | 0x2 | 0x4) & ~0x8;
        }

        public void markDecrypted() {
            // Sets encrypted and decrypted and clears decryption failed, so 0x50 becomes 0x30.
            security = (security | 0x10 | 0x20) & ~0x40;
        }

        public void markDecryptionFailed() {
            // Keeps the other bits, so 0x2 becomes 0x52.
            security |= 0x10 | 0x40;
        }

        /**
         * When the message is encrypted but not decrypted (0x10 without 0x20), 0x40 is added, so
         * 0x10 becomes 0x50; otherwise the signature bits 0x2 and 0x8 are added, so 0x30 becomes
         * 0x3A.
         */
        public void markSecurityFailed() {
            // Once decrypted, what fails is the signature.
            security |= isEncrypted() && (security & 0x20) == 0 ? 0x40 : 0x2 | 0x8;
        }

        /**
         * The selection of the messages a mailbox id shows: a real mailbox, a filter (whose
         * arguments getFilterSelectionArgs gives) or one of the special ids -2, -3, -5, -6.
         */
        public static String getMailboxSelection(Context context, long mailboxId) {
            // Ids of 0 and up are real mailboxes, with the id written into the SQL as a number.
            // Rows with scheduleStatus 1, with flag bit 4194304 set, or with flagLoaded outside 1,
            // 2, 5 and 6 are left out.
            if (mailboxId >= 0) {
                return "mailboxKey=" + mailboxId + " AND (scheduleStatus!=1) AND (flags&4194304 = 0)"
                        + " AND flagLoaded IN (1,2,6,5)";
            }
            if (FilterUtilities.isFilter(mailboxId)) {
                // ?1 is the account key argument: it matches all accounts when it equals the
                // combined view id, and one account otherwise. SQLite numbered parameters let ?1
                // appear twice while getFilterSelectionArgs passes it only once.
                String s = FILTER_BASE + " AND (?1 = 1152921504606846976 OR accountKey = ?1)";
                String filter = filterCondition(mailboxId);
                // To me and cc me add a LIKE on the address list against ?2, the %address% pattern
                // from getFilterSelectionArgs; the other filters take only ?1.
                return FilterUtilities.isToMeFilter(mailboxId)
                        || FilterUtilities.isCcMeFilter(mailboxId)
                        ? s + " AND " + filter + " LIKE ?2" : s + " AND " + filter;
            }
            // Other negative ids go to getSpecialMailboxSelection, whose selection takes no
            // arguments.
            return getSpecialMailboxSelection(mailboxId);
        }

        /**
         * Shared by the filters in getMailboxSelection and by getFlagSelection. Besides the
         * visibility rules, it leaves out mailboxes of types 3, 4, 6, 7 and 8, which include the
         * draft (3) and outbox (4) types that -5 and -6 select.
         */
        private static final String FILTER_BASE = "flagLoaded IN (1,2,6,5) AND (flags&4194304 = 0)"
                + " AND (scheduleStatus!=1) AND mailboxKey IN"
                + " (SELECT _id FROM Mailbox WHERE type NOT IN (3,4,6,7,8))";

        /** The condition of a filter id; for to me and cc me the address list it matches. */
        private static String filterCondition(long mailboxId) {
            // The tests run in this order, and a filter id that none of them matches falls to
            // scheduleStatus>=2.
            if (FilterUtilities.isToMeFilter(mailboxId)) {
                return "toList";
            } else if (FilterUtilities.isCcMeFilter(mailboxId)) {
                return "ccList";
            } else if (FilterUtilities.isStarredFilter(mailboxId)) {
                return "flagFavorite=1";
            } else if (FilterUtilities.isUnreadFilter(mailboxId)) {
                return "flagRead=0";
            } else if (FilterUtilities.isAttachmentsFilter(mailboxId)) {
                return "flagAttachment=1";
            } else if (FilterUtilities.isFlaggedFilter(mailboxId)) {
                return "easFlagState>0";
            }
            return "scheduleStatus>=2";
        }

        public static String[] getFilterSelectionArgs(Context context, long accountId,
                long mailboxId) {
            String key = Long.toString(accountId);
            if (FilterUtilities.isToMeFilter(mailboxId) || FilterUtilities.isCcMeFilter(mailboxId)) {
                String address = FilterUtilities.getFilterSelectionArg(context, mailboxId,
                        accountId);
                return new String[] {key, "%" + (address == null ? "" : address) + "%"};
            }
            return new String[] {key};
        }

        /**
         * Virtual mailboxes: -2 the inboxes of all accounts, -3 the unread messages of all
         * inboxes, -5 the drafts and -6 the outboxes of all accounts; -1 (no mailbox) none.
         */
        public static String getSpecialMailboxSelection(long mailboxId) {
            // Maps -6 to type 4, -5 to type 3 and -1 to type -1; every other id, -2 and -3
            // included, maps to type 0, and only -3 adds the unread test.
            int type = mailboxId == -6L ? 4 : mailboxId == -5L ? 3 : mailboxId == -1L ? -1 : 0;
            String s = "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = " + type + ")"
                    + " AND flagLoaded IN (1,2,6,5) AND (flags&4194304 = 0)";
            return mailboxId == -3L ? s + " AND flagRead=0" : s;
        }

        /**
         * The filter selection inside a search, whose arguments hold only the search text: the
         * account key is a number, the address of the to me and cc me filters is quoted.
         */
        public static String getFlagSelection(long accountKey, long mailboxId, String address) {
            // The combined view gets no account test; any other key is written into the SQL as a
            // number.
            String s = FILTER_BASE + (accountKey == Account.ACCOUNT_ID_COMBINED_VIEW ? ""
                    : " AND accountKey = " + accountKey);
            String filter = filterCondition(mailboxId);
            return FilterUtilities.isToMeFilter(mailboxId) || FilterUtilities.isCcMeFilter(mailboxId)
                    ? s + " AND " + filter + " LIKE " + DatabaseUtils.sqlEscapeString(
                            "%" + (address == null ? "" : address) + "%")
                    : s + " AND " + filter;
        }

        public static int getFilterMessageCount(Context context, long accountId,
                long mailboxId) {
            return count(context, CONTENT_URI, getMailboxSelection(context, mailboxId),
                    getFilterSelectionArgs(context, accountId, mailboxId));
        }

        public static int getMessageCount(Context context, long accountId, long mailboxId) {
            // Counts every row of that account and mailbox, without the visibility rules of
            // getMailboxSelection.
            return count(context, CONTENT_URI, "accountKey=? AND mailboxKey=?",
                    new String[] {Long.toString(accountId), Long.toString(mailboxId)});
        }

    }

    /**
     * The body row of a message, tied to it by messageKey.
     */
    public static final class Body extends EmailContent {
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/body");
        public static final String[] CONTENT_PROJECTION = {
            "_id", "messageKey", "htmlContent", "textContent", "htmlReply", "textReply",
            "sourceMessageKey", "introText", "mimeContent", "mimeData"
        };

        public long messageKey;
        public String htmlContent;
        public String textContent;
        public String htmlReply;
        public String textReply;
        public long sourceKey;
        public String introText;
        public String mimeContent;
        public String mimeData;

        public Body() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            id = c.getLong(0);
            messageKey = c.getLong(1);
            htmlContent = c.getString(2);
            textContent = c.getString(3);
            htmlReply = c.getString(4);
            textReply = c.getString(5);
            sourceKey = c.getLong(6);
            introText = c.getString(7);
            mimeContent = c.getString(8);
            mimeData = c.getString(9);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("messageKey", messageKey);
            v.put("htmlContent", htmlContent);
            v.put("textContent", textContent);
            v.put("htmlReply", htmlReply);
            v.put("textReply", textReply);
            v.put("sourceMessageKey", sourceKey);
            v.put("introText", introText);
            v.put("mimeContent", mimeContent);
            v.put("mimeData", mimeData);
            return v;
        }

        public static Body restoreBodyWithMessageId(Context context, long messageId) {
            // Null when no body row has that messageKey; when several do, the result is the first
            // one the provider returns.
            return restoreContent(context, Body.class, CONTENT_URI, CONTENT_PROJECTION,
                    "messageKey=?", new String[] {Long.toString(messageId)});
        }

        public static Body load(Context context, long messageId) {
            return restoreBodyWithMessageId(context, messageId);
        }

        /**
         * Null both when there is no body row and when its html is null.
         */
        public static String loadHtml(Context context, long messageId) {
            Body body = restoreBodyWithMessageId(context, messageId);
            return body == null ? null : body.htmlContent;
        }

        public static String loadText(Context context, long messageId) {
            Body body = restoreBodyWithMessageId(context, messageId);
            return body == null ? null : body.textContent;
        }

        public static void updateBodyWithMessageId(Context context, long messageId,
                ContentValues values) {
            ContentResolver resolver = context.getContentResolver();
            String[] args = {Long.toString(messageId)};
            // Updates first. When no row matched, a copy of values with messageKey added is
            // inserted, which leaves the caller's values unchanged.
            if (resolver.update(CONTENT_URI, values, "messageKey=?", args) == 0) {
                ContentValues insert = new ContentValues(values);
                insert.put("messageKey", messageId);
                resolver.insert(CONTENT_URI, insert);
            }
        }

        /** Writes the stored MIME content, else the text, else the html of the body. */
        public void writeTo(ByteArrayOutputStream out) throws IOException {
            // The order is mimeContent, then mimeData, each taken only when non-empty, then
            // textContent even when it is empty, then htmlContent. With text "" and html
            // "<p>x</p>", zero bytes are written, because the empty text wins.
            String s = !TextUtils.isEmpty(mimeContent) ? mimeContent
                    : !TextUtils.isEmpty(mimeData) ? mimeData
                    : textContent != null ? textContent : htmlContent;
            if (s != null) {
                // Always encoded as UTF-8.
                out.write(s.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * One attachment row, tied to its message by messageKey and to its account by accountKey.
     */
    public static final class Attachment extends EmailContent implements android.os.Parcelable {
        /**
         * A separate authority from the email provider; the rows themselves sit at CONTENT_URI,
         * under BASE_URI.
         */
        public static final String AUTHORITY = "com.velnenor.email.attachmentprovider";
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/attachment");
        public static final String[] CONTENT_PROJECTION = {
            "_id", "fileName", "mimeType", "size", "contentId", "contentUri", "messageKey",
            "location", "encoding", "flags", "content_bytes", "accountKey", "uiState"
        };

        public String fileName;
        public String mimeType;
        public long size;
        public String contentId;
        public String contentUri;
        public long messageKey;
        public String location;
        public String encoding;
        public int flags;
        /**
         * Content held in the row itself, in the content_bytes column; isNotLoaded treats it as
         * loaded, just as it does a contentUri.
         */
        public byte[] contentBytes;
        public long accountKey;
        public int uiState;
        // Shown by the compose screen only, never stored.
        public transient int sizeTextResId;
        public transient int status;

        public Attachment() {
            mBaseUri = CONTENT_URI;
        }

        public static Attachment restoreAttachmentWithId(Context context, long id) {
            // Null for a negative id or a missing row.
            return restoreContentWithId(context, Attachment.class, CONTENT_URI,
                    CONTENT_PROJECTION, id);
        }

        public static Attachment load(Context context, long id) {
            return restoreAttachmentWithId(context, id);
        }

        public static Attachment[] restoreAttachmentsWithMessageId(Context context,
                long messageId) {
            // Ordered by _id; a message with no attachments gives an empty array.
            List<Attachment> list = restoreContents(context, Attachment.class, CONTENT_URI,
                    CONTENT_PROJECTION, "messageKey=?", new String[] {Long.toString(messageId)},
                    "_id");
            return list.toArray(new Attachment[list.size()]);
        }

        public static Attachment[] getAttachmentsForMessage(Context context, long messageId) {
            return restoreAttachmentsWithMessageId(context, messageId);
        }

        public static int getAttachmentCount(Context context, long messageId) {
            return count(context, CONTENT_URI, "messageKey=?",
                    new String[] {Long.toString(messageId)});
        }

        /** Removes the attachments of the message that were never sent (flag 0x100). */
        public static void deleteTemporaryAttachments(Context context, long messageId) {
            // Bit 256 is the 0x100 flag; the message's attachments without it are kept.
            context.getContentResolver().delete(CONTENT_URI, "messageKey=? AND (flags&256)!=0",
                    new String[] {Long.toString(messageId)});
        }

        public static Attachment copyOf(Attachment a) {
            // A field-by-field copy, transient fields included. contentBytes is the same array,
            // not a copy, so changing its bytes changes both objects.
            Attachment copy = new Attachment();
            copy.id = a.id;
            copy.fileName = a.fileName;
            copy.mimeType = a.mimeType;
            copy.size = a.size;
            copy.contentId = a.contentId;
            copy.contentUri = a.contentUri;
            copy.messageKey = a.messageKey;
            copy.location = a.location;
            copy.encoding = a.encoding;
            copy.flags = a.flags;
            copy.contentBytes = a.contentBytes;
            copy.accountKey = a.accountKey;
            copy.uiState = a.uiState;
            copy.sizeTextResId = a.sizeTextResId;
            copy.status = a.status;
            return copy;
        }

        /** Kept in the compose screen's saved state while it is being processed. */
        @Override
        public void writeToParcel(android.os.Parcel dest, int parcelFlags) {
            // The field order here must match createFromParcel exactly; sizeTextResId and status
            // are not carried and read back as 0.
            dest.writeLong(id);
            dest.writeString(fileName);
            dest.writeString(mimeType);
            dest.writeLong(size);
            dest.writeString(contentId);
            dest.writeString(contentUri);
            dest.writeLong(messageKey);
            dest.writeString(location);
            dest.writeString(encoding);
            dest.writeInt(flags);
            dest.writeByteArray(contentBytes);
            dest.writeLong(accountKey);
            dest.writeInt(uiState);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final android.os.Parcelable.Creator<Attachment> CREATOR =
                new android.os.Parcelable.Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(android.os.Parcel in) {
                Attachment a = new Attachment();
                a.id = in.readLong();
                a.fileName = in.readString();
                a.mimeType = in.readString();
                a.size = in.readLong();
                a.contentId = in.readString();
                a.contentUri = in.readString();
                a.messageKey = in.readLong();
                a.location = in.readString();
                a.encoding = in.readString();
                a.flags = in.readInt();
                // createByteArray gives null back for a null array written by writeByteArray.
                a.contentBytes = in.createByteArray();
                a.accountKey = in.readLong();
                a.uiState = in.readInt();
                return a;
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };

        public String getContentUri() {
            return contentUri;
        }

        public void setContentUri(String contentUri) {
            this.contentUri = contentUri;
        }

        public boolean isInline() {
            return !TextUtils.isEmpty(contentId);
        }

        /** Not downloaded yet: no content URI and no content held in the row. */
        public boolean isNotLoaded() {
            return contentUri == null && contentBytes == null;
        }

        /** Can be fetched from the server: it has a location there. */
        public boolean isLoadable() {
            return !TextUtils.isEmpty(location);
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            id = c.getLong(0);
            fileName = c.getString(1);
            mimeType = c.getString(2);
            size = c.getLong(3);
            contentId = c.getString(4);
            contentUri = c.getString(5);
            messageKey = c.getLong(6);
            location = c.getString(7);
            encoding = c.getString(8);
            flags = c.getInt(9);
            // The only binary column, read with getBlob.
            contentBytes = c.getBlob(10);
            accountKey = c.getLong(11);
            uiState = c.getInt(12);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("fileName", fileName);
            v.put("mimeType", mimeType);
            v.put("size", size);
            v.put("contentId", contentId);
            v.put("contentUri", contentUri);
            v.put("messageKey", messageKey);
            v.put("location", location);
            v.put("encoding", encoding);
            v.put("flags", flags);
            v.put("content_bytes", contentBytes);
            v.put("accountKey", accountKey);
            v.put("uiState", uiState);
            return v;
        }
    }
}
