/*
 * Static helpers that open other activities from the email UI: account setup, the calendar, and
 * links found in messages. handleUri picks an intent by URI scheme. mailto goes back into the app
 * with the account id, date links are parsed and opened in the calendar, and anything else goes to
 * a browser. A missing target activity becomes a toast in startActivitySafely or a false result in
 * handleUri, not an uncaught exception.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.email.ui.BrandedAccountsList;
import com.velnenor.email.R;
import com.velnenor.email.activity.setup.AccountSetupBasics;
import com.velnenor.emailcommon.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helper methods for Activities
 */
public final class ActivityHelper {
    /**
     * Private so the class cannot be created; it only has static members.
     */
    private ActivityHelper() { }

    /**
     * Parses time from a specified string.
     * @param time Time as string.
     * @return Returns parsed time. If it cannot be parsed then 0 will be returned.
     */
    private static long parseDate(String time) {
        // Stays 0 for empty input, for input that does not split into exactly three parts on "-",
        // or for text the strict format rejects.
        long date = 0;

        if (!TextUtils.isEmpty(time)) {
            String[] splitTime = time.split("-");
            // "3-14-15" passes this check and parses as month 3, day 14 with a two-digit year,
            // while "3/14/15" returns 0 without parsing.
            if (splitTime.length == 3) {
                try {
                    SimpleDateFormat iso = new SimpleDateFormat("M-d-yy", Locale.getDefault());
                    // Strict parsing rejects out-of-range fields, so "13-40-15" fails instead of
                    // rolling over into a later date.
                    iso.setLenient(false);
                    date = iso.parse(time).getTime();
                } catch (ParseException e) {
                    // Not a valid date, 0 is returned
                }
            }
        }
        return date;
    }

    public static void openAccountSetup(final Activity context) {
        if (BrandedAccountsList.showBrandedAccounts(context)) {
            BrandedAccountsList.startAfterSetup(context, false);
        } else {
            AccountSetupBasics.startSetup(context, false);
        }
    }

    public static void openCalendarEvent(Activity context, long time) {
        startActivitySafely(context, createCalendarIntent(time));
    }

    private static Intent createCalendarIntent(long time) {
        // The time is in epoch milliseconds and is appended to the calendar provider's time URI.
        Uri uri = Uri.parse("content://com.android.calendar/time/" + time);
        Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
        calendarIntent.setData(uri);
        calendarIntent.putExtra("DETAIL_VIEW", true);
        calendarIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return calendarIntent;
    }

    public static void startActivitySafely(Activity context, Intent i) {
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Utility.showToast(context, R.string.application_not_found_toast);
        }
    }


    /**
     * Returns true only when an activity was started. An empty or null URI returns false at once.
     */
    public static boolean handleUri(Activity context, String uri, long accountId){

        if (TextUtils.isEmpty(uri) ){
            return false;
        }

        Uri _uri = Uri.parse(uri);

        String scheme = _uri.getScheme();

        Intent i;

        // Lowercased with a fixed locale so "MAILTO" matches "mailto" whatever the device
        // language.
        if (scheme != null) {
            scheme = scheme.toLowerCase(Locale.US);
        }

        if ("mailto".equals(scheme)) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            i.putExtra("account_id", accountId);
            i.putExtra("from_within_app", true);
        } else if ("date".equals(scheme)) {
            try {
                // For "date:3-14-15" the scheme-specific part is "3-14-15". A parse result of 0
                // means the date could not be read, and the method returns false without starting
                // anything.
                final String timestr = _uri.getSchemeSpecificPart();
                long time  = parseDate(timestr);
                if (time > 0) {
                    context.startActivity(createCalendarIntent(time));
                    return true;
                }
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return false;
        } else {
            // Default behavior
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.putExtra("com.android.browser.application_id",
                    context.getPackageName());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        try {
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
