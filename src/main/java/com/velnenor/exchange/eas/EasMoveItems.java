package com.velnenor.exchange.eas;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * MoveItems: moves a message from its folder to another folder on the server. The message row
 * takes the server id the server gives it there, so a sync of that folder finds it.
 */
public class EasMoveItems extends EasOperation {
    /** The message as it was before the local move: its mailbox is the source folder. */
    private final EmailContent.Message mMessage;
    private final Mailbox mTarget;

    public EasMoveItems(Context context, Account account, EmailContent.Message message,
            Mailbox target) {
        super(context, account);
        mMessage = message;
        mTarget = target;
    }

    @Override
    protected String getCommand() {
        return "MoveItems";
    }

    @Override
    protected HttpEntity getRequestEntity() {
        Mailbox source = Mailbox.restoreMailboxWithId(mContext, mMessage.mailboxKey);
        // Tags: 325 MoveItems, 326 Move, 327 SrcMsgId, 328 SrcFldId, 329 DstFldId
        Serializer s = new Serializer();
        s.start(325).start(326).data(327, mMessage.serverId).data(328, source.serverId)
                .data(329, mTarget.serverId).end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        if (response.isEmpty()) {
            return RESULT_OTHER_FAILURE;
        }
        MoveItemsParser parser = new MoveItemsParser(response.getInputStream());
        if (!parser.parse()) {
            return RESULT_OTHER_FAILURE;
        }
        ContentValues cv = new ContentValues(1);
        cv.put("syncServerId", parser.mDstMsgId);
        mContext.getContentResolver().update(ContentUris.withAppendedId(
                EmailContent.Message.CONTENT_URI, mMessage.id), cv, null, null);
        return 1;
    }

    /** Parses the MoveItems response: Status (331, 3 is moved) and DstMsgId (332). */
    static class MoveItemsParser extends Parser {
        String mDstMsgId;
        private int mStatus;

        MoveItemsParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            if (nextTag(START_DOCUMENT) != 325) {
                throw new EasParserException();
            }
            while (nextTag(START_DOCUMENT) != DONE) {
                if (tag == 330) {
                    // Response: its children are read at this level
                    continue;
                } else if (tag == 331) {
                    mStatus = getValueInt();
                } else if (tag == 332) {
                    mDstMsgId = getValue();
                } else {
                    skipTag();
                }
            }
            return mStatus == 3;
        }
    }
}
