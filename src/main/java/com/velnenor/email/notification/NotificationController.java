/*
 * Posts and cancels the mail app's system notifications: new-message summaries and per-message
 * entries, send failures, security, password-expiry, login-failure, managed-account, undo-delete
 * and recovery-password alerts, all through one process-wide instance from getInstance.
 * setNotificationsEnabled starts a background handler thread, registers every mailbox matched by
 * the shared mailbox selection into mailboxIdsByAccount, and installs a MailboxContentObserver
 * that re-runs that query on changes and registers or unregisters the difference. Registering the
 * first mailbox creates the MessageContentObserver, which receives this controller as its Notifier
 * and reaches the overridden methods that expose the registered and displayed mailboxes and post
 * or clear per-account notifications. Notification ids come from IdGenerator; ids of posted
 * send-failure and password notifications are remembered per account so the cancel methods can
 * find them, and channel handling is delegated to ChannelManager.
 */
package com.velnenor.email.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Clock;
import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.Welcome;
import com.velnenor.email.activity.setup.AccountSecurity;
import com.velnenor.email.activity.setup.AccountSettings;
import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.email.managedconfiguration.ManagedAccountPreferences;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.email.notification.MessageContentObserver.NotificationData;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.email.utils.MessageUtils;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.EmailContent.Attachment;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Class to manage the notification of things.
 */
public class NotificationController implements MessageContentObserver.Notifier {

    /**
     * Minimum gap in milliseconds, measured from lastNotifyTime, before showNotification updates
     * the summary for the most recent mailbox; calls at 0 s, 10 s and 26 s update it on the first
     * and third only, since 10000 is not above 15000 but 26000 minus 10000 is.
     */
    private static final long THRESHOLD_TO_ALERT = 15000L;
    private final NotificationManagerCompat notificationManager;

    private final AlarmManager alarmManager;
    /**
     * Read once in the constructor from the system vibrator service and only reported by
     * isVibrationSupported.
     */
    private boolean hasVibrator;
    /**
     * Message id of the currently posted undo-delete notification, or -1 when none; set after
     * posting, reset to -1 by cancelUndoDelete and by cancelUndoNotification, the latter deleting
     * the message first.
     */
    private long pendingUndoMessageId = -1;

    private final Clock clock;

    private final ChannelManager channelManager;

    /**
     * Set of mailboxes that are being observed for changes, keyed by account id.
     */
    private final LongSparseArray<Set<Long>> mailboxIdsByAccount =
            new LongSparseArray<Set<Long>>(5);

    /**
     * This set contains mailboxes that will be considered when showing notifications for new
     * messages.  It either contains every registered inbox or the single mailbox that was
     * passed to {@link #updateNotifications}.
     */
    private final Set<Long> notifiableMailboxIds = Sets.newHashSet();

    /**
     * Background thread shared by the observers and by the work posted from
     * setNotificationsEnabled and updateNotifications; created by ensureHandlerThread and set to
     * null after being quit on disable, which is how setNotificationsEnabled tells there is
     * nothing to disable.
     */
    private static HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Singleton created lazily by getInstance; the static cancel helpers also go through it to
     * reach notificationManager.
     */
    private static NotificationController instance;

    /**
     * Accounts with a posted password-expiry warning, so the cancel methods know which warning ids
     * exist without asking the system.
     */
    private final Set<Long> expireWarningAccountIds = Sets.newHashSet();
    /**
     * Accounts with a posted password-expired notification, kept for the same reason as the
     * warning set above.
     */
    private final Set<Long> expiredAccountIds = Sets.newHashSet();

    private MessageContentObserver messageObserver;
    private MailboxContentObserver mailboxObserver;
    /**
     * Maps an account id to the message ids for which showSendFailureNotification posted a
     * notification; cancelSendFailureNotifications turns each back into a send-failure id, cancels
     * it and drops the entry.
     */
    private final Map<Long, Set<Long>> mailboxNotificationIds = Maps.newHashMap();
    /**
     * Time of the last showNotification(data) call; starting at 0 means the first call passes the
     * THRESHOLD_TO_ALERT test whenever the clock reads more than 15 seconds.
     */
    private long lastNotifyTime;

    private final PermissionNotificationDelegate permissionDelegate;

    /**
     * Content observer that tracks the list of eligible mailboxes.
     *
     * <p>When a change to a mailbox is detected, this re-queries the eligible mailboxes and
     * registers or unregisters them for notifications.</p>
     */
    private static class MailboxContentObserver extends ThrottledContentObserver {
        private final Context context;

        MailboxContentObserver(Handler handler, Context context) {
            // The 5000L is handed to ThrottledContentObserver with the resolver that register
            // later uses through the inherited resolver field.
            super(handler, 5000L, context.getContentResolver());
            this.context = context;
        }

        /**
         * Builds the SQL selection used both here and by registerMailboxNotifications(-2), so both
         * always pick the same mailboxes. Both variants keep only type 0 or 1; without channel
         * support a mailbox also needs notificationFlags bit 1 set and bit 1073741824 clear, or
         * bit 1073741824 set together with bit 1 in its account's flags.
         */
        static String getMailboxSelection() {
            if (ApiHelper.supportsNotificationChannels()) {
                return " (type = 0 OR type = 1) ";
            } else {
                return " (type = 0 OR type = 1)  AND ( (notificationFlags&1 != 0 AND  NOT  (notificationFlags & 1073741824 != 0 ) )  OR  ( (notificationFlags & 1073741824 != 0 )  AND ( SELECT flags FROM Account WHERE _id=accountKey) & 1!=0 )) ";
            }
        }

        /**
         * Account changes are watched only without channel support, because only that selection
         * reads the Account table through its subquery.
         */
        private Set<Uri> getObservedUris() {
            Set<Uri> watchedUris = new HashSet<Uri>();
            watchedUris.add(Mailbox.NOTIFIER_URI);
            if (!ApiHelper.supportsNotificationChannels()) {
                watchedUris.add(Account.NOTIFIER_URI);
            }
            return watchedUris;
        }

