package com.velnenor.emailcommon;

import android.os.Build;

/**
 * Answers which platform features the running Android version offers.
 */
public class ApiHelper {

    private static boolean atLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean isAtLeastN() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isNMr1OrLater() {
        return atLeast(Build.VERSION_CODES.N_MR1);
    }

    public static boolean isAtLeastO() {
        return atLeast(Build.VERSION_CODES.O);
    }

    public static boolean isOreoOrLater() {
        return isAtLeastO();
    }

    public static boolean isApi26OrHigher() {
        return isAtLeastO();
    }

    public static boolean isApi28OrHigher() {
        return atLeast(Build.VERSION_CODES.P);
    }

    public static boolean isAtLeastQ() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    /** Multi-window mode and the calendar permission set of newer platforms, from N on. */
    public static boolean isApiAvailable() {
        return isAtLeastN();
    }

    public static boolean hasMultiWindow() {
        return isAtLeastN();
    }

    /** Html.toHtml with options, from N on. */
    public static boolean isNewHtmlApi() {
        return isAtLeastN();
    }

    /** Styled text in wearable notifications, from N on. */
    public static boolean supportsStyledText() {
        return isAtLeastN();
    }

    /** Replying from the notification, from N on. */
    public static boolean isDirectReplySupported() {
        return isAtLeastN();
    }

    public static boolean supportsNotificationChannels() {
        return isAtLeastO();
    }

    public static boolean supportsLightNavigationBar() {
        return isAtLeastO();
    }

    /** The vendor recovery-password interface replaces the platform one from O on. */
    public static boolean useSomcRecoveryPasswordApi() {
        return isAtLeastO();
    }

    /** Device admin password policies are no longer honoured from Q on. */
    public static boolean isPasswordPolicyUnsupported() {
        return isAtLeastQ();
    }
}
