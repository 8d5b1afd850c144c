package com.velnenor.emailcommon.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.mail.log.Elog;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Locale;

/**
 * Names and places the files of downloaded attachments, and the URIs that serve them:
 * content://AUTHORITY/accountId/attachmentId/RAW, kept in files/attachments/accountId/attachmentId.
 */
public class AttachmentUtilities {
    static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /** Orders attachments by their content URI, so two with the same URI count as the same. */
    public static class AttachmentUriComparator implements Comparator<EmailContent.Attachment> {
        @Override
        public int compare(EmailContent.Attachment a, EmailContent.Attachment b) {
            String uriA = a.getContentUri();
            String uriB = b.getContentUri();
            if (uriA == null || uriB == null) {
                // Two not loaded yet (no content URI) are the same only as the same row
                return uriA == uriB ? Long.compare(a.id, b.id) : (uriA == null ? -1 : 1);
            }
            return uriA.compareTo(uriB);
        }
    }

    public static Uri getAttachmentUri(long accountId, long attachmentId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(EmailContent.Attachment.AUTHORITY)
                .appendPath(Long.toString(accountId))
                .appendPath(Long.toString(attachmentId))
                .appendPath("RAW")
                .build();
    }

    /** True if the host is the app's own attachment provider. */
    public static boolean isInternalHost(String host) {
        return EmailContent.Attachment.AUTHORITY.equals(host);
    }

    /** The directory that holds the attachment files of the account. */
    public static File getAttachmentDirectory(Context context, long accountId) {
        return new File(new File(context.getFilesDir(), "attachments"), Long.toString(accountId));
    }

    /** The file that holds the content of the attachment. */
    public static File getAttachmentFilename(Context context, long accountId, long attachmentId) {
        return new File(getAttachmentDirectory(context, accountId), Long.toString(attachmentId));
    }

    public static void deleteAttachmentFile(Context context, long accountId, long attachmentId) {
        File file = getAttachmentFilename(context, accountId, attachmentId);
        if (file.exists() && !file.delete()) {
            Elog.infoFormatted(AttachmentUtilities.class, "Could not delete attachment file %s",
                    file);
        }
    }

    /**
     * Asks the provider of an attachment URI for the content URI it stands for; returns the URI
     * itself when the provider names none.
     */
    public static Uri resolveAttachmentIdToContentUri(ContentResolver resolver, Uri attachmentUri) {
        try (Cursor c = resolver.query(attachmentUri, new String[] {"contentUri"}, null, null,
                null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return Uri.parse(c.getString(0));
            }
        } catch (RuntimeException e) {
            Elog.infoFormatted(AttachmentUtilities.class, "Cannot resolve %s: %s", attachmentUri,
                    e);
        }
        return attachmentUri;
    }

    /**
     * Copies the content the attachment points at into the attachment's own file, and points the
     * attachment, in memory and in the database, at that file's URI.
     */
    public static void copyAttachmentFile(Context context, EmailContent.Attachment attachment) {
        final File target = getAttachmentFilename(context, attachment.accountKey, attachment.id);
        final ContentResolver resolver = context.getContentResolver();
        target.getParentFile().mkdirs();
        try (InputStream in = resolver.openInputStream(Uri.parse(attachment.getContentUri()));
                OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("No content for " + attachment.getContentUri());
            }
            IOUtils.copy(in, out);
        } catch (IOException e) {
            Elog.infoFormatted(AttachmentUtilities.class, "Could not copy attachment %d: %s",
                    attachment.id, e);
            return;
        }
        final String uri = getAttachmentUri(attachment.accountKey, attachment.id).toString();
        attachment.setContentUri(uri);
        ContentValues cv = new ContentValues();
        cv.put("contentUri", uri);
        resolver.update(ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI,
                attachment.id), cv, null, null);
    }

    /** The extension of the file name, lower case and without the dot; "" if it has none. */
    public static String getFilenameExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1 || fileName.indexOf('/', dot) >= 0) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The usual file extension of the MIME type, or null if none is known. */
    public static String getExtensionFromMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }
        String lower = mimeType.toLowerCase(Locale.US);
        if ("message/rfc822".equals(lower)) {
            return "eml";
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(lower);
    }

    /** Same as {@link #inferMimeType}. */
    public static String getMimeType(String fileName, String mimeType) {
        return inferMimeType(fileName, mimeType);
    }

    /**
     * The MIME type to use for an attachment: the given one when it is specific, else the type of
     * the file name's extension, else the given one, else application/octet-stream. Never null.
     */
    public static String inferMimeType(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(mimeType) && !DEFAULT_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            return mimeType.toLowerCase(Locale.US);
        }
        String extension = getFilenameExtension(fileName);
        String fromExtension = null;
        if ("eml".equals(extension)) {
            fromExtension = "message/rfc822";
        } else if (!extension.isEmpty()) {
            fromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (fromExtension != null) {
            return fromExtension;
        }
        return TextUtils.isEmpty(mimeType) ? DEFAULT_MIME_TYPE : mimeType.toLowerCase(Locale.US);
    }
}
