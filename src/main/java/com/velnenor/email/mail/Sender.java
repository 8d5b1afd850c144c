package com.velnenor.email.mail;

import android.app.Activity;
import android.content.Context;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.mail.transport.SmtpSender;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;

/**
 * The outgoing side of an account: SMTP for IMAP and POP3 accounts. Exchange accounts send
 * through their service's outbox sync; their sender has no settings of its own.
 */
public abstract class Sender {

    protected final Context mContext;
    protected final HostAuth mHostAuth;

    protected Sender(Context context, HostAuth hostAuth) {
        mContext = context;
        mHostAuth = hostAuth;
    }

    /** The sender for the account's outgoing protocol. */
    public static Sender getInstance(Context context, Account account) throws MessagingException {
        HostAuth hostAuth = account == null ? null : account.getOutgoingHostAuth(context);
        if (hostAuth == null) {
            throw new MessagingException("No outgoing server for account");
        }
        return getInstance(context, hostAuth);
    }

    /** The sender for a host auth, such as one being set up and not yet saved. */
    public static Sender getInstance(Context context, HostAuth hostAuth)
            throws MessagingException {
        if (Protocol.isSmtp(context, hostAuth.mProtocol)) {
            return new SmtpSender(context, hostAuth);
        } else if (Protocol.isEas(context, hostAuth.mProtocol)) {
            return new ServiceSender(context, hostAuth);
        }
        throw new MessagingException("No sender for protocol " + hostAuth.mProtocol);
    }

    /** Connects and logs in once, throwing what went wrong (authentication, TLS, I/O). */
    public abstract void checkSettings() throws MessagingException;

    /** Sends the message (a row of the provider) to all its recipients. */
    public abstract void sendMessage(long messageId) throws MessagingException;

    public abstract void close();

    /** The screen that edits this sender's server settings, or null if it has none. */
    public abstract Class<? extends Activity> getSettingsActivity();

    /** The sender of a protocol whose service sends the mail itself (Exchange). */
    private static class ServiceSender extends Sender {
        ServiceSender(Context context, HostAuth hostAuth) {
            super(context, hostAuth);
        }

        @Override
        public void checkSettings() {
            // Checked together with the incoming settings.
        }

        @Override
        public void sendMessage(long messageId) throws MessagingException {
            throw new MessagingException("Sent by the protocol's service");
        }

        @Override
        public void close() {
        }

        @Override
        public Class<? extends Activity> getSettingsActivity() {
            return null;
        }
    }
}
