/*
 * Reaches a POP3 mailbox. getFolder and checkSettings each create a Pop3Folder, the only folder
 * the protocol has. open connects through a MailTransport, reads the greeting, switches to TLS
 * with STLS when the host auth asks, logs in with USER and PASS and records the count from STAT.
 * getMessages, fetchMessage and deleteMessage need an open folder, which checkOpen enforces; each
 * sends its command over the folder's one connection and closes the folder on an I/O error. close
 * sends QUIT, which lets the server remove the messages marked by DELE, and then drops the
 * transport.
 */
package com.velnenor.email.mail.store;

import android.content.Context;

import com.velnenor.email.mail.Store;
import com.velnenor.email.mail.transport.MailTransport;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.HostAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A POP3 server (RFC 1939): one folder, the inbox, whose messages are listed by UIDL, fetched
 * with RETR and deleted with DELE (done when the folder is closed).
 */
public class Pop3Store extends Store {

    public Pop3Store(Context context, HostAuth hostAuth) {
        super(context, hostAuth);
    }

    /** The inbox; POP3 has no other folder. */
    public Pop3Folder getFolder(String name) {
        // The name is ignored; each call returns a new folder with no connection yet.
        return new Pop3Folder();
    }

    @Override
    public void checkSettings() throws MessagingException {
        Pop3Folder folder = new Pop3Folder();
        // Opening runs the whole greeting, TLS and login sequence, so any bad setting shows up as
        // the exception from open. close then sends QUIT.
        folder.open(Folder.OpenMode.READ_WRITE);
        folder.close(false);
    }

    /** The POP3 inbox, with a connection of its own while open. */
    public class Pop3Folder extends Folder {
        /**
         * Null until open, and set back to null by close. isOpen is judged by it.
         */
        private MailTransport mTransport;
        /**
         * Stays -1 until open has read the STAT reply.
         */
        private int mMessageCount = -1;

        @Override
        public synchronized void open(OpenMode mode) throws MessagingException {
            // A second open on a live connection keeps the existing session.
            if (isOpen()) {
                return;
            }
            mTransport = new MailTransport("POP3", mHostAuth, 110, 995);
            mTransport.open();
            try {
                // No command is sent here: this reads the server's greeting, and a -ERR greeting
                // throws.
                command(null, null);
                if (mTransport.canTryTls()) {
                    // CAPA returns capabilities one per line, and STLS must appear as a line of
                    // its own. A server that rejects CAPA or lacks that line cannot provide the
                    // TLS the host auth asks for, so opening fails.
                    if (!command("CAPA", null) || !readMultiLine().contains("STLS")) {
                        throw new MessagingException(MessagingException.TLS_REQUIRED);
                    }
                    command("STLS", null);
                    // The handshake replaces the socket and its streams, so all later commands go
                    // over TLS.
                    mTransport.reopenTls();
                }
                // With false passed, a -ERR from USER or PASS returns false instead of throwing.
                // Either refusal is then reported as an authentication failure that carries the
                // server's last reply. The PASS line is logged with its password masked.
                if (!command("USER " + mHostAuth.mLogin, null, false)
                        || !command("PASS " + mHostAuth.mPassword, "PASS [password]", false)) {
                    throw new MessagingException(MessagingException.AUTHENTICATION_FAILED,
                            mLastResponse);
                }
                command("STAT", null);
                // A STAT reply reads "+OK count size", so the second field is the count; "+OK 3
                // 4520" gives 3.
                mMessageCount = Integer.parseInt(mLastResponse.split(" ")[1]);
            } catch (IOException e) {
                close(false);
                throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
            } catch (MessagingException | RuntimeException e) {
                close(false);
                throw e;
            }
        }

        /**
         * The latest reply line, which open reads for the STAT count and for the authentication
         * error text.
         */
        private String mLastResponse;

        /** Sends a command (none: reads the greeting); false on -ERR when allowed, else throws. */
        private boolean command(String command, String sensitive, boolean errorThrows)
                throws IOException, MessagingException {
            if (command != null) {
                mTransport.writeLine(command, sensitive);
            }
            mLastResponse = mTransport.readLine();
            if (mLastResponse.startsWith("+OK")) {
                return true;
            }
            // Any reply that does not begin with +OK counts as an error.
            if (errorThrows) {
                throw new MessagingException(mLastResponse);
            }
            return false;
        }

