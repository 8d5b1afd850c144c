/*
 * Applies the choice a user makes on a promotion card. handleOperation switches on the action
 * string and then updates Preferences, asks for calendar access, or changes the stored mailbox
 * sort type. A sort choice changes three things in turn: the preference flag, the sortType column
 * of mailbox rows through the content resolver, and the inbox sort setting kept by
 * MailListSortUtility.
 */
package com.velnenor.email.promotion;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.velnenor.email.Preferences;
import com.velnenor.email.SortType;
import com.velnenor.email.activity.MailListSortUtility;
import com.velnenor.email.activity.PromotionFragment;
import com.velnenor.email.activity.helper.CalendarPermissionHelper;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

public class PromotionActions {
    private Preferences preferences;

    public PromotionActions(Context context) {
        preferences = Preferences.getInstance(context);
    }

    /**
     * Returns false only when the calendar choice still needs permission, telling the caller the
     * preference was not set. A null action throws NullPointerException, as every Java string
     * switch does.
     */
    public boolean handleOperation(Promotion.Operation operation, FragmentActivity activity, PromotionFragment promotionFragment) {
        boolean isHandled = true;

        switch (operation.action) {

            case "next_meeting":
                // With permission, the agenda item is enabled at once. If calendar sync is on, a
                // dialog is shown instead. Otherwise the fragment requests the missing permissions
                // with request code 1, so the result comes back to promotionFragment.
                if (CalendarPermissionHelper.hasCalendarPermission(activity)) {
                    preferences.setShowAgendaItem(true);
                } else if (CalendarPermissionHelper.isCalendarSyncEnabled(activity)) {
                    CalendarPermissionHelper.showCalendarPermissionDialog(activity);
                    isHandled = false;

                } else {
                    promotionFragment.requestPermissions(CalendarPermissionHelper.getMissingCalendarPermissions(activity), 1);
                    isHandled = false;
                }
                break;

            case "no_next_meeting":
                preferences.setShowAgendaItem(false);
                break;

            case "swipe":
                preferences.setSwipeToOrganizeOrDelete(true);
                break;

            case "no_swipe":
                preferences.setSwipeToOrganizeOrDelete(false);
                break;

            case "thread_mail":
                preferences.setUseDateSort(false);
                sortByThread(activity);
                MailListSortUtility.setAllInboxesSortType(activity, SortType.SORT_BY_THREAD.id);
                break;

            case "date_mail":
                preferences.setUseDateSort(true);
                sortByDate(activity);
                MailListSortUtility.setAllInboxesSortType(activity, SortType.SORT_BY_DATE.id);
                break;

            // The remaining actions, including unknown ones, change nothing and still report
            // handled.
            case "learn_more_linked_in":
            default:
                break;
        }

        return isHandled;
    }

    /**
     * Sets sortType on every mailbox row, since the update has no selection. The update runs
     * inside a Runnable given to EmailAsyncTask.runAsync.
     */
    private void sortByDate(final Activity activity) {
        final ContentValues sortDateContentValues = new ContentValues();
        sortDateContentValues.put("sortType", Integer.valueOf(SortType.SORT_BY_DATE.id));
        EmailAsyncTask.runAsync(new Runnable() {
            @Override
            public void run() {
                activity.getContentResolver().update(Mailbox.CONTENT_URI, sortDateContentValues, null, null);
            }
        });
    }

    private void sortByThread(final Activity activity) {
        final ContentValues sortDateContentValues = new ContentValues();
        sortDateContentValues.put("sortType", Integer.valueOf(SortType.SORT_BY_THREAD.id));
        EmailAsyncTask.runAsync(new Runnable() {
            @Override
            public void run() {
                // Unlike sortByDate, this updates only rows whose type column equals 0 or 6.
                String[] inbox = { Integer.toString(0), Integer.toString(6) };
                activity.getContentResolver().update(Mailbox.CONTENT_URI, sortDateContentValues, "type =? OR type =?", inbox);
            }
        });
    }
}
