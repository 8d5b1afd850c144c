/*
 * Produces a preview bitmap for an attachment off the main thread and shows it in an ImageView,
 * reusing a process-wide LRU cache keyed by the content URI string. The static entry points check
 * the cache first: on a hit the bitmap is set on the view at once, and on a miss a task is
 * started. The task's doInBackground tries, in order, a documents provider thumbnail for
 * non-images, embedded art for audio, a frame for video, a MediaStore or decoded local thumbnail,
 * and finally a generic type icon. onPostExecute caches the result and shows it, and loadPreview
 * also lets a click on the title view open the attachment.
 */
package com.velnenor.email.attachment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.velnenor.email.AttachmentInfo;
import com.velnenor.email.R;
import com.velnenor.email.activity.MessageComposeAttachmentsFragment;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.attachment.resize.ImageResizeUtils;
import com.velnenor.email.runtimepermissions.MessageComposePermissionsHandler;
import com.velnenor.email.utils.BitmapCache;
import com.velnenor.emailcommon.internet.MimeUtility;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.mail.log.Elog;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;

/**
 * Generates preview icon, based on what's available. Once ready, will apply the bitmap to the
 * icon view
 */
public class UpdatePreviewIconTask extends EmailAsyncTask<Void, Void, Bitmap> {
    private final Context mContext;
    private final String mContentUri;
    private final String mMimeType;

    private final String mFilename;

    private final ImageView mIconView;
    /**
     * Shared by every task and emptied only by clearCache; its capacity is Runtime.maxMemory()/8,
     * so a 268435456-byte heap gives 33554432.
     */
    private static LruCache<String, Bitmap> previewCache = new BitmapCache<>(
            (int) (Runtime.getRuntime().maxMemory() / 8));

    private UpdatePreviewIconTask(Context context, Tracker tracker, String contentUri,
                                 String mimeType, String fileName, ImageView iconView) {
        super(tracker);
        mContext = context;
        mContentUri = contentUri;
        mMimeType = mimeType;
        mFilename = fileName;
        mIconView = iconView;
    }

    /**
     * MICRO_KIND asks MediaStore for its smallest stored thumbnail of the image row with this _ID.
     */
    private Bitmap loadMediaThumbnail(Context context, long id) {
        return MediaStore.Images.Thumbnails.getThumbnail(
                context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
    }

    /** Frees the retriever; release() declares IOException since API 29. */
    private static void releaseRetriever(android.media.MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (java.io.IOException e) {
            Elog.warnWithThrowable(UpdatePreviewIconTask.class, "Could not release retriever", e);
        }
    }

    /**
     * Returns null when the context is null or both lookups fail; doInBackground then falls
     * through to the type icon.
     */
    private Bitmap loadLocalThumbnail(Context context, Uri uri) {
        Bitmap result = null;

        if (context == null) {
            return result;
        }

        try {

            // Looks up the MediaStore image row whose DATA column matches the URI's file path; the
            // argument has no wildcard, so LIKE acts as a path match.
            final Cursor query = context.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media._ID },
                            MediaStore.Images.Media.DATA + " LIKE ?",
                            new String[] { uri.getPath() },
                            null);

            if (query != null) {

                try {
                    query.moveToFirst();
                    result = loadMediaThumbnail(context, query.getLong(0));
                } finally {
                    query.close();
                }
            }
        } catch (Exception e) {
            // The image may not be known to MediaStore; fall back to decoding it below.
        }

        // Reached when the URI is not a known MediaStore image or its thumbnail was null; the
        // image itself is then decoded within 512 by 512.
        if (result == null) {
            try {
                result = ImageResizeUtils.getConstrainedBitmap(context, uri, 512, 512);
            } catch (FileNotFoundException e) {
                // Nothing more we can do, no thumbnail is available.
            }
        }

