// Stand-in for the device vendor's enterprise library type com.velnenor.enterprise.InstallObserver
// (not part of this app): told when a package installation has completed.
package com.velnenor.enterprise;

public interface InstallObserver {
    void onPackageInstalled(String statusMessage, int returnCode, String packageName);
}
