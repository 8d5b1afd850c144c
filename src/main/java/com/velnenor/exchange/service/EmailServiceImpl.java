/*
 * Serves the Exchange side of the IEmailService binder interface through one process-wide instance
 * that holds the application context. Most calls load the needed rows from the email provider,
 * wrap the work in an EAS operation object and pass it to the shared ServiceManager through
 * runOperation. They then read a status or bundle back, either from the operation or from
 * runOperation's return value. Autodiscover, ItemOperations body fetch and out-of-office settings
 * skip runOperation: they construct or call their EAS classes directly and read the result at
 * once. Folder creation also writes local mailbox rows after the server replies.
 */
package com.velnenor.exchange.service;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.OofSettings;
import com.velnenor.emailcommon.service.HostAuthCompat;
import com.velnenor.emailcommon.service.IEmailService;
import com.velnenor.emailcommon.service.IEmailServiceCallback;
import com.velnenor.emailcommon.service.IInterruptionController;
import com.velnenor.emailcommon.service.NullInterruptionController;
import com.velnenor.emailcommon.service.SearchParams;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.exchange.eas.EasAutoDiscover;
import com.velnenor.exchange.eas.EasCreateMailFolder;
import com.velnenor.exchange.eas.EasFolderSync;
import com.velnenor.exchange.eas.EasFullSyncOperation;
import com.velnenor.exchange.eas.EasItemOperations;
import com.velnenor.exchange.eas.EasLoadAttachment;
import com.velnenor.exchange.eas.EasSearch;
import com.velnenor.exchange.eas.EasSendMeetingResponse;
import com.velnenor.exchange.eas.EasSettings;
import com.velnenor.exchange.eas.EasSyncBase;
import com.velnenor.exchange.eas.EasSyncCalendar;
import com.velnenor.exchange.eas.EasSyncContacts;
import com.velnenor.exchange.eas.EasSyncTasks;
import com.velnenor.exchange.utility.EasLogManager;
import com.velnenor.mail.log.Elog;

/**
 * Implements {@link IEmailService} for the Exchange protocol Service.
 */
public class EmailServiceImpl extends IEmailService.Stub {

    /**
     * The single instance, created lazily in getInstance and then shared by every caller.
     */
    @SuppressLint("StaticFieldLeak") // We use the application context here
    private static EmailServiceImpl sInstance;
    /**
     * Application context used for content provider queries and system services.
     */
    private Context mContext;
    /**
     * Fetched once at construction and used to run every queued operation except in pushModify and
     * deleteExternalAccountPIMData, which look the manager up again.
     */
    private ServiceManager mServiceManager;

    private EmailServiceImpl(Context context) {
        mContext = context;
        mServiceManager = ServiceManager.getInstance(mContext);
    }

    /**
     * Synchronized so two concurrent first calls cannot build two instances; once the instance
     * exists, the context argument of later calls is ignored.
     */
    public static synchronized EmailServiceImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmailServiceImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public Bundle autoDiscover(String userName, String password) {
        // Both attempts derive their URL from this one base URL, which is computed from the user
        // name.
        String baseUrl = EasAutoDiscover.getBaseUrl(userName);
        Bundle bundle = null;
        // Runs attempt 0 and then attempt 1. Any bundle whose error code is not -102 is returned
        // at once, including a success bundle, which carries no error code and so reads as 0. A
        // -102 moves on to the next attempt. If both attempts end with -102, the method returns
        // null rather than a bundle.
        for (int attempt = 0; attempt <= 1; attempt++) {
            Elog.warnFormatted(EasService.class, "autodiscover attempt %d", attempt);
            String url = EasAutoDiscover.getUrlForAttempt(baseUrl, attempt);
            bundle = autoDiscoverInternal(url, attempt, userName, password, true);
            int error = bundle.getInt("autodiscover_error_code");
            if (error != -102) {
                return bundle;
            }
            // We'll try again on BAD_RESPONSE
            Elog.info(EasService.class, "got BAD_RESPONSE");
        }
        return null;
    }

