/*
 * Runs content-resolver queries against the account and mailbox tables and returns cursors whose
 * fixed projections the channel code reads by column name, plus one update that rewrites a
 * mailbox's notification flags. Callers own each returned cursor and must close it, and must
 * handle a null result, as ChannelHandler and ChannelManager do with try-with-resources and null
 * checks.
 */
package com.velnenor.email.notification.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * Encloses static queries related to channels
 */
class ChannelQueries {

    /**
     * These columns must stay in step with what createAccountChannel's callers read by
     * getColumnIndex; dropping one makes that lookup return -1.
     */
    private static final String[] accountProjection = {
            "_id", "emailAddress", "flags", "ringtoneUri"
    };

    /**
     * Must keep every column that createMailboxChannelFromCursor reads by name.
     */
    private static final String[] mailboxProjection = {
            "_id", "displayName", "type", "accountKey", "notificationFlags", "ringtoneUri"
    };

    static Cursor queryAccounts(Context context) {
        return context.getContentResolver().query(Account.CONTENT_URI, accountProjection,
                null, null, null);
    }

    static Cursor queryAccountById(Context context, long accountKey) {
        String[] selectionArgs = {
                String.valueOf(accountKey)
        };
        return context.getContentResolver().query(Account.CONTENT_URI, accountProjection,
                "_id" + " =?", selectionArgs, null);
    }

    private static Cursor queryMailboxes(
            Context context, String[] projection, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(Mailbox.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }

    static Cursor queryMailboxesWithNotifications(Context context) {
        // Keeps mailboxes with bit 1 set and bit 1073741824 clear; in SQLite '&' binds tighter
        // than '!=', so flags 3 is selected while 1073741825 is excluded.
        String selection =
                " (notificationFlags&1 != 0 AND (notificationFlags & 1073741824 == 0 ) ) ";

        return queryMailboxes(context, mailboxProjection, selection, null);
    }

    static Cursor queryMailboxById(Context context, long mailboxId) {
        String[] selectionArgs = {
                String.valueOf(mailboxId)
        };

        return queryMailboxes(context, mailboxProjection, "_id" + " =?", selectionArgs);
    }

    /**
     * Sets the mailbox notification flags to 1073741824, the value with which a mailbox follows
     * the settings of its account. Called when removing a mailbox channel.
     *
     * @param context for accessing content resolver
     * @param mailboxKey to disable notifications for
     */
    static void disableNotifications(Context context, long mailboxKey) {
        ContentValues values = new ContentValues();
        values.put("notificationFlags", 1073741824);
        // The whole value is replaced, so bit 1 is cleared too and queryMailboxesWithNotifications
        // stops returning this mailbox.
        context.getContentResolver().update(Mailbox.CONTENT_URI,
                values, "_id" + "=" + mailboxKey, null);
    }
}
