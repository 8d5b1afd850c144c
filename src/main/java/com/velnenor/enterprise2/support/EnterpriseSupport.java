/*
 * Answers whether the device's enterprise library supports each management feature, through
 * isFeatureSupported(Context, Feature). When SomcDevicePolicyManager exposes perform(String,
 * Bundle), the answer comes from an int list the library returns once, kept in a static field.
 * Otherwise a switch maps each Feature to a private probe that looks up a class, and usually one
 * public method signature, by reflection. The probes share hasMethod and loadClass, and a few
 * combine others: per-SIM roaming needs two methods, and infrared and desktop sync depend on the
 * date-time setter. No probe calls the methods it finds; only their presence is tested.
 */
package com.velnenor.enterprise2.support;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.enterprise.InstallObserver;
import com.velnenor.enterprise.admin.SomcDevicePolicyManager;

import java.lang.reflect.Method;
import java.security.cert.CertPath;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Helpers used to resolve which libraries (version) are present on the
 * device.
 */
public class EnterpriseSupport {

    /**
     * List of supported Features.
     */
    public enum Feature {
        /**
         * Each constant carries an explicit int code, running 0 to 75 in declaration order. On the
         * perform path these codes are matched against the int array the library returns, so
         * renumbering a constant changes which library entry switches that feature on.
         */
        ADD_REMOVE_VPN_CONFIGURATION(0),
        LIST_VPN_CONFIGURATION_NAMES(1),
        ADD_EAS_ACCOUNT(2),
        ADD_EAS_ACCOUNT_WITH_CLIENT_CERT(3),
        ADD_REMOVE_EMAIL_ACCOUNT(4),
        INSTALL_CERTIFICATES(5),
        INSTALL_CERTIFICATES_SILENTLY(6),
        INSTALL_UNINSTALL_APPLICATION(7),
        INSTALL_UNINSTALL_APP_WITH_CERT_PATH(8),
        LIST_REMOVE_CERTIFICATES(9),
        MOUNTING_EXTERNAL_STORAGE(10),
        DISABLE_WIFI(11),
        BLUETOOTH_PERMISSIONS(12),
        DISABLE_TETHERING(13),
        DISABLE_LOCAL_DESKTOP_SYNC(14),
        RESTRICT_SIMPLE_PASSWORD(15),
        DISABLE_BROWSER(16),
        DISABLE_APPLICATION(17),
        RELEASE_POLICIES(18),
        BLACK_AND_WHITE_LIST(19),
        DISABLE_INFRARED(20),
        DISABLE_DATA_ROAMING(21),
        DISABLE_DATA_ROAMING_PER_SIM(22),
        DISABLE_NON_MARKET_APPS(23),
        DISABLE_ROAMING_AUTO_SYNC(24),
        DISABLE_USB_DEBUGGING(25),
        DISABLE_LOCATION(26),
        DISABLE_SCREENSHOT(27),
        DISABLE_USB_MASS_STORAGE(28),
        DISABLE_TEXT_MESSAGING(29),
        LIMIT_ROAMING_DATA(30),
        LIMIT_ROAMING_PHONE_CALL(31),
        LIMIT_ROAMING_PER_SIM(32),
        DISABLE_POP_IMAP_EMAIL(33),
        DISABLE_CONSUMER_EMAIL(34),
        DISABLE_DEACTIVATION(35),
        PACKET_FILTER(36),
        DISABLE_ADDING_GUEST_USER(37),
        DISABLE_SAFE_MODE(38),
        DISABLE_AUTO_SYNC_DATA(39),
        DISABLE_MOBILE_DATA(40),
        DISABLE_AUDIO_RECORDING(41),
        DISABLE_SETTINGS(42),
        DISABLE_VOICE_ROAMING(43),
        DISABLE_NFC(44),
        DISABLE_BACKGROUND_DATA(45),
        DISABLE_REBOOT_SHUTDOWN(46),
        DISABLE_OSV(47),
        AUTO_BOOT_MODE(48),
        DISABLE_MOCK_LOCATION(49),
        DISABLE_CLIPBOARD(50),
        OTP_LOCK(51),
        MOBILE_DATA_USAGE(52),
        ROOTING_STATUS(53),
        EAS_DEVICE_ID(54),
        ATTESTATION_DATA(55),
        ENCRYPTED_SDCARD(56),
        WIPE_DATA(57),
        SINGLE_SIGN_ON(58),
        LOCK_WALLPAPER(59),
        RESTRICT_OUTGOING_CALL(60),
        CONTACTS_EDIT_WHITELIST(61),
        UNCONTROLLED_ROOTING_STATUS(62),
        CONTROL_APN(63),
        DISABLE_FACTORY_RESET(64),
        SINGLE_SIGN_ON_CONFIG(65),
        LOCATION_SETTING_FIXED_ON(66),
        DISABLE_SCREEN_SLEEP(67),
        LOCK_TOP_ACTIVITY(68),
        DISABLE_SYSTEM_UI(69),
        DEVICE_CONTROL(70),
        RESTRICT_CHANGE_HOME_APP(71),
        DISABLE_VOLUME_BUTTONS(72),
        ALLOWED_WIFI_SSID(73),
        SET_MOBILE_DATA_STATUS(74),
        SET_DATE_TIME(75);

