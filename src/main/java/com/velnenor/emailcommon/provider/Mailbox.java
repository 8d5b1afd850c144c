/*
 * Maps one row of the provider's mailbox table to fields and back, and offers static lookups by
 * id, server id and folder type, plus message counts taken from the message table. restore reads a
 * cursor laid out as CONTENT_PROJECTION, and toContentValues writes the same columns without the
 * id, so the two must change together. The capability checks (canMove, isSyncable and the like)
 * decide from the type number alone. The static type checks first fetch that number through
 * getMailboxType, which yields -1 for a missing row.
 */
package com.velnenor.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * One folder of an account. Types as the code compares them: 0 inbox, 1 user mail folder, 2 parent
 * only, 3 drafts, 4 outbox, 5 sent, 6 trash, 7 junk, 8 search results, 65 calendar, 66 contacts,
 * 67 tasks. A parent key of -1 means a top level folder.
 */
public final class Mailbox extends EmailContent {
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/mailbox");
    public static final Uri NOTIFIER_URI = Uri.parse(BASE_URI + "/mailboxNotifier");
    /**
     * The folders of the account given as the only selection argument, with their unread and
     * child counts, in the column order the folder list reads; a selection narrows the rows.
     */
    public static final Uri FOLDER_LIST_URI = Uri.parse(BASE_URI + "/folderList");
    public static final String[] ID_PROJECTION = EmailContent.ID_PROJECTION;
    /**
     * restore reads these by position, so adding or moving a column means changing restore's
     * indexes to match.
     */
    public static final String[] CONTENT_PROJECTION = {
        "_id", "displayName", "serverId", "parentServerId", "parentKey", "accountKey", "type",
        "syncKey", "syncLookback", "syncInterval", "syncTime", "flagVisible", "flags",
        "visibleLimit", "uiSyncStatus", "lastTouchedTime", "notificationFlags", "ringtoneUri",
        "localCollectionId", "sortType", "syncedFolder"
    };
    /**
     * Only read here, by isPushOnlyExtras; toSyncBundle writes just the mailbox id, so its bundles
     * read as not push only.
     */
    private static final String EXTRA_PUSH_ONLY = "__push_only__";
    private static final String EXTRA_MAILBOX_ID = "__mailboxId__";

    public String displayName;
    public String serverId;
    public String parentServerId;
    public long parentKey = -1;
    public long accountKey;
    public int type;
    public String syncKey;
    public int syncLookback;
    public int syncInterval;
    public long syncTime;
    /**
     * New folders are visible until this is cleared; it is stored as a flag that restore reads
     * back as true only for 1.
     */
    public boolean flagVisible = true;
    public int flags;
    public int visibleLimit;
    public int uiSyncStatus;
    public long lastTouchedTime;
    public int notificationFlags;
    public String ringtoneUri;
    public String localCollectionId;
    public int sortTypeId;
    public boolean syncedFolder;
    // Set on the pseudo mailboxes that stand for a filter, never stored.
    public transient boolean mIsFilter;
    public transient long mFilterId;

