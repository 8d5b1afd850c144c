/*
 * Performs the user-facing follow-up for an error event, chosen by its exception type. Each case
 * first offers the event to an ErrorHandler hook, and a true result means the caller dealt with
 * it, so the default action is skipped. When no handler is given, ErrorHandler.DEFAULT answers
 * false to every hook, so every default action runs.
 */
package com.velnenor.email.error;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.email.UnsupportedPoliciesDialog;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.activity.Welcome;
import com.velnenor.email.activity.setup.AccountSettings;
import com.velnenor.email.mailboxfinder.MailboxFinder;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.mail.log.Elog;

public class MessagingErrorAction {

    /**
     * Emulated external storage selects the internal-storage settings screen; otherwise the
     * package-storage action is used. FLAG_ACTIVITY_NEW_TASK lets the screen start in its own
     * task.
     */
    private static Intent createStorageSettingsIntent() {
        String action = Environment.isExternalStorageEmulated()
                ? "android.settings.INTERNAL_STORAGE_SETTINGS"
                : "android.intent.action.MANAGE_PACKAGE_STORAGE";

        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void handleError(MessagingErrorEvent event, @NonNull Activity activity,
                                   @Nullable ErrorHandler errorHandler) {

        if (errorHandler == null) {
            errorHandler = ErrorHandler.DEFAULT;
        }

        // Only SMTP_AUTHENTICATION_FAILED and AUTHENTICATION_FAILED break out to show a
        // notification after opening settings. Every other path returns.
        switch (event.getException().getExceptionType()) {
            case MessagingException.STORAGE_FULL:
                // The settings screen opens only when the hook declines and free space is still
                // short; either condition alone ends the case with no action.
                if (errorHandler.handleStorageFull(event) || MessagingErrorUtilities.hasEnoughFreeSpace()) {
                    return;
                }
                Intent intent = createStorageSettingsIntent();
                activity.startActivity(intent);
                return;

            case MessagingException.SMTP_AUTHENTICATION_FAILED:
                if (errorHandler.handleSettingsRequired(event)) {
                    return;
                }
                // Passes true here, where AUTHENTICATION_FAILED passes false, then breaks to reach
                // the notification after the switch.
                AccountSettings.showAccountSettings(activity, event.getAccount(), true);
                break;

            case MessagingException.IOERROR_DUE_TO_AIRPLANE_MODE:
                // A false result from this hook only clears the airplane banner; no screen is
                // opened and no notification is shown.
                if (!errorHandler.handleRecoverableError(event)) {
                    MessagingErrorManager.clearAirplaneBanner(activity);
                }
                return;

            case MessagingException.SECURITY_POLICIES_UNSUPPORTED:
                // No ErrorHandler hook is offered for this type, and a missing policy or a null
                // unsupported list shows nothing.
                Policy policy = Policy.load(activity, event.getAccount().policyKey);
                if (policy != null && policy.mProtocolPoliciesUnsupported != null) {
                    UnsupportedPoliciesDialog
                            .newInstance(policy.mProtocolPoliciesUnsupported, false)
                            .show(activity.getFragmentManager(), null);
                }
                return;

            case MessagingException.AUTHENTICATION_FAILED:
                if (errorHandler.handleAccountSettings(event)) {
                    return;
                }
                AccountSettings.showAccountSettings(activity, event.getAccount(), false);
                break;

            case MessagingException.FAILED_TO_LOAD_ATTACHMENT:
            case MessagingException.ATTACHMENT_NOT_FOUND_ON_CLIENT:

                if (!errorHandler.handleAttachmentLoadFailure(event)) {
                    long messageId = event.getMessageId();
                    // -1 marks an event with no message id, so the error is logged instead of
                    // opening the compose screen.
                    if (messageId != -1) {
                        intent = MessageCompose.createComposeIntent(activity, messageId, event.getAccount().id);
                        activity.startActivity(intent);
                    } else {
                        Elog.printError(MessagingErrorAction.class,
                                "FAILED_TO_LOAD_ATTACHMENT but could not get any messageId");
                    }
                }

                return;

            case MessagingException.IOERROR_SEND:
                if (!errorHandler.handleFindMailbox(event)) {
                    final Account account = event.getAccount();
                    // The callback keeps the activity and account and opens the mailbox screen
                    // only once the finder reports a mailbox.
                    MailboxFinder mailboxFinder = new MailboxFinder(activity, account.id, 4, new MailboxFinder.Callback() {
                        @Override
                        public void onMailboxFound(long accountId, long mailboxId) {
                            final Intent intent = Welcome.createOpenMailboxIntent(account.id, account.emailAddress, mailboxId);
                            activity.startActivity(intent);
                        }
                    });
                    mailboxFinder.start(0L);
                }
                return;

            default:
                // Unknown types are only logged and get no notification.
                Elog.printError(MessagingErrorAction.class, "Unhandled event: " + event);
                return;
        }

        MessagingErrorManager.getInstance(activity).showNotification(activity, event);
    }

    /**
     * Each hook serves one case in handleError. handleSettingsRequired serves
     * SMTP_AUTHENTICATION_FAILED, handleAccountSettings serves AUTHENTICATION_FAILED,
     * handleFindMailbox serves IOERROR_SEND, and handleRecoverableError serves airplane mode.
     * handleStorageFull serves STORAGE_FULL, and handleAttachmentLoadFailure serves both
     * attachment types.
     */
    public interface ErrorHandler {
        boolean handleFindMailbox(MessagingErrorEvent event);

        boolean handleAccountSettings(MessagingErrorEvent event);

        boolean handleSettingsRequired(MessagingErrorEvent event);

        boolean handleStorageFull(MessagingErrorEvent event);

        boolean handleRecoverableError(MessagingErrorEvent event);

        boolean handleAttachmentLoadFailure(MessagingErrorEvent event);

        /**
         * Shared default used when handleError receives a null handler.
         */
        ErrorHandler DEFAULT = new ErrorHandlerAdapter();
    }

    /**
     * Every hook returns false, so a subclass overrides only the cases it wants to take over.
     */
    public static class ErrorHandlerAdapter implements ErrorHandler {
        @Override
        public boolean handleFindMailbox(MessagingErrorEvent event) {
            return false;
        }

        @Override
        public boolean handleAccountSettings(MessagingErrorEvent event) {
            return false;
        }

        @Override
        public boolean handleSettingsRequired(MessagingErrorEvent event) {
            return false;
        }

        @Override
        public boolean handleStorageFull(MessagingErrorEvent event) {
            return false;
        }

        @Override
        public boolean handleRecoverableError(MessagingErrorEvent event) {
            return false;
        }

        @Override
        public boolean handleAttachmentLoadFailure(MessagingErrorEvent event) {
            return false;
        }
    }

}
