/*
 * Header names that HeaderUtils stores by default for reply threading.
 */
package com.velnenor.emailcommon.provider;

public interface HeaderNames {
    public static final String IN_REPLY_TO = "In-Reply-To";
    public static final String REFERENCES = "References";
}
