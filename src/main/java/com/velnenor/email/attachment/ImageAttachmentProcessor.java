/*
 * Decides whether an image attachment should be shrunk before it is added to a message, and runs
 * the resize on a background task. processAttachment measures the image and builds the size
 * choices, then either applies the resize type saved in shared preferences, shows
 * ImageResizeDialog, or hands the processor back to the callback until compose is visible. A
 * resizable choice becomes an Intent for ResizeImageTask, which calls ImageResizer and then
 * reports through the callback. mAttachmentCopy is the working record that both the resize steps
 * and the results write into. The constructor reconnects a dialog still registered in the
 * FragmentManager.
 */
package com.velnenor.email.attachment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.email.R;
import com.velnenor.email.attachment.dialog.AttachmentProcessDialog;
import com.velnenor.email.attachment.dialog.ImageResizeDialog;
import com.velnenor.email.attachment.dialog.ImageResizeDialogOption;
import com.velnenor.email.attachment.resize.ImageResizeUtils;
import com.velnenor.email.attachment.resize.ImageResizer;
import com.velnenor.email.attachment.resize.ImageResolution;
import com.velnenor.email.attachment.resize.ResizeCacheManager;
import com.velnenor.email.attachment.resize.ResizeType;
import com.velnenor.email.utils.BaseWeakTask;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * An image attachment specific version of the AttachmentProcessor
 */
public class ImageAttachmentProcessor extends DefaultAttachmentProcessor {

    /**
     * Task for handling image resize operation
     */
    public static class ResizeImageTask extends BaseWeakTask {
        /**
         * The Intent that startResize passes to execute; resizeInBackground reads only element 0
         * of that array.
         */
        private Intent mIntent;

        /**
         * Each instance must take context and parent
         *
         * @param context     The context
         * @param parent      The parent
         * @param startIntent The intent for the resize-job
         */
        public ResizeImageTask(@NonNull final Context context,
                @NonNull final ImageAttachmentProcessor parent,
                @NonNull final Intent startIntent) {
            super(context, parent);
            mIntent = startIntent;
        }

        /**
         * Perform finishing actions on the parent
         *
         * @param parent The processor to finish
         */
        private static void finishResize(ImageAttachmentProcessor parent) {
            // Reports the original mAttachment as ready and then calls notifyComplete;
            // onResizeFinished posts this to the main thread only when compose is visible.
            parent.mCallback.onAttachmentReady(parent.mAttachment);
            parent.notifyComplete();
        }

        /**
         * Runs from doInBackground. It returns null when getContext() gives null, and
         * onResizeFinished treats that the same way as a failed resize.
         */
        protected EmailContent.Attachment resizeInBackground(final Intent... params) {
            return getContext() != null
                    ? ImageResizer.resizeImage(getContext(), params[0]) : null;
        }

        @Override
        @NonNull
        protected Class getLogClass() {
            return ResizeImageTask.class;
        }

        protected void onResizeFinished(
                final EmailContent.Attachment results) {
            // When getContextAndParent yields null there is nothing left to report to, so the
            // result is dropped.
            Pair<Context, ImageAttachmentProcessor> contextParent = getContextAndParent();
            if (contextParent == null) {
                return;
            }
            Context context = contextParent.first;
            ImageAttachmentProcessor parent = contextParent.second;

            if (parent.mCallback == null) {
                // no callback to report to
                return;
            }

            if (results != null) {
                // On success the resized attachment's fields are copied onto mAttachmentCopy
                // before the file is kept or removed.
                parent.copyAttachmentFields(parent.mAttachmentCopy, results, true);

                // A cacheable result is registered in ResizeCacheManager under mAttachmentId with
                // its path in the resized directory; otherwise the resized file is deleted instead
                // of being kept.
                if (parent.isCacheable(results)) {
                    ResizeCacheManager.getInstance()
                            .addFile(parent.mAttachmentId,
                                    ImageResizeUtils
                                            .getFileInResizedDir(context, results.fileName).toString());
                } else {
                    ImageResizeUtils.deleteResizedAttachment(context, results);
                }

                // onProcessed is always called on success, but onAttachmentReady and
                // notifyComplete run only if compose is visible at this point.
                parent.mCallback.onProcessed(parent);
                if (parent.mCallback.isComposeVisible()) {
                    Utility.getMainThreadHandler().post(() -> finishResize(parent));
                }
            } else {
                // On failure only the copy's status is set and the original mAttachment is
                // reported as ready; notifyComplete is not called on this path.
                parent.setAttachmentStatus(parent.mAttachmentCopy, 100);
                parent.mCallback.onAttachmentReady(parent.mAttachment);
            }
        }

