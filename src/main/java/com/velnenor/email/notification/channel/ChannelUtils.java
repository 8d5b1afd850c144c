package com.velnenor.email.notification.channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * Channel ids take the forms "ACCOUNT_<key>", "MAILBOX_<key>" and "MAINTENANCE_1". The account
 * group id is the same string as the account channel id; NotificationManager keeps group ids and
 * channel ids apart.
 */
public class ChannelUtils {

    @Deprecated // Old channel used by previous versions of the app
    static String getLegacyMaintenanceChannelId() {
        // Still needed so createMaintenanceChannel can delete the old channel.
        return "MAINTENANCE";
    }

    /**
     * Gets the channel id associated with the account. This channel is used by E-mail if a mailbox
     * related channel is not found.
     */
    static String getAccountChannelId(long accountKey) {
        return "ACCOUNT_" + accountKey;
    }

    static String getMaintenanceChannelName(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.channel_maintenance_name);
    }

    static String getMailboxChannelName(Context context, int type, long mailboxId, String name) {
        FolderProperties folderProperties = FolderProperties.getInstance();
        return folderProperties.getDisplayName(context, type, mailboxId, name);
    }

    /**
     * Gets the account channel description
     *
     * @param context for resources
     * @return the description string
     */
    static String getAccountChannelDescription(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.channel_account_description);
    }

    /**
     * Gets the mailbox channel description
     *
     * @param context for resources
     * @return the description string
     */
    static String getMailboxChannelDescription(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.channel_mailbox_description);
    }

    /**
     * Creates the content for the channel configuration buttons.
     *
     * @param context Context to fetch resources from.
     * @param channel that the summary is for
     * @param vibrationSettingEnabled toggles on or off the vibration visibility in the buttons.
     * @return String with the description
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static String getChannelSummary(Context context, NotificationChannel channel,
            boolean vibrationSettingEnabled) {
        int importance = channel.getImportance();
        boolean isImportant;
        boolean makeSound = false;
        boolean blinkLight = false;
        boolean vibrate = false;

        // IMPORTANCE_NONE gives the "none" summary. MIN and LOW count as important but report no
        // sound, light or vibration, whatever the channel's own settings.
        if (importance == NotificationManager.IMPORTANCE_NONE) {
            isImportant = false;
        } else if (importance <= NotificationManager.IMPORTANCE_LOW) {
            // Important, but without sound, light or vibration
            isImportant = true;
        } else {
            isImportant = true;
            makeSound = channel.getSound() != null;
            blinkLight = channel.shouldShowLights();
            // Vibration is reported only when the caller enables it.
            vibrate = vibrationSettingEnabled && channel.shouldVibrate();
        }

        return buildSummary(context, isImportant, makeSound, blinkLight, vibrate);
    }

    static String getChannelDescription(Context context, String channelId) {
        // Order matters: the exact maintenance match runs before the substring test for mailboxes.
        // Any other id, including the legacy "MAINTENANCE", gets the account description.
        if (channelId.equals(NotificationChannel.DEFAULT_CHANNEL_ID)) {
            return null;
        } else if (channelId.equals(getMaintenanceChannelId())) {
            return getMaintenanceChannelDescription(context);
        } else if (isMailboxChannelId(channelId)) {
            return getMailboxChannelDescription(context);
        } else {
            return getAccountChannelDescription(context);
        }
    }

    /**
     * Builds a summary of the supplied attributes
     *
     * @param context Context to use for resources
     * @param isImportant Shows the notification in the status bar
     * @param makeSound Toggles the sound for the channel
     * @param blinkLight Toggles blinking light
     * @param vibrate Toggles usage of vibration
     */
    public static String buildSummary(Context context, boolean isImportant, boolean makeSound,
            boolean blinkLight, boolean vibrate) {
        if (!isImportant) {
            return context.getString(R.string.account_settings_none_summary);
        } else {
            // Parts are appended with no separator added here.
            StringBuilder summary =
                    new StringBuilder(context.getString(R.string.account_settings_statusbar_summary));
            if (makeSound) {
                summary.append(context.getString(R.string.account_settings_sound_summary));
            }
            if (blinkLight) {
                summary.append(context.getString(R.string.account_settings_light_summary));
            }
            if (vibrate) {
                summary.append(context.getString(R.string.account_settings_vibration_summary));
            }
            return summary.toString();
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void updateChannelNameAndDescription(Context context, NotificationChannel channel) {
        String description;

        // Only the passed object is changed; nothing is submitted to NotificationManager. A
        // mailbox channel id must carry the "MAILBOX_" prefix for the id to parse.
        if (isMailboxChannelId(channel.getId())) {
            Mailbox mailbox = Mailbox.findById(context, getMailboxIdFromChannelId(channel.getId()));
            channel.setName(getMailboxChannelName(context, mailbox.type, mailbox.id,
                    mailbox.displayName));
            description = getMailboxChannelDescription(context);
        } else if (isMaintenanceChannelId(channel.getId())) {
            channel.setName(getMaintenanceChannelName(context));
            description = getMaintenanceChannelDescription(context);
        } else {
            channel.setName(getAccountChannelName(context));
            description = getAccountChannelDescription(context);
        }

        channel.setDescription(description);
    }

    public static boolean isAccountChannelId(String channelId) {
        // Uses contains, not startsWith, so any id holding the substring matches.
        return channelId.contains("ACCOUNT_");
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static Intent createAccountChannelSettingsIntent(Context context, long accountKey) {
        Intent intent = new Intent();
        // Opens the system settings for this single channel of this package.
        intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, getAccountChannelId(accountKey));
        return intent;
    }

    public static boolean isMaintenanceChannelId(String channelId) {
        // Matches both "MAINTENANCE_1" and the legacy "MAINTENANCE".
        return channelId.contains("MAINTENANCE");
    }

    /**
     * Creates an intent targeting the mailbox channel
     *
     * @param context Context to use
     * @param mailboxId The channel id that is related to the mailbox
     * @return The created intent
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static Intent createChannelSettingsIntent(Context context, long mailboxId) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, getMailboxChannelId(mailboxId));
        return intent;
    }

    /**
     * Returns a defined maintenance channel id.
     */
    public static String getMaintenanceChannelId() {
        return "MAINTENANCE_1";
    }

    public static Long getMailboxIdFromChannelId(String channelId) {
        // Example: "MAILBOX_42" gives 42. An id without the prefix throws NumberFormatException,
        // or StringIndexOutOfBoundsException when it is shorter than the prefix.
        return Long.valueOf(channelId.substring("MAILBOX_".length()));
    }

    static String getMailboxChannelId(long mailboxKey) {
        return "MAILBOX_" + mailboxKey;
    }

    static String getGroupIdForAccount(long accountKey) {
        // Alias of getAccountGroupId; both yield "ACCOUNT_<key>".
        return getAccountGroupId(accountKey);
    }

    static String getMaintenanceChannelDescription(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.channel_maintenance_description);
    }

    public static boolean isMailboxChannelId(String channelId) {
        return channelId.contains("MAILBOX_");
    }

    /**
     * Gets the channel group id associated with the account. All channels related to the account are
     * added to this channel group.
     */
    static String getAccountGroupId(long accountKey) {
        return getAccountChannelId(accountKey);
    }

    /**
     * Get the display name of the group
     */
    static String getGroupName(String accountEmail) {
        // The group is shown under the account's email address.
        return accountEmail;
    }

    static String getAccountChannelName(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.channel_account_name);
    }
}
