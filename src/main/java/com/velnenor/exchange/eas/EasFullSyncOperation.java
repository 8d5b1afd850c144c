package com.velnenor.exchange.eas;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.velnenor.email.security.SmimeOutput;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.SendMailParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * A sync request of the sync adapters: syncs the folder list when needed, sends the outbox and
 * syncs the mailboxes that the sync extras name (by id or by type), the inbox by default.
 */
public class EasFullSyncOperation extends EasOperation {
    /** Sync extras naming what to sync. */
    public static final String EXTRA_MAILBOX_ID = "__mailboxId__";
    public static final String EXTRA_MAILBOX_TYPE = "__mailboxType__";

    private final Bundle mSyncExtras;

    public EasFullSyncOperation(Context context, long accountId, Bundle syncExtras) {
        super(context, accountId);
        mSyncExtras = syncExtras != null ? syncExtras : new Bundle();
    }

    @Override
    protected String getCommand() {
        return "Sync";
    }

    @Override
    protected HttpEntity getRequestEntity() {
        return null;
    }

    @Override
    protected int handleResponse(EasResponse response) {
        return 1;
    }

    @Override
    public int performOperation() {
        if (mAccount == null) {
            return RESULT_ACCOUNT_ID_INVALID;
        }
        if ((mAccount.flags & Account.FLAGS_SECURITY_HOLD) != 0) {
            return RESULT_SECURITY_HOLD;
        }
        boolean accountOnly = mSyncExtras.getBoolean(EasFolderSync.EXTRA_ACCOUNT_ONLY, false);
        boolean newFolders = mAccount.syncKey == null || "0".equals(mAccount.syncKey);
        if (accountOnly || newFolders) {
            int result = new EasFolderSync(mContext, mAccount).performOperation();
            if (result < 0) {
                return result;
            }
        }
        // A new folder list (a new or wiped account) comes with its mailboxes synced
        if (accountOnly && !newFolders) {
            return 1;
        }
        int result = sendOutbox();
        if (result < 0) {
            return result;
        }
        for (Mailbox mailbox : getMailboxesToSync()) {
            EasSyncCollectionTypeBase collectionType =
                    EasSyncBase.getCollectionType(mContext, mAccount, mailbox);
            if (collectionType == null) {
                continue;
            }
            result = new EasSyncBase(mContext, mAccount, mailbox, collectionType)
                    .performOperation();
            if (result < 0) {
                Elog.error(EasFullSyncOperation.class, "Sync of mailbox " + mailbox.id
                        + " failed: " + result);
                return result;
            }
        }
        return 1;
    }

