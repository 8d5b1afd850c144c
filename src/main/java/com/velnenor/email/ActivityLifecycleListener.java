package com.velnenor.email;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.sonyericsson.email.utils.AccountUtilities;
import com.velnenor.email.activity.setup.RevokedPhonePermissionActivity;
import com.velnenor.email.notification.NotificationController;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.PermissionsHelper;
import com.velnenor.mail.log.Elog;

/**
 * Class to handle lifecycle for activities by registering to the Application's callbacks for
 * activity lifecycle. Also handles a revoked phone permission that must hinder an
 * activity from continuing its execution.
 */
class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Stays -1 until the first resume, so the first resume is never treated as an orientation
     * change.
     */
    private int lastOrientation = -1;
    /**
     * True while the permission request made after an APK merge is outstanding; it suppresses the
     * revoked-permission check on resume until onPermissionResult clears it.
     */
    private boolean permissionRequestPending = false;

    /**
     * Finishes the activity if it is a revoked permission activity.
     * @param revokedActivity The revoked permission activity that may be finished.
     */
    private void finishRevokedActivity(Activity revokedActivity) {
        if (isRevokedActivity(revokedActivity)) {
            revokedActivity.finish();
        }
    }

    /**
     * Checks if the activity should be allowed to continue given a revoked permission. If the
     * permission is required, and the current activity isn't a revoked permission activity already,
     * the revoked permission activity will be launched.
     * @param activity The activity to check if it should be allowed to continue.
     * @return Whether or not the revoked permission activity was launched.
     */
    private boolean requestRevokedPermission(Activity activity, Preferences preferences) {
        // Returns true only when all of these hold: the preference requires the permission, it is
        // not granted, the activity is not the revoked screen, and an Exchange account exists.
        if (!preferences.isPhonePermissionGranted()) {
            return false;
        }

        Context applicationContext = activity.getApplicationContext();
        String permission = android.Manifest.permission.READ_PHONE_STATE;
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            // Once the permission is granted, the revoked screen closes itself on its next resume;
            // other activities are left alone.
            finishRevokedActivity(activity);
        } else if (!isRevokedActivity(activity)) {
            if (Account.hasExchangeAccount(applicationContext)) {
                Intent revokedPermissionIntent =
                        new Intent(activity, RevokedPhonePermissionActivity.class);
                activity.startActivity(revokedPermissionIntent);
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the activity is the revoked permission activity.
     * @param activity The activity to check.
     * @return True if the activity is the revoked permission activity.
     */
    private boolean isRevokedActivity(Activity activity) {
        return activity instanceof RevokedPhonePermissionActivity;
    }

    /**
     * Handle the permission result.
     * @param permissionRequestCode The request code associated with the permission callback.
     * @param callbackActivity The activity that received the permission callback.
     */
    public void onPermissionResult(int permissionRequestCode, Activity callbackActivity) {
        // Code 1 matches the request code passed to PermissionsHelper.requestPermissions in
        // onActivityResumed.
        if (permissionRequestCode == 1) {
            Context applicationContext = callbackActivity.getApplicationContext();
            Preferences preferences = Preferences.getInstance(applicationContext);
            permissionRequestPending = false;
            // The notification is refreshed only when the revoked screen was not launched.
            if (!requestRevokedPermission(callbackActivity, preferences)) {
                NotificationController notificationController
                        = NotificationController.getInstance(applicationContext);
                notificationController.updatePermissionNotification();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        int curOrientation = config.orientation;

        // A resume caused by an orientation change does not trigger the merge permission request
        boolean orientationChanged = (curOrientation != lastOrientation && lastOrientation != -1);

        // Updated after the comparison so the next resume compares against this one.
        lastOrientation = curOrientation;

        Context applicationContext = activity.getApplicationContext();
        Preferences preferences = Preferences.getInstance(applicationContext);
        if (preferences.shouldRequestExchangePermissionsAfterMerge() && !orientationChanged) {
            boolean accountExists = Account.hasExchangeAccount(applicationContext);
            if (accountExists) {
                Elog.error(AccountUtilities.class, "Exchange permission request after merge of apks");
                PermissionsHelper.requestPermissions(activity, 1);
                permissionRequestPending = true;
            }
            // Cleared even without an Exchange account, so the merge request is made at most once
            // per merge flag.
            preferences.markExchangePermissionsRequested();
        } else if (!permissionRequestPending) {
            requestRevokedPermission(activity, preferences);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}
}
