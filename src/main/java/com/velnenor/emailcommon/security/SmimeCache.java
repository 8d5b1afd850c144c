package com.velnenor.emailcommon.security;

import android.content.ContentResolver;

import com.velnenor.emailcommon.TempDirectory;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * This is a class containing functionality for caching smime messages.
 *
 */
public final class SmimeCache {
    /**
     * Private constructor to prevent instantiation.
     */
    private SmimeCache() {
    }

    /**
     * Writes the smime message encoded as string to a temporary file
     *
     * @param smime the smime message encoded as string
     * @return the temporary file containing the smime message
     * @throws MessagingException if a failure occurred
     */
    private static File writeToTempFile(String smime) throws MessagingException {
        // If writing fails, the partly written file is deleted before the exception is thrown, so
        // the caller never gets a path to a half-written file. The stream is closed in every case.
        File file = null;
        FileOutputStream out = null;

        try {
            file = File.createTempFile("smime-message", ".cache", TempDirectory.getDirectory());
            out = new FileOutputStream(file);
            IOUtils.write(smime, out);
        } catch (IOException e) {
            if (file != null && file.exists()) {
                if (!file.delete()) {
                    String fileName = file.getName();
                    Elog.printError(SmimeCache.class, "Not able to delete file " + fileName);
                }
            }
            throw new MessagingException("Failed to store cached smime message", e);
        } finally {
            IOUtils.closeQuietly(out);
        }

        return file;
    }

    /**
     * Moves the cached smime message file into the smime content provider
     *
     * @param resolver the content resolver to the cached content provider for smime
     * @param message the content provider DB message holding the reference to the cached
     *            file
     */
    public static void saveCachedToProvider(ContentResolver resolver, EmailContent.Message message) {
        // Only the in-memory message is changed; storing the cleared path is up to the caller. On
        // an IOException, both the file and cachedFilePath are left as they were.
        File file = null;
        FileInputStream in = null;
        OutputStream out = null;

        try {
            // cachedFilePath must be set, because new File(null) throws a NullPointerException
            // that is not caught here.
            file = new File(message.cachedFilePath);
            in = new FileInputStream(file);
            out = resolver.openOutputStream(SmimeUtility.getMessageUri(message.id));
            IOUtils.copy(in, out);

            // A failed delete is only logged, and the path is cleared anyway, so the file is no
            // longer referenced.
            if (!file.delete()) {
                String fileName = file.getName();
                Elog.printError(SmimeCache.class, "Not able to delete file " + fileName);
            }

            message.cachedFilePath = null;
        } catch (IOException e) {
            Elog.errorFormattedWithThrowable(SmimeCache.class, e, "Failed to store cached message to SMIME content provider");
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Writes the smime message encoded as string to a temporary file
     *
     * @param smime the smime message encoded as string
     * @param message the content provider DB message holding the reference to the cached
     *            file
     * @throws MessagingException if a failure occurred
     */
    public static void cacheMessage(String smime, EmailContent.Message message) throws MessagingException {
        // The fields are set only after the file is fully written. If writing throws, the message
        // is left unchanged.
        File file = writeToTempFile(smime);
        message.cacheState = 1;
        message.cachedFilePath = file.getPath();
    }
}
