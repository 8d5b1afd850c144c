/*
 * Decides whether to show a notification asking for missing calendar or contacts permissions for
 * the device's EAS accounts, and shows or cancels it. syncPermissionNotification asks
 * PermissionsData.getPermissionsToRequest to combine each EAS account's automatic sync settings,
 * the current grants and the don't-show-again preferences. An EMPTY result cancels the
 * notification. Any other result becomes a notification whose tap opens MissingPermissionsActivity
 * with the permissions and accounts. Every post and cancel uses one fixed id, so at most one such
 * notification exists and each sync replaces or removes it.
 */
package com.velnenor.email.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.helper.CalendarPermissionHelper;
import com.velnenor.email.notification.channel.ChannelManager;
import com.velnenor.email.runtimepermissions.MissingPermissionsActivity;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.PermissionsHelper;
import com.velnenor.mail.log.Elog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Takes care of displaying and removing notification for requesting permissions that are missing.
 */
@SuppressWarnings("WeakerAccess")
class PermissionNotificationDelegate {

    private final NotificationManagerCompat mNotificationManager;
    private final Context context;
    private final ChannelManager mChannelManager;

    public PermissionNotificationDelegate(Context context,
                                          NotificationManagerCompat notificationManager,
                                          ChannelManager channelManager) {
        this.context = context;
        mNotificationManager = notificationManager;
        mChannelManager = channelManager;
    }

