/*
 * Background loader that turns a message supplied by a subclass's loadMessage into a
 * MessageLoaderResult carrying the message's mailbox, account and three flags. buildResult looks
 * up the mailbox and account by the message's keys and drops the message when its mailbox is
 * missing. It then fetches the full message through the controller when the message is partial or
 * has flag bit 8 or 64 set, and finally derives canSync, isValidAccount and isOutbox.
 * loadInBackground returns that result, and releaseResources passes released data to
 * deliverResult, which does nothing here.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.email.utils.AccountUtilities;
import com.velnenor.email.Controller;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.ui.MailAsyncTaskLoader;

public abstract class MessageLoader extends MailAsyncTaskLoader {
    private Controller controller;
    /**
     * Sync is allowed only when this is null or empty, as checked by TextUtils.isEmpty.
     */
    private String filter;

    public MessageLoader(Context context, Controller controller, String filter) {
        super(context);
        this.controller = controller;
        this.filter = filter;
    }

    /**
     * No-op hook reached from releaseResources; subclasses may override it.
     */
    protected void deliverResult(MessageLoaderResult result) {
    }

    @Override
    public Object loadInBackground() {
        return buildResult();
    }

    @Override
    protected void releaseResources(Object data) {
        // The cast assumes the data came from loadInBackground, which always builds a
        // MessageLoaderResult.
        deliverResult((MessageLoaderResult) data);
    }

    public abstract EmailContent.Message loadMessage();

    public MessageLoaderResult buildResult() {
        // May be null; every later step checks for that.
        EmailContent.Message emptyMessage = loadMessage();
        Mailbox mailbox = null;
        Account account = null;
        if (null != emptyMessage) {
            mailbox = Mailbox.restoreMailboxWithId(getContext(), emptyMessage.mailboxKey);
            account = Account.restoreAccountWithId(getContext(), emptyMessage.accountKey);
            // A missing mailbox discards the message but keeps the account, so the result then
            // carries a null message.
            if (mailbox == null) {
                emptyMessage = null;
            }
        }
        if (emptyMessage != null && (emptyMessage.isPartial() || emptyMessage.isFlagSet(8)
                || emptyMessage.isFlagSet(64))) {
            // Whatever the controller returns replaces the message, including null.
            emptyMessage = controller.loadFullMessage(getContext(), emptyMessage);
        }
        boolean isValidAccount = false;
        boolean canSync = false;
        boolean isOutbox = false;
        // From here a non-null message implies a non-null mailbox, so mailbox is only dereferenced
        // after this check; without a message or account all three flags stay false.
        if (null != emptyMessage && null != account) {
            // Example: empty filter, an account that isEasOrImap accepts and a syncable mailbox
            // give true; any non-empty filter gives false.
            canSync = TextUtils.isEmpty(filter) && AccountUtilities.isEasOrImap(account, getContext()) &&
                    mailbox.isSyncable();
            isValidAccount = AccountUtilities.isExchangeAccount(account, getContext());
            // Outbox needs both mailbox type 8 and an account accepted by isExchangeAccount.
            isOutbox = mailbox.type == 8 && isValidAccount;
        }
        return new MessageLoaderResult(emptyMessage, mailbox, account, isValidAccount, isOutbox,
                canSync);
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Immutable bundle of what buildResult found; the message and mailbox may be null, as may the
     * account.
     */
    public class MessageLoaderResult {
        final EmailContent.Message message;
        final Mailbox mailbox;
        final Account account;
        final boolean isValidAccount;
        final boolean isOutbox;
        final boolean canSync;

        public MessageLoaderResult(EmailContent.Message message, Mailbox mailbox, Account account,
                boolean isValidAccount, boolean isOutbox,
                boolean canSync) {
            this.message = message;
            this.mailbox = mailbox;
            this.account = account;
            this.isValidAccount = isValidAccount;
            this.isOutbox = isOutbox;
            this.canSync = canSync;
        }
    }
}
