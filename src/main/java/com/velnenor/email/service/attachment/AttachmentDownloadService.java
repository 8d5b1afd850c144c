/*
 * Runs attachment downloads on one shared background handler thread through a single live service
 * instance held in a static field. Public static entry points post work to that thread, where
 * startService creates the instance on demand, queues any request and posts run(), which drives
 * DownloadQueue and stops the instance once the queue is idle. Status reports from the account
 * service and progress from Controller are posted back to the same thread and written onto the
 * active DownloadRequest. A delayed Watchdog checks timeouts, and a JobScheduler job is scheduled
 * when a download starts in the background or the process leaves the foreground; stopSelf cancels
 * that job.
 */
package com.velnenor.email.service.attachment;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.LongSparseArray;

import com.velnenor.email.Controller;
import com.velnenor.email.EmailConnectivityManager;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.service.IEmailServiceCallback;
import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.mail.log.Elog;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Attachment downloader service.
 *
 * All work runs on a shared handler thread. While downloads run and the app is not
 * in the foreground, a keep-alive job is scheduled.
 * The service stops itself when the download queue is idle.
 */
public class AttachmentDownloadService implements DefaultLifecycleObserver, EmailConnectivityManager.EmailConnectivityListener, DownloadQueue.Callback, Runnable {
    /////////////////////////////////////////////////////////////
    /// All Constants
    /////////////////////////////////////////////////////////////
    /**
     * JOB ID to be passed to {@link android.app.job.JobInfo.Builder} to create a schedule.
     */
    private static final int KEEP_ALIVE_SCHEDULE_ID = 201326592;

    /**
     * Delay before the watchdog runs.
     */
    private static final long queueDelayMillis = TimeUnit.SECONDS.toMillis(20);
    static final long watchdogIntervalMillis = TimeUnit.SECONDS.toMillis(30);

    /////////////////////////////////////////////////////////////
    /// Static fields
    /////////////////////////////////////////////////////////////
    @SuppressLint("StaticFieldLeak") // ok. this is a service
    static volatile AttachmentDownloadService instance = null;
    /**
     * Counts constructions; each new instance takes the incremented value as its serviceId, so the
     * newest instance has a serviceId equal to this count, which stopSelf compares before
     * cancelling the keep-alive job.
     */
    private static int instanceCount = 0;

    /**
     * All requests are sent to and performed by the same handler thread
     */
    private static final HandlerThread handlerThread;
    static {
        handlerThread = new HandlerThread("AttachmentDownloadServiceHandler");
        handlerThread.start(); // must start to create the looper
    }

    private static final Handler handler;