    private Bundle autoDiscoverInternal(String url,
                                 int attempt,
                                 String userName,
                                 String password,
                                 boolean withUserName) {
        // The result code is read straight after construction, so the autodiscover request runs
        // without ServiceManager.runOperation.
        EasAutoDiscover autoDiscover = new EasAutoDiscover(mContext, url, attempt, userName, password);
        int code = autoDiscover.getResultCode();
        // Maps the operation's code to a bundle. -101 recurses against the redirect host with the
        // same attempt. -100 retries once with the local part of the address, or else yields -99.
        // -7 yields 11, and 1 returns the operation's own result bundle. Any other code yields
        // -102, the only value the caller retries on.
        if (code == -101) {
            // Redirected; retry against the redirect host
            return autoDiscoverInternal(autoDiscover.getRedirectHost(), attempt, userName, password, withUserName);
        } else if (code == -100) {
            // See whether we can retry with the user name.
            if (withUserName && userName.contains("@")) {
                // Retry with the part before the '@'
                int atSignIndex = userName.indexOf('@');
                String name = userName.substring(0, atSignIndex);
                Elog.warnFormatted(EasService.class,
                        "%d received; trying username: %s",
                        code, atSignIndex);
                return autoDiscoverInternal(url, attempt, name, password, false);
            } else {
                Bundle bundle = new Bundle(1);
                bundle.putInt("autodiscover_error_code", -99);
                return bundle;
            }
        } else if (code == -7) {
            Bundle bundle = new Bundle(1);
            bundle.putInt("autodiscover_error_code", 11);
            return bundle;
        } else if (code == 1) {
            return autoDiscover.getResultBundle();
        } else {
            // Codes without their own case fall here, so autoDiscover moves on to the next URL.
            Bundle bundle = new Bundle(1);
            bundle.putInt("autodiscover_error_code", -102);
            return bundle;
        }
    }

    @Override
    public void loadAttachment(IEmailServiceCallback cb, long accountId,
            long attachmentId, boolean background) {
        Elog.warnFormatted(EasService.class, "IEmailService.loadAttachment: %d", attachmentId);

        // The callback goes into the operation, so this method returns no result; progress and
        // outcome are reported through cb.
        EasLoadAttachment loadAttachment = new EasLoadAttachment(mContext, accountId, attachmentId, cb);
        mServiceManager.runOperation(loadAttachment, "IEmailService.loadAttachment");
    }


    @Override
    public void fetchMessageBody(long messageId, boolean isMetadataBodyFetch) {
        Elog.info(EasService.class, "IEmailService.fetchMessageBody: " + messageId + " " + isMetadataBodyFetch);

        // The message, its account and its mailbox must all exist. The first one that is missing
        // is logged and the method returns without contacting the server.
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        if (message == null) {
            Elog.printErrorFormatted(EasService.class,
                    "fetchMessageBody message is null: %s",
                    messageId);
            return;
        }
        Account account = Account.restoreAccountWithId(mContext, message.accountKey);
        if (account == null) {
            Elog.printErrorFormatted(EasService.class,
                    "fetchMessageBody account is null: %s",
                    message.accountKey);
            return;
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, message.mailboxKey);
        if (mailbox == null) {
            Elog.printErrorFormatted(EasService.class,
                    "fetchMessageBody mailbox is null: %s",
                    message.mailboxKey);
            return;
        }

        // A null version counts as 0.0 and so takes the pre-12 sync path. For example, "14.1" uses
        // ItemOperations and "2.5" uses a mailbox sync.
        double protocolVersion = (account.protocolVersion != null)
                ? Double.parseDouble(account.protocolVersion) : 0.0;

        int messageFetchResult;
        if (!(protocolVersion >= 12.0)) {
            // Sync (before EAS 12.0)
            EasSyncBase syncOp = EasSyncBase.create(mContext, account, mailbox, messageId);
            messageFetchResult = mServiceManager.runOperation(syncOp, "fetchMessageBody");
        } else {
            // ItemOperations (EAS 12.0 or later)
            messageFetchResult = EasItemOperations.fetchMessage(mContext, account, mailbox, message,
                    isMetadataBodyFetch);

        }

        // The fetch result is only logged; the caller gets nothing back.
        Elog.warnFormatted(EasService.class,
                "fetchMessageBody result %d for message %d with protocol %s",
                messageFetchResult, messageId, account.protocolVersion);
    }

    @Override
    public int searchMessages(long accountId, SearchParams params, long destMailboxId) {
        EasSearch easSearch = new EasSearch(mContext, accountId, params, destMailboxId);
        mServiceManager.runOperation(easSearch, "IEmailService.searchMessages");
        // Returns the search operation's own result code rather than the value runOperation
        // returned.
        return easSearch.getResultCode();
    }

    @Override
    public void sendMail(long accountId) {
        // Nothing is sent; any call only logs at wtf level.
        Elog.wtf(EasService.class, "unexpected call to EasService.sendMail");
    }

