package com.velnenor.email.notification;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Preferences;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches message changes with a throttle. For every account the notifier tracks, it reloads the
 * new unread messages and passes them to the Notifier only when the set of message ids differs
 * from the last one shown.
 */
public class MessageContentObserver extends ThrottledContentObserver {

    private final Context context;
    private final Notifier notifier;
    /**
     * The first %s takes the comma-joined mailbox ids and the second the minimum timestamp.
     * accountKey is bound as the only selection argument.
     */
    private final String messageQuery =
            "accountKey=? AND mailboxKey IN ( %s ) AND notificationStatus = 0"
            + " AND flagRead=0 AND timeStamp > %s";
    private final String unseenQuery =
            "accountKey=? AND mailboxKey IN ( %s ) AND flagRead=0";
    /**
     * Accounts whose next showNotification must pass ignoreIndex = true. requestRefresh and the
     * shrinking-set case in notifyAccount add entries, and each shown notification removes its
     * account again.
     */
    private final Set<Long> forcedAccountIds = Sets.newHashSet();
    // Persistent data

    private final LongSparseArray<Set<Long>> lastNotifiedIds;

    public static interface Notifier {
        LongSparseArray<Set<Long>> getNotifiedMessages();
        void clearAccount(long accountId);
        void removeMessages(@NonNull Context context, long accountId, Set<Long> messageKeysToRemove);
        void showNotification(@NonNull Context context, NotificationData data, boolean ignoreIndex);
        Set<Long> getDisplayedIds();
    }

    /**
     * Encapsulates all the data needed to build a notification
     */
    public static class NotificationData {
        final Account account;
        private final Mailbox mostRecentMailbox;
        final int unseenCount;
        final int unreadCount;
        final int mailboxCount;
        final List<Message> messages;
        private final LongSparseArray<Mailbox> mailboxes;

        /**
         * messages must not be empty and must be sorted newest first. The mailbox of
         * messages.get(0) must be present in mailboxes, or the most recent mailbox is null and
         * equals/hashCode will throw.
         */
        public NotificationData(Account account, int unseenCount, int unreadCount,
                List<Message> messages, LongSparseArray<Mailbox> mailboxes) {
            this.account = account;
            this.unseenCount = unseenCount;
            this.unreadCount = unreadCount;
            this.mailboxes = mailboxes;
            this.mailboxCount = mailboxes.size();
            this.messages = messages;
            this.mostRecentMailbox = mailboxes.get(messages.get(0).mailboxKey);
        }

        private List<Long> toIdList(List<Message> messages) {
            List<Long> ids = new ArrayList<Long>(messages.size());
            for (Message message: messages) {
                ids.add(message.id);
            }
            return ids;
        }

        public Mailbox getMostRecentMailbox() {
            return mostRecentMailbox;
        }

        public Mailbox getMailboxFor(Message message) {
            return mailboxes.get(message.mailboxKey);
        }

        /**
         * Scheduled messages sort by their scheduled time instead of their arrival time.
         */
        public long getSortTime(Message message) {
            return (message.scheduleStatus != 0) ? message.scheduledTime : message.timeStamp;
        }

        /**
         * The time the message arrived, shown as the time of its notification.
         */
        public long getTimestamp(Message message) {
            return message.timeStamp;
        }

        public Message getMostRecentMessage() {
            return messages.get(0);
        }

        public long[] getMostRecentMailboxMessageIds() {
            final long mostRecentMailboxId = getMostRecentMailbox().id;
            return Utilities.toLongArray(FluentIterable.from(messages)
                    .filter(message -> isInMailbox(mostRecentMailboxId, message))
                    .transform(NotificationData::getMessageKey)
                    .toList());
        }

        public long[] getMessageIds() {
            return Utilities.toLongArray(FluentIterable.from(messages)
                    .transform(NotificationData::getMessageId)
                    .toList());
        }

        private static boolean isInMailbox(long mailboxId, Message message) {
            return message.mailboxKey == mailboxId;
        }

        private static Long getMessageId(Message message) {
            return message.id;
        }

