/*
 * Downloads one attachment's content and records where it now lies. performOperation loads the
 * attachment row, whose location is the file reference sent by getRequestEntity, then runs the
 * base class request loop, which calls handleResponse on a successful answer. AttachmentParser
 * pulls the status and data out of the response; handleResponse writes the data to the attachment
 * file and stores its content URI and size on the row. report tells the callback about progress
 * and outcome around the whole run, and mAttachment must be loaded by performOperation before the
 * request is built.
 */
package com.velnenor.exchange.eas;

import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.service.IEmailServiceCallback;
import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

/**
 * Downloads an attachment (ItemOperations Fetch of its file reference) into the attachment
 * file, and reports progress and outcome to the callback.
 */
public class EasLoadAttachment extends EasOperation {
    /** Status codes of the callback: done, in progress, failed. */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_IN_PROGRESS = 1;
    private static final int STATUS_ATTACHMENT_NOT_FOUND = 0x11;
    private static final int STATUS_CONNECTION_ERROR = 0x20;

    private final long mAttachmentId;
    private final IEmailServiceCallback mCallback;
    /**
     * Set by performOperation; getRequestEntity and handleResponse both read it, so they rely on
     * that load having happened first.
     */
    private EmailContent.Attachment mAttachment;

    public EasLoadAttachment(Context context, long accountId, long attachmentId,
            IEmailServiceCallback callback) {
        super(context, accountId);
        mAttachmentId = attachmentId;
        mCallback = callback;
    }

    private void report(int status, int progress) {
        if (mCallback == null) {
            return;
        }
        // Before the row is loaded, or when it is missing, the message id reported is -1.
        long messageId = mAttachment != null ? mAttachment.messageKey : -1;
        try {
            mCallback.loadAttachmentStatus(messageId, mAttachmentId, status, progress);
        } catch (RemoteException e) {
            // A failing callback is only logged, so the download result does not depend on it.
            Elog.errorWithThrowable(EasLoadAttachment.class, "Callback failed", e);
        }
    }

    @Override
    public int performOperation() {
        mAttachment = EmailContent.Attachment.restoreAttachmentWithId(mContext, mAttachmentId);
        // Without a location there is no file reference to fetch, so no request is sent and the
        // callback hears not found.
        if (mAttachment == null || mAttachment.location == null) {
            report(STATUS_ATTACHMENT_NOT_FOUND, 0);
            return RESULT_OTHER_FAILURE;
        }
        report(STATUS_IN_PROGRESS, 0);
        int result = super.performOperation();
        if (result == 1) {
            report(STATUS_SUCCESS, 100);
        } else {
            // Only a network problem is reported as a connection error; every other failure,
            // including a bad status in the response, is reported as not found.
            report(result == RESULT_NETWORK_PROBLEM ? STATUS_CONNECTION_ERROR
                    : STATUS_ATTACHMENT_NOT_FOUND, 0);
        }
        return result;
    }

    @Override
    protected String getCommand() {
        return "ItemOperations";
    }

    @Override
    protected HttpEntity getRequestEntity() {
        Serializer s = new Serializer();
        s.start(1285).start(1286);
        s.data(1287, "Mailbox");
        s.data(1105, mAttachment.location);
        s.end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        if (response.isEmpty()) {
            return RESULT_OTHER_FAILURE;
        }
        AttachmentParser parser = new AttachmentParser(response.getInputStream());
        // parse is false unless the last Status read was 1, and a status of 1 with no data element
        // still fails.
        if (!parser.parse() || parser.mData == null) {
            return RESULT_OTHER_FAILURE;
        }
        File file = AttachmentUtilities.getAttachmentFilename(mContext, getAccountId(),
                mAttachmentId);
        File dir = file.getParentFile();
        // An existing directory is used as is; the write is only skipped when the directory is
        // absent and mkdirs fails.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return RESULT_OTHER_FAILURE;
        }
        // The stream is closed even when write throws; that IOException then reaches the base
        // class, which maps it to a network problem or an abort.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(parser.mData);
        }
        ContentValues cv = new ContentValues(2);
        cv.put("contentUri",
                AttachmentUtilities.getAttachmentUri(getAccountId(), mAttachmentId).toString());
        cv.put("size", parser.mData.length);
        // The row is only updated after the whole file was written, so a failed download leaves
        // its content URI and size unchanged.
        mAttachment.update(mContext, cv);
        return 1;
    }

    /** Parses the ItemOperations Fetch response: status and the (base64) data. */
    static class AttachmentParser extends Parser {
        byte[] mData;
        private int mStatus;

        AttachmentParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            if (nextTag(START_DOCUMENT) != 1285) {
                throw new EasParserException();
            }
            // Container tags are not skipped, so their children turn up in this same flat loop;
            // any other element is skipped with its content.
            while (nextTag(START_DOCUMENT) != DONE) {
                if (tag == 1293) {
                    mStatus = getValueInt();
                } else if (tag == 1294 || tag == 1286 || tag == 1291) {
                    // Response, Fetch, Properties: their children are read at this level
                    continue;
                } else if (tag == 1292) {
                    byte[] raw = getValueBytes();
                    try {
                        // Data that is not valid base64 is kept as the raw bytes.
                        mData = Base64.decode(raw, Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        mData = raw;
                    }
                } else {
                    skipTag();
                }
            }
            // A later Status overwrites an earlier one, so the last one read decides the result.
            return mStatus == 1;
        }
    }
}
