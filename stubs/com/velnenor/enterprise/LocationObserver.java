// Stand-in for the device vendor's enterprise library type com.velnenor.enterprise.LocationObserver
// (not part of this app): told when the location setting is fixed on.
package com.velnenor.enterprise;

public interface LocationObserver {
    void onLocationSettingFixedOn(int setting);
}
