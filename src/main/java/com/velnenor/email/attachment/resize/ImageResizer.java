/*
 * Turns one resize request carried in an Intent into a resized image file and an attachment that
 * describes it. resizeImage reads the source URI, target Rect, quality and original file name from
 * the extras. It decodes the whole image, scales it to the Rect and applies EXIF rotation through
 * ImageResizeUtils. saveResizedImage then picks JPEG or PNG from the original name, finds a free
 * name in the resized cache directory and writes the file. Any failure is logged and gives null
 * instead of an attachment; the helpers keep no shared state.
 */
package com.velnenor.email.attachment.resize;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Utility class that resizes images and saves them
 */
public class ImageResizer {
    public static final String TAG = "ImageResizer";

    private ImageResizer() {
    }

    /**
     * Writes a bitmap to cache
     *
     * @param context - context
     * @param outBitmap - the bitmap to get written to cache
     * @param compressQuality - quality of resulting image in case of jpeg
     * @return ImageData containing uri, size etc of the file that was written
     */
    private static ImageData saveResizedImage(Context context, Bitmap outBitmap, int compressQuality, String filename) {
        // The format comes from the original name alone: a name ending in ".png" in any case gives
        // PNG, and anything else, including a null name, gives JPG.
        ImageType saveType = getImageType(filename);
        String suggestedName;
        File file;
        // Only the text after the last dot is dropped, so "my.photo.jpeg" becomes "my.photo" and
        // is saved as "my.photo.JPG", while "scan.png" becomes "scan.PNG".
        if (filename != null) {
            int dotIndex = filename.lastIndexOf('.');
            suggestedName = dotIndex >= 0 ? filename.substring(0, dotIndex) : filename; // '.' not included
        } else {
            suggestedName = filename;
        }

        // createOutputFile only picks a name and does not create the file; writeBitmap creates it
        // and gives null if the bitmap could not be written.
        file = createOutputFile(context, suggestedName, saveType.getExtension());
        file = writeBitmap(file, outBitmap, compressQuality, saveType.getCompressFormat());
        if (file == null) {
            return null;
        }

        ImageData data = new ImageData();
        data.setUri(Uri.fromFile(file).toString());
        data.setSize(file.length());
        data.setFileName(file.getName());
        data.setMimeType(saveType.getMimeType());
        return data;
    }
    /**
     * Get the type of image that should be saved
     *
     * @param filename - name of the file
     *
     * @return png if filename ends with ".png", jpg otherwise
     */
    private static ImageType getImageType(String filename) {
        // Locale.US keeps the upper-casing independent of the device language, so the ".PNG" match
        // behaves the same everywhere.
        if (filename != null && filename.toUpperCase(Locale.US).endsWith(".PNG")) {
            return ImageType.PNG;
        } else {
            return ImageType.JPG;
        }
    }