    /**
     * The message fills both the collapsed text and the expanded big text. Posting under the fixed
     * id replaces any earlier permission notification.
     */
    private void showNotification(final String title, final String message, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and overwrites its
        // extras, so a tap always carries the permissions and accounts of the latest sync.
        final PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setTicker is called twice in this chain and the builder keeps the last value, so the
        // ticker ends up as the message while the subtext stays the generic permissions title.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mChannelManager.getDefaultChannelId())
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(context.getString(R.string.permissions_needed_notification_title))
                .setSubText(context.getString(R.string.permissions_needed_notification_title))
                .setSmallIcon(R.drawable.notification_bar_icon_generic)
                .setColor(EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT))
                .setVisibility(1)
                .setAutoCancel(true)
                .setOngoing(true)
                .setTicker(message);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder)
                .bigText(message);

        Notification notification = bigTextStyle.build();

        mNotificationManager.notify(getNotificationId(), notification);
    }

    private void cancelNotification() {
        mNotificationManager.cancel(getNotificationId());
    }

    /**
     * notify and cancel share this one constant. A per-call id would leave older permission
     * notifications that cancelNotification could not reach.
     */
    private int getNotificationId() {
        return Integer.MIN_VALUE;
    }

    /**
     * Shows or cancels permissions notification.
     */
    @WorkerThread
    void syncPermissionNotification() {
        // The provider and preference queries run inline, which is why this is meant for a worker
        // thread.
        PermissionsData permissionsData = PermissionsData.getPermissionsToRequest(context);
        if (permissionsData.isEmpty()) {
            Elog.info(NotificationController.class, "syncPermissionNotification: empty");
            cancelNotification();
        } else {
            Elog.debugFormatted(NotificationController.class, "syncPermissionNotification: %s", permissionsData);
            Intent intent = MissingPermissionsActivity.createIntent(context,
                    permissionsData.getPermissions(),
                    permissionsData.getAccounts());
            showNotification(permissionsData.getTitle(context),
                    permissionsData.getContentText(context), intent);
        }
    }

    /**
     * POJO class decides what dataset should be used for creating notification.
     * It also wraps a Notification content strings getters.
     */
    static class PermissionsData {
        /**
         * Shared sentinel for nothing to request, built with empty sets and false flags. isEmpty
         * tests identity against it, and that works because the other constructor refuses empty
         * sets.
         */
        static final PermissionsData EMPTY = new PermissionsData(){
            @Override
            public String toString() {
                return "PermissionsData.EMPTY";
            }
        };

        private final Set<Account> mAccounts;
        private final Set<String> mPermissions;
        private final boolean mIsCalendar;
        private final boolean mIsContacts;

        private PermissionsData() {
            mAccounts = Collections.emptySet();
            mPermissions = Collections.emptySet();
            mIsCalendar = false;
            mIsContacts = false;
        }

        /**
         * Preconditions throws IllegalArgumentException on an empty set, so every non-EMPTY
         * instance holds at least one account and one permission.
         */
        private PermissionsData(Set<Account> accountList,
                                Set<String> permissions,
                                boolean isCalendar,
                                boolean isContacts) {
            Preconditions.checkArgument(!accountList.isEmpty(), "Cannot be empty");
            Preconditions.checkArgument(!permissions.isEmpty(), "Cannot be empty");
            mAccounts = accountList;
            mPermissions = permissions;
            mIsCalendar = isCalendar;
            mIsContacts = isContacts;
        }

        /**
         * Returns object wrapping lists of Accounts and Permissions.
         *
         * @param context Used for checking if current permission is granted.
         *                Used for loading list of Accounts.
         * @return {@link #EMPTY PermissionsData.EMPTY} if permissions are granted or there is no
         * any synchronizable Account enabled or there is no eas accounts.
         * {@link PermissionsData} which is filled with at least one block of lists eg: From one
         * eas Account only permissions for calendar is missing.
         * All permissions are missing, but only calendar Account is sync-able.
         */
        static PermissionsData getPermissionsToRequest(Context context) {
            // EMPTY is returned early when there are no EAS accounts or both permissions are
            // granted. Otherwise a provider counts as needed when some account syncs it
            // automatically and its permission is missing. The don't-show-again flags can then
            // drop it. Example: account A syncs calendar and account B syncs nothing, calendar is
            // missing, contacts is granted and no flag is set. The result holds accounts {A}, the
            // calendar permissions only, isCalendar true and isContacts false.
            Class<?> tag = NotificationController.class;
            final Account[] accounts = Account.getAccountsForProtocol(context, Protocol.getEasProtocol(context));
            if (accounts == null || accounts.length == 0) {
                Elog.info(tag, "getPermissionsToRequest: No eas accounts");
                return EMPTY;
            }

            boolean isCalendarGranted = PermissionsHelper.hasCalendarPermissions(context);
            boolean isContactsGranted = PermissionsHelper.hasContactsPermissions(context);

            if(isCalendarGranted && isContactsGranted)
            {
                Elog.info(tag, "getPermissionsToRequest: Permissions granted");
                return EMPTY;
            }

            boolean needCalendar = false;
            boolean needContacts = false;

            // LinkedHashSet drops duplicates but keeps the order of the accounts array and of the
            // permission arrays. getAccounts, getPermissions and the address text later show that
            // order.
            LinkedHashSet<Account> accountNameList = new LinkedHashSet<>();
            LinkedHashSet<String> permissionList = new LinkedHashSet<>();
            android.accounts.Account account;

            //go over all Accounts one by one
            //to see if either of them wants to sync Calendar or Contacts
            String accountType = Protocol.getExchangeAccountType(context);
            for (Account exAccount : accounts) {
                // The sync settings are looked up by the email address as account name, paired
                // with the Exchange account type.
                account = new android.accounts.Account(exAccount.emailAddress, accountType);

                // needCal and needCont describe this account alone, while the |= records whether
                // any account needs the provider.
                boolean needCal = ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY)
                        && !isCalendarGranted;
                needCalendar |= needCal;
                boolean needCont = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)
                        && !isContactsGranted;
                needContacts |= needCont;
                if (needCal || needCont)
                    accountNameList.add(exAccount);
            }
            Preferences prefs = Preferences.getPreferences(context);

            // These flags are applied after the accounts were collected. An account whose only
            // need is a suppressed provider stays listed when the other provider still adds
            // permissions. Suppressing both needed providers empties permissionList and gives
            // EMPTY.
            needCalendar &= !prefs.isPermissionReadCalendarDontShowAgain();
            needContacts &= !prefs.isPermissionReadContactsDontShowAgain();
            if (needCalendar)
                permissionList.addAll(Arrays.asList(CalendarPermissionHelper.getCalendarPermissions()));

            if (needContacts)
                permissionList.addAll(Arrays.asList(PermissionsHelper.getContactsPermissions()));

            if(accountNameList.isEmpty() || permissionList.isEmpty()) {
                return EMPTY;
            } else {
                return new PermissionsData(accountNameList, permissionList, needCalendar, needContacts);
            }
        }


        /**
         * Joins the addresses with ", " in set order, e.g. a@x and b@y give "a@x, b@y".
         */
        private String getAccountNames() {
            List<String> list = new ArrayList<>();
            for (Account account: mAccounts) {
                list.add(account.emailAddress);
            }

            return TextUtils.join(", ", list);
        }

        /**
         * Calendar comes first, joined to contacts by the divider string when both flags are set.
         * The two flags allow at most two names.
         */
        private String getProviderNames(Context context) {
            List<String> list = new ArrayList<>();
            if (mIsCalendar) {
                list.add(context.getString(R.string.permissions_needed_notification_calendar));
            }

            if (mIsContacts) {
                list.add(context.getString(R.string.permissions_needed_notification_contacts));
            }

            if (list.size() > 2) {
                throw new IllegalArgumentException("Fix me. If there's more than 2 provides, then " +
                        "use ', ' for divider and ' and ' just for last provider.");
            }

            return TextUtils.join(context.getString(R.string.permissions_needed_notification_divider), list);
        }

        private boolean isCalendarAndContacts() {
            return mIsCalendar && mIsContacts;
        }

        public boolean isEmpty() {
            return this == EMPTY;
        }

        /**
         * The plural title is used only when both providers are needed, and the provider names
         * follow it directly.
         */
        public String getTitle(Context context) {
            int tittleTextId = isCalendarAndContacts() ?
                    R.string.permissions_needed_notification_tittle_text_plural :
                    R.string.permissions_needed_notification_tittle_text_single;

            return context.getString(tittleTextId) + getProviderNames(context);
        }

        public ArrayList<String> getPermissions() {
            return new ArrayList<>(mPermissions);
        }

        /**
         * The plural format is used when more than one account is listed. The provider names fill
         * the format argument and the account addresses are appended after it, e.g. one account
         * gives the single format followed by "a@x".
         */
        public String getContentText(Context context) {
            int contentTextId = mAccounts.size() > 1 ?
                    R.string.permissions_needed_notification_content_text_plural_fmt :
                    R.string.permissions_needed_notification_content_text_single_fmt;
            return context.getString(contentTextId, getProviderNames(context)) + getAccountNames();
        }

        public ArrayList<Account> getAccounts() {
            return new ArrayList<>(mAccounts);
        }

        @Override
        public String toString() {
            return "PermissionsData{"
                    + "mAccounts=" + mAccounts
                    + ", mPermissions=" + mPermissions
                    + ", mIsCalendar=" + mIsCalendar
                    + ", mIsContacts=" + mIsContacts
                    + '}';
        }
    }
}
