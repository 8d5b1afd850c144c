/*
 * Talks to an IMAP server. getFolder wraps a name in an ImapFolder, and openConnection creates and
 * opens a new ImapConnection on each call. listFolders opens its own connection, sends LIST for
 * every mailbox, builds a FolderInfo from each LIST reply and logs out even when reading fails.
 * Folder names travel in IMAP's modified UTF-7, so encodeFolderName and decodeFolderName convert
 * between that form and Java strings, and listFolders decodes each name it receives. checkSettings
 * tests the host auth by opening a connection and logging out.
 */
package com.velnenor.email.mail.store;

import android.content.Context;

import com.velnenor.email.mail.Store;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * An IMAP server (RFC 3501): lists the account's folders and hands out {@link ImapFolder}s, each
 * with a connection of its own.
 */
public class ImapStore extends Store {

    public ImapStore(Context context, HostAuth hostAuth) {
        super(context, hostAuth);
    }

    public ImapFolder getFolder(String name) {
        return new ImapFolder(this, name);
    }

    /** A logged-in connection to the server. */
    ImapConnection openConnection() throws MessagingException {
        ImapConnection connection = new ImapConnection(mHostAuth);
        connection.open();
        return connection;
    }

    @Override
    public void checkSettings() throws MessagingException {
        // If the connection opens without throwing, the settings pass; a failure in open reaches
        // the caller as its MessagingException.
        openConnection().logout();
    }

    /** A folder on the server as LIST names it. */
    public static class FolderInfo {
        public String name;
        /** The hierarchy delimiter, or null if flat. */
        public String delimiter;
        /** LIST attributes, special use included (\Noselect, \Drafts, \Sent, \Trash...). */
        public List<String> attributes = new ArrayList<>();
    }

    /** All folders of the account. */
    public List<FolderInfo> listFolders() throws MessagingException {
        ImapConnection connection = openConnection();
        try {
            List<FolderInfo> folders = new ArrayList<>();
            // The empty reference with the * wildcard asks for every mailbox at every level of the
            // hierarchy. Untagged replies other than LIST lines are skipped.
            for (ImapConnection.Response r : connection.execute("LIST \"\" \"*\"", null)) {
                if (!r.is(0, "LIST")) {
                    continue;
                }
                FolderInfo folder = new FolderInfo();
                // Item 1 is the parenthesised attribute list, item 2 the delimiter and item 3 the
                // name, as in * LIST (\HasNoChildren) "/" INBOX.
                for (Object attribute : r.getList(1)) {
                    folder.attributes.add((String) attribute);
                }
                String delimiter = r.getString(2);
                // A flat namespace arrives as NIL in any letter case and is stored as null.
                folder.delimiter = "NIL".equalsIgnoreCase(delimiter) ? null : delimiter;
                Object name = r.items.get(3);
                // A name sent as a literal is held as raw bytes, and one sent as a string is held
                // as text. Both become text and are then decoded from modified UTF-7.
                folder.name = decodeFolderName(name instanceof byte[]
                        ? new String((byte[]) name, StandardCharsets.UTF_8) : (String) name);
                folders.add(folder);
            }
            return folders;
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        } finally {
            // Runs after a successful list and after an IOException alike, so the connection
            // opened above is released in both cases.
            connection.logout();
        }
    }

    /** Encodes a folder name in IMAP's modified UTF-7 (RFC 3501 5.1.3). */
    static String encodeFolderName(String name) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            // Printable ASCII is copied as is, except '&'. Because '&' starts an encoded run, it
            // is written as "&-", so "A&B" encodes to "A&-B".
            if (c >= 0x20 && c <= 0x7e) {
                out.append(c == '&' ? "&-" : String.valueOf(c));
                i++;
            } else {
                int start = i;
                // Gathers the whole run of non-printable characters so that they share one &...-
                // section.
                while (i < name.length() && (name.charAt(i) < 0x20 || name.charAt(i) > 0x7e)) {
                    i++;
                }
                byte[] utf16 = name.substring(start, i).getBytes(StandardCharsets.UTF_16BE);
                // Modified UTF-7 is UTF-16BE in base64 without padding, with ',' in place of '/'.
                // For example, U+00E9 gives bytes 00 E9, which become base64 "AOk" and are written
                // as "&AOk-".
                out.append('&').append(Base64.getEncoder().withoutPadding()
                        .encodeToString(utf16).replace('/', ',')).append('-');
            }
        }
        return out.toString();
    }

    /** Decodes a folder name from IMAP's modified UTF-7. */
    static String decodeFolderName(String name) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            // An '&' opens an encoded section that ends at the next '-'. For any other character,
            // or an '&' with no '-' after it, end stays -1 and the character is copied.
            int end = c == '&' ? name.indexOf('-', i) : -1;
            if (end < 0) {
                out.append(c);
                i++;
            } else if (end == i + 1) {
                out.append('&');
                i = end + 1;
            } else {
                // Reverses the encoding: ',' goes back to '/', the base64 becomes UTF-16BE bytes,
                // and the bytes become text, so "&AOk-" yields U+00E9.
                byte[] utf16 = Base64.getDecoder().decode(name.substring(i + 1, end)
                        .replace(',', '/'));
                out.append(new String(utf16, StandardCharsets.UTF_16BE));
                i = end + 1;
            }
        }
        return out.toString();
    }
}
