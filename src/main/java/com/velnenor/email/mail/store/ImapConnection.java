/*
 * Speaks the client side of IMAP over one MailTransport. open() reads the greeting, upgrades with
 * STARTTLS when the transport asks for it, logs in, and re-reads the capability set after each of
 * these steps. sendCommand tags each command with a rising number, and execute or
 * executeWithLiteral gather every response up to the matching tagged one, turning any status but
 * OK into CommandException. readResponse parses one line into a Response whose items are Strings,
 * byte[] literals or nested Lists, so callers such as ImapFolder pick values by index and type.
 * Commands share one stream and one tag counter without locking, so calls must not overlap.
 */
package com.velnenor.email.mail.store;

import com.velnenor.email.FixedLengthInputStream;
import com.velnenor.email.PeekableInputStream;
import com.velnenor.email.mail.transport.MailTransport;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.HostAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One logged-in IMAP connection: sends tagged commands and parses the server's responses
 * (atoms, quoted strings, literals and parenthesized lists).
 */
class ImapConnection {

    /** A response line: its tag ("*" untagged, "+" continuation), items, and status text. */
    static class Response {
        String tag;
        /**
         * Each item is a String (atom or quoted string), a byte[] (literal) or a List<Object> of
         * these, nested as the parentheses were; "* 12 FETCH (UID 7)" gives "12", "FETCH" and a
         * list of "UID" and "7".
         */
        final List<Object> items = new ArrayList<>();
        /** For OK/NO/BAD/BYE/PREAUTH and continuations: the rest of the line. */
        String text;

        /**
         * Any tag other than "*" and "+" counts as tagged, including the tag of a different
         * command.
         */
        boolean isTagged() {
            return !"*".equals(tag) && !"+".equals(tag);
        }

        /**
         * Null both past the end and for a literal or list item, so is() returns false there
         * instead of throwing.
         */
        String getString(int index) {
            Object item = index < items.size() ? items.get(index) : null;
            return item instanceof String ? (String) item : null;
        }

        boolean is(int index, String atom) {
            return atom.equalsIgnoreCase(getString(index));
        }

        @SuppressWarnings("unchecked")
        List<Object> getList(int index) {
            Object item = index < items.size() ? items.get(index) : null;
            return item instanceof List ? (List<Object>) item : null;
        }
    }

    /** A command that the server answered with NO or BAD. */
    static class CommandException extends MessagingException {
        public static final long serialVersionUID = -1;

        CommandException(String text) {
            super(text);
        }
    }

    private final HostAuth mHostAuth;
    private MailTransport mTransport;
    /**
     * Tags start at 1 and grow by one per command for the connection's whole life; readUntilTagged
     * matches replies by this text.
     */
    private int mNextTag = 1;
    /**
     * Holds upper-cased tokens of the last CAPABILITY reply; hasCapability compares
     * case-sensitively, so callers pass upper case.
     */
    private final Set<String> mCapabilities = new HashSet<>();

    ImapConnection(HostAuth hostAuth) {
        mHostAuth = hostAuth;
    }

    /** Connects, starts TLS when asked, and logs in. */
    void open() throws MessagingException {
        // 143 and 993 are the well-known IMAP ports for plain and implicit-TLS connections.
        mTransport = new MailTransport("IMAP", mHostAuth, 143, 993);
        mTransport.open();
        try {
            // The server speaks first; a BYE greeting refuses the session and is reported as an
            // I/O error before any command is sent.
            Response greeting = readResponse();
            if (greeting.is(0, "BYE")) {
                throw new MessagingException(MessagingException.IOERROR, greeting.text);
            }
            capabilities();
            // When TLS is to be tried, a server without STARTTLS fails the open instead of going
            // on in plain text.
            if (mTransport.canTryTls()) {
                if (!mCapabilities.contains("STARTTLS")) {
                    throw new MessagingException(MessagingException.TLS_REQUIRED);
                }
                execute("STARTTLS", null);
                mTransport.reopenTls();
                // IMAP requires forgetting capabilities advertised before TLS, so they are fetched
                // again over the encrypted channel.
                capabilities();
            }
            // A PREAUTH greeting means the session is already authenticated, so LOGIN is skipped.
            if (!greeting.is(0, "PREAUTH")) {
                try {
                    // Only the second form, with the password masked, is given as the log text; a
                    // NO or BAD reply becomes AUTHENTICATION_FAILED with the server's text.
                    execute("LOGIN " + quote(mHostAuth.mLogin) + " " + quote(mHostAuth.mPassword),
                            "LOGIN " + mHostAuth.mLogin + " [password]");
                } catch (CommandException e) {
                    throw new MessagingException(MessagingException.AUTHENTICATION_FAILED,
                            e.getMessage());
                }
                // Servers may list more capabilities, such as IDLE, once logged in, so the set is
                // refreshed.
                capabilities();
            }
        } catch (IOException e) {
            // Both failure paths close the transport before propagating; IOExceptions are wrapped
            // as IOERROR.
            close();
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        } catch (MessagingException e) {
            close();
            throw e;
        }
    }

