package com.velnenor.exchange.adapter;

import com.velnenor.exchange.provider.ResolveRecipientsResult;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parser working on the ResolveRecipients response.
 */
public final class ResolveRecipientsParser extends Parser {

    /**
     * Parsed result from this parser
     */
    final ResolveRecipientsResult result = new ResolveRecipientsResult();

    /**
     * Creates this parser for the given input stream
     *
     * @param in The stream to read from
     */
    public ResolveRecipientsParser(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Parses the recipients tag.
     *
     * @param data The data associated with the current recipient
     */
    private void parseRecipients(ResolveRecipientsResult.ResolveRecipientsData data) throws IOException {
        while (nextTag(646) != END) {
            if (tag == 656) {
                String toField = getValue();
                data.setValue("To", toField);
            } else if (tag == 647) {
                String status = getValue();
                // Status "1" is never stored; only other codes reach the data.
                if (!status.equals("1")) {
                    data.setValue("Status", status);
                }
            } else if (tag == 658) {
                String recipientCount = getValue();
                Elog.errorFormatted(ResolveRecipientsParser.class, "RecipientCount = %s", recipientCount);
            } else if (tag == 649) {
                // Every Recipient under one Recipients element writes into the same data object
                // passed in here.
                parseRecipient(data);
            } else
                skipTag();
        }
    }

    /**
     * Parses the recipient tag.
     *
     * @param result the parsed information will be added to this
     *        {@link ResolveRecipientsResult.ResolveRecipientsData}
     */
    private void parseRecipient(ResolveRecipientsResult.ResolveRecipientsData result) throws IOException {
        // nextTag(649) returns END at the end of this Recipient element, so the loop stays inside
        // it.
        while (nextTag(649) != END) {
            if (tag == 648) {
                // The value is read to consume it and only logged, not kept.
                int recipientType = getValueInt();
                Elog.errorFormatted(ResolveRecipientsParser.class, "ResolveRecipientsType = %d", recipientType);
            } else if (tag == 650) {
                String displayName = getValue();
                result.setValue("DisplayName", displayName);
            } else if (tag == 651) {
                String email = getValue();
                result.setValue("EmailAddress", email);
            } else if (tag == 662) {
                parseAvailability(result);
            } else
                skipTag();
        }
    }

    /**
     * Parses the Availability tag.
     *
     * @param result the parsed information will be added to this
     *        {@link ResolveRecipientsResult.ResolveRecipientsData}
     */
    private void parseAvailability(ResolveRecipientsResult.ResolveRecipientsData result) throws IOException {
        String row;
        while (nextTag(662) != END) {
            if (tag == 647) {
                row = getValue();
                // The Availability status is written under the same "Status" key as the
                // Recipients-level status, into the same data object.
                result.setValue("Status", row);
            } else if (tag == 665) {
                row = getValue();
                result.setValue("MergedFreeBusy", row);
            } else
                skipTag();
        }
    }

    /**
     * Gets the result of this parser.
     *
     * @return the parsed {@link ResolveRecipientsResult}
     */
    public ResolveRecipientsResult getResult() {
        return result;
    }

    @Override
    public boolean parse() throws IOException {

        // The document must open with tag 645; anything else throws an IOException with no
        // message, before any recipient is read.
        if (nextTag(START_DOCUMENT) != 645) {
            throw new IOException();
        }

        while (nextTag(START_DOCUMENT) != DONE) {
            if (tag == 647) {
                String status = getValue();

                if (!status.equals("1")) {
                    // A top-level status other than "1" becomes its own entry holding only Status,
                    // so it counts toward the value parse returns.
                    ResolveRecipientsResult.ResolveRecipientsData result = new ResolveRecipientsResult.ResolveRecipientsData();
                    result.setValue("Status", status);
                    this.result.addRecipient(result);
                }
            } else if (tag == 646) {
                ResolveRecipientsResult.ResolveRecipientsData info = new ResolveRecipientsResult.ResolveRecipientsData();
                parseRecipients(info);
                result.addRecipient(info);
            } else
                skipTag();
        }
        // True whenever at least one entry was added, including status-only entries, so true does
        // not imply any resolved address.
        return result.getRecipients().size() > 0;
    }
}
