package com.velnenor.email;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velnenor.email.provider.EmailProvider;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.email.service.attachment.AttachmentDownloadService;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.exchange.service.EasService;
import com.velnenor.exchange.service.PingSyncSynchronizer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Application as each test starts it (robolectric.properties names it). On a device every
 * start of the app is a new process; Robolectric keeps the classes loaded from one test to the
 * next, so the singletons the app keeps for its process are dropped here, and the threads they
 * ran are stopped, when a test's application ends and before Email starts them again for the
 * next one. Tests share its waits and bindings.
 */
public class TestEmail extends Email {

    private static final String[] SINGLETONS = {
        "email.notification.channel.ChannelManager", "email.notification.NotificationController",
        "email.Controller", "email.RefreshManager", "email.SecurityPolicy",
        "email.service.imappush.ImapIdleSingleton", "email.shortcut.ShortcutController",
        "emailcommon.utility.DozeWatcher", "email.Preferences", "email.StatesPreferences",
        "email.error.MessagingErrorManager", "email.undo.controller.UndoController",
        "email.provider.RefreshStatusMonitor", "email.activity.RecentMailboxManager",
        "email.activity.helper.ProviderHelper", "email.attachment.resize.ResizeCacheManager",
        "email.idd.IddReporter", "email.FolderProperties", "email.ResourceHelper",
        "email.EmailConnectivityManager", "email.managedconfiguration.ManagedAccountPreferences",
        "email.utils.LettersImageUtil", "email.notification.IdGenerator", "email.mail.Store",
        "email.mail.Sender", "email.activity.setup.SetupData",
        "exchange.adapter.EnterprisePolicy", "exchange.service.EmailServiceImpl",
        "exchange.service.ServiceManager",
        "com.sonyericsson.email.utils.customization.Customization",
        "com.sonyericsson.email.utils.r2r.R2RParser"
    };

    @Override
    public void onCreate() {
        dropSingletons();
        // A thread of the last test may have made the provider for that test's application.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.velnenor.email.provider";
        EmailProvider provider = new EmailProvider();
        provider.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        super.onCreate();
        // The account check that the start queues (it may remove every notification channel when
        // it finds no account) is done before the test acts, as it is before a user's first tap.
        awaitSerial();
    }

    /** Robolectric ends each test's application here: nothing of it may run into the next test. */
    @Override
    public void onTerminate() {
        // The account checks on the app's serial executor start the attachment service
        awaitSerial();
        dropSingletons();
        super.onTerminate();
    }

    /** Lets the main looper run until the app's background work has brought the condition about. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    /**
     * As on a device where the user made the app a device admin (so an Exchange server's policy
     * can be put in force) and the system binds the Exchange service the app asks for.
     */
    public static void bindExchangeService(Context context) {
        makeDeviceAdmin(context);
        Intent bind = EmailServiceUtils.getExchangeServiceIntent(context);
        Shadows.shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(context, EasService.class),
                        Robolectric.setupService(EasService.class).onBind(bind));
    }

    /** The user made the app a device admin, so a server's policy can be put in force. */
    public static void makeDeviceAdmin(Context context) {
        ComponentName admin = SecurityPolicy.getInstance(context).getAdminComponent();
        ShadowDevicePolicyManager dpm =
                Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class));
        dpm.setActiveAdmin(admin);
        for (int grant : new int[] {6, 7, 8}) {
            dpm.grantPolicy(admin, grant);
        }
    }

    /** Waits for the app's serial executor (a test may hold it: then not for long). */
    private static void awaitSerial() {
        try {
            CountDownLatch serial = new CountDownLatch(1);
            EmailAsyncTask.runAsyncSerial(serial::countDown);
            serial.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the work queued on a class's own process-wide thread run while this test's app lives. */
    private static void drain(String name) {
        try {
            Field field = Class.forName(name).getDeclaredField("handlerThread");
            field.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            new Handler(((HandlerThread) field.get(null)).getLooper()).post(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void dropSingletons() {
        try {
            // The attachment service's thread lives as long as the process: it stops the service
            // (and so removes its network listener) before the singletons it uses are dropped.
            AttachmentDownloadService.stopServiceAsync();
            drain(AttachmentDownloadService.class.getName());
            for (String name : SINGLETONS) {
                Class<?> type = Class.forName(name.startsWith("com.") ? name : "com.velnenor." + name);
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && (field.getType() == type || field.getType() == HandlerThread.class)) {
                        field.setAccessible(true);
                        Object old = field.get(null);
                        stopThreads(old);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stops the background threads that a singleton (or a thread field) holds: its loopers quit
     * and are waited for, and the work on its executors is waited for.
     */
    private static void stopThreads(Object old)
            throws ReflectiveOperationException, InterruptedException {
        if (old instanceof HandlerThread) {
            quit(((HandlerThread) old).getLooper());
            return;
        }
        if (old == null) {
            return;
        }
        for (Field field : old.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(old);
            if (value instanceof Handler) {
                quit(((Handler) value).getLooper());
            } else if (value instanceof HandlerThread) {
                quit(((HandlerThread) value).getLooper());
            } else if (value instanceof PingSyncSynchronizer) {
                stopPings((PingSyncSynchronizer) value);
            } else if (value instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor executor = (ThreadPoolExecutor) value;
                for (int i = 0; i < 1000 && (executor.getActiveCount() > 0
                        || !executor.getQueue().isEmpty()); i++) {
                    Thread.sleep(10);
                }
            }
        }
    }

    /**
     * Stops the pings and waits for their threads. A ping waiting to be sent again (up to 15 s)
     * would read the next test's provider; while that test's app starts, such a read makes a
     * second provider, which creates the same database at the same time as the first.
     */
    private static void stopPings(PingSyncSynchronizer pings) throws InterruptedException {
        pings.stopAllPings();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The ping's thread has its name while the ping runs; a stopped ping ends when woken
            if (thread.getName().startsWith("Ping[")) {
                thread.interrupt();
            }
            for (int i = 0; i < 1000 && thread.getName().startsWith("Ping["); i++) {
                Thread.sleep(10);
            }
        }
    }

    private static void quit(Looper looper) throws InterruptedException {
        if (looper != null && looper != Looper.getMainLooper()) {
            looper.quit();
            looper.getThread().join(10000);
        }
    }
}
