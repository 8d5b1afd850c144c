package com.velnenor.email.runtimepermissions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Batches runtime permission requests. Each request code is used as a bit position in a combined
 * request code, so the result of one request can be checked for every request code it contains.
 *
 * Usage:
 *   Extend this class and create the handler with its factory, e.g.
 *   {@link MessageComposePermissionsHandler#newInstance()}.
 *   Add permissions with their request codes and request them in one batch:
 *
 *     handler.addPermission(Manifest.permission.READ_CONTACTS, requestCode);
 *     handler.requestPendingPermissions();
 *
 *   The concrete class processes the result in onRequestPermissionsResult() and reports the
 *   request codes that are still denied to the {@link Callback}.
 *
 * The attached context must implement {@link Callback}.
 */
public abstract class PermissionsHandler extends Fragment implements BatchPermissions {

    /**
     * The attached context implements this to handle the callback.
     */
    public interface Callback {
        /**
         * Called with the request codes whose requested permissions are denied.
         *
         * @param deniedRequestCodes a list of request codes denied permissions that are
         *                           requested.
         */
        void onPermissionsDenied(Integer[] deniedRequestCodes);
    }

    private static final String TAG = "PermissionsHandler";
    private static final String KEY_REQUESTED_PERMISSIONS = TAG + "_requestedPermissions";
    private static final String KEY_PENDING_PERMISSIONS = TAG + "_pendingPermissions";
    private static final String KEY_REQUESTED_CODES = TAG + "_requestedCodes";
    private static final String KEY_COMBO_REQUEST_CODE = TAG + "_comboRequestCode";

    /**
     * Permissions added but not yet sent. The key is the permission and the value is its request
     * code.
     */
    private HashMap<String, Integer> pendingPermissions;
    /**
     * The batch most recently sent, read by subclasses when the result arrives. Before the first
     * request it is the same map as pendingPermissions.
     */
    protected HashMap<String, Integer> codesByPermission;

    private ArrayList<String> requestedPermissions;
    /**
     * Bit n is set for request code n. For example, codes 4 and 6 give 16 | 64 = 80.
     */
    private int comboRequestCode = 0;
    protected boolean requestInProgress = false;
    /**
     * Set when a request was asked for while another one was in progress.
     */
    protected boolean requestDeferred = false;
    protected Callback callback;

    /** Initializes the permission collections of a newly created handler. */
    protected static void initHandler(PermissionsHandler fragment) {
        // Aliasing keeps codesByPermission non-null before the first request.
        fragment.pendingPermissions = new HashMap<>();
        fragment.codesByPermission = fragment.pendingPermissions;
        fragment.requestedPermissions = new ArrayList<>();
    }

    private String[] getPendingPermissionsArray() {
        return pendingPermissions.keySet().toArray(new String[pendingPermissions.size()]);
    }

    private void resetPending() {
        // Uses a new map rather than clear(), because codesByPermission still refers to the batch
        // just sent.
        pendingPermissions = new HashMap<>();
        comboRequestCode = 0;
    }

    /**
     * Request the given permission.
     * @param permission to request.
     */
    protected void requestPermission(String permission) {
    }

    /*
     * Adds the permission to the pending batch and marks its request code as a bit in the
     * combined request code.
     */
    public void addPermission(String permission, int requestCode) {
        // Shifts must stay within an int. Code 31 sets the sign bit, and in Java 1 << 32 equals 1.
        if (requestCode >= 32) {
            throw new IllegalArgumentException("Request code should be less than 32!");
        }
        // A permission already pending keeps its first code, and a later code adds no bit.
        if (!pendingPermissions.containsKey(permission)) {
            pendingPermissions.put(permission, requestCode);

            // use bit to indicate request code
            final int requestBit = 1 << requestCode;
            comboRequestCode |= requestBit;
        }
    }

    protected boolean isRequestCodeSet(int requestCode, int requestValue) {
        // For example, with requestCode 80 and requestValue 4, the mask is 16 and the check is
        // true.
        final int currentRequest = 1 << requestValue;
        return (requestCode & currentRequest) == currentRequest;
    }

    protected boolean containsPermission(String[] permissions, String permission) {
        boolean isContains = false;
        for (String p : permissions) {
            if (p.equals(permission)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    /**
     * Adds the permission and requests all pending permissions.
     *
     * @param permission the permission to request.
     * @param requestCode the request code of the permission
     */
    public void addPermissionAndRequest(String permission, int requestCode) {
        addPermission(permission, requestCode);
        requestPendingPermissions();
    }

    /**
     * Request all pending permissions. The result will be handled in {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    public void requestPendingPermissions() {
        // Only one request runs at a time. Later requests wait until the subclass result handler
        // sends them.
        if (requestInProgress) {
            requestDeferred = true;
            return;
        }

        // Requesting an empty batch throws.
        if (comboRequestCode == 0) {
            throw new IllegalStateException("Request code is not set! Request for mPermissions: "
                    + pendingPermissions.keySet().toString() + " is aborted");
        }

        requestDeferred = false;
        requestInProgress = true;
        // Remembers the sent batch before resetPending replaces the pending map.
        codesByPermission = pendingPermissions;
        requestPermissions(getPendingPermissionsArray(), comboRequestCode);

        // Accumulates every permission ever requested, without duplicates.
        for (String key : pendingPermissions.keySet()) {
            if (!requestedPermissions.contains(key)) {
                requestedPermissions.add(key);
            }
        }
        resetPending();
    }

    public boolean hasNoPendingPermissions() {
        return pendingPermissions.isEmpty();
    }

    public boolean isRequestInProgress() {
        return requestInProgress;
    }

    protected ArrayList<String> getRequestedPermissions() {
        return requestedPermissions;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented the callback. If not, we will
        // throw an exception
        try {
            // Fails at attach time if the host does not implement Callback.
            this.callback = (PermissionsHandler.Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PermissionsHandler.Callback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState.
            this.requestInProgress =
                    savedInstanceState.getBoolean("isPermissionRequestInProgress", false);
            this.requestedPermissions =
                    savedInstanceState.getStringArrayList(KEY_REQUESTED_PERMISSIONS);
            this.pendingPermissions =
                    (HashMap<String, Integer>) savedInstanceState.getSerializable(KEY_PENDING_PERMISSIONS);
            this.codesByPermission =
                    (HashMap<String, Integer>) savedInstanceState.getSerializable(KEY_REQUESTED_CODES);
            this.comboRequestCode = savedInstanceState.getInt(KEY_COMBO_REQUEST_CODE, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released here. onAttach assigns it again.
        callback = null; // make sure it won't be held
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This literal key must match the one read in onCreate.
        outState.putBoolean("isPermissionRequestInProgress", isRequestInProgress());
        outState.putStringArrayList(KEY_REQUESTED_PERMISSIONS, requestedPermissions);
        outState.putSerializable(KEY_PENDING_PERMISSIONS, pendingPermissions);
        outState.putSerializable(KEY_REQUESTED_CODES, codesByPermission);
        outState.putInt(KEY_COMBO_REQUEST_CODE, comboRequestCode);
    }
}
