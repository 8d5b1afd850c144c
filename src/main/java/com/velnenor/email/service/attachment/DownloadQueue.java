package com.velnenor.email.service.attachment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.velnenor.email.AttachmentInfo;
import com.velnenor.email.EmailConnectivityManager;
import com.velnenor.email.attachment.AttachmentStorage;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.service.jobs.SendPendingMailsJob;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.service.EmailServiceProxy;
import com.velnenor.emailcommon.service.IEmailServiceCallback;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Tracks download requests that are queued or in progress.
 */
class DownloadQueue {
    /**
     * Hooks the queue uses to reach the email service, run the watchdog and report queue changes.
     */
    public interface Callback {
        IEmailServiceCallback getServiceCallback();
        Intent getServiceIntent(long accountId);
        void scheduleWatchdog();
        default void onDownloadStarted(long attachmentId) {
        }
        void cancelWatchdog();
        void onQueueChanged();
        boolean shouldStopWatchdog();
    }

    protected static final int PRIORITY_NONE = -1;
    protected static final int PRIORITY_BACKGROUND = 0;
    protected static final int PRIORITY_FOREGROUND = 2;

    private static final int PRIORITY_IMMEDIATE = 1;

    /**
     * A failure count must exceed this to block prefetching, so an attachment is skipped from its
     * sixth failed download on.
     */
    private static final int ATTACHMENT_RETRY_COUNT = 5;

    @SuppressLint("UseSparseArrays")
    final Map<Long, DownloadRequest> activeRequests = new ConcurrentHashMap<>();
    /**
     * Membership and order in this set come from DownloadComparator, not from equals. Requests
     * stay here while they are active and leave only in endDownload or on cancel.
     */
    private final NavigableSet<DownloadRequest> queue;
    private final CanPrefetchForAccount prefetchGate;
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, Integer> failureCounts = new HashMap<>();

    private final Context context;
    private final Callback callback;

    DownloadQueue(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        queue = new ConcurrentSkipListSet<>(new DownloadComparator());
        prefetchGate = new CanPrefetchForAccount(new AttachmentDownloadService.AccountManagerStub(context));
    }

    /**
     * Linear scan of the queue only; an active prefetch request that was never queued is not
     * found.
     */
    DownloadRequest findRequest(long id) {
        for (DownloadRequest req: queue) {
            if (req.attachmentId == id) {
                return req;
            }
        }
        return null;
    }

    public String priorityName (int priority) {
        switch(priority) {
            case PRIORITY_NONE:
                return "PRIORITY_NONE";
            case PRIORITY_BACKGROUND:
                return "PRIORITY_BACKGROUND";
            // Flag 4 downloads, which are for sending mail, are logged under this name.
            case PRIORITY_IMMEDIATE:
                return "PRIORITY_SEND_MAIL";
            case PRIORITY_FOREGROUND:
                return "PRIORITY_FOREGROUND";
            default:
                return "(unknown priority)";
        }
    }

