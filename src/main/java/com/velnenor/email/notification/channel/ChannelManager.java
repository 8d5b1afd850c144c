package com.velnenor.email.notification.channel;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.NonNull;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.email.notification.Utils;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.mail.log.Elog;

import java.util.List;

/**
 * Singleton to manage channels. Enqueues channel operations temporarily to a queue to avoid
 * thread safety issues.
 */
@TargetApi(26) // Used by lint for compatibility checking
public class ChannelManager {

    /**
     * Only used by the NullChannelManager
     */
    ChannelManager() {
    }

    /**
     * Creates the manager together with its handler thread
     *
     * @param context Application context
     */
    ChannelManager(@NonNull Context context) {
        // The thread is started here and never quit, so it lives as long as the process. All
        // queued channel work runs on it in order.
        HandlerThread thread = new HandlerThread("ChannelThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Only the application context is kept, because this singleton and its handler outlive any
        // calling component.
        Context applicationContext = context.getApplicationContext();
        notificationManager = applicationContext.getSystemService(NotificationManager.class);
        handler = new ChannelHandler(thread.getLooper(), this, applicationContext);
    }

    private static final String tag = ChannelManager.class.getSimpleName();

    private static ChannelManager instance = null;

    private ChannelHandler handler;
    private NotificationManager notificationManager;

    /**
     * Get the singleton instance
     *
     * @param context Application context
     * @return A NullChannelManager for pre-oreo versions, otherwise a ChannelManager
     */
    public static synchronized ChannelManager getInstance(@NonNull Context context) {
        // Created once under the class lock, so only the first caller's context is used. Below
        // Android O, a NullChannelManager is kept instead.
        if (instance == null) {
            if (!ApiHelper.isAtLeastO()) {
                Elog.warnWithTag(tag, "Creating NullChannelManager");
                instance = new NullChannelManager();
            } else {
                Elog.warnWithTag(tag, "Creating ChannelManager");
                instance = new ChannelManager(context);
            }
        }
        return instance;
    }

    /**
     * Applies the supplied settings to a @link{NotificationChannel}
     *
     * @param channel to work on
     * @param useSound if audio should be enabled
     * @param vibrate if vibration should be enabled
     * @param light if the light should be enabled
     * @param soundUri the uri of the audio signaling new mail
     */
    private void applyNotificationSettings(NotificationChannel channel, boolean useSound,
            boolean vibrate, boolean light, String soundUri) {
        // soundUri is only parsed when sound is enabled. The attributes mark it as a notification
        // sound.
        if (useSound) {
            channel.setSound(Uri.parse(soundUri), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        } else {
            // A null sound and null attributes make the channel silent.
            channel.setSound(null, null);
        }

        if (vibrate) {
            channel.enableVibration(true);
            channel.setVibrationPattern(Utils.VIBRATION_PATTERN);
        } else {
            channel.enableVibration(false);
        }

        channel.enableLights(light);
        if (light) {
            // The light color is left untouched when lights are off.
            channel.setLightColor(Color.WHITE);
        }
    }

    /**
     * Adds a channel group to the system
     *
     * @param group to be added
     */
    private void createChannelGroup(NotificationChannelGroup group) {
        notificationManager.createNotificationChannelGroup(group);
    }

    /**
     * Creates a channel with the supplied data if it does not exist in the system.
     *
     * @param context for resource lookups and package info
     * @param mailboxId of the mailbox
     * @param displayName of the mailbox
     * @param mailboxType of the mailbox
     * @param accountKey of the account
     * @param flags of the mailbox
     * @param customSound ringtone uri for the mailbox
     */
    private void createMailboxChannel(@NonNull Context context, long mailboxId, String displayName,
            int mailboxType, long accountKey, long flags, String customSound) {
        String channelId = ChannelUtils.getMailboxChannelId(mailboxId);

        // An existing channel is returned unchanged, so later flag changes on the mailbox do not
        // reach it here.
        if (hasChannel(channelId)) {
            Elog.info(ChannelManager.class, "Channel for mailbox already exists: " + displayName);
            return;
        }

        Elog.info(ChannelManager.class, "Create channel for mailbox: " + displayName);
        String channelName = ChannelUtils.getMailboxChannelName(
                context, mailboxType, mailboxId, displayName);
        // Bit 1 of the mailbox flags selects IMPORTANCE_DEFAULT; otherwise IMPORTANCE_MIN is used.
        int importance = ((flags & 1L) != 0)
                ? NotificationManager.IMPORTANCE_DEFAULT
                : NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

        // This is an exact match, not a bit test: 1073741824 combined with any other bit takes the
        // else branch. The account channel must already exist, since getChannel returns null
        // otherwise. Every setting is copied from it, including importance, which replaces the
        // value set above.
        if (flags == 1073741824L) {
            // This flag value means the mailbox channel should use the settings of the account
            NotificationChannel accountChannel = getChannel(accountKey, -1);
            channel.setImportance(accountChannel.getImportance());
            channel.setSound(accountChannel.getSound(), accountChannel.getAudioAttributes());
            channel.enableVibration(accountChannel.shouldVibrate());
            channel.setShowBadge(accountChannel.canShowBadge());
            channel.enableLights(accountChannel.shouldShowLights());
            channel.setLightColor(accountChannel.getLightColor());
            channel.setLockscreenVisibility(accountChannel.getLockscreenVisibility());
            channel.setBypassDnd(accountChannel.canBypassDnd());
        } else {
            // Example: flags 0x11000003 give IMPORTANCE_DEFAULT with sound, vibration and lights.
            // Flags 0x2 give IMPORTANCE_MIN with vibration only.
            boolean useSound = (flags & 0x1000000L) != 0;
            boolean vibrate = (flags & 2L) != 0;
            boolean light = (flags & 0x10000000L) != 0;

            applyNotificationSettings(channel, useSound, vibrate, light, customSound);
            Elog.info(ChannelManager.class, "sound:" + useSound + " vibration: " + vibrate +
                    " light: " + light);
        }

        // The group is created only in createAccountChannel.
        String accountChannelId = ChannelUtils.getGroupIdForAccount(accountKey);

        channel.setGroup(accountChannelId);
        channel.setDescription(ChannelUtils.getMailboxChannelDescription(context));

        addChannelToSystem(channel);
    }

    /**
     * Deletes the channel with the id
     *
     * @param channelId of the channel to be deleted
     */
    private void deleteChannel(String channelId) {
        notificationManager.deleteNotificationChannel(channelId);
    }

    /**
     * Checks if the channel exists in the system
     *
     * @param channelId of the channel to check the existence of
     * @return true if channel exists
     */
    private boolean hasChannel(String channelId) {
        // Linear scan over every channel of the app.
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        boolean hasChannel = false;
        for (NotificationChannel channel : channels) {
            if (channel.getId().equals(channelId)) {
                hasChannel = true;
                break;
            }
        }
        return hasChannel;
    }

    /**
     * Checks if a channel group exist with the supplied id.
     *
     * @param groupId to check
     * @return true if the group exists
     */
    private boolean hasChannelGroup(String groupId) {
        List<NotificationChannelGroup> groups = notificationManager.getNotificationChannelGroups();
        boolean hasGroup = false;
        for (NotificationChannelGroup group : groups) {
            if (group.getId().equals((groupId))) {
                hasGroup = true;
                break;
            }
        }
        return hasGroup;
    }

    /**
     * Creates a maintenance channel if it does not exist in the system.
     *
     * @param context for resource lookups
     */
    private void createMaintenanceChannel(@NonNull Context context) {
        String channelId = ChannelUtils.getMaintenanceChannelId();
        String legacyChannelId = ChannelUtils.getLegacyMaintenanceChannelId();

        // The legacy channel is removed on every call, before the current id is checked, so the
        // two never coexist after this runs.
        if (hasChannel(legacyChannelId)) {
            deleteChannel(legacyChannelId);
        }

        if (hasChannel(channelId)) {
            return;
        }

        String channelName = ChannelUtils.getMaintenanceChannelName(context);
        // The maintenance channel gets no group, so removeAll and account group deletions leave it
        // in place.
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                                        NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(ChannelUtils.getMaintenanceChannelDescription(context));
        addChannelToSystem(channel);
    }

    /**
     * Gets the channel existence from the system
     *
     * @param mailboxId of the mailbox the channel is for
     * @return true if the channel exists
     */
    private boolean hasMailboxChannel(long mailboxId) {
        String channelId = ChannelUtils.getMailboxChannelId(mailboxId);
        // Looks the channel up by id, unlike the scan in hasChannel; null means no such channel.
        return (notificationManager.getNotificationChannel(channelId) != null);
    }

    /**
     * Gets the channel with the supplied ids
     *
     * @param accountKey of the channel
     * @param mailboxKey of the channel
     * @return a notification channel, or null if it does not exist
     */
    public NotificationChannel getChannel(long accountKey, long mailboxKey) {
        // A mailboxKey of -1 resolves to the account channel (see getChannelId). Returns null when
        // the resolved channel does not exist.
        return notificationManager.getNotificationChannel(getChannelId(accountKey, mailboxKey));
    }

    /**
     * Retrieves the default channel identifier
     *
     * @return the identifier to use
     */
    public String getDefaultChannelId() {
        Elog.info(ChannelManager.class, "Default channel doesn't exist, use maintenance");
        // Always returns the maintenance id, and logs on every call.
        return ChannelUtils.getMaintenanceChannelId();
    }

    /**
     * Enqueues a channel for the mailbox to create.
     *
     * @param mailboxId of the channel to create
     */
    public void createChannelForMailbox(long mailboxId) {
        // Only queues the work; the channel is created on the handler thread after the mailbox row
        // is read.
        handler.postCommand(3, mailboxId);
    }

    /**
     * Link to adding a channel
     *
     * @param channel to add
     */
    @VisibleForTesting
    void addChannelToSystem(NotificationChannel channel) {
        // NullChannelManager overrides this to only log.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Creates the channel specified by the parameters
     *
     * @param context to use for resource lookups
     * @param accountKey of the account
     * @param accountEmail of the account
     * @param accountFlags of the account
     * @param customSound the ringtone uri
     */
    void createAccountChannel(@NonNull Context context, long accountKey,
            String accountEmail, int accountFlags, String customSound) {
        String accountChannelId = ChannelUtils.getAccountGroupId(accountKey);

        // The group is ensured even when the account channel already exists.
        if (!hasChannelGroup(accountChannelId)) {
            String name = ChannelUtils.getGroupName(accountEmail);
            NotificationChannelGroup group = new NotificationChannelGroup(accountChannelId, name);
            createChannelGroup(group);
        }

        String channelId = ChannelUtils.getAccountChannelId(accountKey);

        if (hasChannel(channelId)) {
            Elog.info(ChannelManager.class, "Channel for account already exists: " + accountEmail);
            return;
        }

        Elog.info(ChannelManager.class, "Create channel for account: " + accountEmail);

        // If bit 1 is off, importance is IMPORTANCE_MIN. Bit 1 with sound bit 0x1000000 gives
        // IMPORTANCE_DEFAULT, and bit 1 alone gives IMPORTANCE_LOW. For example, 0x1000001 gives
        // DEFAULT and 0x3 gives LOW.
        int importance = ((accountFlags & 1) != 0)
                            ? (((accountFlags & 0x1000000) != 0)
                                ? NotificationManager.IMPORTANCE_DEFAULT
                                : NotificationManager.IMPORTANCE_LOW)
                            : NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel(channelId,
                                        ChannelUtils.getAccountChannelName(context), importance);

        boolean useSound = (accountFlags & 0x1000000) != 0;
        boolean vibrate = (accountFlags & 2) != 0;
        boolean light = (accountFlags & 0x10000000) != 0;
        Elog.info(ChannelManager.class, "sound:" + useSound + " vibration: " + vibrate +
                " light: " + light);
        applyNotificationSettings(channel, useSound, vibrate, light, customSound);

        channel.setGroup(accountChannelId);
        channel.setDescription(ChannelUtils.getAccountChannelDescription(context));

        addChannelToSystem(channel);
    }

    /**
     * Creates a mailbox channel from the supplied cursor. The cursor has to have the same projection
     * as the mailbox query of this class's @link{#createMailboxChannels}
     *
     * @param context for accessing resource strings
     * @param cursor @link{#ChannelQueries#mailboxProjection}
     */
    void createMailboxChannelFromCursor(@NonNull Context context, Cursor cursor) {
        // The cursor must contain every column named here, since getColumnIndex returns -1 for a
        // missing one. notificationFlags is read as an int and widened to long, and 1073741824
        // keeps its value.
        createMailboxChannel(
                context,
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("displayName")),
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getLong(cursor.getColumnIndex("accountKey")),
                cursor.getInt(cursor.getColumnIndex("notificationFlags")),
                cursor.getString(cursor.getColumnIndex("ringtoneUri")));
    }

    /**
     * Deletes a channel group
     *
     * @param channelGroupId of the channel group to delete
     */
    void deleteChannelGroup(String channelGroupId) {
        notificationManager.deleteNotificationChannelGroup(channelGroupId);
    }

    /**
     * Gets the channel id for the mailbox
     *
     * @param accountId of the channel to get
     * @param mailboxId of the channel to get
     * @return the mailbox channel's id, or the account channel's id if not found
     */
    public String getChannelId(long accountId, long mailboxId) {
        // -1 marks "no mailbox", matching getChannel and the handler defaults. A mailbox without
        // its own channel falls back to the account channel.
        if (mailboxId == -1) {
            Elog.info(ChannelManager.class, "Get channel id - mailbox was -1");
            return ChannelUtils.getAccountChannelId(accountId);
        } else if (hasMailboxChannel(mailboxId)) {
            Elog.info(ChannelManager.class, "Get channel id for mailbox: " + mailboxId);
            return ChannelUtils.getMailboxChannelId(mailboxId);
        }
        Elog.info(ChannelManager.class, "Get channel id - mailbox is not special");
        return ChannelUtils.getAccountChannelId(accountId);
    }

    /**
     * Removes all channel groups from the system.
     */
    public void removeAll() {
        // Only grouped channels go away with their groups; the ungrouped maintenance channel
        // stays.
        List<NotificationChannelGroup> groups = notificationManager.getNotificationChannelGroups();

        for (NotificationChannelGroup group: groups) {
            deleteChannelGroup(group.getId());
        }
    }

    /**
     * Removes the mailbox channel and enqueues the update of the mailbox.
     *
     * @param mailboxId of the channel to be removed
     */
    public void removeChannelForMailbox(long mailboxId) {
        // The channel is deleted synchronously on the calling thread; only the provider update is
        // queued.
        deleteChannel(ChannelUtils.getMailboxChannelId(mailboxId));
        handler.postCommand(0, mailboxId);
    }

    /**
     * Updates the channels of the notification manager with necessary descriptions.
     * Saves and overwrites the whole channel in the system.
     *
     * @param context to use for resources
     */
    void updateChannelDescriptions(@NonNull Context context) {
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();

        for (NotificationChannel channel : channels) {
            String description = channel.getDescription();
            String channelId = channel.getId();

            // Only channels without a description are rewritten, and the system default channel is
            // skipped.
            if (description == null && !channelId.equals(NotificationChannel.DEFAULT_CHANNEL_ID)) {
                channel.setDescription(ChannelUtils.getChannelDescription(context, channelId));
                // Re-submitting an existing id updates its description but keeps the user's sound
                // and importance settings.
                addChannelToSystem(channel);
            }
        }
    }

    /**
     * Enqueues the removal of all mailbox channels belonging to the supplied account.
     *
     * @param accountKey of the account
     */
    public void removeAllMailboxChannelsForAccount(long accountKey) {
        handler.postCommand(1, accountKey);
    }

    /**
     * Creates channels for the mailboxes that have notifications enabled.
     *
     * @param context needed for resources and package info.
     */
    void createMailboxChannels(@NonNull Context context) {
        try (Cursor cursor = ChannelQueries.queryMailboxesWithNotifications(context)) {
            // The query excludes mailboxes that follow their account (flags 1073741824), so the
            // account-copy branch of createMailboxChannel is never reached from here.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }

            while (cursor.moveToNext()) {
                createMailboxChannelFromCursor(context, cursor);
            }
        }
    }

    /**
     * Enqueues the deletion of account related channels.
     *
     * @param accountKey of the account removed
     */
    public void accountRemoved(long accountKey) {
        handler.postCommand(4, accountKey);
    }

    /**
     * Create channels for the stored accounts
     *
     * @param context to use for resource calls
     */
    void createAccountChannels(@NonNull Context context) {
        try (Cursor cursor = ChannelQueries.queryAccounts(context)) {
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }

            while (cursor.moveToNext()) {
                createAccountChannel(
                        context,
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("emailAddress")),
                        cursor.getInt(cursor.getColumnIndex("flags")),
                        cursor.getString(cursor.getColumnIndex("ringtoneUri")));
            }
        }
    }

    /**
     * Enqueues the creation of account channel associated with a newly added account
     *
     * @param accountKey of the new account
     */
    public void accountCreated(long accountKey) {
        handler.postCommand(5, accountKey);
    }

    /**
     * Creates other necessary channels than the user defined channels and updates legacy channels
     *
     * @param context for resources.
     */
    public void initNecessaryChannels(@NonNull Context context) {
        // The maintenance channel is created on the calling thread; the other channels are created
        // later on the handler thread.
        createMaintenanceChannel(context);
        handler.sendEmptyMessage(6);
    }

    /**
     * Removes the mailbox channels belonging to the supplied account
     *
     * @param accountKey to fetch related channels to
     */
    void removeAccountChannels(long accountKey) {
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();

        String accountChannelId = ChannelUtils.getAccountGroupId(accountKey);

        for (NotificationChannel channel: channels) {
            String channelGroup = channel.getGroup();
            String channelId = channel.getId();

            // Only mailbox channels in this account's group are deleted. The account channel and
            // the group remain, and ungrouped channels are skipped.
            if (channelGroup != null && ChannelUtils.isMailboxChannelId(channelId) &&
                    channelGroup.equals(accountChannelId)) {
                deleteChannel(channel.getId());
            }
        }
    }
}
