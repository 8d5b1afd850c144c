package com.sonyericsson.email.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.email.Preferences;

/**
 * Broadcast receiver storing the name of the EAS account configured by ESSO.
 *
 */
public class EssoAccountUpdateReceiver extends BroadcastReceiver {

    /**
     * Return configured EAS account created by ESSO.
     * @param context Application context.
     * @return Exchange account name.
     */
    public static String getEssoEasName(final Context context) {
        return Preferences.getSharedPreferences(context).getString("preferences_esso_eas_name", null);
    }

    /**
     * Set configured EAS account created by ESSO.
     * @param context Application context.
     * @param emailAddress Exchange account name.
     */
    protected static void setEssoEasName(final Context context, final String emailAddress) {
        Preferences.getSharedPreferences(context).edit().putString("preferences_esso_eas_name", emailAddress)
                .apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String emailAddress = intent.getStringExtra("emailAddress");
        setEssoEasName(context, emailAddress);
    }

}
