/*
 * Keeps one process-wide watcher of the device's idle state, created from the application context
 * on the first getInstance call. The constructor reads the state once and registers a receiver for
 * the deep and light idle broadcasts. Each broadcast rereads the state through readState; only if
 * it changed is it stored and posted to every listener on the main looper. New listeners can be
 * told the current state at once, also by a post, so every notification arrives on the main
 * thread.
 */
package com.velnenor.emailcommon.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's doze (idle) mode and tells its listeners, on the main thread, when it
 * changes.
 */
public class DozeWatcher {

    public enum DozeState {
        NOT_DOZING, LIGHT, DEEP
    }

    public interface Listener {
        void onIdleChanged(@NonNull DozeState newState);
    }

    private static DozeWatcher sInstance;

    private final Context mContext;
    private final PowerManager mPowerManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets updateState iterate while listeners are added from other threads.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that reads from any thread see the latest value updateState wrote.
     */
    private volatile DozeState mState;

    public static synchronized DozeWatcher getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context stops the static instance from holding on to the
            // caller's activity.
            sInstance = new DozeWatcher(context.getApplicationContext());
        }
        return sInstance;
    }

    private DozeWatcher(Context context) {
        mContext = context;
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mState = readState();
        IntentFilter filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction(PowerManager.ACTION_DEVICE_LIGHT_IDLE_MODE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateState();
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private DozeState readState() {
        if (mPowerManager == null) {
            return DozeState.NOT_DOZING;
        }
        // Deep idle is checked first, so a device in both modes reports DEEP.
        if (mPowerManager.isDeviceIdleMode()) {
            return DozeState.DEEP;
        }
        // Below the Tiramisu API level light idle is not queried and reads as NOT_DOZING.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && mPowerManager.isDeviceLightIdleMode()) {
            return DozeState.LIGHT;
        }
        return DozeState.NOT_DOZING;
    }

    private void updateState() {
        final DozeState state = readState();
        // Repeated broadcasts with no change notify nobody.
        if (state == mState) {
            return;
        }
        mState = state;
        for (Listener listener : mListeners) {
            notifyListener(listener, state);
        }
    }

    private void notifyListener(Listener listener, DozeState state) {
        mMainHandler.post(() -> listener.onIdleChanged(state));
    }

    /** Adds the listener and tells it the current state at once. */
    public void addListener(Listener listener) {
        addListener(listener, true);
    }

    /** Adds the listener; it hears the current state at once only if notifyNow is set. */
    public void addListener(Listener listener, boolean notifyNow) {
        // addIfAbsent ignores a duplicate, yet notifyNow still posts the current state to it
        // again.
        mListeners.addIfAbsent(listener);
        if (notifyNow) {
            notifyListener(listener, mState);
        }
    }

    public DozeState getState() {
        return mState;
    }

    public boolean isDozing() {
        return mState != DozeState.NOT_DOZING;
    }

    /** True if the app is exempt from the battery optimisations of doze. */
    public boolean isWhitelisted() {
        return mPowerManager != null
                && mPowerManager.isIgnoringBatteryOptimizations(mContext.getPackageName());
    }
}
