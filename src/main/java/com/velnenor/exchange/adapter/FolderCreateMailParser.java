/*
 * Parses a folder-create response whose root tag must be 467, filling a Result with the status and
 * the values of tags 466 and 456 and skipping all other tags.
 */
package com.velnenor.exchange.adapter;

import android.support.annotation.Nullable;

import com.velnenor.exchange.CommandStatusException;

import java.io.IOException;
import java.io.InputStream;

public class FolderCreateMailParser extends Parser {
    public static class Result {
        public int status;
        @Nullable public String syncKey;
        @Nullable public String serverId;
        /**
         * parse never assigns this field, so it stays null here.
         */
        @Nullable public String clientId;
    }

    /**
     * Null until parse has matched the root tag; stays null if the root tag is wrong.
     */
    @Nullable
    private Result result;

    public FolderCreateMailParser(InputStream in) throws IOException {
        super(in);
    }

    public Result getResult() {
        return result;
    }

    @Override
    public boolean parse() throws CommandStatusException, IOException {
        if (nextTag(START_DOCUMENT) != 467) {
            throw new IOException("Unexpected tag.");
        }
        result = new Result();

        while (nextTag(START_DOCUMENT) != DONE) {
            if (tag == 460) {
                int status = getValueInt();
                // Statuses up to 100 are stored in the result; e.g. 150 throws, while 1 or 9 are
                // kept.
                if (status > 100) {
                    throw new CommandStatusException(status);
                }
                result.status = status;
            } else if (tag == 466) {
                // A repeated tag overwrites the earlier value, for this field and for serverId.
                result.syncKey = getValue();
            } else if (tag == 456) {
                result.serverId = getValue();
            } else {
                skipTag();
            }
        }
        // Always true once the root element matched, whether or not syncKey or serverId arrived.
        return true;
    }

}
