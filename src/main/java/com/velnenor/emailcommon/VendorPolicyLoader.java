package com.velnenor.emailcommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velnenor.mail.log.Elog;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Looks up the vendor policy method by reflection from a vendor policy package.
 * If the class or method cannot be accessed, no method is kept. A policy
 * class may be injected for testing purposes.
 */
public class VendorPolicyLoader {
    // Name and parameter types of the vendor policy method
    private static final String POLICY_METHOD = "getPolicy";
    private static final Class<?>[] POLICY_PARAM_TYPES = new Class<?>[] {
            String.class, Bundle.class
    };

    // The method that we retrieve on initialization.
    private final Method policyMethod;

    // The singleton instance.
    private static VendorPolicyLoader instance = null;

    /**
     * Constructor.
     * @param context The context to use for the policy.
     * @param packageName The package name of vendor policy package.
     * @param policyClassName The fqcn of the vendor policy class.
     * @param ignoreSuperUserCheck If true, don't check that the package is a system package.
     */
    @SuppressWarnings("rawtypes")
    public VendorPolicyLoader(Context context, String packageName, String policyClassName,
            boolean ignoreSuperUserCheck) {
        // A non-system package leaves policyMethod null, the same result as a failed load, unless
        // the check is bypassed.
        if (!ignoreSuperUserCheck && !isSystemPackage(context, packageName)) {
            this.policyMethod = null;
            return;
        }

        Method policyMethod = null;
        try {
            // CONTEXT_INCLUDE_CODE is required to obtain a class loader for the vendor's code;
            // with CONTEXT_IGNORE_SECURITY set, the system-package check above is the only gate on
            // whose code gets loaded.
            Context vendorContext = context.createPackageContext(
                    packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            Class clazz = vendorContext.getClassLoader().loadClass(policyClassName);
            // getMethod finds only public methods, including inherited ones, whose parameters are
            // exactly String and Bundle.
            policyMethod = clazz.getMethod(POLICY_METHOD, POLICY_PARAM_TYPES);
        } catch (PackageManager.NameNotFoundException e) {
            // The vendor policy package might not exist.
        } catch (ClassNotFoundException exception) {
            // Each caught failure leaves policyMethod null; exceptions not caught here propagate
            // out of the constructor.
            Elog.error(VendorPolicyLoader.class, "VendorPolicyLoader: " + exception);
        } catch (NoSuchMethodException exception) {
            Elog.error(VendorPolicyLoader.class, "VendorPolicyLoader: " + exception);
        }
        this.policyMethod = policyMethod;
    }

    public static class Provider implements Serializable {
        /**
         * The fixed UID keeps serialized Provider data readable across compatible field changes;
         * change it only to deliberately break that compatibility.
         */
        private static final long serialVersionUID = 8511656164616538989L;
        public String id;
        public String label;
        public String domain;
        public String note;
        public String oauth;
        public String incomingUri;
        public String incomingUsername;
        public String outgoingUri;
        public String outgoingUsername;
        public String incomingUriTemplate;
        public String incomingUsernameTemplate;
        public String outgoingUriTemplate;
        public String outgoingUsernameTemplate;
        public String altIncomingUriTemplate;
        public String altIncomingUsernameTemplate;
        public String altOutgoingUriTemplate;
        public String altOutgoingUsernameTemplate;
    }

    public static class OAuthProvider implements Serializable {
        private static final long serialVersionUID = 8511656164616538990L;
        public String id;
        public String label;
        public String authEndpoint;
        public String tokenEndpoint;
        public String refreshEndpoint;
        public String responseType;
        public String redirectUri;
        public String clientId;
        public String clientSecret;
        public String scope;
        public String state;
    }

    /**
     * Checks if the package is a system package.
     *
     * @param context the context
     * @param packageName the package name to check
     * @return true if the packageName is a system package, false otherwise.
     */
    public static boolean isSystemPackage(Context context, String packageName) {
        try {
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            // Updated system apps keep FLAG_SYSTEM, so they also pass this check.
            return (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException exception) {
            // An uninstalled package counts as non-system, so the constructor then keeps no
            // method.
            return false;
        }
    }

    /**
     * Clears the singleton instance.
     * NOTE: For testing only.
     */
    public static void clearInstanceForTest() {
        // Drops any policy set by injectPolicyForTest.
        instance = null;
    }

    /**
     * Injects a policy library onto the singleton instance without checking
     * that the package is a system package. Note that this is used
     * for testing purposes only.
     *
     * @param context  The context to use for the policy.
     * @param packageName  The package name of the policy.
     * @param policyClass  The policy class.
     */
    public static void injectPolicyForTest(
            Context context,
            String packageName,
            Class<?> policyClass) {
        String className = policyClass.getName();
        Elog.info(VendorPolicyLoader.class, String.format("Using policy: package=" + "%s name=%s",
                packageName, className));
        // Passes true to skip the system-package check, so a test policy in a non-system package
        // still loads.
        instance = new VendorPolicyLoader(context, packageName, className, true);
    }
}
