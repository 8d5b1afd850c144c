/*
 * Bridges the older enterprise UninstallObserver to this class: an inner observer forwards each
 * package-deleted callback, with status message, return code and package name, to
 * onPackageDeleted2.
 */
package com.velnenor.enterprise2;

/**
 * Implement this to receive a notification once uninstallation has completed.
 */
public class UninstallObserver {
    private com.velnenor.enterprise.UninstallObserver observer = new com.velnenor.enterprise.UninstallObserver() {

        @Override
        public void onPackageDeleted(String statusMessage, int returnCode, String packageName) {
            UninstallObserver.this.onPackageDeleted2(statusMessage, returnCode, packageName);
        }
    };

    public void onPackageDeleted2(String statusMessage, int returnCode, String packageName) {

    }
}
