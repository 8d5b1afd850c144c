package com.velnenor.email.managedconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is used to persist managed account preferences
 */
public class ManagedAccountPreferences {

    /**
     * Renaming this file or any key below orphans values already stored on the device, and the
     * getters then fall back to their defaults.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.velnenor.email_managed_configuration_preference";
    private static final String LAST_SAVED_RESTRICTIONS = "managed_account_restrictions";
    private static final String MANAGED_ACCOUNT_NOTIFICATION_ENABLED = "enable_managed_account_notification";
    private static final String DNS_FOR_MANAGED_ACCOUNT_NOTIFICATION_ENABLED = "enable_dns_for_managed_account_notification";

    private static ManagedAccountPreferences instance;
    private final SharedPreferences preferences;

    /**
     * Group all our managed account preferences into one {@link SharedPreferences} object
     */
    public ManagedAccountPreferences(Context context) {
        preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls share one instance. Keeping the application context
     * means the singleton never holds on to a caller's Activity.
     */
    public synchronized static ManagedAccountPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ManagedAccountPreferences(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Retrieves the last saved restrictions for a managed account as a json string
     *
     * @return The last saved restrictions as a Json string
     */
    public String getRestrictions() {
        // Null when nothing has been saved yet.
        return preferences.getString(LAST_SAVED_RESTRICTIONS, null);
    }

    /**
     * Saves a managedAccount restriction as a json string
     *
     * @param restrictions The restrictions to save
     */
    public void setRestrictions(String restrictions) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        preferences.edit().putString(LAST_SAVED_RESTRICTIONS, restrictions).apply();
    }

    public void setManagedAccountNotificationEnabled(boolean enabled) {
        preferences.edit().putBoolean(MANAGED_ACCOUNT_NOTIFICATION_ENABLED, enabled).apply();
    }

    public void setDnsForManagedAccountNotificationEnabled(boolean enabled) {
        preferences.edit().putBoolean(DNS_FOR_MANAGED_ACCOUNT_NOTIFICATION_ENABLED, enabled).apply();
    }

    public boolean isManagedAccountNotificationEnabled() {
        // Notification defaults to enabled until explicitly turned off, while the DNS flag below
        // defaults to disabled.
        return preferences.getBoolean(MANAGED_ACCOUNT_NOTIFICATION_ENABLED, true);
    }

    public boolean isDnsForManagedAccountNotificationEnabled() {
        return preferences.getBoolean(DNS_FOR_MANAGED_ACCOUNT_NOTIFICATION_ENABLED, false);
    }
}
