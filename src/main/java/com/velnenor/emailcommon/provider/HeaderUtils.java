/*
 * Stores chosen header name/value pairs of a message in the header table and reads them back into
 * a MimeHeader. A save runs one batch: a delete of every row for the message, then one insert per
 * value of each chosen name. A save therefore replaces earlier rows and does not add to them.
 * Loading collects every stored row for the message whatever its name, and saveHeadersIfMissing
 * uses that to skip the save when any row exists.
 */
package com.velnenor.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.emailcommon.internet.MimeHeader;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeaderUtils {
    /**
     * Default names used by saveHeaders and buildInsertOperations.
     */
    public static final String[] REFERENCE_HEADER_NAMES = new String[] {
        HeaderNames.IN_REPLY_TO,
        HeaderNames.REFERENCES,
    };

    /**
     * Returns whatever was gathered before a null cursor or any exception, possibly an empty
     * MimeHeader, so callers cannot tell a failure from a message with no rows.
     */
    public static MimeHeader loadHeaders(Context context, long messageId) {
        String selection =
                HeaderColumns.MESSAGE_KEY + "= ?";
        MimeHeader header = new MimeHeader();
        ContentResolver cr = context.getContentResolver();
        Cursor headers = null;
        String[] selectionArgs = {String.valueOf(messageId)};

        try {
            // A null projection returns all columns, so reading positions 2 and 3 depends on the
            // table keeping the order that Header.restore assumes.
            headers = cr.query(Header.CONTENT_URI, null, selection,
                    selectionArgs, null);

            if (headers != null) {
                while (headers.moveToNext()) {
                    // Columns 2 and 3 hold the header name and value.
                    String key = headers.getString(2);
                    String value = headers.getString(3);
                    header.addHeader(key, value);
                }
            }
        } catch (Exception e) {
            // Quietly ignore.
        } finally {
            // Runs in finally, so the cursor is closed even when an exception was swallowed.
            if (headers != null) {
                headers.close();
            }
        }
        return header;
    }

    /**
     * The selection matches every row of the message, whatever the header name, including names
     * outside the set later inserted.
     */
    public static ContentProviderOperation buildDeleteOperation(long messageId) {
        ContentProviderOperation.Builder b = ContentProviderOperation
                .newDelete(Header.CONTENT_URI);
        b.withSelection(HeaderColumns.MESSAGE_KEY + "= ?", new String[] {
                String.valueOf(messageId)
        });
        return b.build();
    }


    public static ArrayList<ContentProviderOperation> buildInsertOperations(long messageId,
            boolean isSave, MimeHeader header) {
        return buildInsertOperationsForNames(messageId, isSave, header,
                Arrays.asList(REFERENCE_HEADER_NAMES));
    }

    public static ArrayList<ContentProviderOperation> buildInsertOperationsForNames(
            long messageId, boolean isSave, MimeHeader header, List<String> headerNames) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (String name : headerNames) {
            String[] values = null;
            // A failed lookup skips only this name, and the loop goes on with the rest.
            try {
                values = header.getHeader(name);
            } catch (MessagingException e) {
                // Ignore exception.
                continue;
            }
            // Skip headers without a value.
            if (values == null) {
                continue;
            }
            // Each value becomes its own row, so two References values yield two inserts.
            for (String value : values) {
                ContentProviderOperation.Builder b = ContentProviderOperation
                        .newInsert(Header.CONTENT_URI);
                // With isSave, messageId is read as the index of an earlier operation in the same
                // batch, and the message key comes from that operation's result. The long is cast
                // to int, so pass a batch index, not a row id. For example, messageId 0 takes the
                // key from operation 0.
                if (isSave) {
                    b.withValueBackReference(HeaderColumns.MESSAGE_KEY, (int) messageId);
                } else {
                    b.withValue(HeaderColumns.MESSAGE_KEY, messageId);
                }
                b.withValue(HeaderColumns.NAME, name);
                b.withValue(HeaderColumns.VALUE, value);
                ops.add(b.build());
            }
        }
        return ops;
    }

    /**
     * Save references headers to the Header provider.
     */
    public static void saveHeaders(Context context, long messageId, MimeHeader mimeHeader) {
        saveHeadersNamedArray(context, messageId, mimeHeader, REFERENCE_HEADER_NAMES);
    }

    public static void saveHeadersNamed(
            Context context, long messageId, MimeHeader mimeHeader, List<String> headerNames) {
        // The delete goes first in the same batch, so old rows for the message are gone before the
        // new ones are inserted. The inserts use isSave false, so messageId must be a real message
        // row id here.
        ContentProviderOperation deleteOp = buildDeleteOperation(messageId);
        ArrayList<ContentProviderOperation> insertOps =
                buildInsertOperationsForNames(messageId, false, mimeHeader, headerNames);
        ArrayList<ContentProviderOperation> allOps = new ArrayList<ContentProviderOperation>();
        allOps.add(deleteOp);
        allOps.addAll(insertOps);
        try {
            // A failure is only logged, and the caller gets no signal that nothing was saved.
            context.getContentResolver().applyBatch(Header.AUTHORITY, allOps);
        } catch (Exception e) {
            Elog.error(HeaderUtils.class, "Failed to save headers:" + e);
        }
    }

    public static void saveHeadersNamedArray(
            Context context, long messageId, MimeHeader mimeHeader, String[] referenceHeaders) {
        saveHeadersNamed(context, messageId, mimeHeader, Arrays.asList(referenceHeaders));
    }

    /**
     * Save references headers to the Header provider, only if the headers have not already been
     * saved.
     */
    public static void saveHeadersIfMissing(Context context, long messageId, MimeHeader mimeHeader) {
        // Any stored row, even one under another name, blocks the save. A load that failed looks
        // empty, so it leads to a save.
        MimeHeader headers = HeaderUtils.loadHeaders(context, messageId);
        if (!headers.hasHeaders()) {
            HeaderUtils.saveHeaders(context, messageId, mimeHeader);
        }
    }
}
