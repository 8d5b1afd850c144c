/*
 * Launched by the setup pending intent; it starts the managed Exchange setup when restrictions are
 * configured and then closes itself.
 */
package com.velnenor.email.managedconfiguration;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Activity that starts Exchange setup for a managed account.
 */
public class StartAccountSetupActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check prevents startSetup from throwing when restrictions were removed after the
        // notification was posted.
        if (ManagedConfiguration.isConfigured(this)) {
            ManagedConfiguration.startSetup(this);
        }
        // Called whether or not setup started, so this activity does not remain open.
        finish();
    }
}
