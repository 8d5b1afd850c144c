package com.velnenor.emailcommon.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named values kept in one string column, such as the meeting details of a message:
 * "key\u0001value\u0002key\u0001value". Neither keys nor values may hold the two delimiters.
 */
public class PackedString {
    private static final char DELIMITER_VALUE = '\u0001';
    private static final char DELIMITER_ELEMENT = '\u0002';

    private final Map<String, String> mValues;

    public PackedString(String packed) {
        mValues = unpack(packed);
    }

    /** The value stored under the key, or null. */
    public String get(String key) {
        return mValues.get(key);
    }

    private static Map<String, String> unpack(String packed) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        if (packed == null) {
            return map;
        }
        int start = 0;
        int length = packed.length();
        while (start < length) {
            int end = packed.indexOf(DELIMITER_ELEMENT, start);
            if (end < 0) {
                end = length;
            }
            int split = packed.indexOf(DELIMITER_VALUE, start);
            if (split >= 0 && split < end) {
                map.put(packed.substring(start, split), packed.substring(split + 1, end));
            }
            start = end + 1;
        }
        return map;
    }

    /** Builds a packed string. */
    public static class Builder {
        private final Map<String, String> mMap;

        public Builder() {
            mMap = new LinkedHashMap<String, String>();
        }

        /** Stores the value under the key; a null value removes the key. */
        public Builder put(String key, String value) {
            if (value == null) {
                mMap.remove(key);
            } else {
                mMap.put(key, value);
            }
            return this;
        }

        public String get(String key) {
            return mMap.get(key);
        }

        /** The packed form of the values. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : mMap.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(DELIMITER_ELEMENT);
                }
                sb.append(entry.getKey()).append(DELIMITER_VALUE).append(entry.getValue());
            }
            return sb.toString();
        }
    }
}
