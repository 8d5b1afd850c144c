/*
 * Serves attachment files by URI path and nothing else. openFile reads the first path segment as
 * the account id and the second as the attachment id, asks AttachmentUtilities for that file and
 * opens it. getType loads the attachment row by the second segment and infers a MIME type from its
 * file name and stored type. The query and change methods do nothing.
 */
package com.velnenor.email.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.AttachmentUtilities;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the downloaded attachment files, content://AUTHORITY/accountId/attachmentId/RAW, to the
 * app itself (forwarding, previews) and to the viewer an attachment is opened in.
 */
public class AttachmentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // A URI with fewer than two segments has no file. A non-numeric segment makes
        // Long.parseLong throw NumberFormatException instead.
        if (segments.size() < 2) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is ignored, so callers always get a read-only descriptor.
        return ParcelFileDescriptor.open(AttachmentUtilities.getAttachmentFilename(getContext(),
                Long.parseLong(segments.get(0)), Long.parseLong(segments.get(1))),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only the attachment id is used here. A row that is not found gives a null type.
        EmailContent.Attachment attachment = segments.size() < 2 ? null
                : EmailContent.Attachment.restoreAttachmentWithId(getContext(),
                        Long.parseLong(segments.get(1)));
        return attachment == null ? null
                : AttachmentUtilities.inferMimeType(attachment.fileName, attachment.mimeType);
    }

    /**
     * The provider has no rows to offer, so this returns null and the change methods below report
     * no work.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
