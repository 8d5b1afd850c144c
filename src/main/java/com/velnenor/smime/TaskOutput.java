package com.velnenor.smime;

import java.io.OutputStream;

/**
 * The interface specifying what needs to be implemented for a given class so it can be written to an output stream.
 */
public interface TaskOutput {

    /**
     * Writes the error to the output stream.
     * @param oStream The OutputStream
     * @param error The error.
     */
    void writeError(OutputStream oStream, TaskError error);

    /**
     * Writes the error message to the output stream.
     * @param oStream The OutputStream
     * @param error The error.
     */
    void writeErrorMessage(OutputStream oStream, TaskError error);

    /**
     * Writes the error code to the output stream.
     * @param oStream The OutputStream
     * @param error The error.
     */
    void writeErrorCode(OutputStream oStream, TaskError error);

    /**
     * Writes the error report to the output stream.
     * @param oStream The OutputStream
     * @param error The error.
     */
    void writeErrorReport(OutputStream oStream, TaskError error);
}