        /**
         * This shorter form throws on every error reply.
         */
        private boolean command(String command, String sensitive)
                throws IOException, MessagingException {
            return command(command, sensitive, true);
        }

        /** Reads the lines of a multi-line answer up to ".", undoing dot-stuffing. */
        private List<String> readMultiLine() throws IOException {
            List<String> lines = new ArrayList<>();
            String line;
            // A line holding only a dot ends the answer, and a line that starts with a dot loses
            // one, so ".." comes back as ".".
            while (!(line = mTransport.readLine()).equals(".")) {
                lines.add(line.startsWith(".") ? line.substring(1) : line);
            }
            return lines;
        }

        @Override
        public boolean isOpen() {
            return mTransport != null && mTransport.isOpen();
        }

        @Override
        public int getMessageCount() {
            return mMessageCount;
        }

        private void checkOpen() throws MessagingException {
            if (!isOpen()) {
                throw new MessagingException(MessagingException.IOERROR, "Inbox is not open");
            }
        }

        /** Number, UIDL and size of every message. */
        public List<RemoteMessage> getMessages() throws MessagingException {
            checkOpen();
            try {
                // UIDL and LIST both key their lines by message number. UIDL creates the messages
                // in server order, and this map lets the LIST pass add sizes to those same
                // objects.
                Map<String, RemoteMessage> byNumber = new HashMap<>();
                List<RemoteMessage> messages = new ArrayList<>();
                command("UIDL", null);
                for (String line : readMultiLine()) {
                    // Each UIDL line reads "number uid", for example "1 abc".
                    String[] parts = line.split(" ");
                    RemoteMessage message = new RemoteMessage();
                    message.number = Integer.parseInt(parts[0]);
                    message.uid = parts[1];
                    byNumber.put(parts[0], message);
                    messages.add(message);
                }
                command("LIST", null);
                for (String line : readMultiLine()) {
                    String[] parts = line.split(" ");
                    // A number that LIST reports but UIDL did not is ignored.
                    RemoteMessage message = byNumber.get(parts[0]);
                    if (message != null) {
                        message.size = Integer.parseInt(parts[1]);
                    }
                }
                return messages;
            } catch (IOException e) {
                // After an I/O error the session state is unknown, so the folder is closed and has
                // to be opened again.
                close(false);
                throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
            }
        }

        /**
         * The message (RFC 822) with the given number; with lines >= 0 only its header and that
         * many lines of the body (TOP).
         */
        public byte[] fetchMessage(int number, int lines) throws MessagingException {
            checkOpen();
            try {
                // A negative line count sends RETR for the full message. Otherwise TOP is sent;
                // "TOP 4 0", for example, gets only the header of message 4.
                command(lines < 0 ? "RETR " + number : "TOP " + number + " " + lines, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] line;
                // Bytes are read instead of strings so that message content stays unchanged. Only
                // a line made of a single dot ends the message.
                while ((line = mTransport.readLineBytes()).length != 1 || line[0] != '.') {
                    // Dot-stuffed lines lose their first dot.
                    int skip = line.length > 0 && line[0] == '.' ? 1 : 0;
                    out.write(line, skip, line.length - skip);
                    // readLineBytes strips line ends, so CRLF is written back after each line.
                    out.write('\r');
                    out.write('\n');
                }
                return out.toByteArray();
            } catch (IOException e) {
                close(false);
                throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
            }
        }

        /** Marks the message deleted; the server removes it when the folder is closed. */
        public void deleteMessage(int number) throws MessagingException {
            checkOpen();
            try {
                // An -ERR reply, such as one for an unknown number, throws from command.
                command("DELE " + number, null);
            } catch (IOException e) {
                close(false);
                throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
            }
        }

        /** Ends the session (QUIT commits deletions); the expunge flag is moot for POP3. */
        @Override
        public synchronized void close(boolean expunge) {
            if (isOpen()) {
                try {
                    // Passing false means a refusal of QUIT does not throw. I/O errors are
                    // swallowed below, so the transport is still closed.
                    command("QUIT", null, false);
                } catch (IOException | MessagingException e) {
                    // Closing anyway.
                }
            }
            if (mTransport != null) {
                mTransport.close();
            }
            // Clearing the transport makes isOpen false and lets a later open start a new session.
            mTransport = null;
        }
    }
}