    static {
        // getLooper waits until the started thread has created its looper, so this block must come
        // after the one that starts the thread.
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Start this service if not running.
     * @param context for creating the service
     * @param request that will be queued in the service instance.
     */
    private static void startService(Context context, @Nullable EmailContent.Attachment request) {
        // Throws IllegalStateException off the handler thread, so other threads go through
        // startDownloadService, postStartAndEnqueue or attachmentChanged, which post here.
        checkHandlerThread();
        Elog.info(AttachmentDownloadService.class, "startService: ");
        // A stopped instance counts as not running, so a fresh instance replaces it; the
        // application context is used because the instance is kept in a static field.
        AttachmentDownloadService instance = getRunningService();
        if (instance == null) {
            instance = new AttachmentDownloadService(context.getApplicationContext());
            AttachmentDownloadService.instance = instance;
        }
        // Runs for new and existing instances alike: the request, if any, is queued and a run of
        // the queue is posted.
        instance.handleStartCommand(request);
    }

    /** Starts the service on its handler thread, queueing the request when there is one. */
    public static void startDownloadService(Context context,
            @Nullable EmailContent.Attachment request) {
        handler.post(() -> startService(context, request));
    }

    /**
     * Same as startService and posted by postStartAndEnqueue, so it also requires the handler
     * thread.
     */
    private static void startAndEnqueue(Context context, EmailContent.Attachment attachment) {
        startService(context, attachment);
    }

    /**
     * Returns whether the attachment is in the queue of the running service.
     * @param attachmentId is attachment Id.
     */
    public static boolean isDownloading(long attachmentId) {
        // Checks for any request the queue holds via findRequest, whether or not it is active;
        // with no running service the answer is false.
        AttachmentDownloadService service = getRunningService();
        if (service != null) return service.isEnqueued(attachmentId);
        return false;
    }

    /**
     * Returns whether the attachment download is in progress in the running service.
     * @param attachmentId is attachment Id.
     */
    public static boolean isQueued(long attachmentId) {
        // Checks only requests DownloadQueue reports through getActiveRequest, so a request still
        // waiting in the queue returns false.
        AttachmentDownloadService service = getRunningService();
        if (service != null) return service.isInQueue(attachmentId);
        return false;
    }

    /**
     * Dequeue attachment if service is running.
     * @param attachmentId is attachment Id.
     */
    public static boolean removeAttachment(long attachmentId) {
        AttachmentDownloadService service = getRunningService();
        // Returns the result of DownloadQueue.cancelDownload, or false when no service is running.
        if (service != null) return service.removeFromQueue(attachmentId);
        return false;
    }

    public static int getQueueSize() {
        // Zero both when no service is running and when the running queue is empty.
        AttachmentDownloadService service = getRunningService();
        if (service != null) return service.getQueueCount();
        return 0;
    }

    /**
     * Stops the running service on the handler thread.
     */
    public static void stopServiceAsync() {
        // Posted so stopServiceNow runs on the handler thread, where checkHandlerThread requires
        // it; messages already queued before it run first.
        handler.post(() -> {
            stopServiceInternal();
        });
    }

    public static void dumpState() {
        AttachmentDownloadService service = getRunningService();
        String dumpString = "Not running";
        if (service != null) {
            final StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);
            // The finally closes the PrintWriter even if dump throws; closing a StringWriter has
            // no effect, so writer.toString still works afterward.
            try {
                service.dump(printer);
            } finally {
                printer.close();
            }
            dumpString = "dump: " + writer.toString();
        }
        Elog.warn(AttachmentDownloadService.class, dumpString);
    }

    private static void cancelAll() {
        AttachmentDownloadService service = getRunningService();
        if (service != null) {
            // Asks the running queue to check its requests for timeouts; nothing happens once the
            // service is stopped.
            service.downloadQueue.checkTimeouts();
        }
    }

    /////////////////////////////////////////////////////////////
    /// All package/private methods
    /////////////////////////////////////////////////////////////
    private static void stopServiceNow() {
        checkHandlerThread();
        AttachmentDownloadService service = getRunningService();
        if (service != null) {
            // stopSelf verifies the handler thread again and marks the instance stopped.
            service.stopSelf();
        }
    }

    // this won't work if handlerThread didn't start
    private static void checkHandlerThread() {
        if (Looper.myLooper() != handlerThread.getLooper()) {
            throw new IllegalStateException("MUST be called in context of handler thread.");
        }
    }

    @Nullable
    private static AttachmentDownloadService getRunningService() {
        // We're running if the instance has been set and has not been stopped
        AttachmentDownloadService instance = AttachmentDownloadService.instance;
        // Reads the volatile field once into a local so the null check and the stopped check apply
        // to the same instance.
        return instance != null && !instance.stopped
                ? instance
                : null;
    }

    /////////////////////////////////////////////////////////////
    /// Instance fields
    /////////////////////////////////////////////////////////////
    /**
     * The id identify service instances.
     */
    private final int serviceId;

    /**
     * Intents sent with calls to the account service.
     */
    private final LongSparseArray<Intent> intentsByAccount = new LongSparseArray<>(2);
    /**
     * One watchdog per instance; its messages are tagged with this instance, so removals here
     * never touch another instance's messages.
     */
    private final Watchdog watchdog = new Watchdog();
    /**
     * The context in which this service runs
     */
    final Context context;

