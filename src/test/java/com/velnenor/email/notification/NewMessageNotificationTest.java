package com.velnenor.email.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * New mail: an unread message in an inbox is posted as a notification with its sender and subject.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Looper notificationLooper() throws Exception {
        return ((HandlerThread) field(NotificationController.class, "handlerThread").get(null))
                .getLooper();
    }

    @Before
    public void setUp() throws Exception {
        // Email.onCreate checks the accounts on the serial executor; wait for it. The controller,
        // its thread and the channel manager are process singletons and each test has an
        // application of its own.
        EmailAsyncTask.runAsyncSerial(() -> { }).get();
        HandlerThread old = (HandlerThread) field(NotificationController.class, "handlerThread")
                .get(null);
        if (old != null) {
            old.quit();
        }
        field(NotificationController.class, "handlerThread").set(null, null);
        field(NotificationController.class, "instance").set(null, null);
        field(ChannelManager.class, "instance").set(null, null);
        field(Controller.class, "sInstance").set(null, null);
    }

    /** Saves an unread inbox message, turns notifications on and returns what was posted. */
    private Notification post(Account account, Mailbox inbox, Message message) throws Exception {
        account.displayName = "ann@example.com";
        account.emailAddress = "ann@example.com";
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://ann:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.save(context);
        inbox.accountKey = account.id;
        inbox.type = 0;
        inbox.displayName = "INBOX";
        inbox.serverId = "INBOX";
        inbox.save(context);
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
        return found;
    }

    @Test
    public void unreadInboxMessageIsPostedWithSenderAndSubject() throws Exception {
        Account account = new Account();
        Mailbox inbox = new Mailbox();
        Message message = new Message();
        Notification found = post(account, inbox, message);
        CharSequence text = found.extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue(String.valueOf(text), text.toString().startsWith("Lunch on Friday"));
        assertEquals(message.timeStamp, found.when);
        assertEquals(NotificationController.getInstance(context).getMailboxChannelId(account.id, inbox.id),
                found.getChannelId());
    }

    @Test
    public void readActionOfTheNotificationMarksTheMessageRead() throws Exception {
        Account account = new Account();
        Mailbox inbox = new Mailbox();
        Message message = new Message();
        Notification found = post(account, inbox, message);
        String read = context.getString(R.string.notification_read_action);
        Notification.Action action = null;
        // Delete is the default action on the phone; the read action rides on the wearable.
        for (Notification.Action a : new Notification.WearableExtender(found).getActions()) {
            if (read.contentEquals(a.title)) {
                action = a;
            }
        }
        assertTrue(action != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        action.actionIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().get()
                .onHandleIntent(started);
        assertTrue(Message.restoreMessageWithId(context, message.id).mFlagRead);
    }
}
