/*
 * Runs a server search of a mail folder and stores the hits as messages in a local search mailbox.
 * getRequestEntity builds the query, offset and range from the search parameters. handleResponse
 * parses the reply with SearchParser, then clears or extends the destination mailbox and inserts
 * the new rows in one batch of provider operations. SearchResponseParser holds the response walk
 * shared with the directory search: it collects the overall status and total and calls parseResult
 * for each hit. mResultCode passes the outcome to callers through getResultCode: the match count
 * on success, zero for an empty or cancelled search, or a negative code on failure.
 */
package com.velnenor.exchange.eas;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.service.SearchParams;
import com.velnenor.emailcommon.utility.TextUtilities;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Server search of a mailbox: the messages found are stored in the search mailbox.
 */
public class EasSearch extends EasOperation {
    private final SearchParams mParams;
    private final long mDestMailboxId;
    /**
     * Stays a failure code unless handleResponse records a count or zero, or performOperation
     * copies a negative result into it.
     */
    private int mResultCode = RESULT_OTHER_FAILURE;

    public EasSearch(Context context, long accountId, SearchParams params, long destMailboxId) {
        super(context, accountId);
        mParams = params;
        mDestMailboxId = destMailboxId;
    }

    /** The number of matches on the server, or a failure code. */
    public int getResultCode() {
        return mResultCode;
    }

    @Override
    protected String getCommand() {
        return "Search";
    }

    @Override
    public int performOperation() {
        // Only negative results are copied into mResultCode; on success the 1 returned here is not
        // a count, so the count stored by handleResponse is kept.
        int result = super.performOperation();
        if (result < 0) {
            mResultCode = result;
        }
        return result;
    }

    @Override
    protected HttpEntity getRequestEntity() {
        // The searched mailbox may not load; then its server id is left out of the query and a
        // separate option tag is written in the options block instead.
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mParams.mailboxId);
        // Both values are clamped so the range is never negative or empty: an offset of -5 becomes
        // 0 and a limit of 0 becomes 1.
        int offset = Math.max(mParams.offset, 0);
        int limit = Math.max(mParams.limit, 1);
        Serializer s = new Serializer();
        s.start(965).start(967).data(968, "Mailbox");
        s.start(969).start(979);
        s.data(16, "Email");
        if (mailbox != null && mailbox.serverId != null) {
            s.data(18, mailbox.serverId);
        }
        s.data(981, mParams.query);
        s.end().end();
        s.start(970);
        // This option tag is written only for the first page, that is when the clamped offset is
        // 0.
        if (offset == 0) {
            s.tag(985);
        }
        if (mailbox == null) {
            s.tag(983);
        }
        // The range is inclusive at both ends: offset 20 with limit 10 sends "20-29", and offset 0
        // with limit 1 sends "0-0".
        s.data(971, offset + "-" + (offset + limit - 1));
        // Asks for body type "2", the same value SearchParser treats as HTML, with a size cap of
        // 20000.
        s.start(1093).data(1094, "2").data(1095, "20000").end();
        s.end();
        s.end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        // An empty response counts as zero matches, not as a failure.
        if (response.isEmpty()) {
            mResultCode = 0;
            return 0;
        }
        SearchParser parser = new SearchParser(response.getInputStream());
        // parse returns false when any status value was not 1; nothing is written to the provider
        // then.
        if (!parser.parse()) {
            return RESULT_OTHER_FAILURE;
        }
        // Checked after the round trip, so a search abandoned while the request was waiting leaves
        // the destination mailbox untouched.
        if (mParams.cancelled) {
            // The user left the search: the results are dropped
            mResultCode = 0;
            return 0;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A first page (offset 0 or below) replaces the earlier results and later pages add to
        // them; the delete goes first in the batch so it runs before the new inserts.
        if (mParams.offset <= 0) {
            ops.add(ContentProviderOperation.newDelete(EmailContent.Message.CONTENT_URI)
                    .withSelection("mailboxKey=?", new String[] {String.valueOf(mDestMailboxId)})
                    .build());
        }
        for (SearchParser.Found found : parser.mFound) {
            // A message the account already holds (same server id) is listed by the local search
            if (EmailContent.count(mContext, EmailContent.Message.CONTENT_URI,
                    "accountKey=? AND mailboxKey<>? AND syncServerId=?", new String[] {
                    String.valueOf(getAccountId()), String.valueOf(mDestMailboxId),
                    String.valueOf(found.values.getAsString("syncServerId"))}) > 0) {
                continue;
            }
            // Position of the message insert within ops; the body insert refers back to it so the
            // body row gets the new message's id when the batch runs.
            int messageIndex = ops.size();
            found.values.put("mailboxKey", mDestMailboxId);
            found.values.put("accountKey", getAccountId());
            ops.add(ContentProviderOperation.newInsert(EmailContent.Message.CONTENT_URI)
                    .withValues(found.values).build());
            ContentValues body = new ContentValues(2);
            // The body goes into one of two columns depending on the body type read by the parser;
            // a hit without a body still gets a body row with a null value.
            body.put(found.html ? "htmlContent" : "textContent", found.body);
            ops.add(ContentProviderOperation.newInsert(EmailContent.Body.CONTENT_URI)
                    .withValues(body).withValueBackReference("messageKey", messageIndex)
                    .build());
        }
        try {
            // The delete and all inserts are applied in a single batch; if applying fails, the
            // method returns failure and mResultCode keeps its earlier value.
            mContext.getContentResolver().applyBatch(EmailContent.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            Elog.errorWithThrowable(EasSearch.class, "Cannot store search results", e);
            return RESULT_OTHER_FAILURE;
        }
        // The larger of the server total and the number of parsed hits is reported: a total of 0
        // with 3 hits gives 3, and a total of 57 with 10 hits gives 57. Hits skipped as duplicates
        // are still counted.
        mResultCode = Math.max(parser.mTotal, parser.mFound.size());
        return 1;
    }

    /**
     * Reads a Search response (mailbox or GAL): the status, the total and each result, which the
     * subclass parses.
     */
    abstract static class SearchResponseParser extends Parser {
        /**
         * Last total read from the response; it stays 0 when the response carries none.
         */
        int mTotal;
        /**
         * Becomes false for good once any status value differs from 1, wherever that status
         * appears.
         */
        private boolean mOk = true;

        SearchResponseParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            // The document must open with the search root tag; anything else ends parsing with an
            // exception.
            if (nextTag(START_DOCUMENT) != 965) {
                throw new EasParserException();
            }
            while (nextTag(START_DOCUMENT) != DONE) {
                if (tag == 972) {
                    mOk &= getValueInt() == 1;
                } else if (tag == 973) {
                    parseStore(973);
                } else {
                    skipTag();
                }
            }
            return mOk;
        }

        /**
         * Recurses for nested elements of tag 967, so status, total and results are found both
         * directly in the store and one level further down.
         */
        private void parseStore(int endTag) throws IOException {
            while (nextTag(endTag) != END) {
                if (tag == 967) {
                    parseStore(967);
                } else if (tag == 972) {
                    mOk &= getValueInt() == 1;
                } else if (tag == 976) {
                    mTotal = getValueInt();
                } else if (tag == 974) {
                    parseResult();
                } else {
                    skipTag();
                }
            }
        }

        /**
         * Called with the parser positioned inside one result; the implementation must read every
         * tag up to the end of that result.
         */
        abstract void parseResult() throws IOException;
    }