        @Override
        public void onThrottledChange() {
            // Re-queries eligible mailboxes and reconciles them with what is registered; for
            // example registered {3, 4} and a result of {4, 5} registers 5, then unregisters 3 and
            // asks the message observer to refresh 3's account.
            Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION,
                    getMailboxSelection(), null, null);
            try {
                Set<Long> newIds = new HashSet<Long>();
                // A null cursor aborts the reconcile; the finally block still runs but has nothing
                // to close.
                if (c == null) {
                    Elog.error(NotificationController.class, "#onChange(); NULL response for mailbox id query");
                    return;
                }

                while (c.moveToNext()) {
                    long mailboxId = c.getLong(0);
                    newIds.add(mailboxId);
                }
                NotificationController notifications =
                        NotificationController.getInstance(context);
                Set<Long> previouslyRegisteredIds = notifications.getRegisteredMailboxIds();
                // Both differences are copied into immutable sets before the loops register and
                // unregister mailboxes.
                Set<Long> newMailboxIds = Sets.difference(newIds, previouslyRegisteredIds).immutableCopy();
                Set<Long> obsoleteMailboxIds = Sets.difference(previouslyRegisteredIds, newIds).immutableCopy();
                for (long mailboxId : newMailboxIds) {
                    notifications.registerMailboxNotifications(context, mailboxId);
                }
                for (long mailboxId : obsoleteMailboxIds) {
                    // The account is looked up before unregisterMailbox removes the mailbox from
                    // mailboxIdsByAccount, after which findAccountIdForMailbox could no longer
                    // find it.
                    long accountId = notifications.findAccountIdForMailbox(mailboxId);
                    notifications.unregisterMailbox(mailboxId);
                    notifications.updateMessageObserver(accountId);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * Observes each Uri with descendants included, so changes to individual rows under the
         * base Uris also reach onThrottledChange.
         */
        public void register() {
            for (Uri uri : getObservedUris()) {
                resolver.registerContentObserver(uri, true, this);
            }
        }
    }

    @VisibleForTesting
    NotificationController(@NonNull Context c, Clock clock) {
        // Only the application context is used and handed to the channel manager and permission
        // delegate, so the long-lived singleton holds no shorter-lived context.
        Context context = c.getApplicationContext();
        // Ensure the required Email providers have been initialized.
        EmailContent.init(context);

        notificationManager = NotificationManagerCompat.from(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.clock = clock;

        channelManager = ChannelManager.getInstance(context);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // requireNonNull throws if the system returns no vibrator service, so construction fails
        // instead of guessing hasVibrator.
        hasVibrator = Objects.requireNonNull(vibrator).hasVibrator();

        permissionDelegate = new PermissionNotificationDelegate(context, notificationManager,
                channelManager);
    }

    /**
     * Query for branded resources.
     * When the provider does not have corresponding resources, the default resource is returned.
     * @param context The context to get the Resources
     * @param account The account which selected to be notificated.
     * @param resourceType The prefix of the resource name to look up.
     * @param defaultId The default resource ID. It would be returned in case nothing can be matched.
     * @return The resource ID in integer type.
     */
    private int getBrandedResourceId(@NonNull Context context, Account account, String resourceType,
                                     int defaultId) {
        // Exchange accounts map to the brand "corporate" only when enable_branding_for_eas is
        // true; other accounts use the provider found for the text after the last '@' of the
        // address, or for an empty domain when there is no '@'. The brand and prefix then select a
        // drawable, falling back to defaultId.
        String brand;
        boolean isEasEnabled = context.getResources().getBoolean(
                R.bool.enable_branding_for_eas);
        boolean isEasAccount = isEasEnabled
                && AccountUtilities.isExchangeAccount(account, context);
        if (isEasAccount) {
            brand = "corporate";
        } else {
            String email = account.emailAddress;
            String domain = "";
            int i = email.lastIndexOf("@");
            if (i > -1) {
                domain = email.substring(i + 1);
            }
            brand = AccountSettingsUtils.getProviderForDomain(context, domain);
        }
        return UiUtilities.getPrefixedDrawableResId(context, brand, resourceType, defaultId);
    }

    /**
     * Returns the given sender picture, or the default big contact picture decoded from resources
     * when it is null.
     */
    private Bitmap getContactPicture(@NonNull Context context, Bitmap singleMessageSenderPicture) {
        // could not find appropriate image, set default.
        if (singleMessageSenderPicture == null) {
            singleMessageSenderPicture = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.semc_ic_big_contact_picture_normal);
        }
        return singleMessageSenderPicture;
    }

    private NotificationCompat.Builder createBuilder(@NonNull Context context, Account account,
                                                     String ticker, CharSequence title, String text, Intent launchIntent,
                                                     Bitmap largeIcon,
                                                     Integer number, boolean shouldNotifyUser,
                                                     boolean onlyAlertOnce, int uniqueId) {
        // uniqueId is the request code and FLAG_UPDATE_CURRENT refreshes extras, so notifications
        // with different ids keep separate pending intents while reposting one id updates its
        // intent; a null launchIntent leaves the notification without a content intent.
        PendingIntent pending = launchIntent != null
                ? PendingIntent.getActivity(context, uniqueId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                : null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelManager.getDefaultChannelId())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setLargeIcon(largeIcon)
                .setNumber(number == null ? 0 : number)
                .setSmallIcon(getNotificationIcon(context, account))
                .setColor(EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT))
                .setWhen(clock.currentTimeMillis())
                .setTicker(ticker)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setGroupAlertBehavior(1)
                .setPriority(1);
        // Account sound, vibration and light settings are applied only when the caller asks to
        // alert the user.
        if (shouldNotifyUser) {
            applyAccountNotificationSettings(context, builder, account);
        }
        return builder;
    }

