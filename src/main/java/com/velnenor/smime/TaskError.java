package com.velnenor.smime;

/**
 * The basic errors that are currently defined for the different types of CMS tasks.
 */
public enum TaskError {
    /** A general error has occurred. */
    GENERIC_ERROR(TaskErrorCode.GENERIC_ERROR_CODE, "Generic exception."),

    /** Indicates a problem with a private key. */
    PRIV_KEY_ERROR(TaskErrorCode.PRIV_KEY_ERROR_CODE, "There was a problem with a private key."),

    /** Indicates a problem with a certificate. */
    PUB_KEY_ERROR(TaskErrorCode.PUB_KEY_ERROR_CODE, "There was a problem with a certificate."),

    /** The verify error. */
    VERIFY_ERROR(TaskErrorCode.VERIFY_ERROR_CODE, "Signature not verified."),

    /** The cms error. */
    CMS_ERROR(TaskErrorCode.CMS_ERROR_CODE, "CMS exception while working with content."),

    /** The sign error. */
    SIGN_ERROR(TaskErrorCode.SIGN_ERROR_CODE, "Sign failed."),

    /** The pub key expired. */
    PUB_KEY_EXPIRED(TaskErrorCode.PUB_KEY_EXPIRED_CODE, "Certificate expired."),

    /** The invalid params error. */
    INVALID_PARAMS_ERROR(TaskErrorCode.INVALID_PARAMS_ERROR_CODE, "Invalid parameters."),

    /** The pub key not valid yet error. */
    PUB_KEY_NOTVALID_YET(TaskErrorCode.PUB_KEY_NOTVALID_YET_CODE, "Certificate not valid yet.");

    /**
     * Several constants can in principle share one code; only the code's ordinal reaches toString.
     */
    private final TaskErrorCode code;

    private final String description;

    /**
     * Instantiates a new task error.
     *
     * @param code the code
     * @param description the description
     */
    TaskError(TaskErrorCode code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the code's ordinal followed by the description.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // Prints the ordinal of the TaskErrorCode, not of this constant, so reordering
        // TaskErrorCode's constants changes every printed number while the descriptions stay put.
        return code.ordinal() + ": " + description;
    }
}
