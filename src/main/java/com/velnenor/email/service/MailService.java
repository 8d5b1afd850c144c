package com.velnenor.email.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.Controller;
import com.velnenor.email.service.imappush.ImapIdleSingleton;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

/**
 * Checks the mail of the IMAP and POP3 accounts on their schedule: an alarm at the shortest
 * check interval of the accounts (MailServiceAlarmReceiver) runs the checks through the
 * Controller, and IMAP push accounts get their IDLE tasks. Also sets up the Android accounts
 * (AccountManager) of new mail accounts.
 */
public class MailService extends Service {
    private static final String ACTION_CHECK_MAIL = "com.velnenor.email.intent.action.CHECK_MAIL";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        reschedule(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startMailService(Context context) {
        context.startService(new Intent(context, MailService.class));
    }

    private static boolean isPopImap(Context context, Account account) {
        String protocol = account.getProtocol(context);
        return protocol != null && !Protocol.isEas(context, protocol);
    }

    /** The shortest interval (minutes) of the IMAP and POP3 accounts that check on a schedule. */
    private static int alarmMinutes(Context context) {
        int minutes = -1;
        for (Account account : Account.loadAllAccounts(context)) {
            if (account.syncInterval > 0 && isPopImap(context, account)
                    && (minutes == -1 || account.syncInterval < minutes)) {
                minutes = account.syncInterval;
            }
        }
        return minutes;
    }

    /**
     * Sets the check alarm to the shortest interval (minutes) of the IMAP and POP3 accounts that
     * check on a schedule, or cancels it when none does, and updates the IMAP push tasks.
     */
    public static void reschedule(Context context) {
        int minutes = alarmMinutes(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, MailServiceAlarmReceiver.class).setAction(ACTION_CHECK_MAIL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (minutes == -1) {
            alarmManager.cancel(pi);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + minutes * 60 * 1000L, pi);
        }
        ImapIdleSingleton.getInstance(context).scheduleConfigUpdate();
    }

    /**
     * The check alarm: checks the accounts that are due (the alarms since their inbox's last
     * sync, one each shortest interval, cover their interval; counted by rounding the inbox's
     * age, as a check stamps that time when it ends, late after the alarm that started it), then
     * sets the next alarm.
     */
    public static void handleAlarm(Context context, Intent intent) {
        if (ACTION_CHECK_MAIL.equals(intent.getAction())) {
            int minutes = alarmMinutes(context);
            for (Account account : Account.loadAllAccounts(context)) {
                Mailbox inbox = Mailbox.restoreMailboxOfType(context, account.id, 0);
                if (account.syncInterval > 0 && isPopImap(context, account) && (inbox == null
                        || Math.round((System.currentTimeMillis() - inbox.syncTime)
                                / (minutes * 60 * 1000.0)) * minutes >= account.syncInterval)) {
                    Controller.getInstance(context).checkMail(context, account.id, false);
                }
            }
        }
        reschedule(context);
    }

    /** Checks the mail of all IMAP and POP3 accounts now. */
    public static void refreshMail(Context context) {
        for (Account account : Account.loadAllAccounts(context)) {
            if (isPopImap(context, account)) {
                Controller.getInstance(context).checkMail(context, account.id, false);
            }
        }
        reschedule(context);
    }

    /** An operator's new-mail push: the accounts check their mail. */
    public static void handleWapPush(Context context, Intent intent) {
        Elog.info(MailService.class, "handleWapPush: " + intent.getAction());
        refreshMail(context);
    }

    /** Syncs one mailbox, as a push (IMAP IDLE) asks. */
    public static void syncMailbox(Context context, long mailboxId) {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
        if (mailbox != null) {
            Controller.getInstance(context).syncMailbox(context, mailbox.accountKey, mailboxId,
                    false);
        }
    }

    /**
     * Adds the Android account of a mail account through its authenticator, with what it syncs
     * (email, calendar, contacts).
     */
    public static void setupAccountManagerAccount(Context context, Account account,
            boolean email, boolean calendar, boolean contacts,
            AccountManagerCallback<Bundle> callback) {
        HostAuth hostAuth = account.getIncomingHostAuth(context);
        if (hostAuth == null) {
            return;
        }
        Bundle options = new Bundle();
        options.putString("username", account.emailAddress);
        options.putString("password", hostAuth.mPassword);
        options.putBoolean("email", email);
        options.putBoolean("calendar", calendar);
        options.putBoolean("contacts", contacts);
        AccountManager.get(context).addAccount(
                Protocol.getProtocolAccountType(context, hostAuth.mProtocol), null, null,
                options, null, callback, null);
    }

    /** Sets up the Android account of a new mail account and its mail checks. */
    public static void startAccountServices(Context context, Account account, boolean email,
            boolean calendar, boolean contacts, AccountManagerCallback<Bundle> callback) {
        setupAccountManagerAccount(context, account, email, calendar, contacts, callback);
        reschedule(context);
    }
}