    private ArrayList<Mailbox> getMailboxesToSync() {
        ArrayList<Mailbox> mailboxes = new ArrayList<>();
        long mailboxId = mSyncExtras.getLong(EXTRA_MAILBOX_ID, -1);
        int type = mSyncExtras.getInt(EXTRA_MAILBOX_TYPE, -1);
        if (type < 0 && mailboxId < 0) {
            type = 0;
        }
        // With each mailbox holding mail changed here, whose sync sends it (as the outbox goes)
        try (Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                new String[] {"_id"}, "accountKey=? AND (_id=? OR type=? OR (serverId IS NOT NULL"
                + " AND _id IN (SELECT mailboxKey FROM Message WHERE flags&?!=0 OR flagLoaded=?)))",
                new String[] {String.valueOf(mAccount.id), String.valueOf(mailboxId),
                        String.valueOf(type),
                        String.valueOf(EasSyncBase.EasSyncMail.CHANGED),
                        String.valueOf(EmailContent.Message.FLAG_LOADED_DELETED)}, null)) {
            while (c != null && c.moveToNext()) {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, c.getLong(0));
                if (mailbox != null) {
                    mailboxes.add(mailbox);
                }
            }
        }
        return mailboxes;
    }

    /**
     * Sends the messages in the outbox; a sent message is dropped here, as the server keeps it in
     * its Sent folder (SaveInSentItems), whose sync brings that copy.
     */
    private int sendOutbox() {
        Mailbox outbox = Mailbox.restoreMailboxOfType(mContext, mAccount.id, 4);
        if (outbox == null) {
            return 1;
        }
        ArrayList<Long> ids = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"_id"}, "mailboxKey=?", new String[] {String.valueOf(outbox.id)},
                null)) {
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        for (long id : ids) {
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, id);
            if (message == null) {
                continue;
            }
            EasSendMail send = new EasSendMail(this, message);
            int result = send.performOperation();
            if (result == 1) {
                mContext.getContentResolver().delete(ContentUris.withAppendedId(
                        EmailContent.Message.CONTENT_URI, id), null, null);
            } else if (result < 0 && result != RESULT_OTHER_FAILURE) {
                return result;
            } else {
                Elog.error(EasFullSyncOperation.class, "Message " + id + " not sent: " + result);
            }
        }
        return 1;
    }

    /**
     * Maps the result of the operation to the status that the sync adapters report
     * (EmailServiceStatus codes).
     */
    public int mapResult(int result) {
        if (result >= 0) {
            return 0;
        }
        switch (result) {
            case RESULT_ABORT:
                return 0;
            case RESULT_AUTHENTICATION_ERROR:
                return 22;
            case RESULT_PROVISIONING_ERROR:
                return 23;
            case RESULT_ACCOUNT_ID_INVALID:
                return 24;
            case RESULT_FORBIDDEN:
                return 25;
            case RESULT_NETWORK_PROBLEM:
            case RESULT_TOO_MANY_REDIRECTS:
                return 32;
            case RESULT_CLIENT_CERTIFICATE_REQUIRED:
            case RESULT_CERTIFICATE_ERROR:
                return 33;
            case RESULT_SECURITY_HOLD:
                return 39;
            default:
                return 21;
        }
    }

    /**
     * SendMail: sends one message as MIME; from EAS 14.0 in a WBXML SendMail request, before
     * that as the raw message. From EAS 14.0 a reply (Reply, Reply all) to a mail on the server
     * goes as SmartReply naming that mail, so the server adds In-Reply-To and References to it and keeps
     * it in the mail's conversation; its MIME is kept as it is (ReplaceMime).
     */
    static class EasSendMail extends EasOperation {
        private final EmailContent.Message mMessage;
        /** The server ids of the mail that the message replies to, or null. */
        private String mItemId;
        private String mCollectionId;

        EasSendMail(EasOperation parent, EmailContent.Message message) {
            super(parent);
            mMessage = message;
            EmailContent.Body body = (message.flags & (1 | 0x20000)) == 0 ? null
                    : EmailContent.Body.restoreBodyWithMessageId(mContext, message.id);
            EmailContent.Message source = body == null ? null
                    : EmailContent.Message.restoreMessageWithId(mContext, body.sourceKey);
            Mailbox mailbox = source == null ? null
                    : Mailbox.restoreMailboxWithId(mContext, source.mailboxKey);
            if (mailbox != null && mailbox.accountKey == mAccount.id && source.serverId != null
                    && mailbox.serverId != null) {
                mItemId = source.serverId;
                mCollectionId = mailbox.serverId;
            }
        }

        @Override
        protected String getCommand() {
            if (getProtocolVersion() >= 14.0) {
                return mItemId == null ? "SendMail" : "SmartReply";
            }
            // Before 14.0 there is no ReplaceMime, so a reply goes as SendMail
            return "SendMail&SaveInSent=T";
        }

        @Override
        protected String getRequestContentType() {
            return getProtocolVersion() >= 14.0 ? super.getRequestContentType()
                    : "message/rfc822";
        }

        @Override
        protected HttpEntity getRequestEntity() {
            ByteArrayOutputStream mime = new ByteArrayOutputStream();
            try {
                SmimeOutput.writeMessage(mContext, mMessage, mime);
            } catch (IOException | MessagingException e) {
                Elog.errorWithThrowable(EasSendMail.class, "Cannot write message", e);
                return null;
            }
            if (getProtocolVersion() < 14.0) {
                return new ByteArrayEntity(mime.toByteArray());
            }
            Serializer s = new Serializer();
            s.start(mItemId == null ? 1349 : 1351);
            s.data(1361, UUID.randomUUID().toString());
            if (mItemId != null) {
                s.start(1355).data(1356, mCollectionId).data(1357, mItemId).end();
            }
            s.tag(1352);
            if (mItemId != null) {
                s.tag(1353);
            }
            s.start(1360).opaque(mime.toByteArray()).end();
            s.end().done();
            return makeEntity(s);
        }

        @Override
        protected int handleResponse(EasResponse response) throws IOException {
            if (response.isEmpty()) {
                return 1;
            }
            SendMailParser parser = new SendMailParser(response.getInputStream(),
                    mItemId == null || getProtocolVersion() < 14.0 ? 1349 : 1351);
            parser.parse();
            int status = parser.getStatus();
            return status == 1 || status == 0 ? 1 : RESULT_OTHER_FAILURE;
        }
    }
}
