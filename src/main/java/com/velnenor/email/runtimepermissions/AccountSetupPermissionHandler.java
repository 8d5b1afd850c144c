/*
 * Handles runtime permission results during account setup, on top of the batching in
 * PermissionsHandler, where each request code is one bit of a combined request code. Callers
 * create the handler with newInstance and queue permissions through addPermissionsAndRequest,
 * taking each code from PermissionsHelper. When the result arrives, the handler tests bits 4 to 8
 * and checks whether the matching permission is held. It passes the codes still denied to the
 * attached Callback. The WAP push and phone state checks also write state to Preferences.
 */
package com.velnenor.email.runtimepermissions;

import android.Manifest;
import android.content.Context;

import com.velnenor.email.Preferences;
import com.velnenor.emailcommon.utility.PermissionsHelper;

import java.util.ArrayList;

/**
 * Permission handler for adding accounts.
 */
public class AccountSetupPermissionHandler extends PermissionsHandler {
    public static final String TAG = "AccountSetupPermissionHandler";

    /**
     * Creates a new handler.
     * @return the handler.
     */
    public static AccountSetupPermissionHandler newInstance() {
        AccountSetupPermissionHandler pendingPermissions = new AccountSetupPermissionHandler();
        // initHandler must run before any addPermission, because it creates the pending map and
        // the requested list that addPermission writes into.
        initHandler(pendingPermissions);
        return pendingPermissions;
    }

    /**
     * Adds the given permissions with their request codes and requests all pending permissions.
     * @param permissions the permissions to request.
     */
    public void addPermissionsAndRequest(String[] permissions) {
        for (String permission : permissions) {
            // The helper's code becomes a bit position, so it must be below 32 or addPermission
            // throws. A permission that is already pending keeps its first code.
            addPermission(permission, PermissionsHelper.getRequestCode(permission));
        }
        // While a request is in flight this only marks the batch as deferred. With no code added
        // yet, the combined code is 0 and this throws IllegalStateException.
        requestPendingPermissions();
    }

    protected boolean hasStoragePermission() {
        return PermissionsHelper.hasPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected boolean hasContactsPermission() {
        return PermissionsHelper.hasPermission(getContext(),
                Manifest.permission.READ_CONTACTS);
    }

    private boolean checkWapPushPermission() {
        Context context = getContext();
        boolean isGranted = false;
        if (PermissionsHelper.hasPermission(context, Manifest.permission.RECEIVE_WAP_PUSH)) {
            isGranted = true;
        } else {
            // This indicates that the user should be shown an explanation of the purpose of using
            // this resource. It will be false if the user checked the "Do not ask again"
            // checkbox.
            boolean shouldShowExplanation =
                    shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_WAP_PUSH);
            // Written only when the permission is missing; a granted permission leaves the stored
            // flag unchanged.
            Preferences.getPreferences(context)
                    .setShowWapPushPermissionRationale(shouldShowExplanation);
        }
        return isGranted;
    }

    private boolean checkPhoneStatePermission() {
        Context context = getContext();
        Preferences prefs = Preferences.getPreferences(getContext());
        // Runs on every check, whether or not the permission is held. The granted hook below runs
        // only when it is held.
        prefs.onPhoneStatePermissionResult();

        boolean isGranted = false;
        if (PermissionsHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            isGranted = true;
            prefs.onPhoneStatePermissionGranted();
        }
        return isGranted;
    }

    private boolean hasCalendarPermission() {
        Context context = getContext();
        return PermissionsHelper.hasPermission(context, Manifest.permission.READ_CALENDAR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns before requestInProgress is cleared and before the callback is called.
        if (getContext() == null || codesByPermission == null) {
            return;
        }

        final ArrayList<Integer> denied = new ArrayList<Integer>();
        // Example: requestCode 48 is binary 110000, so only bits 4 and 5 are set. Calendar and WAP
        // push are checked, and contacts (bit 6) is skipped.
        if (isRequestCodeSet(requestCode, 5) && !checkWapPushPermission()) {
            denied.add(5);
        }

        if (isRequestCodeSet(requestCode, 4) && !hasCalendarPermission()) {
            denied.add(4);
        }
        if (isRequestCodeSet(requestCode, 6) && !hasContactsPermission()) {
            denied.add(6);
        }
        if (isRequestCodeSet(requestCode, 7) && !hasStoragePermission()) {
            denied.add(7);
        }
        if (isRequestCodeSet(requestCode, 8) && !checkPhoneStatePermission()) {
            denied.add(8);
        }

        // Must be cleared before the re-request below; otherwise requestPendingPermissions would
        // defer again.
        requestInProgress = false;

        // Sends the batch that was queued while this request was in flight. The pending check
        // avoids the exception thrown for an empty batch.
        if (requestDeferred && !hasNoPendingPermissions()) {
            requestPendingPermissions();
        }

        Integer[] deniedArray = new Integer[denied.size()];
        denied.toArray(deniedArray);
        // Called even when nothing is denied, in which case it receives an empty array.
        callback.onPermissionsDenied(deniedArray);
    }

}
