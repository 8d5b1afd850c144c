/*
 * Collects resolved recipients, each holding string values under keys, and turns them into a
 * cursor with one row per recipient. Callers add entries with addRecipient. buildCursor first
 * finds the position of each of five known column names in the projection, then fills one row
 * array from each entry's values and adds it to a MatrixCursor.
 */
package com.velnenor.exchange.provider;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.velnenor.emailcommon.mail.PackedString;

import java.util.ArrayList;

public class ResolveRecipientsResult {
    private ArrayList<ResolveRecipientsData> recipients = new ArrayList<ResolveRecipientsData>();

    public static class ResolveRecipientsData {
        PackedString.Builder values = new PackedString.Builder();

        public String getValue(String key) {
            return values.get(key);
        }

        public void setValue(String key, String value) {
            values.put(key, value);
        }
    }

    public Cursor buildCursor(String[] projection) {

        // A null projection selects all five known columns in this order.
        if (projection == null) {
            projection = new String[] {
                    "To",
                    "Status",
                    "DisplayName",
                    "EmailAddress",
                    "MergedFreeBusy"
            };
        }

        // -1 marks a known column that was not requested, so its value is skipped for every row.
        int projection_Recipient = -1;
        int projection_Status = -1;
        int projection_DisplayName = -1;
        int projection_EmailAddress = -1;
        int projection_MergedFreeBusy = -1;

        // If a name appears twice, only its last position is kept: for {"To", "To"},
        // projection_Recipient ends as 1 and column 0 stays null. Columns with unknown names are
        // never assigned and stay null in every row.
        for (int i = 0; i < projection.length; i++) {
            String key = projection[i];
            if ("To".equals(key)) {
                projection_Recipient = i;
            } else if ("Status".equals(key)) {
                projection_Status = i;
            } else if ("DisplayName".equals(key)) {
                projection_DisplayName = i;
            } else if ("EmailAddress".equals(key)) {
                projection_EmailAddress = i;
            } else if ("MergedFreeBusy".equals(key)) {
                projection_MergedFreeBusy = i;
            }
        }

        // One array serves every row; each requested known column is overwritten before each
        // addRow.
        Object[] row = new Object[projection.length];
        MatrixCursor cursor = new MatrixCursor(projection);

        // With no recipients the cursor has its columns but no rows.
        int count = getRecipients().size();
        for (int i = 0; i < count; i++) {
            ResolveRecipientsData data = getRecipients().get(i);

            if (projection_Recipient != -1) {
                row[projection_Recipient] =
                        data.getValue("To");
            }
            if (projection_Status != -1) {
                row[projection_Status] =
                        data.getValue("Status");
            }
            if (projection_DisplayName != -1) {
                row[projection_DisplayName] =
                        data.getValue("DisplayName");
            }
            if (projection_EmailAddress != -1) {
                row[projection_EmailAddress] =
                        data.getValue("EmailAddress");
            }
            if (projection_MergedFreeBusy != -1) {
                row[projection_MergedFreeBusy] =
                        data.getValue("MergedFreeBusy");
            }
            cursor.addRow(row);
        }

        return cursor;
    }


    /**
     * Returns the live list, so changes made through it show up in later buildCursor calls.
     */
    public ArrayList<ResolveRecipientsData> getRecipients() {
        return recipients;
    }

    public void addRecipient(ResolveRecipientsData data) {
        recipients.add(data);
    }
}
