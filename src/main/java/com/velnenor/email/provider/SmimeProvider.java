/*
 * Serves S/MIME message files through a content provider whose URIs carry the message id as the
 * first path segment. query looks up that message in the email provider, accepting it only when
 * its security value is above zero, and returns one row with its id, data URI, account id and
 * security. openFile and delete query this same provider through the resolver to get the account
 * id, with zero meaning no such message. Writes go to the account's message directory, "ENCODE"
 * reads build a temporary encoded copy, and other reads open the stored file read-only.
 */
package com.velnenor.email.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.velnenor.email.security.SmimeOutput;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SmimeProvider extends ContentProvider {

    /**
     * Column order matters: query reads index 0 as the message id, 1 as the account key and 2 as
     * the security value.
     */
    private static final String[] messageProjection = new String[] {
        "_id",
        "accountKey",
        "security"
    };

    @Override
    public boolean onCreate() {
        // Clears leftovers from earlier runs: any cache file ending in ".tmp" or starting with
        // "smime_", which includes the temporary files made by writeSmimeTempFile. Returns false
        // when the context, cache directory or its listing is unavailable.
        Context context = getContext();
        if (context == null) {
            return false;
        }

        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return false;
        }

        File[] files = cacheDir.listFiles();
        if (files == null) {
            return false;
        }

        for (File file : files) {
            String filename = file.getName();
            if (filename.endsWith(".tmp") || filename.startsWith("smime_")) {
                file.delete();
            }
        }

        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public void shutdown() {
    }

    /**
     * The URI is routed to this provider's own query, so column 2 of the cursor is _account_id
     * rather than security; the result is that account id, or 0 when no cursor or no row comes
     * back.
     */
    private long queryMessageSecurity(Uri uri) {
        Context context = getContext();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return 0L;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(2);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0L;
    }

    private ParcelFileDescriptor openAccountFile(long accountId, String filename)
            throws FileNotFoundException {
        // Zero is what queryMessageSecurity returns when the message has no S/MIME row, so no file
        // is opened for it.
        if (accountId == 0) {
            throw new FileNotFoundException();
        }

        File dir = SmimeUtility.getMessageDirectory(getContext(), accountId);
        // A failed mkdirs is only logged, and the open below still proceeds.
        if (!dir.exists() && !dir.mkdirs()) {
            String name =  dir.getName();
            Elog.printError(SmimeProvider.class, "Not able to create directory for " + name);
        }

        File file = resolveInDirectory(dir, filename);
        // The file is created if missing and truncated if present, so each write replaces the
        // stored S/MIME content.
        int mode = ParcelFileDescriptor.MODE_CREATE  | ParcelFileDescriptor.MODE_TRUNCATE |
                ParcelFileDescriptor.MODE_READ_WRITE;
        return ParcelFileDescriptor.open(file, mode);
    }

    /**
     * Joins filename to dir and requires the canonical result to lie under dir's canonical path
     * plus a separator; for example "../7/x" resolves outside dir and throws
     * FileNotFoundException, as does any IOException while canonicalizing.
     */
    private static File resolveInDirectory(File dir, String filename)
            throws FileNotFoundException {
        File file = new File(dir, filename);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new FileNotFoundException();
            }
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
        return file;
    }

    private ParcelFileDescriptor writeSmimeTempFile(String messageId) throws FileNotFoundException {
        Context context = getContext();
        // A non-numeric id throws NumberFormatException here rather than FileNotFoundException.
        long id = Long.parseLong(messageId);
        EmailContent.Message message = EmailContent.Message.restoreWithId(context, id);
        if (message == null) {
            throw new FileNotFoundException("No message with id " + messageId);
        }

        File tempFile = null;
        try {
            // The "smime_" prefix lets onCreate delete this file on the next start.
            tempFile = File.createTempFile("smime_", "tmp", context.getCacheDir());
            // The stream is closed before the read-only descriptor is opened, so the reader sees
            // the complete encoded message.
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                SmimeOutput.writeMessage(context, message, out);
            }
        } catch (IOException | MessagingException e) {
            Elog.errorWithThrowable(SmimeProvider.class, "Failed to write SmimeOutput", e);
            throw new FileNotFoundException();
        }

        return ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Clearing the identity lets the resolver queries below run as this process rather than as
        // the caller; the finally block restores it on every exit.
        final long identity = Binder.clearCallingIdentity();
        try {
            List<String> paths = uri.getPathSegments();
            String messageId = paths.get(0);
            // Write mode saves the S/MIME file of the message
            if ("w".equals(mode)) {
                long accountId = queryMessageSecurity(uri);
                return openAccountFile(accountId, messageId);
            } else {
                // Non-write modes need a second path segment; without one, get(1) throws
                // IndexOutOfBoundsException.
                String subdir = paths.get(1);
                if ("ENCODE".equals(subdir)) {
                    return writeSmimeTempFile(messageId);
                } else {
                    long accountId = queryMessageSecurity(uri);
                    // Stored files are read from a directory beside the databases named from the
                    // account id; for example account 3 gives "3.db_smime".
                    File dir = getContext().getDatabasePath(accountId + ".db_smime");
                    return ParcelFileDescriptor.open(resolveInDirectory(dir, messageId), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final long identity = Binder.clearCallingIdentity();
        try {
            List<String> paths = uri.getPathSegments();
            String messageId = paths.get(0);

            long accountId = queryMessageSecurity(uri);
            // Returning 0 reports that nothing was deleted; otherwise the count is 1 once
            // deleteMessageFile returns.
            if (accountId == 0) {
                // No S/MIME message found for the uri
                return 0;
            }
            SmimeUtility.deleteMessageFile(getContext(), accountId, Long.parseLong(messageId));
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final long identity = Binder.clearCallingIdentity();
        try {
            List<String> paths = uri.getPathSegments();
            String messageIdString = paths.get(0);
            Uri messageUri = ContentUris.withAppendedId(
                    EmailContent.Message.CONTENT_URI, Long.parseLong(messageIdString));
            // The caller's projection, selection and sort order are not applied; only the message
            // with the given id and security above zero can match.
            Cursor cursor = getContext().getContentResolver().query(messageUri, messageProjection,
                    "security" + ">0", null, null);
            try {
                if (cursor.moveToFirst()) {
                    long messageId = cursor.getLong(0);
                    long accountId = cursor.getLong(1);
                    int security = cursor.getInt(2);
                    String[] attachmentProjection = {"_id", "_data", "_account_id", "_security"};
                    MatrixCursor matrixCursor = new MatrixCursor(attachmentProjection);
                    Object[] attachmentProjectionValues = new Object[attachmentProjection.length];
                    int column = 0;
                    // Values are filled in the same order as attachmentProjection, so column stays
                    // aligned with the MatrixCursor columns.
                    for (String proj : attachmentProjection) {
                        if ("_id".equals(proj)) {
                            attachmentProjectionValues[column++] = messageId;
                        } else if ("_data".equals(proj)) {
                            attachmentProjectionValues[column++] = SmimeUtility.getMessageUri(messageId);
                        } else if ("_account_id".equals(proj)) {
                            attachmentProjectionValues[column++] = accountId;
                        } else if ("_security".equals(proj)) {
                            attachmentProjectionValues[column++] = security;
                        }
                    }
                    matrixCursor.addRow(attachmentProjectionValues);
                    return matrixCursor;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        // Reached when no matching message exists; queryMessageSecurity turns the resulting null
        // cursor into account id 0.
        return null;
    }

    public static class Columns {
    }

}
