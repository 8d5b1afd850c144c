/*
 * A fragment with no view that requests a list of permissions once and reacts to the result for
 * the given accounts. newInstance stores the permissions and accounts in arguments. onCreate reads
 * them back and issues the request with code 1, but only on first creation. onSaveInstanceState
 * always saves a flag, so a recreated fragment gets non-null state and does not ask again. On the
 * result, a granted calendar or contacts permission starts a sync for each account; otherwise a
 * denial of a permission this request asked for records rationale state. The host activity is
 * finished in every case.
 */
package com.velnenor.email.runtimepermissions;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.email.utils.Protocol;
import com.sonyericsson.email.utils.SyncUtils;
import com.velnenor.email.Preferences;
import com.velnenor.email.activity.helper.CalendarPermissionHelper;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.PermissionsHelper;

import java.util.ArrayList;

/**
 * {@link Fragment} to request permissions
 */
public class MissingPermissionsFragment extends Fragment {

    /**
     * Read from arguments in every onCreate, so it is set again after recreation.
     */
    private ArrayList<Account> accounts;
    @NonNull
    private android.accounts.Account toAndroidAccount(Account account, String accountType) {
        // Builds a system account from the email address and the given type, the form that
        // SyncUtils takes.
        return new android.accounts.Account(account.emailAddress, accountType);
    }

    /**
     * Creates the new instance.
     *
     * @param permissionsToRequest the list of permissions to request
     * @param accounts corresponding to permission
     */
    public static MissingPermissionsFragment newInstance(final ArrayList<String> permissionsToRequest,
            final ArrayList<Account> accounts) {
        MissingPermissionsFragment instance = new MissingPermissionsFragment();

        final Bundle args = new Bundle();
        // These keys must match the ones onCreate reads.
        args.putStringArrayList("permissionsToRequest", permissionsToRequest);
        args.putParcelableArrayList("accounts", accounts);

        instance.setArguments(args);

        return instance;
    }

    /**
     * Save the result as contacts rationale state.
     *
     * @param activity {@link Activity}
     */
    public static void saveContactsPermissionState(Activity activity) {
        // The rationale call returns false after the user chose not to be asked again. The
        // inverted value is what gets stored, so true means the user chose not to be asked again.
        boolean shouldShow = !activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
        Preferences.getPreferences(activity).setPermissionReadContactsDontShowAgain(shouldShow);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ArrayList<String> permissionsToRequest =
                getArguments().getStringArrayList("permissionsToRequest");
        accounts = getArguments().getParcelableArrayList("accounts");

        // Saved state is non-null after recreation because of the flag, so the system dialog is
        // not shown twice.
        if (savedInstanceState == null) {
            // Code 1 is the only code the result handler acts on.
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    1);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state stays null unless it holds something; this marks the request as made.
        outState.putBoolean("requested", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returns null, so the fragment has no UI.
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String
            [] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every account is synced with this single account type.
        String accountType = Protocol.getExchangeAccountType(getContext());

        Activity activity = getActivity();


        // For any other code the syncs are skipped, but the activity is still finished.
        if (requestCode == 1) {
            // Checks the current grant state rather than grantResults, so a permission that was
            // already held also triggers the sync.
            if (PermissionsHelper.hasCalendarPermissions(getContext())) {
                for (Account acc : accounts) {
                    SyncUtils.requestCalendarSync(toAndroidAccount(acc, accountType));
                }
            } else if (PermissionsHelper.containsPermission(permissions, Manifest.permission.READ_CALENDAR)) {
                CalendarPermissionHelper.saveCalendarRationaleState(activity);
            }

            if (PermissionsHelper.hasContactsPermissions(getContext())) {
                for (Account acc : accounts) {
                    SyncUtils.requestContactsSync(toAndroidAccount(acc, accountType));
                }
            } else if (PermissionsHelper.containsPermission(permissions, Manifest.permission.READ_CONTACTS)) {
                saveContactsPermissionState(activity);
            }
        }


        // Closes the host activity whatever the outcome.
        activity.finish();
    }
}
