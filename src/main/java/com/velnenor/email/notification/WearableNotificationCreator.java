/*
 * Builds new-mail notifications that also carry wearable extras, in one of two shapes. The first
 * is a group summary listing several messages in inbox style. The second is a single-message
 * notification with big text, a read or delete action and a reply action. Each constructor fills a
 * NotificationCompat.Builder and a WearableExtender; the extender holds the background and the
 * wearable-only actions, kept apart from the phone actions. The public setters change the same
 * builder later, and build() attaches the extender and returns the Notification, so setters take
 * effect only before build(). A scaled default avatar is cached statically and shared by all
 * instances.
 */
package com.velnenor.email.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.FolderProperties;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.EmailActivity;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.activity.Welcome;
import com.velnenor.email.activity.setup.GeneralPreferences;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

import java.util.List;

public class WearableNotificationCreator {

    private final Context context;
    private final NotificationCompat.WearableExtender wearableExtender;
    private final NotificationCompat.Builder builder;
    /**
     * True only for the summary constructor. The read and reply helpers add wearable-only actions
     * only when it is false.
     */
    private final boolean isDigest;
    /**
     * In this class it only decides, in the single-message constructor, whether the notification
     * joins groupKey.
     */
    private final boolean suppressSubject;
    /**
     * Used as the request code of the content, mark-read, delete and reply PendingIntents. Intents
     * that are otherwise equal under the same code would resolve to one shared PendingIntent.
     */
    private final int requestCode;

    // Cached resized avatar so we don't create new resized bitmaps everytime we create a
    // notification
    private static Bitmap cachedAvatar;

    /**
     * The tap opens the most recent mailbox through NotificationService's open-summary wrapper,
     * which also gets that mailbox's message ids. setGroupSummary(true) makes this the parent of
     * notifications posted with the same groupKey. No phone actions are added here.
     */
    public WearableNotificationCreator(Context context,
                                       MessageContentObserver.NotificationData notificationData,
                                       int iconResId, int requestCode, String groupKey) {
        this.context = context;
        isDigest = true;
        suppressSubject = false;
        this.requestCode = requestCode;

        Intent contentIntent = Welcome.createMailboxIntentWithMessage(this.context,
                                                                      notificationData.account.id,
                                                                      notificationData.getMostRecentMailbox().id);
        PendingIntent openIntent = getActivityPendingIntent(contentIntent, requestCode);

        PendingIntent summaryIntent = NotificationService.getOpenSummaryIntent(context, notificationData.account.id, openIntent,
                notificationData.getMostRecentMailboxMessageIds());

        // Example: an unseenCount of 3 fills the format's argument, while the badge number set
        // below is unreadCount, which can differ.
        String summary = String.format(this.context.getString(R.string.notification_multiple_new_messages_fmt),
                notificationData.unseenCount);

        builder = new NotificationCompat.Builder(this.context, NotificationController.getInstance(this.context).getChannelId(notificationData));
        builder.setContentTitle(summary)
               .setContentIntent(summaryIntent)
               .setNumber(notificationData.unreadCount)
               .setTicker(summary)
               .setAutoCancel(false)
               .setOnlyAlertOnce(false);
        // A value of -1 leaves the small icon unset here.
        if (iconResId != -1) {
            builder.setSmallIcon(iconResId);
        }

        Resources res = this.context.getResources();
        builder.setColor(res.getColor(R.color.accentLightTheme, this.context.getTheme()));

        String summaryText = getSummaryText(notificationData);
        builder.setSubText(summaryText);
        builder.setGroup(groupKey);
        builder.setGroupSummary(true);
        setDigestStyle(summary, notificationData.messages);

        wearableExtender = new NotificationCompat.WearableExtender();
        // Background for notification on wearable device
        Bitmap backgroundBm = scaleAvatar(BitmapFactory.decodeResource(res, R.drawable.brooks_stackbg));
        wearableExtender.setBackground(backgroundBm);

       // setContentIntent sets the builder's delete intent, so dismissing the summary sends the
       // summary-dismissed intent with all of the data's message ids.
       setContentIntent(NotificationService.getSummaryDismissedIntent(context,
                notificationData.getMessageIds(), notificationData.account.id));
    }