    public Mailbox() {
        // Ties a new instance to the mailbox table's URI.
        mBaseUri = CONTENT_URI;
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return restoreContentWithId(context, Mailbox.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /**
     * restoreWithId, restoreMailbox, load, loadById, loadMailbox and findById all hand straight to
     * restoreMailboxWithId and differ only in name.
     */
    public static Mailbox restoreWithId(Context context, long id) {
        return restoreMailboxWithId(context, id);
    }

    public static Mailbox restoreMailbox(Context context, long id) {
        return restoreMailboxWithId(context, id);
    }

    public static Mailbox load(Context context, long id) {
        return restoreMailboxWithId(context, id);
    }

    public static Mailbox loadById(Context context, long id) {
        return restoreMailboxWithId(context, id);
    }

    public static Mailbox loadMailbox(Context context, long id) {
        return restoreMailboxWithId(context, id);
    }

    public static Mailbox findById(Context context, long id) {
        return restoreMailboxWithId(context, id);
    }

    public static boolean isMailboxValid(Context context, long id) {
        // A negative id counts as valid without any query; otherwise the row must exist. For
        // example, id 12 with no row gives a count of 0 and so false.
        return id < 0 || count(context, ContentUris.withAppendedId(CONTENT_URI, id), null,
                null) > 0;
    }

    public static Mailbox restoreMailboxForServerId(Context context, long accountId,
            String serverId) {
        // Both the account and the server id must match, and both are passed as bound arguments
        // rather than pasted into the SQL.
        return restoreContent(context, Mailbox.class, CONTENT_URI, CONTENT_PROJECTION,
                "accountKey=? AND serverId=?", new String[] {Long.toString(accountId), serverId});
    }

    /** The id of the account's first folder of the type, or -1. */
    public static long findMailboxOfType(Context context, long accountId, int type) {
        return longValue(context, CONTENT_URI, ID_PROJECTION, "accountKey=? AND type=?",
                new String[] {Long.toString(accountId), Integer.toString(type)}, -1L);
    }

    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        // Makes two queries, the id lookup and then the full row, and gives null when the account
        // has no folder of that type.
        long id = findMailboxOfType(context, accountId, type);
        return id == -1L ? null : restoreMailboxWithId(context, id);
    }

    public static Mailbox findByType(Context context, long accountId, int type) {
        return restoreMailboxOfType(context, accountId, type);
    }

    /** The ids of the account's folders of the type. */
    public static Cursor queryMailboxIds(ContentResolver resolver, long accountId, int type) {
        // The caller owns the returned cursor and must close it; it holds one row per folder of
        // the type, which may be several.
        return resolver.query(CONTENT_URI, ID_PROJECTION, "accountKey=? AND type=?",
                new String[] {Long.toString(accountId), Integer.toString(type)}, null);
    }

    public static int getMailboxType(Context context, long id) {
        // Reads the type column of the single row; a missing row yields the default -1, cast to
        // int.
        return (int) longValue(context, ContentUris.withAppendedId(CONTENT_URI, id),
                new String[] {"type"}, null, null, -1L);
    }

    /** Null for a combined view's folder (a negative id), which has no row. */
    public static String getMailboxName(Context context, long id) {
        return id < 0 ? null : stringValue(context, CONTENT_URI, "displayName", id);
    }

    public static int getMessageCount(Context context, long id) {
        // Counts rows of the message table whose mailboxKey is the id, so an unknown id simply
        // gives 0.
        return count(context, EmailContent.Message.CONTENT_URI, "mailboxKey=?",
                new String[] {Long.toString(id)});
    }

    public static int getUnreadCount(Context context, long id) {
        return count(context, EmailContent.Message.CONTENT_URI, "mailboxKey=? AND flagRead=0",
                new String[] {Long.toString(id)});
    }

    public static int getUnreadCountByAccountAndMailboxType(Context context, long accountId,
            int type) {
        // The subquery gathers every folder of the account with that type, so unread mail is
        // summed over all of them. For example, two trash folders with 3 and 4 unread give 7.
        return count(context, EmailContent.Message.CONTENT_URI, "flagRead=0 AND mailboxKey IN"
                + " (SELECT _id FROM Mailbox WHERE accountKey=? AND type=?)",
                new String[] {Long.toString(accountId), Integer.toString(type)});
    }

    /**
     * Whether the list of the mailbox refreshes from the server: mail folders other than drafts,
     * outbox and search results.
     */
    public static boolean isFlaggedMailbox(Context context, long id) {
        int type = getMailboxType(context, id);
        // Type -1 from a missing row fails the first test, and 64 and up (calendar, contacts,
        // tasks) fail the second. Example: sent, type 5, gives true; outbox, type 4, gives false.
        return type >= 0 && type < 64 && type != 3 && type != 4 && type != 8;
    }

    /** A default folder is one the account comes with (inbox to junk), not a user folder. */
    public static boolean isDefaultMailbox(Context context, long id, Account account) {
        int type = getMailboxType(context, id);
        // User folders (1) and parent-only folders (2) fall between the two ranges and give false,
        // as does the -1 of a missing row.
        return type == 0 || (type >= 3 && type <= 7);
    }

    /** Options are shown for real folders only; user folders also when they have no children. */
    public static boolean canShowOptions(Account account, int type, boolean hasChildren) {
        // A null account hides options. Example: type 1 with children gives false, type 1 without
        // children gives true, and type 2 always gives false.
        return account != null && type < 64 && type != 2 && type != 8
                && !(type == 1 && hasChildren);
    }

    public static Mailbox createLocalMailbox(Context context, String name,
            String parentServerId, long accountId, long parentId) {
        Mailbox box = new Mailbox();
        box.displayName = name;
        // The name doubles as the server id, and the folder is a plain user mail folder that is
        // stored before being returned.
        box.serverId = name;
        box.parentServerId = parentServerId;
        box.parentKey = parentId;
        box.accountKey = accountId;
        box.type = 1;
        box.flagVisible = true;
        box.save(context);
        return box;
    }

    public static Bundle toSyncBundle(long mailboxId) {
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_MAILBOX_ID, mailboxId);
        return extras;
    }

