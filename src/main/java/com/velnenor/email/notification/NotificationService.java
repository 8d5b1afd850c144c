/*
 * Builds the PendingIntents that notification actions fire, and handles them when they come back
 * to this service. Each static factory targets NotificationService with an action string and
 * extras, then picks a request code from the message or account id so that intents for different
 * items stay distinct. onHandleIntent reads the same extra keys back, with -1 as the default, and
 * dispatches on the action. The dispatch calls Controller, RefreshManager and
 * NotificationController, and uses NotificationStatusUpdater to set the notified flag on messages.
 * The extra keys and action strings used by the factories and by the handler must stay identical,
 * or a tapped action silently does nothing.
 */
package com.velnenor.email.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.RemoteInput;

import com.velnenor.email.Controller;
import com.velnenor.email.RefreshManager;
import com.velnenor.email.idd.IddReporter;
import com.velnenor.email.idd.events.IddEvents;
import com.velnenor.email.managedconfiguration.ManagedAccountPreferences;
import com.velnenor.email.utils.MessageUtils;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.mail.log.Elog;

/**
 * As an IntentService, it hands each delivered intent to onHandleIntent on a worker thread, one at
 * a time, so the blocking database calls below are allowed there.
 */
public class NotificationService extends IntentService {

    public NotificationService() {
        // The name passed to the superclass is used to name the worker thread.
        super("NotificationService");
    }

