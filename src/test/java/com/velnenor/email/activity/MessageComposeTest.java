package com.velnenor.email.activity;

import static com.velnenor.email.TestEmail.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.activity.setup.AccountSettingsEditQuickResponsesFragment;
import com.velnenor.email.mail.MailServerSettings;
import com.velnenor.email.mail.Store;
import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.email.schedule.dialog.ScheduleDialog;
import com.velnenor.emailcommon.internet.MimeHeader;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HeaderUtils;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The compose screen as other screens start it: a new message saved as a draft, a reply filled
 * from its original, and a send refused without recipients.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Account account;
    private EmailContent.Message original;

    @Before
    public void setUp() throws Exception {
        // The engine is a process singleton; each test has an application of its own.
        Field instance = Controller.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        account = new Account();
        account.displayName = "Ann";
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
        original = new EmailContent.Message();
        original.accountKey = account.id;
        original.mailboxKey = inbox.id;
        original.subject = "Lunch on Friday";
        original.from = "bob@example.com";
        original.to = "ann@example.com" + "\u0001" + "carl@example.com";
        original.cc = "dora@example.com";
        original.timeStamp = 1000L;
        original.mFlagLoaded = 1;
        original.text = "Shall we meet at noon?";
        original.messageId = "<noon@example.com>";
        original.save(context);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private MessageCompose open(Intent intent) throws InterruptedException {
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent)
                .setup().get();
        idle();
        return compose;
    }

    /** The saved drafts of the account: subject, to, body text. */
    private EmailContent.Message onlyDraft() {
        long drafts = Mailbox.findMailboxOfType(context, account.id, 3);
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"_id"}, "mailboxKey=?", new String[] {String.valueOf(drafts)}, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return EmailContent.Message.restoreMessageWithId(context, c.getLong(0));
        } finally {
            c.close();
        }
    }

    @Test
    public void newMessageIsSavedAsDraft() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                android.net.Uri.parse("mailto:bob@example.com?subject=Q%26A%20C%2B%2B%2050%25"
                        + "%20off%20Item%20%231"));
        intent.setClass(context, MessageCompose.class);
        intent.putExtra(Intent.EXTRA_TEXT, "See you there.");
        MessageCompose compose = open(intent);
        assertEquals("bob@example.com", compose.toView.getText().toString());
        compose.toView.append(", Eli Park <eli@example.com>");
        compose.sendOrSave(false);
        compose.getSendOrSaveController().getMessageId();
        idle();
        EmailContent.Message draft = onlyDraft();
        assertEquals("Q&A C++ 50% off Item #1", draft.subject);
        assertEquals("bob@example.com", Address.unpackFirst(draft.to).getAddress());
        assertEquals("See you there.", EmailContent.Body.loadText(context, draft.id));
        // Opened again from Drafts, the named recipient keeps its address
        assertEquals("bob@example.com, Eli Park <eli@example.com>", open(MessageCompose
                .createComposeIntent(context, draft.id, account.id)).toView.getText().toString());
    }

    @Test
    public void replyAllFillsFieldsFromTheOriginal() throws Exception {
        MimeHeader references = new MimeHeader();
        references.addHeader("References", "<lunch@example.com>");
        HeaderUtils.saveHeaders(context, original.id, references);
        MessageCompose compose = open(MessageCompose.createReplyAllIntent(context, account.id,
                original.id, 1));
        assertEquals("Re: Lunch on Friday", compose.subjectView.getText().toString());
        Address[] to = compose.getAddresses(compose.toView);
        assertEquals(2, to.length);
        assertEquals("bob@example.com", to[0].getAddress());
        assertEquals("carl@example.com", to[1].getAddress());
        assertEquals("dora@example.com", compose.getAddresses(compose.ccView)[0].getAddress());
        compose.sendOrSave(false);
        compose.getSendOrSaveController().getMessageId();
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context,
                onlyDraft().id);
        assertEquals("Shall we meet at noon?", body.textReply);
        assertEquals(original.id, body.sourceKey);
        // Sent, it names the original, and in References the mails before it, first to last
        MimeHeader headers = HeaderUtils.loadHeaders(context, onlyDraft().id);
        assertEquals("<noon@example.com>", headers.getFirstHeader("In-Reply-To"));
        assertEquals("<lunch@example.com> <noon@example.com>",
                headers.getFirstHeader("References"));
    }

    @Test
    public void replyToAnHtmlMailQuotesItsHtml() throws Exception {
        // The body row of a text/html mail as a sync leaves it: HTML and no text
        android.content.ContentValues values = new android.content.ContentValues();
        values.putNull("textContent");
        values.put("htmlContent", "<p>Shall we meet at <b>noon</b>?</p>");
        EmailContent.Body.updateBodyWithMessageId(context, original.id, values);
        MessageCompose compose = open(MessageCompose.createReplyIntent(context, account.id,
                original.id, 1));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.quoted_text_bar).getVisibility());
        compose.sendOrSave(false);
        compose.getSendOrSaveController().getMessageId();
        assertEquals("<p>Shall we meet at <b>noon</b>?</p>", EmailContent.Body
                .restoreBodyWithMessageId(context, onlyDraft().id).htmlReply);
    }

    @Test
    public void replyToASenderWhoseNameHasACommaIsSent() throws Exception {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("fromList", Address.pack(new Address[] {
                new Address("bob@example.com", "Doe, Bob")}));
        EmailContent.update(context, EmailContent.Message.CONTENT_URI, original.id, values);
        MessageCompose compose = open(MessageCompose.createReplyIntent(context, account.id,
                original.id, 1));
        // Sending is taken, not refused as an invalid address
        compose.onSend();
        assertTrue(compose.isFinishing());
        assertNotNull(compose.getSendOrSaveController());
    }

    @Test
    public void sendWithoutRecipientsIsRefused() throws Exception {
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra(Intent.EXTRA_SUBJECT, "No one");
        MessageCompose compose = open(intent);
        compose.onSend();
        assertNotNull(compose.toView.getError());
        assertTrue(!compose.isFinishing());
        assertNull(compose.getSendOrSaveController());
    }

    /** An account of the test user on the local IMAP and SMTP servers. */
    private Account serverAccount() {
        return MailServerSettings.saveAccount(context, "imap", MailServerSettings.IMAP_PORT,
                MailServerSettings.PASSWORD);
    }

    /** The compose screen of a mail to the test user, from the given account. */
    private ActivityController<MessageCompose> composeTo(Account from)
            throws InterruptedException {
        ActivityController<MessageCompose> screen = Robolectric.buildActivity(
                MessageCompose.class, new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + MailServerSettings.ADDRESS))
                        .setClass(context, MessageCompose.class)
                        .putExtra(MessageCompose.EXTRA_ACCOUNT_ID, from.id)).setup();
        idle();
        return screen;
    }

    /** Waits for a message matching the IMAP search in the server's inbox; returns it whole. */
    private String awaitOnServer(Account real, String search) throws Exception {
        String[] raw = new String[1];
        waitFor("delivery", () -> {
            ImapFolder inbox = ((ImapStore) Store.getInstance(real.hostAuthRecv, context))
                    .getFolder("INBOX");
            inbox.open(Folder.OpenMode.READ_ONLY);
            try {
                List<String> uids = inbox.searchUids(search);
                if (!uids.isEmpty()) {
                    raw[0] = new String(inbox.fetch(uids.get(0), true).get(0).raw,
                            StandardCharsets.UTF_8);
                }
                return raw[0] != null;
            } finally {
                inbox.close(false);
            }
        });
        return raw[0];
    }

    /**
     * Two shared files are saved with the draft; turned, the screen still lists them and saves
     * the draft as having attachments; reopened from Drafts it lists both with their total, and
     * of the two only the one not removed is sent.
     */
    @Test
    public void composedMessageWithAttachmentIsSavedThenSentToTheServer() throws Exception {
        Account real = serverAccount();
        final String subject = "compose-" + System.nanoTime();
        File file = new File(context.getCacheDir(), "notes-" + subject + ".txt");
        Files.write(file.toPath(), "Quarterly report".getBytes(StandardCharsets.UTF_8));
        File minutes = new File(context.getCacheDir(), "minutes-" + subject + ".pdf");
        Files.write(minutes.toPath(), new byte[5000]);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // As another app shares files: recipients, subject, body and the streams.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setClass(context, MessageCompose.class);
        intent.putExtra(MessageCompose.EXTRA_ACCOUNT_ID, real.id);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {MailServerSettings.ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "The report is attached.");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(
                java.util.Arrays.asList(Uri.fromFile(file), Uri.fromFile(minutes))));
        ActivityController<MessageCompose> screen = Robolectric.buildActivity(
                MessageCompose.class, intent).setup();
        idle();
        waitFor("attachments", () -> screen.get().attachmentsFragment.attachments.size() == 2);

        screen.get().sendOrSave(false);
        final long id = screen.get().getSendOrSaveController().getMessageId();
        waitFor("attachments saved", () -> EmailContent.Attachment
                .restoreAttachmentsWithMessageId(context, id).length == 2);
        assertEquals(Mailbox.findMailboxOfType(context, real.id, 3),
                EmailContent.Message.restoreMessageWithId(context, id).mailboxKey);

        screen.recreate();
        waitFor("attachments after the turn",
                () -> screen.get().attachmentsFragment.attachments.size() == 2);
        screen.get().onBackPressed();
        // Waits for the save that Back started.
        screen.get().getSendOrSaveController().getMessageId();
        assertTrue(EmailContent.Message.restoreMessageWithId(context, id).flagAttachment);
        // Not inline: the list shows the clip
        assertEquals(0x20000000, EmailContent.Message.restoreMessageWithId(context, id).flags
                & 0x20000000);

        final MessageCompose compose = open(MessageCompose.createComposeIntent(context, id,
                real.id));
        waitFor("attachments of the draft", () -> Shadows.shadowOf(compose.getWindow()
                .getDecorView()).innerText().contains(file.getName() + " 16 B "
                + minutes.getName() + " 5.00 kB Total size: 5.02 kB"));
        ViewGroup rows = (ViewGroup) compose.findViewById(R.id.compose_attachments);
        rows.getChildAt(1).findViewById(R.id.attachment_delete).performClick();
        idle();
        compose.onSend();
        assertTrue(compose.isFinishing());
        String raw = awaitOnServer(real, "SUBJECT \"" + subject + "\" TEXT \"" + file.getName()
                + "\"");
        assertFalse(raw, raw.contains(minutes.getName()));
    }

    /**
     * "Attach file" asks for the storage permission when it is missing, then opens the picker;
     * the two files picked are attached with their names and sizes and sent. With the permission
     * there, the item opens the picker at once.
     */
    @Test
    public void attachFileOpensThePickerAndSendsThePickedFiles() throws Exception {
        Account real = serverAccount();
        String subject = "picked-" + System.nanoTime();
        ActivityController<MessageCompose> screen = composeTo(real);
        MessageCompose compose = screen.get();
        compose.subjectView.setText(subject);
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) compose.findViewById(
                android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.add_attachment, 0));
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(compose);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked =
                shadow.getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                asked.requestedPermissions[0]);
        // As Android grants it: the screen pauses under the dialog, gets the result, resumes.
        screen.pause();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        compose.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {0});
        screen.resume();
        idle();
        while (shadow.peekNextStartedActivityForResult().intent.getType() == null) {
            shadow.getNextStartedActivityForResult();
        }
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        File notes = new File(context.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Quarterly report".getBytes(StandardCharsets.UTF_8));
        File minutes = new File(context.getCacheDir(), "minutes.pdf");
        Files.write(minutes.toPath(), new byte[5000]);
        android.content.ClipData picked = android.content.ClipData.newRawUri("",
                Uri.fromFile(notes));
        picked.addItem(new android.content.ClipData.Item(Uri.fromFile(minutes)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadow.receiveResult(picker, android.app.Activity.RESULT_OK, result);
        waitFor("both files", () -> compose.attachmentsFragment.attachments.size() == 2);
        String screenText = Shadows.shadowOf(compose.getWindow().getDecorView()).innerText();
        assertTrue(screenText, screenText.contains("notes.txt 16 B minutes.pdf 5.00 kB"));

        assertTrue(menu.performIdentifierAction(R.id.add_attachment, 0));
        assertEquals(picker.getAction(), shadow.getNextStartedActivityForResult().intent
                .getAction());
        compose.onSend();
        awaitOnServer(real, "SUBJECT \"" + subject + "\" TEXT \"notes.txt\" TEXT \"minutes.pdf\"");
    }

    /**
     * A subject typed before two quick turns is still there after them; the toolbar's Send sends
     * it, and Drafts keeps no copy although each turn came before its save was done.
     */
    @Test
    public void subjectOutlivesATurnAndTheToolbarsSendSendsIt() throws Exception {
        Account real = serverAccount();
        String subject = "turn-" + System.nanoTime();
        ActivityController<MessageCompose> screen = composeTo(real);
        screen.get().subjectView.setText(subject);
        // As on slow storage: background work starts a moment late
        ShadowPausedAsyncTask.overrideExecutor(CompletableFuture.delayedExecutor(300,
                TimeUnit.MILLISECONDS, AsyncTask.THREAD_POOL_EXECUTOR));
        screen.recreate();
        screen.recreate();
        idle();
        MessageCompose compose = screen.get();
        assertEquals(subject, compose.subjectView.getText().toString());
        compose.findViewById(android.support.v7.appcompat.R.id.action_bar)
                .findViewById(R.id.send).performClick();
        assertTrue(compose.isFinishing());
        awaitOnServer(real, "SUBJECT \"" + subject + "\"");
        assertEquals(0, EmailContent.count(context, EmailContent.Message.CONTENT_URI,
                "subject=? AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type=3)",
                new String[] {subject}));
    }

    @Test
    public void boldWordArrivesAsHtml() throws Exception {
        Account real = serverAccount();
        String subject = "bold-" + System.nanoTime();
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra(MessageCompose.EXTRA_ACCOUNT_ID, real.id);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {MailServerSettings.ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        MessageCompose compose = open(intent);
        // Typed in one go, as a keyboard commits a suggested word
        compose.messageContentView.getText().append("Hello bold world");
        compose.messageContentView.setSelection(6, 10);
        compose.findViewById(R.id.message_compose_scrollview).findViewById(R.id.style_bold)
                .performClick();
        compose.onSend();
        String raw = awaitOnServer(real, "SUBJECT \"" + subject + "\"");
        assertTrue(raw, raw.contains("text/html"));
        assertTrue(raw, raw.contains("<b>bold</b>"));
    }

    @Test
    public void forwardArrivesWithTheAttachmentAndNoEmptyCc() throws Throwable {
        Account real = serverAccount();
        String subject = "fwd-" + System.nanoTime();
        ImapFolder inbox = ((ImapStore) Store.getInstance(real.hostAuthRecv, context))
                .getFolder("INBOX");
        inbox.open(Folder.OpenMode.READ_WRITE);
        try {
            inbox.appendMessage(("From: Carol <carol@localhost>\r\nTo: "
                    + MailServerSettings.ADDRESS + "\r\nSubject: " + subject
                    + "\r\nMIME-Version: 1.0\r\n"
                    + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\n"
                    + "Content-Type: text/plain\r\n\r\nSee the notes.\r\n--b1\r\n"
                    + "Content-Type: text/plain; name=\"notes.txt\"\r\n"
                    + "Content-Disposition: attachment; filename=\"notes.txt\"\r\n\r\n"
                    + "Quarterly report\r\n--b1--\r\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            inbox.close(false);
        }
        Controller controller = Controller.getInstance(context);
        controller.checkMail(context, real.id, true);
        long[] id = new long[1];
        waitFor("sync", () -> {
            try (Cursor c = context.getContentResolver().query(
                    EmailContent.Message.CONTENT_URI, new String[] {"_id"}, "subject=?",
                    new String[] {subject}, null)) {
                return c.moveToFirst() && (id[0] = c.getLong(0)) > 0;
            }
        });
        // Opened and its attachment loaded, as on the message screen
        EmailContent.Attachment att =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(context, id[0])[0];
        controller.loadAttachment(context, att.id, id[0], real.id);
        waitFor("download", () -> EmailContent.Attachment.restoreAttachmentWithId(context,
                att.id).getContentUri() != null);

        android.app.Activity viewer = Robolectric.buildActivity(android.app.Activity.class)
                .setup().get();
        MessageCompose.startWithAction(viewer, MessageCompose.ACTION_FORWARD, id[0]);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MessageCompose compose = open(Shadows.shadowOf(viewer).getNextStartedActivity());
        waitFor("attachment", () -> compose.attachmentsFragment.hasAttachments());
        compose.toView.setText(MailServerSettings.ADDRESS);
        compose.onSend();
        String raw = awaitOnServer(real, "SUBJECT \"Fwd: " + subject + "\"");
        assertTrue(raw, raw.contains("filename=\"notes.txt\""));
        assertTrue(raw, raw.contains("UXVhcnRlcmx5IHJlcG9ydA"));
        assertTrue(raw, !raw.contains("Cc: null"));
        // Quoted in the text and in the HTML part
        assertTrue(raw, raw.indexOf("See the notes.") != raw.lastIndexOf("See the notes."));
    }

    @Test
    public void sharedPhotoIsAttachedWithItsPreview() throws Throwable {
        File photo = new File(context.getCacheDir(), "photo.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3200, 2400,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClass(context, MessageCompose.class);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        MessageCompose compose = open(intent);
        ViewGroup grid = (ViewGroup) compose.findViewById(R.id.compose_image_attachments);
        waitFor("preview", () -> grid.getChildCount() == 1 && ((android.widget.ImageView) grid
                .getChildAt(0).findViewById(R.id.attachment_image_preview))
                .getDrawable() != null);
        assertTrue(compose.attachmentsFragment.hasAttachments());
    }

    /**
     * Photos shared together are all attached when the first is large enough to be resized; the
     * question and the total line tell the files' sizes.
     */
    @Test
    public void sharedPhotosAreAllAttachedAfterTheSizeOfTheFirstIsChosen() throws Exception {
        java.util.ArrayList<Uri> photos = new java.util.ArrayList<>();
        long[] sizes = new long[2];
        for (int width : new int[] {3200, 320}) {
            File photo = new File(context.getCacheDir(), "photo" + width + ".jpg");
            ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB),
                    "jpg", photo);
            photos.add(Uri.fromFile(photo));
            sizes[photos.size() - 1] = photo.length();
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .setClass(context, MessageCompose.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
        MessageCompose compose = open(intent);
        waitFor("size question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(dialog.getListView().getAdapter().getView(0, null,
                dialog.getListView())).innerText().contains(
                        "(" + UiUtilities.formatFileSize(context, sizes[0]) + ")"));
        String once = context.getString(R.string.attachment_image_resize_dialog_just_once);
        for (int which : new int[] {-1, -2, -3}) {
            if (once.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
            }
        }
        ViewGroup grid = (ViewGroup) compose.findViewById(R.id.compose_image_attachments);
        waitFor("both photos", () -> grid.getChildCount() == 2);
        assertEquals(context.getString(R.string.message_compose_total_attachment_size) + " "
                + UiUtilities.formatFileSize(context, sizes[0] + sizes[1]),
                ((TextView) compose.findViewById(R.id.attachment_total_size))
                        .getText().toString());
    }

    /** A shared file over the attachment limit that the operator's settings give is refused. */
    @Test
    public void aSharedFileOverTheAttachmentLimitIsRefused() throws Exception {
        File file = new File(context.getCacheDir(), "minutes.pdf");
        Files.write(file.toPath(), new byte[2 * 1024 * 1024]);
        context.getSharedPreferences("com.velnenor.email_preferences", Context.MODE_PRIVATE)
                .edit().putInt("single_attachment_size", 1024 * 1024).apply();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MessageCompose compose = open(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .setClass(context, MessageCompose.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        assertEquals(context.getString(R.string.message_compose_attachment_size_max, 1),
                ShadowToast.getTextOfLatestToast());
        assertFalse(compose.attachmentsFragment.hasAttachments());
    }

    @Test
    public void calendarInviteFromAnImapAccountIsSent() throws Exception {
        Account real = serverAccount();
        // Set up, the account's first check makes its folders, the local outbox among them
        Controller controller = Controller.getInstance(context);
        controller.checkMail(context, real.id, false);
        waitFor("outbox", () -> Mailbox.findMailboxOfType(context, real.id, 4) != -1);
        ExecutorService checks = ReflectionHelpers.getField(controller, "mExecutor");
        checks.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // A check's outbox send runs as soon as the invite's row goes in
        context.getContentResolver().registerContentObserver(EmailContent.Message.CONTENT_URI,
                false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        context.getContentResolver().unregisterContentObserver(this);
                        controller.sendPendingMessages(context, real.id);
                        try {
                            checks.submit(() -> { }).get(5, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            // The send waits for the saving to end
                        }
                    }
                });
        String subject = "invite-" + System.nanoTime();
        // As the calendar app forwards an event
        Intent intent = new Intent(context, MessageComposeCalendar.class);
        intent.putExtra("account_id", real.id);
        intent.putExtra("com.velnenor.email.intent.extra.HANDLE_TYPE", "handle_forward");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"Me/" + MailServerSettings.ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "Planning meeting");
        intent.putExtra(Intent.EXTRA_STREAM, "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\n"
                + "END:VCALENDAR\r\n");
        intent.putExtra("com.velnenor.email.intent.extra.ATTACHMENT_NAME", "invite.ics");
        Robolectric.buildActivity(MessageComposeCalendar.class, intent).setup();
        waitFor("saved", () -> EmailContent.count(context, EmailContent.Message.CONTENT_URI,
                "subject=?", new String[] {subject}) == 1);
        // What the scheduled send job does
        controller.sendPendingMessages(context, real.id);
        String raw = awaitOnServer(real, "SUBJECT \"" + subject + "\"");
        assertTrue(raw, raw.contains("Planning meeting") && raw.contains("invite.ics"));
    }

    @Test
    public void sharedPhotoGetsAPreviewThatKeepsItsShape() throws Exception {
        File file = new File(context.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(1024, 512, BufferedImage.TYPE_INT_RGB), "png", file);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClass(context, MessageCompose.class);
        intent.putExtra(MessageCompose.EXTRA_ACCOUNT_ID, account.id);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        final MessageCompose compose = open(intent);
        final ImageView[] preview = new ImageView[1];
        waitFor("preview", () -> {
            preview[0] = compose.findViewById(R.id.attachment_image_preview);
            return preview[0] != null && preview[0].getDrawable() instanceof BitmapDrawable;
        });
        // Fitted into 512 x 512, not cropped
        Bitmap bitmap = ((BitmapDrawable) preview[0].getDrawable()).getBitmap();
        assertEquals(512, bitmap.getWidth());
        assertEquals(256, bitmap.getHeight());
    }

    @Test
    public void forwardFillsSubjectAndQuotesTheOriginal() throws Exception {
        // As the message view starts it, from its activity.
        android.app.Activity viewer = Robolectric.buildActivity(android.app.Activity.class)
                .setup().get();
        MessageCompose.startWithAction(viewer, MessageCompose.ACTION_FORWARD, original.id);
        MessageCompose compose = open(Shadows.shadowOf(viewer).getNextStartedActivity());
        assertEquals("Fwd: Lunch on Friday", compose.subjectView.getText().toString());
        assertEquals("", compose.toView.getText().toString());
        compose.sendOrSave(false);
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context,
                compose.getSendOrSaveController().getMessageId());
        assertEquals("Shall we meet at noon?", body.textReply);
        assertTrue(body.introText.contains("bob@example.com"));
        assertEquals(original.id, body.sourceKey);
    }

    /** Hosts the schedule dialog as the message list does: the chosen time goes to the Controller. */
    public static class ScheduleHost extends Fragment implements ScheduleDialog.Callback {
        long chosen;

        @Override
        public void onTimeSelected(long[] messageIds, long timestamp) {
            chosen = timestamp;
            Controller.getInstance(getContext()).scheduleMessages(getContext(), messageIds,
                    timestamp);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void scheduledSendIsStoredWithItsTime() throws Exception {
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"bob@example.com"});
        MessageCompose compose = open(intent);
        compose.sendOrSave(false);
        final long id = compose.getSendOrSaveController().getMessageId();

        FragmentActivity list = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScheduleHost host = new ScheduleHost();
        list.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        // The dialog's day format is "ccc" in most locales: Android's SimpleDateFormat takes it,
        // the JVM's does not, so the dialog is shown in a locale whose pattern is "EEE".
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        ScheduleDialog dialog;
        try {
            dialog = ScheduleDialog.getOrShow(new long[] {id}, host);
            idle();
        } finally {
            Locale.setDefault(locale);
        }
        ListView times = (ListView) dialog.getDialog().findViewById(
                R.id.schedule_dialog_proposed_times_list);
        times.performItemClick(times.getChildAt(0), 0, 0);
        assertTrue(host.chosen > System.currentTimeMillis());
        waitFor("schedule stored", () -> EmailContent.Message.restoreMessageWithId(context, id)
                .scheduleStatus == 1);
        assertEquals(host.chosen,
                EmailContent.Message.restoreMessageWithId(context, id).scheduledTime);
        ShadowAlarmManager alarms = Shadows.shadowOf((android.app.AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(host.chosen, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void quickResponseFromSettingsIsInsertedIntoTheBody() throws Exception {
        // Added in the account settings: the last row makes a new one.
        FragmentActivity settings = Robolectric.buildActivity(FragmentActivity.class).setup()
                .get();
        AccountSettingsEditQuickResponsesFragment edit =
                AccountSettingsEditQuickResponsesFragment.newInstance(account);
        settings.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, edit).commitNow();
        idle();
        ListView rows = (ListView) edit.getView();
        rows.performItemClick(null, rows.getCount() - 1, 0);
        android.app.AlertDialog editor =
                (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        find(editor.getWindow().getDecorView(), EditText.class).setText("On my way");
        editor.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        MessageCompose compose = open(new Intent(context, MessageCompose.class)
                .putExtra(MessageCompose.EXTRA_ACCOUNT_ID, account.id));
        compose.messageContentView.setText("Hi, ");
        compose.messageContentView.setSelection(4);
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.show_quick_text_list_dialog));
        idle();
        ListView responses = find(ShadowAlertDialog.getLatestAlertDialog().getWindow()
                .getDecorView(), ListView.class);
        assertEquals(1, responses.getCount());
        responses.performItemClick(null, 0, 0);
        assertEquals("Hi, On my way", compose.messageContentView.getText().toString());
    }
}
