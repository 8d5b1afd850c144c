package com.velnenor.email.attachment.resize;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;

import com.velnenor.emailcommon.utility.DocumentUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Helper class for dealing with differences in ExifInterface constructors.
 */
public final class ExifInterfaceHelper {
    private ExifInterfaceHelper() {
    }

    /**
     * Opens an ExifInterface for the given URI on any API level. From API level 24 the content
     * is read from an input stream; below that the file path of the URI is used, or the content
     * is copied to a temporary file if no file path can be resolved.
     *
     * @param context The context.
     * @param uri The URI to open.
     * @return The opened {@code ExifInterface} - {@link ExifInterfaceWrapper} instance.
     * @throws IOException if there is an {@code IOException} while opening the resource.
     */
    public static ExifInterfaceWrapper openExifInterface(Context context, Uri uri) throws IOException {
        // On API 24 and above, the wrapper takes ownership of the opened stream and closes it in
        // close().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            try {
                return new ExifInterfaceWrapperImplV24(inputStream);
            } catch (IOException | RuntimeException e) {
                IOUtils.closeQuietly(inputStream);
                throw e;
            }
        } else {
            try {
                // Any exception here, including an unresolvable or unreadable path, falls back to
                // copying the content into a temporary file in the external cache directory.
                return ExifInterfaceWrapperImpl.fromPath(DocumentUtils.getFilePath(context, uri));
            } catch (Exception e) {
                return ExifInterfaceWrapperImpl.copyToTempFile(context.getExternalCacheDir(), context.getContentResolver().openInputStream(uri));
            }
        }
    }

    /**
     * Base class for ExifInterface proxies.
     * <p>
     * Using this class in try-with-resources blocks cleans up resources e.g. temp files.
     */
    public abstract static class ExifInterfaceWrapper extends ExifInterface implements AutoCloseable {

        /**
         * Only ExifInterfaceWrapperImplV24 uses this constructor, and openExifInterface reaches it
         * only on API 24 and above.
         */
        @TargetApi(Build.VERSION_CODES.N)
        private ExifInterfaceWrapper(InputStream inputStream) throws IOException {
            super(inputStream);
        }

        private ExifInterfaceWrapper(String filename) throws IOException {
            super(filename);
        }

        /**
         * Narrows AutoCloseable.close() so it throws no checked exception, which lets callers use
         * try-with-resources without an extra catch.
         */
        @Override
        public abstract void close();
    }

    private static class ExifInterfaceWrapperImpl extends ExifInterfaceWrapper {

        /**
         * Set only when this wrapper owns a temporary copy. It stays null for wrappers opened on
         * an existing path, so close() never deletes the caller's file.
         */
        @Nullable
        private File file = null;

        private ExifInterfaceWrapperImpl(String filename) throws IOException {
            super(filename);
        }

        private ExifInterfaceWrapperImpl(@NonNull File file) throws IOException {
            super(file.toString());
            this.file = file;
        }

        private static ExifInterfaceWrapper copyToTempFile(File tempFileDir, InputStream inputStream) throws IOException {
            // Both streams are closed before the constructor reads the file, so buffered bytes are
            // flushed to disk first. Close errors are ignored.
            File file = File.createTempFile("image_attachment", "exif_tmp", tempFileDir);
            try {
                BufferedOutputStream bufferedOutputStream = null;
                try {
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                    IOUtils.copy(inputStream, bufferedOutputStream);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(bufferedOutputStream);
                }
                return new ExifInterfaceWrapperImpl(file);
            } catch (IOException | RuntimeException e) {
                file.delete();
                throw e;
            }
        }

        private static ExifInterfaceWrapperImpl fromPath(String filePath) throws IOException {
            return new ExifInterfaceWrapperImpl(filePath);
        }

        @Override
        public void close() {
            if (file != null) {
                file.delete();
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.N)
    private static class ExifInterfaceWrapperImplV24 extends ExifInterfaceWrapper {
        private final InputStream stream;

        private ExifInterfaceWrapperImplV24(InputStream stream) throws IOException {
            super(stream);
            this.stream = stream;
        }

        @Override
        public void close() {
            // The stream was handed to the ExifInterface constructor; it is released here, when
            // the wrapper is closed.
            IOUtils.closeQuietly(stream);
        }
    }
}
