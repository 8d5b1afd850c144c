package com.velnenor.email.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * SOMC version of Android email attachment utilities
 */
public class SomcAttachmentUtils {
    private SomcAttachmentUtils() {
    }

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Returned when the context is null or the warning resource
     * is missing.
     */
    private static final int DEFAULT_ATTACHMENT_SIZE_LIMIT_WARNING = 5 * 1024 * 1024;

    private static final String[] DISPLAY_NAME_PROJECTION = new String[] {
        OpenableColumns.DISPLAY_NAME
    };

    private static final String[] SIZE_PROJECTION = new String[] {
        OpenableColumns.SIZE
    };

    /**
     * Returns the maximum attachment size (in bytes) allowed for a message. This limit is either
     * specific to a mail account or globally set by the mail server itself.
     *
     * @return attachment upload size limit in bytes
     */
    public static int getSingleAttachmentLimit(Context context) {
        // A null context or an unset preference means no limit (Integer.MAX_VALUE). Being an int,
        // the limit cannot exceed about 2 GiB.
        return (context != null) ? context.getSharedPreferences("com.velnenor.email_preferences",
                Context.MODE_PRIVATE).getInt("single_attachment_size", Integer.MAX_VALUE)
                : Integer.MAX_VALUE;
    }

    /**
     * Returns total maximum attachment size allowed for a message. This limit is either specific to
     * a mail account or globally set by the mail server itself.
     *
     * @return total attachment upload size limit in bytes
     */
    public static int getTotalAttachmentLimit(Context context) {
        return (context != null) ? context.getSharedPreferences("com.velnenor.email_preferences",
                Context.MODE_PRIVATE).getInt("total_attachment_size", Integer.MAX_VALUE)
                : Integer.MAX_VALUE;
    }

