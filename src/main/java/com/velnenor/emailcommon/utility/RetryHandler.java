package com.velnenor.emailcommon.utility;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.velnenor.emailcommon.provider.EmailContent;

/**
 * Sending again of outbox messages whose sending failed.
 */
public class RetryHandler {

    /** Schedules and cancels the delayed sending of single messages. */
    public interface ISendPendingMails {
        void cancelSend(long messageId);

        void scheduleSendWithReset(long accountId, long messageId, long delayMillis);
    }

    /**
     * Clears the send status of the account's message, so the next send of pending mails takes it
     * again.
     */
    public static void resetMessage(Context context, long accountId, long messageId) {
        ContentValues cv = new ContentValues();
        cv.put("sendStatus", 0);
        context.getContentResolver().update(
                ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId), cv,
                "accountKey=?", new String[] {Long.toString(accountId)});
    }
}