    public static PendingIntent getDoNotShowManagedAccountsIntent(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("ACTION_DO_NOT_SHOW_MANAGED_ACCOUNTS");
        // This intent has no account_id extra, so onHandleIntent skips the account block and
        // reaches only the managed-accounts branch at the end. FLAG_CANCEL_CURRENT replaces any
        // earlier matching PendingIntent.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getResendMessageIntent(Context context, long accountId) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("account_id", accountId);
        intent.setAction("RESEND_MESSAGE");
        // PendingIntents match on action and request code but not on extras. With the account id
        // as the code (for example, account 7 gives code 7), each account gets its own resend
        // intent, while a second one for the same account cancels and replaces the first.
        return PendingIntent.getService(context, (int) accountId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getNotificationDismissedIntent(Context context, long messageId,
            long accountId) {
        Intent intent = new Intent(context, NotificationService.class);

        intent.putExtra("account_id", accountId);
        intent.putExtra("message_id", messageId);
        intent.setAction("NOTIFICATION_DISMISSED");

        // The request code is the message id truncated to an int, which keeps dismiss intents for
        // different messages apart.
        return PendingIntent.getService(context, (int) messageId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getAutoReplyIntent(Context context, long accountId, long messageId,
            int notificationId) {
        Intent intent = new Intent(context, NotificationService.class);

        // The notification id travels with the intent so the handler can cancel exactly this
        // notification after replying.
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("message_id", messageId);
        intent.setAction("SEND_AUTO_REPLY");

        return PendingIntent.getService(context, (int) messageId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getDeleteMessageIntent(Context context, long accountId,
            long messageId, long mailboxId, int notificationId, int smallIconResId,
            String notificationGroup, int sortIndex) {
        Intent intent = new Intent(context, NotificationService.class);

        intent.putExtra("notificationId", notificationId);
        intent.putExtra("notificationGroup", notificationGroup);
        intent.putExtra("account_id", accountId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("mailboxId", mailboxId);
        intent.putExtra("smallIcon", smallIconResId);
        intent.putExtra("notificationSortKey", sortIndex);
        intent.setAction("DELETE_MESSAGE");

        // Icon, group and sort key are carried along so the handler can pass them unchanged to
        // showUndoDeleteNotification.
        return PendingIntent.getService(context, (int) messageId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getUndoDeleteMessageIntent(Context context, long accountId,
            long messageId, long mailboxId, int notificationId, String notificationGroup,
            int sortIndex) {
        Intent intent = new Intent(context, NotificationService.class);

        intent.putExtra("notificationId", notificationId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("mailboxId", mailboxId);
        intent.putExtra("notificationGroup", notificationGroup);
        intent.putExtra("notificationSortKey", sortIndex);
        intent.setAction("UNDO_DELETE_MESSAGE");

        // This uses the same action-specific request code scheme as delete. The group and sort key
        // let the handler restore the message notification in its original place.
        return PendingIntent.getService(context, (int) messageId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getMarkReadIntent(Context context, long accountId, long messageId,
            boolean isRead, int notificationId) {
        Intent intent = new Intent(context, NotificationService.class);
        // isRead only changes the request code, not the extras. For message 42, true gives -42 and
        // false gives 42, so the two variants never share one PendingIntent. The cast to int
        // happens before the negation.
        int requestCode = (isRead) ? (int) messageId * -1 : (int) messageId;

        intent.putExtra("notificationId", notificationId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("message_id", messageId);
        intent.setAction("MARK_READ");

        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getOpenMessageIntent(Context context, long accountId,
            PendingIntent realPendingIntent, long messageKey) {
        // A single message is wrapped in a one-element array so that OPEN_MESSAGE and OPEN_SUMMARY
        // share buildIntent and the same message_ids handling.
        return buildIntent(context, accountId, realPendingIntent, new long[] {
                messageKey
        }, (int) messageKey, "OPEN_MESSAGE");
    }

    public static PendingIntent getOpenSummaryIntent(Context context, long accountId,
            PendingIntent realPendingIntent, long[] messages) {
        // The summary is keyed by account id, so each account has one open-summary intent,
        // distinct from per-message codes only when the numbers differ.
        return buildIntent(context, accountId, realPendingIntent, messages, (int) accountId,
                "OPEN_SUMMARY");
    }

    /**
     * Unlike the other factories, this one uses FLAG_UPDATE_CURRENT. An existing matching
     * PendingIntent is kept and only its extras (the wrapped intent and the id list) are replaced.
     */
    @NonNull
    private static PendingIntent buildIntent(Context context, long accountId,
            PendingIntent realPendingIntent, long[] messageKey, int requestCode, String action) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(action);
        intent.putExtra("account_id", accountId);
        intent.putExtra("realPendingIntent", realPendingIntent);
        intent.putExtra("message_ids", messageKey);

        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getSummaryDismissedIntent(Context context,
            long[] messageKeysInSummary, long accountId) {
        Intent intent = new Intent(context, NotificationService.class);

        intent.putExtra("account_id", accountId);
        intent.putExtra("message_ids", messageKeysInSummary);
        intent.setAction("SUMMARY_NOTIFICATION_DISMISSED");

        // The account id is the request code, so a newer summary-dismiss intent for the same
        // account replaces the older one along with its message id list.
        return PendingIntent.getService(context, (int) accountId,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static void handleAutoReply(
            Context context, CharSequence message, long accountKey, long messageKey,
            int notificationId, boolean addForward) {
        // Mark the original message as read
        Controller controller = Controller.getInstance(context);
        // The original message is marked read before anything else, so this happens even when no
        // reply can be built below.
        controller.setMessageRead(context, messageKey, true);

        // Fire off a command to send message from this device
        EmailContent.Message reply;
        EmailContent.Message original = MessageUtils.loadSourceMessage(context, messageKey);
        Account account = Account.restoreAccountWithId(context, accountKey);
        // A missing account is only logged here. The null check on the next condition then skips
        // creating and sending the reply.
        if (account == null) {
            Elog.warnFormatted(NotificationService.class,
                    "handleAutoReply: Account with id %d is null", accountKey);
        }

        if (original != null && account != null) {
            // addForward is passed straight through. The SEND_AUTO_REPLY path passes true and
            // DIRECT_REPLY passes false.
            reply = MessageUtils.createReplyOrForward(context, original, account, message, addForward);
            controller.saveMessage(context, reply, 3);
            controller.sendMessage(context, reply);
        }

        // The notification is cancelled whether or not a reply was sent; with a missing
        // notificationId extra the id here is -1.
        NotificationController.cancelNotification(context, notificationId, null);
    }

    public static PendingIntent getDirectReplyIntent(Context context, long accountId,
            long messageId, int notificationId) {
        Intent intent = new Intent(context, NotificationService.class);

        intent.putExtra("notificationId", notificationId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("message_id", messageId);
        intent.setAction("DIRECT_REPLY");

        // Direct reply shares the message-id request code with the other per-message actions and
        // is told apart by its action string.
        return PendingIntent.getService(context, (int) messageId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getUndoDeleteExpiredIntent(Context context, long accountId,
            long messageId, int notificationId) {
        Intent intent = new Intent(context, NotificationService.class);

        intent.putExtra("notificationId", notificationId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("message_id", messageId);
        intent.setAction("UNDO_DELETE_EXPIRED");

        return PendingIntent.getService(context, (int) messageId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Messages and accounts absent from the extras default to -1.
        if (intent != null) {

            long messageId = intent.getLongExtra("message_id", -1);
            long accountId = intent.getLongExtra("account_id", -1);
            String action = intent.getAction();
            // Every action except ACTION_DO_NOT_SHOW_MANAGED_ACCOUNTS needs a real account_id. An
            // intent without one falls through to the check at the end.
            if (accountId != -1) {
                NotificationController controller = NotificationController.getInstance(this);

                // Most actions are compared ignoring case; the two open actions further down use
                // case-sensitive equals.
                if ("MARK_READ".equalsIgnoreCase(action)) {
                    Controller.getInstance(getApplication()).setMessageRead(getBaseContext(), messageId, true);

                    int notificationId = intent.getIntExtra(
                            "notificationId", -1);
                    NotificationController.cancelNotification(this, notificationId, null);

                    // After the change to the read state, the account's message observer is
                    // refreshed.
                    controller.updateMessageObserver(accountId);
                } else if ("RESEND_MESSAGE".equalsIgnoreCase(action)) {
                    // Existing send-failure notifications for the account are cleared before the
                    // pending messages are sent again.
                    controller.cancelSendFailureNotifications(accountId);
                    RefreshManager.getInstance(getApplication()).sendPendingMessages(getBaseContext(), accountId, true);
                } else if ("SEND_AUTO_REPLY".equalsIgnoreCase(action)) {
                    // The reply text arrives through RemoteInput results under extra_voice_reply.
                    // If there are no results, message stays null and is passed on as null.
                    Bundle extras = RemoteInput.getResultsFromIntent(intent);
                    CharSequence message = null;
                    if (extras != null) {
                        message = extras.getCharSequence("extra_voice_reply");
                    }
                    handleAutoReply(this, message, accountId, messageId,
                            intent.getIntExtra("notificationId", -1),
                            true);
                } else if ("DELETE_MESSAGE".equalsIgnoreCase(action)) {
                    long mailboxId = intent.getLongExtra(
                            "mailboxId", -1);
                    int notificationId = intent.getIntExtra(
                            "notificationId", -1);
                    int smallIconDrawableResId = intent.getIntExtra(
                            "smallIcon", -1);
                    String notificationGroup = intent.getStringExtra(
                            "notificationGroup");
                    int sortIndex = intent.getIntExtra(
                            "notificationSortKey", -1);
                    // Delete only passes the carried data on to showUndoDeleteNotification. When
                    // extras are missing, mailbox, icon and sort key arrive as -1 and the group as
                    // null.
                    controller.showUndoDeleteNotification(getBaseContext(), accountId, messageId, mailboxId,
                            notificationId, smallIconDrawableResId, notificationGroup, sortIndex);
                } else if ("UNDO_DELETE_MESSAGE".equalsIgnoreCase(
                        action)) {
                    long mailboxId = intent.getLongExtra(
                            "mailboxId", -1);
                    int notificationId = intent.getIntExtra(
                            "notificationId", -1);

                    // The pending delete is cancelled first; then the original message
                    // notification is rebuilt under the same notificationId, group and sort key.
                    controller.cancelUndoDelete(getBaseContext(), notificationId, messageId, accountId);

                    String notificationGroup = intent.getStringExtra(
                            "notificationGroup");
                    int sortIndex = intent.getIntExtra(
                            "notificationSortKey", -1);
                    controller.showAccountMessageNotification(getBaseContext(), notificationId, messageId, accountId, mailboxId,
                            notificationGroup, sortIndex);
                } else if ("UNDO_DELETE_EXPIRED".equalsIgnoreCase(
                        action)) {
                    // When the undo window has expired, the undo notification is removed and the
                    // message is recorded as already notified.
                    controller.cancelUndoNotification(getBaseContext());

                    NotificationStatusUpdater statusUpdater = new NotificationStatusUpdater(this);
                    // The synchronous worker-thread variant is fine here because onHandleIntent
                    // already runs off the main thread.
                    statusUpdater.markMessageNotified(messageId);

                    int notificationId = intent.getIntExtra(
                            "notificationId", -1);
                    NotificationController.cancelNotification(this, notificationId, null);

                    controller.updateMessageObserver(accountId);
                } else if ("DIRECT_REPLY".equalsIgnoreCase(action)) {
                    // The event is reported before the reply is processed, so it is counted even
                    // if no reply is sent.
                    IddReporter.getInstance().reportAsync(IddEvents.DIRECT_REPLY_SENT);

                    Bundle extras = RemoteInput.getResultsFromIntent(intent);
                    // Unlike SEND_AUTO_REPLY, the text here defaults to an empty string, and it is
                    // read from key_direct_reply.
                    CharSequence message = "";
                    if (extras != null) {
                        message =
                                extras
                                        .getCharSequence("key_direct_reply");
                    }
                    // false is passed for addForward, unlike the auto-reply path.
                    handleAutoReply(this, message, accountId, messageId,
                            intent.getIntExtra("notificationId", -1),
                            false);
                    controller.updateMessageObserver(accountId);
                } else if ("NOTIFICATION_DISMISSED"
                        .equalsIgnoreCase(action)) {
                    // Dismissing a single notification marks only that message as notified and
                    // refreshes the account observer.
                    NotificationStatusUpdater statusUpdater = new NotificationStatusUpdater(this);
                    statusUpdater.markMessageNotified(messageId);
                    controller.updateMessageObserver(accountId);
                } else if ("SUMMARY_NOTIFICATION_DISMISSED"
                        .equalsIgnoreCase(action)) {
                    // These ids are the ones getSummaryDismissedIntent stored in the intent.
                    long[] messageIds = intent
                            .getLongArrayExtra("message_ids");
                    NotificationStatusUpdater statusUpdater = new NotificationStatusUpdater(this);
                    statusUpdater.markMessagesNotified(messageIds);
                } else if ("OPEN_SUMMARY".equals(action)
                        || "OPEN_MESSAGE".equals(action)) {
                    PendingIntent intentToFire = intent
                            .getParcelableExtra("realPendingIntent");
                    try {
                        // The wrapped intent is fired first. If it has been cancelled, the
                        // exception is rethrown, and the messages below are then not marked.
                        intentToFire.send();
                    } catch (PendingIntent.CanceledException e) {
                        throw new RuntimeException(e);
                    }
                    long[] messageIds = intent
                            .getLongArrayExtra("message_ids");
                    NotificationStatusUpdater statusUpdater = new NotificationStatusUpdater(this);
                    statusUpdater.markMessagesNotified(messageIds);
                    controller.updateMessageObserver(accountId);
                }
            }
            // This check is outside the account block, so it runs regardless of account_id.
            if ("ACTION_DO_NOT_SHOW_MANAGED_ACCOUNTS"
                    .equalsIgnoreCase(action)) {

                ManagedAccountPreferences preferences = ManagedAccountPreferences
                        .getInstance(this);

                preferences.setManagedAccountNotificationEnabled(false);
                // The preference is switched off first, and then the notification already showing
                // is removed.
                NotificationController.cancelSystemNotification(getApplicationContext());
            }
        }
    }
}