        return result;
    }

    /**
     * A null URI is never passed to the cache, because LruCache does not accept null keys.
     */
    private static Bitmap getCachedBitmap(String uri) {
        return uri != null ? previewCache.get(uri) : null;
    }

    /**
     * Shows a cached preview at once or starts a task that fills the view later; bindAttachment
     * runs on both paths, at once on a hit and only after the bitmap is applied on a miss.
     */
    public static void loadPreview(@NonNull final Context context,
            @Nullable final AttachmentViewable viewable,
            @NonNull Tracker tracker,
            @NonNull final EmailContent.Attachment attachment,
            @NonNull final ImageView imageView,
            @NonNull final View titleView) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(tracker);
        Preconditions.checkNotNull(attachment);
        Preconditions.checkNotNull(imageView);

        Bitmap preview = getCachedBitmap(attachment.getContentUri());
        if (preview == null) {
            // The anonymous subclass calls the base onPostExecute first, so the bitmap is cached
            // and shown before the title view is bound.
            new UpdatePreviewIconTask(context, tracker, attachment.contentUri, attachment.mimeType,
                    attachment.fileName, imageView) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    bindAttachment(context, viewable, imageView, titleView, attachment);
                }
            }.execute();
        } else {
            imageView.setImageBitmap(preview);
            bindAttachment(context, viewable, imageView, titleView, attachment);
        }
    }

    /**
     * Uses the same cache-then-task path as loadPreview but binds no click handler; a null URI or
     * MIME type makes the task return null, and the view keeps its current image.
     */
    public static void loadPreviewByUri(
            @NonNull final Context context,
            @NonNull Tracker tracker,
            String contentUri,
            String mimeType, String filename, ImageView imageView) {
        Bitmap preview = getCachedBitmap(contentUri);
        if (preview == null) {
            new UpdatePreviewIconTask(context, tracker, contentUri, mimeType, filename, imageView)
                    .execute();
        } else {
            imageView.setImageBitmap(preview);
        }
    }

    /**
     * Starts a viewer activity for the attachment or shows a toast instead: with no content URI it
     * shows warning_load_attachment_first, and if viewing is not allowed and the attachment is not
     * loaded and openable it shows application_not_found_toast.
     */
    private static void openAttachment(
            final EmailContent.Attachment attachment,
            final Context context,
            final AttachmentViewable viewable, final View v) {
        final String contentUri = attachment.getContentUri();
        int errorMessageToShow = 0;

        if (contentUri != null) {
            AttachmentInfo attachmentInfo = new AttachmentInfo(context, attachment);
            if (attachmentInfo.allowView
                    || (attachmentInfo.loadState == 1
                    && attachmentInfo.isOpenable())) {
                // The context must implement MessageComposeAttachmentsFragment.Callback, otherwise
                // this cast throws ClassCastException.
                MessageComposeAttachmentsFragment.Callback callback =
                        (MessageComposeAttachmentsFragment.Callback) context;
                callback.requestPermissions(MessageComposePermissionsHandler.RequestOrigin.EMPTY);
                final Intent intent = attachmentInfo.getAttachmentIntent(context, attachment.accountKey);
                // Sets the intent's data and type to the attachment's own URI and MIME type before
                // the activity is launched.
                intent.setDataAndType(Uri.parse(contentUri), attachment.mimeType);
                context.startActivity(intent);
                if (viewable != null) {
                    viewable.onAttachmentOpened();
                }
                return;
            }
            errorMessageToShow = R.string.application_not_found_toast;
        } else {
            errorMessageToShow = R.string.warning_load_attachment_first;
        }

        Toast.makeText(context, errorMessageToShow, Toast.LENGTH_SHORT).show();
    }

    private static void cacheBitmap(String uri, Bitmap bitmap) {
        previewCache.put(uri, bitmap);
    }

    public static void clearCache() {
        previewCache.evictAll();
    }

    /**
     * Stores the attachment as the image view's tag and makes a click on the title view call
     * openAttachment; calling this again replaces the earlier listener.
     */
    private static void bindAttachment(final Context context,
                                       final AttachmentViewable viewable,
                                       final View imageView, final View titleView,
                                       final EmailContent.Attachment attachment) {

        imageView.setTag(attachment);

        titleView.setOnClickListener(
                v -> openAttachment(attachment, context, viewable, v)
        );
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // With no URI or MIME type the task returns null, and onPostExecute leaves the view
        // untouched.
        if (mContentUri == null || mMimeType == null) {
            return null;
        }

        final Uri uri = Uri.parse(mContentUri);

        if (uri != null) {
            // Images are not asked from the provider, they go through the local thumbnail below
            if (!MimeUtility.mimeTypeMatches(mMimeType, "image/*")) {

                // Make the API call.
                try {
                    // Asks the owning documents provider for a thumbnail near 512 by 512; an
                    // exception or a null result falls through to the next source.
                    final Bitmap documentThumbnail = DocumentsContract.getDocumentThumbnail(
                            mContext.getContentResolver(),
                            uri, new Point(512, 512),
                            null);
                    if (documentThumbnail != null) {
                        return documentThumbnail;
                    }
                } catch (Exception ignore) {
                    Elog.warn(UpdatePreviewIconTask.this.getClass(), "Provider did not provide thumbnail");
                }
            }

            if (MimeUtility.mimeTypeMatches(mMimeType, "audio/*")) {

                // The finally block releases the retriever on every path, including the early
                // return of the album art.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(mContext, uri);
                    // A track with no embedded picture, or with bytes that do not decode, falls
                    // through to the next step.
                    if (mmr.getEmbeddedPicture() != null) {
                        Bitmap songImage = BitmapFactory
                                .decodeStream(new ByteArrayInputStream(mmr.getEmbeddedPicture()));
                        if (songImage != null) {
                            return songImage;
                        }
                    }
                } catch (Exception ignore) {
                    Elog.warn(UpdatePreviewIconTask.this.getClass(),
                            "Could not get embedded picture for audio");
                } finally {
                    releaseRetriever(mmr);
                }
            }

            if (MimeUtility.mimeTypeMatches(mMimeType, "video/*")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(mContext, uri);
                    // With no time argument the retriever chooses the frame itself; a null frame
                    // falls through.
                    Bitmap frame = mmr.getFrameAtTime();
                    if (frame != null) {

                        return frame;
                    }
                } catch (Exception ignore) {
                    Elog.warn(UpdatePreviewIconTask.this.getClass(), "Could not get frame for video");
                } finally {
                    releaseRetriever(mmr);
                }
            }

            // Any type, images included, reaches this step when the earlier sources gave nothing;
            // a found bitmap is passed through applyExifRotation with the same URI.
            Bitmap result = loadLocalThumbnail(mContext, uri);
            if (result != null) {
                return ImageResizeUtils.applyExifRotation(mContext, result, uri);
            }
        }
        // Last resort: decodes the generic icon resource chosen from the MIME type and file name,
        // so the view shows a type icon rather than staying empty.
        return BitmapFactory.decodeResource(mContext.getResources(),
                UiUtilities.getAttachmentIconResId(mMimeType, mFilename));
    }

    @Override
    @CallSuper
    protected void onPostExecute(Bitmap bitmap) {
        // A null result is not cached and leaves the view as it was.
        if (bitmap == null) {
            return;
        }

        // Keyed by the raw content URI string, so the next lookup with that string skips the task.
        cacheBitmap(mContentUri, bitmap);

        if (mIconView != null) {
            mIconView.setImageBitmap(bitmap);
            mIconView.setVisibility(View.VISIBLE);
        }
    }
}
