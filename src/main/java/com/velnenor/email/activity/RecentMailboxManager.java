package com.velnenor.email.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.email.Clock;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;

/**
 * Keeps track of the recent mailboxes that the user has looked at,
 * and provides access to these mailboxes.
 */
public class RecentMailboxManager {

    /**
     * Lazily created single instance. It is package visible so tests can replace it.
     */
    @VisibleForTesting
    static RecentMailboxManager instance;

    /**
     * Time source that tests can replace.
     */
    @VisibleForTesting
    static Clock clock = Clock.INSTANCE;

    /**
     * -1 means nothing selected yet. It is held in memory only, so a new instance writes again on
     * its first selection.
     */
    private long lastMailboxId = -1L;

    private RecentMailboxManager() {
        // Nothing to do for now.
    }

    /**
     * Returns the one instance of this class.
     */
    public static synchronized RecentMailboxManager getInstance() {
        if (instance == null) {
            instance = new RecentMailboxManager();
        }
        return instance;
    }

    private EmailAsyncTask<Void, Void, Void> touchMailboxAsync(
            @NonNull Context context, long mailboxId, long touchTime) {
        return EmailAsyncTask.runAsync(
                () -> touchMailboxNow(context, mailboxId, touchTime));
    }

    private void writeLastTouchedTime(
            @NonNull Context context, long newestMailboxId, long touchTime) {
        // Negative ids are ignored, so -1 never reaches the provider.
        if (newestMailboxId <= -1L) {
            return;
        }

        ContentValues cv = new ContentValues(1);
        cv.put("lastTouchedTime", touchTime);
        context.getContentResolver().update(
                ContentUris.withAppendedId(Mailbox.CONTENT_URI, newestMailboxId), cv, null, null);
    }

    private void touchMailboxNow(Context context, long mailboxId, long touchTime) {
        writeLastTouchedTime(context, mailboxId, touchTime);
    }

    /**
     * Marks a mailbox as the last/newest mailbox.
     */
    public EmailAsyncTask<Void, Void, Void> onMailboxSelected(
            @NonNull Context context, long mailboxId) {
        // Repeating the same mailbox returns null, so callers must handle null. Selecting A, A, B
        // writes twice: once for A and once for B.
        if (lastMailboxId != mailboxId) {
            lastMailboxId = mailboxId;
            return touchMailboxAsync(context, mailboxId, clock.currentTimeMillis());
        }
        return null;
    }

    /**
     * Returns a list of IDs for the recent mailboxes for the specified account.
     * The method returns the user-touched mailboxes sorted by touched-order
     * ("where the mailboxes that the user has looked at most recently comes first").
     */
    public ArrayList<Long> getRecentMailboxIds(@NonNull Context context, long accountId) {
        // Mailboxes with lastTouchedTime 0 are left out; the newest touch comes first. A null
        // cursor yields an empty list.
        final ArrayList<Long> mailboxes = new ArrayList<Long>();

        // Load touched mailboxes from the database.
        try (final Cursor cursor = context.getContentResolver().query(
                Mailbox.CONTENT_URI,
                EmailContent.ID_PROJECTION,
                "accountKey=? AND type=1 AND lastTouchedTime>0",
                new String[] { Long.toString(accountId) },
                "lastTouchedTime DESC")) {
            // Return the mailbox ids as a list.
            while (cursor != null && cursor.moveToNext()) {
                mailboxes.add(Long.valueOf(cursor.getLong(0)));
            }
        }
        return mailboxes;
    }
}
