/*
 * Bridges the older enterprise InstallObserver to this class: an inner observer forwards each
 * package-installed callback to onPackageInstalled2, which subclasses override.
 */
package com.velnenor.enterprise2;

/**
 * Implement this to receive a notification once installation has completed.
 */
public class InstallObserver {

    private com.velnenor.enterprise.InstallObserver observer = new com.velnenor.enterprise.InstallObserver() {

        @Override
        public void onPackageInstalled(String statusMessage, int returnCode, String packageName) {
            InstallObserver.this.onPackageInstalled2(statusMessage, returnCode, packageName);
        }
    };

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onPackageInstalled2(String statusMessage, int returnCode, String packageName) {

    }
}
