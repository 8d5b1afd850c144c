package com.velnenor.emailcommon.mail;

/**
 * A whole mail message: a part with the envelope fields of a message.
 */
public abstract class Message implements Part {
    public enum RecipientType {
        TO, CC, BCC
    }

    /** The decoded subject, or null. */
    public abstract String getSubject() throws MessagingException;

    /** The From addresses; an empty array when there is none. */
    public abstract Address[] getFrom();

    /** The recipients of the given kind; an empty array when there is none. */
    public abstract Address[] getRecipients(RecipientType type) throws MessagingException;
}