        private static Long getMessageKey(Message message) {
            // Returns the same value as getMessageId.
            return message.id;
        }

        /**
         * Equality uses account id, most recent mailbox id, the counts and the ordered message
         * ids, not whole objects; hashCode uses the same fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NotificationData that = (NotificationData) o;

            if (unseenCount != that.unseenCount) return false;
            if (unreadCount != that.unreadCount) return false;
            if (mailboxCount != that.mailboxCount) return false;
            if (account.id != that.account.id) return false;
            if (mostRecentMailbox.id != that.mostRecentMailbox.id) return false;
            final List<Long> ourIds = toIdList(messages);
            final List<Long> theirIds = toIdList(that.messages);
            return ourIds.equals(theirIds);
        }

        @Override
        public int hashCode() {
            int result = (int) account.id;
            result = 31 * result + (int) mostRecentMailbox.id;
            result = 31 * result + unseenCount;
            result = 31 * result + unreadCount;
            result = 31 * result + mailboxCount;
            final List<Long> idList = toIdList(messages);
            result = 31 * result + idList.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "NotificationData{" +
                    "mAccount=" + account +
                    ", mMostRecentMailbox=" + mostRecentMailbox +
                    ", mUnseenCount=" + unseenCount +
                    ", mUnreadCount=" + unreadCount +
                    ", mNumDiffMailboxWithMsg=" + mailboxCount +
                    ", mMessages=" + messages +
                    '}';
        }
    }

    MessageContentObserver(Notifier notifier, Handler handler, Context context) {
        // Default throttle timeout is 5000.
        this(notifier, handler, context, 5000);
    }

    /* package */MessageContentObserver(Notifier notifier, Handler handler, Context context, long throttleTimeout) {
        super(handler, throttleTimeout, context.getContentResolver());
        this.notifier = notifier;
        this.context = context;
        // Maps account id to the message ids last shown for that account. It is used to skip
        // unchanged results and to work out which messages to remove.
        lastNotifiedIds = new LongSparseArray<Set<Long>>(5);
    }

    /**
     * A null data means the account has nothing left to show, so all of its notifications are
     * cleared.
     */
    private void notifyAccount(long accountKey, @Nullable NotificationData data) {
        if (data == null) {
            clearAccount(accountKey);
            return;
        }

        Set<Long> messageIds = new HashSet<Long>();
        for (Message message : data.messages) {
            messageIds.add(message.id);
        }

        // An account seen for the first time compares against an empty set, so any non-empty
        // result is shown.
        Set<Long> lastNotificationIds = lastNotifiedIds.get(accountKey, new HashSet<Long>());
        // nothing changed since the last notification
        if (messageIds.equals(lastNotificationIds)) {
            return;
        }

        // if we have a superset just always redraw
        if (lastNotificationIds.containsAll(messageIds)) {
            // Messages were only removed. For example, last {1, 2, 3} and now {1, 3}: message 2 is
            // removed and the rest is redrawn with cached ids ignored.
            forcedAccountIds.add(accountKey);
        }

        // Removals go to the notifier before the new notification is shown.
        notifyDifference(messageIds, lastNotificationIds, accountKey);

        boolean ignoreCachedIds = forcedAccountIds.contains(accountKey);
        notifier.showNotification(context, data, ignoreCachedIds);
        // The forced flag is cleared only after showing, so one requestRefresh affects exactly one
        // showNotification for the account.
        lastNotifiedIds.put(accountKey, messageIds);
        forcedAccountIds.remove(accountKey);
    }

    private void notifyDifference(Set<Long> messageIds, Set<Long> lastNotificationIds,
            long accountKey) {
        // A view of the ids shown last time that are no longer in the result.
        Set<Long> messageKeysToRemove = Sets.difference(lastNotificationIds, messageIds);
        if (!messageKeysToRemove.isEmpty()) {
            // there is a difference
            notifier.removeMessages(context, accountKey, messageKeysToRemove);
            Elog.debugFormatted(NotificationController.class, "accountId: %d, difference: %s", accountKey,
                    messageKeysToRemove);
        }
    }

