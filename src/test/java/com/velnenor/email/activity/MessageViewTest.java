/*
 * Drives the mail app's message screen end to end under Robolectric, against local test servers.
 * Each test first puts a message where the app will find it: appended to an IMAP inbox and pulled
 * in by the controller's mail check, delivered to an Exchange test server and pulled in by a full
 * sync, or written to a cache file and opened through a view intent. Shared helpers then open the
 * inbox activity, lay it out until the list has rows, click the row whose item id matches, and
 * poll until the pager shows that message. The tests check what the screen hands on: intents it
 * starts, content behind a provider URI, and items stored on the server.
 */
package com.velnenor.email.activity;

import static com.velnenor.email.TestEmail.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.TestEmail;
import com.velnenor.email.mail.MailServerSettings;
import com.velnenor.email.mail.Store;
import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.eas.EasFullSyncOperation;

import easserver.EasServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The message screen as a user reads mail: attachments of a mail synced from the IMAP server, a
 * message file opened from another app, an invitation from the Exchange server answered.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageViewTest {
    /**
     * The Robolectric application, used by every helper for provider queries, account saving and
     * package manager shadows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search for the first TextView whose text contains the string, checking a view
     * before its children and children in index order. Containment rather than equality lets a
     * label with extra text around a file name still match. Returns null when nothing matches,
     * which the waitFor callers treat as not ready yet.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the provider id of a message by account and exact subject, or -1 when there is none.
     * With several matches the cursor's first row wins, so tests make subjects unique with
     * System.nanoTime. The try-with-resources closes the cursor on every path.
     */
    private long messageId(long accountId, String subject) {
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "accountKey=? AND subject=?",
                new String[] {Long.toString(accountId), subject}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** An IMAP account on the mail server, whose inbox gets the mail and is synced. */
    private Account syncedAccount(String raw, String subject) throws Exception {
        // The receive host auth of this saved account is also used to reach the same server
        // directly, outside the app's sync, to plant the message.
        Account account = MailServerSettings.saveAccount(context, "imap",
                MailServerSettings.IMAP_PORT, MailServerSettings.PASSWORD);
        ImapFolder inbox = ((ImapStore) Store.getInstance(account.hostAuthRecv, context))
                .getFolder("INBOX");
        // The folder is opened read-write before appending and closed in finally, so a failed
        // append does not leave it open.
        inbox.open(Folder.OpenMode.READ_WRITE);
        try {
            inbox.appendMessage(raw.getBytes(StandardCharsets.UTF_8));
        } finally {
            inbox.close(false);
        }
        // The mail check does not finish within this call, so the helper polls the provider until
        // a row with the subject appears. Once waitFor returns, the message is stored locally.
        Controller.getInstance(context).checkMail(context, account.id, true);
        waitFor("sync", () -> messageId(account.id, subject) != -1);
        return account;
    }

    /** Opens the account's inbox as the launcher does, then the message as a tap in the list. */
    private MessageViewPagerFragment openMessage(long accountId, long messageId)
            throws Exception {
        // setup() takes the activity through create, start and resume; the intent names the
        // account and the mailbox found by type.
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createViewIntent(context, accountId,
                        Mailbox.findMailboxOfType(context, accountId, 0), -1L)).setup().get();
        View root = activity.getWindow().getDecorView();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Robolectric does not lay views out by itself, so each poll measures and lays out the
        // decor view at a fixed 1080 by 1920 size. Without it the ListView creates no rows and
        // getChildCount stays 0.
        waitFor("list", () -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        });
        // Only laid-out rows are scanned, so the message must be among the visible ones. Child i
        // sits at adapter position firstVisible + i; with first visible position 5, child 2 is
        // position 7. The row is matched by adapter item id, not by its text.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            if (list.getAdapter().getItemId(position) == messageId) {
                list.performItemClick(list.getChildAt(i), position, messageId);
            }
        }
        // One-element array so the lambda can hand the fragment out. The poll waits for the pager,
        // its current fragment and that fragment's loaded message, as each appears only after
        // loading.
        MessageViewPagerFragment[] pager = new MessageViewPagerFragment[1];
        waitFor("message", () -> {
            pager[0] = (MessageViewPagerFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("MessageViewPagerFragment");
            return pager[0] != null && pager[0].getCurrentMessageFragment() != null
                    && pager[0].getCurrentMessageFragment().getMessage() != null;
        });
        return pager[0];
    }

    @Test
    public void attachmentOfSyncedMailIsDownloadedAndOpenedOnTap() throws Exception {
        // nanoTime makes the subject unique, so messageId finds this mail and not one left by
        // another test on the same server.
        String subject = "view-" + System.nanoTime();
        // A multipart/mixed mail with a plain body part and a base64 attachment named notes.txt;
        // that name is what the test later finds and taps.
        String raw = "From: Carol <carol@localhost>\r\nTo: " + MailServerSettings.ADDRESS
                + "\r\nSubject: " + subject + "\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\n"
                + "Content-Type: text/plain\r\n\r\nSee the notes.\r\n--b1\r\n"
                + "Content-Type: text/plain; name=\"notes.txt\"\r\n"
                + "Content-Disposition: attachment; filename=\"notes.txt\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n"
                + "UXVhcnRlcmx5IHJlcG9ydDogYWxsIGdvb2QuCg==\r\n--b1--\r\n";
        Account account = syncedAccount(raw, subject);
        // The download service reaches the engine through its bound service; a viewer for text
        Intent bind = new Intent(context, Controller.ControllerService.class);
        // Robolectric does not start a real service on bindService; registering the binder of a
        // set-up ControllerService makes the bind return a working service in this process.
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), Robolectric.setupService(Controller.ControllerService.class)
                        .onBind(bind));
        // A stand-alone activity with a text/plain view filter gives the attachment's view intent
        // something to resolve to.
        ComponentName viewer = new ComponentName("com.example.viewer", "Viewer");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        MessageViewPagerFragment pager = openMessage(account.id, messageId(account.id, subject));
        // The attachment row shows only after the message fragment has loaded attachments, so it
        // is polled for before the tap.
        waitFor("attachment row", () -> findText(
                pager.getCurrentMessageFragment().getView(), "notes.txt") != null);
        findText(pager.getCurrentMessageFragment().getView(), "notes.txt").performClick();

        Intent[] opened = new Intent[1];
        // The viewer starts only after the download, so the started-activity queue is polled;
        // getNextStartedActivity removes the intent it returns.
        waitFor("opened", () -> (opened[0] = shadowOf(pager.getActivity())
                .getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The intent points at the app's attachment provider rather than at a file; reading it
        // through the content resolver yields the body decoded from base64.
        assertEquals("com.velnenor.email.attachmentprovider", opened[0].getData().getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(opened[0].getData())) {
            assertEquals("Quarterly report: all good.\n",
                    IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void createMeetingInvitesTheSendersAddress() throws Exception {
        // Unique subject, as in the attachment test, also becomes the expected event title.
        String subject = "meet-" + System.nanoTime();
        // A single-part mail whose From address, without its display name, is what the meeting
        // intent must carry.
        Account account = syncedAccount("From: Dan Lee <dan@localhost>\r\nTo: "
                + MailServerSettings.ADDRESS + "\r\nSubject: " + subject
                + "\r\n\r\nShall we meet?\r\n", subject);
        // A calendar that adds events
        ComponentName calendar = new ComponentName("com.example.calendar", "NewEvent");
        // An activity taking ACTION_INSERT of event items in the default category, so the menu's
        // meeting intent has an activity to resolve to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(calendar);
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("vnd.android.cursor.item/event");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(calendar, filter);

        MessageViewPagerFragment pager = openMessage(account.id, messageId(account.id, subject));
        // The menu belongs to the activity toolbar, not the fragment; the item and its intent
        // appear only after the message loads, so both are polled for.
        Menu menu = ((Toolbar) pager.getActivity().findViewById(R.id.email_activity_toolbar))
                .getMenu();
        waitFor("menu", () -> menu.findItem(R.id.create_meeting) != null
                && menu.findItem(R.id.create_meeting).getIntent() != null);
        // performIdentifierAction fires the item as a tap would, starting its intent, which the
        // next line takes from the activity shadow.
        menu.performIdentifierAction(R.id.create_meeting, 0);

        Intent event = shadowOf(pager.getActivity()).getNextStartedActivity();
        assertEquals(subject, event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("dan@localhost", event.getStringExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void messageFileOpensFromAViewIntentAndIsDroppedWhenClosed() throws Exception {
        // The cache dir is app-private and writable under Robolectric, giving a file URI a file
        // manager could pass.
        File eml = new File(context.getCacheDir(), "saved.eml");
        Files.write(eml.toPath(), ("From: Dan <dan@example.com>\r\nTo: ann@example.com\r\n"
                + "Subject: Saved mail\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\n"
                + "Content-Type: text/plain\r\n\r\nKept as a file.\r\n--b1\r\n"
                + "Content-Type: text/plain; name=\"list.txt\"\r\n"
                + "Content-Disposition: attachment; filename=\"list.txt\"\r\n\r\nmilk\r\n"
                + "--b1--\r\n").getBytes(StandardCharsets.UTF_8));
        // As a file manager opens it: the manifest names the activity for the type.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(eml),
                "message/rfc822");
        // Checks that the manifest maps message/rfc822 views to MessageFileView before the test
        // launches it by class.
        assertEquals(MessageFileView.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setClass pins the intent to MessageFileView while keeping its data and type.
        ActivityController<MessageFileView> controller = Robolectric.buildActivity(
                MessageFileView.class, view.setClass(context, MessageFileView.class)).setup();
        View root = controller.get().getWindow().getDecorView();
        // The file is parsed before the attachment row appears, so its name is polled for; the
        // subject and body are then checked once it is there.
        waitFor("attachment", () -> findText(root, "list.txt") != null);
        assertNotNull(findText(root, "Saved mail"));
        // The WebView shadow records the last loadDataWithBaseURL call, which is how the rendered
        // body text is read back.
        assertTrue(shadowOf((WebView) root.findViewById(R.id.message_content))
                .getLastLoadDataWithBaseURL().data.contains("Kept as a file."));

        // Opening the file stores it as a message row under account 0; after the activity is
        // destroyed the row goes away later, so the test polls until it is gone.
        assertTrue(messageId(0, "Saved mail") != -1);
        controller.pause().stop().destroy();
        waitFor("released", () -> messageId(0, "Saved mail") == -1);
    }

    @Test
    public void acceptOnAnInvitationCreatesTheServersCalendarItem() throws Exception {
        // Binds the Exchange service for the sync below. The server starts with port 0 and its
        // real port is read back with port(); it is stopped in finally so a failed assertion does
        // not leave it running.
        TestEmail.bindExchangeService(context);
        EasServer server = new EasServer(0, "user@example.test", "secret");
        server.start();
        try {
            // The account is built by hand with an eas receive host auth aimed at the test server
            // and the same login the server was started with.
            Account account = new Account();
            account.emailAddress = "user@example.test";
            account.displayName = "Work";
            account.hostAuthRecv = new HostAuth();
            account.hostAuthRecv.setConnection("eas", "127.0.0.1", server.port(), 0);
            account.hostAuthRecv.setLogin("user@example.test", "secret");
            account.save(context);
            // A multipart/alternative mail with a text/calendar REQUEST part; the test expects the
            // screen to show it in the calendar fragment.
            server.deliver("From: Ann Lee <ann.lee@example.test>\r\nTo: user@example.test\r\n"
                    + "Subject: Planning\r\nMIME-Version: 1.0\r\n"
                    + "Content-Type: multipart/alternative; boundary=\"b1\"\r\n\r\n--b1\r\n"
                    + "Content-Type: text/plain\r\n\r\nLet us plan.\r\n--b1\r\n"
                    + "Content-Type: text/calendar; method=REQUEST\r\n\r\nBEGIN:VCALENDAR\r\n"
                    + "METHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:uid-1\r\n"
                    + "DTSTAMP:20240301T100000Z\r\nDTSTART:20240304T090000Z\r\n"
                    + "DTEND:20240304T100000Z\r\nSUMMARY:Planning\r\n"
                    + "ORGANIZER:mailto:ann.lee@example.test\r\nEND:VEVENT\r\n"
                    + "END:VCALENDAR\r\n--b1--\r\n");
            android.os.Bundle inbox = new android.os.Bundle();
            inbox.putInt(EasFullSyncOperation.EXTRA_MAILBOX_TYPE, 0);
            // The Bundle picks the mailbox to sync by type; the operation runs in this call and
            // must return 1 before the message can be opened.
            assertEquals(1, new EasFullSyncOperation(context, account.id, inbox)
                    .performOperation());

            MessageViewPagerFragment pager = openMessage(account.id,
                    messageId(account.id, "Planning"));
            assertTrue(pager.getCurrentMessageFragment() instanceof MessageViewCalendarFragment);
            // Accept asks for confirmation in a dialog; idling the main looper lets it show before
            // the latest dialog's positive button is pressed.
            pager.getActivity().findViewById(R.id.action_invite_accept).performClick();
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The response reaches the server later, so the test polls for exactly one calendar
            // item, then checks that its field 294 holds the summary.
            waitFor("calendar item", () -> server.items(EasServer.CALENDAR).size() == 1);
            assertEquals("Planning", server.items(EasServer.CALENDAR).get(0).field(294));
        } finally {
            // Stops the server whether the test passed or failed.
            server.stop();
        }
    }
}