    @Override
    public void sendMeetingResponse(long messageId, int response) {
        // The account is taken from the message's accountKey. A missing message is logged and no
        // response is sent.
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        if (msg == null) {
            Elog.errorFormatted(EasService.class, "Could not load message %d in sendMeetingResponse", messageId);
            return;
        }

        EasSendMeetingResponse operation = new EasSendMeetingResponse(mContext, msg.accountKey, msg, response);
        mServiceManager.runOperation(operation, "IEmailService.sendMeetingResponse");
    }

    @Override
    public void sendMeetingResponseWithComments(long messageId, int response, String comments) {
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        if (msg == null) {
            Elog.errorFormatted(EasService.class, "Could not load message %d in sendMeetingResponse", messageId);
            return;
        }

        // Same flow as sendMeetingResponse, with the comment text added to the response operation.
        EasSendMeetingResponse operation = new EasSendMeetingResponse(mContext, msg.accountKey, msg, response,
                comments);
        mServiceManager.runOperation(operation, "IEmailService.sendMeetingResponseWithComments");
    }

    /**
     * Return the current version of the EmailService API.
     */
    @Override
    public int getApiVersion() {
        return 5;
    }

    @Override
    public void pushModify(long accountId) {
        Elog.warnFormatted(EasService.class, "IEmailService.pushModify: %d", accountId);
        // Delegates to the manager's ping for the account.
        ServiceManager.getInstance(mContext).pingAccount(accountId);
    }


    @Override
    public Bundle validate(HostAuthCompat hostAuthCompat) {
        Elog.info(EasService.class, "IEmailService.validate");
        // The folder sync runs against the converted host settings alone, so no stored account is
        // needed to validate them; the caller gets the operation's result bundle.
        HostAuth hostAuth = hostAuthCompat.toHostAuth();
        EasFolderSync folderSync = new EasFolderSync(mContext, hostAuth);
        mServiceManager.runOperation(folderSync, "IEmailService.validate");
        return folderSync.getResultBundle();
    }

    @Override
    public int sync(long accountId, Bundle syncExtras) {
        Elog.warnFormatted(EasService.class, "IEmailService.sync: %d", accountId);
        // Delegates to sync2 with the shared NullInterruptionController in place of a
        // caller-supplied controller.
        return sync2(accountId, syncExtras, NullInterruptionController.INSTANCE);
    }

    @Override
    public int sync2(long accountId, Bundle syncExtras, IInterruptionController controller) {
        Elog.warnFormatted(EasService.class, "IEmailService.sync2: %d", accountId);
        EasFullSyncOperation easSync = new EasFullSyncOperation(mContext, accountId, syncExtras);
        int emailSyncResult = mServiceManager.runOperation(easSync, "IEmailService.sync2", controller);
        // -100 is intercepted here and returned as 39; every other value is translated by
        // easSync.mapResult.
        if (emailSyncResult == -100) {
            Elog.warn(EasService.class, "Security Hold trying to sync");
            return 39;
        }
        return easSync.mapResult(emailSyncResult);
    }

    @Override
    public void updateFolderList(long accountId) {
        Elog.warnFormatted(EasService.class, "IEmailService.updateFolderList: %d", accountId);

        // The column order matters: indexes 0, 1 and 2 are read below as id, display name and
        // parent server id.
        String[] projection = new String[]{"_id", "displayName", "parentServerId"};
        // Selects only this account's mailboxes whose syncTime is -2.
        String selection = "syncTime = -2 and accountKey = ? ";
        String[] args = new String[]{String.valueOf(accountId)};

        // Go through all the mailboxes for the current account
        try(Cursor mailboxCursor = mContext.getContentResolver().query(Mailbox.CONTENT_URI, projection,
            selection, args, null)) {

            // A null cursor skips the loop, and try-with-resources closes the cursor otherwise.
            // Each row is sent to the server as its own create operation, one after another.
            while (mailboxCursor != null && mailboxCursor.moveToNext()) {
                EasCreateMailFolder easCreateMailFolder =
                        EasCreateMailFolder.create(mContext, accountId,
                                mailboxCursor.getString(2), mailboxCursor.getString(1),
                                mailboxCursor.getLong(0));
                mServiceManager.runOperation(easCreateMailFolder,
                        "updateFolderList.createMailFolder");
            }
        }

        // After the creates, a folder sync is requested for the system account of type
        // "com.velnenor.exchange" named by the email address. When no address is found, that
        // request is skipped.
        String emailAddress = Utility.getAccountEmailAddress(mContext, accountId);
        if (emailAddress != null) {
            android.accounts.Account amAccount = new android.accounts.Account(emailAddress,
                    "com.velnenor.exchange");
            EasFolderSync.sync(amAccount);
        }
    }

