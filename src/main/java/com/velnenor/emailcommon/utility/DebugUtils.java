/*
 * Turns a bundle into one brace-enclosed line of key=value pairs for logs, or "null" for a null
 * bundle.
 */
package com.velnenor.emailcommon.utility;

import android.os.Bundle;

public class DebugUtils {

    /** Lists the keys and values of the bundle, e.g. "{force=true, expedited=false}". */
    public static String toLoggableString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // A length above one means an entry is already written, so commas fall only between
            // entries.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }
}