    /**
     * Finishes a download: counts failures, removes the finished request from the queue,
     * updates the attachment and schedules sending of an outgoing message once none of
     * its attachments are left to download.
     */
    void endDownload(final long attachmentId, final int statusCode) {
        Elog.debugWithTag("AttachmentDownloadQueue", "endDownload: " + attachmentId
                + ", status:" + statusCode);

        // Count failures before touching the queue, so a retried request (status 32) also counts
        // as a failure.
        activeRequests.remove(attachmentId);
        Integer failureCount = failureCounts.remove(attachmentId);

        // Count failures so that attachments failing too often are not prefetched again
        if (statusCode != 0) {
            // First failure stores 1, the next 2, and so on.
            final int newFailureCount = (failureCount == null ? 0 : failureCount) + 1;
            failureCounts.put(attachmentId, newFailureCount);
        }

        final DownloadRequest req = findRequest(attachmentId);
        if (statusCode == 32) {
            // The request stays queued and will be retried
            Elog.warnWithTag("AttachmentDownloadQueue",
                    "== The download for attachment #" + attachmentId + " will be retried");

        } else {
            // Remove the download request
            if (req != null) {
                queue.remove(req);
            }

            if (Elog.isLoggingEnabled()) {
                String sensitiveStatus = statusCode == 0
                        ? "Success" : "Error " + statusCode;

                Elog.warnWithTag("AttachmentDownloadQueue", "<< Download finished for attachment #"
                        + attachmentId + "; " + (req != null
                        ? (System.currentTimeMillis() - req.requestTime) / 1000L : 0L)
                        + " seconds from request, status: " + sensitiveStatus
                );
            }

            EmailContent.Attachment attachment =
                    EmailContent.Attachment.load(context, attachmentId);
            if (attachment != null) {
                final long accountKey = attachment.accountKey;
                // Adds the attachment size to the account's cached total for every finished status
                // except 32.
                long cachedSize = prefetchGate.cacheSizes.get(accountKey, 0L);
                cachedSize += attachment.size;
                prefetchGate.cacheSizes.put(accountKey, cachedSize);

                boolean deleteAttachment = true;
                // Only a send-mail download (flag 4) that ends with status 17 deletes the
                // attachment row; deleteAttachment tells the later steps not to update a deleted
                // row.
                if (((attachment.flags & 4) != 0) && statusCode == 17) {
                    EmailContent.delete(context, EmailContent.Attachment.CONTENT_URI, attachment.id);
                    NotificationController.getInstance(context)
                            .showAttachmentDownloadFailed(context, attachment);
                } else {
                    deleteAttachment = false;
                }
                // Either download flag qualifies. req must be non-null because its accountId is
                // used, so prefetches, which are never queued, never schedule a send.
                if (((attachment.flags & 6) != 0)
                        && (req != null)
                        && !Utility.hasUnloadedAttachments(context, attachment.messageKey)
                        && !Utility.hasPendingDownloads(context, attachment.messageKey)) {
                    // All attachments of the outgoing message are done, so send it
                    Elog.warnWithTag("AttachmentDownloadQueue",
                            "== Downloads finished for outgoing msg #" + req.messageId);
                    SendPendingMailsJob.schedulePendingSend(context, req.accountId);
                }
                // For status 16 the flags are left as they are, even when the message still
                // exists.
                if (statusCode == 16) {
                    // Without a valid message the attachment is of no use any more
                    if (EmailContent.Message.load(context, attachment.messageKey) == null) {
                        EmailContent.delete(context, EmailContent.Attachment.CONTENT_URI, attachment.id);
                    }
                } else if (!deleteAttachment) {
                    // Clear the download request flags
                    ContentValues cv = new ContentValues();
                    // Clears bits 2 and 4 in the local object as well as in the stored row.
                    cv.put("flags", attachment.flags &= ~6);
                    attachment.update(context, cv);
                }
            }
        }
        // Runs for every status, including a retry.
        callback.onQueueChanged();
    }

    /**
     * An active attachment is ignored. A queued request keeps its original priority and request
     * time even when the attachment's flags now give another priority.
     */
    public void queueDownload(EmailContent.Attachment attachment) {
        if (activeRequests.containsKey(attachment.id)) {
            return;
        }
        final DownloadRequest req = findRequest(attachment.id);
        final int priority = getPriority(attachment);
        // Neither download flag is set, so any queued request for the attachment is withdrawn.
        if (priority == PRIORITY_NONE) {
            Elog.infoFormattedWithTag("AttachmentDownloadQueue", "== Attachment changed: "
                    + attachment.id, new Object[0]);
            if (req != null) {
                Elog.infoFormattedWithTag("AttachmentDownloadQueue", "== Attachment " + attachment.id
                                + " was in queue, removing", new Object[0]);
                queue.remove(req);
            }
        } else {
            DownloadRequest newMessage;
            if (req == null) {
                newMessage = new DownloadRequest(context, attachment, priority);
                queue.add(newMessage);
            } else {
                newMessage = req;
            }
            Elog.infoFormattedWithTag("AttachmentDownloadQueue",
                    "== Download queued for attachment " + attachment.id
                            + ", class " + newMessage.priority
                            + ", priority time " + newMessage.requestTime,
                    new Object[0]
            );
        }
        callback.onQueueChanged();
    }

    boolean isIdle() {
        return queue.isEmpty() && activeRequests.isEmpty();
    }

