package com.velnenor.email.attachment;

import android.content.Intent;
import android.util.Pair;

import com.velnenor.emailcommon.provider.EmailContent;

/**
 * Prepares one attachment that is added to a message being composed (an image may be resized
 * first). AttachmentProcessorHandler queues the processors and runs them one at a time.
 */
public interface AttachmentProcessor {

    /** Starts processing; the processor reports back through its callback. */
    void start();

    /** The compose screen was killed while this processor waited; no dialog may be shown. */
    void markComposeKilled();

    /** The attachment being processed. */
    EmailContent.Attachment getAttachment();

    /**
     * What the compose screen (the attachments fragment) does for the processors.
     */
    interface AttachmentProcessorCallback {
        Intent getLaunchIntent();

        /** First: within the limits; second: the limit that was exceeded. */
        Pair<Boolean, Integer> checkLimits(EmailContent.Attachment attachment);

        void setProcessingState(int state);

        void onProcessorStarted(AttachmentProcessor processor);

        void onProcessorFinished(AttachmentProcessor processor);

        void onAttachmentCompleted(EmailContent.Attachment attachment);

        void onResizeTaskStarted(ImageAttachmentProcessor.ResizeImageTask resizeImageTask);

        void onAttachmentTooLarge(EmailContent.Attachment attachment, int maxSize);

        void addAttachment(EmailContent.Attachment attachment);

        void onAttachmentReplaced(EmailContent.Attachment oldAttachment,
                EmailContent.Attachment newAttachment, boolean hasChanged);

        void onAttachmentPrepared(EmailContent.Attachment attachment);

        /** True while the compose screen is resumed. */
        boolean isActive();

        boolean hasStoragePermission();

        /** 100: the image could not be resized; 101: file missing; 102: unknown. */
        void onAttachmentError(EmailContent.Attachment attachment, int errorCode);

        void onAttachmentsCleared();
    }

    /**
     * What AttachmentProcessorHandler adds for each processor it runs: the queue, a resize
     * interrupted when the screen was killed, and the tasks it starts.
     */
    interface ProcessorCallback extends AttachmentProcessorCallback {
        void onAttachmentReady(EmailContent.Attachment attachment);

        void onProcessed(AttachmentProcessor processor);

        boolean isComposeVisible();

        /** The item chosen in a processor's dialog. */
        void setResult(int which);

        /** Drops the running processor's attachment and goes on with the queue. */
        void cancel();

        /** A restored resize intent, handed out once; null when there is none. */
        Intent getPendingIntent();

        void execute(ImageAttachmentProcessor.ResizeImageTask task);

        /** Runs the processor again when the compose screen is visible. */
        void processWhenVisible(AttachmentProcessor processor);
    }
}