    /** Parses a mailbox Search response into message rows. */
    static class SearchParser extends SearchResponseParser {
        /** One message found. */
        static class Found {
            /**
             * Message columns for the insert; body and html are kept apart because handleResponse
             * writes the body to its own table.
             */
            final ContentValues values = new ContentValues();
            String body;
            boolean html;
        }

        final ArrayList<Found> mFound = new ArrayList<>();
        SearchParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        void parseResult() throws IOException {
            Found found = new Found();
            ContentValues cv = found.values;
            while (nextTag(974) != END) {
                if (tag == 984) {
                    cv.put("syncServerId", getValue());
                } else if (tag == 975) {
                    parseProperties(found);
                } else {
                    skipTag();
                }
            }
            // A hit without a usable received date gets the current time, so the column is never
            // missing.
            if (!cv.containsKey("timeStamp")) {
                cv.put("timeStamp", System.currentTimeMillis());
            }
            // Set to 1, the same load value EmailSyncParser gives a body that was not truncated,
            // because the body comes with the hit.
            cv.put("flagLoaded", 1);
            if (found.body != null) {
                cv.put("snippet", found.html ? TextUtilities.snippetFromHtml(found.body)
                        : TextUtilities.snippetFromText(found.body));
            }
            mFound.add(found);
        }

        private void parseProperties(Found found) throws IOException {
            ContentValues cv = found.values;
            while (nextTag(975) != END) {
                switch (tag) {
                    case 148:
                        cv.put("subject", getValue());
                        break;
                    case 152: {
                        // The display name comes from the first parsed sender; an empty From list
                        // leaves it unset.
                        Address[] from = Address.parse(getValue());
                        cv.put("fromList", Address.pack(from));
                        if (from.length > 0) {
                            cv.put("displayName", from[0].toFriendly());
                        }
                        break;
                    }
                    case 150:
                        cv.put("toList", Address.pack(Address.parse(getValue())));
                        break;
                    case 151:
                        cv.put("ccList", Address.pack(Address.parse(getValue())));
                        break;
                    case 143:
                        try {
                            // An unparseable date is logged and skipped, so the current-time
                            // fallback in parseResult applies.
                            cv.put("timeStamp", Utility.parseDateTimeToMillis(getValue()));
                        } catch (ParseException e) {
                            Elog.error(SearchParser.class, "Bad DateReceived");
                        }
                        break;
                    case 149:
                        cv.put("flagRead", getValueInt() == 1);
                        break;
                    case 1098:
                        while (nextTag(1098) != END) {
                            if (tag == 1094) {
                                // Only type "2" marks the body as HTML; any other type is stored
                                // as text.
                                found.html = "2".equals(getValue());
                            } else if (tag == 1099) {
                                found.body = getValue();
                            } else {
                                skipTag();
                            }
                        }
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
        }
    }
}
