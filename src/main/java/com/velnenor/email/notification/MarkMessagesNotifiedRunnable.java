/*
 * Runnable that, when run, passes its messageIds field to updater's markMessagesNotified.
 */
package com.velnenor.email.notification;

class MarkMessagesNotifiedRunnable implements Runnable {

    long[] messageIds;
    NotificationStatusUpdater updater;

    @Override
    public void run() {
        updater.markMessagesNotified(messageIds);
    }
}
