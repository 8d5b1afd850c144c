/*
 * Reports debugging as switched off: isDebugEnabled always returns false.
 */
package com.velnenor.smime;

public class DebugSettings {

    public static boolean isDebugEnabled() {
        return false;
    }
}