    /**
     * The callback used by services to report download status
     */
    private final ServiceCallback serviceCallback;

    /**
     * Queue of pending downloads
     */
    private final DownloadQueue downloadQueue;

    /**
     * Set once this instance has stopped.
     */
    private volatile boolean stopped = false;
    /**
     * Set by keepAliveRunnable once the job is scheduled; stopSelf reads it to decide whether a
     * job needs cancelling.
     */
    private boolean keepAliveRequested;
    /**
     * The process-wide lifecycle, observed so onStop and postKeepAliveIfIdle can react to the app
     * leaving the foreground.
     */
    private final Lifecycle lifecycle;

    /**
     * Listens to changes to download progress from Controller.
     */
    private final ProgressListener progressListener;

    /**
     * Posted through the handler, so the flag is checked and set on one thread; after the first
     * run, later posts for this instance do nothing, and a stopped instance never schedules.
     */
    private final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (!keepAliveRequested && !stopped) {
                keepAliveRequested = true;
                KeepALive.scheduleJob(context);
            }
        }
    };

    @VisibleForTesting
    AttachmentDownloadService(Context context) {
        // constructor is called in handler thread.
        Elog.debug(getClass(), "AttachmentDownloadService: constructor");
        this.context = context;
        // Pre-increment gives the first instance id 1.
        this.serviceId = ++instanceCount;

        // Both intents are static and filled by the first instance built; later instances and
        // getServiceIntent reuse them.
        if (accountIntent == null) {
            accountIntent = EmailServiceUtils.getExchangeServiceIntent(context);
        }
        if (controllerIntent == null) {
            controllerIntent = new Intent(this.context, Controller.ControllerService.class);
        }

        this.serviceCallback = new ServiceCallback();
        this.downloadQueue = new DownloadQueue(context, this);

        // Registering with the process lifecycle ties keep-alive scheduling to foreground state;
        // stopSelf removes this observer again.
        this.lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        lifecycle.addObserver(this);

        this.progressListener = new ProgressListener();
        Controller.getInstance(context).addResultCallback(progressListener);

        // Refills the queue from attachments in the provider before listening for connectivity
        // changes, so the first posted run sees them.
        restoreQueue();
        EmailConnectivityManager.getInstance(this.context).addListener(this);
        // Posts the first run of the queue; if that run finds the queue idle, the instance stops
        // itself.
        onQueueChanged();
    }


    /**
     * Download status callback
     */
    private class ServiceCallback extends IEmailServiceCallback.Stub {
        @Override
        public void loadAttachmentStatus(final long messageId, final long attachmentId, final int status, final int progress) {
            // Controller is told at once on the calling thread, while the request fields are
            // updated in a post to the handler thread.
            Controller.getInstance(context).loadAttachmentStatus(messageId, attachmentId, status, progress);
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    updateStatus(messageId, attachmentId, status, progress);
                }
            });
        }
    }

    private void updateStatus(long messageId, long attachmentId, int status, int progress) {
        // stopSelf removes only the queue run, watchdog and keep-alive messages, so status updates
        // already posted can still reach here and are ignored.
        if (stopped) {
            return;
        }
        DownloadRequest req = downloadQueue.getActiveRequest(attachmentId);
        if (req != null) {
            if (Elog.isDebugBuild()) {
                // Only debug builds compute a label: 0 becomes Success, 1 In progress, any other
                // code its number.
                String statusString;
                switch (status) {
                    case 0:
                        statusString = "Success";
                        break;
                    case 1:
                        statusString = "In progress";
                        break;
                    default:
                        statusString = Integer.toString(status);
                        break;
                }
                // Final statuses are always logged; progress is logged only when at least 15 above
                // the value stored by the previous update, e.g. stored 20 with new 35 logs, 34
                // does not.
                if (status != 1) {
                    Elog.debug(AttachmentDownloadService.class, ">> Attachment " + attachmentId + ": " + statusString);
                } else if (progress >= req.errorCount + 15) {
                    Elog.debug(AttachmentDownloadService.class, ">> Attachment " + attachmentId + ": " + progress + "%");
                }
            }
            // The status is stored in retryCount and the progress in errorCount; dump prints them
            // under those labels.
            req.retryCount = status;
            req.errorCount = progress;
            // Wall-clock time of the latest callback, shown as the CB age in dump.
            req.lastActivityTime = System.currentTimeMillis();
        }
        // 1 means the download is still in progress
        if (status != 1) {
            // Any other status ends the download in the queue, even when no active request matched
            // the id.
            downloadQueue.endDownload(attachmentId, status);
        }
    }

    private class ProgressListener extends Controller.Result {
        @Override
        public void loadAttachmentCallback(MessagingException result, final long accountId, final long messageId,
                      final long attachmentId, final int progress) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    // Like updateStatus, a stopped instance ignores progress posts that arrive
                    // late.
                    if (stopped) {
                        return;
                    }
                    DownloadRequest req = downloadQueue.getActiveRequest(attachmentId);
                    if (req != null) {
                        // Only progress and activity time change here; the status field is left to
                        // updateStatus.
                        req.errorCount = progress;
                        req.lastActivityTime = System.currentTimeMillis();
                    }
                }
            });
        }
    }
    /**
     * Run the queue; it's assumed that we're running on the handler thread.
     * Runnable is called when the queue changes state (item added or network event)
     */
    @Override
    public void run() {
        if (stopped) {
            Elog.warn(AttachmentDownloadService.class, "Run loop called with mStop = true.");
            return;
        }
        // Reached through onQueueChanged, which removes any pending run first, so a burst of queue
        // changes collapses into one pass.
        downloadQueue.processQueue();
        if (downloadQueue.isIdle()) {
            Elog.info(AttachmentDownloadService.class, "*** All done; shutting down service");
            // stopped is set before stopSelf so getRunningService stops returning this instance at
            // once; stopSelf sets it again itself.
            stopped = true;
            stopSelf();
        }
    }

    /**
     * Shared across instances and written by the constructor on first use; volatile makes the
     * written values visible to other threads.
     */
    private static volatile Intent controllerIntent;
    private static volatile Intent accountIntent;


    @Override
    public IEmailServiceCallback getServiceCallback() {
        return serviceCallback;
    }

    /**
     * @param accountId to fetch
     *
     */
    @Override
    public Intent getServiceIntent(long accountId) {
        // Resolves once per account and caches the choice; e.g. a protocol of eas maps to
        // accountIntent, any other protocol to controllerIntent.
        Intent serviceIntent = intentsByAccount.get(accountId);
        if (serviceIntent == null) {
            String protocol = Account.getProtocol(context, accountId);
            // An account without a protocol returns null and is not cached, so a later call looks
            // it up again.
            if (protocol == null) {
                return null;
            }
            serviceIntent = controllerIntent;
            if (protocol.equals("eas")) {
                serviceIntent = accountIntent;
            }
            intentsByAccount.put(accountId, serviceIntent);
        }
        return serviceIntent;
    }

    int getQueueCount() {
        return downloadQueue.queueSize();
    }

    void addServiceIntentForTest(long accountId, Intent intent) {
        // Lets tests pin the intent for an account, bypassing the protocol lookup in
        // getServiceIntent.
        intentsByAccount.put(accountId, intent);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // An instance collected without having stopped raises IllegalStateException from the
        // finalizer.
        if (!stopped) {
            throw new IllegalStateException();
        }
    }

    /**
     * Download started, must run when app goes to background
     * until download finished.
     * @param attachmentId
     */
    @Override
    public void onDownloadStarted(long attachmentId) {
        // DownloadQueue callback; the keep-alive is posted here only if the app is already in the
        // background, since otherwise onStop posts it later.
        postKeepAliveIfIdle();
    }

    private void postKeepAliveIfIdle() {
        // Any state below STARTED, that is, the app not in the foreground, posts the keep-alive.
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            postKeepAlive();
        }
    }

    private void postKeepAlive() {
        // Posted rather than run directly so the flag in keepAliveRunnable is handled on the
        // handler thread.
        postToHandler(keepAliveRunnable);
    }

    private static void stopServiceInternal() {
        // stopServiceNow checks the handler thread, so this must run there, as posted by
        // stopServiceAsync.
        stopServiceNow();
    }

    public static void attachmentChanged(Context context, long attachmentId, int changeType) {
        Elog.info(AttachmentDownloadService.class, "attachmentChanged: ");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Contexts whose class name contains IsolatedContext skip the work entirely.
                if (context.getClass().getName().contains("IsolatedContext")) {
                    Elog.debug(AttachmentDownloadService.class, "Test context, should not here ");
                    return;
                }
                // The attachment is reloaded from the provider and its flags replaced with
                // changeType before queueing; an id no longer in the provider starts nothing.
                EmailContent.Attachment attachment = EmailContent.Attachment.restoreAttachmentWithId(context, attachmentId);
                if (attachment != null) {
                    attachment.flags = changeType;
                    startService(context, attachment);
                }
            }
        });
    }

    public static void postStartAndEnqueue(Context context, @Nullable EmailContent.Attachment attachment) {
        handler.post(() -> {
            startAndEnqueue(context, attachment);
        });
    }

    private void enqueue(EmailContent.Attachment attachment) {
        downloadQueue.queueDownload(attachment);
    }

    private void dump(PrintWriter pw) {
        pw.println("AttachmentDownloadService");

        long now = System.currentTimeMillis();
        // Holds the queue's monitor for the whole listing.
        synchronized (downloadQueue) {
            int count = downloadQueue.queueSize();
            pw.println("  Queue, " + count + " entries");
            for (Iterator<DownloadRequest> iterator = downloadQueue.snapshotDescendingIterator(); iterator.hasNext(); ) {
                DownloadRequest req = iterator.next();
                // active means DownloadQueue reports the request through getActiveRequest, printed
                // as [In progress].
                boolean active = isInQueue(req.attachmentId);
                pw.println("    Account: " + req.accountId + ", Attachment: " + req.attachmentId);
                pw.println("      Priority: " + req.priority + ", Time: " + req.requestTime + (active
                        ? " [In progress]"
                        : ""));
                EmailContent.Attachment att = EmailContent.Attachment.restoreAttachmentWithId(context, req.attachmentId);
                String name = null;
                if (att == null) {
                    name = "      Attachment not in database?";
                    pw.println(name);
                } else if (att.fileName != null) {
                    name = att.fileName;
                    String suffix = "[none]";
                    // The suffix keeps the dot, e.g. report.pdf gives .pdf; a name without a dot
                    // prints [none].
                    int lastDot = name.lastIndexOf('.');
                    if (lastDot >= 0) {
                        suffix = name.substring(lastDot);
                    }
                    pw.print("      Suffix: " + suffix);
                    String uri = att.getContentUri();
                    if (uri != null) {
                        pw.print(" ContentUri: " + uri);
                    }
                    pw.print(" Mime: ");
                    String mime = att.mimeType;
                    // A missing MIME type prints the type inferred from the file name followed by
                    // the marker [inferred].
                    if (mime == null) {
                        pw.print(AttachmentUtilities.inferMimeType(name, null));
                        mime = " [inferred]";
                    }
                    pw.print(mime);
                    name = " Size: " + att.size;
                    pw.println(name);
                }
                if (active) {
                    pw.println("      Status: " + req.retryCount + ", Progress: " + req.errorCount);
                    pw.println("      Started: " + req.startTime + ", Callback: " + req.lastActivityTime);
                    // Integer seconds, e.g. a start 61500 ms ago prints 61s.
                    long seconds = (now - req.startTime) / 1000;
                    pw.println("      Elapsed: " + seconds + "s");
                    // A nonpositive value means no callback time is recorded, and the CB line is
                    // skipped.
                    if (req.lastActivityTime > 0) {
                        seconds = (now - req.lastActivityTime) / 1000;
                        pw.println("      CB: " + seconds + "s");
                    }
                }
            }
        }
    }

    private void restoreQueue() {
        ContentResolver resolver = context.getContentResolver();
        // Selects the ids of attachments whose flags share at least one bit with the mask passed
        // as the argument, then loads each full attachment separately.
        Cursor c = resolver.query(EmailContent.Attachment.CONTENT_URI,
                EmailContent.ID_PROJECTION, "(flags & ?) != 0",
                new String[]{Integer.toString(6)},
                null);
        try {
            int count = c.getCount();
            Elog.debug(AttachmentDownloadService.class, "Count: " + count);
            while (c.moveToNext()) {
                long id = c.getLong(0);
                EmailContent.Attachment attachment = EmailContent.Attachment.restoreAttachmentWithId(context, id);
                // Ids whose attachment can no longer be loaded are skipped.
                if (attachment != null) {
                    downloadQueue.queueDownload(attachment);
                }
            }
        } catch (Exception e) {
            // Failures while restoring the queue are only printed
            e.printStackTrace();
        } finally {
            // The cursor is closed even when restoring fails partway through; a provider that
            // gives no cursor is such a failure too, printed above.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stops this instance and unregisters all its listeners and pending work.
     */
    private void stopSelf() {
        // Must run on the handler thread; every caller reaches it from there.
        checkHandlerThread();
        Elog.debug(getClass(), "stopSelf: ");
        stopped = true;
        // The job id is shared by all instances, so only the newest instance cancels it and a
        // stopping older instance leaves its replacement's job alone.
        if (instanceCount == serviceId && keepAliveRequested) {
            KeepALive.cancelJob(context);
        }
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        Lifecycle lifecycle = owner.getLifecycle();
        lifecycle.removeObserver(this);
        instance = null;
        Controller.getInstance(context).removeResultCallback(progressListener);
        // Removes only messages tagged with this instance for the queue run, watchdog and
        // keep-alive; other posted runnables still run and check stopped.
        removeFromHandler(this);
        removeFromHandler(watchdog);
        removeFromHandler(keepAliveRunnable);
        EmailConnectivityManager.getInstance(context).removeListener(this);
    }

    /////////////////////////////////////////////////////////////
    /// Handler thread only
    /////////////////////////////////////////////////////////////
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // The process lifecycle reached its stopped state; the keep-alive is posted whether or not
        // a download is active.
        postKeepAlive();
    }

    @Override
    public void onConnected() {
        // Both connectivity changes repost the queue run so processQueue can react to the new
        // network state.
        onQueueChanged();
    }

    @Override
    public void onDisconnected() {
        onQueueChanged();
    }

    @Override
    public void cancelWatchdog() {
        removeFromHandler(watchdog);
    }

    boolean isEnqueued(long attachmentId) {
        return downloadQueue.findRequest(attachmentId) != null;
    }

    boolean isInQueue(long attachmentId) {
        return downloadQueue.getActiveRequest(attachmentId) != null;
    }

    @Override
    public boolean shouldStopWatchdog() {
        return stopped;
    }

    boolean removeFromQueue(long id) {
        Elog.verbose(AttachmentDownloadService.class, "Dequeued attachmentId:  " + id);
        return downloadQueue.cancelDownload(id);
    }

    @Override
    public void scheduleWatchdog() {
        // Removing first keeps at most one pending watchdog per instance; each call pushes it back
        // to fire 20 seconds later.
        removeFromHandler(watchdog);
        postToHandlerDelayed(watchdog, queueDelayMillis);
    }

    private void handleStartCommand(@Nullable EmailContent.Attachment request) {
        Elog.debug(getClass(), "onStartCommand: ");
        if (request != null) {
            enqueue(request);
        }
        onQueueChanged();
    }

    @Override
    public void onQueueChanged() {
        // Remove then post: at most one run of the queue is pending, and a change during a pass
        // schedules another pass after it.
        removeFromHandler(this);
        postToHandler(this);
    }

    private void postToHandler(Runnable runnable) {
        // Message.obtain takes a pooled message that carries the runnable as its callback.
        Message msg = Message.obtain(handler, runnable);
        msg.obj = this; // tag with this instance so removals only affect it
        handler.sendMessage(msg);
    }

    private void postToHandlerDelayed(Runnable requeue, long watchdogIntervalMillis) {
        Message msg = Message.obtain(handler, requeue);
        msg.obj = this; // tag with this instance so removals only affect it
        handler.sendMessageDelayed(msg, watchdogIntervalMillis);
    }

    private void removeFromHandler(Runnable requeue) {
        // removeCallbacks with a token removes only messages whose obj is this instance and whose
        // callback is this same runnable.
        handler.removeCallbacks(requeue, this);
    }

    /**
     * Service must be registered in manifest eg.
     * <declare ... android:permission="android.permission.BIND_JOB_SERVICE"
     */
    public static class KeepALive extends JobService {
        /**
         * Schedules the keep-alive job.
         * @param context is context for scheduling
         */
        private static void scheduleJob(Context context) {
            // runs in handler thread
            Elog.info(AttachmentDownloadService.class, "keepAlive: ");
            // no idle condition.
            ComponentName component = new ComponentName(context, KeepALive.class);
            // A zero override deadline lets the job run right away with no other constraints;
            // scheduling again with the same id replaces the pending job.
            JobInfo job = new JobInfo.Builder(KEEP_ALIVE_SCHEDULE_ID, component)
                    .setOverrideDeadline(0)
                    .build();
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            scheduler.schedule(job);
        }

        private static void cancelJob(Context context) {
            Elog.info(AttachmentDownloadService.class, "cancelService: ");
            // Cancels by id, which is the same for every instance.
            context.getSystemService(JobScheduler.class).cancel(KEEP_ALIVE_SCHEDULE_ID);
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            // A system dump of the job service prints the live download queue when a service is
            // running.
            AttachmentDownloadService service = getRunningService();
            if (service != null) {
                service.dump(pw);
            } else {
                super.dump(fd, pw, args);
            }
        }

        /**
         * Called when the job starts. Returns true so the job keeps running.
         */
        @Override
        public boolean onStartJob(JobParameters params) {
            // Download in progress. Do nothing.
            Elog.info(AttachmentDownloadService.class, "onStartJob: ");
            // Returning true tells JobScheduler the work continues, so the job holds the process
            // until cancelJob or the system stops it; jobFinished is never called here.
            return true;
        }

        /**
         * Called when the job is cancelled.
         */
        @Override
        public boolean onStopJob(JobParameters params) {
            Elog.info(AttachmentDownloadService.class, "onStopJob: ");
            // false tells the system not to reschedule the job after stopping it.
            return false;
        }
    }

    public static class Watchdog implements Runnable {

        // assuming called on handler thread.
        @Override
        public void run() {
            // Checks the static field, not the instance that posted it; cancelAll then looks up
            // the running service, so the watchdog acts on whichever instance is current.
            if (instance != null) {
                cancelAll();
            }
        }
    }

    static class AccountManagerStub {
        private final AccountManager accountManager;
        private int numberOfAccounts;
        AccountManagerStub(Context context) {
            // Without a context there is no AccountManager, and the count falls back to the value
            // set by setNumberOfAccounts, 0 until set.
            this.accountManager = context != null ? AccountManager.get(context) : null;
        }

        int getAccountCount() {
            return accountManager != null
                    ? accountManager.getAccounts().length
                    : numberOfAccounts;
        }

        void setNumberOfAccounts(int n) {
            this.numberOfAccounts = n;
        }
    }
}
