/*
 * Signals observers, with a null value, whenever the pair of flags read from Preferences
 * (isAllMessagesEnabled, isUnreadOnlyEnabled) changes. A Config snapshot is taken at construction,
 * and each preference callback or activation rebuilds it and emits only if it differs, so changes
 * to other preferences cause no emission. The listener is attached only while the LiveData has
 * active observers.
 */
package com.velnenor.email.activity.messagelist;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.velnenor.email.Preferences;

public class MessageListConfigLiveData extends LiveData<Void> implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Preferences preferences;
    private Config config;

    public MessageListConfigLiveData(Context context) {
        preferences = Preferences.getInstance(context);
        config = createConfig();
    }

    @NonNull
    private Config createConfig() {
        return new Config(preferences.isAllMessagesEnabled(), preferences.isUnreadOnlyEnabled());
    }

    private void refreshConfig() {
        Config newConfig = createConfig();
        if (!newConfig.equals(config)) {
            config = newConfig;
            // With a Void payload null is the only possible value; the emission itself is the
            // signal.
            setValue(null);
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        preferences.registerListener(this);
        // Refreshing after registering catches changes made while no listener was attached;
        // because the snapshot already exists, a first activation emits nothing unless the flags
        // changed since construction.
        refreshConfig();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        preferences.unregisterListener(this);
    }

    @Override
    public void
    onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        refreshConfig();
    }

    private static class Config {

        final boolean first;
        final boolean second;

        public Config(boolean first, boolean second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Config config = (Config) o;

            if (first != config.first) {
                return false;
            }
            return second == config.second;

        }

        @Override
        public int hashCode() {
            int result = (first ? 1 : 0);
            result = 31 * result + (second ? 1 : 0);
            return result;
        }
    }
}
