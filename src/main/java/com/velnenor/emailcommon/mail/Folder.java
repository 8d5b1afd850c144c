package com.velnenor.emailcommon.mail;

/**
 * A folder of messages on a mail server, such as an IMAP mailbox.
 */
public abstract class Folder {
    public enum OpenMode {
        READ_WRITE, READ_ONLY
    }

    public abstract void open(OpenMode mode) throws MessagingException;

    public abstract boolean isOpen();

    public abstract void close(boolean expunge);

    public abstract int getMessageCount();
}
