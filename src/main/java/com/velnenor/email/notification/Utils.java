package com.velnenor.email.notification;

import android.content.Context;
import android.provider.Settings;

public class Utils {

    /**
     * Vibration pattern when we have accessibility vibrate on.
     */
    public static final long[] VIBRATION_PATTERN = new long[] { 0L, 400 };

    /**
     * An empty pattern.
     */
    public static final long[] EMPTY_PATTERN = new long[] {};

    /**
     * Check if the global accessibility vibrate setting
     * (somc.accessibility.vibrate) is On.
     */
    public static boolean isAccessibilityVibrateEnabled(Context context) {
        // A missing setting reads as the default 0 and counts as off. Any non-zero value counts as
        // on.
        final String key = "somc.accessibility.vibrate";
        final int value = 0;
        return 0 != Settings.System.getInt(context.getContentResolver(), key, value);
    }
}
