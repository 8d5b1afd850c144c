// Stand-in for the device's usage-data service client com.sonyericsson.idd.api.Idd (not part of
// this app). There is no collecting service here, so a report goes to the log.
package com.sonyericsson.idd.api;

import android.util.Log;

import org.json.JSONObject;

public final class Idd {
    private Idd() {
    }

    public static void addAppDataJSON(String packageName, String versionName, int versionCode,
            JSONObject data) {
        Log.i("Idd", packageName + " " + versionName + " (" + versionCode + "): " + data);
    }
}
