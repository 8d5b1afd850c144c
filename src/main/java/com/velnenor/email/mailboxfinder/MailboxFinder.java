package com.velnenor.email.mailboxfinder;

import android.content.Context;

import com.velnenor.email.Controller;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

/**
 * Finds the account's mailbox of a type (such as the outbox) in the background, making it when
 * the account has none, and hands its id to the callback on the main thread.
 */
public class MailboxFinder {
    public interface Callback {
        void onMailboxFound(long accountId, long mailboxId);
    }

    private final Context mContext;
    private final long mAccountId;
    private final int mMailboxType;
    private final Callback mCallback;

    public MailboxFinder(Context context, long accountId, int mailboxType, Callback callback) {
        mContext = context.getApplicationContext();
        mAccountId = accountId;
        mMailboxType = mailboxType;
        mCallback = callback;
    }

    /** Starts the lookup after the given delay in ms. */
    public void start(final long delayMillis) {
        new EmailAsyncTask<Void, Void, Long>(null) {
            @Override
            protected Long doInBackground(Void... params) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    return -1L;
                }
                return Controller.getInstance(mContext).findOrCreateMailboxOfType(mContext,
                        mAccountId, mMailboxType);
            }

            @Override
            protected void onSuccess(Long mailboxId) {
                if (mailboxId != null && mailboxId != -1L) {
                    mCallback.onMailboxFound(mAccountId, mailboxId);
                }
            }
        }.executeParallel();
    }
}
