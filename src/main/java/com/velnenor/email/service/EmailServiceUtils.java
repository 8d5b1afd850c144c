package com.velnenor.email.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.SyncUtils;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.service.EmailServiceProxy;
import com.velnenor.emailcommon.service.IEmailService;

import java.util.ArrayList;
import java.util.List;

/**
 * The mail protocol services of the app: IMAP and POP3 run in the app's own engine (the
 * Controller), Exchange in its service, reached through {@link IEmailService}.
 */
public class EmailServiceUtils {
    private static final String EXCHANGE_INTENT = "com.velnenor.email.EXCHANGE_INTENT";

    /** A protocol and the Android account type its accounts have. */
    public static class EmailServiceInfo {
        public String protocol;
        public String accountType;

        EmailServiceInfo(String protocol, String accountType) {
            this.protocol = protocol;
            this.accountType = accountType;
        }
    }

    public static Intent getExchangeServiceIntent(Context context) {
        return new Intent(EXCHANGE_INTENT).setPackage(context.getPackageName());
    }

    /** The Exchange service; each call binds to it for the time of the call. */
    public static IEmailService getExchangeService(Context context) {
        return new EmailServiceProxy(context, getExchangeServiceIntent(context));
    }

    public static List<EmailServiceInfo> getServiceInfoList(Context context) {
        List<EmailServiceInfo> list = new ArrayList<>();
        list.add(new EmailServiceInfo(Protocol.getImapProtocol(context),
                Protocol.getImapAccountType(context)));
        list.add(new EmailServiceInfo(Protocol.getPop3Protocol(context),
                Protocol.getImapAccountType(context)));
        list.add(new EmailServiceInfo(Protocol.getEasProtocol(context),
                Protocol.getExchangeAccountType(context)));
        return list;
    }

    /** The service info of the protocol, or null when the app has none for it. */
    public static EmailServiceInfo findServiceInfo(Context context, String protocol) {
        for (EmailServiceInfo info : getServiceInfoList(context)) {
            if (info.protocol.equalsIgnoreCase(protocol)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Starts the services that the accounts need: Exchange's with the periodic sync of each of its
     * accounts at the account's interval (none for push or manual) and the push of its push
     * accounts (a push-only sync request), and the mail check schedule.
     */
    public static void startServices(Context context) {
        if (Account.hasExchangeAccount(context)) {
            context.startService(getExchangeServiceIntent(context));
        }
        for (Account account : Account.getAccountsOfType(context, "eas")) {
            ContentValues interval = new ContentValues();
            interval.put("syncInterval", account.syncInterval);
            SyncUtils.updateSyncInterval(context, account.id, interval);
            if (account.isAlwaysPush()) {
                SyncUtils.requestImmediateSync(SyncUtils.buildAccount(context,
                        account.emailAddress, account.getProtocol(context)));
            }
        }
        MailService.startMailService(context);
    }
}
