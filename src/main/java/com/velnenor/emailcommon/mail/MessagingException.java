package com.velnenor.emailcommon.mail;

/**
 * An error in mail handling. The exception type tells the kind of failure; the error screens,
 * banners and notifications switch on it and on the severity that it maps to.
 */
public class MessagingException extends Exception {
    public static final long serialVersionUID = -1;

    public static final int UNSPECIFIED_EXCEPTION = 0;
    public static final int IOERROR = 1;
    public static final int TLS_REQUIRED = 2;
    public static final int AUTH_REQUIRED = 3;
    public static final int GENERAL_SECURITY = 4;
    public static final int AUTHENTICATION_FAILED = 5;
    public static final int SECURITY_POLICIES_REQUIRED = 7;
    public static final int SECURITY_POLICIES_UNSUPPORTED = 8;
    public static final int PROTOCOL_VERSION_UNSUPPORTED = 9;
    public static final int CERTIFICATE_VALIDATION_ERROR = 10;
    public static final int AUTODISCOVER_AUTHENTICATION_FAILED = 11;
    public static final int AUTHENTICATION_FAILED_OR_SERVER_ERROR = 13;
    public static final int ACCESS_DENIED = 14;
    public static final int ATTACHMENT_NOT_FOUND = 15;
    public static final int CLIENT_CERTIFICATE_REQUIRED = 16;
    public static final int CLIENT_CERTIFICATE_ERROR = 17;
    public static final int SERVER_ERROR = 19;
    public static final int SMIME_ENCRYPTION_ERROR = 20;
    public static final int SMIME_SIGNING_ERROR = 21;
    public static final int MESSAGE_TOO_BIG = 22;
    public static final int MESSAGE_PERMANENTLY_REJECTED = 23;
    public static final int STORAGE_FULL = 24;
    public static final int BLOCKED_BY_POLICY = 26;
    public static final int UNSPECIFIED_SETUP_EXCEPTION = 27;
    public static final int SMTP_AUTHENTICATION_FAILED = 28;
    public static final int IOERROR_DUE_TO_AIRPLANE_MODE = 29;
    public static final int SEND_QUOTA_EXCEEDED = 30;
    public static final int FAILED_TO_LOAD_ATTACHMENT = 31;
    public static final int UNKNOWN_OR_SELF_SIGNED_CA = 32;
    public static final int ATTACHMENT_REFUSED_BY_SERVER = 33;
    public static final int IOERROR_SEND = 34;
    public static final int ATTACHMENT_NOT_FOUND_ON_CLIENT = 35;

    /**
     * How much an error matters to the user. The banner keeps the error shown until one of the
     * same or an earlier-declared severity comes, so the most severe is declared first and LOW
     * last. A recoverable error stays on the banner until the user acts on it.
     */
    public enum ErrorSeverity {
        HIGH_WITH_ACTION_NEEDED(true),
        HIGH_INFORMATIVE(true),
        MEDIUM_WITH_ACTION_NEEDED(true),
        MEDIUM(false),
        LOW(false);

        private final boolean mRecoverable;

        ErrorSeverity(boolean recoverable) {
            mRecoverable = recoverable;
        }

        public boolean isRecoverable() {
            return mRecoverable;
        }
    }

    protected int mExceptionType;

    public MessagingException(String message) {
        this(UNSPECIFIED_EXCEPTION, message, null);
    }

    public MessagingException(String message, Throwable throwable) {
        this(UNSPECIFIED_EXCEPTION, message, throwable);
    }

    public MessagingException(int exceptionType) {
        this(exceptionType, null, null);
    }

    public MessagingException(int exceptionType, String message) {
        this(exceptionType, message, null);
    }

    public MessagingException(int exceptionType, String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = exceptionType;
    }

    public int getExceptionType() {
        return mExceptionType;
    }

    /**
     * Errors the user must act on (credentials, storage, policies) come first; failures to send
     * a given message are medium; connection trouble that heals by itself is low.
     */
    public ErrorSeverity getErrorSeverity() {
        switch (mExceptionType) {
            case AUTHENTICATION_FAILED:
            case SMTP_AUTHENTICATION_FAILED:
            case STORAGE_FULL:
            case SECURITY_POLICIES_UNSUPPORTED:
            case BLOCKED_BY_POLICY:
                return ErrorSeverity.HIGH_WITH_ACTION_NEEDED;
            case IOERROR_DUE_TO_AIRPLANE_MODE:
                return ErrorSeverity.HIGH_INFORMATIVE;
            case FAILED_TO_LOAD_ATTACHMENT:
            case ATTACHMENT_NOT_FOUND_ON_CLIENT:
            case IOERROR_SEND:
                return ErrorSeverity.MEDIUM_WITH_ACTION_NEEDED;
            case MESSAGE_TOO_BIG:
            case MESSAGE_PERMANENTLY_REJECTED:
            case SEND_QUOTA_EXCEEDED:
            case ATTACHMENT_REFUSED_BY_SERVER:
            case SMIME_ENCRYPTION_ERROR:
            case SMIME_SIGNING_ERROR:
            case SERVER_ERROR:
                return ErrorSeverity.MEDIUM;
            default:
                return ErrorSeverity.LOW;
        }
    }
}
