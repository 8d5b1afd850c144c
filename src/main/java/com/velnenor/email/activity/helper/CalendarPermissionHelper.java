/*
 * Static helpers for the calendar-read permission: checking whether it is granted or missing,
 * reading the calendar-sync preference, showing the explanation dialogs, and saving whether the
 * system will still show a rationale. The rationale dialog is shown under the tag TAG2 with the
 * calling fragment as its callback, and isCalendarDialogShown finds it by that same tag, so the
 * two must keep using one tag.
 */
package com.velnenor.email.activity.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.setup.EmailPermissionContinueDialogWithFragmentCallback;
import com.velnenor.email.activity.setup.EmailPermissionsContinueDialogFragment;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.utility.PermissionsHelper;

public class CalendarPermissionHelper extends PermissionsHelper {

    /**
     * Picks one of the two arrays inherited from PermissionsHelper by ApiHelper.isApiAvailable();
     * the missing-permission check below asks only for READ_CALENDAR whatever this returns.
     */
    public static String[] getCalendarPermissions() {
        return ApiHelper.isApiAvailable() ? permissionsForApi : permissionsLegacy;
    }

    public static boolean hasCalendarPermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_CALENDAR);
    }

    public static boolean isCalendarSyncEnabled(final Context context) {
        return Preferences.getInstance(context).isCalendarSyncEnabled();
    }

    public static void showCalendarPermissionDialog(FragmentActivity activity) {
        showPermissionDialog(activity, R.string.email_calendar_permission_txt);
    }

    public static <T extends Fragment & EmailPermissionsContinueDialogFragment.Callback> void
    showCalendarRationaleDialog(T fragment) {
        EmailPermissionContinueDialogWithFragmentCallback.newInstance(
                R.string.email_calendar_agenda_permission_txt, fragment)
                .show(fragment.getFragmentManager(),
                        EmailPermissionContinueDialogWithFragmentCallback.TAG2);
    }

    /**
     * The platform answers false both after a denial with "don't ask again" and before the
     * permission was ever requested, so calling this before the first request stores true.
     */
    public static void saveCalendarRationaleState(Activity activity) {
        boolean dontAskAgain = !activity.shouldShowRequestPermissionRationale(
                Manifest.permission.READ_CALENDAR);
        Preferences.getInstance(activity).setPermissionReadCalendarDontShowAgain(dontAskAgain);
    }

    /**
     * Shown without a tag, so isCalendarDialogShown does not detect this dialog.
     */
    public static void showPermissionDialog(FragmentActivity activity, int message) {
        EmailPermissionsContinueDialogFragment.newInstance(message)
                .show(activity.getSupportFragmentManager(), null);
    }

    public static boolean isCalendarDialogShown(Fragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        return fm.findFragmentByTag(EmailPermissionContinueDialogWithFragmentCallback.TAG2)!= null;
    }

    public static String[] getMissingCalendarPermissions(Context context) {
        return getMissingPermissions(context, new String[] {
                Manifest.permission.READ_CALENDAR});
    }

}
