package com.velnenor.emailcommon.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

/**
 * ThreadQuery has static methods which are used to query mail based on threads. Each thread
 * has thread details and recently received message details.
 */
public class ThreadQuery {
    // Uri to fetch the Threads
    public static final Uri threadUri = Uri.parse(EmailContent.BASE_URI + "/thread");

    /**
     * Returns the query selection and additional query arguments.
     *
     * @param context the context of the receiver.
     * @param mailboxId The mailbox ID.
     * @return Returning pair value of query selection.
     */
    public static Pair<String, String[]> getThreadSelection(Context context, long mailboxId) {
        // Mailbox id -2 is not a single mailbox. It selects across all mailboxes of type 0 and
        // needs no arguments, so the args are null.
        if (mailboxId == -2L) {
            return new Pair<String, String[]>(
                    "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (1,2,6,5)"
                            + " AND (scheduleStatus!=1) AND (flags&4194304 = 0)", null);
        }

        // Negative ids other than -2 have no thread selection.
        if (mailboxId < 0) {
            throw new UnsupportedOperationException();
        }
        // This looks up the mailbox type with a query before any selection is built.
        if (Mailbox.getMailboxType(context, mailboxId) == 4) {
            throw new UnsupportedOperationException("Outbox does not have threads");
        }

        // Both branches exclude rows with scheduleStatus 1 and rows with that flag bit set.
        String[] args = new String[] {String.valueOf(mailboxId)};
        return new Pair<String, String[]>(
                "mailboxKey= ? AND (scheduleStatus!=1) AND (flags&4194304 = 0)", args);
    }

    /**
     * Returns the query projection.
     *
     * @param projection The original projection without adjustments.
     * @return Returning the query projection.
     */
    private static String buildProjection(final String[] projection) {
        if (projection == null || projection.length == 0) {
            throw new UnsupportedOperationException("You need to specify a projection.");
        }
        // For example, {"a", "b"} gives "a,b". The non-empty check above ensures there is always a
        // trailing comma to drop.
        final StringBuilder sb = new StringBuilder(1024);
        for (final String k : projection) {
            sb.append(k);
            sb.append(',');
        }
        // drop the trailing comma
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * To get the query related to the mails for messages based on mailboxes.
     *
     * @param projection The list of columns to put into the cursor. Must not be
     *            {@code null} or empty.
     * @param selection A selection criteria to apply when filtering rows.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY
     *            clause (excluding the ORDER BY itself).
     * @return the SQL query string
     */
    public static String buildQuery(String[] projection, String selection, String sortOrder) {
        // %1$s is the column list, %2$s the selection and %3$s the extra sort keys. Selection and
        // sortOrder are inserted verbatim, and sortOrder must not be empty or the ORDER BY ends in
        // a comma. Sorting by threadThreadId second keeps each thread's messages together.
        String sql = " SELECT %1$s FROM Thread CROSS JOIN Message ON threadId=threadThreadId"
                + " AND mailboxKey=threadMailboxKey WHERE %2$s  AND flagLoaded IN (1,2,6,5)"
                + " ORDER BY threadTimeStamp DESC, threadThreadId, %3$s";
        return String.format(sql, buildProjection(projection), selection, sortOrder);
    }
}
