package com.velnenor.email.mail.store;

import com.velnenor.email.mail.Store.RemoteMessage;
import com.velnenor.emailcommon.mail.Folder;
import com.velnenor.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A folder (mailbox) on an IMAP server, with a connection of its own while open: lists, fetches,
 * appends, copies and flags messages by UID, and waits for new mail with IDLE (RFC 2177).
 */
public class ImapFolder extends Folder {

    /** How long one IDLE may wait without a word from the server (the server ends it at 30). */
    private static final int IDLE_READ_TIMEOUT_MS = 31 * 60 * 1000;

    private final ImapStore mStore;
    private final String mName;
    private volatile ImapConnection mConnection;
    private volatile int mMessageCount = -1;
    private OpenMode mMode;

    ImapFolder(ImapStore store, String name) {
        mStore = store;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    private String encodedName() {
        return ImapConnection.quote(ImapStore.encodeFolderName(mName));
    }

    /** Connects and selects the folder (EXAMINE when read-only). */
    public synchronized void open(OpenMode mode) throws MessagingException {
        if (isOpen() && mMode == mode) {
            return;
        }
        close(false);
        ImapConnection connection = mStore.openConnection();
        try {
            List<ImapConnection.Response> responses = connection.execute(
                    (mode == OpenMode.READ_WRITE ? "SELECT " : "EXAMINE ") + encodedName(), null);
            for (ImapConnection.Response r : responses) {
                if (r.is(1, "EXISTS")) {
                    mMessageCount = Integer.parseInt(r.getString(0));
                }
            }
            mConnection = connection;
            mMode = mode;
        } catch (IOException e) {
            connection.close();
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        } catch (MessagingException e) {
            connection.close();
            throw e;
        }
    }

    public boolean isOpen() {
        ImapConnection connection = mConnection;
        return connection != null && connection.isOpen();
    }

    /** The number of messages when last selected or told by the server; -1 before that. */
    public int getMessageCount() {
        return mMessageCount;
    }

    /** Closes the folder, removing \Deleted messages first when asked. */
    public synchronized void close(boolean expunge) {
        ImapConnection connection = mConnection;
        mConnection = null;
        if (connection != null) {
            if (expunge && connection.isOpen()) {
                try {
                    connection.execute("CLOSE", null);
                } catch (IOException | MessagingException e) {
                    // Logging out anyway.
                }
            }
            connection.logout();
        }
    }

    /**
     * Closes the connection at once from any thread, ending a running IDLE. Returns false if
     * the folder had no connection.
     */
    public boolean forceClose() {
        ImapConnection connection = mConnection;
        mConnection = null;
        if (connection == null) {
            return false;
        }
        connection.close();
        return true;
    }

    private ImapConnection checkOpen() throws MessagingException {
        ImapConnection connection = mConnection;
        if (connection == null || !connection.isOpen()) {
            throw new MessagingException(MessagingException.IOERROR, "Folder " + mName
                    + " is not open");
        }
        return connection;
    }

    private List<ImapConnection.Response> execute(String command)
            throws MessagingException {
        ImapConnection connection = checkOpen();
        try {
            return connection.execute(command, null);
        } catch (IOException e) {
            forceClose();
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    /** Runs a command on a connection of its own, for folders that need not be open. */
    private void executeUnselected(String command) throws MessagingException {
        ImapConnection connection = mStore.openConnection();
        try {
            connection.execute(command, null);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        } finally {
            connection.logout();
        }
    }

    public boolean exists() throws MessagingException {
        try {
            executeUnselected("STATUS " + encodedName() + " (MESSAGES)");
            return true;
        } catch (ImapConnection.CommandException e) {
            return false;
        }
    }

    public void create() throws MessagingException {
        executeUnselected("CREATE " + encodedName());
    }

    public void delete() throws MessagingException {
        close(false);
        executeUnselected("DELETE " + encodedName());
    }

    /** The UIDs of the messages that match an IMAP search, such as "ALL" or "SINCE 1-Jan-2026". */
    public List<String> searchUids(String criteria) throws MessagingException {
        List<String> uids = new ArrayList<>();
        for (ImapConnection.Response r : execute("UID SEARCH " + criteria)) {
            if (r.is(0, "SEARCH")) {
                for (int i = 1; i < r.items.size(); i++) {
                    uids.add(r.getString(i));
                }
            }
        }
        return uids;
    }

    /**
     * UID, flags, size and arrival time of the messages in a UID set ("1:*", "3,5,8"), with the
     * whole message when withBody is set.
     */
    public List<RemoteMessage> fetch(String uidSet, boolean withBody) throws MessagingException {
        List<RemoteMessage> messages = new ArrayList<>();
        String items = "(UID FLAGS RFC822.SIZE INTERNALDATE" + (withBody ? " BODY.PEEK[])" : ")");
        for (ImapConnection.Response r : execute("UID FETCH " + uidSet + " " + items)) {
            if (!r.is(1, "FETCH")) {
                continue;
            }
            RemoteMessage message = new RemoteMessage();
            message.number = Integer.parseInt(r.getString(0));
            List<Object> values = r.getList(2);
            for (int i = 0; i + 1 < values.size(); i += 2) {
                String key = String.valueOf(values.get(i)).toUpperCase(Locale.US);
                Object value = values.get(i + 1);
                if (key.equals("UID")) {
                    message.uid = (String) value;
                } else if (key.equals("FLAGS")) {
                    message.flags = new HashSet<>();
                    for (Object flag : (List<?>) value) {
                        message.flags.add((String) flag);
                    }
                } else if (key.equals("RFC822.SIZE")) {
                    message.size = Integer.parseInt((String) value);
                } else if (key.equals("INTERNALDATE")) {
                    message.internalDate = parseInternalDate((String) value);
                } else if (key.startsWith("BODY[") && value instanceof byte[]) {
                    message.raw = (byte[]) value;
                }
            }
            // Unsolicited flag updates of other messages carry no UID.
            if (message.uid != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** One part of a message as stored (still transfer-encoded), by its IMAP part number. */
    public byte[] fetchPart(String uid, String partId) throws MessagingException {
        for (ImapConnection.Response r : execute("UID FETCH " + uid + " (BODY.PEEK["
                + partId + "])")) {
            List<Object> values = r.is(1, "FETCH") ? r.getList(2) : null;
            for (int i = 0; values != null && i + 1 < values.size(); i++) {
                if (values.get(i + 1) instanceof byte[]) {
                    return (byte[]) values.get(i + 1);
                }
            }
        }
        throw new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND,
                "No part " + partId + " in message " + uid);
    }

    private static long parseInternalDate(String date) {
        try {
            return new SimpleDateFormat("d-MMM-yyyy HH:mm:ss Z", Locale.US).parse(date.trim())
                    .getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Stores a message (RFC 822) in this folder with the given flags; returns its UID, or null
     * if the server doesn't tell it (no UIDPLUS).
     */
    public String appendMessage(byte[] message, String... flags) throws MessagingException {
        ImapConnection connection = checkOpen();
        try {
            List<ImapConnection.Response> responses = connection.executeWithLiteral("APPEND "
                    + encodedName() + " (" + String.join(" ", flags) + ")", message);
            String text = responses.get(responses.size() - 1).text;
            // OK [APPENDUID <uidvalidity> <uid>] ...
            if (text != null && text.toUpperCase(Locale.US).startsWith("[APPENDUID ")) {
                return text.substring(1, text.indexOf(']')).split(" ")[2];
            }
            return null;
        } catch (IOException e) {
            forceClose();
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    /**
     * Copies messages to another folder; returns their new UIDs by old UID (empty if the server
     * doesn't tell them).
     */
    public Map<String, String> copyMessages(List<String> uids, String folderName)
            throws MessagingException {
        Map<String, String> newUids = new HashMap<>();
        List<ImapConnection.Response> responses = execute("UID COPY " + String.join(",", uids)
                + " " + ImapConnection.quote(ImapStore.encodeFolderName(folderName)));
        String text = responses.get(responses.size() - 1).text;
        // OK [COPYUID <uidvalidity> <old set> <new set>] ...
        if (text != null && text.toUpperCase(Locale.US).startsWith("[COPYUID ")) {
            String[] parts = text.substring(1, text.indexOf(']')).split(" ");
            List<String> from = expandSet(parts[2]);
            List<String> to = expandSet(parts[3]);
            for (int i = 0; i < from.size() && i < to.size(); i++) {
                newUids.put(from.get(i), to.get(i));
            }
        }
        return newUids;
    }

    private static List<String> expandSet(String set) {
        List<String> uids = new ArrayList<>();
        for (String range : set.split(",")) {
            int colon = range.indexOf(':');
            if (colon < 0) {
                uids.add(range);
            } else {
                long a = Long.parseLong(range.substring(0, colon));
                long b = Long.parseLong(range.substring(colon + 1));
                for (long uid = Math.min(a, b); uid <= Math.max(a, b); uid++) {
                    uids.add(Long.toString(uid));
                }
            }
        }
        return uids;
    }

    /** Sets or clears flags (\Seen, \Flagged, \Deleted...) on the messages. */
    public void setFlags(List<String> uids, boolean value, String... flags)
            throws MessagingException {
        if (uids.isEmpty()) {
            return;
        }
        execute("UID STORE " + String.join(",", uids) + (value ? " +" : " -") + "FLAGS.SILENT ("
                + String.join(" ", flags) + ")");
    }

    /** Removes the messages flagged \Deleted. */
    public void expunge() throws MessagingException {
        execute("EXPUNGE");
    }

    /**
     * Waits for changes with IDLE until cancelled or until the connection is closed (by
     * {@link #forceClose()}, which makes it return normally). Each new or removed message updates
     * the message count and runs onChange.
     */
    public void idle(Runnable onChange, AtomicBoolean cancelled)
            throws IOException, MessagingException {
        ImapConnection connection = checkOpen();
        if (!connection.hasCapability("IDLE")) {
            throw new MessagingException("IDLE not supported by the server");
        }
        try {
            connection.getTransport().setSoTimeout(IDLE_READ_TIMEOUT_MS);
            String tag = connection.sendCommand("IDLE", null);
            ImapConnection.Response r = connection.readResponse();
            if (!"+".equals(r.tag)) {
                throw new ImapConnection.CommandException(r.text);
            }
            while (!cancelled.get()) {
                r = connection.readResponse();
                if (r.is(1, "EXISTS")) {
                    mMessageCount = Integer.parseInt(r.getString(0));
                    onChange.run();
                } else if (r.is(1, "EXPUNGE")) {
                    mMessageCount--;
                    onChange.run();
                } else if (r.is(0, "BYE")) {
                    throw new IOException("Server ended the connection: " + r.text);
                } else if (tag.equals(r.tag)) {
                    return;
                }
            }
            connection.getTransport().writeLine("DONE", null);
            connection.readUntilTagged(tag);
        } catch (IOException e) {
            if (mConnection != connection) {
                // Closed on purpose (cancel or restart).
                return;
            }
            forceClose();
            throw e;
        }
    }
}
