package com.velnenor.exchange;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * The server's answer to one command: status code, headers and body of an HTTP response.
 */
public class EasResponse {
    private final HttpURLConnection mConnection;
    private final int mStatus;
    private final int mLength;
    private InputStream mInputStream;
    private boolean mClosed;

    private EasResponse(HttpURLConnection connection) throws IOException {
        mConnection = connection;
        mStatus = connection.getResponseCode();
        mLength = connection.getContentLength();
    }

    /** Reads the status line of the connection's response. */
    public static EasResponse fromConnection(HttpURLConnection connection) throws IOException {
        return new EasResponse(connection);
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean isSuccess() {
        return mStatus == HttpURLConnection.HTTP_OK;
    }

    public boolean isAuthError() {
        return mStatus == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public boolean isForbidden() {
        return mStatus == HttpURLConnection.HTTP_FORBIDDEN;
    }

    /** 449: the server wants the Provision command first. */
    public boolean isProvisionError() {
        return mStatus == 449;
    }

    /** 451 (or a plain HTTP redirect): the mailbox lives on another server. */
    public boolean isRedirectError() {
        return mStatus == 451 || mStatus == HttpURLConnection.HTTP_MOVED_PERM
                || mStatus == HttpURLConnection.HTTP_MOVED_TEMP;
    }

    public String getHeader(String name) {
        return mConnection.getHeaderField(name);
    }

    /** The content length, or -1 when the server did not send one. */
    public int getLength() {
        return mLength;
    }

    /**
     * The body of the response; an empty stream when there is none. The body stays readable once;
     * later calls return the same stream.
     */
    public InputStream getInputStream() throws IOException {
        if (mInputStream == null) {
            InputStream is;
            try {
                is = isSuccess() ? mConnection.getInputStream() : mConnection.getErrorStream();
            } catch (IOException e) {
                is = null;
            }
            if (is == null) {
                is = new ByteArrayInputStream(new byte[0]);
            } else if ("gzip".equalsIgnoreCase(mConnection.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }
            mInputStream = new BufferedInputStream(is);
        }
        return mInputStream;
    }

    /** True when the response carries no body. */
    public boolean isEmpty() {
        if (mLength == 0 || mStatus == HttpURLConnection.HTTP_NO_CONTENT) {
            return true;
        }
        if (mLength > 0) {
            return false;
        }
        // No length given (chunked): look at the first byte
        try {
            InputStream is = getInputStream();
            is.mark(1);
            boolean empty = is.read() < 0;
            is.reset();
            return empty;
        } catch (IOException e) {
            return true;
        }
    }

    public void close() {
        if (!mClosed) {
            mClosed = true;
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                }
            } catch (IOException e) {
                // Nothing left to read
            }
            mConnection.disconnect();
        }
    }
}
