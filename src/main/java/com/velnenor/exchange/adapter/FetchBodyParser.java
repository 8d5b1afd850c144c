/*
 * Reads a fetch response from the tag stream supplied by Parser, collecting one FetchedBody for
 * each fetch entry. parse first requires root tag 1285, then treats top-level tag 1293 as a status
 * that must equal 1 and hands tag 1294 to parseFetchResponse. From there parseFetchEntry fills a
 * body from tags 1291, 1293 and 13, and parseBody passes tag 1098 to parseBodyContent for the
 * type, partial flag and text. Each loop reads the children of its element until nextTag reports
 * END, and skips tags it does not know.
 */
package com.velnenor.exchange.adapter;

import android.text.TextUtils;

import com.velnenor.exchange.CommandStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FetchBodyParser extends Parser {

    public static class FetchedBody {
        public String bodyId;
        public String bodyText;
        public String bodyType;

        /**
         * Only the codes "2", "1" and "4" are recognised; any other or missing bodyType makes all
         * three checks false.
         */
        public boolean isHtml() {
            return "2".equals(bodyType);
        }

        public boolean isPlainText() {
            return "1".equals(bodyType);
        }

        public boolean isMime() {
            return "4".equals(bodyType);
        }

        /**
         * Set from tag 1293 inside an entry and stays false when that tag is absent.
         */
        public boolean isTruncated;

        public boolean isPartial;


        /**
         * isPartial is not considered: a partial body that has an id and a type and is not
         * truncated still counts as complete.
         */
        public boolean isComplete() {
            return !TextUtils.isEmpty(bodyId)
                    && !TextUtils.isEmpty(bodyType)
                    && !isTruncated;
        }
    }

    /**
     * Filled in document order; getBodies returns this same list rather than a copy.
     */
    private ArrayList<FetchedBody> bodies = new ArrayList<FetchedBody>();


    public FetchBodyParser(InputStream in) throws IOException {
        super(in);
    }

    private void parseBody(FetchedBody pBody) throws IOException {
        while (nextTag(1291) != END) {
            if (tag == 1098) {
                parseBodyContent(pBody);
            } else {
                skipTag();
            }
        }
    }

    private void parseFetchResponse() throws IOException {
        while (nextTag(1294) != END) {
            if (tag == 1286) {
                parseFetchEntry();
            } else {
                skipTag();
            }
        }
    }

    private void parseBodyContent(FetchedBody result) throws IOException {
        // Starts empty, so bodyText is "" rather than null when no 1099 tag appears; if several
        // appear, the last one wins.
        String value = "";
        while (nextTag(1098) != END) {
            switch (tag) {
                case 1094:
                    result.bodyType = getValue();
                    break;
                case 1101:
                    result.isPartial = getValueInt() == 1;
                    break;
                case 1099:
                    value = getValue();
                    break;
                default:
                    skipTag();
            }

        }

        result.bodyText = value;
    }

    private void parseFetchEntry() throws IOException {
        FetchedBody pendingBody = new FetchedBody();
        while (nextTag(1286) != END) {
            if (tag == 1291) {
                parseBody(pendingBody);
            } else if (tag == 1293) {
                // A value of 1 means not truncated; any other value, e.g. 0, marks the body
                // truncated.
                pendingBody.isTruncated = getValueInt() != 1;
            } else if (tag == 13) {
                pendingBody.bodyId = getValue();
            } else {
                skipTag();
            }
        }

        // Added even when the id or type is missing, so callers must use isComplete to filter.
        bodies.add(pendingBody);
    }

    public ArrayList<FetchedBody> getBodies() {
        return bodies;
    }

    /**
     * Parses the fetch response.
     */
    @Override
    public boolean parse() throws CommandStatusException, IOException {
        // Any other root tag aborts before anything is read into bodies.
        if (nextTag(START_DOCUMENT) != 1285) {
            throw new IOException();
        }
        int status = 0;

        while (nextTag(START_DOCUMENT) != DONE) {
            switch (tag) {
                case 1293: {
                    status = getValueInt();
                    // Bodies parsed before a failing status stay in the list when the exception is
                    // thrown.
                    if (status != 1) {
                        throw new CommandStatusException(status);
                    }
                    break;
                }
                case 1294:
                    parseFetchResponse();
                    break;
                default:
                    skipTag();
            }
        }

        // Always false; results are read through getBodies.
        return false;
    }

}
