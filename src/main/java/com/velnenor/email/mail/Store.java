package com.velnenor.email.mail;

import android.content.Context;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.mail.store.ImapStore;
import com.velnenor.email.mail.store.Pop3Store;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;

import java.util.Set;

/**
 * The incoming side of an account: the IMAP or POP3 server that its receiving host auth names.
 * Exchange accounts have none here; their service syncs them.
 */
public abstract class Store {

    protected final Context mContext;
    protected final HostAuth mHostAuth;

    protected Store(Context context, HostAuth hostAuth) {
        mContext = context;
        mHostAuth = hostAuth;
    }

    /** The store for the account's incoming protocol. */
    public static Store getInstance(Account account, Context context) throws MessagingException {
        HostAuth hostAuth = account == null ? null : account.getIncomingHostAuth(context);
        if (hostAuth == null) {
            throw new MessagingException("No incoming server for account");
        }
        return getInstance(hostAuth, context);
    }

    /** The store for a host auth, such as one being set up and not yet saved. */
    public static Store getInstance(HostAuth hostAuth, Context context)
            throws MessagingException {
        if (Protocol.isImap(context, hostAuth.mProtocol)) {
            return new ImapStore(context, hostAuth);
        } else if (Protocol.isPop3(context, hostAuth.mProtocol)) {
            return new Pop3Store(context, hostAuth);
        }
        throw new MessagingException("No store for protocol " + hostAuth.mProtocol);
    }

    /** Connects and logs in once, throwing what went wrong (authentication, TLS, I/O). */
    public abstract void checkSettings() throws MessagingException;

    /** A message as the server lists it: its id there, and what was fetched of it. */
    public static class RemoteMessage {
        /** IMAP UID or POP3 UIDL. */
        public String uid;
        /** Position in the open folder (POP3 message number), 1-based. */
        public int number;
        /** IMAP system flags and keywords (\Seen, \Flagged, \Deleted, \Answered, \Draft). */
        public Set<String> flags;
        public int size;
        /** Time the server received it, in ms; 0 if not fetched. */
        public long internalDate;
        /** The whole message (RFC 822) when fetched, else null. */
        public byte[] raw;
    }
}
