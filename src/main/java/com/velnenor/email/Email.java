/*
 * Sets up logging, notification channels, preferences and other singletons when the process
 * starts, then checks the account table in the background and switches app components and services
 * to match. hasAccounts does the core work: it scans every account's protocol, cancels IMAP idle
 * tasks when no IMAP account is found, enables or disables receivers, activities and services
 * through the PackageManager, and binds or unbinds the Exchange service. The static flags and the
 * methods that change them are synchronized on Email.class, so account refreshes started from
 * different threads cannot interleave their component and binding changes.
 */
package com.velnenor.email;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.GuardedBy;

import com.sonyericsson.email.receiver.CreateAccountBroadcastReceiver;
import com.sonyericsson.email.receiver.WapPushReceiver;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.activity.MessageCompose;
import com.velnenor.email.activity.ShortcutPicker;
import com.velnenor.email.error.MessagingErrorManager;
import com.velnenor.email.managedconfiguration.ManagedConfiguration;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.email.service.EmailBroadcastReceiver;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.email.service.MailService;
import com.velnenor.email.service.attachment.AttachmentDownloadService;
import com.velnenor.email.service.imappush.ImapIdleSingleton;
import com.velnenor.email.shortcut.ShortcutController;
import com.velnenor.email.widget.WidgetConfiguration;
import com.velnenor.emailcommon.TempDirectory;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.exchange.Exchange;
import com.velnenor.mail.log.Elog;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Email extends Application {

    /**
     * One static connection object is passed both to bindService and to unbindService. Its
     * callbacks only log, because nothing here uses the binder; the binding only keeps the
     * Exchange service created.
     */
    private static final ServiceConnection exchangeConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Elog.info(getClass(), "onServiceConnected: ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Elog.info(getClass(), "onServiceDisconnected: ");
        }
    };

    static {
        // Runs when the class is initialized, so the logger is configured before onCreate or any
        // static method here writes a log line.
        Elog.initialize("ExampleEmail", Email.class.getPackage().getName());
    }

    /**
     * Process-wide switch that is written and read only through the synchronized setEnabled and
     * isEnabled.
     */
    private static boolean enabled = false;

    /**
     * True while exchangeConnection is bound. It is changed only inside setExchangeServiceBound,
     * which holds the Email.class lock.
     */
    @GuardedBy("Email.class")
    private static boolean exchangeServiceBound = false;

    /**
     * Loaded from resources in onCreate. It stays null until then, and getDecodeErrorMessage turns
     * null into an empty string.
     */
    private static String decodeErrorMessage;

    /**
     * Registered for activity lifecycle callbacks in onCreate, and also given permission results
     * through dispatchActivityEvent.
     */
    private ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener();

    /**
     * Last locale seen by onConfigurationChanged. It starts null, so the first configuration
     * change that carries a locale always reloads the folder display names.
     */
    private Locale locale;

    public static void setServicesEnabledAsync(final Context context) {
        // Skips the refresh under a test IsolatedContext, which is detected only by the class name
        // containing that text.
        if (context.getClass().getName().contains("IsolatedContext")) {
            Elog.info(Email.class, "Error: setServicesEnabledAsync: Test context, should not here ");
            return;
        }
        // Defers the account check to EmailAsyncTask.runAsyncSerial instead of calling
        // refreshAccountState directly. That check runs a provider query and several
        // PackageManager updates.
        EmailAsyncTask.runAsyncSerial(new Runnable() {
            @Override
            public void run() {
                refreshAccountState(context);
            }
        });
    }

    /**
     * Acts only on a change of state. Binding when already bound, or unbinding when not bound,
     * does nothing, so repeated calls with the same answer have no effect.
     */
    private static synchronized void setExchangeServiceBound(Context context, boolean bound) {
        if (exchangeServiceBound && !bound) {
            Elog.info(Email.class, "unbind exchange service");
            // The unbind must use the same kind of context that bound. hasAccounts passes the
            // application context in both directions.
            context.unbindService(exchangeConnection);
            exchangeServiceBound = false;
        } else if (!exchangeServiceBound && bound) {
            Elog.info(Email.class, "bind exchange service");
            // BIND_AUTO_CREATE makes the system create the Exchange service and keep it while this
            // binding exists.
            context.bindService(EmailServiceUtils.getExchangeServiceIntent(context),
                    exchangeConnection, BIND_AUTO_CREATE);
            exchangeServiceBound = true;
        }
    }

    public static synchronized void setEnabled(boolean enabled) {
        Email.enabled = enabled;
    }

    private static void setAttachmentDownloadEnabled(boolean enabled, Context context) {
        if (enabled) {
            AttachmentDownloadService.startDownloadService(context, null);
        } else {
            AttachmentDownloadService.stopServiceAsync();
        }
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static String getDecodeErrorMessage() {
        if (decodeErrorMessage != null) {
            return decodeErrorMessage;
        }
        return "";
    }

    /**
     * Only the disable path does any work. It schedules cancellation of the IMAP idle tasks and
     * blocks the caller for up to 10 seconds waiting for that; passing true does nothing here.
     */
    private static void setImapIdleEnabled(Context context, boolean enabled) {
        if (!enabled) {
            Future<?> allTasksCanceled = ImapIdleSingleton.getInstance(context)
                    .scheduleCancelAllTasks();
            try {
                allTasksCanceled.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's thread still sees the interruption,
                // then stops waiting. The scheduled cancellation is not withdrawn.
                Thread.currentThread().interrupt();
                // no waiting
                return;
            } catch (ExecutionException e) {
                // A failure inside the cancellation task is rethrown unchecked, with its original
                // cause.
                throw new RuntimeException(e.getCause());
            } catch (TimeoutException e) {
                // After 10 seconds the caller continues without the result, and the account
                // refresh goes on to the component changes.
                Elog.printError(Email.class, "setImapIdleEnabled: waiting timed-out.");
            }
        }
    }

    public static void setDebugEnabled(boolean enable) {
        Utility.setDebug(enable);
    }
    /**
     * Determines whether any accounts exist and enables or disables the dependent
     * components and services accordingly.
     */
    public static synchronized boolean hasAccounts(final Context context) {
        // Uses the application context so that the provider query, the component changes and the
        // service binding are not tied to a short-lived Activity context.
        Context appContext = context.getApplicationContext();
        EmailContent.init(appContext);
        boolean imapIdleEnabled = false;
        // This local shadows the static field of the same name. It only collects whether any
        // account needs Exchange; setExchangeServiceBound then applies it to the field.
        boolean exchangeServiceBound = false;
        boolean accountsExist = false;
        // try-with-resources closes the cursor before any component or service changes below. A
        // null cursor is allowed and counts as no accounts.
        try (Cursor accountsQuery = appContext.getContentResolver().query(
                com.velnenor.emailcommon.provider.Account.CONTENT_URI,
                com.velnenor.emailcommon.provider.Account.ID_PROJECTION, null, null, null)) {

            accountsExist = accountsQuery != null && accountsQuery.getCount() > 0;

            if (accountsExist) {
                // The flags are OR-ed across accounts. One IMAP account plus one Exchange account
                // makes both true; an account with another protocol sets neither.
                while (accountsQuery.moveToNext()) {
                    long accountId = accountsQuery.getLong(0);
                    String protocol = com.velnenor.emailcommon.provider.Account.getProtocol(
                            appContext, accountId);
                    imapIdleEnabled |= Protocol.isImap(appContext, protocol);
                    exchangeServiceBound |= Protocol.isEas(appContext, protocol);
                }
                AccountUtilities.runOneTimeInit(appContext);
            } else {
                // With no accounts, the notification channels are deleted and the one-time init is
                // skipped.
                NotificationController.getInstance(appContext).deleteChannels();
            }
        }
        // These steps run after the cursor is closed, in this order: stop IMAP idle (this may
        // block for up to 10 seconds), then switch components, then bind or unbind Exchange.
        setImapIdleEnabled(appContext, imapIdleEnabled);
        setComponentsEnabled(appContext, accountsExist);
        setExchangeServiceBound(appContext, exchangeServiceBound);

        return accountsExist;
    }

    /**
     * Collects the debug preferences into a bit mask and passes it to the controller.
     */
    public static void applyPreferences(Context context) {
        Preferences prefs = Preferences.getPreferences(context);
        // Each debug preference sets one bit: debug logging 1, Exchange file logging 2,
        // trust-all-certs 4, strict mode 8, plain debug logging 16. For example, debug logging
        // plus strict mode gives 1 | 8 = 9.
        int flags = 0;
        // Build up things that we care about
        if (prefs.isDebugLogging()) flags |= 1;
        if (prefs.isExchangeFileLogging()) flags |= 2;
        if (prefs.isTrustAllCertsEnabled()) flags |= 4;
        if (prefs.isStrictMode()) flags |= 8;
        if (prefs.isPlainDebugLogging()) flags |= 16;

        Controller.getInstance(context).setDebugFlags(context, flags);
    }

    /**
     * Enables or disables the various components depending on whether an account exists.
     */
    private static synchronized void setComponentsEnabled(Context context, boolean haveAccount) {
        PackageManager pm = context.getPackageManager();
        // When no accounts remain but MailService is still enabled, it is rescheduled here, while
        // the PackageManager still reports it enabled and before it is disabled below.
        if (!haveAccount) {
            ComponentName mailService = new ComponentName(context, MailService.class);
            if (pm.getComponentEnabledSetting(mailService)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                MailService.reschedule(context);
            }
        }
        // DONT_KILL_APP keeps the running process alive while each component's state changes.
        pm.setComponentEnabledSetting(
                new ComponentName(context, EmailBroadcastReceiver.class),
                haveAccount ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // MessageCompose, and WidgetConfiguration further down, are enabled whatever the account
        // state.
        pm.setComponentEnabledSetting(
                new ComponentName(context, MessageCompose.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(
                new ComponentName(context, ShortcutPicker.class),
                haveAccount ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(
                new ComponentName(context, MailService.class),
                haveAccount ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // Re-reads the setting just written, so MailService is rescheduled only when it actually
        // ends up enabled.
        if (haveAccount && pm.getComponentEnabledSetting(
                new ComponentName(context, MailService.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            MailService.reschedule(context);
        }
        // Enable the widget configuration.
        pm.setComponentEnabledSetting(
                new ComponentName(context, WidgetConfiguration.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Disable the "create account" receiver for this operator
        if ("att".equals(EmailFactory.getOperatorName())) {
            // Runs only when the operator name matches the literal above. No branch here turns
            // this receiver back on.
            pm.setComponentEnabledSetting(
                    new ComponentName(context, CreateAccountBroadcastReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        // Enable/disable the attachments download service accordingly
        setAttachmentDownloadEnabled(haveAccount, context);

        // Called on every refresh, whatever the account state, unlike the other receivers above.
        WapPushReceiver.enableReceiver(context);

        NotificationController nc = NotificationController.getInstance(context);
        // Notifications follow the account state and are turned off when no account exists.
        nc.setNotificationsEnabled(context, haveAccount);
    }

    /**
     * Passes the current airplane mode state to the messaging error manager.
     */
    private void updateMessagingErrors(final Context context) {
        // Reports the airplane mode state once, at startup; onCreate is the only caller.
        MessagingErrorManager.onAirplaneModeChanged(context, isAirplaneModeOn(context));
    }

    /**
     * Returns true if airplane mode is active.
     */
    private boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which counts as airplane mode off.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Checking the Account state and setting the components enabled or disabled.
     */
    private static void refreshAccountState(Context context) {
        // The return value of hasAccounts is ignored; only its side effects on components and
        // services matter here.
        hasAccounts(context);
    }

    public void dispatchActivityEvent(int eventCode, Activity activity) {
        // Forwards permission results to the same listener that receives the lifecycle callbacks.
        lifecycleListener.onPermissionResult(eventCode, activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new locale is compared with the last recorded one, so folder display names are
        // reloaded only when the language actually changes.
        if (!newConfig.locale.equals(locale)) {
            FolderProperties.getInstance().loadDisplayNames(this);
            locale = newConfig.locale;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Elog.printError(Email.class, "Email.onCreate");
        Context context = getApplicationContext();
        Elog.info(Email.class, "init exchange class");
        Exchange.initialize(context);
        updateMessagingErrors(context);
        StatesPreferences.getInstance(context);
        ChannelManager cm = ChannelManager.getInstance(context);
        cm.initNecessaryChannels(context);
        ManagedConfiguration.checkRestrictions(context);
        Preferences prefs = Preferences.getPreferences(this);
        // The logging switches come from stored preferences and are applied early, so the rest of
        // startup already logs at the chosen level.
        Elog.setLoggingEnabled(prefs.isDebugLogging());
        setDebugEnabled(prefs.isStrictMode());
        Elog.setMinLevel(prefs.isPlainDebugLogging() ? Elog.LogLevel.DEBUG : Elog.LogLevel.PRODUCTION);

        TempDirectory.init(this);
        // create/update Operator Name
        EmailFactory.initOperatorName(this);
        RefreshManager.getInstance(this);
        // Pushes the same preferences to Controller as a bit mask; see applyPreferences for the
        // bit values.
        applyPreferences(this);
        decodeErrorMessage = getString(R.string.message_decode_error);
        ShortcutController.initialize(this);

        // The listener is registered before the background account refresh is queued.
        registerActivityLifecycleCallbacks(lifecycleListener);
        // Component and service state is refreshed last, after the operator name has been set up,
        // because setComponentsEnabled reads that operator name.
        setServicesEnabledAsync(this);
    }
}