        /**
         * The constructor sets this field. The default of 0 is always overwritten, because every
         * constant passes a value.
         */
        private int _value = 0;

        Feature(int value) {
            _value = value;
        }

        /**
         * Used only as the lookup key into the supportedFeatures list. The reflective switch works
         * on the constant itself, not on this number.
         */
        public int getValue() {
            return _value;
        }
    }

    /**
     * Shared, lazily created list of feature codes. On the perform path it is filled once from the
     * library and reused for the rest of the process. A failed load throws before the assignment,
     * so the field stays null and the next call retries the load.
     */
    private static List<Integer> supportedFeatures = null;

    /**
     * Checks whether a feature is supported or not
     * @param featureSupport The feature to check support for
     * @return True if feature is supported, false otherwise
     */
    public static boolean isFeatureSupported(Context context, Feature featureSupport) {

        // The perform probe runs on every call. The choice between the library's list and
        // reflection is therefore made afresh each time rather than cached.
        if (hasSomcPerform()) {

            if (supportedFeatures == null) {
                supportedFeatures = loadSupportedFeatures(context);
            }
            // contains boxes the int to an Integer and compares with equals. For example,
            // ROOTING_STATUS (53) is supported exactly when 53 appears anywhere in the library's
            // array. A code absent from the array gives false, with no reflective fallback.
            return supportedFeatures.contains(featureSupport.getValue());
        } else {

            // Without perform, the list is created here so that the contains check below can run
            // without a null test.
            if (supportedFeatures == null) {
                supportedFeatures = new ArrayList<>();
            }
            // A code already present answers true at once. Otherwise the switch decides, and its
            // result is not stored, so each call repeats the reflective lookup.
            if (supportedFeatures.contains(featureSupport.getValue()))
            {
                return true;
            }

            // Use reflection
            switch (featureSupport) {
                // Each case returns its probe's boolean directly. Several features map to a single
                // method whose presence stands for a whole add/remove or list/remove pair.
                case ADD_REMOVE_VPN_CONFIGURATION:
                    return hasVpnConfigRemoval();
                case LIST_VPN_CONFIGURATION_NAMES:
                    return hasVpnConfigNames();
                case ADD_EAS_ACCOUNT:
                    return hasEasAccountAdd();
                case ADD_EAS_ACCOUNT_WITH_CLIENT_CERT:
                    return hasEasAccountWithCertAdd();
                case ADD_REMOVE_EMAIL_ACCOUNT:
                    return hasEmailAccountRemoval();
                case INSTALL_CERTIFICATES:
                    return hasCertInstall();
                case INSTALL_CERTIFICATES_SILENTLY:
                    return hasCertInstallSilently();
                case INSTALL_UNINSTALL_APPLICATION:
                    return hasPackageInstall();
                case INSTALL_UNINSTALL_APP_WITH_CERT_PATH:
                    return hasPackageInstallWithCertPath();
                case LIST_REMOVE_CERTIFICATES:
                    return hasCertListing();
                case MOUNTING_EXTERNAL_STORAGE:
                    return hasExternalStorageMountingDisabled();
                case DISABLE_WIFI:
                    return hasWifiDisabled();
                case BLUETOOTH_PERMISSIONS:
                    return hasBluetoothPermission();
                case DISABLE_TETHERING:
                    return hasTetheringDisabled();
                case DISABLE_LOCAL_DESKTOP_SYNC:
                    return hasLocalDesktopSyncDisabled();
                case RESTRICT_SIMPLE_PASSWORD:
                    return hasSimplePasswordRestriction();
                case DISABLE_BROWSER:
                    return hasBrowserDisabled();
                case DISABLE_APPLICATION:
                    return hasApplicationDisabled();
                case RELEASE_POLICIES:
                    return hasPolicyRelease();
                case BLACK_AND_WHITE_LIST:
                    return hasApplicationListAdd();
                case DISABLE_INFRARED:
                    return hasInfraredDisabled();
                case DISABLE_DATA_ROAMING:
                    return hasDataRoamingDisabled();
                case DISABLE_DATA_ROAMING_PER_SIM:
                    return hasDataRoamingPerSim();
                case DISABLE_NON_MARKET_APPS:
                    return hasNonMarketAppsDisabled();
                case DISABLE_ROAMING_AUTO_SYNC:
                    return hasAutoSyncRoamingDisabled();
                case DISABLE_USB_DEBUGGING:
                    return hasUsbDebuggingDisabled();
                case DISABLE_LOCATION:
                    return hasLocationDisabled();
                case DISABLE_SCREENSHOT:
                    return hasScreenshotDisabled();
                case DISABLE_USB_MASS_STORAGE:
                    return hasUsbMassStorageDisabled();
                case DISABLE_TEXT_MESSAGING:
                    return hasTextMessagingDisabled();
                case LIMIT_ROAMING_DATA:
                    return hasRoamingDataLimit();
                case LIMIT_ROAMING_PHONE_CALL:
                    return hasRoamingCallLimit();
                case LIMIT_ROAMING_PER_SIM:
                    return hasRoamingSimIccIdLimit();
                case DISABLE_POP_IMAP_EMAIL:
                    return hasPopImapEmailDisabled();
                case DISABLE_CONSUMER_EMAIL:
                    return hasConsumerEmailDisabled();
                case DISABLE_DEACTIVATION:
                    return hasDeactivationDisabled();
                case PACKET_FILTER:
                    return hasPacketFilterRemoval();
                case DISABLE_ADDING_GUEST_USER:
                    return hasAddUserDisabled();
                case DISABLE_SAFE_MODE:
                    return hasSafeModeDisabled();
                case DISABLE_MOBILE_DATA:
                    return hasMobileDataDisabled();
                case DISABLE_AUDIO_RECORDING:
                    return hasAudioRecordingDisabled();
                case DISABLE_SETTINGS:
                    return hasSettingsDisabled();
                case DISABLE_AUTO_SYNC_DATA:
                    return hasAutoSyncDataDisabled();
                case DISABLE_VOICE_ROAMING:
                    return hasVoiceRoamingDisabled();
                case DISABLE_NFC:
                    return hasNfcDisabled();
                // Background-data control is reported unsupported on this path whatever the
                // library declares; no probe is consulted.
                case DISABLE_BACKGROUND_DATA:
                    return false;
                case OTP_LOCK:
                    return hasOtpUnlock();
                case MOBILE_DATA_USAGE:
                    return hasMobileDataUsage();
                case ROOTING_STATUS:
                    return hasRootingStatus();
                case EAS_DEVICE_ID:
                    return hasEasDeviceId();
                case ATTESTATION_DATA:
                    return hasAttestData();
                case ENCRYPTED_SDCARD:
                    return hasSdcardEncryption();
                case WIPE_DATA:
                    return hasExternalSdCardWipe();
                case DISABLE_FACTORY_RESET:
                    return hasFactoryResetDisabled();
                case DISABLE_REBOOT_SHUTDOWN:
                    return hasRebootShutdownDisabled();
                case DISABLE_OSV:
                    return hasLoaderModeOsvDisabled();
                case AUTO_BOOT_MODE:
                    return hasAutoBootMode();
                case DISABLE_MOCK_LOCATION:
                    return hasMockLocationDisabled();
                case DISABLE_CLIPBOARD:
                    return hasClipboardDisabled();
                case SINGLE_SIGN_ON:
                    return hasSingleSignOnSession();
                case LOCK_WALLPAPER:
                    return hasWallpaperChangeRestriction();
                case RESTRICT_OUTGOING_CALL:
                    return hasOutgoingCallRestriction();
                case CONTACTS_EDIT_WHITELIST:
                    return hasContactsEditWhitelist();
                case UNCONTROLLED_ROOTING_STATUS:
                    return hasUncontrolledRootingStatus();
                case CONTROL_APN:
                    return hasApnList();
                case SINGLE_SIGN_ON_CONFIG:
                    return hasSingleSignOnSettings();
                case LOCATION_SETTING_FIXED_ON:
                    return hasLocationSettingFixedOn();
                case DISABLE_SCREEN_SLEEP:
                    return hasScreenSleepDisabled();
                case LOCK_TOP_ACTIVITY:
                    return hasLockTopActivity();
                case DISABLE_SYSTEM_UI:
                    return hasSystemUiDisabled();
                case DEVICE_CONTROL:
                    return hasDeviceControl();
                case RESTRICT_CHANGE_HOME_APP:
                    return hasHomeAppChangeRestriction();
                case DISABLE_VOLUME_BUTTONS:
                    return hasVolumeButtonsDisabled();
                case ALLOWED_WIFI_SSID:
                    return hasAllowedWifiSsid();
                case SET_MOBILE_DATA_STATUS:
                    return hasMobileDataStatusSetter();
                case SET_DATE_TIME:
                    return hasDateTimeSetter();
                // Every current Feature constant has its own case above. This branch is reached
                // only by a constant added without a matching case, which is logged and treated as
                // unsupported.
                default:
                    Log.e("EnterpriseSupport", "Unhandled feature: " + featureSupport);
                    return false;
            }
        }
    }

