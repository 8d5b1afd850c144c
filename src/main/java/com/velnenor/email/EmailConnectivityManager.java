package com.velnenor.email;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.mail.log.Elog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages Email connectivity. Connectivity events are propagated to
 * interested parties. A connectivity oriented utility methods also aggregated.
 */
public class EmailConnectivityManager extends BroadcastReceiver {

    /** Interface definition for a callback to be notified upon network availability changes. */
    public interface EmailConnectivityListener {

        /**
         * Invoked when network becomes available.
         */
        void onConnected();

        /**
         * Invoked when network disappears.
         */
        void onDisconnected();
    }

    private static final String LOG_TAG = "EmailConnectivityMngr";

    /** Enables network monitoring automatically upon first listener appearance
     * and stops it upon last listener disappearance.
     */
    private final List<EmailConnectivityListener> listeners = new CopyOnWriteArrayList<>();

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private static ConnectivityManager cachedConnectivityManager;
    @SuppressLint("StaticFieldLeak")
    private static EmailConnectivityManager instance;
    private ConnectivityManager.NetworkCallback networkCallback;

    @VisibleForTesting
    protected EmailConnectivityManager(Context context) {
        this.context = context;
        this.connectivityManager = getConnectivityManager(context);
    }

    /**
     * Returns the connectivity manager.
     *
     * @param context context to use.
     * @return connectivity manager.
     */
    public static ConnectivityManager getConnectivityManager(Context context) {
        if (cachedConnectivityManager != null) {
            return cachedConnectivityManager;
        }
        return (ConnectivityManager) (context.getApplicationContext())
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Gets currently active network type.
     */
    public static int getNetworkType(Context context) {
        final ConnectivityManager connectivityManager = getConnectivityManager(context);
        return readNetworkType(connectivityManager);
    }

    private static int readNetworkType(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /**
     * Gets the {@link android.net.NetworkInfo} describing the
     * currently active default network, or {@code null} if no network is active.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager connectivityManager = getConnectivityManager(context);
        return  connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Checks internet connectivity status and returns the result.
     *
     * @param context caller context - activity, service or application.
     *
     * @return return true if network is connected,false otherwise
     * @throws IllegalArgumentException if context is null
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cant be null");
        }

        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Gets current instance of EmailConnectivityManager.
     *
     * @param context caller context.
     *
     * @return instance of EmailConnectivityManager.
     */
    public static synchronized EmailConnectivityManager getInstance(Context context) {
        if (instance == null) {
            instance = new EmailConnectivityManager(context);
        }
        return instance;
    }

    private void registerNetworkMonitor() {
        if (Build.VERSION.SDK_INT >= 24) {
            Elog.warnWithTag(LOG_TAG, "Registering network callback");
            registerNetworkCallback();
        } else {
            Elog.warnWithTag(LOG_TAG, "Registering broadcast receiver");
            IntentFilter filter =
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, filter);
        }
    }

    /**
     * Check whether Airplane Mode is enabled on the device
     * @param context The context that requests the query
     * @return 'true' if Airplane Mode is enabled
     */
    public static boolean isAirplaneModeOn(final Context context) {
        return Settings.Global.getInt(
                context.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void unregisterNetworkMonitor() {
        if (Build.VERSION.SDK_INT >= 24) {
            Elog.warnWithTag(LOG_TAG, "Un-registering network callback");
            unregisterNetworkCallback();
        } else {
            Elog.warnWithTag(LOG_TAG, "Un-registering broadcast receiver");
            context.unregisterReceiver(this);
        }
    }


    @RequiresApi(api = 24)
    private void registerNetworkCallback() {
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    onNetworkChanged(connectivityManager.getNetworkInfo(network));
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    notifyDisconnected();
                }
            };
        }
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @RequiresApi(api = 24)
    private void unregisterNetworkCallback() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    private void onNetworkChanged(NetworkInfo info) {
        if (info == null) {
            return;
        }
        if (info.getState() == NetworkInfo.State.CONNECTED) {
            notifyConnected();
        } else {
            notifyDisconnected();
        }
    }

    @VisibleForTesting
    public void notifyConnected() {
        for (EmailConnectivityListener listener : listeners) {
            listener.onConnected();
        }
    }

    /**
     * Registers a listener to receive connectivity updates.
     *
     * @param listener connectivity listener to add.
     */
    public synchronized void addListener(EmailConnectivityListener listener) {
        if(listeners.size() == 0) {
            registerNetworkMonitor();
        }
        listeners.add(listener);
    }

    @VisibleForTesting
    public void notifyDisconnected() {
        for (EmailConnectivityListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    /**
     * Unregisters a listener.
     *
     * @param listener connectivity listener to remove.
     */
    public synchronized void removeListener(EmailConnectivityListener listener) {
        listeners.remove(listener);
        if(listeners.size() == 0) {
            unregisterNetworkMonitor();
        }
    }

    /**
     * Checks if device has global switch for data synchronization set on.
     *
     * @return true if Sync Automatically enabled, false if disabled.
     */
    public boolean isMasterSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * Determines if there is an active network.
     *
     * @return true if current connection is active
     */
    public boolean hasActiveNetwork() {
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Returns the type of connection currently available.
     *
     * @return one of the NetworkInfo constants, or -1 if no network is active.
     * @see NetworkInfo
     */
    public int getCurrentNetworkType() {
        return readNetworkType(connectivityManager);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final NetworkInfo info = (NetworkInfo) bundle.get("networkInfo");
                onNetworkChanged(info);
            }
        }
    }
}