    /**
     * Resizes the image requested.
     *
     * @param context - context
     * @param intent - the extras field in intent needs to hold the Uri string of an image,
     *  the Rect of the requested size, and optionally the compress quality and the
     *  original file name
     * @return the attachment describing the resized image, or null on failure
     */
    public static EmailContent.Attachment resizeImage(Context context, Intent intent) {
        String imageUriString = intent.getStringExtra("com.velnenor.email.ImageResizeService.image_uri_tag");
        Rect resizeRect = intent.getParcelableExtra("com.velnenor.email.ImageResizeService.resize_rect_tag");
        // Without a quality extra, 100 is used; for PNG output the value has no effect.
        int compressQuality = intent.getIntExtra("com.velnenor.email.ImageResizeService.compress_quality_tag", 100);
        String originalFileName = intent.getStringExtra("com.velnenor.email.ImageResizeService.resize_original_filename_tag");

        Bitmap inBitmap = null;
        Bitmap sampledBitmap = null;
        Bitmap outBitmap = null;
        boolean resizeFailed = false;
        EmailContent.Attachment result = null;

        // A missing URI or Rect returns null at once, without logging.
        if (imageUriString == null || resizeRect == null) {
            return null;
        } else {
            try {
                Uri sourceUri = Uri.parse(imageUriString);

                if (sourceUri == null) {
                    return null;
                } else {
                    // Document URIs and URIs under the external MediaStore images table are loaded
                    // through MediaStore; all others are decoded from a content-resolver stream,
                    // which is closed even if decoding throws.
                    boolean hasDocumentUri = DocumentsContract.isDocumentUri(context, sourceUri)
                            || imageUriString.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
                    if (hasDocumentUri) {
                        inBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), sourceUri);
                    } else {
                        InputStream inStream = null;
                        try {
                            inStream = context.getContentResolver().openInputStream(sourceUri);
                            inBitmap = BitmapFactory.decodeStream(inStream);
                        } finally {
                            IOUtils.closeQuietly(inStream);
                        }
                    }
                }

                // A null bitmap is turned into an IOException so that it goes through the same
                // logging path as the other failures.
                if (inBitmap == null) {
                    throw new IOException("bitmap is null");
                }

                // The bitmap is scaled to the exact width and height of the Rect, so the caller's
                // Rect alone decides the aspect ratio.
                sampledBitmap = Bitmap.createScaledBitmap(inBitmap, resizeRect.width(), resizeRect.height(), true);
                // Rotation comes after scaling, so the Rect describes the image before rotation: a
                // 1280x720 target with a 90-degree EXIF tag gives a 720x1280 result. If the EXIF
                // data cannot be read, no rotation is applied.
                outBitmap = ImageResizeUtils.applyExifRotation(context, sampledBitmap, sourceUri);
                ImageData imageData = saveResizedImage(context, outBitmap, compressQuality, originalFileName);
                if (imageData == null) {
                    throw new IOException("resized image could not be written");
                }

                // The attachment is built only after the file has been written, so every field
                // comes from the saved file.
                result = new EmailContent.Attachment();
                result.contentUri = imageData.getUri();
                result.fileName = imageData.getFileName();
                result.mimeType = imageData.getMimeType();
                result.size = imageData.getSize();
            } catch (IOException | OutOfMemoryError | SecurityException e) {
                Elog.warnWithThrowable(ImageResizer.class, "Warning: ", e);
                resizeFailed = true;
            }
        }
        if (resizeFailed) {
            ImageResizeUtils.deleteResizedAttachment(context, result);
        }

        return result;
    }

    /**
     * Tries "name.EXT" first, then "name_1.EXT" up to "name_99.EXT", and then a timestamp name.
     * For example, if "photo.JPG" and "photo_1.JPG" exist, the result is "photo_2.JPG".
     * getResizedFile creates the directory if it is missing.
     */
    private static File createOutputFile(Context context, String suggestedName, String extension) {
        File resizeFile = ImageResizeUtils.getResizedFile(context, suggestedName + extension);
        if (resizeFile.exists()) {
            int suffixLimit = 100;
            for (int suffix = 1; suffix < suffixLimit; ++suffix) {
                resizeFile = ImageResizeUtils.getResizedFile(context, suggestedName +
                        "_" + suffix + extension);
                if (resizeFile.exists()) {
                    continue;
                } else {
                    break;
                }
            }
            // Reaching this point with an existing file means the loop ended on "name_99.EXT"; the
            // timestamp name is not checked for existence.
            if (resizeFile.exists()) {
                //If suffix 1..99 is used fall back to timestamp
                resizeFile = ImageResizeUtils.getResizedFile(context, System.currentTimeMillis() +
                        extension);
            }
        }
        return resizeFile;
    }

    /**
     * If the bitmap cannot be written, any partial file is deleted and null is returned. For PNG
     * the quality value is ignored, because PNG is lossless.
     */
    private static File writeBitmap(File file, Bitmap outBitmap, int compressQuality, Bitmap.CompressFormat compressFormat) {
        FileOutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(file);
            // compress returns false when the bitmap cannot be encoded. A FileNotFoundException
            // from opening the stream is caught as an IOException.
            written = outBitmap.compress(compressFormat, compressQuality, out);
        } catch (IOException e) {
            Elog.warnWithThrowable(ImageResizer.class, "Error writing " + file, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
        // written stays false both after an exception and after a false return from compress, so
        // either case removes the file.
        if (!written) {
            file.delete();
            return null;
        }
        return file;
    }

    /**
     * Pairs each output format with its MIME type, the upper-case extension added to saved names,
     * and the Bitmap compress format.
     */
    private enum ImageType {
        JPG("image/jpeg", ".JPG", Bitmap.CompressFormat.JPEG),
        PNG("image/png", ".PNG", Bitmap.CompressFormat.PNG);

        private String mMimeType;
        private String mExtension;
        private Bitmap.CompressFormat mCompressFormat;

        ImageType(String mimeType, String extension, Bitmap.CompressFormat compressFormat) {
            this.mMimeType = mimeType;
            this.mExtension = extension;
            this.mCompressFormat = compressFormat;
        }

        public String getMimeType() {
            return mMimeType;
        }

        public String getExtension() { return mExtension; }

        public Bitmap.CompressFormat getCompressFormat() { return mCompressFormat; }
    }

    /**
     * Carries the saved file's URI, name, length and MIME type from saveResizedImage back to
     * resizeImage, which copies them into the attachment.
     */
    private static class ImageData {
        String uri;
        long size;
        String fileName;
        String mimeType;

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) { this.fileName = fileName; }

        public String getMimeType() { return mimeType; }

        public void setMimeType(String mimeType) { this.mimeType = mimeType; }

        @Override
        public String toString() {
            return uri + " " + fileName + " " + mimeType + " " + size;
        }
    }
}
