/*
 * Drives mail for IMAP and POP3 accounts against the email provider and hands Exchange accounts to
 * the Exchange service. Most public calls queue a task on one single-thread executor, so syncs,
 * server updates, sends, attachment loads, folder creation and searches run one at a time in the
 * order they were queued. Outcomes reach the registered Result callbacks, which the worker
 * iterates from a copy-on-write list. Changes to messages are written to the provider at once and
 * then pushed to the server by queued upsync tasks. Until such a task runs, mUpsyncs holds a
 * "mailboxId:uid" key for it, which makes a sync leave that message alone.
 */
package com.velnenor.email;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.activity.Flag;
import com.velnenor.email.mail.Sender;
import com.velnenor.email.mail.Store;
import com.velnenor.email.mail.store.ImapFolder;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.email.mail.store.Pop3Store;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.email.schedule.SchedulingProcessor;
import com.velnenor.email.schedule.SchedulingService;
import com.velnenor.email.security.SmimeHandler;
import com.velnenor.email.security.SmimeHandlerFactory;
import com.velnenor.email.security.SmimeOutput;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.email.service.attachment.AttachmentDownloadService;
import com.velnenor.email.shortcut.ShortcutController;
import com.velnenor.emailcommon.internet.MimeHeader;
import com.velnenor.emailcommon.internet.MimeMessage;
import com.velnenor.emailcommon.internet.MimeUtility;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.Body;
import com.velnenor.emailcommon.mail.Folder.OpenMode;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.mail.Multipart;
import com.velnenor.emailcommon.mail.Part;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.EmailContent.Attachment;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.OofSettings;
import com.velnenor.emailcommon.provider.ThreadUtils;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.emailcommon.service.HostAuthCompat;
import com.velnenor.emailcommon.service.IEmailService;
import com.velnenor.emailcommon.service.IEmailServiceCallback;
import com.velnenor.emailcommon.service.IInterruptionController;
import com.velnenor.emailcommon.service.SearchParams;
import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.exchange.eas.EasMoveItems;
import com.velnenor.exchange.service.ServiceManager;
import com.velnenor.mail.log.Elog;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The mail engine as the screens and services see it: keeps the provider's messages in step with
 * the IMAP or POP3 server (folder lists, message sync, read/flag/move/delete), sends the outbox
 * through the account's sender and downloads attachments. Exchange accounts are handed to their
 * service (IEmailService). Work runs on one background thread; results go to the registered
 * {@link Result} callbacks.
 */
public class Controller {
    // Mailbox types
    private static final int TYPE_INBOX = 0;
    /**
     * TYPE_MAIL marks an ordinary folder and is also the type syncFolders falls back to when a
     * special type is already taken.
     */
    private static final int TYPE_MAIL = 1;
    private static final int TYPE_DRAFTS = 3;
    private static final int TYPE_OUTBOX = 4;
    private static final int TYPE_SENT = 5;
    private static final int TYPE_TRASH = 6;
    private static final int TYPE_JUNK = 7;
    /**
     * Holds server search results; searchImap empties it whenever a search starts at offset 0.
     */
    private static final int TYPE_SEARCH = 8;
    /** Messages fetched by one sync of a mailbox, the newest ones. */
    private static final int SYNC_WINDOW = 50;
    /** Message flag bit that hides a message while an undoable operation on it is pending. */
    private static final int FLAG_PENDING = 4194304;

    /**
     * Created by the first getInstance call; getInstance's class lock guards it.
     */
    private static Controller sInstance;

    private final Context mContext;
    /**
     * The single worker thread. upsync, moveMessages and checkMail rely on queued tasks running
     * one at a time in order, which holds only because there is exactly one thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so the worker can loop over the callbacks while screens add or remove them,
     * without locking.
     */
    private final List<Result> mResults = new CopyOnWriteArrayList<>();
    /**
     * Ids of outbox messages being sent right now. The worker writes it, and other threads read it
     * through isMessageSending and canEditOutboxMessage, hence the synchronized set.
     */
    private final Set<Long> mSendingMessages = Collections.synchronizedSet(new HashSet<Long>());
    /** "mailboxId:uid" of each message whose change waits to be pushed to the IMAP server. */
    private final List<String> mUpsyncs = Collections.synchronizedList(new ArrayList<String>());

    protected Controller(Context context) {
        // The application context is kept, so the singleton does not keep an activity's context.
        mContext = context.getApplicationContext();
    }

