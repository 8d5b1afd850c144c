/*
 * Sets the notificationStatus column to 1 on message rows through the ContentResolver, so that
 * those messages count as already notified. One message, a list of ids, a mailbox, or an account's
 * type-0 mailbox can be marked. The combined account id and mailbox id -2 are expanded by querying
 * all accounts or all type-0 mailboxes and recursing on each. Every update adds notificationStatus
 * != 1 to its selection, so rows that are already marked are not rewritten. The Async variants run
 * the matching synchronous method through EmailAsyncTask.runAsync; call the others off the main
 * thread.
 */
package com.velnenor.email.notification;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.AnyThread;
import android.support.annotation.WorkerThread;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Longs;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

public class NotificationStatusUpdater {

    private final Context context;
    private final ContentResolver resolver;

    public NotificationStatusUpdater(Context context) {
        // The application context is kept so a short-lived caller such as the service is not held.
        this.context = context.getApplicationContext();
        this.resolver = context.getContentResolver();
    }

    /**
     * Ids that are neither the combined view nor positive fall through both branches and do
     * nothing.
     */
    private void markAccountNotified(long accountId) {
        // this id stands for all accounts: mark each of them
        if (accountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
            // Only the id column is needed; each row's id is fed back into this method.
            Cursor c = resolver.query(Account.CONTENT_URI, EmailContent.ID_PROJECTION, null, null, null);
            if (c == null) {
                return;
            }
            for (Cursor accountCursor : Utilities.cursorIterable(c, true)) {
                markAccountNotified(accountCursor.getLong(0));
            }
        } else if (accountId > 0) {
            // Only the account's mailbox of type 0 is marked; if it does not exist, nothing is
            // updated.
            Mailbox inbox = Mailbox.restoreMailboxOfType(context, accountId, 0);
            if (inbox == null) {
                return;
            }
            markMailboxNotified(inbox.id);
        }
    }

    /**
     * Marks all messages in the account's inbox as existing in notifications. Runs
     * asynchronously.
     *
     * @param accountId the account to mark as notified.
     * @see #markMailboxNotifiedAsync(long), markMessagesNotified(long...), markMessageNotified(long)
     */
    public EmailAsyncTask<?, ?, ?> markAccountNotifiedAsync(final long accountId) {
        return EmailAsyncTask.runAsync(new Runnable() {
            @Override
            public void run() {
                markAccountNotified(accountId);
            }
        });
    }

    @WorkerThread
    void markMessagesNotified(long... messageKeys) {
        // The ids are inlined into an IN clause. For {3, 8} the selection is "_id IN (3, 8) AND
        // notificationStatus != 1".
        String query = "_id IN (" + Longs.join(", ", messageKeys)
                + ") AND notificationStatus != 1";
        ContentValues cv = new ContentValues(1);
        cv.put("notificationStatus", 1);
        resolver.update(EmailContent.Message.CONTENT_URI, cv, query, null);
    }

    /**
     * Marks all messages in the specified mailbox as existing in notifications. Runs
     * asynchronously.
     *
     * @param mailboxId the mailbox to mark as notified.
     * @see #markAccountNotifiedAsync(long), markMessagesNotified(long...), markMessageNotified(long)
     */
    public EmailAsyncTask<?, ?, ?> markMailboxNotifiedAsync(final long mailboxId) {
        return EmailAsyncTask.runAsync(new Runnable() {
            @Override
            public void run() {
                markMailboxNotified(mailboxId);
            }
        });
    }

    @VisibleForTesting
    public void markMailboxNotified(long mailboxId) {
        // this id stands for the inboxes of all accounts: mark each of them
        if (mailboxId == -2L) {
            String []columns = {"_id"};
            String []args = {String.valueOf(0)};
            Cursor c = resolver.query(Mailbox.CONTENT_URI, columns, "type =? ", args, null);
            if (c == null) return;
            for (Cursor mailboxIdCursor : Utilities.cursorIterable(c, true)) {
                markMailboxNotified(mailboxIdCursor.getLong(0));
            }
        } else {
            ContentValues cv = new ContentValues(1);
            cv.put("notificationStatus", 1);
            String [] args = {String.valueOf(mailboxId)};
            // Every message row in the mailbox that is not yet at status 1 is set to 1.
            resolver.update(EmailContent.Message.CONTENT_URI, cv,
                    "mailboxKey = ? AND notificationStatus != 1", args);
        }
    }

    @AnyThread
    public void markMessageNotifiedAsync(final long messageKey) {
        // Unlike the other async wrappers, this one discards the task, so callers cannot wait for
        // it or cancel it.
        EmailAsyncTask.runAsync(new Runnable() {
            @Override
            public void run() {
                markMessageNotified(messageKey);
            }
        });
    }

    @WorkerThread
    void markMessageNotified(long messageId) {
        // The update targets only this message's row URI; the selection further skips it if it is
        // already marked.
        Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
        final ContentValues cv = new ContentValues(1);
        cv.put("notificationStatus", 1);
        resolver.update(uri, cv, "notificationStatus != 1", null);
    }


}
