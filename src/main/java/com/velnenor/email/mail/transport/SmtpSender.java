/*
 * Sends mail over SMTP through a MailTransport that is created anew by each open. open reads the
 * greeting, sends EHLO with the local address literal, upgrades with STARTTLS when the host auth
 * asks and repeats EHLO, then authenticates if both a login and a password are set.
 * sendMessage(long) loads the message row, renders it through SmimeOutput and passes the bytes to
 * the list form. The list form opens if needed and runs MAIL FROM, one RCPT TO per recipient and
 * DATA. command reads multi-line replies and throws on 4xx or 5xx codes, which sendMessage maps to
 * failure kinds; close sends QUIT and drops the transport.
 */
package com.velnenor.email.mail.transport;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.velnenor.email.activity.setup.AccountSetupOutgoing;
import com.velnenor.email.mail.Sender;
import com.velnenor.email.security.SmimeOutput;
import com.velnenor.emailcommon.internet.Rfc822Output;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Sends mail over SMTP (RFC 5321) with STARTTLS (RFC 3207) and AUTH PLAIN or LOGIN (RFC 4954)
 * as the host auth asks.
 */
public class SmtpSender extends Sender {

    /**
     * Null when closed; open replaces it and close clears it.
     */
    private MailTransport mTransport;

    public SmtpSender(Context context, HostAuth hostAuth) {
        super(context, hostAuth);
    }

    /** Connects, says EHLO, starts TLS when asked and logs in when the host auth has a login. */
    public void open() throws MessagingException {
        // Ending any earlier session first lets open be called again without leaving the old
        // connection open.
        close();
        mTransport = new MailTransport("SMTP", mHostAuth, 587, 465);
        mTransport.open();
        try {
            command(null, null);
            InetAddress local = mTransport.getLocalAddress();
            String localHost = "[" + (local instanceof Inet6Address ? "IPv6:" : "")
                    + local.getHostAddress() + "]";
            String capabilities = command("EHLO " + localHost, null);
            if (mTransport.canTryTls()) {
                // When TLS is requested, a server whose EHLO reply does not mention STARTTLS is
                // refused instead of being used without encryption.
                if (!capabilities.contains("STARTTLS")) {
                    throw new MessagingException(MessagingException.TLS_REQUIRED);
                }
                command("STARTTLS", null);
                mTransport.reopenTls();
                // The capabilities learned before TLS are replaced; the second EHLO gives the list
                // that applies inside the encrypted session, and that is the list login reads.
                capabilities = command("EHLO " + localHost, null);
            }
            // Without both a login and a password, the sender carries on without authenticating.
            if (!TextUtils.isEmpty(mHostAuth.mLogin) && !TextUtils.isEmpty(mHostAuth.mPassword)) {
                login(capabilities);
            }
        } catch (IOException e) {
            close();
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        } catch (MessagingException e) {
            close();
            throw e;
        }
    }

