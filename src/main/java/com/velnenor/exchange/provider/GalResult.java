package com.velnenor.exchange.provider;

import com.velnenor.emailcommon.mail.PackedString;

import java.util.ArrayList;

/**
 * The entries of a directory (GAL) search and the number of matches the server has.
 */
public class GalResult {
    /** Keys of an entry's values. */
    public static final String DISPLAY_NAME = "displayName";
    public static final String EMAIL_ADDRESS = "emailAddress";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String PHONE = "workPhone";
    public static final String HOME_PHONE = "homePhone";
    public static final String MOBILE_PHONE = "mobilePhone";
    public static final String OFFICE = "office";
    public static final String TITLE = "title";
    public static final String COMPANY = "company";
    public static final String ALIAS = "alias";

    /** Matches on the server; may be more than the entries returned. */
    public int total;
    public final ArrayList<GalData> galData = new ArrayList<>();

    public void addGalData(GalData data) {
        galData.add(data);
    }

    /** One directory entry. */
    public static class GalData {
        private final PackedString.Builder mValues = new PackedString.Builder();

        public String get(String key) {
            return mValues.get(key);
        }

        public void put(String key, String value) {
            mValues.put(key, value);
        }

        @Override
        public String toString() {
            return mValues.toString();
        }
    }
}