    DownloadRequest getActiveRequest(long attachmentId) {
        return activeRequests.get(attachmentId);
    }

    /**
     * If the queue has room, start any download requests for which connections are
     * available. If there is still room while master sync is enabled and Wi-Fi is
     * the current network, start prefetching an attachment in the background.
     */
    void processQueue() {
        Elog.warnWithTag("AttachmentDownloadQueue",
                "== Checking attachment queue, " + queue.size() + " entries");

        // At most two downloads run at a time
        for (Iterator<DownloadRequest> it = queue.descendingIterator();
             it.hasNext() && activeRequests.size() < 2;) {

            DownloadRequest req = it.next();
            // For now, allow only one download per account at a time.
            if (countRequestsForAccount(req.accountId) >= 1) {
                Elog.warnWithTag("AttachmentDownloadQueue",
                        "== Skip #" + req.attachmentId + "; maxed for acct #" + req.accountId);
                continue;
            }
            startIfPossible(req);
        }

        // Prefetch only with master sync enabled and on Wi-Fi
        boolean masterSyncEnabled =
                EmailConnectivityManager.getInstance(context).isMasterSyncEnabled();
        if (!masterSyncEnabled) {
            return;
        }
        boolean wifiActive =
                EmailConnectivityManager.getInstance(context).getCurrentNetworkType() ==
                        ConnectivityManager.TYPE_WIFI;
        if (!wifiActive) {
            return;
        }
        // Prefetch only when no download is active: 2 - 0 = 2 passes, while 2 - 1 = 1 does not.
        int prefetchAvailCount = 2 - activeRequests.size();
        if (prefetchAvailCount > 1) {
            // Get the next prefetchable attachment (if any)
            EmailContent.Attachment nextAttachment = findNextAttachment();
            if (nextAttachment != null) {
                // The prefetch request is never added to the queue; it lives only in
                // activeRequests.
                final DownloadRequest req = new DownloadRequest(context,
                        nextAttachment, PRIORITY_BACKGROUND);
                startIfPossible(req);
            }
        }
    }

    /**
     * Drops timed-out downloads from the active requests so that they can be started again.
     */
    void checkTimeouts() {
        if (callback.shouldStopWatchdog()) {
            stopWatchdog();
            return;
        }
        final long now = System.currentTimeMillis();
        for (DownloadRequest item: activeRequests.values()) {
            if (now - item.lastActivityTime >
                    AttachmentDownloadService.watchdogIntervalMillis) {
                Elog.warnWithTag("AttachmentDownloadQueue",
                        "== Download of " + item.attachmentId + " timed out");
                removeRequest(item);
            }
        }
        // Without a network, restarting downloads would only fail again.
        if (EmailConnectivityManager.getInstance(context).hasActiveNetwork()) {
            processQueue();
        }
        // Keep the watchdog running while downloads are active.
        if (!activeRequests.isEmpty()) {
            Elog.warnWithTag("AttachmentDownloadQueue",
                    "Reschedule watchdog...");
            callback.scheduleWatchdog();
        }
    }

    /**
     * Remove a download request from activeRequests
     */
    private void removeRequest(final DownloadRequest downloadState) {
        activeRequests.remove(downloadState.attachmentId);
    }

    /**
     * Returns the number of active requests for an account
     */
    private int countRequestsForAccount(final long accountId) {
        int ct = 0;
        for (DownloadRequest request: activeRequests.values()) {
            if (request.accountId == accountId) {
                ct += 1;
            }
        }
        return ct;
    }

