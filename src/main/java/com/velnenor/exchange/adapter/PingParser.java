package com.velnenor.exchange.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses a Ping response: its status, the folders with changes and the heartbeat the server
 * wants.
 */
public class PingParser extends Parser {
    /** Ping status: the heartbeat expired without changes. */
    public static final int STATUS_EXPIRED = 1;
    /** Ping status: some folders have changes. */
    public static final int STATUS_CHANGES_FOUND = 2;
    /** Ping status: the request lacked parameters. */
    public static final int STATUS_REQUEST_INCOMPLETE = 3;
    /** Ping status: the request could not be read. */
    public static final int STATUS_REQUEST_MALFORMED = 4;
    /** Ping status: the heartbeat is out of the server's range; it sent the limit. */
    public static final int STATUS_REQUEST_HEARTBEAT_OUT_OF_BOUNDS = 5;
    /** Ping status: too many folders; the server sent the limit. */
    public static final int STATUS_REQUEST_TOO_MANY_FOLDERS = 6;
    /** Ping status: the folder hierarchy changed; a folder sync is needed. */
    public static final int STATUS_FOLDER_REFRESH_NEEDED = 7;
    /** Ping status: the server failed. */
    public static final int STATUS_SERVER_ERROR = 8;

    private int mStatus;
    private int mHeartbeatInterval;
    private final ArrayList<String> mSyncList = new ArrayList<>();

    public PingParser(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Whether the ping loop goes on after a ping with this result: after an expired heartbeat,
     * after changes (their syncs are requested) and after a heartbeat correction.
     */
    public static boolean shouldPingAgain(int result) {
        return result == STATUS_EXPIRED || result == STATUS_CHANGES_FOUND
                || result == STATUS_REQUEST_HEARTBEAT_OUT_OF_BOUNDS;
    }

    public int getPingStatus() {
        return mStatus;
    }

    /** Server ids of the folders with changes. */
    public ArrayList<String> getSyncList() {
        return mSyncList;
    }

    /** The heartbeat (seconds) the server named, or 0. */
    public int getHeartbeatInterval() {
        return mHeartbeatInterval;
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != 837) {
            throw new EasParserException();
        }
        while (nextTag(START_DOCUMENT) != DONE) {
            if (tag == 839) {
                mStatus = getValueInt();
            } else if (tag == 841) {
                while (nextTag(841) != END) {
                    if (tag == 842) {
                        mSyncList.add(getValue());
                    } else {
                        skipTag();
                    }
                }
            } else if (tag == 840) {
                mHeartbeatInterval = getValueInt();
            } else {
                skipTag();
            }
        }
        if (mStatus < STATUS_EXPIRED || mStatus > STATUS_SERVER_ERROR) {
            throw new EasParserException("Bad ping status " + mStatus);
        }
        return mStatus == STATUS_CHANGES_FOUND;
    }
}
