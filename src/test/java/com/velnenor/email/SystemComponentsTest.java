package com.velnenor.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.email.schedule.SchedulingReceiver;
import com.velnenor.email.schedule.SchedulingService;
import com.velnenor.email.service.EmailUpgradeBroadcastReceiver;
import com.velnenor.email.service.MailService;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.SyncSchedule;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Android delivers to the app's system components (alarms, boot, package replaced, locale
 * change, backup and restore) reaches its result in the provider, the alarms or the channels.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemComponentsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void reset(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Email.onCreate checks the accounts on the serial executor; the engine singletons below
        // belong to the process and each test has an application of its own.
        EmailAsyncTask.runAsyncSerial(() -> { }).get();
        reset(Controller.class, "sInstance");
        reset(NotificationController.class, "instance");
        reset(ChannelManager.class, "instance");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private Account saveAccount(String address) throws Exception {
        Account account = new Account();
        account.displayName = address;
        account.emailAddress = address;
        account.syncInterval = 15;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setFromUri("imap+ssl+://ann:secret@mail.example.com:993");
        account.hostAuthSend = new HostAuth();
        account.hostAuthSend.setConnection("smtp", "smtp.example.com", 465, 1);
        account.save(context);
        return account;
    }

    private Message saveMessage(Account account, long scheduledTime, int scheduleStatus) {
        Mailbox inbox = new Mailbox();
        inbox.accountKey = account.id;
        inbox.type = 0;
        inbox.displayName = "INBOX";
        inbox.serverId = "INBOX";
        inbox.save(context);
        Message message = new Message();
        message.accountKey = account.id;
        message.mailboxKey = inbox.id;
        message.from = new Address("bob@example.com", "Bob").pack();
        message.subject = "Later";
        message.timeStamp = System.currentTimeMillis();
        message.mFlagLoaded = 1;
        message.mFlagRead = true;
        message.scheduledTime = scheduledTime;
        message.scheduleStatus = scheduleStatus;
        message.save(context);
        return message;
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

    @Test
    public void scheduledMessageAlarmReachesSchedulingReceiverAndReturnsTheMessage()
            throws Exception {
        Account account = saveAccount("ann@example.com");
        Message message = saveMessage(account, 0, 0);
        long when = System.currentTimeMillis() + 3_600_000L;
        SchedulingService.scheduleMessages(context, new long[] { message.id }, when).get();
        assertEquals(1, Message.restoreMessageWithId(context, message.id).scheduleStatus);

        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(SchedulingReceiver.class);
        assertNotNull(alarm);
        assertEquals(when, alarm.getTriggerAtMs());
        // The alarm goes off: the system sends its intent to the receiver in the manifest.
        alarm.operation.send();
        await(() -> Message.restoreMessageWithId(context, message.id).scheduleStatus == 2);
        // Back in the inbox as unread, to be notified again.
        assertTrue(!Message.restoreMessageWithId(context, message.id).mFlagRead);
    }

    @Test
    public void bootRearmsScheduledMessagesAndStartsTheMailService() throws Exception {
        Account account = saveAccount("ann@example.com");
        long when = System.currentTimeMillis() + 3_600_000L;
        Message future = saveMessage(account, when, 1);
        Message missed = saveMessage(account, System.currentTimeMillis() - 60_000L, 1);
        Email.hasAccounts(context);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> alarmFor(SchedulingReceiver.class) != null
                && Message.restoreMessageWithId(context, missed.id).scheduleStatus == 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(SchedulingReceiver.class);
        assertEquals(when, alarm.getTriggerAtMs());
        assertEquals(future.id, shadowOf(alarm.operation).getSavedIntent()
                .getLongExtra("schedule.extra.MESSAGE_ID", -1));
        // EmailBroadcastReceiver: the mail service starts again for the account.
        await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            return started != null && started.getComponent().getClassName()
                    .equals(MailService.class.getName());
        });
    }

    @Test
    public void turningPeakTimeOffSetsTheOffPeakIntervalAtOnce() throws Exception {
        Account account = saveAccount("ann@example.com");
        // Peak time all day on every day: every 5 minutes in peak time, hourly outside it.
        ContentValues schedule = new ContentValues();
        schedule.put("mailboxKey", -1);
        schedule.put("dayofweek", 127);
        schedule.put("peaktimestart", 0L);
        schedule.put("peaktimeend", 24 * 3_600_000L - 1);
        schedule.put("syncinterval", 5);
        schedule.put("offsyncinterval", 60);
        schedule.put("ispeaktime", 1);
        schedule.put("accountId", account.id);
        ContentResolver resolver = context.getContentResolver();
        Uri row = resolver.insert(SyncSchedule.syncScheduleUri, schedule);
        // As the check frequency screen saves: the schedule row, then the refresh.
        resolver.update(SyncSchedule.refreshSyncScheduleUri, null, null, null);
        assertEquals(5, Account.restoreAccountWithId(context, account.id).syncInterval);

        ContentValues off = new ContentValues();
        off.put("ispeaktime", 0);
        resolver.update(row, off, null, null);
        resolver.update(SyncSchedule.refreshSyncScheduleUri, null, null, null);
        assertEquals(60, Account.restoreAccountWithId(context, account.id).syncInterval);
    }

    @Test
    public void packageReplacedSetsPeriodicSyncOnceAndDisablesTheUpgradeReceiver()
            throws Exception {
        Account account = saveAccount("ann@example.com");
        android.accounts.Account system = new android.accounts.Account(account.emailAddress,
                com.sonyericsson.email.utils.Protocol.getImapAccountType(context));
        android.accounts.AccountManager.get(context).addAccountExplicitly(system, "secret", null);

        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(context.getPackageName()));
        ComponentName receiver = new ComponentName(context, EmailUpgradeBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();
        await(() -> pm.getComponentEnabledSetting(receiver)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        List<android.content.PeriodicSync> syncs = android.content.ContentResolver
                .getPeriodicSyncs(system, com.velnenor.emailcommon.provider.EmailContent.AUTHORITY);
        assertEquals(1, syncs.size());
        assertEquals(15 * 60L, syncs.get(0).period);
    }

    @Test
    public void tasksAppInstalledTurnsOnTaskSyncOfTheExchangeAccounts() throws Exception {
        android.accounts.Account exchange =
                new android.accounts.Account("ann@corp.example.com", "com.velnenor.exchange");
        shadowOf(android.accounts.AccountManager.get(context)).addAccount(exchange);
        ComponentName tasksSync = new ComponentName(context,
                com.velnenor.exchange.service.TaskSyncAdapterService.class);

        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                android.net.Uri.parse("package:com.velnenor.tasks")));
        await(() -> android.content.ContentResolver.getSyncAutomatically(exchange,
                "com.velnenor.tasks.provider"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(tasksSync));
        assertEquals(1, android.content.ContentResolver.getIsSyncable(exchange,
                "com.velnenor.tasks.provider"));
    }

    @Test
    public void localeChangeRenamesTheAppsChannels() throws Exception {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        NotificationChannel stale = new NotificationChannel("ACCOUNT_1", "stale",
                NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(stale);

        context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        await(() -> !"stale".contentEquals(nm.getNotificationChannel("ACCOUNT_1").getName()));
        assertNotEquals("", nm.getNotificationChannel("ACCOUNT_1").getName().toString());
    }

    @Test
    public void backupThenRestoreBringsTheAccountBack() throws Exception {
        Account account = saveAccount("ann@example.com");
        EmailBackupAgent agent = Robolectric.buildBackupAgent(EmailBackupAgent.class).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, out, null);
        List<BackupDataEntity> entities = shadowOf(out).getEntities();
        assertEquals(1, entities.size());

        // The device is wiped: the account and its servers are gone.
        context.getContentResolver().delete(
                ContentUris.withAppendedId(Account.CONTENT_URI, account.id), null, null);
        context.getContentResolver().delete(HostAuth.CONTENT_URI, null, null);
        assertEquals(0, Account.loadAllAccounts(context).length);

        EmailBackupAgent restorer =
                Robolectric.buildBackupAgent(EmailBackupAgent.class).create().get();
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : entities) {
            in.addEntity(entity);
        }
        restorer.onRestore(in.build(), 1, null);

        Account[] restored = Account.loadAllAccounts(context);
        assertEquals(1, restored.length);
        Account back = Account.restoreAccountWithId(context, restored[0].id);
        assertEquals("ann@example.com", back.emailAddress);
        HostAuth recv = HostAuth.restoreHostAuthWithId(context, back.hostAuthKeyRecv);
        assertEquals("mail.example.com", recv.mAddress);
        assertEquals("ann", recv.mLogin);
        assertNotNull(HostAuth.restoreHostAuthWithId(context, back.hostAuthKeySend));
    }

    @Test
    public void fullBackupKeepsItsCacheInTheAppsFilesAndRestoresFromIt() throws Exception {
        Account account = saveAccount("ann@example.com");
        Robolectric.buildBackupAgent(EmailBackupAgent.class).create().get().onFullBackup(null);
        File cache = new File(context.getFilesDir(), "database_cache");
        assertTrue(cache.exists());

        context.getContentResolver().delete(
                ContentUris.withAppendedId(Account.CONTENT_URI, account.id), null, null);
        context.getContentResolver().delete(HostAuth.CONTENT_URI, null, null);
        Robolectric.buildBackupAgent(EmailBackupAgent.class).create().get()
                .onRestoreFile(null, cache.length(), cache, 0600, -1, 0);
        Account[] restored = Account.loadAllAccounts(context);
        assertEquals(1, restored.length);
        assertEquals("ann@example.com", restored[0].emailAddress);
    }
}
