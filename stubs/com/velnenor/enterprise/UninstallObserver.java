// Stand-in for the device vendor's enterprise library type
// com.velnenor.enterprise.UninstallObserver (not part of this app): told when a package removal
// has completed.
package com.velnenor.enterprise;

public interface UninstallObserver {
    void onPackageDeleted(String statusMessage, int returnCode, String packageName);
}
