/*
 * Explains why permissions are needed and, when the user presses OK, asks a shared
 * AccountSetupPermissionHandler fragment to request each permission from the arguments. onCreate
 * finds or adds that handler, and onCreateDialog copies the request code and permission list out
 * of the arguments. onClick uses both, so the dialog must have been created before a click is
 * handled.
 */
package com.velnenor.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnenor.email.R;
import com.velnenor.email.runtimepermissions.AccountSetupPermissionHandler;

public class EmailPermissionsRationaleDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String KEY_DIALOG_MESSAGE = "key_dialog_message";
    private static final String KEY_PERMISSION_REQUEST_CODE_KEY = "key_permission_request_code";
    private static final String KEY_REQUESTED_PERMISSIONS_KEY = "key_requested_permissions";
    private int requestCode;
    private String[] requestedPermissions;
    AccountSetupPermissionHandler permissionHandler;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why every
     * input travels in the arguments bundle.
     */
    public EmailPermissionsRationaleDialogFragment() {
    }

    /**
     * Static creator of dialog object.
     * @param permissions permissions requested
     * @param requestCode request code of permissions
     * @param dialogMessage  message displayed in dialog
     * @return The EmailPermissionsRationaleDialogFragment
     */
    public static EmailPermissionsRationaleDialogFragment newInstance(String[] permissions, int requestCode, int dialogMessage) {
        EmailPermissionsRationaleDialogFragment fragment = new EmailPermissionsRationaleDialogFragment();
        Bundle args = new Bundle();
        // dialogMessage is a string resource id, later passed to setMessage as an int.
        args.putInt(KEY_DIALOG_MESSAGE, dialogMessage);
        args.putInt(KEY_PERMISSION_REQUEST_CODE_KEY, requestCode);
        args.putStringArray(KEY_REQUESTED_PERMISSIONS_KEY, permissions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == AlertDialog.BUTTON_POSITIVE) {
            // Each permission is requested with the same request code, one call per entry; other
            // button values are ignored, and this dialog has only a positive button.
            for (String permission : requestedPermissions) {
                permissionHandler.addPermissionAndRequest(permission, requestCode);
            }
            dialogInterface.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reusing the handler found by tag keeps one handler per fragment manager; a new one is
        // added only when none exists yet.
        permissionHandler =  (AccountSetupPermissionHandler) getFragmentManager().findFragmentByTag(AccountSetupPermissionHandler.TAG);
        if (permissionHandler == null) {
            permissionHandler = AccountSetupPermissionHandler.newInstance();
            getFragmentManager().beginTransaction().add(permissionHandler, AccountSetupPermissionHandler.TAG).commit();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        requestCode = getArguments().getInt(KEY_PERMISSION_REQUEST_CODE_KEY);
        requestedPermissions = getArguments().getStringArray(KEY_REQUESTED_PERMISSIONS_KEY);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.email_permission_title)
                .setMessage(getArguments().getInt(KEY_DIALOG_MESSAGE))
                .setPositiveButton(R.string.ok, this)
                .show();
    }

}
