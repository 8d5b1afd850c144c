/*
 * Base listener for store activity such as sync, mailbox, message and account events, each
 * identified by long ids. Every method body is empty and the class holds no state, so a subclass
 * overrides only the events it handles and the rest do nothing.
 */
package com.velnenor.email;

import android.content.Context;

import java.util.ArrayList;

/**
 * Listener for the interaction/status of the Store. All callbacks have empty
 * implementations, so subclasses only override the ones they need.
 */
public class MessagingListener {

    public void onSyncStarted(long accountId) {
    }

    public void onMailboxStarted(long accountId, long folderServerId) {
    }

    public void onMessagesLoaded(long accountId,
            long folderServerId,
            int loadMoreEvent,
            int itemsCount,
            ArrayList<Long> additionalItems) {
    }

    public void onSyncFailed(long accountId, long folderId,
            Exception reason) {
    }

    public void onStatusChanged(long accountId, String tag) {
    }

    public void onProgressChanged(long accountId, String tag, int progress) {
    }

    public void onFlagChanged(long messageId, boolean seen) {
    }

    /**
     * onMessageReceived and onMessageSent are the only callbacks that receive a Context.
     */
    public void onMessageReceived(Context context, long accountId, long messageId) {
    }

    public void onMessageSent(Context context, long accountId, long messageId, long messageSubject) {
    }

    public void onMailboxFinished(long accountId) {
    }

    public void onMessageDeleted(long accountId, long messageId) {
    }

    public void onMessageFailed(long accountId, long messageId, Exception reason) {
    }

    public void onAccountStarted(long accountId) {
    }

    public void onAccountFinished(long accountId) {
    }

    public void onAccountCancelled(long accountId) {
    }

}
