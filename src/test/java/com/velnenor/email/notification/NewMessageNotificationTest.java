package com.velnenor.email.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * New mail: an unread message in an inbox is posted as a notification with its sender and subject.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Looper notificationLooper() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "EmailNotificationThread".equals(t.getName())) {
                return ((HandlerThread) t).getLooper();
            }
        }
        throw new AssertionError("no notification thread");
    }

    @Test
    public void unreadInboxMessageIsPostedWithSenderAndSubject() {
        Account account = new Account();
        account.displayName = "ann@example.com";
        account.emailAddress = "ann@example.com";
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://ann:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.save(context);
        Mailbox inbox = new Mailbox();
        inbox.accountKey = account.id;
        inbox.type = 0;
        inbox.displayName = "INBOX";
        inbox.serverId = "INBOX";
        inbox.save(context);
        Message message = new Message();
        message.accountKey = account.id;
        message.mailboxKey = inbox.id;
        message.from = new Address("bob@example.com", "Bob Sender").pack();
        message.to = new Address("ann@example.com").pack();
        message.subject = "Lunch on Friday";
        message.snippet = "Shall we meet at noon?";
        message.timeStamp = System.currentTimeMillis();
        message.mFlagLoaded = 1;
        message.save(context);

        NotificationController.getInstance(context).setNotificationsEnabled(context, true);
        // The mailbox registration runs on the notification thread; the message query follows
        // after the observer's throttle delay.
        shadowOf(notificationLooper()).idleFor(Duration.ofSeconds(6));

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        Notification found = null;
        for (Notification n : posted) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && "Bob Sender".equals(title.toString())) {
                found = n;
            }
        }
        assertTrue("posted: " + posted.size(), found != null);
        CharSequence text = found.extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue(String.valueOf(text), text.toString().startsWith("Lunch on Friday"));
        assertEquals(NotificationController.getInstance(context).getMailboxChannelId(account.id, inbox.id),
                found.getChannelId());
    }
}
