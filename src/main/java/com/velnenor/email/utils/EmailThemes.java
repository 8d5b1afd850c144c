package com.velnenor.email.utils;

import android.content.Context;
import android.util.TypedValue;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;

/**
 * Utility providing applied theme related stuff.
 */
public class EmailThemes {

    /**
     * Get color from current theme.
     *
     * @param context Any context.
     * @param resource Color resource to get value of.
     * @return Correct color value for current theme and resource.
     */
    public static int getThemeColor(Context context, EmailThemes.ThemeResource resource) {
        return resolveThemeValue(context, resource, true);
    }

    /**
     * Get resource id from current theme.
     *
     * @param context Any context.
     * @param resource Color resource to get id of.
     * @return Correct color id for current theme and resource.
     */
    public static int getThemeResourceId(Context context, EmailThemes.ThemeResource resource) {
        return resolveThemeValue(context, resource, false);
    }

    private static int resolveThemeValue(Context context,
                                         EmailThemes.ThemeResource resource,
                                         boolean getValue) {
        TypedValue outValue = new TypedValue();
        // Any resource not handled below falls back to colorPrimary, so a new enum value resolves
        // to the primary color until it gets its own case.
        int resId = android.R.attr.colorPrimary;
        switch(resource) {
            case COLOR_PRIMARY_DARK:
                resId = android.R.attr.colorPrimaryDark;
                break;
            case COLOR_PRIMARY:
                resId = android.R.attr.colorPrimary;
                break;
            case COLOR_ACCENT:
                resId = android.R.attr.colorAccent;
                break;
            case ICON_COLOR:
                resId = R.attr.iconColor;
                break;
            case COLOR_TEXT_PRIMARY:
                // This case picks a color resource, not a theme attribute, so it cannot go through
                // resolveAttribute and returns early instead.
                if (Preferences.getPreferences(context).isUseDarkTheme()) {
                    resId = R.color.textColorPrimaryDarkTheme;
                } else {
                    resId = R.color.textColorPrimaryLightTheme;
                }
                // getValue chooses between the resolved color and the resource id itself.
                return getValue ? context.getColor(resId) : resId;
            default:
                break;
        }
        // resolveRefs=true follows attribute references, so data holds the final color. The
        // boolean result is ignored; an attribute the theme lacks leaves outValue at its defaults
        // (data 0, resourceId 0).
        context.getTheme().resolveAttribute(resId, outValue, true);
        return getValue ? outValue.data : outValue.resourceId;
    }

    /**
     * Get a theme style bound to the activity by the requested background style.
     *
     * @param activity The activity to get a theme style for.
     * @return Theme style resource id.
     */
    public static int getDarkThemeStyle(ThemedAppCompatActivity activity) {
        // Each style maps to exactly one dark theme. This switch and the one in getLightThemeStyle
        // must list the same cases, or one theme throws where the other does not.
        switch (activity.getThemeStyle()) {
            case TRANSPARENT:
                return R.style.ApplicationTheme_Dark_NoActionBar_Transparent;
            case NO_ACTION_BAR:
                return R.style.ApplicationTheme_Dark_NoActionBar;
            case TOOLBAR:
                return R.style.ApplicationTheme_Dark_NoActionBar_DarkToolbar;
            case TRANSPARENT_NO_ANIM:
                return R.style.ApplicationTheme_Dark_NoActionBar_Transparent_NoAnim;
            case ACCENT_BACKGROUND_NO_ACTION_BAR:
                return R.style.ApplicationTheme_Dark_NoActionBar_AccentBackground;
            case ACCENT_BACKGROUND_NO_ACTION_BAR_SETUP_FLOW:
                return R.style.ApplicationTheme_Dark_NoActionBar_AccentBackground_SetupFlow;
            case DIALOG:
                return R.style.ApplicationTheme_Dark_Dialog_NoTitle;
            case NONE:
                return R.style.ApplicationTheme_Dark;
            default:
                // Reached for any style value not listed above.
                throw new IllegalStateException("Activity must set theme style!");
        }
    }

    /**
     * Get a theme style bound to the activity by the requested background style.
     *
     * @param activity The activity to get a theme style for.
     * @return Theme style resource id.
     */
    public static int getLightThemeStyle(ThemedAppCompatActivity activity) {
        switch (activity.getThemeStyle()) {
            case TRANSPARENT:
                return R.style.ApplicationTheme_Light_NoActionBar_Transparent;
            case NO_ACTION_BAR:
                return R.style.ApplicationTheme_Light_NoActionBar;
            case TOOLBAR:
                return R.style.ApplicationTheme_Light_NoActionBar_DarkToolbar;
            case TRANSPARENT_NO_ANIM:
                return R.style.ApplicationTheme_Light_NoActionBar_Transparent_NoAnim;
            case ACCENT_BACKGROUND_NO_ACTION_BAR:
                return R.style.ApplicationTheme_Light_NoActionBar_AccentBackground;
            case ACCENT_BACKGROUND_NO_ACTION_BAR_SETUP_FLOW:
                return R.style.ApplicationTheme_Light_NoActionBar_AccentBackground_SetupFlow;
            case DIALOG:
                return R.style.ApplicationTheme_Light_Dialog_NoTitle;
            case NONE:
                return R.style.ApplicationTheme_Light;
            default:
                throw new IllegalStateException("Activity must set theme style!");
        }
    }

    /**
     * Defines available theme resources. Types used to get color from current theme.
     */
    public enum ThemeResource {
        /**
         * Order does not matter to resolveThemeValue, which switches by name. A new value needs
         * its own case there, or it resolves as COLOR_PRIMARY.
         */
        COLOR_ACCENT,
        COLOR_PRIMARY_DARK,
        COLOR_PRIMARY,
        COLOR_TEXT_PRIMARY,
        ICON_COLOR
    }
}