    /**
     * Same builder shape as createBuilder but takes a ready PendingIntent, always uses the generic
     * bar icon, auto-cancels on tap and never applies account alert settings.
     */
    @VisibleForTesting
    private NotificationCompat.Builder createPendingBuilder(
            @NonNull Context context, String ticker, CharSequence title,
            String text, PendingIntent pending, Bitmap largeIcon,
            Integer number, boolean onlyAlertOnce,
            int uniqueId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelManager.getDefaultChannelId())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.notification_bar_icon_generic)
                .setColor(EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT))
                .setWhen(clock.currentTimeMillis())
                .setTicker(ticker)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setAutoCancel(true)
                .setGroupAlertBehavior(1)
                .setPriority(1);
        return builder;
    }

    /**
     * Synchronized so concurrent first calls create only one controller, always with
     * Clock.INSTANCE as its time source.
     */
    public static synchronized NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController(context, Clock.INSTANCE);
        }
        return instance;
    }

    /**
     * Returns the localized strings for a send error.
     *
     * @param reasonException the failure that caused this notification to be created
     * @return the error message to display
     */
    private String getSendFailureText(@NonNull Context context, MessagingException reasonException) {
        // Chooses the title of a send-failure notification; permanently rejected messages and
        // attachments that failed to load share the rejected text, and any type not listed gets
        // the generic send-failure text.
        final int messagingError = reasonException.getExceptionType();
        int resId;
        switch (messagingError) {
            case MessagingException.SMIME_ENCRYPTION_ERROR:
                resId = R.string.notification_send_encryption_failure_txt;
                break;
            case MessagingException.SMIME_SIGNING_ERROR:
                resId = R.string.notification_send_signing_failure_txt;
                break;
            case MessagingException.MESSAGE_TOO_BIG:
                resId = R.string.notification_send_msg_too_big_txt;
                break;
            case MessagingException.MESSAGE_PERMANENTLY_REJECTED:
            case MessagingException.FAILED_TO_LOAD_ATTACHMENT:
                resId = R.string.notification_send_msg_rejected_txt;
                break;
            default:
                resId = R.string.email_strings_ics_notificaiton_send_fail_txt;
                break;
        }
        return context.getString(resId);
    }

    /**
     * Builds the body text: starts from the account display name, replaces it with the subject
     * when the message still exists, then with a fixed string for listed types; for example
     * MESSAGE_TOO_BIG yields the too-big body whatever the subject.
     */
    private String getFailureMessage(@NonNull Context context, Account account, long messageId,
                                     MessagingException reasonException) {
        String aText = account.displayName;
        Message msg = Message.restoreMessageWithId(context, messageId);
        if (msg != null) {
            aText = msg.subject;
        }
        final int messagingError = reasonException.getExceptionType();
        // -1 marks that no type-specific string was chosen, so the subject or display name
        // survives.
        int resId = -1;
        // SEND_QUOTA_EXCEEDED returns right away with the account name. Any type without a string
        // keeps the subject, or the display name when the message no longer exists.
        switch (messagingError) {
            case MessagingException.ATTACHMENT_NOT_FOUND:
                resId = R.string.message_compose_attachments_skipped_toast;
                break;
            case MessagingException.MESSAGE_TOO_BIG:
                resId = R.string.notification_send_msg_too_big_body;
                break;
            case MessagingException.FAILED_TO_LOAD_ATTACHMENT:
            case MessagingException.ATTACHMENT_NOT_FOUND_ON_CLIENT:
                resId = R.string.error_banner_could_not_load_attachment;
                break;
            case MessagingException.MESSAGE_PERMANENTLY_REJECTED:
                resId = R.string.notification_send_msg_rejected_txt;
                break;
            case MessagingException.SEND_QUOTA_EXCEEDED:
                return context.getString(R.string.error_banner_mailbox_full_on_server_with_account_name,
                        account.displayName);
            default:
                break;
        }
        if (resId != -1) {
            aText = context.getString(resId);
        }

        return aText;
    }

    /**
     * Runs on the handler thread through updateNotifications. For -2 it adds only registered
     * mailboxes whose stored type is 0, loading each from the provider and skipping missing ones;
     * any other id is added as given, without checking registration.
     */
    private void addNotifiableMailbox(long mailboxId, Context context) {
        if (mailboxId == -2L) {
            for (long id : getRegisteredMailboxIds()) {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(context, id);
                if (mailbox != null && mailbox.type == 0) {
                    notifiableMailboxIds.add(id);
                }
            }
        } else {
            notifiableMailboxIds.add(mailboxId);
        }
    }

    /**
     * Cancels the notification with the given id and tag.
     */
    public static void cancelNotification(Context context, int notificationId, String tag) {
        // An empty or null tag cancels by id alone; see cancelNotificationWithTag.
        cancelNotificationWithTag(context, notificationId, tag);
    }

    /**
     * Cancels outgoing message notification from System Notification Area
     */
    public static void cancelMessageNotification(Context context, long messageId) {
        NotificationController controller = NotificationController.getInstance(context);
        // Uses the send-failure id for the message, the same id showSendFailureNotification posts
        // under; the message id stays listed in mailboxNotificationIds.
        int notificationId = IdGenerator.getInstance().getSendFailureId(messageId);
        controller.notificationManager.cancel(notificationId);
    }

    /**
     * Applies the notification settings for a given account.
     */
    static void applyAccountNotificationSettings(Context context, NotificationCompat.Builder builder,
            Account account) {

        // Account flag bits as read here: 2 enables vibration, 0x10000000 lights and 0x1000000
        // sound; for example flags 0x1000002 gives vibration and sound but no lights.
        int flags = account.flags;
        applyNotificationSettings(context, builder, account.getRingtone(),
                (flags & 2) != 0,
                (flags & 0x10000000) != 0,
                (flags & 0x1000000) != 0
        );
    }

    /**
     * Applies the notification settings for a given mailbox.
     */
    static void applyMailboxNotificationSettings(Context context, NotificationCompat.Builder builder,
            Mailbox mailbox, Account account) {

        boolean vibrate;
        boolean showLights;
        boolean playSound;
        String ringtoneUri;

        // A mailbox's own flags and ringtone are used unless it defers to the account; both
        // sources are decoded with the same bit layout as applyAccountNotificationSettings.
        if (mailbox.isUsingAccountSettings()) {
            int flags = account.flags;
            ringtoneUri = account.getRingtone();
            vibrate = (flags & 2) != 0;
            showLights = (flags & 0x10000000) != 0;
            playSound = (flags & 0x1000000) != 0;
        } else {
            int flags = mailbox.notificationFlags;
            ringtoneUri = mailbox.ringtoneUri;
            vibrate = (flags & 2) != 0;
            showLights = (flags & 0x10000000) != 0;
            playSound = (flags & 0x1000000) != 0;
        }

        applyNotificationSettings(context, builder, ringtoneUri,
                vibrate, showLights, playSound);
    }

    /**
     * Applies the given notification settings.
     */
    private static void applyNotificationSettings(Context context, NotificationCompat.Builder builder,
            String ringtoneUri, boolean vibrate, boolean showLights, boolean playSound) {

        // The empty pattern is used only when both the accessibility vibrate setting and the
        // vibrate flag are off; with accessibility vibration on, the standard pattern is set even
        // if the account disables vibration.
        builder.setVibrate(!Utils.isAccessibilityVibrateEnabled(context) && !vibrate
                ? Utils.EMPTY_PATTERN : Utils.VIBRATION_PATTERN);

        if (showLights) {
            // Lights use -1 as the ARGB color, on for 100 ms and off for 6000 ms.
            builder.setLights(-1, 100, 6000);
        }

        if (playSound) {
            // A null ringtone string passes a null sound Uri to the builder even though sound was
            // requested.
            Uri ringtone = (ringtoneUri == null) ? null : Uri.parse(ringtoneUri);
            builder.setSound(ringtone);
        }
    }

    /**
     * Show a single notification.
     */
    private void showMessageNotification(@NonNull Context context, Account account, long messageId,
            long mailBoxId, int iconResId, int notificationId, long timeStamp,
            boolean disableTickerWithVip, String ticker, int uniqueId) {
        // Silently returns when the message or its mailbox no longer exists. Its only caller,
        // showAccountMessageNotification, passes false for disableTickerWithVip, so from there the
        // notification is always set to alert only once.
        Message message = Message.restoreMessageWithId(context, messageId);
        if (message == null) {
            return;
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailBoxId);
        if (mailbox == null) {
            return;
        }
        Bitmap senderPortrait = MessageUtils.getSenderImage(context, message);
        String channelId = getMailboxChannelId(account.id, mailbox.id);
        WearableNotificationCreator wearCreator = new WearableNotificationCreator(context,
                message, account, mailbox, false, iconResId, notificationId, ticker,
                senderPortrait, channelId, false, uniqueId);
        // The sender picture, or the default one, is cropped to a circle at the system large-icon
        // height before being set.
        Bitmap topPicture = getContactPicture(context, senderPortrait);
        topPicture = resizeToLargeIcon(context, topPicture);
        wearCreator.setLargeIcon(topPicture);
        wearCreator.setWhen(timeStamp);
        if (disableTickerWithVip) {
            wearCreator.showForMailboxId(mailBoxId);
        } else {
            wearCreator.setOnlyAlertOnce(true);
        }

        Notification n = wearCreator.build();
        notificationManager.notify(notificationId, n);
    }

    /**
     * Show a notification.
     */
    private void showNotification(@NonNull Context context, Account account, String tickerText,
            String contentTitle, String contentText, Intent intent, int notificationId) {
        // Alert-once behaviour is looked up from IdGenerator by notification id, account alert
        // settings are always applied, and no large icon or count is set; the id also serves as
        // the pending intent's request code.
        NotificationCompat.Builder builder = createBuilder(context, account, tickerText,
                contentTitle, contentText,
                intent, null, null, true,
        IdGenerator.getInstance().isOnlyAlertOnce(notificationId), notificationId);
        Notification n = builder.build();
        notificationManager.notify(notificationId, n);
    }

    /**
     * Show a notification with a "do not show again" action.
     */
    private void showNotificationWithDismissAction(@NonNull Context context, String tickerText, String contentTitle,
                                String contentText, PendingIntent intent, int notificationId,
                                PendingIntent deleteIntent) {
        // Nothing is posted while managed-account notifications are disabled. The first showing
        // posts without the action and turns the preference on, so the "do not show again" action
        // appears only from the second showing onward.
        ManagedAccountPreferences preferences = ManagedAccountPreferences.getInstance(context);
        if (preferences.isManagedAccountNotificationEnabled()) {
            NotificationCompat.Builder builder = createPendingBuilder(context, tickerText,
                    contentTitle, contentText, intent, null, null, hasTypeFlag(notificationId),
                    notificationId);
            if (!preferences.isDnsForManagedAccountNotificationEnabled()) {
                preferences.setDnsForManagedAccountNotificationEnabled(true);
            } else {
                builder.addAction(0, context.getString(R.string.do_not_show_again), deleteIntent);
            }
            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Accepts null so callers can pass an observer that was never created or was already dropped.
     */
    private void stopObserving(ThrottledContentObserver contentObserver) {
        if (contentObserver == null) {
            return;
        }
        contentObserver.unregister();
    }

    /**
     * Runs on the handler thread. Disabling unregisters every mailbox, stops and drops the mailbox
     * observer and quits the thread; enabling registers all eligible mailboxes and creates the
     * mailbox observer only if none exists, so repeated enables do not double-register.
     */
    private void updateNotificationsEnabled(boolean enable, Context context) {
        if (!enable) {
            unregisterMailbox(-2L);
            stopObserving(mailboxObserver);
            mailboxObserver = null;
            // Quitting ends the looper this method runs on; the field is set to null so the next
            // ensureHandlerThread starts a fresh thread and handler.
            handlerThread.quit();
            handlerThread = null;
        } else {
            registerMailboxNotifications(context, -2L);
            if (mailboxObserver == null) {
                Elog.info(NotificationController.class, "Observing mailbox changes for notifications");
                mailboxObserver = new MailboxContentObserver(handler, context);
                mailboxObserver.register();
            }
        }
    }

    private boolean hasTypeFlag(int notificationId) {
        // True only when the top four bits equal 0110; for example 0x60000005 passes, while
        // -1879048192 is 0x90000000 and fails, so the managed-account notification is not
        // alert-once.
        return ((notificationId & 0xf0000000) == 0x60000000);
    }

    /**
     * Check if an error is retryable and returns the appropriate result.
     *
     * @param e the exception indicating failure reason.
     * @return true if notification is retryable, false otherwise.
     */
    private boolean isRetryableError(MessagingException e) {
        // Lists the same types that get specific titles in getSendFailureText;
        // buildSendFailureNotification adds the retry action only when this returns true.
        switch (e.getExceptionType()) {
            // Non-retryable scenarios
            case MessagingException.SMIME_ENCRYPTION_ERROR:
            case MessagingException.SMIME_SIGNING_ERROR:
            case MessagingException.MESSAGE_TOO_BIG:
            case MessagingException.MESSAGE_PERMANENTLY_REJECTED:
            case MessagingException.FAILED_TO_LOAD_ATTACHMENT:
                return false;
            default:
                return true;
        }
    }

    /**
     * Crops to a circle whose size is the platform's large-icon height in pixels for the current
     * density.
     */
    private Bitmap resizeToLargeIcon(@NonNull Context context, Bitmap image) {
        Resources res = context.getResources();
        int size = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        return Utilities.cropToCircle(context, image, size);
    }

    public static void cancelSystemNotification(Context context) {
        // Cancels the untagged id that showManagedAccountNotification posts under.
        cancelNotificationWithTag(context, -1879048192, null);
    }

    private static void cancelNotificationWithTag(Context context,
                                                  int notificationId, String tag) {
        NotificationController controller = NotificationController.getInstance(context);
        NotificationManagerCompat nm = controller.notificationManager;
        // Notifications are identified by tag plus id, so a tagged one is only removed when the
        // same tag is given.
        if (TextUtils.isEmpty(tag)) {
            nm.cancel(notificationId);
        } else {
            nm.cancel(tag, notificationId);
        }
    }

    /**
     * The crop target is the icon size plus the padding, with the padding as inset; for example
     * size 24 and padding 4 give a 28-pixel circle inset by 4.
     */
    private Bitmap makeCircularSmallIcon(@NonNull Context context, Bitmap bitmap) {
        int size = context.getResources().getDimensionPixelSize(
                R.dimen.notification_small_icon_size);
        int padding = context.getResources().getDimensionPixelSize(
                R.dimen.notification_small_icon_circle_padding);
        return Utilities.cropToCircleWithInset(context, bitmap,
                size + padding, padding);
    }

    /**
     * Creates the account's set on first use; duplicates collapse, so each message's failure is
     * tracked once.
     */
    private void addNotificationId(long accountId, long messageId) {
        Set<Long> list = mailboxNotificationIds.get(accountId);
        if (list == null) {
            list = new HashSet<Long>();
            mailboxNotificationIds.put(accountId, list);
        }
        list.add(messageId);
    }

    /**
     * Adds a mailbox to mailboxIdsByAccount; -2 means every mailbox matched by the shared
     * selection, each registered through a recursive call.
     */
    private void registerMailboxNotifications(@NonNull Context context, long mailboxId) {
        ContentResolver resolver = context.getContentResolver();

        // Special case: if requesting all mailboxes, register each eligible mailbox.
        if (mailboxId == -2L) {
            try (Cursor c = resolver.query(Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION,
                    MailboxContentObserver.getMailboxSelection(), null, null)) {
                // A null cursor simply skips the loop; returning inside try-with-resources still
                // closes the cursor.
                while (c != null && c.moveToNext()) {
                    long id = c.getLong(0);
                    registerMailboxNotifications(context, id);
                }
                return;
            }
        }

        // Otherwise, register just this mailbox.
        if (getRegisteredMailboxIds().contains(mailboxId)) {
            return;
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
        if (mailbox == null) {
            Elog.warn(NotificationController.class, "Could not load mailbox for id: " + mailboxId);
            return;
        }
        Elog.debug(NotificationController.class, "Registering for notifications for mailbox " + mailboxId);
        // The message observer is created lazily with the first registered mailbox, on the shared
        // handler, and registered once.
        if (messageObserver == null) {
            messageObserver = new MessageContentObserver(this, handler, context);
            messageObserver.register();
        }

        // Get or create the list of observed mailboxes for this account
        Set<Long> mailboxIds = mailboxIdsByAccount.get(mailbox.accountKey);
        if (mailboxIds == null) {
            mailboxIds = new HashSet<Long>();
            mailboxIdsByAccount.put(mailbox.accountKey, mailboxIds);
        }
        mailboxIds.add(mailboxId);
        // Triggers the message observer's onChange immediately rather than waiting for the
        // provider to report a change.
        messageObserver.onChange(true);
    }

    /**
     * Returns only the ids of accounts using the EAS protocol, so cancelAllAccountNotifications
     * reaches only those accounts.
     */
    private List<Long> getAccountIds(@NonNull Context c) {
        String protocolEas = Protocol.getEasProtocol(c);
        return Arrays.asList(Account.getAccountIdsWithProtocol(c, protocolEas));
    }

    /**
     * Returns the set of mailbox ids that this class is monitoring.
     */
    private Set<Long> getRegisteredMailboxIds() {
        // Builds a fresh union of every account's mailbox set; the size comes from
        // getNotifiedMessages, which returns mailboxIdsByAccount itself, and the unmodifiable copy
        // stays fixed while callers register or unregister.
        Set<Long> ids = new HashSet<Long>(64);
        int size = getNotifiedMessages().size();
        for (int i = 0; i < size; i++) {
            ids.addAll(mailboxIdsByAccount.valueAt(i));
        }
        return Collections.unmodifiableSet(ids);
    }

    /**
     * Drops the observer reference after stopping it so the next registration creates a new one.
     */
    private void unregisterAllMailboxes() {
        mailboxIdsByAccount.clear();
        stopObserving(messageObserver);
        messageObserver = null;
    }

    /**
     * Static and synchronized so the thread and its handler are created once, at background
     * priority, with the handler bound to that thread's looper.
     */
    private static synchronized void ensureHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("EmailNotificationThread",
                    Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Look up the account for a given mailbox among the registered mailboxes.
     *
     * @return the account id, or -1 if the mailbox is not registered
     */
    private long findAccountIdForMailbox(long mailboxId) {
        // Linear scan over accounts; the empty-set default guards against a missing value at an
        // index.
        int accountCount = mailboxIdsByAccount.size();
        for (int i = 0; i < accountCount; i++) {
            long accountId = mailboxIdsByAccount.keyAt(i);
            Set<Long> mailboxIds = mailboxIdsByAccount.get(accountId, new HashSet<Long>());
            if (mailboxIds.contains(mailboxId)) {
                return accountId;
            }
        }
        return -1;
    }

    private void unregisterMailbox(long mailboxId) {
        // -2 unregisters every mailbox and stops the message observer; in both branches the
        // mailbox observer, when present, is fired so the eligible list gets re-queried.
        if (mailboxId == -2L) {
            Elog.info(NotificationController.class, "Unregistering notifications for all mailboxes");
            unregisterAllMailboxes();
            if (mailboxObserver != null) {
                mailboxObserver.postFire();
            }
        } else {
            Elog.info(NotificationController.class, "Unregistering notifications for mailbox "
                    + mailboxId);

            if (mailboxObserver != null) {
                mailboxObserver.postFire();
            }
            long accountId = findAccountIdForMailbox(mailboxId);
            mailboxIdsByAccount.get(accountId).remove(mailboxId);
            // When the array holds no accounts it is cleared and the message observer stopped.
            if (mailboxIdsByAccount.size() == 0) {
                mailboxIdsByAccount.clear();
                stopObserving(messageObserver);
            }
        }
    }

    /**
     * Reads the branding notification icon resource id.
     * @param context The context to get the Resources
     * @param account The account which will be notificated.
     * @return The resource id of the notification icon
     */
    int getNotificationIcon(@NonNull Context context, Account account) {
        // Looks up a branded drawable with the prefix notification_bar_icon_, falling back to the
        // generic bar icon.
        return getBrandedResourceId(context, account, "notification_bar_icon_",
                R.drawable.notification_bar_icon_generic);
    }

    /**
     * Builds and returns a notification for message send failure
     */
    @VisibleForTesting
    Notification buildSendFailureNotification(@NonNull Context context, Account account,
            MessagingException me, String ticker,
            PendingIntent pending, Bitmap largeIcon, Integer number,
            boolean shouldNotifyUser, boolean onlyAlertOnce, int uniqueId, long messageId) {

        String title = getSendFailureText(context, me);
        // Posted on the account's channel for mailbox id -1. The failure title is both content
        // title and ticker, while the body text from getFailureMessage is the content text and the
        // expanded big text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getMailboxChannelId(account.getId(), -1L))
                .setContentTitle(title)
                .setContentText(ticker)
                .setContentIntent(pending)
                .setLargeIcon(largeIcon)
                .setNumber(number == null ? 0 : number)
                .setSmallIcon(R.drawable.stat_notify_unsendmail)
                .setColor(EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT))
                .setWhen(clock.currentTimeMillis())
                .setTicker(title)
                .setAutoCancel(true)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setGroupAlertBehavior(1);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.bigText(ticker);
        // For example MESSAGE_TOO_BIG is not retryable, so only the edit action is added.
        if (isRetryableError(me)) {
            // Only display "retry" for retryable errors
            PendingIntent retryPending = NotificationService.getResendMessageIntent(context,
                    account.id);
            builder.addAction(R.drawable.ics_actionbar_ic_btn_retry_send,
                    context.getString(R.string.retry_action), retryPending);
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code and
        // intent, so the edit action opens the current message.
        PendingIntent editIntent = PendingIntent.getActivity(context, uniqueId,
                MessageCompose.createEditMessageIntent(context,
                        messageId, account.id), PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(R.drawable.ic_menu_edit_compose_normal_holo_light,
                context.getString(R.string.edit_action), editIntent);

        // showSendFailureNotification passes false here, so failure notifications from it carry no
        // account sound, vibration or light settings.
        if (shouldNotifyUser) {
            applyAccountNotificationSettings(context, builder, account);
        }
        // Building through the style applies the big text and returns the builder's notification.
        return style.build();
    }

    /**
     * Get a notification channel.
     *
     * @param accountId account id
     * @param mailboxId mailbox id
     * @return {@link NotificationChannel}
     */
    public NotificationChannel getChannel(long accountId, long mailboxId) {
        // Delegates to the channel manager for the account and mailbox pair.
        return channelManager.getChannel(accountId, mailboxId);
    }

    @Override
    public LongSparseArray<Set<Long>> getNotifiedMessages() {
        return mailboxIdsByAccount;
    }

    public String getChannelId(MessageContentObserver.NotificationData data) {
        // The channel follows the mailbox of the most recent message in the batch.
        long accountId = data.account.id;
        long mailboxId = data.getMostRecentMailbox().id;

        return channelManager.getChannelId(accountId, mailboxId);
    }

    @Override
    public void clearAccount(long accountId) {
        // Cancels only the account's summary notification; per-message entries are removed through
        // removeMessages.
        int id = IdGenerator.getInstance().getAccountSummaryId(accountId);
        notificationManager.cancel(id);
    }

    void cancelUndoDelete(@NonNull Context context, int notificationId, long messageId, long accountId) {
        // Rebuilds the same expired intent that showUndoDeleteNotification scheduled, since the
        // alarm manager cancels alarms whose pending intent matches.
        PendingIntent pi = NotificationService.getUndoDeleteExpiredIntent(context,
                accountId, messageId, notificationId
        );
        alarmManager.cancel(pi);
        pendingUndoMessageId = -1;
    }

    void showAccountMessageNotification(@NonNull Context context, int notificationId, long messageId, long accountId,
        long mailBoxId, String ticker, int uniqueId) {
        // A -1 account or message id means there is nothing to show.
        if (accountId == -1 || messageId == -1) {
            //disable all notification
            return;
        }

        // The account is loaded from the message, so the accountId argument only takes part in the
        // -1 check.
        Account acct = Account.getAccountForMessageId(context, messageId);
        if (acct == null) {
            //can't get account info
            return;
        }

        final long currentTimeMillis = clock.currentTimeMillis();
        int iconResId = instance.getNotificationIcon(context, acct);

        showMessageNotification(context, acct, messageId, mailBoxId, iconResId,
                notificationId, currentTimeMillis, false, ticker, uniqueId
        );
    }

    /**
     * Posts an ongoing custom-layout notification: tapping the layout fires the restore intent,
     * while dismissing it, or an alarm about 3 seconds later, fires the expired intent.
     */
    void showUndoDeleteNotification(@NonNull Context context, long accountId, long messageId,
                                         long mailboxId, int notificationId, int iconResId,
                                         String ticker, int uniqueId) {
        Message message = Message.restoreMessageWithId(context, messageId);
        if (message == null) {
            return;
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        PendingIntent restorePendingIntent = NotificationService.getUndoDeleteMessageIntent(context,
                accountId, messageId, mailboxId, notificationId, ticker, uniqueId
        );
        PendingIntent deletePendingIntent = NotificationService.getUndoDeleteExpiredIntent(context,
                accountId, messageId, notificationId
        );

        String contentText = ticker;
        RemoteViews notificationContent;

        notificationContent = new RemoteViews(context.getPackageName(),
                R.layout.undo_delete_notification);

        Bitmap sideImage = null;
        // -1 means no side icon; otherwise the drawable is decoded, cut into a padded circle and
        // made visible.
        if (iconResId != -1) {
            Resources res = context.getResources();
            sideImage = BitmapFactory.decodeResource(res, iconResId);
        }
        Bitmap senderImage = MessageUtils.getSenderImage(context, message);
        // The default contact picture replaces a missing sender image before it is cropped for the
        // main icon.
        senderImage = getContactPicture(context, senderImage);

        if (sideImage != null) {
            sideImage = makeCircularSmallIcon(context, sideImage);
            notificationContent.setImageViewBitmap(R.id.right_icon, sideImage);
            notificationContent.setViewVisibility(R.id.right_icon, View.VISIBLE);
        }

        if (senderImage != null) {
            senderImage = resizeToLargeIcon(context, senderImage);
            notificationContent.setImageViewBitmap(R.id.icon, senderImage);
        }

        notificationContent.setOnClickPendingIntent(R.id.undo_delete_layout, restorePendingIntent);

        String channelId = getMailboxChannelId(accountId, mailboxId);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
            .setContent(notificationContent)
            .setDeleteIntent(deletePendingIntent)
            .setSmallIcon(R.drawable.ic_trash)
            .setAutoCancel(true)
            .setOngoing(true)
            .setLocalOnly(true);
        notificationBuilder.setPriority(2);

        // Groups by the ticker text and sorts by uniqueId, so undo notifications with the same
        // text sit together in order.
        notificationBuilder.setGroup(contentText);
        notificationBuilder.setSortKey(String.valueOf(uniqueId));
        nm.notify(notificationId, notificationBuilder.build());
        // Recorded only after posting, so cancelUndoNotification and cancelUndoDelete act on a
        // message that is actually shown.
        pendingUndoMessageId = messageId;

        // RTC_WAKEUP with setAndAllowWhileIdle lets the expiry fire even while the device idles;
        // the 3000 ms offset is taken from the system wall clock.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 3000, deletePendingIntent
        );
    }

    public void showSendFailureNotification(@NonNull Context context, long accountId, String subject,
            long messageId, MessagingException e) {
        Account acct = Account.restoreAccountWithId(context, accountId);
        if (acct == null) {
            //can't get account info
            return;
        }

        // Tapping opens the account's mailbox of type 4.
        Intent intent = Welcome.createOpenMailboxIntent(accountId, subject,
            Mailbox.findMailboxOfType(context, acct.id, 4));
        // Each message gets its own send-failure id, so a repeated failure for the same message
        // replaces its notification while different messages stack.
        int uniqueId = IdGenerator.getInstance().getSendFailureId(messageId);
        PendingIntent pending = PendingIntent.getActivity(context, uniqueId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String ticker = getFailureMessage(context, acct, messageId, e);

        Notification n = buildSendFailureNotification(context, acct, e, ticker,
                pending, null, null, false, IdGenerator.getInstance().isOnlyAlertOnce(uniqueId), uniqueId,
                messageId);
        // Records the message under its account so cancelSendFailureNotifications can remove it
        // later.
        addNotificationId(acct.id, messageId);
        notificationManager.notify(uniqueId, n);
    }

    @Override
    public void removeMessages(@NonNull Context context, long accountId, Set<Long> messageIds) {
        // Cancels each message's own notification id; summaries are untouched here.
        for (long messageId : messageIds) {
            int notificationId = IdGenerator.getInstance().getMessageNotificationId(messageId);
            notificationManager.cancel(notificationId);
        }
    }

    @Override
    public void showNotification(@NonNull Context context, NotificationData data, boolean disableTickerWithVip) {
        long now = clock.currentTimeMillis();
        // True when more than THRESHOLD_TO_ALERT milliseconds have passed since the previous call.
        boolean shouldVibrate = now - lastNotifyTime > THRESHOLD_TO_ALERT;

        int iconResId = getNotificationIcon(context, data.account);
        String tag = IdGenerator.getInstance().getAccountTag(data.account.id);
        int summaryNotificationId = IdGenerator.getInstance().getAccountSummaryId(data.account.id);
        WearableNotificationCreator summaryNotificationCreator =
                new WearableNotificationCreator(context, data, iconResId, summaryNotificationId, tag);
        // The summary's time is that of the most recent message.
        summaryNotificationCreator.setWhen(data.getTimestamp(data.getMostRecentMessage()));
        if (shouldVibrate) {
            // Only alert for the summary when enough time has passed since the last notification.
            Mailbox mostRecentMailbox = data.getMostRecentMailbox();
            summaryNotificationCreator.updateForMailbox(mostRecentMailbox, data.account);
        }
        Notification summaryNotification = summaryNotificationCreator.build();
        if (disableTickerWithVip) {
            // Adding FLAG_ONLY_ALERT_ONCE keeps a repost of the summary under the same id from
            // sounding again.
            summaryNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        notificationManager.notify(summaryNotificationId, summaryNotification);

        // Each message is posted under its own id on its mailbox's channel, with its index in the
        // batch and a flag for batches spanning more than one mailbox.
        for (int i = 0, size = data.messages.size(); i < size; i++) {
            Message message = data.messages.get(i);
            int notificationId = IdGenerator.getInstance().getMessageNotificationId(message.id);
            Bitmap senderPortrait = MessageUtils.getSenderImage(context, message);
            Mailbox mailbox = data.getMailboxFor(message);
            String channelId = getMailboxChannelId(data.account.id, mailbox.id);
            WearableNotificationCreator notificationCreator = new WearableNotificationCreator(context,
                    message, data.account, mailbox, false, iconResId, notificationId, tag,
                    senderPortrait, channelId, data.mailboxCount > 1, i);
            senderPortrait = getContactPicture(context, senderPortrait);
            senderPortrait = resizeToLargeIcon(context, senderPortrait);
            notificationCreator.setLargeIcon(senderPortrait);
            notificationCreator.setWhen(data.getTimestamp(message));

            Notification notification = notificationCreator.build();
            notificationManager.notify(notificationId, notification);
        }
        // Updated only after all notifications are posted, so the next call measures its gap from
        // this one.
        lastNotifyTime = now;
    }

    public void showSecurityNotification(@NonNull Context context, Account account, boolean isRequired) {
        // Opens account security setup; the address is both ticker argument and content text,
        // under a per-account id.
        Intent i = AccountSecurity.getStartIntent(context, account.id, isRequired);
        String address = account.getEmailAddress();
        String ticker = context.getString(R.string.security_notification_ticker_fmt, address);
        String contentText = context.getString(R.string.security_notification_content_title);
        showNotification(context, account, ticker, contentText, address, i,
                IdGenerator.getInstance().getSecurityNotificationId(account.id));
    }

    public void showAttachmentDownloadFailed(@NonNull Context context, Attachment attachment) {
        Account acct = Account.restoreAccountWithId(context, attachment.accountKey);
        if (acct == null) {
            return;
        }
        // The empty intent gives the notification a pending intent with no target component.
        Intent i = new Intent();
        String ticker = context.getString(R.string.forward_download_failed_ticker);
        String contentTitle = context.getString(R.string.forward_download_failed_title);
        // The download-failure id is fixed, so a newer failure replaces an earlier one, even from
        // another account.
        showNotification(context, acct, ticker, contentTitle, attachment.fileName, i,
                IdGenerator.getInstance().getForwardDownloadFailedId());
    }

    public void setNotificationsEnabled(@NonNull Context context, boolean enable) {
        Elog.info(NotificationController.class, "Notifications being toggled: " + enable);
        // Disabling when no handler thread exists is a no-op; otherwise the work is queued on the
        // handler thread, so enable and disable requests run there in call order.
        if (!enable && handlerThread == null) {
            return;
        } else {
            ensureHandlerThread();
            handler.post(() -> updateNotificationsEnabled(enable, context));
        }
    }

    public void updateNotifications(@NonNull Context context, boolean areNotificationsEnabled,
            long notifiableMailboxId) {
        // The set is cleared on the calling thread before any checks, so rejected input leaves no
        // mailbox notifiable.
        notifiableMailboxIds.clear();
        // Rejects disabled notifications, -1 and any other value of 0 or below except -2; for
        // example 0 returns with an empty set, while -2 later adds every registered type-0
        // mailbox.
        if (!areNotificationsEnabled
                || notifiableMailboxId == -1L
                || (notifiableMailboxId <= 0 && notifiableMailboxId != -2L)) {
            return;
        }
        // Any pending undo-delete is committed before the notifiable mailboxes change.
        cancelUndoNotification(context);
        ensureHandlerThread();
        // The set is filled on the handler thread, after the work already queued there.
        handler.post(() -> addNotifiableMailbox(notifiableMailboxId, context));
        // Ensure we are observing the appropriate mailboxes
        if (messageObserver != null) {
            messageObserver.postFire();
        }
    }

    /**
     * Get a notification channel id of a mailbox.
     *
     * @param accountId account id
     * @param mailboxId mailbox id
     * @return notification channel id
     */
    public String getMailboxChannelId(long accountId, long mailboxId) {
        return channelManager.getChannelId(accountId, mailboxId);
    }

    @Override
    public Set<Long> getDisplayedIds() {
        return notifiableMailboxIds;
    }

    /**
     * @param accountId account id
     */
    public void deleteAccountChannels(long accountId) {
        // Passes the account id to the channel manager's removeChannelForMailbox.
        channelManager.removeChannelForMailbox(accountId);
    }

    public void showLoginFailedNotification(@NonNull Context context, long accountId) {
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            //do not show notification if account not exist
            return;
        }
        String ticker = context.getString(R.string.login_failed_ticker, account.displayName);
        String title = context.getString(R.string.login_failed_title);
        String text = account.getEmailAddress();
        // Tapping opens the account's settings; the notification uses the per-account
        // login-failure id.
        Intent i = AccountSettings.createAccountSettingsIntent(context, accountId, account.displayName);
        showNotification(context, account, ticker, title, text, i,
                IdGenerator.getInstance().getLoginFailedId(accountId));
    }

    public void deleteChannels() {
        channelManager.removeAll();
    }

    /**
     * @param accountId account id
     */
    public void updateAccountChannel(long accountId) {
        channelManager.removeAllMailboxChannelsForAccount(accountId);
    }

    public void cancelUndoNotification(@NonNull Context context) {
        // Only commits the deletion through Controller and clears the pending id; the notification
        // and alarm are left as they are.
        if (pendingUndoMessageId != -1) {
            Controller controller = Controller.getInstance(context);
            controller.deleteMessage(context, pendingUndoMessageId);
            pendingUndoMessageId = -1;
        }
    }

    public void showPasswordExpireWarning(@NonNull Context context, long accountId) {
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            //do not show notification if account not exist
            return;
        }
        // The false argument asks for the warning form of the expiry intent;
        // showPasswordExpiredNotification passes true.
        Intent intent = AccountSecurity.getExpiryIntent(context, accountId, false);
        String address = account.getEmailAddress();
        String ticker = context.getString(R.string.password_expire_warning_ticker_fmt,
                address);
        String title = context.getString(R.string.password_expire_warning_content_title);
        showNotification(context, account, ticker, title, address, intent,
                IdGenerator.getInstance().getPasswordExpiringId(accountId));
        // Remembered so the warning can be cancelled per account or all at once.
        expireWarningAccountIds.add(accountId);
    }

    /**
     * Updates the notification for the permission.
     */
    @WorkerThread
    public void updatePermissionNotification() {
        // Annotated as worker-thread work, so callers should invoke it off the main thread.
        permissionDelegate.syncPermissionNotification();
    }

    /**
     * @param accountId account id
     */
    public void deleteChannel(long accountId) {
        // Passes the account id to the channel manager's createChannelForMailbox.
        channelManager.createChannelForMailbox(accountId);
    }

    public void showRecoveryPasswordNotification(@NonNull Context context) {
        String title = context.getResources().getString(R.string.account_security_title);
        String text = context.getResources().getString(R.string.toast_recovery_password);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelManager.getDefaultChannelId())
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setColor(EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT))
                .setVisibility(1)
                .setAutoCancel(true)
                .setTicker(text);

        // The big text style shows the full message when expanded; a fixed id from IdGenerator
        // means a repeat replaces the earlier one.
        Notification notification = (new NotificationCompat.BigTextStyle(builder)).bigText(text).build();
        notificationManager.notify(IdGenerator.getInstance().getRecoveryPasswordNotificationId(),
                notification);
    }

    /**
     * The recovery password unlocked the device: the user is asked to set a screen lock again.
     */
    public void onRecoveryPasswordSucceeded(@NonNull Context context) {
        showRecoveryPasswordNotification(context);
    }

    public void showPasswordExpiredNotification(@NonNull Context context, long accountId) {
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            //do not show notification if account not exist
            return;
        }
        Intent intent = AccountSecurity.getExpiryIntent(context, accountId, true);
        String ticker = context.getString(R.string.password_expired_ticker);
        String title = context.getString(R.string.password_expired_content_title);
        showNotification(context, account, ticker, title, account.getEmailAddress(), intent,
                IdGenerator.getInstance().getPasswordExpiredId(accountId));
        expiredAccountIds.add(accountId);
    }

    public void cancelPasswordNotifications() {
        // Cancels every remembered warning and expired notification, then forgets them all.
        for (Long accountId : expireWarningAccountIds) {
            notificationManager.cancel(IdGenerator.getInstance().getPasswordExpiringId(accountId));
        }
        if (expireWarningAccountIds.size() > 0) {
            expireWarningAccountIds.clear();
        }
        for (Long accountId : expiredAccountIds) {
            notificationManager.cancel(IdGenerator.getInstance().getPasswordExpiredId(accountId));
        }
        if (expiredAccountIds.size() > 0) {
            expiredAccountIds.clear();
        }
        // Fires the mailbox observer so the eligible mailbox list is re-queried.
        if (mailboxObserver != null) {
            mailboxObserver.postFire();
        }
    }

    public void cancelAccountNotifications(long accountId) {
        // Cancels each kind of account notification, then syncs the permission notification and
        // finally tells the channel manager the account is gone.
        cancelSendFailureNotifications(accountId);
        cancelPasswordNotificationsForAccount(accountId);
        cancelManagedAccountNotification(accountId);
        cancelLoginFailedNotification(accountId);
        permissionDelegate.syncPermissionNotification();
        channelManager.accountRemoved(accountId);
    }

    public void showManagedAccountNotification(@NonNull Context context) {
        PendingIntent intent = ManagedConfiguration.createSetupPendingIntent(context);
        // Posts under -1879048192, the id cancelSystemNotification also cancels; the delete intent
        // backs the "do not show again" action.
        showNotificationWithDismissAction(context,
                context.getString(R.string.managed_account),
                context.getString(R.string.managed_account_detected),
                context.getString(R.string.add_managed_account_to_email),
                intent,
                -1879048192,
                NotificationService.getDoNotShowManagedAccountsIntent(context));
    }

    void updateMessageObserver(long accountId) {
        // Does nothing until the first mailbox registration has created the message observer.
        if (messageObserver != null) {
            messageObserver.requestRefresh(accountId);
        }
    }

    public void cancelAllAccountNotifications(@NonNull Context context) {
        // Cancels only the security notification ids of EAS accounts.
        List<Long> accountIds = getAccountIds(context);
        for (Long accountId : accountIds) {
            notificationManager.cancel(IdGenerator.getInstance().getSecurityNotificationId(accountId));
        }
    }

    public boolean isVibrationSupported() {
        return hasVibrator;
    }

    public void removeChannel(long accountId) {
        // Tells the channel manager the account was created, then syncs the permission
        // notification.
        channelManager.accountCreated(accountId);
        permissionDelegate.syncPermissionNotification();
    }

    public void cancelAccountSecurityNotification(long accountId) {
        // Cancels the per-account login-failure id, the same id cancelLoginFailedNotification
        // cancels.
        int id = IdGenerator.getInstance().getLoginFailedId(accountId);
        notificationManager.cancel(id);
    }

    public void cancelLoginFailedNotification(long accountId) {
        int id = IdGenerator.getInstance().getLoginFailedId(accountId);
        notificationManager.cancel(id);
    }

    public void cancelSendFailureNotifications(long accountId) {
        // Does nothing for accounts without recorded failures; otherwise cancels each message's
        // send-failure id and drops the account's entry.
        Set<Long> list = mailboxNotificationIds.get(accountId);
        if (list != null) {
            for (long messageId : list) {
                int id = IdGenerator.getInstance().getSendFailureId(messageId);
                notificationManager.cancel(id);
            }
            mailboxNotificationIds.remove(accountId);
        }
    }

    public void cancelPasswordNotificationsForAccount(long accountId) {
        // Each notification is cancelled only if recorded, and its account is then removed from
        // the matching set.
        if (expireWarningAccountIds.contains(accountId)) {
            int id = IdGenerator.getInstance().getPasswordExpiringId(accountId);
            notificationManager.cancel(id);
            expireWarningAccountIds.remove(accountId);
        }
        if (expiredAccountIds.contains(accountId)) {
            int id = IdGenerator.getInstance().getPasswordExpiredId(accountId);
            notificationManager.cancel(id);
            expiredAccountIds.remove(accountId);
        }
    }

    public void cancelManagedAccountNotification(long accountId) {
        // Cancels the per-account security notification id from IdGenerator.
        int id = IdGenerator.getInstance().getSecurityNotificationId(accountId);
        notificationManager.cancel(id);
    }
}
