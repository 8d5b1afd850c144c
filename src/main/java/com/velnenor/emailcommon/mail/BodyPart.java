package com.velnenor.emailcommon.mail;

/**
 * One part of a multipart body.
 */
public abstract class BodyPart implements Part {
}
