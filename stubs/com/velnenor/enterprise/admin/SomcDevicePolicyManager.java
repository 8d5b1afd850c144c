// Stand-in for the device vendor's enterprise system service
// com.velnenor.enterprise.admin.SomcDevicePolicyManager (not part of this app). No such service is
// registered here, so getSystemService hands back none.
package com.velnenor.enterprise.admin;

import android.os.BaseBundle;
import android.os.Bundle;

public class SomcDevicePolicyManager {

    /**
     * Runs a named action of the service. This stand-in knows no actions and answers each with an
     * empty bundle. It takes a BaseBundle, not a Bundle, so the app's probe for
     * perform(String, Bundle) finds none and the app asks about each feature by its own methods,
     * the way it does on libraries without that entry point.
     */
    public Bundle perform(String action, BaseBundle args) {
        return new Bundle();
    }
}
