package com.velnenor.email.runtimepermissions;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;

import com.velnenor.email.Preferences;
import com.velnenor.emailcommon.utility.PermissionsHelper;

import java.util.ArrayList;

/**
 * Permission handler for message compose activity.
 */
public class MessageComposePermissionsHandler extends PermissionsHandler {
    public static final String TAG = "MessageComposePermissionsHandler";

    /**
     * Origin of the request for permissions.
     */
    public enum RequestOrigin {
        EMPTY,
        OPEN_ATTACHMENTS_FROM_URIS,
        RESUME_DRAFT_ATTACHMENTS,
        RESUME_FORWARD_ATTACHMENTS,
        ADD_ATTACHMENTS;
    }

    /**
     * Selects the request code that requestPermission uses. It must be set to a value other than
     * EMPTY before requesting, or getRequestCodeForOrigin throws.
     */
    public RequestOrigin mRequestOrigin;

    private static final String KEY_REQUEST_ORIGIN = TAG + "_requestOrigin";

    /**
     * Creates a new handler with an empty request origin.
     * @return the handler.
     */
    public static MessageComposePermissionsHandler newInstance() {
        MessageComposePermissionsHandler pendingPermissions = new MessageComposePermissionsHandler();
        initHandler(pendingPermissions);
        // Stays EMPTY until the caller sets an origin.
        pendingPermissions.mRequestOrigin = RequestOrigin.EMPTY;
        return pendingPermissions;
    }

    @Override
    public void requestPermission(String permission) {
        // Every permission requested here shares the origin's code, so the result can be traced
        // back to the request origin.
        int originRequestCode = getRequestCodeForOrigin();
        addPermission(permission, originRequestCode);
        requestPendingPermissions();
    }

    /**
     * When denied, stores "never ask again" as the inverse of the rationale flag.
     */
    protected boolean checkStoragePermission() {
        boolean isGranted = false;
        Context context = getContext();
        if (PermissionsHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            isGranted = true;
        } else {
            // This indicates that the user should be shown an explanation of the purpose of using
            // this resource. It will be false if the user checked the "Do not ask again"
            // checkbox.
            boolean shouldShowExplanation =
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            Preferences.getPreferences(context)
                    .setStoragePermissionNeverAskAgain(!shouldShowExplanation);
        }
        return isGranted;
    }

    /**
     * Marks contacts as requested in preferences on every call, before checking the grant.
     */
    protected boolean hasContactsPermission() {
        Context context = getContext();
        Preferences.getPreferences(getContext())
                .setContactsPermissionSystemShown(true);
        return PermissionsHelper.hasPermission(context, Manifest.permission.READ_CONTACTS);
    }


    /**
     * Check whether storage permission request currently pending.
     * @return {@code true} when we are in process and request includes storage permissions.
     */
    public boolean isStoragePermissionPending() {
        // True only while a request is running and storage is among all permissions this handler
        // has requested so far. The list only grows.
        ArrayList<String> permissions = getRequestedPermissions();
        return requestInProgress && permissions != null
                && getRequestedPermissions().contains(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Get the request code to use given current origin.
     * @return the request code.
     */
    protected int getRequestCodeForOrigin() {
        // Maps origins to codes 6 to 9. Any other origin, including EMPTY, throws.
        switch (mRequestOrigin) {
            case OPEN_ATTACHMENTS_FROM_URIS:
                return 6;
            case RESUME_DRAFT_ATTACHMENTS:
                return 7;
            case RESUME_FORWARD_ATTACHMENTS:
                return 8;
            case ADD_ATTACHMENTS:
                return 9;
        }
        throw new IllegalStateException("Invalid permission request origin: " + mRequestOrigin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, the origin set by newInstance is kept.
        if (savedInstanceState != null) {
            mRequestOrigin =
                    (RequestOrigin) savedInstanceState.getSerializable(KEY_REQUEST_ORIGIN);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (codesByPermission == null) {
            return;
        }

        final ArrayList<Integer> denied = new ArrayList<Integer>();
        /*
         * Collect the request codes of the requested permissions that are still denied.
         */
        if (isRequestCodeSet(requestCode, 4)
                && !hasContactsPermission()) {
            denied.add(4);
        }
        // Storage is detected by permission name rather than by code bit, so it is reported as 5
        // whatever origin code was used.
        if (containsPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Asked once: from now on compose tells when the permission is missing
            Preferences.getPreferences(getContext()).setExternalStoragePermissionShown(true);
            if (!checkStoragePermission()) {
                denied.add(5);
            }
        }


        // Cleared so that the next requestPendingPermissions call is sent instead of deferred.
        requestInProgress = false;

        // The callback is only called when at least one permission is still denied.
        if (!denied.isEmpty()) {
            Integer[] deniedArray = new Integer[denied.size()];
            denied.toArray(deniedArray);
            callback.onPermissionsDenied(deniedArray);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved next to the base state so the origin survives recreation.
        outState.putSerializable(KEY_REQUEST_ORIGIN, mRequestOrigin);
    }
}
