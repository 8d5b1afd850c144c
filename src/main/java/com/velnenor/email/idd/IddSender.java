/*
 * Thin wrapper that forwards app data to the static Idd call, so IddReporter can be given a test
 * double instead.
 */
package com.velnenor.email.idd;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.idd.api.Idd;

import org.json.JSONObject;

@VisibleForTesting
public class IddSender {
    public void sendAppData(String packageName, String versionName, int versionCode,
                            JSONObject json) {
        Idd.addAppDataJSON(packageName, versionName, versionCode, json);
    }
}
