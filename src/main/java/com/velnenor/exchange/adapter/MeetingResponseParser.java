package com.velnenor.exchange.adapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a MeetingResponse response: the status and calendar id of each answered request.
 */
public class MeetingResponseParser extends Parser {
    private int mStatus;
    private String mCalendarId;

    public MeetingResponseParser(InputStream in) throws IOException {
        super(in);
    }

    public int getStatus() {
        return mStatus;
    }

    /** Server id of the calendar item the server made for an accepted request, if any. */
    public String getCalendarId() {
        return mCalendarId;
    }

    /**
     * @return true when the server accepted the response (status 1).
     */
    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != 519) {
            throw new EasParserException();
        }
        while (nextTag(START_DOCUMENT) != DONE) {
            if (tag == 522) {
                while (nextTag(522) != END) {
                    if (tag == 523) {
                        mStatus = getValueInt();
                    } else if (tag == 517) {
                        mCalendarId = getValue();
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
        return mStatus == 1;
    }
}
