package com.velnenor.email.attachment.resize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.media.ExifInterface;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Class containing utility methods for resizing image attachments.
 */
public class ImageResizeUtils {

    private ImageResizeUtils() {
    }

    /**
     * Returns 1 when the image fits the requested size. Otherwise it divides the image's longer
     * side by the larger requested side, rounding down. For example, 4000x3000 requested at
     * 1280x720 gives 4000/1280 = 3. The result can be 0, as in 1000x100 requested at 500x2000;
     * BitmapFactory treats values of 1 or less as 1. Requested sides of 0 with an oversized image
     * divide by zero.
     */
    static int computeSampleSize(int imageWidth, int imageHeight, int requestedWidth, int requestedHeight) {
        int sampleSize = 1;
        if (imageHeight > requestedHeight || imageWidth > requestedWidth) {
            int greaterSize = (imageHeight >= imageWidth) ? imageHeight : imageWidth;
            int lesserRequestedSize = (requestedHeight >= requestedWidth) ? requestedHeight : requestedWidth;
            sampleSize = greaterSize / lesserRequestedSize;
        }
        return sampleSize;
    }

    /**
     * Get the rotation saved in the EXIF tags of an Bitmap.
     * @param exif - ExifInterface holding EXIF information
     * @return int degrees of rotation
     */
    private static int getExifRotation(ExifInterface exif) {
        // A missing tag (-1) and the mirrored or transposed orientations all map to 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
        }
        return 0;
    }

    /**
     * Rotate the bitmap according to the EXIF information
     * @param context - context
     * @param bitmap - Bitmap to rotate
     * @param uri - Uri of the Bitmap to read exif information
     * @return rotated Bitmap
     */
    public static Bitmap applyExifRotation(Context context, Bitmap bitmap, Uri uri) {
        // A null bitmap passes through, so callers can chain this after a failed decode.
        if (bitmap == null) {
            return bitmap;
        }

        int rotation = readRotation(context, uri);
        // With no rotation, the same instance is returned and no copy is made.
        if (rotation > 0) {
            bitmap = rotateBitmap(bitmap, rotation);
        }
        return bitmap;
    }

    /**
     * Create a thumbnail of an image
     * @param context - context
     * @param uri - image to make a thumbnail of
     * @param destWidth - width of the thumbnail
     * @param destHeight - height of the thumbnail
     * @return thumbnail
     */
    public static Bitmap createThumbnail(Context context, Uri uri, int destWidth, int destHeight)
            throws FileNotFoundException {

        // Bounds are read in a separate pass, so the stream is opened twice: once for the size,
        // once for the sampled decode.
        Rect bounds = getImageBounds(context, uri);
        int sampleSize = ImageResizeUtils.computeSampleSize(bounds.width(), bounds.height(),
                destWidth, destHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        InputStream inStream = context.getContentResolver().openInputStream(uri);
        Bitmap sampledBitmap = BitmapFactory.decodeStream(inStream, null, options);
        IOUtils.closeQuietly(inStream);
        // Scales and center-crops to exactly destWidth x destHeight.
        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(sampledBitmap, destWidth, destHeight);

        return thumbnailBitmap;
    }

    /**
     * Decode an image scaled down to fit within the given size, keeping its aspect ratio
     * @param context - context
     * @param uri - image to decode
     * @param maxWidth - largest width of the result
     * @param maxHeight - largest height of the result
     * @return the bitmap, or null if the image cannot be decoded
     */
    public static Bitmap getConstrainedBitmap(Context context, Uri uri, int maxWidth,
            int maxHeight) throws FileNotFoundException {
        Rect bounds = getImageBounds(context, uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = computeSampleSize(bounds.width(), bounds.height(),
                maxWidth, maxHeight);
        InputStream inStream = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);
        IOUtils.closeQuietly(inStream);
        if (bitmap == null || bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    /**
     * Rotate a Bitmap
     *
     * @param src - Bitmap to rotate
     * @param degree - how many degrees to rotate
     * @return rotated Bitmap
     */
    public static Bitmap rotateBitmap(Bitmap src, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a new bitmap; src is not recycled. For 90 and 270 degrees, the width and height
        // are swapped.
        Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    /**
     * Read bounds of a Bitmap
     * @param context - context
     * @param uri - the image Uri
     * @return Rect containing width and height of the image
     * @throws FileNotFoundException if the image cannot be opened
     */
    public static Rect getImageBounds(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decode image metadata (bounds)
        options.inJustDecodeBounds = true;
        try {
            InputStream inStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inStream, null, options);
            IOUtils.closeQuietly(inStream);
        } catch(FileNotFoundException e) {
            Elog.errorWithThrowable(ImageResizeUtils.class, "File not found while trying to open InputStream", e);
            throw e;
        }

        // If decoding fails, BitmapFactory reports -1 for both sizes, so the Rect is not
        // empty-checked here.
        Rect bounds = new Rect(0, 0, options.outWidth, options.outHeight);
        return bounds;
    }

    /**
     * Get the directory that holds the resized files
     * @param context - context
     * @return File pointing to the directory for resized files
     */
    public static File getResizedDir(Context context) {
        return new File(context.getExternalCacheDir(), "/resized");
    }

    /**
     * Get a file in the resized files directory, the directory is created if needed
     * @param context - context
     * @param fileName - name of the file
     * @return File pointing to the file
     */
    public static File getResizedFile(Context context, String fileName) {
        File resizeFileDir = getResizedDir(context);
        // A no-op when the directory already exists. Its result is ignored.
        resizeFileDir.mkdirs();
        return new File(resizeFileDir, fileName);
    }

    /**
     * Delete all the resized images saved for this resize request id
     * @param requestId - unique id of the resize request
     */
    public static void deleteCachedFiles(long requestId) {
        ResizeCacheManager.getInstance().deleteFilesFor(requestId);
    }

    /**
     * Delete a resized file. This can be called with any attachment,
     * but will only delete files residing in the resized directory.
     * @param context - context
     * @param attachment of the resized file to delete
     */
    public static void deleteResizedAttachment(Context context, EmailContent.Attachment attachment) {
        if (attachment != null) {
            // Check if the file currently lies in the resized directory
            String contentUri = attachment.contentUri;
            File rdir = ImageResizeUtils.getResizedDir(context);
            String prefix = "file://" + rdir.toString();
            if (contentUri != null && contentUri.startsWith(prefix)) {
                File file = new File(rdir, attachment.fileName);
                file.delete();
            }
        }
    }

    /**
     * Read the exif rotation angle.
     *
     * @see ExifInterface
     */
    public static int readRotation(Context context, Uri uri) {
        int rotation;
        // Closing the wrapper deletes any temporary copy or closes the stream. Any IOException,
        // including failing to open the URI, yields rotation 0.
        try (ExifInterfaceHelper.ExifInterfaceWrapper exif = ExifInterfaceHelper.openExifInterface(context, uri)) {
            rotation = getExifRotation(exif);
        } catch (IOException ex) {
            rotation = 0;
        }
        return rotation;
    }

    /**
     * Unlike getResizedFile, this does not create the directory.
     */
    public static File getFileInResizedDir(Context context, String fileName) {
        return new File(getResizedDir(context), fileName);
    }
}
