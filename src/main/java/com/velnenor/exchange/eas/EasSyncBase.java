/*
 * Syncs one mailbox with the server by sending Sync requests in rounds. performOperation resets
 * the sync key when the collection type reports that a full sync is needed. It then repeats the
 * base operation while handleResponse reports more changes, up to 50 rounds. getRequestEntity
 * writes the sync key and the server id, and once past the initial key it adds the collection
 * type's options and local changes. The same collection type object serves every round: it writes
 * requests, creates the parser, clears local marks in onSyncComplete and post-processes in
 * processItem. EasSyncMail and EmailSyncParser do this for mail, turning local read, flag and
 * delete marks into commands and server adds, changes, deletes and fetches into batched provider
 * operations.
 */
package com.velnenor.exchange.eas;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.PackedString;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.emailcommon.provider.ThreadUtils;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.emailcommon.utility.TextUtilities;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.exchange.CommandStatusException;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.AbstractSyncAdapter;
import com.velnenor.exchange.adapter.AbstractSyncParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.utility.TaskUtilities;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Sync of one mailbox: sends the Sync command for the mailbox's collection (mail, calendar,
 * contacts or tasks) with its sync key and local changes, and hands the response to the
 * collection's parser, repeating while the server has more.
 */
public class EasSyncBase extends EasOperation {
    /** Result of one round: the server has more changes. */
    static final int RESULT_MORE_AVAILABLE = 2;
    /**
     * Caps the loop in performOperation, so it ends after 50 responses even if each one reports
     * more changes.
     */
    private static final int MAX_ROUNDS = 50;
    private static final int WINDOW_SIZE = 10;

    private final Mailbox mMailbox;
    private final EasSyncCollectionTypeBase mCollectionType;
    /**
     * Server id of a single message whose body is fetched; when set, the request carries a fetch
     * instead of the collection's options and changes, and performOperation runs only one round.
     */
    private String mFetchServerId;
    /**
     * The first request asks for 5 items; performOperation switches to WINDOW_SIZE (10) after the
     * first round.
     */
    private int mWindowSize = 5;

    public EasSyncBase(Context context, Account account, Mailbox mailbox,
            EasSyncCollectionTypeBase collectionType) {
        super(context, account);
        mMailbox = mailbox;
        mCollectionType = collectionType;
    }

