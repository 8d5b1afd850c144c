package com.velnenor.emailcommon.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.velnenor.emailcommon.internet.MimeUtility;
import com.velnenor.emailcommon.mail.Message;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.mail.Part;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utility functions for smime.
 */
public class SmimeUtility {
    /**
     * The uri of the smime provider to use for storing cached smime messages
     */
    public static final Uri smimeProviderUri = Uri.parse("content://com.velnenor.email.smimeprovider");

    /**
     * Creates an URI for the message in the S/MIME content provider.
     *
     * @param messageId The ID of the message for which to create an URI
     * @return The URI pointing to the S/MIME message cache
     */
    public static Uri getMessageUri(final long messageId) {
        // For example, message id 42 gives smimeProviderUri with the path segment "42" appended.
        Uri.Builder builder = smimeProviderUri.buildUpon();
        builder.appendPath(Long.toString(messageId));
        return builder.build();
    }

    /**
     * Delete all S/MIME related files associated with account.
     *
     * @param context Context.
     * @param accountId Account id.
     */
    public static void deleteMessageDirectory(Context context, long accountId) {
        // listFiles returns null when the folder is missing or is not a directory, and then
        // nothing is deleted. Only direct entries are removed; a subdirectory that is not empty
        // fails and is logged.
        File folder = getMessageDirectory(context, accountId);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.delete()) {
                Elog.error(SmimeUtility.class, "Failed to delete S/MIME file " + file.getName());
            }
        }

        // This fails, and is logged, whenever any entry above could not be removed.
        if (!folder.delete()) {
            Elog.error(SmimeUtility.class, "Failed to delete S/MIME directory " + folder.getName());
        }
    }

    /**
     * Delete S/MIME related file associated with message from account.
     *
     * @param context Context.
     * @param accountId Account id.
     * @param messageId Message id.
     */
    public static void deleteMessageFile(Context context, long accountId, long messageId) {
        File file = getMessageFile(context, accountId, messageId);
        // The result is ignored; a missing file is simply left missing.
        file.delete();
    }

    /**
     * Writes a smime encoded version of this message to an {@link OutputStream}
     *
     * @param out the output stream to write the encoding to
     * @throws MessagingException thrown if any failure occurs
     */
    public static void writeMessageTo(Context context, long cachedMessageId, OutputStream out)
            throws MessagingException {
        // out is buffered and flushed but not closed, so the caller still owns it. Only the input
        // stream is closed here. The data comes from the ENCODE URI, not from getMessageUri.
        InputStream in = null;
        out = new BufferedOutputStream(out, 1024);
        try {
            Uri uri = SmimeUtility.getEncodedUri(cachedMessageId);
            ContentResolver resolver = context.getContentResolver();
            in = new BufferedInputStream(resolver.openInputStream(uri), 1024);
            IOUtils.copy(in, out);
            out.flush();
        } catch (IOException e) {
            Elog.errorWithThrowable(SmimeUtility.class, "Failed to write SMIME message", e);
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR, e.getMessage(),
                    e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Checks if S/MIME is available and enabled in the build.
     *
     * @param context Context
     * @return True if it is, false otherwise
     */
    public static boolean isSmimeEnabled(Context context) {
        // Both conditions must hold: isSmimeAvailable, and a bool resource named "enable_smime" in
        // the app package. If the resource is missing, getIdentifier returns 0 and getBoolean
        // throws NotFoundException, which is caught, so the result is false.
        if (Utility.isSmimeAvailable(context)) {
            try {
                Resources resources = context.getResources();
                return resources.getBoolean(resources.getIdentifier("enable_smime", "bool",
                        context.getApplicationContext()
                                .getPackageName()));
            } catch (Resources.NotFoundException e) {
                Elog.errorWithThrowable(SmimeUtility.class, "isSmimeEnabled failed", e);
            }
        }
        return false;
    }

    /**
     * Determines if the message is S/MIME signed or encoded.
     *
     * @param message The message to check.
     * @return True if it is S/MIME signed or encoded.
     */
    public static boolean isSmimeMessage(Message message) {
        // True for multipart/signed, pkcs7-signature, signed-data or enveloped-data. Only the part
        // passed in is checked, not its children.
        return isSigned(message) || isEncrypted(message);
    }

    /**
     * Returns whether {@link Part} is signed, with a detached signature or as opaque signed data.
     *
     * @param part the part to check
     * @return true if {@link Part} is signed, otherwise false
     */
    public static boolean isSigned(Part part) {
        return isDetachedSignature(part) || isOpaqueSigned(part);
    }

    /**
     * Returns whether {@link Part} is multipart/signed or application/pkcs7-signature.
     *
     * @param part the part to check
     * @return true if {@link Part} is multipart/signed or
     * application/pkcs7-signature, otherwise false
     */
    public static boolean isDetachedSignature(Part part) {
        boolean result = false;

        try {
            // Both the plain and the "x-" prefixed types are accepted. If the type cannot be read,
            // the result is false.
            result = part.hasMimeType("multipart/signed")
                    || part.hasMimeType("application/pkcs7-signature")
                    || part.hasMimeType("application/x-pkcs7-signature");
        } catch (MessagingException e) {
            // if the mime type cannot be determined from the message we will
            // return a negative response
        }
        return result;
    }

    /**
     * Returns whether {@link Part} is signed-data only.
     *
     * @param part the part to check
     * @return true if {@link Part} is signed-data only, otherwise false
     */
    public static boolean isOpaqueSigned(Part part) {
        boolean result = false;

        try {
            // The part needs a pkcs7-mime type and an smime-type parameter exactly equal to
            // "signed-data". If the parameter is absent, the result is false.
            result = (part.hasMimeType("application/pkcs7-mime")
                    || part.hasMimeType("application/x-pkcs7-mime"))
                    && "signed-data".equals(MimeUtility.getHeaderParameter(part.getHeaders(),
                            "smime-type"));

        } catch (MessagingException e) {
            // if the mime type cannot be determined from the message we will
            // return a negative response
        }
        return result;
    }

    /**
     * Returns whether {@link Part} is encrypted only.
     *
     * @param part the part to check
     * @return true if {@link Part} is encrypted only, otherwise false
     */
    public static boolean isEncrypted(Part part) {
        boolean result = false;

        try {
            // This uses the same types as isOpaqueSigned but requires "enveloped-data", so a
            // part never passes both checks.
            result = (part.hasMimeType("application/pkcs7-mime")
                        || part.hasMimeType("application/x-pkcs7-mime"))
                        && "enveloped-data".equals(MimeUtility.getHeaderParameter(part
                                .getHeaders(), "smime-type"));
        } catch (MessagingException e) {
            // if the mime type cannot be determined from the message we will
            // return a negative response
        }
        return result;
    }

    /**
     * Creates an URI for the encoded message in the S/MIME content provider.
     *
     * @param id The ID for the message for which to create an URI
     * @return The URI pointing to the encoded S/MIME message
     */
    public static Uri getEncodedUri(long id) {
        // For example, id 42 gives the paths "42/ENCODE", which is separate from the getMessageUri
        // entry "42".
        Uri.Builder builder = smimeProviderUri.buildUpon();
        builder.appendPath(Long.toString(id));
        builder.appendPath("ENCODE");
        return builder.build();
    }

    /**
     * Returns the S/MIME directory of the account.
     *
     * @param context Context.
     * @param accountId The account id.
     * @return The S/MIME directory of the account.
     */
    public static File getMessageDirectory(Context context, long accountId) {
        // This lives in the database directory. For example, account 3 gives "3.db_smime".
        return context.getDatabasePath(accountId + ".db_smime");
    }

    /**
     * Returns the path to the message specified by ID and account.
     *
     * @param context Context.
     * @param accountId The account id.
     * @param messageId The id for the message to get the path for.
     * @return The path to the message specified by ID and account.
     */
    public static File getMessageFile(Context context, long accountId, long messageId) {
        // The file is named only by message id. For example, account 3 and message 42 give
        // "3.db_smime/42".
        return new File(getMessageDirectory(context, accountId), Long.toString(messageId));
    }
}