        /**
         * Start the image resizing
         */
        public void startResize() {
            // Wraps mIntent in a one-element array, which doInBackground casts back to Intent[].
            execute(new Intent[] {mIntent});
        }

        /**
         * To be able to get status for ongoing resize processes
         *
         * @return The intent given to the resize method
         */
        public Intent getIntent() {
            return mIntent;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resizeInBackground((Intent[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResizeFinished((EmailContent.Attachment) result);
        }
    }

    /**
     * Routes dialog events back into the processor. Both choice paths and cancel dismiss the
     * dialog and clear mResizeDialog before acting. onAlways also stores the resize type, so later
     * images take it without a dialog.
     */
    private class ImageResizeDialogCallback implements AttachmentProcessDialog.DialogCallback {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Passes the button index straight on to mCallback.setResult.
            mCallback.setResult(which);
        }

        @Override
        public void onJustOnce(Object args) {
            onOptionChosen((ImageResizeDialogOption)args);
        }

        public void onOptionChosen(ImageResizeDialogOption args) {
            mResizeDialog.dismiss();
            mResizeDialog = null;
            handleSelectedOption(args);
        }

        @Override
        public void onAlways(Object args) {
            onOptionChosenAndSaved((ImageResizeDialogOption)args);
        }

        public void onOptionChosenAndSaved(ImageResizeDialogOption args) {
            mResizeDialog.dismiss();
            mResizeDialog = null;
            // Stored as the enum name, which loadSavedResizeType reads back with
            // ResizeType.valueOf.
            saveResizeTypePreference(args.getResizeType());
            handleSelectedOption(args);
        }

        @Override
        public void onCancelled() {
            mResizeDialog.dismiss();
            mResizeDialog = null;
            // Cancelling neither resizes nor keeps the original; the callback decides what
            // follows.
            mCallback.cancel();
        }
    }

    /**
     * Simple exception
     */
    private static class ImageResizeException extends Exception {

        private static final long serialVersionUID = 1L;

        public ImageResizeException(Throwable e) {
            super(e);
        }
    }

    /**
     * Set when a dialog is created in processAttachment or reconnected in the constructor, and
     * cleared by every dialog callback path.
     */
    private ImageResizeDialog mResizeDialog;

    /**
     * Copy taken at construction; the resizing state and the resize results are written here, and
     * copyAttachmentFields is then called with it and mAttachment.
     */
    private final EmailContent.Attachment mAttachmentCopy;
    private final long mAttachmentId;
    private final FragmentManager mFragmentManager;
    /**
     * Once markComposeKilled sets this, processAttachment returns instead of showing the dialog.
     */
    private boolean mComposeKilled = false;

    /**
     * Constructor
     *
     * @param context            The context
     * @param fragmentManager    The fragmentmanager in the containing activity
     * @param attachment         The attachment to handle
     * @param callback           The callback to use
     * @param defaultResizeValue The default resize value
     * @param attachmentId       The id of the attachment
     */
    public ImageAttachmentProcessor(Context context, FragmentManager fragmentManager,
            EmailContent.Attachment attachment, AttachmentProcessor.AttachmentProcessorCallback callback,
            int defaultResizeValue, long attachmentId) {
        super(context, attachment, callback, defaultResizeValue);
        mAttachmentCopy = EmailContent.Attachment.copyOf(attachment);
        mAttachmentId = attachmentId;
        mFragmentManager = fragmentManager;
        // Check if we should reconnect with a dialog that was recently killed
        Fragment fragment = mFragmentManager.findFragmentByTag(ImageResizeDialog.TAG);

        // A dialog still registered under ImageResizeDialog.TAG is reattached here when
        // hasCallback() returns false, so its choices reach this new processor.
        if (fragment instanceof ImageResizeDialog) {
            ImageResizeDialog dialog = (ImageResizeDialog)fragment;
            if (!dialog.hasCallback()) {
                // There was still a Dialog to reconnect to
                mResizeDialog = dialog;
                mResizeDialog.setCallback(new ImageResizeDialogCallback());
            }
        }
    }


    /**
     * Returns the first option of that type, or null if the list has none; handleSelectedOption
     * then keeps the original.
     */
    private ImageResizeDialogOption findOptionForType(List<ImageResizeDialogOption> options,
            ResizeType type) {
        for (ImageResizeDialogOption option : options) {
            if (option.getResizeType() == type) {
                return option;
            }
        }
        return null;
    }

    /**
     * Uses the private "AndroidMail.Main" preferences; apply() writes asynchronously, so the call
     * does not wait for the disk.
     */
    private void saveResizeTypePreference(ResizeType resizeType) {
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("imageAttachmentSize", resizeType.name())
                .apply();
    }

    /**
     * Adds an option only if the image exceeds the type's bounds. Height is checked first, then
     * width, and the same scale is applied to both sides. For example, a 4000x3000 image with
     * 1600x1200 bounds gives scale 2.5 and a 1600x1200 option. An image that fits adds nothing.
     * Each option is inserted at index 0, so later calls come first in the list.
     */
    private void addResizeOption(List<ImageResizeDialogOption> options, ImageResolution res,
            int imageWidth, int imageHeight, ResizeType desiredResolution) {
        Rect bounds = res.getRect(desiredResolution);
        float scale = -1;
        if (imageHeight > bounds.height()) {
            scale = (float)imageHeight / bounds.height();
        } else if (imageWidth > bounds.width()) {
            scale = (float)imageWidth / bounds.width();
        }

        if (scale > 0) {
            ImageResizeDialogOption option = new ImageResizeDialogOption(mContext,
                    desiredResolution,
                    desiredResolution.ordinal() == mDefaultTypeIndex,
                    (int)(imageWidth / scale), (int)(imageHeight / scale), 0);
            options.add(0, option);
        }
    }

    /**
     * Used by start for a pending resize: prepareProcessing runs before resizeFromIntent sets the
     * resizing state and starts the task.
     */
    private void resizeAndSave(Intent intent) {
        prepareProcessing();
        resizeFromIntent(intent);
    }

    /**
     * A null option, or one whose type is not resizable, keeps the original. It runs the base
     * processing, reports onProcessed, and posts finishAttachment, because this class's own
     * onComplete is empty.
     */
    private void handleSelectedOption(final ImageResizeDialogOption option) {
        if (option == null || !option.getResizeType().isResizable()) {
            /*
             * If no resize-options are selected we need to store the original
             * attachment and complete the process
             */
            super.processAttachment();
            mCallback.onProcessed(this);
            Utility.getMainThreadHandler().post(() -> finishAttachment());
        } else {
            resizeWithOption(option);
        }
    }

    /**
     * Reads the image bounds from the content URI; a FileNotFoundException is wrapped so that
     * processAttachment's catch handles it.
     */
    private ArrayList<ImageResizeDialogOption> queryResizeOptions() throws ImageResizeException {
        try {
            return buildResizeOptions(
                    ImageResizeUtils.getImageBounds(mContext, Uri.parse(mAttachment.contentUri)));
        } catch (FileNotFoundException e) {
            throw new ImageResizeException(e);
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored name matches no ResizeType
     * constant.
     */
    private ResizeType loadSavedResizeType() {
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
        String preferredType =
                sharedPreferences.getString("imageAttachmentSize", null);

        ResizeType existedType = null;
        if (null != preferredType) {
            try {
                existedType = ResizeType.valueOf(preferredType);
            } catch (IllegalArgumentException ex) {
                // ignore the invalid saved type
                existedType = null;
            }
        }
        return existedType;
    }

    /**
     * Reaches the base completion, bypassing the empty onComplete override.
     */
    private void finishAttachment() {
        super.onComplete();
    }

    /**
     * Runs later from a posted Runnable, so it checks visibility and ImageResizeDialog.canShow
     * again at run time; if either fails, no dialog is shown.
     */
    private void showResizeDialog() {
        if (mCallback != null && mCallback.isComposeVisible()
                && ImageResizeDialog.canShow(mFragmentManager)) {
            mResizeDialog.show(mFragmentManager, ImageResizeDialog.TAG);
        }
    }

    /**
     * SMALL is added first and MEDIUM is then inserted before it, giving [MEDIUM, SMALL], and
     * ORIGINAL is inserted ahead of both. If neither resized type applies, the list stays empty.
     * The original option carries mAttachment.size, while the resized options pass 0.
     */
    @VisibleForTesting
    ArrayList<ImageResizeDialogOption> buildResizeOptions(Rect rect) {
        final int imageWidth = rect.width();
        final int imageHeight = rect.height();
        ImageResolution res = ImageResolution.forSize(imageWidth, imageHeight);

        ArrayList<ImageResizeDialogOption> options = new ArrayList<ImageResizeDialogOption>();
        addResizeOption(options, res, imageWidth, imageHeight, ResizeType.SMALL);
        addResizeOption(options, res, imageWidth, imageHeight, ResizeType.MEDIUM);

        if (options.size() > 0) {
            // Offer the original size first
            ImageResizeDialogOption option = new ImageResizeDialogOption(mContext,
                    ResizeType.ORIGINAL, ResizeType.ORIGINAL.ordinal() == mDefaultTypeIndex,
                    imageWidth, imageHeight, mAttachment.size);
            options.add(0, option);
        }

        return options;
    }

    @Override
    public void start() {
        // A non-null pending Intent means a resize was under way before; it is resumed on the main
        // thread instead of starting fresh.
        Intent pendingIntent = mCallback.getPendingIntent();
        if (pendingIntent != null) { // There's a pending resize that was killed.
            Utility.getMainThreadHandler().post(() -> resizeAndSave(pendingIntent));
        } else {
            super.start();
        }
    }

    /**
     * @param pendingIntent The intent containing the information for resizing
     */
    public void resizeFromIntent(Intent pendingIntent) {
        // 6 is the resizing state
        mAttachmentCopy.uiState = 6;
        // While resizing, the size text switches to the resizing string and the size is zeroed
        // until onResizeFinished copies the results in.
        mAttachmentCopy.sizeTextResId = R.string.attachment_image_resizing;
        mAttachmentCopy.size = 0L;
        // Called before the task is created, so the resizing state is in place before any result
        // can arrive.
        copyAttachmentFields(mAttachment, mAttachmentCopy, false);
        ResizeImageTask task = new ResizeImageTask(mContext, this, pendingIntent);
        // The task runs only through mCallback.execute; with no callback nothing starts, although
        // the resizing state has already been set.
        if (mCallback != null) {
            mCallback.execute(task);
        }
    }

    /**
     * Resize the image with the given option
     *
     * @param option The option
     */
    public void resizeWithOption(final ImageResizeDialogOption option) {
        // 6 is the resizing state
        mAttachmentCopy.uiState = 6;
        mAttachmentCopy.sizeTextResId = R.string.attachment_image_resizing;
        mAttachmentCopy.size = 0L;
        copyAttachmentFields(mAttachment, mAttachmentCopy, false);

        Intent intent = new Intent();

        // The extras carry the target bounds, the compress quality of the resize type, the source
        // URI and the original file name. The Intent is passed unchanged to
        // ImageResizer.resizeImage on the background thread.
        intent.putExtra("com.velnenor.email.ImageResizeService.resize_rect_tag", option.getBounds());
        intent.putExtra("com.velnenor.email.ImageResizeService.compress_quality_tag",
                option.getResizeType().getCompressQuality());
        /*
         * FLAG in intent are used in ImageResizeService
         */
        intent.putExtra("com.velnenor.email.ImageResizeService.image_uri_tag", mAttachmentCopy.contentUri);
        intent.putExtra("com.velnenor.email.ImageResizeService.resize_original_filename_tag",
                mAttachmentCopy.fileName);
        ResizeImageTask task = new ResizeImageTask(mContext, this, intent);
        if (mCallback != null) {
            mCallback.execute(task);
        }
    }

   @Override
    public void markComposeKilled() {
        // Read only by processAttachment, where it stops the dialog path.
        mComposeKilled = true;
    }

    @Override
    void processAttachment() {
        try {
            ArrayList<ImageResizeDialogOption> options = queryResizeOptions();
            // The list is either empty or holds the original plus at least one smaller size, so
            // one or fewer means there is nothing to choose. The original is processed and
            // completed directly.
            if (options != null && options.size() <= 1) {
                super.processAttachment();
                super.onComplete();
                return;
            }

            ResizeType existedType = loadSavedResizeType();
            // A stored type other than ALWAYS_ASK is applied without asking; if that type is
            // missing from options, the original is kept.
            if (null != existedType && existedType != ResizeType.ALWAYS_ASK) {
                // get it from existing saved type
                ImageResizeDialogOption selectedOption =
                        findOptionForType(options, existedType);
                handleSelectedOption(selectedOption);
            } else {
                // no existed type, ask user then
                if (mComposeKilled) {
                    // The compose view is gone, so no dialog can be shown
                    Elog.info(ImageAttachmentProcessor.class, "Compose-view was already killed. Not showing dialog.");
                    // Returns without processing or completing the attachment.
                    return;
                }
                if (mCallback != null && mCallback.isComposeVisible()) {
                    Elog.info(ImageAttachmentProcessor.class, "Showing resize-dialog.");
                    // Create the dialog
                    mResizeDialog =
                            ImageResizeDialog.newInstance(options,
                                    new ImageResizeDialogCallback());
                    // The dialog is built now but shown from a posted call to showResizeDialog.
                    Utility.getMainThreadHandler().post(() -> showResizeDialog());
                } else if (mCallback != null && !mCallback.isComposeVisible()) {
                    // While compose is hidden, the processor is handed back to the callback to be
                    // run again once compose is visible.
                    mCallback.processWhenVisible(this);
                }
            }
        } catch (ImageResizeException e) {
            // Inform the user that we failed hard
            setAttachmentStatus(mAttachment, 100);
        }
    }

    @Override
    void onComplete() {
        // Intentionally empty: completion is triggered from processAttachment
        // and the resize flow directly.
    }
}
