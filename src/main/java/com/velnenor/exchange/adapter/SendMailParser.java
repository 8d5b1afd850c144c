package com.velnenor.exchange.adapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * The parser of the send mail response.
 */
public class SendMailParser extends Parser {

    private final int rootTag;
    private int status;

    /**
     * Constructor
     * @param in the input stream to parse
     * @param rootTag identifier of the root tag in the wbxml
     */
    public SendMailParser(InputStream in, int rootTag) throws IOException {
        super(in);
        this.rootTag = rootTag;
    }

    /**
     * Gets the status code from the response.
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Parse the response from the server
     * @return true
     */
    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != rootTag) {
            throw new IOException();
        }
        while (nextTag(START_DOCUMENT) != DONE) {
            if (tag == 1362) {
                // Stays 0 when tag 1362 is absent; with several occurrences the last one is kept.
                status = getValueInt();
            } else
                skipTag();
        }
        // Always true; callers must inspect getStatus for the outcome.
        return true;
    }
}