    public static boolean isPushOnlyExtras(Bundle extras) {
        // An absent key reads as false.
        return extras.getBoolean(EXTRA_PUSH_ONLY, false);
    }

    public static void updateSyncStatus(Context context, long mailboxId, int status) {
        ContentValues values = new ContentValues();
        // Writes only the uiSyncStatus column of that row, leaving the other columns untouched.
        values.put("uiSyncStatus", status);
        update(context, CONTENT_URI, mailboxId, values);
    }

    public boolean canMarkRead() {
        // Drafts and outbox refuse read-state changes; canMarkUnread follows the same rule.
        return type != 3 && type != 4;
    }

    public boolean canMarkUnread() {
        return canMarkRead();
    }

    public boolean canMove() {
        // Also refuses the calendar, contacts and tasks types (64 and up); canMoveFrom follows the
        // same rule.
        return type != 3 && type != 4 && type < 64;
    }

    public boolean canMoveFrom() {
        return canMove();
    }

    public boolean canSchedule() {
        // Only the inbox and user mail folders qualify.
        return type == 0 || type == 1;
    }

    /** Mail folders sync; the calendar, contacts and tasks folders sync through their adapters. */
    public boolean isSyncable() {
        // Example: inbox 0 gives true, outbox 4 gives false, parent-only 2 gives false, contacts
        // 66 gives false.
        return type < 64 && type != 2 && type != 4 && type != 8;
    }

    /** A sync interval of -3 follows the account's setting. */
    public boolean isUsingAccountSettings() {
        return syncInterval == -3;
    }

    @Override
    public void restore(Cursor c) {
        // Set again so that a restored object targets the mailbox table whatever created it; each
        // index below matches its position in CONTENT_PROJECTION.
        mBaseUri = CONTENT_URI;
        id = c.getLong(0);
        displayName = c.getString(1);
        serverId = c.getString(2);
        parentServerId = c.getString(3);
        parentKey = c.getLong(4);
        accountKey = c.getLong(5);
        type = c.getInt(6);
        syncKey = c.getString(7);
        syncLookback = c.getInt(8);
        syncInterval = c.getInt(9);
        syncTime = c.getLong(10);
        // Boolean columns read true only when they hold 1; any other stored number gives false.
        flagVisible = c.getInt(11) == 1;
        flags = c.getInt(12);
        visibleLimit = c.getInt(13);
        uiSyncStatus = c.getInt(14);
        lastTouchedTime = c.getLong(15);
        notificationFlags = c.getInt(16);
        ringtoneUri = c.getString(17);
        localCollectionId = c.getString(18);
        sortTypeId = c.getInt(19);
        syncedFolder = c.getInt(20) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        // The id is left out because it is the row key, not a column to write; booleans go in as
        // Boolean values.
        ContentValues v = new ContentValues();
        v.put("displayName", displayName);
        v.put("serverId", serverId);
        v.put("parentServerId", parentServerId);
        v.put("parentKey", parentKey);
        v.put("accountKey", accountKey);
        v.put("type", type);
        v.put("syncKey", syncKey);
        v.put("syncLookback", syncLookback);
        v.put("syncInterval", syncInterval);
        v.put("syncTime", syncTime);
        v.put("flagVisible", flagVisible);
        v.put("flags", flags);
        v.put("visibleLimit", visibleLimit);
        v.put("uiSyncStatus", uiSyncStatus);
        v.put("lastTouchedTime", lastTouchedTime);
        v.put("notificationFlags", notificationFlags);
        v.put("ringtoneUri", ringtoneUri);
        v.put("localCollectionId", localCollectionId);
        // The field is written under the column name sortType, the name the projection reads.
        v.put("sortType", sortTypeId);
        v.put("syncedFolder", syncedFolder);
        return v;
    }
}