    private void loadAccountMessages(long accountId) {
        Set<Long> mailboxIds = getMailboxIds(accountId);
        Cursor c = null;
        NotificationData data = null;

        // Only messages newer than this per-account threshold can trigger a notification.
        long minDate = Preferences.getPreferences(context).getAccountCreationTime(accountId);

        String q = String.format(messageQuery,
                TextUtils.join(", ", mailboxIds), minDate);

        try {
            // Newest first, which NotificationData relies on to find the most recent message and
            // mailbox.
            c = resolver.query(Message.CONTENT_URI, Message.CONTENT_PROJECTION, q,
                    new String[] {Long.toString(accountId)}, "sortIncludingSchedule DESC");
            // A null cursor counts as zero rows; data stays null and the account is cleared.
            int count = (c != null) ? c.getCount() : 0;

            if (count > 0) {
                List<Message> messages = new ArrayList<Message>(count);
                while (c.moveToNext()) {
                    Message message = new Message();
                    message.restore(c);
                    messages.add(message);
                }

                Account account = Account.restoreAccountWithId(context, accountId);
                // A missing account clears its notifications. The cursor is still closed in
                // finally.
                if (account == null) {
                    notifyAccount(accountId, null);
                    return;
                }
                String uq = String.format(unseenQuery,
                        TextUtils.join(", ", mailboxIds));

                // The unread count covers every unread message in these mailboxes, whatever its
                // notification status or age. count covers only the new, not yet notified ones.
                int unreadCount = EmailContent.count(context,
                        Message.CONTENT_URI, uq,
                        new String[] {Long.toString(accountId)});

                Set<Long> mailboxIdsSet = new HashSet<Long>();

                for (Message message: messages) {
                    mailboxIdsSet.add(message.mailboxKey);
                }

                LongSparseArray<Mailbox> mailboxes = new LongSparseArray<Mailbox>(mailboxIdsSet.size());
                for (Long id : mailboxIdsSet) {
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(context, id);
                    // If any mailbox cannot be restored, the whole account is cleared rather than
                    // shown partly.
                    if (mailbox == null) {
                        notifyAccount(accountId, null);
                        return;
                    }
                    mailboxes.put(id, mailbox);
                }

                data = new NotificationData(account, count, unreadCount, messages, mailboxes);
            }

            notifyAccount(accountId, data);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private Set<Long> getMailboxIds(long accountId) {
        // The account ids come from the same map in onThrottledChange. Mailboxes currently on
        // display are excluded.
        Set<Long> notifiedMailboxes = notifier.getNotifiedMessages().get(accountId);
        Set<Long> displayedMailboxes = notifier.getDisplayedIds();

        // mailboxes that are currently displayed are left out
        return Sets.difference(notifiedMailboxes, displayedMailboxes);
    }

    private void clearAccount(long accountId) {
        // Removes every id shown before and then stores an empty set, so the next non-empty result
        // counts as a change.
        Set<Long> lastUnreadIds = lastNotifiedIds.get(accountId, Collections.<Long>emptySet());
        notifyDifference(Collections.<Long>emptySet(), lastUnreadIds, accountId);
        lastNotifiedIds.put(accountId, Collections.<Long>emptySet());
        notifier.clearAccount(accountId);
    }

    @Override
    public void onThrottledChange() {
        // Reloads every account that has an entry in the notifier's map.
        LongSparseArray<Set<Long>> ids = notifier.getNotifiedMessages();
        int count = ids.size();
        for (int i = 0; i < count; i++) {
            loadAccountMessages(ids.keyAt(i));
        }
    }

    /**
     * Asks the observer to refresh the notification for the given account.
     *
     * @param accountId the accountId to reload
     */
    /* package */void requestRefresh(long accountId) {
        // The flag stays set until the next showNotification for this account uses it.
        forcedAccountIds.add(accountId);
        postFire();
    }

    // Registers this observer for message changes.
    public void register() {
        // With notifyForDescendants set to true, changes to any URI below NOTIFIER_URI also
        // trigger this observer.
        resolver.registerContentObserver(Message.NOTIFIER_URI, true, this);
    }
}
