/*
 * Wraps the IEmailService binder interface in a ServiceProxy. Each method packs its remote call
 * into a task and hands it to the inherited setTask. onConnected receives the bound binder and
 * stores the interface in mService, which the tasks call. Calls with a result go through call,
 * which waits and then reads mReturn as set inside the task. The typed wrappers turn a null
 * mReturn into 0 or false so that unboxing cannot fail, while Bundle results pass null through.
 */
package com.velnenor.emailcommon.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.velnenor.emailcommon.provider.OofSettings;

/**
 * Calls a mail protocol service ({@link IEmailService}) that the given intent binds to. Each
 * proxy makes one call: a call with a result waits for it (45 s at most) and gives 0, false or
 * null when the service can't be reached; a call without one returns at once.
 */
public class EmailServiceProxy extends ServiceProxy implements IEmailService {

    /**
     * Written in onConnected and read by every task; volatile makes the write visible to whichever
     * thread runs the task.
     */
    private volatile IEmailService mService;
    /**
     * Filled by the task of a call that has a result, and read by call once the wait ends;
     * volatile for the same cross-thread visibility.
     */
    private volatile Object mReturn;

    public EmailServiceProxy(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void onConnected(IBinder binder) {
        mService = IEmailService.Stub.asInterface(binder);
    }

    @Override
    public IBinder asBinder() {
        // Gives null because the proxy only forwards calls and is not a binder object to pass on.
        return null;
    }

    private Object call(String name, ProxyTask task) {
        // When setTask refuses the task, the wait is skipped and mReturn is returned as it stands,
        // which is null unless a task has set it.
        if (setTask(task, name)) {
            waitForCompletion();
        }
        return mReturn;
    }

    @Override
    public Bundle validate(final HostAuthCompat hostAuthCompat) {
        Object result = call("validate", () -> mReturn = mService.validate(hostAuthCompat));
        return (Bundle) result;
    }

    @Override
    public Bundle autoDiscover(final String userName, final String password) {
        Object result = call("autoDiscover", () -> mReturn = mService.autoDiscover(userName,
                password));
        return (Bundle) result;
    }

    @Override
    public void updateFolderList(final long accountId) {
        // Uses no call, so nothing waits: the method returns once the task is handed over, and no
        // outcome is reported back.
        setTask(() -> mService.updateFolderList(accountId), "updateFolderList");
    }

    @Override
    public void loadAttachment(final IEmailServiceCallback cb, final long accountId,
            final long attachmentId, final boolean background) {
        // Progress and the result of the download come back through cb, not through a return
        // value.
        setTask(() -> mService.loadAttachment(cb, accountId, attachmentId, background),
                "loadAttachment");
    }

    @Override
    public void fetchMessageBody(final long messageId, final boolean isMetadataBodyFetch) {
        setTask(() -> mService.fetchMessageBody(messageId, isMetadataBodyFetch),
                "fetchMessageBody");
    }

    @Override
    public int sync(final long accountId, final Bundle syncExtras) {
        Object result = call("sync", () -> mReturn = mService.sync(accountId, syncExtras));
        // Unboxes only when the task set a value, so an unreachable service yields 0.
        return result == null ? 0 : (Integer) result;
    }

    @Override
    public int sync2(final long accountId, final Bundle syncExtras,
            final IInterruptionController controller) {
        Object result = call("sync2", () -> mReturn = mService.sync2(accountId, syncExtras,
                controller));
        return result == null ? 0 : (Integer) result;
    }

    @Override
    public void pushModify(final long accountId) {
        setTask(() -> mService.pushModify(accountId), "pushModify");
    }

    @Override
    public void sendMail(final long accountId) {
        setTask(() -> mService.sendMail(accountId), "sendMail");
    }

    @Override
    public void sendMeetingResponse(final long messageId, final int response) {
        setTask(() -> mService.sendMeetingResponse(messageId, response), "sendMeetingResponse");
    }

    @Override
    public void sendMeetingResponseWithComments(final long messageId, final int response,
            final String comments) {
        setTask(() -> mService.sendMeetingResponseWithComments(messageId, response, comments),
                "sendMeetingResponseWithComments");
    }

    @Override
    public int searchMessages(final long accountId, final SearchParams params,
            final long destMailboxId) {
        Object result = call("searchMessages", () -> mReturn = mService.searchMessages(accountId,
                params, destMailboxId));
        return result == null ? 0 : (Integer) result;
    }

    @Override
    public int createMailFolder(final long accountId, final String parentFolderServerId,
            final String folderName) {
        Object result = call("createMailFolder", () -> mReturn =
                mService.createMailFolder(accountId, parentFolderServerId, folderName));
        return result == null ? 0 : (Integer) result;
    }

    @Override
    public void setLogging(final int flags) {
        setTask(() -> mService.setLogging(flags), "setLogging");
    }

    @Override
    public int getApiVersion() {
        Object result = call("getApiVersion", () -> mReturn = mService.getApiVersion());
        return result == null ? 0 : (Integer) result;
    }

    @Override
    public boolean isNetworkMonitoredAndLimited() {
        Object result = call("isNetworkMonitoredAndLimited", () -> mReturn =
                mService.isNetworkMonitoredAndLimited());
        // A null result becomes false, so a failed call reads as not limited.
        return result == null ? false : (Boolean) result;
    }

    @Override
    public Bundle saveOofSettings(final long accountId, final OofSettings oofSettings) {
        Object result = call("saveOofSettings", () -> mReturn = mService.saveOofSettings(accountId,
                oofSettings));
        // Returned as is, so a failed call gives null and callers must check for it.
        return (Bundle) result;
    }

    @Override
    public Bundle retrieveOofSettings(final long accountId) {
        Object result = call("retrieveOofSettings", () -> mReturn =
                mService.retrieveOofSettings(accountId));
        return (Bundle) result;
    }

    @Override
    public void deleteExternalAccountPIMData(final String emailAddress, final long accountId) {
        // Returns at once like the other void calls; the deletion's outcome is not reported back.
        setTask(() -> mService.deleteExternalAccountPIMData(emailAddress, accountId),
                "deleteExternalAccountPIMData");
    }
}