    /**
     * Saves attachment data to external storage for attachment identified by its id.
     *
     * @param context the context
     * @param accountId root email account id this attachment belongs to
     * @param attachmentId id of the attachment record
     * @return file in which the attachment is stored or null in case of error
     */
    public static File saveAttachmentToDownloads(Context context, long accountId,
            long attachmentId) {
        File file = null;
        EmailContent.Attachment attachment =
                EmailContent.Attachment.restoreAttachmentWithId(context, attachmentId);
        if (attachment != null) {
            // The stored attachment URI is resolved to a content URI before copying.
            Uri sourceUri = AttachmentUtilities.getAttachmentUri(accountId, attachment.id);
            // The copy goes into the public Downloads directory under the attachment's file name.
            file = saveContentUriToFile(context,
                    AttachmentUtilities.resolveAttachmentIdToContentUri(context.getContentResolver(),
                    sourceUri), Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), attachment.fileName);
        } else {
            Elog.printErrorFormatted(SomcAttachmentUtils.class,
                    "saveAttachmentToDownloads: Attachment with id %d is null", attachmentId);
        }
        return file;
    }

    /**
     * Utility to save attachment data from content uri to specified file.
     *
     * @param context the context
     * @param from source uri
     * @param dir target directory
     * @param name target file name
     * @return target file, or null if it could not be prepared
     */
    private static File saveContentUriToFile(Context context, Uri from, File dir, String name) {
        File file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            file = prepareDestinationFile(dir, name);
            in = context.getContentResolver().openInputStream(from);
            out = new FileOutputStream(file);
            // Streams the whole content; flushed before the streams are closed in finally.
            IOUtils.copy(in, out);
            out.flush();
        } catch (IOException e) {
            Elog.errorWithThrowable(SomcAttachmentUtils.class, "saveContentUriToFile failed", e);
            if (file != null) {
                file.delete();
                file = null;
            }
        } finally {
            // closeQuietly accepts null, so this also covers a failure before either stream was
            // opened.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return file;
    }

    private static File prepareDestinationFile(File dir, String name) throws IOException {

        if (dir == null)
            return null;

        // mkdirs returns false when the directory already exists; isDirectory tells that case from
        // a real failure.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create directory: " + dir);
        }
        // Used when the given name is null or empty.
        String filename = "Untitled";
        if (!TextUtils.isEmpty(name)) {
            // Keeps only the text after the last '/', e.g. "a/b/photo.jpg" becomes "photo.jpg". A
            // name without '/' is kept whole, since -1 + 1 = 0.
            filename = name.substring(name.lastIndexOf('/') + 1);
            String parsed = Uri.parse(filename).toString();
            if (!TextUtils.isEmpty(parsed)) {
                filename = parsed;
            }
        }
        // The final name is picked by Utility.createUniqueFile within dir.
        return Utility.createUniqueFile(dir, filename);
    }

    /**
     * Returns suggested display name for a file specified by its Uri. Retrieves this information
     * from the associated provider via DISPLAY_NAME system property.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String fileName = Utility.getFirstRowString(context, uri, DISPLAY_NAME_PROJECTION, null,
                null, null, 0);
        if (fileName == null) {
            // Fall back to the last path segment of the uri
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }

    /**
     * Returns size of a file specified with its Uri. Retrieves this information from the associated
     * provider via SIZE system property.
     */
    public static long getFileSizeFromProvider(Context context, Uri uri) {
        // -1 when the provider gives no size row.
        return Utility.getFirstRowLong(context, uri, SIZE_PROJECTION, null, null,
                null, 0, -1L);
    }

    /**
     * Gets the size limit warning for attachment uploading.
     *
     * @return warning size.
     */
    public static int getUploadSizeLimitWarning(Context context) {
        if (context != null) {
            try {
                return context.getResources().getInteger(
                        R.integer.attachment_upload_size_limit_warning);
            } catch (Resources.NotFoundException e) {
                // don't expect this to happen
                Elog.error(SomcAttachmentUtils.class,
                        "attachment upload size limit warning resource not found");
            }
        }
        return DEFAULT_ATTACHMENT_SIZE_LIMIT_WARNING;
    }

    public static long getFileSizeFromUri(Context context, Uri uri) throws FileNotFoundException {
        // The descriptor length comes first; a negative (unknown) length falls back to the
        // provider's SIZE column. Security and SQLite errors are logged and leave the size
        // unknown. Any size still negative becomes FileNotFoundException, so callers never see a
        // negative value.
        long size = -1;

        try {
            size = getFileSizeFromDescriptor(context, uri);
            if (size < 0) {
                size = getFileSizeFromProvider(context, uri);
            }
        } catch (SecurityException | SQLiteException e) {
            Elog.errorWithThrowable(SomcAttachmentUtils.class,
                    "getFileSizeFromUri: " + uri, e);
        }

        if (size < 0) {
            throw new FileNotFoundException(uri.toString());
        }
        return size;
    }

    /**
     * Get the size limit warning for attachment downloading.
     *
     * @return warning size.
     */
    public static int getDownloadSizeLimitWarning(Context context) {
        if (context != null) {
            try {
                return context.getResources().getInteger(
                        R.integer.attachment_download_size_limit_warning);
            } catch (Resources.NotFoundException e) {
                // don't expect this to happen
                Elog.error(SomcAttachmentUtils.class,
                        "attachment download size limit warning resource not found");
            }
        }
        return DEFAULT_ATTACHMENT_SIZE_LIMIT_WARNING;
    }

    private static long getFileSizeFromDescriptor(Context context,
            Uri contentUri) throws FileNotFoundException {
        long size = -1;
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            assetFileDescriptor = contentResolver.openAssetFileDescriptor(contentUri, "r");
            if (assetFileDescriptor != null) {
                // getLength returns AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the length is
                // unknown.
                size = assetFileDescriptor.getLength();
            }
        } finally {
            if (assetFileDescriptor != null) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {
                    Elog.printError(SomcAttachmentUtils.class,
                            "Could not close attachment file descriptor");
                }
            }
        }
        return size;
    }

    /**
     * Filled lazily and only touched inside the synchronized getSupportedTypes.
     */
    private static Map<String, String> supportedTypesCache;

    /**
     * Get the list of supported MIME types and extensions from res/values/arrays.xml
     *
     * @return a list of supported MIME types and file extensions
     */
    public static synchronized Map<String, String> getSupportedTypes(Context context) {
        // Rebuilt when empty as well as when null, so an empty resource array is re-read on every
        // call.
        if (supportedTypesCache == null || supportedTypesCache.isEmpty()) {
            String[] supportedTypes = context.getResources().getStringArray(
                    R.array.default_attachment_supported_list);

            supportedTypesCache = new LinkedHashMap<String, String>();
            for (String supportedType : supportedTypes) {
                // Each entry is "mime,extension", e.g. "image/jpeg,jpg". Fields after the second
                // are ignored. A repeated MIME type keeps its first position but takes the later
                // extension.
                String[] typeAndExt = supportedType.split(",");
                if (typeAndExt.length == 1) {
                    // An entry without a comma maps to an empty extension.
                    supportedTypesCache.put(typeAndExt[0], "");
                } else {
                    supportedTypesCache.put(typeAndExt[0], typeAndExt[1]);
                }
            }
        }
        // Callers get the cached map itself, shared by all callers.
        return supportedTypesCache;
    }
}
