package com.velnenor.email.attachment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.velnenor.emailcommon.provider.EmailContent;

/**
 * Adds an attachment as it is, after checking the size limits. Subclasses change the content
 * first (ImageAttachmentProcessor).
 */
public class DefaultAttachmentProcessor implements AttachmentProcessor {

    protected final Context mContext;
    protected final EmailContent.Attachment mAttachment;
    /** The handler's callback; AttachmentProcessorHandler gives every processor one. */
    protected final ProcessorCallback mCallback;
    /** Ordinal of the ResizeType preselected in a resize dialog. */
    protected final int mDefaultTypeIndex;
    private boolean mPrepared;

    public DefaultAttachmentProcessor(Context context, EmailContent.Attachment attachment,
            AttachmentProcessorCallback callback, int defaultResizeValue) {
        mContext = context;
        mAttachment = attachment;
        mCallback = (ProcessorCallback) callback;
        mDefaultTypeIndex = defaultResizeValue;
    }

    @Override
    public EmailContent.Attachment getAttachment() {
        return mAttachment;
    }

    @Override
    public void markComposeKilled() {
    }

    @Override
    public void start() {
        mCallback.onProcessorStarted(this);
        if (!prepareProcessing()) {
            notifyComplete();
            return;
        }
        processAttachment();
        onComplete();
    }

    /**
     * Adds the attachment to the message and its view once. Returns false, and reports the limit,
     * when the attachment is too large.
     */
    boolean prepareProcessing() {
        if (mPrepared) {
            return true;
        }
        Pair<Boolean, Integer> limits = mCallback.checkLimits(mAttachment);
        if (limits != null && !limits.first) {
            mCallback.onAttachmentTooLarge(mAttachment, limits.second);
            return false;
        }
        mPrepared = true;
        mCallback.addAttachment(mAttachment);
        mCallback.onAttachmentPrepared(mAttachment);
        return true;
    }

    /** Keeps the attachment as it is. */
    void processAttachment() {
        prepareProcessing();
    }

    void onComplete() {
        notifyComplete();
    }

    /** Tells the handler that this processor is done, so the next one may start. */
    protected void notifyComplete() {
        mCallback.onProcessorFinished(this);
    }

    /**
     * Puts the new attachment in the place of the old one in the message being composed.
     * hasChanged tells that the content (not only the shown state) changed.
     */
    protected void copyAttachmentFields(EmailContent.Attachment oldAttachment,
            EmailContent.Attachment newAttachment, boolean hasChanged) {
        mCallback.onAttachmentReplaced(oldAttachment, newAttachment, hasChanged);
    }

    /** A result held in another file than the original is kept until the draft is done. */
    protected boolean isCacheable(EmailContent.Attachment result) {
        return result.contentUri != null
                && !TextUtils.equals(result.contentUri, mAttachment.contentUri);
    }

    /** Sets the status and reports it as an error of the attachment. */
    protected void setAttachmentStatus(EmailContent.Attachment attachment, int status) {
        attachment.status = status;
        mCallback.onAttachmentError(attachment, status);
    }
}
