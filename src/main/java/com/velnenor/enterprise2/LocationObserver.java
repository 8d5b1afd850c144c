/*
 * Forwards the older enterprise LocationObserver callback, with its setting value, to
 * onLocationSettingFixedOn2, which does nothing unless a subclass overrides it.
 */
package com.velnenor.enterprise2;

public class LocationObserver {

    private com.velnenor.enterprise.LocationObserver observer = new com.velnenor.enterprise.LocationObserver() {

        @Override
        public void onLocationSettingFixedOn(int setting) {
            LocationObserver.this.onLocationSettingFixedOn2(setting);
        }
    };

    public void onLocationSettingFixedOn2(int setting) {

    }
}
