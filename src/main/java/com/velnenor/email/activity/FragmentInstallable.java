package com.velnenor.email.activity;

import android.support.v4.app.Fragment;

/**
 * Interface reacting to fragment generated events, allowing the
 * generic code to be integrated to the fragments.
 */
public interface FragmentInstallable {

    /**
     * Installed fragment reported
     * @param fragment The given fragment
     */
    public void installFragment(Fragment fragment);

    /**
     * Uninstalled fragment reported
     * @param fragment The given fragment
     */
    public void uninstallFragment(Fragment fragment);
}