    public static synchronized Controller getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Controller(context);
        }
        return sInstance;
    }

    /** Callbacks from the engine's work; all do nothing unless overridden. */
    public static class Result {
        /**
         * Set by addResultCallback and removeResultCallback; volatile so that a read on another
         * thread sees the latest value.
         */
        private volatile boolean mActive = true;

        public boolean isActive() {
            return mActive;
        }

        protected void onBackgroundChanged(boolean background) {
        }

        /**
         * searchImap reports here with the number of results in the page, or -1 when the search
         * has no further pages.
         */
        public void onProgress(long accountId, long mailboxId, int progress) {
        }

        public void onError(MessagingException error, long accountId, int progress) {
        }

        public void onMailboxError(MessagingException error, long accountId, long mailboxId,
                int progress) {
        }

        public void onMessagesResult(MessagingException error, long accountId, long mailboxId,
                int progress, int numOfMessages, ArrayList<Long> objectCollection) {
        }

        /**
         * Called after every attempt of syncMailboxSync, with a null error on success; on failure
         * onMailboxError comes just before it.
         */
        public void onSyncResult(MessagingException error, long accountId, long mailboxId,
                int progress, long lastSyncTime) {
        }

        /**
         * messageId -1 means that the whole outbox failed before any message was tried, for
         * example when the policy check or the sender's creation threw.
         */
        public void onSendResult(MessagingException error, long accountId, long mailboxId,
                long messageId, int progress) {
        }

        /**
         * notifySchedulingStatus passes its arguments here unchanged.
         */
        public void onSchedulingStatus(long[] messageIds, SchedulingProcessor.StatusType statusType,
                SchedulingProcessor.Progress progress, SchedulingProcessor.Error error) {
        }

        public void onSearchError(MessagingException error, long accountId, long mailboxId,
                int progress) {
        }

        /**
         * createFolder reports failures here with folderId -1, because no row exists for a folder
         * that was not created.
         */
        public void onFolderError(MessagingException error, long accountId, long folderId,
                int progress) {
        }

        /**
         * progress is 100 from loadAttachment; from loadAttachmentStatus it is the value the
         * Exchange service gave.
         */
        public void loadAttachmentCallback(MessagingException error, long accountId,
                long messageId, long attachmentId, int progress) {
        }
    }

    public void addResultCallback(Result result) {
        // Reactivates a callback that was removed earlier. The list allows duplicates, so adding
        // the same object twice makes it get each event twice.
        result.mActive = true;
        mResults.add(result);
    }

    public void removeResultCallback(Result result) {
        result.mActive = false;
        mResults.remove(result);
    }

    private void execute(Runnable task) {
        mExecutor.execute(task);
    }

    private static boolean isEas(Context context, Account account) {
        return Protocol.isEas(context, account.getProtocol(context));
    }

    // ---- Sync ------------------------------------------------------------------------------

    /** Syncs the mailbox of the account with its server in the background. */
    public void syncMailbox(final Context context, final long accountId, final long mailboxId,
            boolean userRequest) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Returns at once; the sync runs after every task queued before it.
                syncMailboxSync(accountId, mailboxId);
            }
        });
    }

    /** Checks the inbox of the account for new mail (and sends its outbox). */
    public void checkMail(Context context, long accountId, boolean userRequest) {
        // A missing inbox (-1) means the folder list is not stored yet. For non-Exchange accounts
        // a folder sync is queued first, so it runs before the mailbox sync queued below.
        long inboxId = Mailbox.findMailboxOfType(mContext, accountId, TYPE_INBOX);
        if (inboxId == -1) {
            final long id = accountId;
            execute(new Runnable() {
                @Override
                public void run() {
                    Account account = Account.restoreAccountWithId(mContext, id);
                    if (account != null && !isEas(mContext, account)) {
                        try {
                            syncFolders(account);
                        } catch (MessagingException e) {
                            for (Result r : mResults) {
                                r.onError(e, id, 100);
                            }
                        }
                    }
                }
            });
        }
        // With inboxId still -1, the sync task looks the inbox up again when it runs, after the
        // folder sync above has had the chance to create it.
        syncMailbox(context, accountId, inboxId, userRequest);
        // Queued after the sync, so the outbox is sent once the sync has finished.
        sendPendingMessages(context, accountId);
    }

    private void syncMailboxSync(long accountId, long mailboxId) {
        // Runs on the worker thread. A deleted account ends the task without any callback.
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return;
        }
        MessagingException error = null;
        try {
            // Throws BLOCKED_BY_POLICY before any contact with a server; it is caught below like
            // any other sync failure.
            checkProtocolAllowed(account);
            if (isEas(mContext, account)) {
                // For Exchange the service does the whole sync; a non-zero status becomes a
                // MessagingException of the matching type, and the server-side steps below are
                // skipped for Exchange.
                int status = EmailServiceUtils.getExchangeService(mContext).sync(accountId,
                        Mailbox.toSyncBundle(mailboxId));
                if (status != 0) {
                    throw new MessagingException(easStatusToExceptionType(status));
                }
            } else if (Protocol.isImap(mContext, account.getProtocol(mContext))) {
                // IMAP refreshes its folder list on every sync; POP3 does so only from checkMail,
                // when the inbox is missing.
                syncFolders(account);
            }
            // -1 stands for the inbox. It is looked up only now, because syncFolders may have just
            // created it.
            if (mailboxId == -1) {
                mailboxId = Mailbox.findMailboxOfType(mContext, accountId, TYPE_INBOX);
            }
            Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
            // Mailboxes without a server id and Exchange mailboxes are not synced here. The
            // store's type picks the path, and any store that is not an ImapStore is treated as
            // POP3.
            if (mailbox != null && mailbox.serverId != null && !isEas(mContext, account)) {
                Store store = Store.getInstance(account, mContext);
                if (store instanceof ImapStore) {
                    syncImapMailbox((ImapStore) store, account, mailbox);
                } else {
                    syncPop3Inbox((Pop3Store) store, account, mailbox);
                }
                // syncTime is written only after a mailbox sync that did not throw.
                ContentValues values = new ContentValues();
                values.put("syncTime", System.currentTimeMillis());
                EmailContent.update(mContext, Mailbox.CONTENT_URI, mailboxId, values);
            }
            // Reached only on success, so a good sync clears an earlier login-failure notice.
            NotificationController.getInstance(mContext).cancelLoginFailedNotification(accountId);
        } catch (MessagingException e) {
            Elog.warn(Controller.class, "sync failed: " + e);
            error = e;
            // Authentication failures also show the login-failure notification, then fall through
            // to the callbacks like any other error.
            if (e.getExceptionType() == MessagingException.AUTHENTICATION_FAILED) {
                NotificationController.getInstance(mContext).showLoginFailedNotification(mContext,
                        accountId);
            }
        } catch (RemoteException e) {
            // A failed call to the Exchange service is reported as an IO error.
            error = new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
        // Every callback gets onSyncResult, preceded by onMailboxError only on failure; both use a
        // progress of 100.
        for (Result r : mResults) {
            if (error != null) {
                r.onMailboxError(error, accountId, mailboxId, 100);
            }
            r.onSyncResult(error, accountId, mailboxId, 100, System.currentTimeMillis());
        }
    }

    /** The MessagingException type for a failed status of the Exchange service's sync. */
    private static int easStatusToExceptionType(int status) {
        // Turns the Exchange service's sync status into an exception type: 23 and 39 share one
        // type, and any status not listed becomes UNSPECIFIED_EXCEPTION.
        switch (status) {
            case 22:
                return MessagingException.AUTHENTICATION_FAILED;
            case 23:
            case 39:
                return MessagingException.SECURITY_POLICIES_REQUIRED;
            case 25:
                return MessagingException.ACCESS_DENIED;
            case 32:
                return MessagingException.IOERROR;
            case 33:
                return MessagingException.CERTIFICATE_VALIDATION_ERROR;
            default:
                return MessagingException.UNSPECIFIED_EXCEPTION;
        }
    }

    /** Brings the account's mailbox rows in line with the folders on the IMAP or POP3 server. */
    private void syncFolders(Account account) throws MessagingException {
        // POP3 knows only the inbox. It gets one row, with server id INBOX, if none exists yet,
        // and then the local mailboxes are added.
        Store store = Store.getInstance(account, mContext);
        if (store instanceof Pop3Store) {
            if (Mailbox.findMailboxOfType(mContext, account.id, TYPE_INBOX) == -1) {
                addMailbox(account.id, "Inbox", "INBOX", TYPE_INBOX, null);
            }
            addLocalMailboxes(account.id);
            return;
        }
        // If listFolders throws, nothing below runs and no rows are deleted.
        List<ImapStore.FolderInfo> folders = ((ImapStore) store).listFolders();
        // A row of a folder the server no longer lists goes, with its mail; local rows have no
        // serverId and stay.
        List<String> args = new ArrayList<>();
        // args holds the account id and then one server name per folder, matching the placeholders
        // built below. Example: folders INBOX and Work give "accountKey=? AND serverId NOT IN
        // (?,?)" with the account id, INBOX and Work as arguments.
        args.add(Long.toString(account.id));
        for (ImapStore.FolderInfo info : folders) {
            args.add(info.name);
        }
        mContext.getContentResolver().delete(Mailbox.CONTENT_URI, "accountKey=? AND serverId"
                + " NOT IN (" + String.join(",", Collections.nCopies(folders.size(), "?")) + ")",
                args.toArray(new String[0]));
        for (ImapStore.FolderInfo info : folders) {
            // Folders marked \Noselect are skipped, and so are folders that already have a row, so
            // repeated syncs add only new folders and never change existing rows.
            if (info.attributes.contains("\\Noselect") || Mailbox.restoreMailboxForServerId(
                    mContext, account.id, info.name) != null) {
                continue;
            }
            int type = TYPE_MAIL;
            // INBOX is recognised by name in any case. The other special types come from the
            // folder's attributes, checked in this order, so a folder marked both \Drafts and
            // \Sent becomes Drafts.
            if ("INBOX".equalsIgnoreCase(info.name)) {
                type = TYPE_INBOX;
            } else if (info.attributes.contains("\\Drafts")) {
                type = TYPE_DRAFTS;
            } else if (info.attributes.contains("\\Sent")) {
                type = TYPE_SENT;
            } else if (info.attributes.contains("\\Trash")) {
                type = TYPE_TRASH;
            } else if (info.attributes.contains("\\Junk")) {
                type = TYPE_JUNK;
            }
            // Each special type goes to one mailbox only. A mailbox already stored, or one saved
            // earlier in this loop, keeps the type, and this folder becomes an ordinary one.
            if (type != TYPE_MAIL
                    && Mailbox.findMailboxOfType(mContext, account.id, type) != -1) {
                type = TYPE_MAIL;
            }
            String name = info.name;
            String parent = null;
            // The part after the last delimiter is shown, and the part before it is the parent's
            // server id. Example: "Work/Projects/Q2" with "/" gives the parent "Work/Projects" and
            // the name "Q2".
            if (info.delimiter != null && name.contains(info.delimiter)) {
                int split = name.lastIndexOf(info.delimiter);
                parent = name.substring(0, split);
                name = name.substring(split + info.delimiter.length());
            }
            // The inbox always shows as "Inbox", whatever case the server used; the server id
            // keeps the server's spelling.
            addMailbox(account.id, type == TYPE_INBOX ? "Inbox" : name, info.name, type, parent);
        }
        // Runs after the server folders are saved, so server folders that took Drafts, Sent or
        // Trash are found first and only missing types get local rows; Outbox is always local.
        addLocalMailboxes(account.id);
    }

    /** The mailboxes the app looks up by type that the server did not give: kept locally. */
    private void addLocalMailboxes(long accountId) {
        for (int type : new int[] {TYPE_DRAFTS, TYPE_OUTBOX, TYPE_SENT, TYPE_TRASH}) {
            findOrCreateMailboxOfType(mContext, accountId, type);
        }
    }

    private Mailbox addMailbox(long accountId, String name, String serverId, int type,
            String parentServerId) {
        Mailbox box = new Mailbox();
        box.displayName = name;
        box.serverId = serverId;
        box.parentServerId = parentServerId;
        box.accountKey = accountId;
        box.type = type;
        // Every mailbox created here, on the server or local, gets syncInterval -3 and
        // syncedFolder true.
        box.syncInterval = -3;
        box.syncedFolder = true;
        // The parent is looked up by server id. A parent that has no row yet gives parentKey -1,
        // and because folders are saved in listing order, a child listed before its parent gets
        // -1.
        if (parentServerId != null) {
            Mailbox parent = Mailbox.restoreMailboxForServerId(mContext, accountId,
                    parentServerId);
            box.parentKey = parent == null ? -1 : parent.id;
        }
        // Saved at once, so the next lookup by type or by server id in the same sync sees this
        // row.
        box.save(mContext);
        return box;
    }

    /** Server id (UID) to row id of the mailbox's messages that came from the server. */
    private Map<String, Long> localMessages(long mailboxId) {
        // Only messages with a server id are included, so local drafts and outbox messages never
        // count as gone from the server. A duplicate server id keeps the last row that the cursor
        // returns.
        Map<String, Long> map = new HashMap<>();
        Cursor c = mContext.getContentResolver().query(Message.CONTENT_URI,
                new String[] {"_id", "syncServerId"}, "mailboxKey=? AND syncServerId IS NOT NULL",
                new String[] {Long.toString(mailboxId)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    map.put(c.getString(1), c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return map;
    }

    private void syncImapMailbox(ImapStore store, Account account, Mailbox mailbox)
            throws MessagingException {
        ImapFolder folder = store.getFolder(mailbox.serverId);
        // The folder is opened read-write and closed in the finally block whatever happens.
        folder.open(OpenMode.READ_WRITE);
        try {
            Map<String, Long> local = localMessages(mailbox.id);
            // An empty folder is not fetched. Otherwise "1:*" lists every message, and only the
            // last SYNC_WINDOW entries, taken as the newest, are kept. Example: 80 messages keep
            // entries 30 to 79.
            List<Store.RemoteMessage> remote = folder.getMessageCount() == 0
                    ? new ArrayList<Store.RemoteMessage>() : folder.fetch("1:*", false);
            if (remote.size() > SYNC_WINDOW) {
                remote = remote.subList(remote.size() - SYNC_WINDOW, remote.size());
            }
            List<String> wanted = new ArrayList<>();
            for (Store.RemoteMessage rm : remote) {
                // remove leaves in local only the rows that the window did not match, and the loop
                // after this one deletes them.
                Long id = local.remove(rm.uid);
                // A message moved or deleted here is on the server until its upsync runs
                if (id == null && !mUpsyncs.contains(mailbox.id + ":" + rm.uid)) {
                    wanted.add(rm.uid);
                } else if (id != null) {
                    // For a message already stored, only its read and starred state follow the
                    // server; every other column stays as it is.
                    ContentValues values = new ContentValues();
                    values.put("flagRead", rm.flags.contains("\\Seen"));
                    values.put("flagFavorite", rm.flags.contains("\\Flagged"));
                    EmailContent.update(mContext, Message.CONTENT_URI, id, values);
                }
            }
            // Gone from the server (or out of the window); one moved here keeps its old UID
            // until its move has run
            for (Map.Entry<String, Long> entry : local.entrySet()) {
                if (!mUpsyncs.contains(mailbox.id + ":" + entry.getKey())) {
                    deleteLocalMessage(entry.getValue());
                }
            }
            // The wanted UIDs are fetched in one request and saved one by one. If saving throws,
            // the rest of the batch is not saved; they are still missing locally, so the next sync
            // asks for them again.
            if (!wanted.isEmpty()) {
                for (Store.RemoteMessage rm : folder.fetch(String.join(",", wanted), true)) {
                    saveRemoteMessage(account, mailbox, rm);
                }
            }
        } finally {
            folder.close(false);
        }
    }

    private void syncPop3Inbox(Pop3Store store, Account account, Mailbox mailbox)
            throws MessagingException {
        Pop3Store.Pop3Folder folder = store.getFolder(mailbox.serverId);
        // Opened and closed like the IMAP folder; as there, only the last SYNC_WINDOW listed
        // messages are considered.
        folder.open(OpenMode.READ_WRITE);
        try {
            Map<String, Long> local = localMessages(mailbox.id);
            List<Store.RemoteMessage> remote = folder.getMessages();
            if (remote.size() > SYNC_WINDOW) {
                remote = remote.subList(remote.size() - SYNC_WINDOW, remote.size());
            }
            // Messages moved to other (local) mailboxes are not fetched again.
            Set<String> known = new HashSet<>();
            // The query covers every mailbox of the account, so a UID already stored anywhere is
            // not fetched again into the inbox.
            Cursor c = mContext.getContentResolver().query(Message.CONTENT_URI,
                    new String[] {"syncServerId"}, "accountKey=? AND syncServerId IS NOT NULL",
                    new String[] {Long.toString(account.id)}, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        known.add(c.getString(0));
                    }
                } finally {
                    c.close();
                }
            }
            for (Store.RemoteMessage rm : remote) {
                // A message is fetched only when neither this mailbox nor any other mailbox of the
                // account has its UID; its raw bytes are then parsed by saveRemoteMessage.
                if (local.remove(rm.uid) == null && !known.contains(rm.uid)) {
                    rm.raw = folder.fetchMessage(rm.number, -1);
                    saveRemoteMessage(account, mailbox, rm);
                }
            }
            // The rows left in local have fallen out of the window or off the server and are
            // deleted; messages moved to other mailboxes are not in local and stay.
            for (long id : local.values()) {
                deleteLocalMessage(id);
            }
        } finally {
            folder.close(false);
        }
    }

    /** Parses a fetched message into a message row with its body and attachment rows. */
    private Message saveRemoteMessage(Account account, Mailbox mailbox, Store.RemoteMessage rm)
            throws MessagingException {
        MimeMessage mime;
        try {
            // The whole raw message is parsed from memory; a read failure becomes an IOERROR
            // MessagingException.
            mime = new MimeMessage(new ByteArrayInputStream(rm.raw));
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
        Message message = new Message();
        message.serverId = rm.uid;
        message.accountKey = account.id;
        message.mailboxKey = mailbox.id;
        message.subject = mime.getSubject();
        Address[] from = mime.getFrom();
        message.from = Address.pack(from);
        // displayName is the first sender's name, or null when there is no From address.
        message.displayName = from.length > 0 ? from[0].getDisplayName() : null;
        message.to = Address.pack(mime.getRecipients(MimeMessage.RecipientType.TO));
        message.cc = Address.pack(mime.getRecipients(MimeMessage.RecipientType.CC));
        message.bccList = Address.pack(mime.getRecipients(MimeMessage.RecipientType.BCC));
        message.messageId = mime.getHeaders().getFirstHeader("Message-ID");
        message.headers = mime.getHeaders();
        message.threadId = ThreadUtils.getThreadIdOrLocal(mContext, mime);
        // The server's internal date is used when it is non-zero; otherwise the Date header,
        // through sentDate.
        message.timeStamp = rm.internalDate != 0 ? rm.internalDate : sentDate(mime);
        message.mFlagRead = rm.flags != null && rm.flags.contains("\\Seen");
        message.mFlagFavorite = rm.flags != null && rm.flags.contains("\\Flagged");
        // Every message saved here is marked loaded, since its whole raw content was parsed.
        message.mFlagLoaded = 1;
        message.messageSize = rm.raw.length;
        ArrayList<Part> viewables = new ArrayList<>();
        ArrayList<Part> attachments = new ArrayList<>();
        // collectParts splits the MIME tree into parts to show and attachment parts. The text
        // comes from the first list and the attachment rows from the second, all before the first
        // save.
        MimeUtility.collectParts(mime, viewables, attachments, true);
        setBodyText(message, viewables);
        addAttachments(message, mime, attachments);
        // Saved before the S/MIME step, because that step and saveSmimeFiles need message.id.
        message.save(mContext);
        if (SmimeUtility.isSmimeMessage(mime)) {
            // Kept whole, then decrypted and verified as the S/MIME handler loads it: the row
            // takes the text and the files it shows and the outcome (security)
            SmimeHandler handler = SmimeHandlerFactory.getHandler();
            handler.storeMessage(mContext, mime, message);
            MimeMessage shown = handler.loadSmimeMessage(mContext, message);
            viewables.clear();
            MimeUtility.collectParts(shown, viewables, new ArrayList<Part>(), true);
            setBodyText(message, viewables);
            saveSmimeFiles(message, shown);
            message.update(mContext, message.toContentValues());
            EmailContent.Body.updateBodyWithMessageId(mContext, message.id, bodyValues(message));
        }
        return message;
    }

    /** The message's attachments of these parts of root; one not inline sets the clip's bit. */
    private static void addAttachments(Message message, Part root, List<Part> parts)
            throws MessagingException {
        // The list is rebuilt on every call, so saveSmimeFiles can call this again to replace the
        // attachments taken from the envelope.
        message.attachments = new ArrayList<>();
        for (Part part : parts) {
            Attachment att = new Attachment();
            String type = part.getContentType();
            att.mimeType = part.getMimeType();
            // The name comes from the filename parameter, else from the name parameter, else it is
            // "attachment".
            String name = MimeUtility.getHeaderParameter(part.getHeaders(), "filename");
            if (name == null) {
                name = MimeUtility.getHeaderParameter(part.getHeaders(), "name");
            }
            att.fileName = name != null ? name : "attachment";
            // location is the IMAP part number that loadAttachmentSync and findPart later use to
            // fetch the content.
            att.location = partPath(root, part);
            String[] encoding = part.getHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
            att.encoding = encoding == null ? null : encoding[0].trim();
            String[] cid = part.getHeader("Content-ID");
            // Angle brackets and whitespace are stripped, so "<img1@x>" becomes "img1@x".
            att.contentId = cid == null ? null : cid[0].replaceAll("[<>\\s]", "");
            // The size after transfer decoding, or 0 if the body cannot be written or decoded.
            att.size = encodedSize(part, att.encoding);
            message.attachments.add(att);
            if (!att.isInline()) {
                // The list's clip, attachment sort and headers read this bit
                message.flags |= 0x20000000;
            }
        }
        // Set for inline attachments too, while the flags bit above is set only by attachments
        // that are not inline.
        message.flagAttachment = !message.attachments.isEmpty();
    }

    /**
     * The files of an S/MIME message are those of the content it shows (decrypted, verified), not
     * its signature or envelope: their attachments replace the message's, kept with their bytes,
     * as the server has them only inside the envelope; the message's clip follows them.
     */
    public void saveSmimeFiles(Message message, Part shown) throws MessagingException {
        // Parts that are themselves signed or encrypted are left out of the files.
        ArrayList<Part> parts = new ArrayList<>();
        MimeUtility.collectParts(shown, new ArrayList<Part>(), parts, true);
        ArrayList<Part> files = new ArrayList<>();
        for (Part part : parts) {
            if (!SmimeUtility.isSigned(part) && !SmimeUtility.isEncrypted(part)) {
                files.add(part);
            }
        }
        // The attachment rows stored from the envelope are deleted first, and the bit is cleared,
        // so only the new files can set it again.
        mContext.getContentResolver().delete(Attachment.CONTENT_URI, "messageKey=?",
                new String[] {Long.toString(message.id)});
        message.flags &= ~0x20000000;
        addAttachments(message, shown, files);
        try {
            // message.attachments and files are in the same order, because addAttachments appends
            // one attachment per part, so index i pairs each row with its part.
            for (int i = 0; i < files.size(); i++) {
                Attachment att = message.attachments.get(i);
                att.messageKey = message.id;
                att.accountKey = message.accountKey;
                att.save(mContext);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                files.get(i).getBody().writeTo(bytes);
                // saveAttachmentFile also sets contentUri; openMessageFile checks it to leave
                // these files as they are.
                saveAttachmentFile(message.accountKey, att, bytes.toByteArray());
            }
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    /** The time of the message's Date header (POP3 has no internal date), else now. */
    private static long sentDate(MimeMessage mime) {
        // The first replace drops a leading weekday and comma. The second adds ":00" after an
        // hours-and-minutes time in the fourth field, so headers without seconds fit the pattern
        // too.
        String date = mime.getHeaders().getFirstHeader("Date");
        try {
            if (date != null) {
                // The day of the week and the seconds are optional
                return new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US)
                        .parse(date.replaceFirst("^\\s*[A-Za-z]+,", "").trim()
                                .replaceFirst("^(\\S+\\s+\\S+\\s+\\S+\\s+\\d+:\\d+)\\s", "$1:00 "))
                        .getTime();
            }
        } catch (ParseException e) {
            // A header that cannot be parsed falls back to the current time instead of failing the
            // save.
            Elog.warn(Controller.class, "Date not read: " + date);
        }
        return System.currentTimeMillis();
    }

    /** The message's text, HTML and snippet from its viewable parts. */
    private static void setBodyText(Message message, List<Part> viewables)
            throws MessagingException {
        // All HTML parts are joined in order into html, and all other parts into text; parts that
        // give no text are skipped.
        StringBuilder text = null;
        StringBuilder html = null;
        for (Part part : viewables) {
            String s = MimeUtility.getTextFromPart(part);
            if (s == null) {
                continue;
            }
            if (part.hasMimeType("text/html")) {
                html = html == null ? new StringBuilder(s) : html.append(s);
            } else {
                text = text == null ? new StringBuilder(s) : text.append(s);
            }
        }
        message.text = text == null ? null : text.toString();
        message.html = html == null ? null : html.toString();
        // With neither text nor HTML, text becomes empty, so the snippet below always has a
        // source.
        if (message.text == null && message.html == null) {
            message.text = "";
        }
        // Plain text is preferred for the snippet. HTML tags turn into spaces, runs of whitespace
        // collapse to one, and the result is cut at 200 characters.
        String snippet = message.text != null ? message.text
                : message.html.replaceAll("<[^>]*>", " ");
        snippet = snippet.replaceAll("\\s+", " ").trim();
        message.snippet = snippet.length() > 200 ? snippet.substring(0, 200) : snippet;
    }

    /** The IMAP part number of a part ("1", "2.1"); "1" for the body of a single-part message. */
    private static String partPath(Part root, Part target) throws MessagingException {
        // Example: if the root's second child is itself a multipart whose first child is the
        // target, the result is "2.1". A single-part root gives "1" only when the target is the
        // root itself, and null otherwise.
        Body body = root.getBody();
        if (!(body instanceof Multipart)) {
            return root == target ? "1" : null;
        }
        Multipart multipart = (Multipart) body;
        for (int i = 0; i < multipart.getCount(); i++) {
            Part child = multipart.getBodyPart(i);
            if (child == target) {
                // Part numbers start at 1, so the child at index 0 is "1".
                return Integer.toString(i + 1);
            }
            if (child.getBody() instanceof Multipart) {
                String sub = partPath(child, target);
                if (sub != null) {
                    return (i + 1) + "." + sub;
                }
            }
        }
        // null means that the target is not in this subtree, and the caller goes on with the next
        // sibling.
        return null;
    }

    private static Part findPart(Part root, String path) throws MessagingException {
        // The inverse of partPath. It stops at the first part that is not a multipart, so the path
        // "1" on a single-part message gives the message itself.
        Part part = root;
        for (String index : path.split("\\.")) {
            Body body = part.getBody();
            if (!(body instanceof Multipart)) {
                return part;
            }
            // Path numbers start at 1, hence the minus one.
            part = ((Multipart) body).getBodyPart(Integer.parseInt(index) - 1);
        }
        return part;
    }

    private static long encodedSize(Part part, String encoding) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            part.getBody().writeTo(out);
            return MimeUtility.decodeBody(out.toByteArray(), encoding).length;
        } catch (IOException | MessagingException e) {
            return 0;
        }
    }

    private void deleteLocalMessage(long messageId) {
        // The files go first, while the attachment rows still give their ids; then the attachment
        // rows, the body row and the message row. For a message that is already gone, its
        // attachment and body rows are still deleted.
        Message message = Message.restoreMessageWithId(mContext, messageId);
        if (message != null) {
            for (Attachment att : Attachment.restoreAttachmentsWithMessageId(mContext,
                    messageId)) {
                AttachmentUtilities.deleteAttachmentFile(mContext, message.accountKey, att.id);
            }
        }
        ContentResolver resolver = mContext.getContentResolver();
        resolver.delete(Attachment.CONTENT_URI, "messageKey=?",
                new String[] {Long.toString(messageId)});
        resolver.delete(EmailContent.Body.CONTENT_URI, "messageKey=?",
                new String[] {Long.toString(messageId)});
        EmailContent.delete(mContext, Message.CONTENT_URI, messageId);
    }

    // ---- Changes to messages, pushed to the IMAP server (Exchange: sent by the next sync) ---

    /** A mail on an Exchange server: its mailbox's next sync sends its changes (EasSyncMail). */
    private boolean isExchangeMail(Message message) {
        // A message without a server id was never synced, so it never counts as Exchange mail
        // here.
        Account account = message == null || message.serverId == null ? null
                : Account.restoreAccountWithId(mContext, message.accountKey);
        return account != null && isEas(mContext, account);
    }

    /** Runs an IMAP operation on the server folder that holds the message. */
    private interface ImapOp {
        void run(ImapFolder folder, String uid) throws MessagingException;
    }

    private void upsync(final Message message, final ImapOp op) {
        // Messages that were never on a server have nothing to push.
        if (message == null || message.serverId == null) {
            return;
        }
        // The key has the form that syncImapMailbox checks: UID 345 in mailbox 12 gives "12:345".
        // It is added on the caller's thread before the task is queued, so a sync already running
        // skips this message at once.
        final String pending = message.mailboxKey + ":" + message.serverId;
        mUpsyncs.add(pending);
        execute(new Runnable() {
            @Override
            public void run() {
                // Syncs run on this thread too: none comes between this and the change itself
                mUpsyncs.remove(pending);
                // Account and mailbox are read again when the task runs. message.mailboxKey is the
                // value from before any local move, so for a move this is the source folder. A
                // mailbox without a server id, or an account that is not IMAP, ends the task here.
                Account account = Account.restoreAccountWithId(mContext, message.accountKey);
                Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, message.mailboxKey);
                if (account == null || mailbox == null || mailbox.serverId == null
                        || !Protocol.isImap(mContext, account.getProtocol(mContext))) {
                    return;
                }
                try {
                    ImapFolder folder = ((ImapStore) Store.getInstance(account, mContext))
                            .getFolder(mailbox.serverId);
                    folder.open(OpenMode.READ_WRITE);
                    try {
                        op.run(folder, message.serverId);
                    } finally {
                        folder.close(false);
                    }
                } catch (MessagingException e) {
                    // A failure is logged and reported with onError; the local change stays as it
                    // is.
                    Elog.warn(Controller.class, "upsync failed: " + e);
                    for (Result r : mResults) {
                        r.onError(e, account.id, 100);
                    }
                }
            }
        });
    }

    private void setFlagOnServer(Message message, final boolean value, final String flag) {
        // For Exchange mail, the change is only marked in the flags column for the mailbox's next
        // sync to send; the upsync below then does nothing, because the account is not IMAP.
        if (isExchangeMail(message)) {
            setMessageFlag(mContext, message.id, "\\Seen".equals(flag)
                    ? Message.FLAG_READ_CHANGED : Message.FLAG_FLAG_CHANGED);
        }
        upsync(message, new ImapOp() {
            @Override
            public void run(ImapFolder folder, String uid) throws MessagingException {
                folder.setFlags(Collections.singletonList(uid), value, flag);
            }
        });
    }

    public void setMessageRead(Context context, long messageId, boolean read) {
        // The provider is updated first, then the message is read back to get its server id and
        // mailbox for the server update.
        ContentValues values = new ContentValues();
        values.put("flagRead", read);
        EmailContent.update(mContext, Message.CONTENT_URI, messageId, values);
        setFlagOnServer(Message.restoreMessageWithId(mContext, messageId), read, "\\Seen");
    }

    public void setMessagesRead(Context context, Set<Long> messageIds, boolean read) {
        for (long id : messageIds) {
            // Each message gets its own provider update and its own queued server update.
            setMessageRead(context, id, read);
        }
    }

    /** Flags (stars) the message or clears it; status is the follow-up state it shows. */
    public void setMessageFlag(Context context, long messageId, boolean flagged,
            Flag.Status status) {
        ContentValues values = new ContentValues();
        values.put("flagFavorite", flagged);
        values.put("easFlagState", Flag.toFlagValue(status));
        EmailContent.update(mContext, Message.CONTENT_URI, messageId, values);
        setFlagOnServer(Message.restoreMessageWithId(mContext, messageId), flagged, "\\Flagged");
    }

    public void setMessageFlags(Context context, long messageId, boolean flagged,
            Flag.Status status) {
        setMessageFlag(context, messageId, flagged, status);
    }

    /** Sets bits of the message's flags column. */
    public void setMessageFlag(Context context, long messageId, int flag) {
        // Reads, then writes the flags column: bits are only added here, never cleared.
        Message message = Message.restoreMessageWithId(mContext, messageId);
        if (message != null) {
            ContentValues values = new ContentValues();
            values.put("flags", message.flags | flag);
            EmailContent.update(mContext, Message.CONTENT_URI, messageId, values);
        }
    }

    private void updatePending(long[] messageIds, boolean pending) {
        // Only FLAG_PENDING is set or cleared and the other bits are kept; messages that no longer
        // exist are skipped.
        for (long id : messageIds) {
            Message message = Message.restoreMessageWithId(mContext, id);
            if (message != null) {
                ContentValues values = new ContentValues();
                values.put("flags", pending ? message.flags | FLAG_PENDING
                        : message.flags & ~FLAG_PENDING);
                EmailContent.update(mContext, Message.CONTENT_URI, id, values);
            }
        }
    }

    /** Hides the messages from the lists while an undoable operation on them waits. */
    public void markMessagesPending(Context context, long[] messageIds) {
        updatePending(messageIds, true);
    }

    public void clearMessagesPending(Context context, long[] messageIds) {
        updatePending(messageIds, false);
    }

    /** Moves the messages to another mailbox of their account, on the server too. */
    public void moveMessages(Context context, long[] messageIds, long mailboxId) {
        // A target that no longer exists ends the call before any message is touched.
        final Mailbox target = Mailbox.restoreMailboxWithId(mContext, mailboxId);
        if (target == null) {
            return;
        }
        for (long id : messageIds) {
            final Message message = Message.restoreMessageWithId(mContext, id);
            // Missing messages, and messages already in the target, are skipped.
            if (message == null || message.mailboxKey == mailboxId) {
                continue;
            }
            final long rowId = id;
            // On the server the move is a copy, then \Deleted and expunge in the source folder.
            // The UID that the copy maps to becomes the row's server id; it is null when the
            // target is local only or the server gave no UID for it.
            upsync(message, new ImapOp() {
                @Override
                public void run(ImapFolder folder, String uid) throws MessagingException {
                    List<String> uids = Collections.singletonList(uid);
                    String newUid = target.serverId == null ? null
                            : folder.copyMessages(uids, target.serverId).get(uid);
                    folder.setFlags(uids, true, "\\Deleted");
                    folder.expunge();
                    ContentValues v = new ContentValues();
                    v.put("syncServerId", newUid);
                    EmailContent.update(mContext, Message.CONTENT_URI, rowId, v);
                }
            });
            // Only once its upsync is queued, so that no sync under way fetches it again
            final String moved = mailboxId + ":" + message.serverId;
            // Without this key, a sync of the target that ran before the move would find the row's
            // old UID missing from the target folder and delete it.
            mUpsyncs.add(moved);
            ContentValues values = new ContentValues();
            // The local mailboxKey changes at once, so the lists show the move before the server
            // has done it.
            values.put("mailboxKey", mailboxId);
            EmailContent.update(mContext, Message.CONTENT_URI, id, values);
            // Queued after the move's upsync, so the key is removed only after syncServerId holds
            // the new UID; for Exchange, the move goes through the service's operation runner from
            // here.
            execute(new Runnable() {
                @Override
                public void run() {
                    // Its move has run before this on the same thread
                    mUpsyncs.remove(moved);
                    Account account = Account.restoreAccountWithId(mContext, message.accountKey);
                    if (account != null && isEas(mContext, account) && message.serverId != null) {
                        // Run as the Exchange service runs its operations (the ping waits)
                        ServiceManager.getInstance(mContext).runOperation(
                                new EasMoveItems(mContext, account, message, target),
                                "moveMessages");
                    }
                }
            });
        }
    }

    public void deleteMessage(Context context, long messageId) {
        deleteMessages(context, new long[] {messageId});
    }

    /** Moves the messages to the trash, or deletes them for good when they are in it. */
    public void deleteMessages(Context context, long[] messageIds) {
        for (long id : messageIds) {
            // For each message: if it is already in the trash, or the account has no trash, it is
            // deleted for good; otherwise it is moved to the trash.
            Message message = Message.restoreMessageWithId(mContext, id);
            if (message == null) {
                continue;
            }
            long trashId = Mailbox.findMailboxOfType(mContext, message.accountKey, TYPE_TRASH);
            if (trashId == -1 || trashId == message.mailboxKey) {
                // Each server task checks the protocol itself when it runs, so at most one of the
                // POP3 delete and the IMAP upsync has an effect.
                deleteFromPop3Server(message);
                upsync(message, new ImapOp() {
                    @Override
                    public void run(ImapFolder folder, String uid) throws MessagingException {
                        folder.setFlags(Collections.singletonList(uid), true, "\\Deleted");
                        folder.expunge();
                    }
                });
                if (isExchangeMail(message)) {
                    // Hidden until its mailbox's next sync deletes it on the server and here
                    ContentValues values = new ContentValues();
                    values.put("flagLoaded", Message.FLAG_LOADED_DELETED);
                    EmailContent.update(mContext, Message.CONTENT_URI, id, values);
                } else {
                    // For IMAP and POP3 the local rows go at once; the queued server tasks already
                    // hold the message object they need.
                    deleteLocalMessage(id);
                }
            } else {
                moveMessages(context, new long[] {id}, trashId);
            }
        }
    }

    /** A POP3 message deleted for good is deleted on the server, so no sync brings it back. */
    private void deleteFromPop3Server(final Message message) {
        // Runs on the worker: the server's list is scanned for the UID, and each matching message
        // number is deleted. A failure is only logged, and because the local row is already gone,
        // a later POP3 sync would fetch that message again.
        if (message.serverId == null) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                Account account = Account.restoreAccountWithId(mContext, message.accountKey);
                if (account == null
                        || !Protocol.isPop3(mContext, account.getProtocol(mContext))) {
                    return;
                }
                try {
                    Pop3Store.Pop3Folder folder = ((Pop3Store) Store.getInstance(account,
                            mContext)).getFolder("INBOX");
                    folder.open(OpenMode.READ_WRITE);
                    try {
                        for (Store.RemoteMessage rm : folder.getMessages()) {
                            if (message.serverId.equals(rm.uid)) {
                                folder.deleteMessage(rm.number);
                            }
                        }
                    } finally {
                        folder.close(true);
                    }
                } catch (MessagingException e) {
                    Elog.warn(Controller.class, "POP3 delete failed: " + e);
                }
            }
        });
    }

    public void removeMessages(Context context, long[] messageIds) {
        deleteMessages(context, messageIds);
    }

    // ---- Drafts, outbox and sending --------------------------------------------------------

    /** The id of the account's mailbox of the type, made (local only) when there is none. */
    public long findOrCreateMailboxOfType(Context context, long accountId, int type) {
        // Local mailboxes get a fixed English name from their type, and any other type is named
        // "Mail". They have no server id, so a folder sync never deletes them.
        long id = Mailbox.findMailboxOfType(mContext, accountId, type);
        if (id == -1) {
            String name = type == TYPE_OUTBOX ? "Outbox" : type == TYPE_DRAFTS ? "Drafts"
                    : type == TYPE_SENT ? "Sent" : type == TYPE_TRASH ? "Trash" : "Mail";
            id = addMailbox(accountId, name, null, type, null).id;
        }
        return id;
    }

    /** Saves the message (new or changed) into the account's mailbox of the type. */
    public void saveToMailbox(Context context, Message message, int type) {
        // isSaved chooses between an insert and an update; an update also rewrites the body row's
        // text and HTML from the message. mFlagLoaded is 1 after either.
        message.mailboxKey = findOrCreateMailboxOfType(context, message.accountKey, type);
        message.mFlagLoaded = 1;
        if (message.isSaved()) {
            message.update(mContext, message.toContentValues());
            EmailContent.Body.updateBodyWithMessageId(mContext, message.id,
                    bodyValues(message));
        } else {
            message.save(mContext);
        }
    }

    private static ContentValues bodyValues(Message message) {
        ContentValues values = new ContentValues();
        values.put("textContent", message.text);
        values.put("htmlContent", message.html);
        return values;
    }

    public void saveMessage(Context context, Message message, int type) {
        saveToMailbox(context, message, type);
    }

    /** Moves the (saved) message to the outbox and sends the account's outbox. */
    public void sendMessage(Context context, Message message) {
        // An unsaved message is inserted into the outbox. A saved one, such as a draft, only has
        // its mailboxKey changed, so its stored body and attachments stay as they are.
        if (!message.isSaved()) {
            saveToMailbox(context, message, TYPE_OUTBOX);
        } else {
            ContentValues values = new ContentValues();
            values.put("mailboxKey", findOrCreateMailboxOfType(context, message.accountKey,
                    TYPE_OUTBOX));
            EmailContent.update(mContext, Message.CONTENT_URI, message.id, values);
        }
        sendPendingMessages(context, message.accountKey);
    }

    /**
     * As sendMessage, for a forward whose attachments were still being loaded: the download
     * service loads those asked for to send (flag 4) and sends the outbox once they are in.
     */
    public void sendMessageAfterLoading(Context context, Message message) {
        for (Attachment att : Attachment.restoreAttachmentsWithMessageId(mContext, message.id)) {
            // Only attachments with bit 4 set go to the download service. The send queued right
            // after skips this message while Utility.hasPendingDownloads reports downloads for it.
            if ((att.flags & 4) != 0) {
                AttachmentDownloadService.startDownloadService(mContext, att);
            }
        }
        sendMessage(context, message);
    }

    public boolean isMessageSending(Long messageId) {
        return mSendingMessages.contains(messageId);
    }

    /** A message in the outbox may be edited unless it is being sent now. */
    public boolean canEditOutboxMessage(Context context, long messageId, long accountId) {
        return !isMessageSending(messageId);
    }

    /** No network: the outbox waits; nothing counts as being sent. */
    public void deferPendingMessages(Context context, long accountId) {
        // Clears the whole set for every account, whatever accountId is given.
        mSendingMessages.clear();
    }

    /** Sends everything in the account's outbox, then files it in Sent. */
    public void sendPendingMessages(Context context, final long accountId) {
        execute(new Runnable() {
            @Override
            public void run() {
                sendPendingMessagesSync(accountId);
            }
        });
    }

    private void sendPendingMessagesSync(long accountId) {
        // Runs on the worker. Without the account or an outbox row there is nothing to send, and
        // no callback is made.
        Account account = Account.restoreAccountWithId(mContext, accountId);
        long outboxId = Mailbox.findMailboxOfType(mContext, accountId, TYPE_OUTBOX);
        if (account == null || outboxId == -1) {
            return;
        }
        if (isEas(mContext, account)) {
            try {
                // Exchange sends its own outbox; a failed call to the service is only logged.
                EmailServiceUtils.getExchangeService(mContext).sendMail(accountId);
            } catch (RemoteException e) {
                Elog.warn(Controller.class, "sendMail: " + e);
            }
            return;
        }
        // Rows with scheduleStatus 1 are left out of this send.
        Cursor c = mContext.getContentResolver().query(Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=? AND scheduleStatus!=1",
                new String[] {Long.toString(outboxId)}, null);
        // The ids are collected and the cursor closed before any network work.
        List<Long> ids = new ArrayList<>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        Sender sender = null;
        try {
            // The policy check and the sender's creation happen once for the whole batch. If
            // either throws, every collected message gets a failure notice, and the callbacks get
            // one onSendResult with id -1.
            checkProtocolAllowed(account);
            sender = Sender.getInstance(mContext, account);
            for (long id : ids) {
                // A message still waiting for attachment downloads is skipped without any callback
                // and stays in the outbox for a later send.
                if (Utility.hasPendingDownloads(mContext, id)) {
                    continue;
                }
                // The id is in mSendingMessages only while its own send and filing run; the
                // finally block removes it on every path, so editing is blocked just for that
                // span.
                mSendingMessages.add(id);
                MessagingException error = null;
                try {
                    sender.sendMessage(id);
                    // Filed only after sendMessage returned, so a message that failed stays in the
                    // outbox.
                    fileSentMessage(account, id);
                    NotificationController.cancelMessageNotification(mContext, id);
                } catch (RuntimeException e) {
                    // One message that cannot be written does not stop the rest of the outbox
                    error = new MessagingException(e.toString(), e);
                    notifySendFailure(accountId, id, error);
                } catch (MessagingException e) {
                    Elog.warn(Controller.class, "send failed: " + e);
                    error = e;
                    notifySendFailure(accountId, id, e);
                } finally {
                    mSendingMessages.remove(id);
                }
                // Every message that was tried gets its own onSendResult, with a null error on
                // success.
                for (Result r : mResults) {
                    r.onSendResult(error, accountId, outboxId, id, 100);
                }
            }
        } catch (MessagingException e) {
            for (long id : ids) {
                notifySendFailure(accountId, id, e);
            }
            for (Result r : mResults) {
                r.onSendResult(e, accountId, outboxId, -1, 100);
            }
        } finally {
            if (sender != null) {
                // The sender is closed once, after the batch, on success and failure alike.
                sender.close();
            }
        }
    }

    /** Sync and send stop here for an account whose protocol the device policy restricts. */
    private void checkProtocolAllowed(Account account) throws MessagingException {
        if (SecurityPolicy.getInstance(mContext).isAccountProtocolRestricted(mContext, account)) {
            throw new MessagingException(MessagingException.BLOCKED_BY_POLICY);
        }
    }

    /** Tells the user in a notification that the message could not be sent. */
    private void notifySendFailure(long accountId, long messageId, MessagingException e) {
        Message message = Message.restoreMessageWithId(mContext, messageId);
        NotificationController.getInstance(mContext).showSendFailureNotification(mContext,
                accountId, message == null ? null : message.subject, messageId, e);
    }

    /** Moves a sent message to Sent: appended to the server's Sent folder for IMAP. */
    private void fileSentMessage(Account account, long messageId) {
        // Without a Sent mailbox, a sent message is deleted locally rather than left in the
        // outbox.
        long sentId = Mailbox.findMailboxOfType(mContext, account.id, TYPE_SENT);
        Mailbox sent = sentId == -1 ? null : Mailbox.restoreMailboxWithId(mContext, sentId);
        if (sent == null) {
            deleteLocalMessage(messageId);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("mailboxKey", sentId);
        values.put("flagRead", true);
        // For IMAP with a Sent folder on the server, the message is written out by SmimeOutput and
        // appended with \Seen, and the UID returned is stored. A failed append is only logged; the
        // row still moves to Sent locally, without a server id.
        if (sent.serverId != null && Protocol.isImap(mContext, account.getProtocol(mContext))) {
            try {
                Message message = Message.restoreMessageWithId(mContext, messageId);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                SmimeOutput.writeMessage(mContext, message, out);
                ImapFolder folder = ((ImapStore) Store.getInstance(account, mContext))
                        .getFolder(sent.serverId);
                folder.open(OpenMode.READ_WRITE);
                try {
                    values.put("syncServerId", folder.appendMessage(out.toByteArray(), "\\Seen"));
                } finally {
                    folder.close(false);
                }
            } catch (IOException | MessagingException e) {
                Elog.warn(Controller.class, "Saving to Sent failed: " + e);
            }
        }
        EmailContent.update(mContext, Message.CONTENT_URI, messageId, values);
    }

    // ---- Attachments -----------------------------------------------------------------------

    /** Downloads the attachment of a message in the background. */
    public void loadAttachment(Context context, final long attachmentId, final long messageId,
            final long accountId) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Every callback gets the outcome with progress 100 and a null error on success.
                MessagingException error = loadAttachmentSync(attachmentId);
                for (Result r : mResults) {
                    r.loadAttachmentCallback(error, accountId, messageId, attachmentId, 100);
                }
            }
        });
    }

    /** Fetches the attachment's part from the server into its file; null on success. */
    private MessagingException loadAttachmentSync(long attachmentId) {
        // Returns the error instead of throwing, so loadAttachment and ControllerService can each
        // report it in their own way.
        Attachment att = Attachment.restoreAttachmentWithId(mContext, attachmentId);
        if (att == null) {
            return new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND_ON_CLIENT);
        }
        Message message = Message.restoreMessageWithId(mContext, att.messageKey);
        if (message != null && message.serverId == null) {
            // A forward's attachment: its part is the one of the forwarded message on the server
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(mContext,
                    message.id);
            // The body's sourceKey names the message that the forward was made from. Its server id
            // and mailbox are used, while att.location still comes from the forward's own
            // attachment row.
            message = body == null ? null : Message.restoreMessageWithId(mContext, body.sourceKey);
        }
        Account account = message == null ? null
                : Account.restoreAccountWithId(mContext, message.accountKey);
        Mailbox mailbox = message == null ? null
                : Mailbox.restoreMailboxWithId(mContext, message.mailboxKey);
        // With no account, mailbox, server id or part number, the result is ATTACHMENT_NOT_FOUND.
        if (account == null || mailbox == null || message.serverId == null
                || att.location == null) {
            return new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND);
        }
        try {
            Store store = Store.getInstance(account, mContext);
            byte[] raw;
            if (store instanceof ImapStore) {
                ImapFolder folder = ((ImapStore) store).getFolder(mailbox.serverId);
                folder.open(OpenMode.READ_ONLY);
                try {
                    // IMAP fetches just the part by its number; POP3 has no part fetch, so
                    // fetchPop3Part downloads the whole message and picks the part from it.
                    raw = folder.fetchPart(message.serverId, att.location);
                } finally {
                    folder.close(false);
                }
            } else {
                raw = fetchPop3Part((Pop3Store) store, mailbox, message.serverId, att.location);
            }
            // An IOException while writing becomes FAILED_TO_LOAD_ATTACHMENT, and a
            // MessagingException is returned as it is.
            saveAttachmentFile(account.id, att, raw);
            return null;
        } catch (IOException e) {
            return new MessagingException(MessagingException.FAILED_TO_LOAD_ATTACHMENT,
                    e.toString(), e);
        } catch (MessagingException e) {
            return e;
        }
    }

    /** Writes the attachment's (encoded) part into its file and points its row at it. */
    private void saveAttachmentFile(long accountId, Attachment att, byte[] raw)
            throws IOException {
        // The account's attachment directory is created if needed, then the transfer-decoded bytes
        // replace any earlier file. contentUri is set only after the write succeeded, so a failed
        // write leaves the row without a contentUri.
        File file = AttachmentUtilities.getAttachmentFilename(mContext, accountId, att.id);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(MimeUtility.decodeBody(raw, att.encoding));
        }
        att.contentUri = AttachmentUtilities.getAttachmentUri(accountId, att.id).toString();
        ContentValues values = new ContentValues();
        values.put("contentUri", att.contentUri);
        EmailContent.update(mContext, Attachment.CONTENT_URI, att.id, values);
    }

    private static byte[] fetchPop3Part(Pop3Store store, Mailbox mailbox, String uid,
            String path) throws MessagingException, IOException {
        // Scans the server's list for the UID. With no match, ATTACHMENT_NOT_FOUND is thrown with
        // the UID as its text, after the folder is closed in the finally block.
        Pop3Store.Pop3Folder folder = store.getFolder(mailbox.serverId);
        folder.open(OpenMode.READ_ONLY);
        try {
            for (Store.RemoteMessage rm : folder.getMessages()) {
                if (uid.equals(rm.uid)) {
                    Part part = findPart(new MimeMessage(new ByteArrayInputStream(
                            folder.fetchMessage(rm.number, -1))), path);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    part.getBody().writeTo(out);
                    return out.toByteArray();
                }
            }
        } finally {
            folder.close(false);
        }
        throw new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND, uid);
    }

    /** Passes an Exchange download's status on to the result callbacks. */
    public void loadAttachmentStatus(long messageId, long attachmentId, int status,
            int progress) {
        Attachment att = Attachment.restoreAttachmentWithId(mContext, attachmentId);
        long accountId = att == null ? -1 : att.accountKey;
        // Statuses 0 and 1 give a null error; any other status becomes FAILED_TO_LOAD_ATTACHMENT.
        // A missing attachment row is reported with account id -1.
        MessagingException error = status == 0 || status == 1 ? null
                : new MessagingException(MessagingException.FAILED_TO_LOAD_ATTACHMENT);
        for (Result r : mResults) {
            r.loadAttachmentCallback(error, accountId, messageId, attachmentId, progress);
        }
    }

    /** Drops an attachment of a message being written. */
    public void deleteAttachment(Context context, long attachmentId) {
        // The file and the row are deleted at once on the caller's thread; an id without a row
        // does nothing.
        Attachment att = Attachment.restoreAttachmentWithId(mContext, attachmentId);
        if (att != null) {
            AttachmentUtilities.deleteAttachmentFile(mContext, att.accountKey, attachmentId);
            EmailContent.delete(mContext, Attachment.CONTENT_URI, attachmentId);
        }
    }

    /** The message with its body text and attachments read from the provider. */
    public Message loadFullMessage(Context context, Message message) {
        // The body fields are copied only when a body row exists. The attachments are always read
        // again, replacing the message's list.
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(mContext,
                message.id);
        if (body != null) {
            message.text = body.textContent;
            message.html = body.htmlContent;
            message.textReply = body.textReply;
            message.htmlReply = body.htmlReply;
            message.introText = body.introText;
            message.sourceKey = body.sourceKey;
        }
        message.attachments = new ArrayList<>();
        Collections.addAll(message.attachments,
                Attachment.restoreAttachmentsWithMessageId(mContext, message.id));
        return message;
    }

    /**
     * A message read from an .eml file, saved with its body and attachments (their content in
     * their files) in a mailbox of no account, until releaseMessage deletes it.
     */
    public Message openMessageFile(Context context, Uri uri) {
        // The whole stream is read into memory, and the message is stored as already read.
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            Store.RemoteMessage rm = new Store.RemoteMessage();
            rm.raw = IOUtils.toByteArray(in);
            rm.flags = Collections.singleton("\\Seen");
            // Kept under account 0, which no account is, so that no folder list shows it
            Account none = new Account();
            none.id = 0;
            // Account id 0 owns the mailbox; the TYPE_MAIL mailbox is created on first use and
            // reused afterwards.
            Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext,
                    findOrCreateMailboxOfType(mContext, none.id, TYPE_MAIL));
            // saveRemoteMessage gives the attachment rows only a part number. The loop below
            // writes each part's content into its file from the same raw bytes, since there is no
            // server to fetch from.
            Message message = saveRemoteMessage(none, mailbox, rm);
            MimeMessage mime = new MimeMessage(new ByteArrayInputStream(rm.raw));
            for (Attachment att : message.attachments) {
                if (att.contentUri != null) {
                    continue; // a file of an S/MIME message, kept as it was saved
                }
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                findPart(mime, att.location).getBody().writeTo(part);
                saveAttachmentFile(none.id, att, part.toByteArray());
            }
            return message;
        } catch (IOException | MessagingException | RuntimeException e) {
            Elog.warn(Controller.class, "openMessageFile: " + e);
            return null;
        }
    }

    /** Deletes a message that openMessageFile gave (-1: none), with its body and attachments. */
    public void releaseMessage(final long messageId) {
        if (messageId == -1) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                // Queued, so it runs after every task already waiting, including ones on this
                // message.
                deleteLocalMessage(messageId);
            }
        });
    }

    // ---- Folders, search, accounts ---------------------------------------------------------

    /** Creates a folder on the server (IMAP) or through the Exchange service. */
    public void createFolder(Context context, final long accountId, final String name,
            final String parentServerId) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker; a deleted account ends the task without any callback.
                Account account = Account.restoreAccountWithId(mContext, accountId);
                if (account == null) {
                    return;
                }
                try {
                    if (isEas(mContext, account)) {
                        EmailServiceUtils.getExchangeService(mContext).createMailFolder(accountId,
                                parentServerId, name);
                        return;
                    }
                    Store store = Store.getInstance(account, mContext);
                    if (!(store instanceof ImapStore)) {
                        // Stores other than IMAP cannot create folders; this is reported through
                        // onFolderError like a failure on the server.
                        throw new MessagingException("Folders need IMAP");
                    }
                    String serverId = name;
                    if (parentServerId != null) {
                        // The delimiter comes from the first listed folder that has one, and is
                        // "/" if none does. Example: the parent "Work" and the name "Plans" with
                        // "." give "Work.Plans".
                        String delimiter = "/";
                        for (ImapStore.FolderInfo info : ((ImapStore) store).listFolders()) {
                            if (info.delimiter != null) {
                                delimiter = info.delimiter;
                                break;
                            }
                        }
                        serverId = parentServerId + delimiter + name;
                    }
                    ((ImapStore) store).getFolder(serverId).create();
                    // The local row is added only after the server has created the folder.
                    addMailbox(accountId, name, serverId, TYPE_MAIL, parentServerId);
                } catch (MessagingException | RemoteException e) {
                    // A RemoteException from the Exchange service is wrapped with its text, so the
                    // callbacks always get a MessagingException.
                    MessagingException error = e instanceof MessagingException
                            ? (MessagingException) e : new MessagingException(e.toString());
                    for (Result r : mResults) {
                        r.onFolderError(error, accountId, -1, 100);
                    }
                }
            }
        });
    }

    /**
     * Searches the server for messages of the mailbox that hold the query, and puts those
     * found into the account's search mailbox.
     */
    public void searchMessages(final long accountId, final SearchParams params) {
        execute(new Runnable() {
            @Override
            public void run() {
                Account account = Account.restoreAccountWithId(mContext, accountId);
                if (account == null) {
                    return;
                }
                try {
                    if (isEas(mContext, account)) {
                        // For Exchange the search mailbox is created here, and its id is passed to
                        // the service, which fills it.
                        long searchId = findOrCreateMailboxOfType(mContext, accountId,
                                TYPE_SEARCH);
                        EmailServiceUtils.getExchangeService(mContext).searchMessages(accountId,
                                params, searchId);
                        return;
                    }
                    searchImap(account, params);
                } catch (MessagingException | RemoteException e) {
                    MessagingException error = e instanceof MessagingException
                            ? (MessagingException) e : new MessagingException(e.toString());
                    for (Result r : mResults) {
                        r.onSearchError(error, accountId, params.mailboxId, 100);
                    }
                }
            }
        });
    }

    private void searchImap(Account account, SearchParams params) throws MessagingException {
        // Only a mailbox with a server folder on an IMAP store can be searched on the server;
        // anything else throws, and searchMessages reports it with onSearchError.
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, params.mailboxId);
        Store store = Store.getInstance(account, mContext);
        if (mailbox == null || mailbox.serverId == null || !(store instanceof ImapStore)) {
            throw new MessagingException("Server search needs an IMAP mailbox");
        }
        long searchId = findOrCreateMailboxOfType(mContext, account.id, TYPE_SEARCH);
        Mailbox search = Mailbox.restoreMailboxWithId(mContext, searchId);
        // Offset 0 starts a new search and clears earlier results from the search mailbox; later
        // pages add to them.
        if (params.offset == 0) {
            mContext.getContentResolver().delete(Message.CONTENT_URI, "mailboxKey=?",
                    new String[] {Long.toString(searchId)});
        }
        ImapFolder folder = ((ImapStore) store).getFolder(mailbox.serverId);
        folder.open(OpenMode.READ_ONLY);
        int found;
        try {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled. Example: say "hi" becomes "say \"hi\"" in the command.
            List<String> uids = folder.searchUids("CHARSET UTF-8 TEXT "
                    + "\"" + params.query.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            // Reversed so that the pages start from the highest UIDs. Example: 120 UIDs, offset
            // 100 and limit 50 give end 120 and a page of entries 100 to 119; found is 20 until
            // the check below turns it into -1, since no more remain.
            Collections.reverse(uids);
            int end = Math.min(uids.size(), params.offset + params.limit);
            List<String> page = params.offset < end ? uids.subList(params.offset, end)
                    : new ArrayList<String>();
            found = page.size();
            // The mailbox's own messages are listed by the local search: only the others are kept
            List<String> wanted = new ArrayList<>(page);
            // found still counts the UIDs that are already stored in the searched mailbox,
            // although they are not fetched.
            wanted.removeAll(localMessages(mailbox.id).keySet());
            if (!wanted.isEmpty()) {
                for (Store.RemoteMessage rm : folder.fetch(String.join(",", wanted), true)) {
                    saveRemoteMessage(account, search, rm);
                }
            }
            if (end >= uids.size()) {
                found = -1;
            }
        } finally {
            folder.close(false);
        }
        for (Result r : mResults) {
            // Every callback gets the page's count, or -1 after the last page.
            r.onProgress(account.id, params.mailboxId, found);
        }
    }

    /** Searches the account's messages in the provider for the query; the list shows them. */
    public void searchMessages(Context context, String query, long accountId) {
        // The inbox is the mailbox searched; if the account has none, -1 is passed on as the
        // mailbox id.
        SearchParams params = new SearchParams(
                Mailbox.findMailboxOfType(mContext, accountId, TYPE_INBOX), query);
        searchMessages(accountId, params);
    }

    /** Stores the time and sets the alarm; SchedulingService reports back through the listeners. */
    public void scheduleMessages(Context context, long[] messageIds, long scheduleTime) {
        // Works on the application context, whatever context the caller passed.
        SchedulingService.scheduleMessages(mContext, messageIds, scheduleTime);
    }

    public void unscheduleMessages(Context context, long[] messageIds) {
        SchedulingService.cancelScheduledMessages(mContext, messageIds);
    }

    public void notifySchedulingStatus(long[] messageIds,
            SchedulingProcessor.StatusType statusType, SchedulingProcessor.Progress progress,
            SchedulingProcessor.Error error) {
        for (Result r : mResults) {
            r.onSchedulingStatus(messageIds, statusType, progress, error);
        }
    }

    public Bundle getOofSettings(Context context, long accountId, Object unused) {
        try {
            // A failed call to the Exchange service returns null.
            return EmailServiceUtils.getExchangeService(mContext).retrieveOofSettings(accountId);
        } catch (RemoteException e) {
            return null;
        }
    }

    public Bundle setOofSettings(Context context, long accountId, OofSettings settings,
            Object unused) {
        try {
            return EmailServiceUtils.getExchangeService(mContext).saveOofSettings(accountId,
                    settings);
        } catch (RemoteException e) {
            return null;
        }
    }

    public static void setDebugFlags(Context context, int flags) {
        try {
            // A static method, so it uses the context it is given rather than the singleton's.
            EmailServiceUtils.getExchangeService(context).setLogging(flags);
        } catch (RemoteException e) {
            Elog.warn(Controller.class, "setLogging: " + e);
        }
    }

    /** Deletes the account with its mailboxes, messages and files, in the background. */
    public void deleteAccount(Context context, final long accountId) {
        execute(new Runnable() {
            @Override
            public void run() {
                deleteAccountSync(mContext, accountId);
            }
        });
    }

    public void deleteAccountSync(Context context, long accountId) {
        // The order is: messages with their files, then the mailboxes, both host auth rows, the
        // account row, and finally the pinned shortcut and the notifications. A missing account
        // does nothing.
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return;
        }
        deleteSyncedDataSync(context, accountId);
        ContentResolver resolver = mContext.getContentResolver();
        resolver.delete(Mailbox.CONTENT_URI, "accountKey=?",
                new String[] {Long.toString(accountId)});
        EmailContent.delete(mContext, com.velnenor.emailcommon.provider.HostAuth.CONTENT_URI,
                account.hostAuthKeyRecv);
        EmailContent.delete(mContext, com.velnenor.emailcommon.provider.HostAuth.CONTENT_URI,
                account.hostAuthKeySend);
        EmailContent.delete(mContext, Account.CONTENT_URI, accountId);
        ShortcutController.getInstance().disablePinnedShortcut(mContext, account.getUuid());
        NotificationController.getInstance(mContext).cancelAccountNotifications(accountId);
    }

    /** Deletes the messages, bodies and attachment files that sync brought for the account. */
    public void deleteSyncedDataSync(Context context, long accountId) {
        // Every message row of the account is covered, local drafts and outbox messages included;
        // each goes through deleteLocalMessage, so its files go too.
        Cursor c = mContext.getContentResolver().query(Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "accountKey=?",
                new String[] {Long.toString(accountId)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    deleteLocalMessage(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
    }

    /** Asks the Exchange service to sync the account, which fetches the recovery password. */
    public void requestRecoveryPassword(Context context, long accountId) {
        try {
            // A failed call to the service is only logged; no callback hears of it.
            EmailServiceUtils.getExchangeService(mContext).sync(accountId, new Bundle());
        } catch (RemoteException e) {
            Elog.warn(Controller.class, "requestRecoveryPassword: " + e);
        }
    }

    /**
     * The engine as a bound service for IMAP and POP3 accounts, as the attachment download
     * service reaches it: it loads attachments and reports their status to the callback.
     */
    public static class ControllerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            // The binder is built on each bind and passes calls to the process-wide Controller;
            // calls that queue work return before that work is done.
            final Controller controller = getInstance(this);
            return new IEmailService.Stub() {
                @Override
                public void loadAttachment(final IEmailServiceCallback cb, long accountId,
                        final long attachmentId, boolean background) {
                    controller.execute(new Runnable() {
                        @Override
                        public void run() {
                            Attachment att = Attachment.restoreAttachmentWithId(
                                    controller.mContext, attachmentId);
                            // The message id is read before the load, and is -1 if the attachment
                            // row is gone.
                            long messageId = att == null ? -1 : att.messageKey;
                            MessagingException error = controller.loadAttachmentSync(
                                    attachmentId);
                            try {
                                // Success is reported as status 0; a failure is reported as its
                                // exception type plus 16.
                                cb.loadAttachmentStatus(messageId, attachmentId,
                                        error == null ? 0 : error.getExceptionType() + 16, 100);
                            } catch (RemoteException e) {
                                Elog.warn(Controller.class, "callback: " + e);
                            }
                        }
                    });
                }

                @Override
                public Bundle validate(HostAuthCompat hostAuthCompat) {
                    return null;
                }

                @Override
                public Bundle autoDiscover(String userName, String password) {
                    return null;
                }

                @Override
                public void updateFolderList(long accountId) {
                    // A folder-list update and a sync both run checkMail, which also queues a send
                    // of the outbox; sync returns 0 before any of that work is done.
                    controller.checkMail(controller.mContext, accountId, false);
                }

                @Override
                public void fetchMessageBody(long messageId, boolean isMetadataBodyFetch) {
                }

                @Override
                public int sync(long accountId, Bundle syncExtras) {
                    controller.checkMail(controller.mContext, accountId, false);
                    return 0;
                }

                @Override
                public int sync2(long accountId, Bundle syncExtras,
                        IInterruptionController interruption) {
                    return sync(accountId, syncExtras);
                }

                @Override
                public void pushModify(long accountId) {
                }

                @Override
                public void sendMail(long accountId) {
                    controller.sendPendingMessages(controller.mContext, accountId);
                }

                @Override
                public void sendMeetingResponse(long messageId, int response) {
                }

                @Override
                public void sendMeetingResponseWithComments(long messageId, int response,
                        String comments) {
                }

                @Override
                public int searchMessages(long accountId, SearchParams params, long destId) {
                    // The work is queued and 0 is returned at once; destId is not passed on, as
                    // searchImap uses the account's own search mailbox.
                    controller.searchMessages(accountId, params);
                    return 0;
                }

                @Override
                public int createMailFolder(long accountId, String parentServerId,
                        String name) {
                    controller.createFolder(controller.mContext, accountId, name,
                            parentServerId);
                    return 0;
                }

                @Override
                public void setLogging(int flags) {
                }

                @Override
                public int getApiVersion() {
                    return 2;
                }

                @Override
                public boolean isNetworkMonitoredAndLimited() {
                    return false;
                }

                @Override
                public Bundle saveOofSettings(long accountId, OofSettings oofSettings) {
                    return null;
                }

                @Override
                public Bundle retrieveOofSettings(long accountId) {
                    return null;
                }

                @Override
                public void deleteExternalAccountPIMData(String emailAddress, long accountId) {
                }
            };
        }
    }
}