    @Override
    public void setLogging(int flags) {
        // Stores the level through EasLogManager.
        EasLogManager.setLoggingLevel(mContext, flags);

        Elog.warnFormatted(EasService.class,
                "IEmailService.setLogging %d, storing to shared pref", flags);
    }

    @Override
    public int createMailFolder(long accountId, String parentFolderServerId, String folderName) {
        Elog.warnFormatted(EasService.class,
                "IEmailService.createMailFolder: accountId = %d, parentFolderServerId = %s, folderName = %s",
                accountId, parentFolderServerId, folderName);

        // Uses the four-argument create with no local mailbox id, unlike the five-argument form in
        // updateFolderList.
        EasCreateMailFolder easCreateMailFolder = EasCreateMailFolder.create(mContext, accountId,
                parentFolderServerId, folderName);

        int httpStatus =
                mServiceManager.runOperation(easCreateMailFolder, "createMailFolder");
        // Server status 1 becomes 0, 2 becomes 1, and any other value becomes 2.
        int result = convertToFolderCreateErrors(httpStatus);

        // On result 2 a local mailbox is created. A parent id of "0" means top level, with local
        // parent -1. If a nonzero parent is not found locally, 2 is returned and no mailbox is
        // created.
        if (result == 2) {
            // Create mailbox Locally.
            long parentId = -1;
            if (!parentFolderServerId.equals("0")) {
                Mailbox parent = Mailbox.restoreMailboxForServerId(mContext, accountId, parentFolderServerId);
                if (parent == null) return result;
                parentId = parent.id;
            }
            Mailbox.createLocalMailbox(mContext, folderName, parentFolderServerId, accountId, parentId);
        } else if (result == 0) {
            // Set flags 1 and 2 on the parent mailbox.
            if(!parentFolderServerId.equals("0")) {
                // Only a nonzero parent found locally is updated, and only its flags column is
                // written. For example, flags 4 becomes 4|1|2 = 7.
                Mailbox parent = Mailbox.restoreMailboxForServerId(mContext, accountId, parentFolderServerId);
                if( parent != null) {
                    ContentValues cv = new ContentValues(1);
                    cv.put("flags", parent.flags | 1 | 2);
                    mContext.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI,
                            parent.id), cv, null, null);
                }
            }
        }

        return result;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isNetworkMonitoredAndLimited() {
        // Before Android N this returns false without checking the network; the check also keeps
        // getRestrictBackgroundStatus, an API 24 call, off older releases.
        if (!ApiHelper.isAtLeastN()) {
            return false;
        }
        // Limited means a metered active network with background data restricted
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.isActiveNetworkMetered()
                && connectivityManager.getRestrictBackgroundStatus()
                        == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    @Override
    public Bundle saveOofSettings(long accountId, OofSettings oofSettings) {
        Context context = mContext;

        // A missing account yields an empty bundle and no server request.
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            Elog.printErrorFormatted(EasService.class, "Unable to restore account from id %s",
                    accountId);
            return new Bundle();
        }

        EasSettings settings = new EasSettings(context, account);
        return settings.applyOofSettings(oofSettings);
    }

    @Override
    public Bundle retrieveOofSettings(long accountId) {
        Context context = mContext;

        // Same lookup as saveOofSettings; the returned bundle is whatever buildOofErrorBundle
        // produces.
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            Elog.printErrorFormatted(EasService.class, "Unable to restore account from id %s",
                    accountId);
            return new Bundle();
        }

        EasSettings settings = new EasSettings(context, account);
        return settings.buildOofErrorBundle();
    }

    @Override
    public void deleteExternalAccountPIMData(String emailAddress, long accountId) {
        Elog.info(EasService.class, "IEmailService.deleteAccountPIMData");

        // A null address does nothing at all, so even the account's ping is left running.
        if (emailAddress != null) {
            ServiceManager serviceManager = ServiceManager.getInstance(mContext);
            // The ping is cancelled first, and then contacts, calendars and task lists stored
            // under the address are removed.
            serviceManager.cancelPing(accountId);
            Context context = mContext;
            EasSyncContacts.removeAccountContacts(context, emailAddress);
            EasSyncCalendar.removeAccountCalendars(context, emailAddress);
            EasSyncTasks.removeAccountTaskLists(context, emailAddress);
        }
    }

    /**
     * Maps the result of the folder create operation to a folder create result code.
     */
    private static int convertToFolderCreateErrors(int httpStatusCode) {
        // For example, an operation result of 2 returns 1, and 0 or a negative value returns 2.
        switch (httpStatusCode) {
            case 1:
                return 0;

            case 2:
                return 1;

            default:
                return 2;
        }
    }
}
