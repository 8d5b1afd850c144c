/*
 * Answers protocol questions by comparing against, or returning, string resources, so protocol
 * names and account-manager types come from resources rather than constants. Every method except
 * getPop3HostPrefix checks the context and throws NullPointerException when it is null;
 * getPop3HostPrefix gets the same check by calling getPop3GmailServer first. All comparisons are
 * case-insensitive and call equalsIgnoreCase on the resource string, so a null protocol gives
 * false instead of throwing. isFlagCompatible builds on the isEas, isImap and isPop3 checks.
 */
package com.sonyericsson.email.utils;

import android.content.Context;

import com.velnenor.email.R;

/**
 * Helper class for protocol checks.
 */
public class Protocol {

    public static boolean isEas(Context context, String protocol) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        // With the resource string as receiver, "EAS" and "eas" both match it when the resource
        // holds either spelling, and a null protocol returns false.
        return context.getString(R.string.protocol_eas).equalsIgnoreCase(protocol);
    }

    public static String getEasProtocol(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.protocol_eas);
    }

    public static boolean isImap(Context context, String protocol) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.protocol_imap).equalsIgnoreCase(protocol);
    }

    public static String getImapProtocol(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.protocol_imap);
    }

    public static boolean isPop3(Context context, String protocol) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.protocol_pop3).equalsIgnoreCase(protocol);
    }

    public static String getPop3Protocol(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.protocol_pop3);
    }

    public static String getPop3GmailServer(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.protocol_pop3_gmail_server);
    }

    /** The first label of the gmail POP3 server, "pop" of "pop.gmail.com". */
    public static String getPop3HostPrefix(Context context) {
        String server = getPop3GmailServer(context);
        // The server resource must contain a dot; without one indexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException.
        return server.substring(0, server.indexOf('.'));
    }

    public static boolean isSmtp(Context context, String protocol) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.protocol_smtp).equalsIgnoreCase(protocol);
    }

    public static String getSmtpProtocol(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.protocol_smtp);
    }

    public static String getProtocolAccountType(Context context, String protocol) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        // Only the EAS protocol maps to the Exchange account type; any other value, including
        // POP3, SMTP, unknown strings and null, gets the IMAP account type.
        if (context.getString(R.string.protocol_eas).equalsIgnoreCase(protocol)) {
            return getExchangeAccountType(context);
        }
        return getImapAccountType(context);
    }

    public static String getExchangeAccountType(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.account_manager_type_exchange);
    }

    public static String getImapAccountType(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        return context.getString(R.string.account_manager_type_imap);
    }

    /**
     * Tells whether a mailbox of the given type can be refreshed and searched in the given
     * protocol.
     *
     * @param mailboxType the type of the mailbox ({@code Mailbox.type})
     * @return <code>true</code> if a mailbox of this type can be refreshed and searched in this
     *  protocol, false otherwise
     */
    public static boolean isFlagCompatible(Context context, String protocol, int mailboxType) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        // The branches are tried in the order EAS, IMAP, POP3, so a protocol is judged by the
        // first one it matches.
        if (isEas(context, protocol)) {
            // EAS rejects mailbox types 3, 4, 8 and any type of 256 or more. IMAP rejects only 3, 4
            // and 8. An unknown protocol rejects every type.
            return !(mailboxType == 3
                    || mailboxType == 4
                    || mailboxType == 8
                    || mailboxType >= 256);
        } else if (isImap(context, protocol)) {
            // For example, type 300 is accepted here but rejected under EAS, while type 5 is
            // accepted by both protocols.
            return !(mailboxType == 3
                    || mailboxType == 4
                    || mailboxType == 8);
        } else if (isPop3(context, protocol)) {
            // POP3 accepts only mailbox type 0.
            return !(mailboxType != 0);
        } else {
            // A null protocol also lands here, since each check above returns false for null.
            return false;
        }
    }
}