    /**
     * Tapping opens the message view through NotificationService's open-message wrapper. The
     * actions go in fixed order: addDefaultAction adds read or delete, then addReplyActions adds
     * reply.
     */
    public WearableNotificationCreator(Context context,
                                       EmailContent.Message message, Account account,
                                       Mailbox mailbox, boolean suppressSubject,
                                       int iconResId, int requestCode, String groupKey,
                                       Bitmap senderAvatar, String channelId, boolean notifyForAccount, int messagesCount) {
        this.context = context;
        isDigest = false;
        this.suppressSubject = suppressSubject;
        this.requestCode = requestCode;

        PendingIntent contentIntent = getActivityPendingIntent(
                EmailActivity.createViewIntent(this.context, account.id, mailbox.id, message.id),
                requestCode);

        PendingIntent openIntent = NotificationService.getOpenMessageIntent(context, account.id,
                                                                            contentIntent,
                                                                            message.id);

        // If toFriendly gives null, the title and ticker become an empty string.
        String summary = Address.toFriendly(Address.unpack(message.from));
        if (summary == null) {
            summary = "";
        }

        wearableExtender = new NotificationCompat.WearableExtender();
        Bitmap avatarWearBm = scaleAvatar(senderAvatar);
        wearableExtender.setBackground(avatarWearBm);

        builder = new NotificationCompat.Builder(this.context, channelId);
        builder.setContentTitle(summary)
               .setContentIntent(openIntent)
               .setTicker(summary)
               .setOnlyAlertOnce(false);

        if (iconResId != -1) {
            builder.setSmallIcon(iconResId);
        }

        Resources res = this.context.getResources();
        builder.setColor(res.getColor(R.color.accentLightTheme, this.context.getTheme()));
        builder.setAutoCancel(false);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(buildBigText(message));
        builder.setStyle(style);

        // Example: subject "Hi" and snippet "see you" give "Hi see you" with characters 0 to 2
        // bold. A null subject gives a zero-length span, and without styled text only the plain
        // subject is shown.
        if (ApiHelper.supportsStyledText()) {
            String msgSubject = message.subject != null && !message.subject.isEmpty() ? message.subject + " " : "";
            String msgPreview = message.snippet != null && !message.snippet.isEmpty() ? message.snippet : "";
            SpannableString spantext = new SpannableString(msgSubject + msgPreview);
            spantext.setSpan(new StyleSpan(Typeface.BOLD), 0, message.subject != null ? message.subject.length() : 0,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setContentText(spantext);
        } else {
            builder.setContentText(message.subject);
        }

        String summaryText = getMailboxSummary(notifyForAccount, account, mailbox);
        builder.setSubText(summaryText);
        if (!this.suppressSubject) {
            builder.setGroup(groupKey);
        }

        // Reply-all is chosen when To and Cc hold more than one address together, e.g. one To and
        // one Cc give 2.
        int recipientCount = Address.parse(message.to).length + Address.parse(message.cc).length;
        boolean isReplyAll = recipientCount > 1;
        setContentInfo(messagesCount);
        addDefaultAction(account, message, iconResId, groupKey, messagesCount);
        addReplyActions(isReplyAll, account, message);

        // Dismissing sends the message id and timestamp through the notification-dismissed intent.
        setContentIntent(NotificationService.getNotificationDismissedIntent(context, message.id,
                                                                            message.timeStamp));
    }

    /**
     * setFlags replaces the intent's existing flags, so the activity starts in a fresh task above
     * home. FLAG_UPDATE_CURRENT refreshes extras of an existing PendingIntent with the same
     * request code.
     */
    private PendingIntent getActivityPendingIntent(Intent intent, int requestCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Falls back from subject to snippet. Example: empty subject, snippet "Lunch?" and sender
     * "Ann" give the item format filled with "Ann" and "Lunch?". A missing sender gives the line
     * alone, and both missing give "".
     */
    private static CharSequence getMessageLine(Context context, EmailContent.Message message) {
        String line = message.subject;
        String preview = message.snippet;
        String sender = Address.toFriendly(Address.unpack(message.from));

        if (TextUtils.isEmpty(line)) {
            line = preview;
        }
        if (TextUtils.isEmpty(sender)) {
            if (!TextUtils.isEmpty(line)) {
                sender = line;
            } else {
                sender = "";
            }
        } else if (!TextUtils.isEmpty(line)) {
            sender = String.format(
                    context.getResources().getString(R.string.multiple_new_message_notification_item),
                    sender, line);
        }

        return sender;
    }

    /**
     * A non-empty subject comes first, bold where styled text is supported, with the snippet on
     * the next line. Without a subject only the snippet is shown, or "" when that is empty too.
     */
    private CharSequence buildBigText(EmailContent.Message message) {
        String subject = message.subject;
        String preview = message.snippet;
        SpannableString text;
        if (TextUtils.isEmpty(subject)) {
            text = new SpannableString(TextUtils.isEmpty(preview) ? "" : preview);
        } else {
            String tmpText = TextUtils.isEmpty(preview) ? subject
                    : subject + "\n" + preview;
            text = new SpannableString(tmpText);
            if (ApiHelper.supportsStyledText()) {
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, subject.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * Messages spread over several mailboxes show only the account name. Otherwise the account and
     * the most recent mailbox's display name are formatted together.
     */
    private String getSummaryText(MessageContentObserver.NotificationData notificationData) {
        if (notificationData.mailboxCount > 1) {
            return notificationData.account.getDisplayName();
        }
        String name = FolderProperties.getInstance().getDisplayName(context, notificationData.getMostRecentMailbox());
        return context.getString(R.string.notification_summary_account_mailbox,
                notificationData.account.getDisplayName(), name);
    }

    /**
     * When notifying per account only the mailbox name is shown, because the account is implied.
     * Otherwise the account and mailbox are formatted together.
     */
    private String getMailboxSummary(boolean notifyForAccount, Account account, Mailbox mailbox) {
        String mailboxDisplayName = FolderProperties.getInstance().getDisplayName(context, mailbox);
        return notifyForAccount ? mailboxDisplayName : context.getString(
                R.string.notification_summary_account_mailbox, account.getDisplayName(), mailboxDisplayName);
    }

    private void setContentIntent(PendingIntent contentIntent) {
        builder.setDeleteIntent(contentIntent);
    }

    /**
     * The mark-as-read preference value gives read actions. Any other value gives a phone delete
     * action plus, outside digests, a wearable read action.
     */
    private void addDefaultAction(Account account, EmailContent.Message message, int iconResId,
                                  String groupKey, int messagesCount) {

        String defaultAction = Preferences.getPreferences(context).getDefaultNotificationAction();
        if (defaultAction.equals(context.getString(R.string.value_general_preference_default_notification_action_mark_as_read))) {
            addReadActions(account, message);
        } else {
            addDeleteAction(account, message, iconResId, groupKey, messagesCount);
            if (!isDigest) {
                addWearableReadAction(account, message);
            }
        }
    }

    private void addReadActions(Account account, EmailContent.Message message) {
        if (!isDigest) {
            addWearableReadAction(account, message);
        }
        addReadAction(account, message);
    }

    /**
     * Only the first max_num_notification_digest_items messages in list order become lines.
     * Example: a limit of 5 and 8 messages give 5 lines, and fewer messages than the limit all
     * appear.
     */
    private void setDigestStyle(String title, List<EmailContent.Message> messages) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);

        int maxItems = context.getResources().getInteger(R.integer.max_num_notification_digest_items);
        int numItems = Math.min(maxItems, messages.size());

        for (EmailContent.Message message: messages.subList(0, numItems)) {
            inboxStyle.addLine(getMessageLine(context, message));
        }

        builder.setStyle(inboxStyle);
    }

    private void addReplyActions(boolean isReplyAll, Account account, EmailContent.Message message) {
        if (!isDigest) {
            addWearableReplyAction(account, message);
        }
        addReplyAction(isReplyAll, account, message);
    }

    /**
     * A null image uses the default avatar, decoded and scaled once to 400 by 400 and then reused
     * from the static cache. A given image is scaled again on every call.
     */
    private Bitmap scaleAvatar(Bitmap contactImage) {
        Bitmap avatarWearBm;
        if (contactImage == null) {
            if (cachedAvatar == null) {
                Bitmap avatar = BitmapFactory.decodeResource(context.getResources(),
                                                             R.drawable.brooks_avatar);
                cachedAvatar = Utilities.scaleDown(avatar, 400, 400);
            }
            avatarWearBm = cachedAvatar;
        } else {
            avatarWearBm = Utilities.scaleDown(contactImage, 400, 400);
        }
        return avatarWearBm;
    }


    private void addReadAction(Account account, EmailContent.Message message) {
        // Passes false where the wearable read action passes true.
        PendingIntent markRead = NotificationService.getMarkReadIntent(context, account.id,
                message.id, false, requestCode);
        builder.addAction(R.drawable.ic_read_email, context.getString(R.string.notification_read_action),
                  markRead);
    }

    private void addDeleteAction(Account account, EmailContent.Message message, int icon,
                                 String groupKey, int messagesCount) {
        PendingIntent deleteMessage = NotificationService.getDeleteMessageIntent(
                context, account.id, message.id, message.mailboxKey, requestCode, icon, groupKey, messagesCount);
        builder.addAction(R.drawable.ic_trash, context.getString(R.string.notification_delete_action),
                  deleteMessage);
    }

    /**
     * Reply-all always opens the compose activity. Single reply uses an inline RemoteInput only
     * when direct reply is enabled in general preferences, and otherwise opens compose as well.
     */
    private void addReplyAction(boolean isReplyAll, Account account, EmailContent.Message message) {
        String label;
        PendingIntent replyAction;
        int resId;
        RemoteInput remoteInput = null;
        if (isReplyAll) {
            label = context.getString(R.string.notification_reply_all_action);
            resId = R.drawable.ic_reply_all;
            Intent replyAllIntent = MessageCompose.createReplyAllIntent(context, account.id, message.id, requestCode);
            // The message id, cast to int, is the request code here. FLAG_CANCEL_CURRENT replaces
            // any earlier PendingIntent for that code.
            replyAction = PendingIntent.getActivity(context, (int)message.id, replyAllIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            label = context.getString(R.string.notification_reply_action);
            resId = R.drawable.ic_reply;
            Intent replyIntent = MessageCompose.createReplyIntent(context, account.id, message.id,
                                                                     requestCode);
            if(GeneralPreferences.getBooleanPreference(context, "enable_direct_reply")) {
                remoteInput = new RemoteInput.Builder("key_direct_reply")
                        .setLabel(context.getString(R.string.notification_direct_reply_hint_text))
                        .build();
                // NotificationService's direct-reply intent receives the typed text under the key
                // "key_direct_reply".
                replyAction = NotificationService.getDirectReplyIntent(context, account.id, message.id, requestCode);
            } else {
                replyAction =
                        PendingIntent.getActivity(context, (int) message.id, replyIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }
        NotificationCompat.Action.Builder actionBuilder
                = new NotificationCompat.Action.Builder(resId, label, replyAction);
        if (remoteInput != null) {
            actionBuilder.addRemoteInput(remoteInput);
        }
        NotificationCompat.Action action = actionBuilder.build();
        builder.addAction(action);
    }

    private void addWearableReadAction(Account account, EmailContent.Message message) {
        PendingIntent markRead = NotificationService.getMarkReadIntent(context, account.id,
                message.id, true, requestCode);
        NotificationCompat.Action action = new NotificationCompat.Action(
                R.drawable.ic_read_email_white,
                context.getString(R.string.notification_read_action), markRead);
        wearableExtender.addAction(action);
    }

    /**
     * Wearable-only reply that offers the canned choices from wearable_reply_choices under the key
     * "extra_voice_reply", sent through NotificationService's auto-reply intent.
     */
    private void addWearableReplyAction(Account account, EmailContent.Message message) {
        String messageText = context.getString(R.string.notification_reply_action);
        PendingIntent replyIntent = NotificationService.getAutoReplyIntent(context, account.id, message.id, requestCode);
        NotificationCompat.Action.Builder replyActionBuilder = new NotificationCompat.Action.Builder(
                R.drawable.ic_reply_white, messageText, replyIntent);

        String[] choices = context.getResources().getStringArray(R.array.wearable_reply_choices);
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                .setLabel(messageText).setChoices(choices).build();
        replyActionBuilder.addRemoteInput(remoteInput);

        wearableExtender.addAction(replyActionBuilder.build());
    }

    /**
     * The extender is attached here, so wearable actions and background added any time before this
     * call are included.
     */
    public Notification build() {
        builder.extend(wearableExtender);
        builder.setGroupAlertBehavior(1);
        return builder.build();
    }

    /**
     * Stores the count as the sort key string, e.g. 12 becomes "12". Sort keys compare as strings,
     * so "12" sorts before "9".
     */
    public void setContentInfo(int messagesCount) {
        builder.setSortKey(String.valueOf(messagesCount));
    }

    public void setWhen(long when) {
        builder.setWhen(when);
    }

    public void setLargeIcon(Bitmap iconBitmap) {
        builder.setLargeIcon(iconBitmap);
    }

    public void updateForMailbox(Mailbox outbox, Account account) {
        NotificationController.applyMailboxNotificationSettings(context, builder, outbox, account);
    }

    public void setOngoing(boolean ongoing) {
        builder.setOngoing(ongoing);
    }

    public void setOnlyAlertOnce(boolean onlyAlertOnce) {
        builder.setOnlyAlertOnce(onlyAlertOnce);
    }

    /**
     * Applies the mailbox's notification settings only when both the mailbox and its account load.
     * A failure logs which lookup failed and leaves the builder unchanged.
     */
    public void showForMailboxId(long mailboxId) {
        String errorMessage;
        Mailbox mailbox = Mailbox.loadById(context, mailboxId);
        if (mailbox != null) {
            Account account = Account.loadById(context, mailbox.accountKey);
            if (account != null) {
                updateForMailbox(mailbox, account);
                return;
            }
            //The account wasn't found.
            errorMessage = "Could not load account for id: " + mailbox.accountKey;
        } else {
            //The mailbox wasn't found.
            errorMessage = "Could not load mailbox for id: " + mailboxId;
        }
        Elog.printError(NotificationController.class, errorMessage);
    }
}
