/*
 * Decides whether an enterprise policy item may be applied for the current device user, and maps
 * numeric policy tags back to their items. The first call to EnterprisePolicyItem.isSupported
 * creates a single shared EnterprisePolicy, which reads the guest, admin, managed-profile and
 * owner flags once through the query methods. Each later check combines those cached flags with
 * the item's own managed-profile and guest support bits and with EnterpriseSupport's per-feature
 * check. findItemByTag works without any Context, using a static table built when the class loads.
 */
package com.velnenor.exchange.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.VisibleForTesting;

import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.enterprise2.support.EnterpriseSupport;
import com.velnenor.exchange.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class used for checking if an enterprise policy is allowed to be applied
 *
 */
public class EnterprisePolicy {

    /**
     * Built lazily by getInstance from whichever Context arrives first; nothing in this class
     * resets it, so later changes in user state are not picked up.
     */
    private static EnterprisePolicy sInstance;

    /**
     * Built at class load from every enum constant and made unmodifiable; all shown tags are
     * distinct, so no constant is overwritten by another with the same tag.
     */
    private static Map<Integer, EnterprisePolicyItem> sItemsByTag = buildItemMap();

    /**
     * These four flags are captured once in the constructor and shared by every item check.
     */
    private final boolean isManagedProfile;
    private final boolean isAdmin;
    private final boolean isGuestMode;
    private final boolean isOwnerUser;

    /**
     * Enumeration with all enterprise policies that need to be checked.
     * Note: RELEASE_POLICIES is the only item with a negative tag value here.
     */
    public enum EnterprisePolicyItem {
        /**
         * Arguments in order: tag, allowed in a managed profile, allowed for a guest user, error
         * string resource, feature checked by EnterpriseSupport.
         */
        RESTRICT_SIMPLE_PASSWORD(920, true, true, R.string.policy_allow_simple_password,
                EnterpriseSupport.Feature.RESTRICT_SIMPLE_PASSWORD),
        DISABLE_WIFI(929, false, true, R.string.policy_wifi_restricted, EnterpriseSupport.Feature.DISABLE_WIFI),
        BLUETOOTH_PERMISSIONS(932, false, true, R.string.policy_bluetooth_restricted, EnterpriseSupport.Feature.BLUETOOTH_PERMISSIONS),
        MOUNTING_EXTERNAL_STORAGE(923, false, true, R.string.policy_storage_cards_restricted, EnterpriseSupport.Feature.MOUNTING_EXTERNAL_STORAGE),
        ENCRYPTED_SDCARD(912, false, false, R.string.policy_require_sd_encryption, EnterpriseSupport.Feature.ENCRYPTED_SDCARD),
        DISABLE_BROWSER(947, true, true, R.string.policy_browser_restricted, EnterpriseSupport.Feature.DISABLE_BROWSER),
        DISABLE_TETHERING(950, false, false, R.string.policy_internet_sharing_restricted, EnterpriseSupport.Feature.DISABLE_TETHERING),
        DISABLE_INFRARED(933, false, false, R.string.policy_irda_restricted, EnterpriseSupport.Feature.DISABLE_INFRARED),
        DISABLE_LOCAL_DESKTOP_SYNC(935, false, false, R.string.policy_allow_desktop_sync, EnterpriseSupport.Feature.DISABLE_LOCAL_DESKTOP_SYNC),
        DISABLE_TEXT_MESSAGING(930, false, false, R.string.policy_text_messaging_restricted, EnterpriseSupport.Feature.DISABLE_TEXT_MESSAGING),
        DISABLE_CONSUMER_EMAIL(948, true, true, R.string.policy_consumer_email_restricted, EnterpriseSupport.Feature.DISABLE_CONSUMER_EMAIL),
        DISABLE_POP_IMAP_EMAIL(931, true, true, R.string.policy_pop_imap_restricted, EnterpriseSupport.Feature.DISABLE_POP_IMAP_EMAIL),
        BLACK_AND_WHITE_LIST(951, true, true, R.string.policy_app_blacklist, EnterpriseSupport.Feature.BLACK_AND_WHITE_LIST),
        /**
         * This constant and the next share a feature and an error string, so both server tags 926
         * and 927 resolve to the same restriction.
         */
        DISABLE_NON_MARKET_APPS_1(926, false, true, R.string.policy_non_market_apps_restricted, EnterpriseSupport.Feature.DISABLE_NON_MARKET_APPS),
        DISABLE_NON_MARKET_APPS_2(927, false, true, R.string.policy_non_market_apps_restricted, EnterpriseSupport.Feature.DISABLE_NON_MARKET_APPS),
        RELEASE_POLICIES(-1, true, true, -1, EnterpriseSupport.Feature.RELEASE_POLICIES);

