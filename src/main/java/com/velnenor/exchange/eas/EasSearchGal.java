/*
 * Searches the server's directory for entries matching a query and returns them as a GalResult.
 * The request asks for results starting at index zero, at most mLimit of them. GalParser reuses
 * the status and total walk of EasSearch.SearchResponseParser and turns each result's properties
 * into a GalData entry through the getKey tag table. mResult is set only after a parse in which
 * every status value was 1, so getResult returns null before the operation runs or after it fails.
 */
package com.velnenor.exchange.eas;

import android.content.Context;

import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.provider.GalResult;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * Search of the server's directory (GAL) for entries matching a query.
 */
public class EasSearchGal extends EasOperation {
    private final String mQuery;
    private final int mLimit;
    private GalResult mResult;

    public EasSearchGal(Context context, long accountId, String query, int limit) {
        super(context, accountId);
        mQuery = query;
        mLimit = limit;
    }

    /** The entries found, after a successful operation. */
    public GalResult getResult() {
        return mResult;
    }

    @Override
    protected String getCommand() {
        return "Search";
    }

    @Override
    protected HttpEntity getRequestEntity() {
        Serializer s = new Serializer();
        s.start(965).start(967);
        s.data(968, "GAL").data(969, mQuery);
        // A limit of 25 sends "0-24"; a limit of 0 or less is raised to 1 and sends "0-0".
        s.start(970).data(971, "0-" + (Math.max(mLimit, 1) - 1)).end();
        s.end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        // Unlike the mail search, an empty response here is a failure and leaves mResult null.
        if (response.isEmpty()) {
            return RESULT_OTHER_FAILURE;
        }
        GalParser parser = new GalParser(response.getInputStream());
        if (!parser.parse()) {
            return RESULT_OTHER_FAILURE;
        }
        mResult = parser.mResult;
        return 1;
    }

    /** Parses a GAL Search response into a {@link GalResult}. */
    static class GalParser extends EasSearch.SearchResponseParser {
        final GalResult mResult = new GalResult();

        GalParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            // The total is copied even when the parse fails, but handleResponse hands out mResult
            // only after a successful parse.
            boolean ok = super.parse();
            mResult.total = mTotal;
            return ok;
        }

        @Override
        void parseResult() throws IOException {
            GalResult.GalData data = new GalResult.GalData();
            while (nextTag(974) != END) {
                if (tag == 975) {
                    while (nextTag(975) != END) {
                        // Properties whose tag has no key in getKey are skipped rather than
                        // stored.
                        String key = getKey(tag);
                        if (key != null) {
                            data.put(key, getValue());
                        } else {
                            skipTag();
                        }
                    }
                } else {
                    skipTag();
                }
            }
            // Entries with neither an email address nor a display name are dropped and do not
            // appear in the result list.
            if (data.get(GalResult.EMAIL_ADDRESS) != null
                    || data.get(GalResult.DISPLAY_NAME) != null) {
                mResult.addGalData(data);
            }
        }

        /**
         * Maps result property tags to GalResult keys; null means the property is ignored.
         */
        private static String getKey(int tag) {
            switch (tag) {
                case 1029:
                    return GalResult.DISPLAY_NAME;
                case 1030:
                    return GalResult.PHONE;
                case 1031:
                    return GalResult.OFFICE;
                case 1032:
                    return GalResult.TITLE;
                case 1033:
                    return GalResult.COMPANY;
                case 1034:
                    return GalResult.ALIAS;
                case 1035:
                    return GalResult.FIRST_NAME;
                case 1036:
                    return GalResult.LAST_NAME;
                case 1037:
                    return GalResult.HOME_PHONE;
                case 1038:
                    return GalResult.MOBILE_PHONE;
                case 1039:
                    return GalResult.EMAIL_ADDRESS;
                default:
                    return null;
            }
        }
    }
}
