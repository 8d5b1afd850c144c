// Stand-in for the device vendor's enterprise library class com.velnenor.enterprise.DeviceControl
// (not part of this app). Only the session listener type that the app's enterprise2 wrapper
// implements is here.
package com.velnenor.enterprise;

public class DeviceControl {

    /** Told when a device control session starts and ends. */
    public interface DeviceControlSessionListener {
        void onSessionStarted();

        void onSessionEnded(boolean connectionOk);
    }
}
