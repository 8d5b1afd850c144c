package com.velnenor.email.activity;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Window;

import com.velnenor.email.Preferences;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.emailcommon.ApiHelper;

/**
 * Utilities for the System UI.
 */
public class SystemUiUtilities {

    /**
     * Applies the light navigation bar flag to the given Activity, unless the theme color for
     * attribute android.R.attr.navigationBarColor is transparent.
     *
     * @param activity Activity where the navigation bar flag is applied.
     * @return true if the flag was applied and false otherwise.
     */
    private static boolean applyNavigationBarFlags(Activity activity) {
        // The light flag needs platform support. Without it, nothing changes and false is
        // returned.
        if (ApiHelper.supportsLightNavigationBar()) {
            final int NAVIGATION_BAR_COLOR_ATTRIBUTE = android.R.attr.navigationBarColor;
            TypedValue typedValue = new TypedValue();
            // With resolveRefs set to true, a theme reference is followed to its final value, so
            // data holds the colour itself.
            activity.getTheme().resolveAttribute(NAVIGATION_BAR_COLOR_ATTRIBUTE, typedValue, true);
            final int navigationBarColor = typedValue.data;
            final int blackColor = ContextCompat.getColor(activity,
                    android.R.color.transparent);

            // A transparent navigation bar is left without the light flag. Any other colour gets
            // it.
            if (blackColor != navigationBarColor) {
                return setLightSystemUi(activity.getWindow());
            }
        }
        return false;
    }

    /**
     * Sets the light navigation bar flag on the System UI.
     *
     * @param window Window.
     * @return true if success and false otherwise.
     */
    public static boolean setLightSystemUi(Window window) {
        if (ApiHelper.supportsLightNavigationBar()) {
            // ORed into the current flags, so other system UI flags already set are kept.
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility()
                    | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            return true;
        }

        return false;
    }

    /**
     * Applies color for the System UI, based on the Preferences' theme.
     *
     * @param themedAppCompatActivity Activity where the colors will be applied.
     * @return true when applying the dark theme, and false when using the white theme.
     */
    public static boolean applyThemeFromPreferences(ThemedAppCompatActivity themedAppCompatActivity) {
        Preferences preferences = Preferences.getInstance(themedAppCompatActivity);
        boolean darkTheme = preferences.isUseDarkTheme();
        if (!darkTheme) {
            // Called from onCreate before super.onCreate, so the theme is in place before any view
            // is inflated.
            themedAppCompatActivity.setTheme(EmailThemes.getLightThemeStyle(themedAppCompatActivity));
            applyNavigationBarFlags(themedAppCompatActivity);
        } else {
            themedAppCompatActivity.setTheme(EmailThemes.getDarkThemeStyle(themedAppCompatActivity));
            // The dark theme clears every system UI visibility flag, not only the light navigation
            // bar flag.
            clearSystemUiFlags(themedAppCompatActivity.getWindow());
        }

        return darkTheme;
    }

    /**
     * Clear the System UI flags.
     *
     * @param window Window.
     * @return true if success and false otherwise.
     */
    public static boolean clearSystemUiFlags(Window window) {
        if (ApiHelper.supportsLightNavigationBar()) {
            // Zero clears all flags at once.
            window.getDecorView().setSystemUiVisibility(0);
            return true;
        }

        return false;
    }
}
