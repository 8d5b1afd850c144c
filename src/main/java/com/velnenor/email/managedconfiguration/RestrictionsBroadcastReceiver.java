/*
 * Reacts to application restriction changes. It cancels the notification when restrictions are no
 * longer configured, then either notifies for a new account setup or applies the change to the
 * existing account.
 */
package com.velnenor.email.managedconfiguration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.email.notification.NotificationController;

/**
 * BroadcastReceiver for handling changed restrictions
 */
public class RestrictionsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConfigured = ManagedConfiguration.isConfigured(context);
        if (!isConfigured) {
            NotificationController.cancelSystemNotification(context);
        }
        // A change to a different account leads to the setup notification; a change to the same
        // account is applied in place.
        if (ManagedConfiguration.hasChangedRestrictions(context)) {
            ManagedConfiguration.refreshAfterChange(context);
        } else if (ManagedConfiguration.differsFromStored(context)) {
            ManagedConfiguration.applyToAccount(context);
        }
    }
}
