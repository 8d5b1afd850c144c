/*
 * A dialog-themed activity that hosts MissingPermissionsFragment to request permissions for a list
 * of accounts. createIntent packs the permission names and the accounts into extras. On first
 * creation only, onCreate reads them back and adds the fragment without a view. The fragment makes
 * the request and finishes this activity once the result arrives.
 */
package com.velnenor.email.runtimepermissions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;

/**
 * Handle missing permissions.
 */
public class MissingPermissionsActivity extends ThemedAppCompatActivity {
    private static final String TAG = "MissingPermissionsActivity";

    /**
     * Both keys carry the TAG prefix and must match between createIntent and onCreate.
     */
    private static final String EXTRA_PERMISSIONS = TAG + ".permissions.arg";
    private static final String EXTRA_ACCOUNTS = TAG + ".accounts.arg";

    /**
     * Creates an intent that starts {@link MissingPermissionsActivity}.
     * @param context - the {@link Context}
     * @param permissions - the permissions to be requested
     * @param accounts - account list
     */
    public static Intent createIntent(Context context, ArrayList<String> permissions,
            ArrayList<Account> accounts) {
        Intent intent = new Intent(context, MissingPermissionsActivity.class);
        // Lets callers start the activity from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions);
        intent.putParcelableArrayListExtra(EXTRA_ACCOUNTS, accounts);
        return intent;
    }

    @Override
    public ThemeStyle getThemeStyle() {
        // Shows the activity as a dialog.
        return ThemeStyle.DIALOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would start a second request.
        if (savedInstanceState == null) {
            final ArrayList<String> permissionsToRequest = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            final ArrayList<Account> accounts = getIntent().getParcelableArrayListExtra(EXTRA_ACCOUNTS);

            // Both extras are required; a missing one is logged and then stops startup with an
            // exception.
            if (permissionsToRequest == null || accounts == null) {
                Elog.error(getClass(), "Not all args passed. Abort. " + permissionsToRequest + ", " + accounts);
                throw new IllegalArgumentException("permissions or account is null");
            }

            MissingPermissionsFragment fragment =
                    MissingPermissionsFragment.newInstance(permissionsToRequest, accounts);
            // Added with no container and no tag, because the fragment has no view.
            getSupportFragmentManager().beginTransaction()
                    .add(fragment, null)
                    .commit();
        }
    }
}
