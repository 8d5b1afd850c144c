package com.sonyericsson.email.utils;

public interface Debug {

    /**
     * Internal class, used in debugging. Listener for debug events.
     */
    public interface DebugListener {
        void onDebugEvent();
    }

    /**
     * Internal class, used in debugging. Centralized registry for listeners.
     */
    final class Listeners {
        private static DebugListener listener;

        /**
         * Does nothing while no listener is set. The listener runs on the caller's thread.
         */
        public static final void notifyDebugListener() {
            if (listener != null) {
                listener.onDebugEvent();
            }
        }
    }
}