    private void capabilities() throws IOException, MessagingException {
        mCapabilities.clear();
        // For "* CAPABILITY IMAP4rev1 STARTTLS IDLE" this adds IMAP4REV1, STARTTLS and IDLE; item
        // 0, the word CAPABILITY, is skipped, and the tagged OK line adds nothing.
        for (Response r : execute("CAPABILITY", null)) {
            if (r.is(0, "CAPABILITY")) {
                for (int i = 1; i < r.items.size(); i++) {
                    mCapabilities.add(r.getString(i).toUpperCase(Locale.US));
                }
            }
        }
    }

    boolean hasCapability(String capability) {
        return mCapabilities.contains(capability);
    }

    boolean isOpen() {
        // close() keeps mTransport, so after it this depends on the transport's own open state.
        return mTransport != null && mTransport.isOpen();
    }

    MailTransport getTransport() {
        return mTransport;
    }

    /** Sends a command; returns its tag. The sensitive form is what the log shows. */
    String sendCommand(String command, String sensitive) throws IOException {
        // Post-increment, so the first command is tagged "1" and the next "2".
        String tag = Integer.toString(mNextTag++);
        mTransport.writeLine(tag + " " + command, sensitive == null ? null : tag + " " + sensitive);
        return tag;
    }

    /** Runs a command and returns all its responses, the tagged OK last. */
    List<Response> execute(String command, String sensitive)
            throws IOException, MessagingException {
        return readUntilTagged(sendCommand(command, sensitive));
    }

    /** Runs a command with a literal argument (APPEND), sent once the server asks for it. */
    List<Response> executeWithLiteral(String command, byte[] literal)
            throws IOException, MessagingException {
        // Announces a synchronizing literal, e.g. APPEND "INBOX" (\Seen) {512}; the server must
        // answer "+" before the bytes go out, and any other reply becomes CommandException.
        String tag = sendCommand(command + " {" + literal.length + "}", null);
        Response r = readResponse();
        if (!"+".equals(r.tag)) {
            throw new CommandException(r.text);
        }
        // The raw bytes are written as they are, then the empty line supplies the CRLF that ends
        // the command.
        mTransport.getOutputStream().write(literal);
        mTransport.writeLine("", null);
        return readUntilTagged(tag);
    }

    /**
     * Untagged lines and lines with other tags are collected too, so callers scan the list for
     * data such as EXISTS or SEARCH; only the matching tag stops the loop.
     */
    List<Response> readUntilTagged(String tag) throws IOException, MessagingException {
        List<Response> responses = new ArrayList<>();
        while (true) {
            Response r = readResponse();
            responses.add(r);
            if (tag.equals(r.tag)) {
                if (!r.is(0, "OK")) {
                    throw new CommandException(r.text);
                }
                return responses;
            }
        }
    }

    /** Reads one response line, literals included. */
    Response readResponse() throws IOException {
        PeekableInputStream in = mTransport.getInputStream();
        Response r = new Response();
        r.tag = readAtom(in);
        // A continuation carries free text, so it is not split into items.
        if ("+".equals(r.tag)) {
            r.text = readRestOfLine(in);
            return r;
        }
        while (true) {
            int c = in.peek();
            if (c == -1) {
                throw new IOException("End of stream reached");
            } else if (c == ' ') {
                in.read();
            } else if (c == '\r' || c == '\n') {
                readRestOfLine(in);
                return r;
            } else {
                Object item = readItem(in);
                r.items.add(item);
                // Only a status word in first place takes the rest of the line as text: "3 OK
                // [READ-WRITE] done" gives items ["OK"] and text "[READ-WRITE] done", while "* 5
                // EXISTS" keeps both words as items.
                if (r.items.size() == 1 && item instanceof String && isStatus((String) item)) {
                    r.text = readRestOfLine(in).trim();
                    return r;
                }
            }
        }
    }