    /**
     * A sync that fetches the whole body of one message (servers before EAS 12.0, which have no
     * ItemOperations).
     */
    public static EasSyncBase create(Context context, Account account, Mailbox mailbox,
            long messageId) {
        // Always uses the mail collection, because only a message body is fetched.
        EasSyncBase sync = new EasSyncBase(context, account, mailbox, new EasSyncMail());
        sync.mFetchServerId = Utility.getFirstRowString(context,
                ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId),
                new String[] {"syncServerId"}, null, null, null, 0);
        return sync;
    }

    /** The collection type syncing a mailbox of the given type, or null for none. */
    static EasSyncCollectionTypeBase getCollectionType(Context context, Account account,
            Mailbox mailbox) {
        // Calendar, contacts and tasks types get their own collection type, type 4 gets none, and
        // any other type, including 0, is synced as mail.
        switch (mailbox.type) {
            case 65:
                return new EasSyncCalendar(context, account, mailbox);
            case 66:
                return new EasSyncContacts(context, account, mailbox);
            case 67:
                // The tasks provider belongs to another app that may be missing
                return TaskUtilities.isTaskProviderAvailable(context)
                        ? new EasSyncTasks(context, account, mailbox) : null;
            case 4:
                return null; // the outbox is sent, not synced
            default:
                return new EasSyncMail();
        }
    }

    /**
     * Used only for protocol versions below 12.1, where the request names the class; any type not
     * listed is sent as Email.
     */
    private static String getClassName(int mailboxType) {
        switch (mailboxType) {
            case 65:
                return "Calendar";
            case 66:
                return "Contacts";
            case 67:
                return "Tasks";
            default:
                return "Email";
        }
    }

    @Override
    protected String getCommand() {
        return "Sync";
    }

    @Override
    protected HttpEntity getRequestEntity() {
        // A mailbox that has never synced has no key and starts from "0".
        String syncKey = mMailbox.syncKey != null ? mMailbox.syncKey : "0";
        Serializer s = new Serializer();
        s.start(5).start(28).start(15);
        if (getProtocolVersion() < 12.1) {
            s.data(16, getClassName(mMailbox.type));
        }
        s.data(11, syncKey);
        s.data(18, mMailbox.serverId);
        // With the key "0" and no fetch, the request holds only the key and the collection id,
        // with no options or local changes.
        if (mFetchServerId != null) {
            s.start(22).start(10).data(13, mFetchServerId).end().end();
        } else if (!"0".equals(syncKey)) {
            try {
                mCollectionType.writeRequest(mContext, s, getProtocolVersion(), mAccount,
                        mMailbox, false, mWindowSize);
            } catch (IOException e) {
                Elog.errorWithThrowable(EasSyncBase.class, "Cannot write sync request", e);
                return null;
            }
        }
        s.end().end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response)
            throws IOException, CommandStatusException {
        if (response.isEmpty()) {
            // No changes on either side
            return 1;
        }
        AbstractSyncParser parser = mCollectionType.createParser(mContext, mAccount, mMailbox,
                response.getInputStream());
        // parse reports whether the server has more changes. onSyncComplete follows every parsed
        // response and clears or deletes the rows whose changes this round's request sent, before
        // the next round writes a new request.
        boolean more = parser.parse();
        mCollectionType.onSyncComplete(mContext, mAccount);
        return more ? RESULT_MORE_AVAILABLE : 1;
    }

    /**
     * Syncs the mailbox until the server has no more changes.
     *
     * @return 1 when done, or a failure code.
     */
    @Override
    public int performOperation() {
        // getCollectionType returns null for type 4 and when the tasks provider is missing; such a
        // sync fails without sending any request.
        if (mCollectionType == null || mMailbox == null) {
            return RESULT_OTHER_FAILURE;
        }
        if (mCollectionType.isSyncNeeded(mContext)) {
            // The provider lost its data: sync the collection from the start
            mMailbox.syncKey = "0";
            // prepare runs before the first request, so the first round already uses the reset key
            // "0".
            mCollectionType.prepare(mContext);
        }
        int result = RESULT_MORE_AVAILABLE;
        // The loop runs while the last round returned RESULT_MORE_AVAILABLE and fewer than 50
        // rounds have run; a negative result or 1 ends it. Results 2, 2, 1 give three rounds.
        for (int round = 0; round < MAX_ROUNDS && result == RESULT_MORE_AVAILABLE; round++) {
            result = super.performOperation();
            // Set after the first round, so only the first request uses the initial window of 5.
            mWindowSize = WINDOW_SIZE;
            // A single-message fetch never repeats, even if the server reports more.
            if (mFetchServerId != null) {
                break;
            }
        }
        // If all 50 rounds returned RESULT_MORE_AVAILABLE, result is still 2 and the sync counts
        // as done.
        if (result >= 0) {
            // processItem runs once after all rounds; for mail it fetches the messages stored as
            // MIME.
            mCollectionType.processItem(mContext, mMailbox.id);
            return 1;
        }
        return result;
    }

    /**
     * The mail collection: messages with their bodies, read and flag state.
     */
    static class EasSyncMail extends EasSyncCollectionTypeBase {
        /**
         * Local change bits: sendDirtyMessages picks up rows with either bit set, and
         * onSyncComplete clears both bits on the rows it sent.
         */
        static final int CHANGED = EmailContent.Message.FLAG_READ_CHANGED
                | EmailContent.Message.FLAG_FLAG_CHANGED;
        /** Messages whose change this request sends; onSyncComplete clears their mark. */
        private final ArrayList<Long> mUpdatedIds = new ArrayList<>();
        /** Messages whose delete this request sends; onSyncComplete deletes their rows. */
        private final ArrayList<Long> mDeletedIds = new ArrayList<>();

        EasSyncMail() {
            super("mail");
        }

        @Override
        public int getCollectionType() {
            return 0;
        }

        @Override
        public AbstractSyncParser createParser(Context context, Account account, Mailbox mailbox,
                InputStream stream) throws IOException {
            return new EmailSyncParser(context, context.getContentResolver(), stream, mailbox,
                    account);
        }

        @Override
        public void prepare(Context context) {
        }

        @Override
        public void writeRequest(Context context, Serializer s, double protocolVersion,
                Account account, Mailbox mailbox, boolean isPartRequest, int windowSize) {
            // windowSize is 5 on the first round and 10 after that, as set by performOperation.
            s.tag(30).tag(19).data(21, String.valueOf(windowSize));
            s.start(23);
            s.data(24, "0");
            // From version 12.0 on, bodies are requested through body preferences, including type
            // "2", which EmailSyncParser reads as HTML, capped at 200000. Older versions get the
            // older element values instead.
            if (protocolVersion >= 12.0) {
                if (SmimeUtility.isSmimeEnabled(context)) {
                    // S/MIME mail comes as MIME, as ItemOperations asks for it
                    s.data(34, "1").start(1093).data(1094, "4").end();
                }
                s.start(1093).data(1094, "2").data(1095, "200000").end();
            } else {
                s.data(34, "0").data(25, "7");
            }
            s.end();
            // Local changes follow the options inside the same collection element.
            sendDirtyMessages(context, s, mailbox);
        }

        /** The read state and flag set here, and the deletes for good, go under Commands. */
        private void sendDirtyMessages(Context context, Serializer s, Mailbox mailbox) {
            // The commands element is opened only for the first changed row, so no empty element
            // is written when nothing changed.
            boolean first = true;
            try (Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                    new String[] {"_id", "syncServerId", "flagLoaded", "flagRead", "easFlagState",
                            "flags"},
                    "mailboxKey=? AND syncServerId IS NOT NULL AND (flags&?!=0 OR flagLoaded=?)",
                    new String[] {String.valueOf(mailbox.id), String.valueOf(CHANGED),
                            String.valueOf(EmailContent.Message.FLAG_LOADED_DELETED)}, null)) {
                while (c != null && c.moveToNext()) {
                    if (first) {
                        s.start(22);
                        first = false;
                    }
                    // Rows marked deleted get only a delete command; onSyncComplete removes their
                    // local rows.
                    if (c.getInt(2) == EmailContent.Message.FLAG_LOADED_DELETED) {
                        s.start(9).data(13, c.getString(1)).end();
                        mDeletedIds.add(c.getLong(0));
                        continue;
                    }
                    s.start(8).data(13, c.getString(1)).start(29);
                    if ((c.getInt(5) & EmailContent.Message.FLAG_READ_CHANGED) != 0) {
                        s.data(149, c.getString(3));
                    }
                    // A negative flag state is not sent, but the id is still recorded, so its
                    // changed bit is cleared afterwards.
                    if ((c.getInt(5) & EmailContent.Message.FLAG_FLAG_CHANGED) != 0
                            && c.getInt(4) >= 0) {
                        s.start(186).data(187, c.getString(4)).end();
                    }
                    s.end().end();
                    mUpdatedIds.add(c.getLong(0));
                }
            }
            if (!first) {
                s.end();
            }
        }

        @Override
        public void onSyncComplete(Context context, Account account) {
            // Each message is read again and only the two change bits are cleared; other bits
            // stay. Flags holding both bits plus 0x20000000 keep only 0x20000000.
            for (long id : mUpdatedIds) {
                EmailContent.Message message =
                        EmailContent.Message.restoreMessageWithId(context, id);
                if (message != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("flags", message.flags & ~CHANGED);
                    message.update(context, cv);
                }
            }
            for (long id : mDeletedIds) {
                context.getContentResolver().delete(ContentUris.withAppendedId(
                        EmailContent.Message.CONTENT_URI, id), null, null);
            }
            // The lists are emptied so that the next round acts only on what its own request sent.
            mUpdatedIds.clear();
            mDeletedIds.clear();
        }

        /** Mail that came as MIME (S/MIME) is fetched whole and stored by ItemOperations. */
        @Override
        public void processItem(Context context, long mailboxId) {
            // Collects rows with flagLoaded 5, the value parseApplicationData gives a body of type
            // "4".
            ArrayList<String> serverIds = new ArrayList<>();
            try (Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                    new String[] {"syncServerId"}, "mailboxKey=? AND flagLoaded=?",
                    new String[] {String.valueOf(mailboxId), "5"}, null)) {
                while (c != null && c.moveToNext()) {
                    serverIds.add(c.getString(0));
                }
            }
            Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
            Account account = Account.restoreAccountWithId(context, mailbox.accountKey);
            EasItemOperations.fetchInBatches(context, account, mailbox,
                    Policy.loadById(context, account.policyKey), serverIds);
        }
    }

    /**
     * Parses the mail changes of a Sync response into message, body and attachment rows.
     */
    static class EmailSyncParser extends AbstractSyncParser {
        /**
         * Operations gathered over one response and applied together in commitChanges. Back
         * references are positions in this list, so it is cleared only after it is applied.
         */
        private final ArrayList<AbstractSyncAdapter.Operation> mOps = new ArrayList<>();

        EmailSyncParser(Context context, ContentResolver resolver, InputStream in,
                Mailbox mailbox, Account account) throws IOException {
            super(context, resolver, in, mailbox, account);
        }

        @Override
        public void parseOptions() throws IOException {
            // Commands: Add, Change, Delete, SoftDelete
            while (nextTag(22) != END) {
                if (tag == 7) {
                    parseAdd();
                } else if (tag == 8) {
                    parseChange();
                } else if (tag == 9 || tag == 33) {
                    parseDelete(tag);
                } else {
                    skipTag();
                }
            }
        }

        @Override
        public void parseAddRequest() throws IOException {
            // Responses: the fetched bodies of Fetch commands
            while (nextTag(6) != END) {
                if (tag == 10) {
                    parseFetch();
                } else {
                    skipTag();
                }
            }
        }

        @Override
        public void commitChanges() throws RemoteException, IOException {
            if (!mOps.isEmpty()) {
                applyOperations(contentResolver, EmailContent.AUTHORITY, mOps);
                mOps.clear();
            }
        }

        /**
         * Looks up the server id within this mailbox only; returns -1 when no row matches.
         */
        private long findMessage(String serverId) {
            try (Cursor c = contentResolver.query(EmailContent.Message.CONTENT_URI,
                    new String[] {"_id"}, "syncServerId=? AND mailboxKey=?",
                    new String[] {serverId, String.valueOf(mailbox.id)}, null)) {
                if (c != null && c.moveToFirst()) {
                    return c.getLong(0);
                }
            }
            return -1;
        }

        private void parseAdd() throws IOException {
            String serverId = null;
            MessageData data = null;
            while (nextTag(7) != END) {
                if (tag == 13) {
                    serverId = getValue();
                } else if (tag == 29) {
                    data = parseApplicationData();
                } else {
                    skipTag();
                }
            }
            // An add without an id or data is dropped, and so is one whose id is already stored in
            // this mailbox, so a repeated add does not duplicate the message.
            if (serverId == null || data == null || findMessage(serverId) >= 0) {
                return;
            }
            data.values.put("syncServerId", serverId);
            data.values.put("mailboxKey", mailbox.id);
            data.values.put("accountKey", account.id);
            // Position of the message insert; the body and attachment inserts refer back to it and
            // get the new message id when the batch runs.
            int messageIndex = mOps.size();
            mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newInsert(
                    EmailContent.Message.CONTENT_URI).withValues(data.values)));
            ContentValues body = new ContentValues();
            if (data.html != null) {
                body.put("htmlContent", data.html);
            }
            if (data.text != null) {
                body.put("textContent", data.text);
            }
            mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newInsert(
                    EmailContent.Body.CONTENT_URI).withValues(body), "messageKey",
                    messageIndex));
            for (ContentValues attachment : data.attachments) {
                attachment.put("accountKey", account.id);
                mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newInsert(
                        EmailContent.Attachment.CONTENT_URI).withValues(attachment),
                        "messageKey", messageIndex));
            }
        }

        private void parseChange() throws IOException {
            String serverId = null;
            ContentValues cv = new ContentValues();
            while (nextTag(8) != END) {
                if (tag == 13) {
                    serverId = getValue();
                } else if (tag == 29) {
                    while (nextTag(29) != END) {
                        if (tag == 149) {
                            cv.put("flagRead", getValueInt() == 1);
                        } else if (tag == 186) {
                            cv.put("easFlagState", parseFlag());
                        } else {
                            skipTag();
                        }
                    }
                } else {
                    skipTag();
                }
            }
            // Only stored messages are updated, and only when read or flag state came with the
            // change.
            long id = serverId != null ? findMessage(serverId) : -1;
            if (id >= 0 && cv.size() > 0) {
                mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, id))
                        .withValues(cv).build()));
            }
        }

        /**
         * Delete and soft delete share this method, which ends on whichever tag opened the
         * element; server ids with no stored row are ignored.
         */
        private void parseDelete(int endTag) throws IOException {
            while (nextTag(endTag) != END) {
                if (tag == 13) {
                    long id = findMessage(getValue());
                    if (id >= 0) {
                        mOps.add(new AbstractSyncAdapter.Operation(
                                ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                                        EmailContent.Message.CONTENT_URI, id)).build()));
                    }
                } else {
                    skipTag();
                }
            }
        }

        /** A fetched message body: replaces the stored body and marks the message loaded. */
        private void parseFetch() throws IOException {
            String serverId = null;
            MessageData data = null;
            while (nextTag(10) != END) {
                if (tag == 13) {
                    serverId = getValue();
                } else if (tag == 29) {
                    data = parseApplicationData();
                } else {
                    skipTag();
                }
            }
            long id = serverId != null ? findMessage(serverId) : -1;
            if (id < 0 || data == null) {
                return;
            }
            // Both columns are written, so a fetch that brings only a text body clears any stored
            // HTML.
            ContentValues body = new ContentValues();
            body.put("htmlContent", data.html);
            body.put("textContent", data.text);
            mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newUpdate(
                    EmailContent.Body.CONTENT_URI).withSelection("messageKey=?",
                    new String[] {String.valueOf(id)}).withValues(body).build()));
            ContentValues cv = new ContentValues(2);
            // Copies the load state and snippet that parseApplicationData computed for the fetched
            // body.
            cv.put("flagLoaded", data.values.getAsInteger("flagLoaded"));
            cv.put("snippet", data.values.getAsString("snippet"));
            mOps.add(new AbstractSyncAdapter.Operation(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, id))
                    .withValues(cv).build()));
        }

        /** The follow-up flag's Status: 0 cleared (also an empty Flag), 1 complete, 2 active. */
        private int parseFlag() throws IOException {
            // Stays 0 when the flag element holds no status.
            int status = 0;
            while (nextTag(186) != END) {
                if (tag == 187) {
                    status = getValueInt();
                } else {
                    skipTag();
                }
            }
            return status;
        }

        /** The message columns, body and attachments of one ApplicationData element. */
        static class MessageData {
            final ContentValues values = new ContentValues();
            final ArrayList<ContentValues> attachments = new ArrayList<>();
            /**
             * html and text stay null when no such body came; mime is set when the body type was
             * "4".
             */
            String html;
            String text;
            boolean mime;
        }

        private static String packAddresses(String list) {
            return Address.pack(Address.parse(list));
        }

        private MessageData parseApplicationData() throws IOException {
            MessageData data = new MessageData();
            ContentValues cv = data.values;
            // Flag bits gathered while reading: the meeting request and cancelled message classes
            // add 4 and 8, and attachments without a content id add 0x20000000.
            int flags = 0;
            // Taken from the body's truncated element and used to pick the load state.
            boolean truncated = false;
            PackedString.Builder meetingInfo = null;
            String subject = null;
            while (nextTag(29) != END) {
                switch (tag) {
                    case 150:
                        cv.put("toList", packAddresses(getValue()));
                        break;
                    case 151:
                        cv.put("ccList", packAddresses(getValue()));
                        break;
                    case 152: {
                        Address[] from = Address.parse(getValue());
                        cv.put("fromList", Address.pack(from));
                        if (from.length > 0) {
                            cv.put("displayName", from[0].toFriendly());
                        }
                        break;
                    }
                    case 153:
                        cv.put("replyToList", packAddresses(getValue()));
                        break;
                    case 148:
                        subject = getValue();
                        cv.put("subject", subject);
                        cv.put("threadTopic", subject);
                        break;
                    case 143:
                        try {
                            cv.put("timeStamp", Utility.parseDateTimeToMillis(getValue()));
                        } catch (ParseException e) {
                            Elog.error(EmailSyncParser.class, "Bad DateReceived");
                        }
                        break;
                    case 149:
                        cv.put("flagRead", getValueInt() == 1);
                        break;
                    case 186:
                        cv.put("easFlagState", parseFlag());
                        break;
                    case 1098:
                        truncated = parseBody(data);
                        break;
                    case 140:
                        // EAS 2.5 body: plain text
                        data.text = getValue();
                        break;
                    case 134:
                    case 1102:
                        parseAttachments(tag, data);
                        break;
                    case 147: {
                        String messageClass = getValue();
                        if (messageClass.startsWith("IPM.Schedule.Meeting.Request")) {
                            flags |= 4;
                        } else if (messageClass.startsWith("IPM.Schedule.Meeting.Canceled")) {
                            flags |= 8;
                        }
                        break;
                    }
                    case 162:
                        meetingInfo = parseMeetingRequest();
                        break;
                    case 1417:
                        // Email2 ConversationId: the mails of one conversation share it
                        cv.put("threadId", Base64.encodeToString(getValueBytes(), Base64.NO_WRAP));
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
            // Meeting info is finished after the loop, so the subject is added whether it came
            // before or after the meeting element.
            if (meetingInfo != null) {
                if (subject != null) {
                    meetingInfo.put("TITLE", subject);
                }
                cv.put("meetingInfo", meetingInfo.toString());
            }
            for (ContentValues attachment : data.attachments) {
                if (TextUtils.isEmpty(attachment.getAsString("contentId"))) {
                    // Not inline: the list's clip, attachment sort and headers read this bit
                    flags |= 0x20000000;
                }
            }
            if (TextUtils.isEmpty(cv.getAsString("threadId"))) {
                // No conversation given (before EAS 14.0): a thread of its own
                cv.put("threadId", ThreadUtils.generateLocalThreadId(cv));
            }
            cv.put("flags", flags);
            cv.put("flagAttachment", !data.attachments.isEmpty());
            // Load state is 5 for a MIME body, otherwise 2 when truncated and 1 when complete;
            // processItem later finds the rows with 5.
            cv.put("flagLoaded", data.mime ? 5 : truncated ? 2 : 1);
            if (!cv.containsKey("timeStamp")) {
                cv.put("timeStamp", System.currentTimeMillis());
            }
            // HTML takes precedence over text for the snippet; with neither body, no snippet is
            // stored.
            String snippet = data.html != null ? TextUtilities.snippetFromHtml(data.html)
                    : data.text != null ? TextUtilities.snippetFromText(data.text) : null;
            if (snippet != null) {
                cv.put("snippet", snippet);
            }
            return data;
        }

        /** Reads an AirSyncBase body; returns whether it was truncated. */
        private boolean parseBody(MessageData data) throws IOException {
            // The type defaults to "1", so a body without a type element is stored as text.
            String type = "1";
            String value = null;
            boolean truncated = false;
            while (nextTag(1098) != END) {
                if (tag == 1094) {
                    type = getValue();
                } else if (tag == 1099) {
                    value = getValue();
                } else if (tag == 1101) {
                    truncated = getValueInt() == 1;
                } else {
                    skipTag();
                }
            }
            // A MIME body's value is not kept; only the mime mark is set.
            if ("2".equals(type)) {
                data.html = value;
            } else if ("4".equals(type)) {
                data.mime = true;
            } else {
                data.text = value;
            }
            return truncated;
        }

        /**
         * Handles both attachment container forms: endTag is the tag that opened the container,
         * and each attachment ends on its own opening tag.
         */
        private void parseAttachments(int endTag, MessageData data) throws IOException {
            while (nextTag(endTag) != END) {
                if (tag == 1103 || tag == 133) {
                    int attachmentTag = tag;
                    ContentValues cv = new ContentValues();
                    while (nextTag(attachmentTag) != END) {
                        switch (tag) {
                            case 1104:
                            case 135:
                                cv.put("fileName", getValue());
                                break;
                            case 1105:
                            case 137:
                                cv.put("location", getValue());
                                break;
                            case 1100:
                            case 136:
                                cv.put("size", getValueInt());
                                break;
                            case 1107:
                                cv.put("contentId", getValue());
                                break;
                            case 1111:
                                cv.put("mimeType", getValue());
                                break;
                            default:
                                skipTag();
                                break;
                        }
                    }
                    // When the server sends no MIME type, it is guessed from the file name.
                    if (!cv.containsKey("mimeType")) {
                        String name = cv.getAsString("fileName");
                        cv.put("mimeType", guessMimeType(name));
                    }
                    data.attachments.add(cv);
                } else {
                    skipTag();
                }
            }
        }

        /**
         * The text after the last dot is lowercased before the lookup, so "Report.PDF" looks up
         * "pdf". A missing name, a name without a dot, or an unknown extension gives
         * application/octet-stream.
         */
        private static String guessMimeType(String fileName) {
            if (fileName != null) {
                int dot = fileName.lastIndexOf('.');
                if (dot >= 0) {
                    String type = android.webkit.MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
                    if (!TextUtils.isEmpty(type)) {
                        return type;
                    }
                }
            }
            return "application/octet-stream";
        }

        /** The meeting request as the packed meeting info that the meeting response reads. */
        private PackedString.Builder parseMeetingRequest() throws IOException {
            PackedString.Builder info = new PackedString.Builder();
            // The response defaults to "1" and is replaced only by the request's own element,
            // which maps 1 to "1" and any other value to "0".
            info.put("RESPONSE", "1");
            while (nextTag(162) != END) {
                switch (tag) {
                    case 157:
                        info.put("DTSTAMP", getValue());
                        break;
                    case 177:
                        info.put("DTSTART", getValue());
                        break;
                    case 158:
                        info.put("DTEND", getValue());
                        break;
                    case 161:
                        info.put("LOC", getValue());
                        break;
                    case 163: {
                        // Only the first organizer address is kept; if none parses, ORGMAIL stays
                        // unset.
                        Address[] organizer = Address.parse(getValue());
                        if (organizer.length > 0) {
                            info.put("ORGMAIL", organizer[0].getAddress());
                        }
                        break;
                    }
                    case 166:
                        info.put("RESPONSE", getValueInt() == 1 ? "1" : "0");
                        break;
                    case 180:
                        info.put("UID", getValue());
                        break;
                    case 154:
                        info.put("ALLDAY", getValue());
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
            return info;
        }
    }
}
