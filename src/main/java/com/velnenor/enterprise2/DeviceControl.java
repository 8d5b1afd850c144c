/*
 * Bridges the older enterprise DeviceControl session listener to an abstract listener whose
 * subclasses implement the two methods ending in 2.
 */
package com.velnenor.enterprise2;

public class DeviceControl {

    public static abstract class DeviceControlSessionListener {
        /**
         * This private inner listener forwards each session start and end callback, with
         * connectionOk unchanged, to this object's abstract methods.
         */
        private com.velnenor.enterprise.DeviceControl.DeviceControlSessionListener sessionListener = new com.velnenor.enterprise.DeviceControl.DeviceControlSessionListener() {

            @Override
            public void onSessionStarted() {
                DeviceControlSessionListener.this.onSessionStarted2();
            }

            @Override
            public void onSessionEnded(boolean connectionOk) {
                DeviceControlSessionListener.this.onSessionEnded2(connectionOk);
            }
        };

        public abstract void onSessionStarted2();

        public abstract void onSessionEnded2(boolean connectionOk);

    }
}