    private static boolean isStatus(String s) {
        return s.equalsIgnoreCase("OK") || s.equalsIgnoreCase("NO") || s.equalsIgnoreCase("BAD")
                || s.equalsIgnoreCase("BYE") || s.equalsIgnoreCase("PREAUTH");
    }

    /**
     * The first byte picks the item kind; the byte that ends an atom is left unread for the
     * caller.
     */
    private static Object readItem(PeekableInputStream in) throws IOException {
        int c = in.peek();
        if (c == '(') {
            in.read();
            List<Object> list = new ArrayList<>();
            while (true) {
                c = in.peek();
                if (c == ')') {
                    in.read();
                    return list;
                } else if (c == ' ') {
                    in.read();
                } else if (c == -1 || c == '\r' || c == '\n') {
                    throw new IOException("Unterminated list");
                } else {
                    list.add(readItem(in));
                }
            }
        } else if (c == '"') {
            in.read();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((c = in.read()) != '"') {
                if (c == -1) {
                    throw new IOException("Unterminated string");
                }
                // A backslash takes the next byte as it is; bytes are decoded as UTF-8 only at the
                // end, so multibyte characters stay whole.
                out.write(c == '\\' ? in.read() : c);
            }
            return out.toString("UTF-8");
        } else if (c == '{') {
            in.read();
            // For "{5}\r\nhello" the digits give 5, the CRLF after the brace is dropped, and
            // exactly 5 bytes are read.
            int length = Integer.parseInt(readUntil(in, '}'));
            readRestOfLine(in);
            byte[] literal = new byte[length];
            InputStream data = new FixedLengthInputStream(in, length);
            int offset = 0;
            // A single read may return fewer bytes than asked, so this loops until the array is
            // full; the result stays byte[] so callers can tell literals from strings by type.
            while (offset < length) {
                int n = data.read(literal, offset, length - offset);
                if (n == -1) {
                    throw new IOException("End of stream in literal");
                }
                offset += n;
            }
            return literal;
        }
        // Anything else, NIL and numbers included, comes back as a String atom.
        return readAtom(in);
    }

    /** Reads an atom; brackets ("BODY[1.2]", "[READ-WRITE]") may hold spaces and parens. */
    private static String readAtom(PeekableInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Bracket depth keeps "BODY[HEADER.FIELDS (SUBJECT)]" as one atom; spaces and parentheses
        // end an atom only at depth 0.
        int depth = 0;
        while (true) {
            int c = in.peek();
            if (c == -1 || c == '\r' || c == '\n'
                    || (depth == 0 && (c == ' ' || c == '(' || c == ')'))) {
                return sb.toString();
            }
            in.read();
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            // Each byte becomes one char directly, unlike quoted strings and rest-of-line text,
            // which are decoded as UTF-8.
            sb.append((char) c);
        }
    }

    private static String readUntil(InputStream in, char end) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != end) {
            if (c == -1) {
                throw new IOException("End of stream reached");
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    private static String readRestOfLine(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("End of stream reached");
            }
            // Every CR is dropped, not only the one before LF, and the LF itself is consumed.
            if (c != '\r') {
                out.write(c);
            }
        }
        return out.toString("UTF-8");
    }

    /** Quotes a string argument, escaping backslashes and quotes. */
    static String quote(String s) {
        // Null becomes an empty quoted string; backslashes are doubled before quotes are escaped,
        // so the added backslashes are not doubled again: a"b\c becomes "a\"b\\c".
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    /** Logs out and closes; safe to call more than once. */
    void logout() {
        // LOGOUT is tried only while open, and its failure is ignored so that close always runs.
        if (isOpen()) {
            try {
                execute("LOGOUT", null);
            } catch (IOException | MessagingException e) {
                // Closing anyway.
            }
        }
        close();
    }

    void close() {
        if (mTransport != null) {
            mTransport.close();
        }
    }
}