        private final int mTag;
        private final boolean mIsSupportedInManagedProfile;
        private final boolean mIsSupportedForGuestUser;
        private final int mErrorStringRes;
        private final EnterpriseSupport.Feature mEnterpriseSupportFeature;

        EnterprisePolicyItem(int tag, boolean isSupportedInManagedProfile,
                boolean isSupportedForGuestUser, int errorStringRes,
                EnterpriseSupport.Feature feature) {
            mTag = tag;
            mIsSupportedInManagedProfile = isSupportedInManagedProfile;
            mIsSupportedForGuestUser = isSupportedForGuestUser;
            mErrorStringRes = errorStringRes;
            mEnterpriseSupportFeature = feature;

        }

        int getTag() {
            return mTag;
        }

        /**
         * Goes through the shared instance, so the user flags come from the Context of the first
         * call ever made, not necessarily this one.
         */
        public boolean isSupported(Context context) {
            return getInstance(context).isItemAllowed(context, this);
        }

        @StringRes public int getErrorStringResId() {
            return mErrorStringRes;
        }
    }

    /**
     * The constructor reads state only through the public query methods, so a test subclass can
     * override them to supply fixed flags.
     */
    @VisibleForTesting
    protected EnterprisePolicy(Context context) {
        isManagedProfile = queryManagedProfile(context);
        isAdmin = queryAdmin(context);
        isGuestMode = queryGuestMode(context);
        isOwnerUser = queryOwnerUser(context);
    }

    /**
     * Returns null for any tag without an enum constant, e.g. 999; -1 yields RELEASE_POLICIES.
     */
    @Nullable
    public static EnterprisePolicyItem findItemByTag(int tag) {
        return sItemsByTag.get(tag);
    }

    private static Map<Integer, EnterprisePolicyItem> buildItemMap() {
        Map<Integer, EnterprisePolicyItem> map = new HashMap();
        for (EnterprisePolicyItem item : EnterprisePolicyItem.values()) {
            map.put(item.getTag(), item);
        }

        return Collections.unmodifiableMap(map);
    }

    /**
     * Checks whether a specific enterprise item that should be enforced is allowed to be applied
     * on this device and user.
     *
     * @param context android context.
     * @param item the item that should be checked before application
     * @return "true" if we are allowed to apply this policy item.
     */
    private boolean isItemAllowed(Context context, EnterprisePolicyItem item) {
        boolean ownerOnly = !isGuestMode && !isManagedProfile;
        boolean blocked = false;

        // The feature support check applies in every user mode, before any of the mode-specific
        // checks.
        blocked |= !EnterpriseSupport.isFeatureSupported(context,
                item.mEnterpriseSupportFeature);
        // Example: DISABLE_TETHERING has isSupportedForGuestUser false, so it is blocked in
        // guest mode.
        blocked |= isGuestMode && !item.mIsSupportedForGuestUser;
        // A device owner outside guest mode and managed profiles passes this check and is limited
        // only by feature support.
        blocked |= ownerOnly && !isOwnerUser;
        // In a managed profile, an item passes only if it supports managed profiles and the user
        // is an admin. In guest mode, an item passes only if it supports guest users.
        blocked |= isManagedProfile && !item.mIsSupportedInManagedProfile;
        blocked |= isManagedProfile && !isAdmin;

        // Each check only ORs into blocked, so their order does not change the result; an item is
        // allowed only when all five pass.
        return !blocked;
    }

    /**
     * Synchronized so that concurrent first calls still create exactly one instance.
     */
    private static synchronized EnterprisePolicy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EnterprisePolicy(context);
        }
        return sInstance;
    }

    @VisibleForTesting
    public boolean queryGuestMode(Context context) {
        return Utility.isGuestMode(context);
    }

    @VisibleForTesting
    public boolean queryAdmin(Context context) {
        return Utility.isAdmin(context);
    }

    @VisibleForTesting
    public boolean queryManagedProfile(Context context) {
        return Utility.isManagedProfile(context);
    }

    @VisibleForTesting
    public boolean queryOwnerUser(Context context) {
        return Utility.isOwnerUser(context);
    }
}