    /**
     * Checks whether this class is available or not.
     * @param className Name of class to check
     * @return Class object if exists, null if not
     */
    private static Class loadClass(String className) {

        // On success, Class.forName also initializes the class. Only ClassNotFoundException is
        // swallowed, so a linkage or initializer Error from the library still propagates to the
        // caller of the probe.
        Class clazz = null;

        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
        }

        return clazz;
    }

    /**
     * This method checks if a method exists in the class specified
     * @param className Name of class to check
     * @param methodName Name of method to check
     * @param parameterClasses Array of parameters
     * @return True if the method exists, false otherwise
     */
    private static boolean hasMethod(String className, String methodName, Class[] parameterClasses) {

        // A missing class short-circuits to false before any method lookup.
        Class clazz = loadClass(className);
        if (clazz == null) {
            return false;
        }

        try {
            // getMethod finds only public methods, including inherited and static ones, and needs
            // an exact match of the parameter types in order. For example,
            // removeVpnConfiguration(ComponentName, String) is not found if the library declares
            // the second parameter as Object. NoSuchMethodException and SecurityException both
            // land in the catch below and mean false.
            clazz.getMethod(methodName, parameterClasses);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Load supported features through SomcDevicePolicyManager#perform()
     * @param context Android context
     * @return List of supported features
     */
    private static List<Integer> loadSupportedFeatures(Context context) {

        // The manager is fetched as a system service by its class. The answer is read from the
        // returned Bundle under the key result and must be an int array.
        SomcDevicePolicyManager dpm = context.getSystemService(SomcDevicePolicyManager.class);
        // The request name selects the query, and an empty Bundle is passed as its arguments.
        Bundle result = dpm.perform("supported-features", new Bundle());

        // A null Bundle, or a missing or non-int-array result, is a hard failure rather than an
        // empty answer. Callers on the perform path see an IllegalStateException instead of every
        // feature silently reporting false.
        if (result == null || result.getIntArray("result") == null) {
            throw new IllegalStateException("Support library can't return valid list of supported features");
        }

        List<Integer> supportedFeatures = new ArrayList<>();
        // Copies the codes in order into Integers. Duplicates are kept and do not affect contains.
        // An empty array yields an empty list, which makes every feature unsupported.
        for (int featureValue : result.getIntArray("result")) {
            supportedFeatures.add(featureValue);
        }
        return supportedFeatures;
    }

    /**
     * Checks if support library declares Configuration#setDateTime
     * @return True if the method was found, false otherwise
     */
    private static boolean supportsDateTime() {
        // Gate used by the infrared and desktop-sync probes. It is true when
        // Configuration.setDateTime(Calendar) is present.
        return hasDateTimeSetter();
    }

    // ---------------------------------------------------------------------------------------------------------
    // START: Support check for individual features
    // ---------------------------------------------------------------------------------------------------------

    //------
    // Device Features
    //------

    private static boolean hasExternalSdCardWipe() {
        // Unlike the getter-style device probes below, this one looks for the wipe action itself
        // on SecureStorage, taking only the admin ComponentName.
        return hasMethod("com.velnenor.enterprise.SecureStorage", "wipeExternalSdCard", new Class[]{
                ComponentName.class});
    }

    private static boolean hasFactoryResetDisabled() {
        // An empty Class array matches only the no-argument overload of getFactoryResetDisabled; a
        // form taking a ComponentName would not count.
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "getFactoryResetDisabled", new Class[]{});
    }

    private static boolean hasRebootShutdownDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isRebootAndShutdownDisabled",
                         new Class[]{ComponentName.class});
    }

    private static boolean hasLoaderModeOsvDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isLoaderModeOsvExecutionDisabled",
                         new Class[]{ComponentName.class});
    }

    private static boolean hasAutoBootMode() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isAutoBootModeEnabled",
                         new Class[]{ComponentName.class});
    }

    private static boolean hasMockLocationDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isMockLocationDisabled",
                         new Class[]{ComponentName.class});
    }

    private static boolean hasClipboardDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isClipboardDisabled",
                         new Class[]{ComponentName.class});
    }

    //-----
    // Configuration Features
    //-----

    private static boolean hasVpnConfigRemoval() {
        // ADD_REMOVE_VPN_CONFIGURATION is decided by this removal method alone, with the admin
        // ComponentName and a String argument.
        return hasMethod("com.velnenor.enterprise.Configuration", "removeVpnConfiguration",
                         new Class[]{ComponentName.class, String.class});
    }

    private static boolean hasVpnConfigNames() {
        return hasMethod("com.velnenor.enterprise.Configuration", "getVpnConfigurationNames", new Class[]{});
    }

    /**
     * Fourteen parameters: ComponentName, six Strings, an int, a String, a boolean, a String and
     * three booleans. The certificate variant below differs only by one extra String after the
     * eleventh parameter. Each probe therefore matches exactly one overload, and the two answers
     * are independent.
     */
    private static boolean hasEasAccountAdd() {
        return hasMethod("com.velnenor.enterprise.Configuration", "addEasAccount", new Class[]{
                ComponentName.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                int.class,
                String.class,
                boolean.class,
                String.class,
                boolean.class,
                boolean.class,
                boolean.class});
    }

    private static boolean hasEasAccountWithCertAdd() {
        return hasMethod("com.velnenor.enterprise.Configuration", "addEasAccount", new Class[]{
                ComponentName.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                int.class,
                String.class,
                boolean.class,
                String.class,
                String.class,
                boolean.class,
                boolean.class,
                boolean.class});
    }

    private static boolean hasEmailAccountRemoval() {
        return hasMethod("com.velnenor.enterprise.Configuration", "removeEmailAccount", new Class[]{
                ComponentName.class, String.class});
    }

    private static boolean hasCertInstall() {
        // Matches only the three-parameter overload (admin, DER bytes, int). The five-parameter
        // silent form is probed separately below.
        return hasMethod("com.velnenor.enterprise.Configuration", "installCertFromDer", new Class[]{
                ComponentName.class, byte[].class, int.class});
    }

    private static boolean hasCertInstallSilently() {

        // The class is loaded directly instead of through hasMethod, because this probe scans
        // every public overload by name rather than asking for one exact signature.
        Class clazz;
        try {
            clazz = Class.forName("com.velnenor.enterprise.Configuration");
        } catch (ClassNotFoundException e) {
            return false;
        }

        // Expected shape of the silent overload: admin ComponentName, certificate bytes, an int, a
        // boolean and a CertPath.
        Class[] parameterClasses =
                new Class[] {ComponentName.class, byte[].class, int.class, boolean.class, CertPath.class};
        // getMethods returns public methods, inherited ones included, in no particular order.
        Method[] allMethods = clazz.getMethods();
        for (int i = 0; i < allMethods.length; i++) {
            if (allMethods[i].getName().equals("installCertFromDer")) {
                Class[] parameters = allMethods[i].getParameterTypes();
                // Overloads with a different parameter count are skipped. The first five-parameter
                // installCertFromDer the scan reaches decides the result: true when every type
                // matches, false at the first position that differs.
                if (parameters.length == parameterClasses.length) {

                    // Let's make sure types are same
                    for (int j = 0; j < parameterClasses.length; j++) {
                        // Types are compared by their toString text: class or interface plus the
                        // fully qualified name, or the bare primitive name such as boolean. A
                        // same-named type loaded by another class loader therefore still counts as
                        // equal.
                        if (!parameters[j].toString().equals(parameterClasses[j].toString())) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasPackageInstall() {

        Class clazz;
        try {
            clazz = Class.forName("com.velnenor.enterprise.Configuration");
        } catch (ClassNotFoundException e) {
            return false;
        }

        Method[] allMethods = clazz.getMethods();
        for (int i = 0; i < allMethods.length; i++) {
            if (allMethods[i].getName().equals("installPackage")) {
                Class[] parameters = allMethods[i].getParameterTypes();
                // Accepts any installPackage overload whose first three parameters are
                // ComponentName, boolean and Uri, whatever follows. For example,
                // installPackage(ComponentName, boolean, Uri, InstallObserver) matches, and so
                // does the five-parameter CertPath form tested below.
                if (parameters.length >= 3 &&
                    parameters[0].toString().equals(ComponentName.class.toString()) &&
                    parameters[1].toString().equals(boolean.class.toString()) &&
                    parameters[2].toString().equals(Uri.class.toString())) {

                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasPackageInstallWithCertPath() {

        Class clazz;
        try {
            clazz = Class.forName("com.velnenor.enterprise.Configuration");
        } catch (ClassNotFoundException e) {
            return false;
        }

        Method[] allMethods = clazz.getMethods();
        for (int i = 0; i < allMethods.length; i++) {
            if (allMethods[i].getName().equals("installPackage")) {
                Class[] parameters = allMethods[i].getParameterTypes();
                // Requires exactly five parameters, ending in InstallObserver and CertPath. This
                // is true only when the certificate-path overload exists, and that overload alone
                // is also enough to make hasPackageInstall true.
                if (parameters.length == 5 &&
                    parameters[0].toString().equals(ComponentName.class.toString()) &&
                    parameters[1].toString().equals(boolean.class.toString()) &&
                    parameters[2].toString().equals(Uri.class.toString()) &&
                    parameters[3].toString().equals(InstallObserver.class.toString()) &&
                    parameters[4].toString().equals(CertPath.class.toString())) {

                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasCertListing() {
        // LIST_REMOVE_CERTIFICATES is decided by listCertificates taking two int arguments.
        return hasMethod("com.velnenor.enterprise.Configuration", "listCertificates", new Class[]{
                int.class, int.class});
    }

    //-----
    // Application features
    //-----

    private static boolean hasApplicationDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isApplicationDisabled", new Class[]{
                ComponentName.class, String.class});
    }

    private static boolean hasApplicationListAdd() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "addApplicationsToList", new Class[]{
                ComponentName.class, String[].class, int.class});
    }

    private static boolean hasNonMarketAppsDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isNonMarketAppsDisabled", new Class[]{
                ComponentName.class});
    }

    //-----
    // Login settings
    //-----

    private static boolean hasSimplePasswordRestriction() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isSimplePasswordRestricted", new Class[]{
                ComponentName.class});
    }

    private static boolean hasOtpUnlock() {
        // This is the only probe against DeviceSecurity; it looks for the unlock action taking the
        // admin ComponentName.
        return hasMethod("com.velnenor.enterprise.DeviceSecurity", "unlockDeviceOtp", new Class[]{
                ComponentName.class});
    }

    //-----
    // Mobility solutions
    //-----

    private static boolean hasMobileDataUsage() {
        // The long primitive class must match exactly, so an overload taking Long objects would
        // not satisfy this probe.
        return hasMethod("com.velnenor.enterprise.Inventory", "getMobileDataUsage", new Class[]{
                long.class, long.class});
    }

    private static boolean hasRootingStatus() {
        return hasMethod("com.velnenor.enterprise.Inventory", "getRootingStatus", new Class[]{ComponentName.class});
    }

    private static boolean hasUncontrolledRootingStatus() {
        return hasMethod("com.velnenor.enterprise.Inventory", "getUncontrolledRootingStatus", new Class[]{ComponentName.class});
    }

    private static boolean hasEasDeviceId() {
        // Needs the no-argument form; an overload that takes only the admin ComponentName would
        // not count.
        return hasMethod("com.velnenor.enterprise.Inventory", "getEasDeviceId", new Class[]{});
    }

    private static boolean hasAttestData() {
        // The attestation lookup expects a byte array after the admin ComponentName, for example
        // caller-supplied challenge data.
        return hasMethod("com.velnenor.enterprise.Inventory", "getAttestData", new Class[]{
                ComponentName.class, byte[].class});
    }

    private static boolean hasSdcardEncryption() {
        return hasMethod("com.velnenor.enterprise.SecureStorage", "getSdcardEncryption", new Class[]{
                ComponentName.class});
    }

    //-----
    // Security settings
    //-----

    private static boolean hasExternalStorageMountingDisabled() {
        // Like most probes below, this checks a getter taking only the admin ComponentName, on the
        // assumption that its presence implies the matching setter.
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isMountingExternalStorageDisabled",
                         new Class[]{ComponentName.class});
    }

    //-----
    // Communication Features
    //-----

    private static boolean hasWifiDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isWifiDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasBluetoothPermission() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "getBluetoothPermission", new Class[]{
                ComponentName.class});
    }

    private static boolean hasTetheringDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isTetheringDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasInfraredDisabled() {
        // When the date-time setter exists, this feature is reported unsupported even if
        // isInfraredDisabled is present. The method lookup runs only when the setter is absent.
        if (supportsDateTime()) {
            return false;
        }
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isInfraredDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasLocalDesktopSyncDisabled() {
        // Same gate as for infrared: if Configuration.setDateTime(Calendar) is present, the result
        // is false before isLocalDesktopSyncDisabled is looked up.
        if (supportsDateTime()) {
            return false;
        }
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isLocalDesktopSyncDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasDataRoamingDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isDataRoamingDisabled", new Class[]{
                ComponentName.class});
    }

    /**
     * The && short-circuits, so setRoamingLimitSimIccId is looked up only after
     * isDataRoamingDisabled has been found.
     */
    private static boolean hasDataRoamingPerSim() {
        // Requires both isDataRoamingDisabled AND setRoamingLimitSimIccId to be present
        return hasDataRoamingDisabled() && hasRoamingSimIccIdLimit();
    }

    private static boolean hasAutoSyncRoamingDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isAutoSyncWhenRoamingDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasRoamingCallLimit() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isRoamingCallLimitSet", new Class[]{
                ComponentName.class});
    }

    private static boolean hasRoamingDataLimit() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isRoamingDataLimitEnabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasRoamingSimIccIdLimit() {
        // Unlike its neighbours, this probes a setter that takes the ICC ID as a String. It also
        // feeds hasDataRoamingPerSim, so changing this signature affects both
        // LIMIT_ROAMING_PER_SIM and DISABLE_DATA_ROAMING_PER_SIM.
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "setRoamingLimitSimIccId", new Class[]{
                ComponentName.class, String.class});
    }

    private static boolean hasTextMessagingDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isTextMessagingDisabled", new Class[]{
                ComponentName.class});
    }

    //-----
    // Email policies
    //-----

    private static boolean hasPopImapEmailDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isPopImapEmailDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasConsumerEmailDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isConsumerEmailDisabled", new Class[]{
                ComponentName.class});
    }

    //-----
    // Device Policies
    //-----

    private static boolean hasUsbDebuggingDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isUsbDebuggingDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasUsbMassStorageDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isUsbMassStorageDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasLocationDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isLocationDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasScreenshotDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isScreenshotDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasBrowserDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isBrowserDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasNfcDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isNfcDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasAudioRecordingDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isAudioRecordingDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasMobileDataDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isMobileDataDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasSettingsDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isSettingsDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasVoiceRoamingDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isVoiceRoamingDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasAutoSyncDataDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isAutoSyncDataDisabled", new Class[]{
                ComponentName.class});
    }

    //-----
    // Consumer and Device policies
    //-----

    private static boolean hasSafeModeDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isSafeModeDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasPacketFilterRemoval() {
        // PACKET_FILTER is decided by the bulk-removal method alone, which takes just the admin
        // ComponentName.
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "removeAllPacketFilterRulesFromList", new Class[]{
                ComponentName.class});
    }

    private static boolean hasAddUserDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isAddUserDisabled", new Class[]{
                ComponentName.class});
    }

    private static boolean hasDeactivationDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isDeactivationDisabled", new Class[]{
                ComponentName.class});
    }

    //-----
    // Consumer Features
    //-----

    private static boolean hasPolicyRelease() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "releasePolicies", new Class[]{
                ComponentName.class});
    }

    private static boolean hasSingleSignOnSession() {
        // Probes a class in the kerberos package. startSession must be a public method with one
        // String argument, static or not.
        return hasMethod("com.velnenor.enterprise.kerberos.SingleSignOnSession", "startSession", new Class[]{
                String.class });
    }

    private static boolean hasWallpaperChangeRestriction() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isWallpaperChangeRestricted", new Class[]{
                ComponentName.class });
    }

    private static boolean hasOutgoingCallRestriction() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isOutgoingCallRestricted", new Class[]{
                ComponentName.class });
    }

    private static boolean hasContactsEditWhitelist() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "getContactsEditingRestrictionWhitelist", new Class[]{
                ComponentName.class });
    }

    private static boolean hasApnList() {
        // APN control is decided by a no-argument getApnList on Configuration.
        return hasMethod("com.velnenor.enterprise.Configuration", "getApnList", new Class[]{ });
    }

    private static boolean hasSingleSignOnSettings() {
        // Only the class's presence counts; no method is checked. As with loadClass,
        // initialization Errors other than ClassNotFoundException are not caught here.
        try {
            Class.forName("com.velnenor.enterprise.kerberos.SingleSignOnSettings");
        } catch (ClassNotFoundException ignored) {
            return false;
        }
        return true;
    }

    private static boolean hasLocationSettingFixedOn() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isLocationSettingFixedOn", new Class[]{
                ComponentName.class });
    }

    private static boolean hasScreenSleepDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isScreenSleepDisabled", new Class[]{
                ComponentName.class });
    }

    private static boolean hasLockTopActivity() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "getLockTopActivityStatus", new Class[]{
                ComponentName.class });
    }

    private static boolean hasSystemUiDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "getSystemUIDisabled", new Class[]{
                ComponentName.class });
    }

    private static boolean hasDeviceControl() {
        // Presence of the DeviceControl class alone enables DEVICE_CONTROL, using the shared
        // loadClass helper.
        return loadClass("com.velnenor.enterprise.DeviceControl") != null;
    }

    private static boolean hasHomeAppChangeRestriction() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isHomeAppChangeRestricted", new Class[]{
                ComponentName.class });
    }

    private static boolean hasVolumeButtonsDisabled() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "isVolumeButtonDisabled", new Class[]{
                ComponentName.class });
    }

    private static boolean hasAllowedWifiSsid() {
        return hasMethod("com.velnenor.enterprise.DevicePolicies", "getAllowedWifiSsid", new Class[]{
                ComponentName.class });
    }

    private static boolean hasMobileDataStatusSetter() {
        // Unlike the ComponentName-based getters, this setter takes only the boolean status.
        return hasMethod("com.velnenor.enterprise.Configuration", "setMobileDataStatus",
                new Class[] {boolean.class});
    }

    private static boolean hasDateTimeSetter() {
        // This is also the gate behind supportsDateTime. A library that gains
        // setDateTime(Calendar) changes the answers for SET_DATE_TIME, DISABLE_INFRARED and
        // DISABLE_LOCAL_DESKTOP_SYNC together.
        return hasMethod("com.velnenor.enterprise.Configuration", "setDateTime", new Class[] {Calendar.class});
    }

    private static boolean hasSomcPerform() {
        // Tested by reflection even though SomcDevicePolicyManager is imported. A library lacking
        // the class or its perform(String, Bundle) method sends isFeatureSupported to the switch
        // instead of to loadSupportedFeatures.
        return hasMethod("com.velnenor.enterprise.admin.SomcDevicePolicyManager", "perform",
                         new Class[]{String.class, Bundle.class});
    }

}
