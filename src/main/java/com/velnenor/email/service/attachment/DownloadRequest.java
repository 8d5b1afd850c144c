package com.velnenor.email.service.attachment;

import android.content.Context;

import com.velnenor.emailcommon.provider.EmailContent;

/**
 * A download request, as placed on the download queue.
 * The fields are package-private because this is a package-local class.
 */
class DownloadRequest {
    // Values used while the item is in the queue
    final long accountId;
    final long messageId;
    final long attachmentId;
    final long requestTime;
      // time of request
    final int priority;
      // queue priority
    // Values used while the download is in progress
    long startTime;
      // the time the download actually started
    long lastActivityTime;
      // for finding hung transfers
    int retryCount;
    int errorCount;

    /**
     * The message is looked up once, at construction, to record the account and message.
     */
    DownloadRequest(final Context context,
                    final EmailContent.Attachment att, final int priority) {
        this.attachmentId = att.id;
        EmailContent.Message message = EmailContent.Message.load(context, att.messageKey);
        if(message!=null) {
            this.accountId = message.accountKey;
            this.messageId = message.id;
        } else {
            // In case of invalid attachment messageId, use -1 as accountId and messageId
            this.accountId = -1;
            this.messageId = -1;
        }
        this.priority = priority;
        // Also taken when the request is created for a prefetch that never enters the queue.
        this.requestTime = System.currentTimeMillis();
    }

    /**
     * Equality in the queue means "refers to the same attachment."
     * @param object the download request to compare to
     */
    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof DownloadRequest)) {
            return false;
        }
        // Two requests for the same attachment are equal whatever their priority or times.
        return ((DownloadRequest) object).attachmentId == this.attachmentId;
    }

    @Override
    public int hashCode() {
        // Truncating the id keeps equal attachment ids on equal hashes, as equals requires.
        return (int) attachmentId;
    }
}
