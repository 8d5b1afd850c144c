package com.velnenor.email.attachment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import com.velnenor.email.attachment.resize.ResizeType;
import com.velnenor.emailcommon.internet.MimeUtility;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.Utility;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Runs the attachment processors of the compose screen one at a time, in the order the
 * attachments were added, and keeps the attachments that are not processed yet.
 */
public class AttachmentProcessorHandler {

    /** No processor runs. */
    private static final int STATE_READY = 0;
    /** A processor runs; a screen restored in this state was killed during it. */
    private static final int STATE_PROCESSING = 1;

    private final AttachmentProcessor.AttachmentProcessorCallback mCallback;
    private final ArrayDeque<AttachmentProcessor> mQueue = new ArrayDeque<>();
    private AttachmentProcessor mCurrent;
    /** Whether the running processor has reported its content as final. */
    private boolean mCurrentProcessed;
    private Intent mPendingIntent;

    public AttachmentProcessorHandler(AttachmentProcessor.AttachmentProcessorCallback callback) {
        mCallback = callback;
    }

    /**
     * Queues the attachment. Images get a processor that may resize them; a state other than
     * ready means the screen was killed while processing, so no dialog is shown for it.
     */
    public void processAttachment(Context context, FragmentManager fragmentManager,
            EmailContent.Attachment attachment, int state, long draftId) {
        ProcessorCallback callback = new ProcessorCallback();
        AttachmentProcessor processor;
        if (MimeUtility.mimeTypeMatches(attachment.mimeType, "image/*")) {
            processor = new ImageAttachmentProcessor(context, fragmentManager, attachment,
                    callback, ResizeType.ORIGINAL.ordinal(), draftId);
        } else {
            processor = new DefaultAttachmentProcessor(context, attachment, callback, 0);
        }
        callback.mProcessor = processor;
        if (state != STATE_READY) {
            processor.markComposeKilled();
        }
        mQueue.add(processor);
        processQueue();
    }

    /**
     * Starts the next processor when none runs, on the main thread's next turn: the compose
     * screen runs the queue in onResume before it counts as visible, and an image that waits
     * for it to be visible holds the ones after it.
     */
    public void processQueue() {
        if (mCurrent != null || mQueue.isEmpty()) {
            return;
        }
        AttachmentProcessor next = mQueue.poll();
        mCurrent = next;
        mCurrentProcessed = false;
        mCallback.setProcessingState(STATE_PROCESSING);
        Utility.getMainThreadHandler().post(() -> {
            // Not when the processors were cancelled meanwhile
            if (mCurrent == next) {
                next.start();
            }
        });
    }

    /** Drops every queued and running processor. */
    public void cancelAll() {
        mQueue.clear();
        mCurrent = null;
        mCallback.setProcessingState(STATE_READY);
    }

    /** The next image processor resumes this resize instead of asking again. */
    public void restoreResizeTask(Intent resizeIntent) {
        mPendingIntent = resizeIntent;
    }

    /** The attachments of the running and the queued processors. */
    public ArrayList<EmailContent.Attachment> getPendingAttachments() {
        ArrayList<EmailContent.Attachment> pending = new ArrayList<>();
        if (mCurrent != null && !mCurrentProcessed) {
            pending.add(mCurrent.getAttachment());
        }
        for (AttachmentProcessor processor : mQueue) {
            pending.add(processor.getAttachment());
        }
        return pending;
    }

    private void finish(AttachmentProcessor processor) {
        if (mCurrent != processor) {
            return;
        }
        mCurrent = null;
        if (mQueue.isEmpty()) {
            mCallback.setProcessingState(STATE_READY);
        }
        mCallback.onProcessorFinished(processor);
        mCallback.onAttachmentCompleted(processor.getAttachment());
        processQueue();
    }

    /** One processor's callback: the queue's part here, the rest goes to the compose screen. */
    private class ProcessorCallback implements AttachmentProcessor.ProcessorCallback {
        private AttachmentProcessor mProcessor;

        @Override
        public void onAttachmentReady(EmailContent.Attachment attachment) {
            finish(mProcessor);
        }

        @Override
        public void onProcessed(AttachmentProcessor processor) {
            // The content is final; it is no longer pending when the state is saved.
            mQueue.remove(processor);
            if (mCurrent == processor) {
                mCurrentProcessed = true;
            }
        }

        @Override
        public boolean isComposeVisible() {
            return mCallback.isActive();
        }

        @Override
        public void setResult(int which) {
            // The dialog reads its chosen row itself when a button is pressed.
        }

        @Override
        public void cancel() {
            mCallback.onAttachmentError(mProcessor.getAttachment(), 0);
            finish(mProcessor);
        }

        @Override
        public Intent getPendingIntent() {
            Intent intent = mPendingIntent;
            mPendingIntent = null;
            return intent;
        }

        @Override
        public void execute(ImageAttachmentProcessor.ResizeImageTask task) {
            mCallback.onResizeTaskStarted(task);
        }

        @Override
        public void processWhenVisible(AttachmentProcessor processor) {
            if (mCurrent == processor) {
                mCurrent = null;
            }
            mQueue.addFirst(processor);
        }

        @Override
        public Intent getLaunchIntent() {
            return mCallback.getLaunchIntent();
        }

        @Override
        public Pair<Boolean, Integer> checkLimits(EmailContent.Attachment attachment) {
            return mCallback.checkLimits(attachment);
        }

        @Override
        public void setProcessingState(int state) {
            mCallback.setProcessingState(state);
        }

        @Override
        public void onProcessorStarted(AttachmentProcessor processor) {
            mCallback.onProcessorStarted(processor);
        }

        @Override
        public void onProcessorFinished(AttachmentProcessor processor) {
            finish(processor);
        }

        @Override
        public void onAttachmentCompleted(EmailContent.Attachment attachment) {
            mCallback.onAttachmentCompleted(attachment);
        }

        @Override
        public void onResizeTaskStarted(ImageAttachmentProcessor.ResizeImageTask task) {
            mCallback.onResizeTaskStarted(task);
        }

        @Override
        public void onAttachmentTooLarge(EmailContent.Attachment attachment, int maxSize) {
            mCallback.onAttachmentTooLarge(attachment, maxSize);
        }

        @Override
        public void addAttachment(EmailContent.Attachment attachment) {
            mCallback.addAttachment(attachment);
        }

        @Override
        public void onAttachmentReplaced(EmailContent.Attachment oldAttachment,
                EmailContent.Attachment newAttachment, boolean hasChanged) {
            mCallback.onAttachmentReplaced(oldAttachment, newAttachment, hasChanged);
        }

        @Override
        public void onAttachmentPrepared(EmailContent.Attachment attachment) {
            mCallback.onAttachmentPrepared(attachment);
        }

        @Override
        public boolean isActive() {
            return mCallback.isActive();
        }

        @Override
        public boolean hasStoragePermission() {
            return mCallback.hasStoragePermission();
        }

        @Override
        public void onAttachmentError(EmailContent.Attachment attachment, int errorCode) {
            mCallback.onAttachmentError(attachment, errorCode);
        }

        @Override
        public void onAttachmentsCleared() {
            mCallback.onAttachmentsCleared();
        }
    }
}