    private void login(String capabilities) throws IOException, MessagingException {
        String auth = null;
        // The reply text holds one capability per line with the codes removed. The last line
        // starting with AUTH wins, for example "AUTH LOGIN PLAIN".
        for (String line : capabilities.split("\n")) {
            if (line.toUpperCase(Locale.US).startsWith("AUTH")) {
                auth = line.toUpperCase(Locale.US);
            }
        }
        if (auth == null) {
            throw new MessagingException(MessagingException.AUTH_REQUIRED,
                    "Server offers no authentication");
        }
        try {
            // PLAIN is preferred and takes a single command: NUL, login, NUL and password in
            // base64. Otherwise LOGIN sends the login and the password as separate base64 lines.
            if (auth.contains("PLAIN")) {
                command("AUTH PLAIN " + base64("\0" + mHostAuth.mLogin + "\0"
                        + mHostAuth.mPassword), "AUTH PLAIN [credentials]");
            } else {
                command("AUTH LOGIN", null);
                command(base64(mHostAuth.mLogin), null);
                command(base64(mHostAuth.mPassword), "[password]");
            }
        } catch (MessagingException e) {
            throw new MessagingException(MessagingException.SMTP_AUTHENTICATION_FAILED,
                    e.getMessage());
        }
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a command (none: reads the greeting) and returns the text of its reply, lines joined
     * by newlines; a 4xx or 5xx reply throws.
     */
    private String command(String command, String sensitive)
            throws IOException, MessagingException {
        if (command != null) {
            mTransport.writeLine(command, sensitive);
        }
        StringBuilder text = new StringBuilder();
        String line;
        do {
            line = mTransport.readLine();
            // Each reply line needs at least a three-character code; a shorter line is treated as
            // an I/O error.
            if (line.length() < 3) {
                throw new IOException("Bad SMTP reply: " + line);
            }
            // Keeps the text after the code and separator, so "250-PIPELINING" adds "PIPELINING".
            text.append(line.length() > 4 ? line.substring(4) : "").append('\n');
        } while (line.length() > 3 && line.charAt(3) == '-');
        // Only the final line's code decides the outcome. 2xx and 3xx codes, such as 354 after
        // DATA, return normally.
        if (line.charAt(0) == '4' || line.charAt(0) == '5') {
            throw new MessagingException(line);
        }
        return text.toString();
    }

    @Override
    public void checkSettings() throws MessagingException {
        open();
        close();
    }

    /** Sends the message row (signed or encrypted when it asks) to its To, Cc and Bcc. */
    @Override
    public void sendMessage(long messageId) throws MessagingException {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext,
                messageId);
        if (message == null) {
            throw new MessagingException("Message " + messageId + " not found");
        }
        // With no sender address, MAIL FROM gets the empty path "<>".
        Address from = Address.unpackFirst(message.from);
        List<String> recipients = new ArrayList<>();
        for (Address address : Rfc822Output.getRecipients(message)) {
            recipients.add(address.getAddress());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The whole message is rendered into memory first, so a rendering error fails before
            // any SMTP command is sent.
            SmimeOutput.writeMessage(mContext, message, out);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR_SEND, e.toString(), e);
        }
        sendMessage(from == null ? "" : from.getAddress(), recipients, out.toByteArray());
    }

    /** Sends a message (RFC 822) from the given address to the recipients, opening if needed. */
    public void sendMessage(String from, List<String> recipients, byte[] message)
            throws MessagingException {
        // An empty list is rejected before any connection is made, because SMTP needs at least one
        // RCPT TO.
        if (recipients.isEmpty()) {
            throw new MessagingException(MessagingException.MESSAGE_PERMANENTLY_REJECTED,
                    "No recipients");
        }
        // A sender that is closed or was never opened connects here, so callers may skip open.
        if (mTransport == null || !mTransport.isOpen()) {
            open();
        }
        try {
            command("MAIL FROM:<" + from + ">", null);
            for (String recipient : recipients) {
                // Each recipient is sent as its own command, and a refusal of any one throws and
                // abandons the whole transaction.
                command("RCPT TO:<" + recipient + ">", null);
            }
            command("DATA", null);
            writeDotStuffed(mTransport.getOutputStream(), message);
            // The content follows the 354 reply to DATA, and the lone dot ends it. The reply to
            // the dot is the server's verdict on the message.
            command(".", null);
        } catch (IOException e) {
            // After an I/O error the session state is unknown, so the connection is dropped; the
            // next send reconnects.
            close();
            throw new MessagingException(MessagingException.IOERROR_SEND, e.toString(), e);
        } catch (MessagingException e) {
            // The refused mail transaction is ended, so the next message can start its own.
            try {
                command("RSET", null);
            } catch (IOException | MessagingException rsetError) {
                // If RSET also fails, the session is closed so that the next send reconnects.
                close();
            }
            // 552: too big; other 5xx: refused for good; 4xx: try again later.
            String reply = e.getMessage();
            // "552 too big" maps to MESSAGE_TOO_BIG, "550 No such user" to
            // MESSAGE_PERMANENTLY_REJECTED and "451 Try later" to UNSPECIFIED_EXCEPTION.
            throw new MessagingException(reply.startsWith("552")
                    ? MessagingException.MESSAGE_TOO_BIG : reply.startsWith("5")
                    ? MessagingException.MESSAGE_PERMANENTLY_REJECTED
                    : MessagingException.UNSPECIFIED_EXCEPTION, reply);
        }
    }

    /** Writes the message with CRLF line ends and a dot doubled at the start of a line. */
    private static void writeDotStuffed(OutputStream out, byte[] message) throws IOException {
        boolean lineStart = true;
        for (int i = 0; i < message.length; i++) {
            byte b = message[i];
            // A line-leading dot would otherwise be read as the end of the data, so ".sig" goes
            // out as "..sig".
            if (lineStart && b == '.') {
                out.write('.');
            }
            // A bare LF is written as CRLF, and an existing CRLF is left alone because the
            // previous byte is checked.
            if (b == '\n' && (i == 0 || message[i - 1] != '\r')) {
                out.write('\r');
            }
            out.write(b);
            // Only LF starts a new line; a CR alone does not.
            lineStart = b == '\n';
        }
        // The terminating dot has to start its own line, so a message that does not end in a
        // newline gets a CRLF.
        if (!lineStart) {
            out.write('\r');
            out.write('\n');
        }
    }

    @Override
    public void close() {
        if (mTransport != null) {
            if (mTransport.isOpen()) {
                try {
                    // QUIT is sent only on a live connection, and a refusal or I/O error is
                    // ignored so the socket is still closed.
                    command("QUIT", null);
                } catch (IOException | MessagingException e) {
                    // Closing anyway.
                }
            }
            mTransport.close();
            mTransport = null;
        }
    }

    @Override
    public Class<? extends Activity> getSettingsActivity() {
        return AccountSetupOutgoing.class;
    }
}
