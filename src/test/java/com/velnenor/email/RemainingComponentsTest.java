package com.velnenor.email;

import static com.velnenor.email.TestEmail.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.print.PrintAttributes;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.email.receiver.WapPushReceiver;
import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.customization.Customization;
import com.velnenor.email.activity.CriticalIncidentNotifier;
import com.velnenor.email.activity.EmailActivity;
import com.velnenor.email.activity.Welcome;
import com.velnenor.email.activity.helper.CalendarPermissionHelper;
import com.velnenor.email.activity.setup.AccountWelcomeSplashScreen;
import com.velnenor.email.activity.setup.RevokedPhonePermissionActivity;
import com.velnenor.email.mail.MailServerSettings;
import com.velnenor.email.mail.Store;
import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.provider.EmailProvider;
import com.velnenor.email.runtimepermissions.MissingPermissionsActivity;
import com.velnenor.email.service.IncidentService;
import com.velnenor.email.service.MailService;
import com.velnenor.email.service.MailServiceAlarmReceiver;
import com.velnenor.email.service.attachment.AttachmentDownloadService;
import com.velnenor.email.service.imappush.ImapIdleSingleton;
import com.velnenor.email.service.imappush.KeepAliveReceiver;
import com.velnenor.email.service.jobs.EmailJobService;
import com.velnenor.email.service.jobs.SendPendingMailsJob;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.PermissionsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * What Android delivers to the remaining components (the print menu, the permission screens,
 * the send job, the check-mail and keep-alive alarms, an operator's WAP push) reaches its
 * result: a print job, a screen, a message at the test mail servers or synced from them.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainingComponentsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String token = "rest-" + System.nanoTime();

    /** Records what the app hands to the print framework, which Robolectric has no service of. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String sTitle;
        static PrintDocumentAdapter sAdapter;

        @Implementation
        protected PrintJob print(String title, PrintDocumentAdapter adapter,
                PrintAttributes attributes) {
            sTitle = title;
            sAdapter = adapter;
            return null;
        }
    }

    /** Robolectric's WebView makes no print adapter: this one hands on the page it holds. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        static String sPage;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                String encoding, String historyUrl) {
            // The page loads as on a device: the client hears when it has finished.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            sPage = getLastLoadDataWithBaseURL().data;
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                        CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal signal, WriteResultCallback callback) {
                }
            };
        }
    }

    private static void reset(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Email.onCreate checks the accounts on the serial executor; the engine singletons belong
        // to the process and each test has an application of its own.
        EmailAsyncTask.runAsyncSerial(() -> { }).get();
        reset(Controller.class, "sInstance");
        reset(NotificationController.class, "instance");
        reset(ImapIdleSingleton.class, "sInstance");
    }

    @After
    public void tearDown() throws Exception {
        ImapIdleSingleton.getInstance(context).scheduleCancelAllTasks().get();
        EmailAsyncTask.runAsyncSerial(() -> { }).get();
        // The Controller's work ends before the provider goes.
        Field executor = Controller.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(Controller.getInstance(context))).submit(() -> { }).get();
        // The attachment service restores its queue from the provider on its own thread.
        Field thread = AttachmentDownloadService.class.getDeclaredField("handler");
        thread.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        if (((Handler) thread.get(null)).post(done::countDown)) {
            done.await(10, TimeUnit.SECONDS);
        }
    }

    private Account account(String protocol, String address, int port) {
        Account account = new Account();
        account.displayName = "test";
        account.emailAddress = address;
        account.syncInterval = 15;
        account.hostAuthRecv = MailServerSettings.hostAuth(protocol, port, 0,
                MailServerSettings.PASSWORD);
        account.hostAuthSend = MailServerSettings.hostAuth("smtp", MailServerSettings.SMTP_PORT,
                0, MailServerSettings.PASSWORD);
        account.save(context);
        return account;
    }

    private Account serverAccount() {
        Account account = account("imap", MailServerSettings.ADDRESS,
                MailServerSettings.IMAP_PORT);
        mailbox(account, 0, "Inbox", "INBOX");
        return account;
    }

    private long mailbox(Account account, int type, String name, String serverId) {
        Mailbox box = new Mailbox();
        box.displayName = name;
        box.serverId = serverId;
        box.accountKey = account.id;
        box.type = type;
        box.flagVisible = true;
        box.syncedFolder = true;
        box.save(context);
        return box.id;
    }

    private static ImapFolder serverInbox() throws Exception {
        ImapFolder inbox = ((ImapStore) Store.getInstance(MailServerSettings.hostAuth("imap",
                MailServerSettings.IMAP_PORT, 0, MailServerSettings.PASSWORD),
                RuntimeEnvironment.getApplication())).getFolder("INBOX");
        inbox.open(Folder.OpenMode.READ_WRITE);
        return inbox;
    }

    private static void appendToInbox(String subject) throws Exception {
        String raw = "From: Carol <carol@localhost>\r\nTo: " + MailServerSettings.ADDRESS
                + "\r\nSubject: " + subject + "\r\n\r\nBody of " + subject + "\r\n";
        ImapFolder inbox = serverInbox();
        try {
            inbox.appendMessage(raw.getBytes(StandardCharsets.UTF_8));
        } finally {
            inbox.close(false);
        }
    }

    private static boolean onServer(String subject) throws Exception {
        ImapFolder inbox = serverInbox();
        try {
            return !inbox.searchUids("SUBJECT \"" + subject + "\"").isEmpty();
        } finally {
            inbox.close(false);
        }
    }

    private boolean synced(long accountId, String subject) {
        try (Cursor c = context.getContentResolver().query(Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "accountKey=? AND subject=?",
                new String[] {Long.toString(accountId), subject}, null)) {
            return c.moveToFirst();
        }
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    @Config(shadows = {RecordingPrintManager.class, PrintingWebView.class})
    public void printMenuOfAnOpenMessageHandsTheWebViewAdapterToThePrintManager()
            throws Exception {
        Account account = new Account();
        account.displayName = "Ann";
        account.emailAddress = "ann@example.com";
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://ann:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.save(context);
        long inbox = mailbox(account, 0, "INBOX", "INBOX");
        Message m = new Message();
        m.accountKey = account.id;
        m.mailboxKey = inbox;
        m.subject = "Lunch on Friday";
        m.displayName = "Bob";
        m.from = "bob@example.com";
        m.to = "ann@example.com";
        m.timeStamp = 2000L;
        m.mFlagLoaded = 1;
        m.text = "Shall we meet at noon?";
        m.save(context);

        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createViewIntent(context, account.id, inbox, -1L)).setup().get();
        waitFor("list", () -> activity.findViewById(android.R.id.list) != null);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor("row", () -> list.getChildCount() > 1);
        // The message's row comes under its date header.
        list.performItemClick(list.getChildAt(1), list.getFirstVisiblePosition() + 1, m.id);
        RecordingPrintManager.sTitle = null;
        waitFor("print", () -> {
            shadowOf(activity).clickMenuItem(R.id.print);
            return RecordingPrintManager.sTitle != null;
        });
        assertEquals("Email - Lunch on Friday", RecordingPrintManager.sTitle);
        assertNotNull(RecordingPrintManager.sAdapter);
        // The page printed: the header rows, then the body.
        String page = PrintingWebView.sPage;
        assertTrue(page, page.contains("bob@example.com"));
        assertTrue(page, page.contains("Lunch on Friday"));
        assertTrue(page, page.indexOf("Shall we meet at noon?") > page.indexOf("Lunch on Friday"));
    }

    @Test
    public void missingPermissionsScreenRequestsAndSyncsContactsOnceGranted() throws Exception {
        Account eas = new Account();
        eas.emailAddress = "ann@corp.example.com";
        ArrayList<Account> accounts = new ArrayList<>();
        accounts.add(eas);
        ArrayList<String> permissions = new ArrayList<>();
        permissions.addAll(Arrays.asList(PermissionsHelper.getContactsPermissions()));
        Activity activity = Robolectric.buildActivity(MissingPermissionsActivity.class,
                MissingPermissionsActivity.createIntent(context, permissions, accounts))
                .setup().get();

        ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertEquals(permissions, Arrays.asList(request.requestedPermissions));
        // The user allows them.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        android.accounts.Account system = new android.accounts.Account(eas.emailAddress,
                Protocol.getExchangeAccountType(context));
        assertEquals(1, ShadowContentResolver.getStatus(system, "com.android.contacts")
                .syncRequests);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calendarReminderStaysUntilTheUserRefusesForGood() throws Exception {
        // An Exchange account syncs its calendar, which the app may not read
        Account eas = account("eas", "ann@corp.example.com", 443);
        ContentResolver.setSyncAutomatically(new android.accounts.Account(eas.emailAddress,
                Protocol.getExchangeAccountType(context)), CalendarContract.AUTHORITY, true);
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(CalendarPermissionHelper.getCalendarPermissions());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // (the one-time request after an update of the app was made earlier)
        Preferences.getPreferences(context).markExchangePermissionsRequested();
        // Before anything was asked, the app's refresh of the reminder (as after a permission
        // result) puts it up
        NotificationController.getInstance(context).updatePermissionNotification();
        assertEquals(1, shadowOf(notifications).size());
        // Its screen asks; the user refuses and is not to be asked again
        Activity activity = Robolectric.buildActivity(MissingPermissionsActivity.class,
                shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
                        .getSavedIntent()).setup().get();
        ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        NotificationController.getInstance(context).updatePermissionNotification();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void revokedPhonePermissionInterruptsTheAppUntilGranted() throws Exception {
        account("eas", "ann@corp.example.com", 443);
        Preferences.getPreferences(context).setPhonePermissionGranted();
        // Not the first start after an update (that one asks for the Exchange permissions).
        Preferences.getPreferences(context).markExchangePermissionsRequested();
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.READ_PHONE_STATE);

        Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        while (next != null && (next.getComponent() == null
                || !RevokedPhonePermissionActivity.class.getName()
                        .equals(next.getComponent().getClassName()))) {
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertNotNull(next);

        ActivityController<RevokedPhonePermissionActivity> screen = Robolectric.buildActivity(
                RevokedPhonePermissionActivity.class, next).setup();
        RevokedPhonePermissionActivity revoked = screen.get();
        assertFalse(revoked.isFinishing());
        revoked.findViewById(R.id.button).performClick();
        Intent settings = shadowOf(revoked).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getData().toString());

        // Granted in the settings: back in the app, the screen closes itself.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE);
        screen.pause().resume();
        assertTrue(revoked.isFinishing());
    }

    @Test
    public void sendJobSendsTheOutboxToTheSmtpServer() throws Exception {
        Account account = serverAccount();
        long outbox = mailbox(account, 4, "Outbox", null);
        long sent = mailbox(account, 5, "Sent", null);
        String subject = token + " outbox";
        Message message = new Message();
        message.accountKey = account.id;
        message.mailboxKey = outbox;
        message.from = MailServerSettings.ADDRESS;
        message.to = MailServerSettings.ADDRESS;
        message.subject = subject;
        message.text = "Waited in the outbox";
        message.timeStamp = System.currentTimeMillis();
        message.mFlagLoaded = 1;
        message.save(context);

        SendPendingMailsJob.schedulePendingSend(context, account.id);
        JobInfo info = null;
        for (JobInfo pending : context.getSystemService(android.app.job.JobScheduler.class)
                .getAllPendingJobs()) {
            if (pending.getService().getClassName().equals(EmailJobService.class.getName())) {
                info = pending;
            }
        }
        assertNotNull(info);
        // The job scheduler starts the service's job with the parameters of the scheduled job.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, info.getId()),
                ClassParameter.from(PersistableBundle.class, info.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        EmailJobService service = Robolectric.buildService(EmailJobService.class).create().get();
        assertTrue(service.onStartJob(params));

        waitFor("delivery", () -> onServer(subject));
        waitFor("filed in Sent", () -> Message.restoreMessageWithId(context, message.id)
                .mailboxKey == sent);
        waitFor("job finished", () -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    /**
     * The alarm checks the accounts that are due: an hourly one checked half an hour ago waits;
     * one whose check ended 90 s after its alarm an hour ago is checked.
     */
    @Test
    public void checkMailAlarmSyncsTheInboxAndSetsTheNextAlarm() throws Exception {
        String subject = token + " alarm";
        appendToInbox(subject);
        Account account = serverAccount();
        Account hourly = account("pop3", MailServerSettings.ADDRESS, MailServerSettings.POP3_PORT);
        ContentValues values = new ContentValues();
        values.put("syncInterval", 60);
        hourly.update(context, values);
        values = new ContentValues();
        values.put("syncTime", System.currentTimeMillis() - 30 * 60 * 1000L);
        EmailContent.update(context, Mailbox.CONTENT_URI, mailbox(hourly, 0, "Inbox", "INBOX"),
                values);
        MailService.reschedule(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(MailServiceAlarmReceiver.class);
        assertNotNull(alarm);
        long first = alarm.getTriggerAtMs();

        Thread.sleep(5);
        alarm.operation.send();
        waitFor("sync", () -> synced(account.id, subject));
        assertTrue(alarmFor(MailServiceAlarmReceiver.class).getTriggerAtMs() > first);
        // The checks run one after another on the engine's thread
        Field executor = Controller.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(Controller.getInstance(context))).submit(() -> { }).get();
        assertFalse(synced(hourly.id, subject));
        values.put("syncTime", System.currentTimeMillis() - (60 * 60 - 90) * 1000L);
        EmailContent.update(context, Mailbox.CONTENT_URI,
                Mailbox.findMailboxOfType(context, hourly.id, 0), values);
        alarmFor(MailServiceAlarmReceiver.class).operation.send();
        waitFor("hourly sync", () -> synced(hourly.id, subject));
    }

    @Test
    public void keepAliveAlarmStartsIdleThatCouldNotStartOffline() throws Exception {
        Account account = serverAccount();
        ContentValues cv = new ContentValues();
        cv.put("syncInterval", -2);
        account.update(context, cv);
        long inbox = Mailbox.findMailboxOfType(context, account.id, 0);
        EmailContent.update(context, Mailbox.CONTENT_URI, inbox, cv);
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(new android.accounts.Account(
                MailServerSettings.ADDRESS, Protocol.getImapAccountType(context)),
                EmailContent.AUTHORITY, true);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));

        // Offline: the push mailbox is counted, its IDLE waits, the keep-alive alarm is set.
        assertEquals(Integer.valueOf(1),
                ImapIdleSingleton.getInstance(context).scheduleConfigUpdate().get());
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(KeepAliveReceiver.class);
        assertNotNull(alarm);
        assertEquals(0, Mailbox.restoreMailboxWithId(context, inbox).syncTime);
        // Push off cancels the alarm; push on again sets it again.
        for (int interval : new int[] {15, -2}) {
            cv.put("syncInterval", interval);
            account.update(context, cv);
            EmailContent.update(context, Mailbox.CONTENT_URI, inbox, cv);
            ImapIdleSingleton.getInstance(context).scheduleConfigUpdate().get();
            assertEquals(interval == -2, alarmFor(KeepAliveReceiver.class) != null);
        }
        alarm = alarmFor(KeepAliveReceiver.class);

        shadowOf(cm).setActiveNetworkInfo(online);
        alarm.operation.send();
        // The IDLE task's first pass syncs the inbox.
        waitFor("idle started", () -> Mailbox.restoreMailboxWithId(context, inbox).syncTime > 0);
    }

    @Test
    public void wapPushReceiverOnlyWithPushSecurityThenChecksMail() throws Exception {
        String subject = token + " wap";
        appendToInbox(subject);
        Account account = serverAccount();
        PackageManager pm = context.getPackageManager();
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION)
                .setType("application/vnd.wap.emn+wbxml");

        // The shipped customization leaves push security off: the receiver stays disabled.
        Email.setServicesEnabledAsync(context);
        EmailAsyncTask.runAsyncSerial(() -> { }).get();
        assertTrue(pm.queryBroadcastReceivers(push, 0).isEmpty());

        // An operator that turns push security on (retry count 1) gets it enabled.
        Customization.getInstance(context).getAccountData().setRetryCount(1);
        try {
            Email.setServicesEnabledAsync(context);
            EmailAsyncTask.runAsyncSerial(() -> { }).get();
        } finally {
            Customization.getInstance(context).getAccountData().setRetryCount(0);
        }
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(push, 0);
        assertEquals(1, receivers.size());
        assertEquals(WapPushReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // Robolectric registers only the receivers enabled at start, so the push is handed to
        // the one that Android now resolves.
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance()).onReceive(context, push);
        waitFor("sync", () -> synced(account.id, subject));
    }

    /**
     * The app started on a mail database overwritten with junk goes on with an empty one (the
     * launcher offers the setup), and its incident job shows the app's notice once.
     */
    @Test
    public void corruptMailDatabaseIsReplacedWithTheIncidentNotice() throws Exception {
        account("imap", "ann@example.com", 993);
        context.deleteDatabase("EmailProvider.db");
        try (FileOutputStream junk = new FileOutputStream(
                context.getDatabasePath("EmailProvider.db"))) {
            junk.write("junk".repeat(2048).getBytes(StandardCharsets.US_ASCII));
        }
        // A new start of the app: its provider opens the file
        ProviderInfo info = new ProviderInfo();
        info.authority = EmailContent.AUTHORITY;
        EmailProvider provider = new EmailProvider();
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        Welcome welcome = Robolectric.buildActivity(Welcome.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        assertEquals(AccountWelcomeSplashScreen.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, EmailContent.count(context, Account.CONTENT_URI, null, null));

        JobInfo job = context.getSystemService(android.app.job.JobScheduler.class)
                .getPendingJob(0x0F000000);
        assertNotNull(job);
        assertEquals(IncidentService.class.getName(), job.getService().getClassName());
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(IncidentService.class),
                "onHandleWork", ClassParameter.from(Intent.class, new Intent()));
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CriticalIncidentNotifier.class.getName(), shown.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        CriticalIncidentNotifier notice =
                Robolectric.buildActivity(CriticalIncidentNotifier.class, shown).setup().get();
        assertEquals(context.getString(R.string.database_corrupted_dlg_title), notice.getTitle());
    }
}
