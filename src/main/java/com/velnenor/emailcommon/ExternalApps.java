package com.velnenor.emailcommon;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velnenor.emailcommon.utility.ReflectionsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to determine if certain external apps exist on the device.
 */
public enum ExternalApps {
    /**
     * APP entries hold package names checked through the package manager; FRAMEWORK_LIB entries
     * hold fully qualified class names checked by reflection.
     */
    TASKS("com.velnenor.tasks", Type.APP),
    LINKEDIN("com.linkedin.android", Type.APP),
    CTA("com.velnenor.cta", Type.APP),
    /**
     * Checks if the class
     * {@code com.velnenor.home.resourceprovider.BadgeProviderContract}
     * is available.
     */
    SONY_BADGE_PROVIDER("com.velnenor.home.resourceprovider.BadgeProviderContract", Type.FRAMEWORK_LIB),
    /**
     * Checks the availability of the Xperia Help application by checking for
     * the specific class {@code com.velnenor.help.HelpUtils}.
     */
    SONY_HELP_APP("com.velnenor.help.HelpUtils", Type.FRAMEWORK_LIB);

    private enum Type {
        APP,
        FRAMEWORK_LIB
    }

    /**
     * Local cache to prevent repeated reflection.
     */
    private static final Map<String, Boolean> frameworkLibCache = new HashMap<String, Boolean>();
    private final String mPath;
    private final Type mType;

    /**
     * Constructor
     *
     * @param path The path to the class that signifies the external app.
     * @param type Whether this is an app or a framework library.
     */
    ExternalApps(String path, Type type) {
        mPath = path;
        mType = type;
    }

    /**
     * Checks whether an external application is available. If the external
     * application is represented by an app, it will be checked whether
     * the app is present and currently enabled. If it is represented by a
     * framework library, it will be checked if the framework library
     * class is available.
     *
     * @param context the app context
     * @param externalApp the external application that will be checked for.
     * @return true if the application is deemed available.
     */
    public static boolean isExternalAppAvailable(Context context, ExternalApps externalApp) {
        if (externalApp.mType == Type.APP) {
            return isAppEnabled(context, externalApp.mPath);
        } else if (externalApp.mType == Type.FRAMEWORK_LIB) {
            return isFrameworkLibAvailable(context, externalApp.mPath);
        }
        // Reached only if a Type value other than APP or FRAMEWORK_LIB is added, and then the app
        // is reported unavailable.
        return false;
    }

    /**
     * Checks if an application by name is present and enabled
     *
     * @param context The apps context
     * @param packageName the package name of the application
     * @return true if present and neither disabled nor disabled by the user
     */
    @SuppressWarnings("deprecation")
    private static boolean isAppEnabled(Context context, String packageName) {
        // Starts true so that only one of the two explicit disabled states below turns it off.
        boolean appEnabled = true;
        boolean appFound = false;
        PackageManager pm = context.getPackageManager();

        try {
            // Throws NameNotFoundException for a package that is not installed, which skips the
            // enabled-state check.
            pm.getApplicationInfo(packageName, 0);
            appFound = true;

            // Check App enabled state
            int appState = pm.getApplicationEnabledSetting(packageName);
            // The default state and any state other than these two disabled ones, such as
            // disabled-until-used, count as enabled.
            appEnabled = appState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && appState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        } catch (PackageManager.NameNotFoundException e) {
            appFound = false;
        }

        return appFound && appEnabled;
    }

    /**
     * Checks if a framework library is available or not.
     *
     * @param context The apps context
     * @param className the fully qualified name of the library class
     * @return true if the framework library is available
     */
    private static boolean isFrameworkLibAvailable(Context context, String className) {
        // Results are cached per class name, including false, and the static map is never cleared
        // here, so a library is probed at most once per process unless callers race.
        Boolean availabilityFound = frameworkLibCache.get(className);
        if (availabilityFound == null) {
            availabilityFound = ReflectionsHelper.isClassAvailable(context, className);
            frameworkLibCache.put(className, availabilityFound);
        }
        return availabilityFound;
    }
}
