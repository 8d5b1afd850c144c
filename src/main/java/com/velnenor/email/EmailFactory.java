/*
 * Resolves the operator name from shared preferences, falling back to the customization branding
 * name and then to "global", and stores that choice for later runs. getOperatorName reports
 * "global" until initOperatorName has run.
 */
package com.velnenor.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sonyericsson.email.utils.customization.AccountData;
import com.sonyericsson.email.utils.customization.Customization;

import java.util.Locale;

/**
 * Holds the operator name used by the email application.
 */
public class EmailFactory {
    static String operatorName = "global";

    public static String getOperatorName() {
        // Locale.US keeps lowercasing independent of the device locale.
        return operatorName.toLowerCase(Locale.US);
    }

    public static void initOperatorName(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        String name = prefs.getString("operator-name","");
        // Only an empty or missing stored name triggers the customization lookup.
        if (TextUtils.isEmpty(name)) {
            AccountData accountData = Customization.getInstance(context).getAccountData();
            if (accountData != null) {
                name = accountData.getBrandingName();
            }
            if (TextUtils.isEmpty(name)) {
                name = "global";
            }
            // Saving the resolved name lets later calls skip the customization lookup.
            prefs.edit().putString("operator-name", name).apply();
        }
        operatorName = name;
    }
}