    /**
     * Returns the next attachment that can be auto-loaded, if available
     *
     * @return the attachment
     */
    @Nullable
    private EmailContent.Attachment findNextAttachment() {
        final ContentResolver resolver = context.getContentResolver();
        try (
                // Check the most recent attachments first
                Cursor c = resolver.query(EmailContent.uriWithLimit(EmailContent.Attachment.CONTENT_URI, 25),
                AttachmentInfo.PROJECTION,
                        "contentUri isnull AND flags=0 AND messageKey IN (SELECT _id FROM Message WHERE mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (1,2,6,5))",
                        null, "_id DESC")
        ) {
            if (c == null) return null;
            while (c.moveToNext()) {
                // Column positions follow AttachmentInfo.PROJECTION: 0 is the attachment id, 4 the
                // account id.
                final long accountId = c.getLong(4);
                final long attachmentId = c.getLong(0);
                // Find out if this account may prefetch another attachment
                final File cacheDir = AttachmentStorage.getCacheDirectory(context, accountId);
                final Account account = Account.load(context, accountId);
                // An attachment whose account no longer exists is deleted here as a side effect of
                // searching.
                if (account == null) {
                    EmailContent.delete(context, EmailContent.Attachment.CONTENT_URI,
                            attachmentId);
                    continue;
                }
                if (!prefetchGate.canPrefetch(account, cacheDir)) {
                    continue;
                }

                if (new AttachmentInfo(context, c).isEligibleForDownload()) {
                    // Load the attachment.
                    EmailContent.Attachment attachment =
                            EmailContent.Attachment.load(context, attachmentId);
                    if (attachment == null) continue;
                    Integer failureCount = failureCounts.get(attachment.id);
                    if (failureCount != null
                            && failureCount > ATTACHMENT_RETRY_COUNT) {
                        continue;
                    }
                    return attachment;
                }
            }
        }
        return null;
    }

    /**
     * Starts the download for this request unless the service is unavailable or the
     * request is already active.
     * @return true if the download was attempted; false if it can't be started now
     */
    private boolean startIfPossible(final DownloadRequest req) {

        // Get the service
        final Intent intent = callback.getServiceIntent(req.accountId);
        if (intent == null) {
            return false;
        }
        final boolean isMaxedOut = activeRequests.get(req.attachmentId) != null;
        // If already loading, bail
        if (isMaxedOut) {
            return false;
        }
        // Start the download
        try {
            Elog.warnWithTag("AttachmentDownloadQueue",
                    ">> Starting download for attachment #" + req.attachmentId
                            + ", priority = " + priorityName(req.priority)
            );
            startDownload(intent, req);
        } catch (RemoteException re) {
            // Service is gone, forget about it
            removeRequest(req);
        }
        return true;
    }

    /**
     * Returns download priority for an attachment.
     */
    private static int getPriority (final EmailContent.Attachment attachment) {
        // Flag 4 requests a download for sending mail, flag 2 a foreground download
        int priority;
        if ((attachment.flags & 4) != 0) {
            priority = PRIORITY_IMMEDIATE;
        } else if ((attachment.flags & 2) != 0){
            priority = PRIORITY_FOREGROUND;
        } else {
            priority = PRIORITY_NONE;
        }
        return priority;
    }

    /**
     * Removes a queued download request. Active downloads are not cancelled.
     * @return false if the download is active or could not be removed from the queue
     */
    boolean cancelDownload(final long attachId) {
        final DownloadRequest req = activeRequests.get(attachId);
        if (req != null) {
            return false;
        }
        final DownloadRequest toRemove = findRequest(attachId);
        // An attachment that is not queued counts as removed.
        return toRemove == null || queue.remove(toRemove);
    }

    /**
     * Entry point to start an actual download.
     */
    private void startDownload(final Intent intent, final DownloadRequest req)
            throws RemoteException {
        req.startTime = System.currentTimeMillis();
        // Registered before the remote call, so the RemoteException handler in startIfPossible has
        // an entry to remove.
        activeRequests.put(req.attachmentId, req);
        final IEmailServiceCallback callback = this.callback.getServiceCallback();
        new EmailServiceProxy(context, intent)
                .loadAttachment(
                        callback,
                        req.accountId,
                        req.attachmentId,
                        req.priority != PRIORITY_FOREGROUND
                );

        this.callback.scheduleWatchdog();
        this.callback.onDownloadStarted(req.attachmentId);
    }

    private void stopWatchdog() {
        callback.cancelWatchdog();
    }

    int queueSize() {
        return queue.size();
    }

    Iterator<DownloadRequest> snapshotDescendingIterator() {
        // The copy keeps the queue's comparator, because the SortedSet constructor is chosen.
        // Later queue changes do not disturb the iteration.
        return new TreeSet<>(queue).descendingIterator();
    }
}
