/*
 * Stands in for ChannelManager on devices below API 26, where getInstance hands it out instead.
 * Its overrides only log, return the platform default channel id for id lookups, or return null,
 * so no channel is created, queued or deleted.
 */
package com.velnenor.email.notification.channel;

import android.app.NotificationChannel;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.velnenor.mail.log.Elog;

/**
 * Placeholder manager for pre-oreo devices.
 */
public class NullChannelManager extends ChannelManager {

    private static final String tag = NullChannelManager.class.getSimpleName();

    /**
     * The base no-arg constructor leaves the handler and notification manager null, so any
     * inherited method that reaches them has to stay overridden here.
     */
    NullChannelManager() {
        super();
    }

    @Override
    void addChannelToSystem(NotificationChannel channel) {
        Elog.warnWithTag(tag, "addChannelToSystem");
    }

    @Override
    public String getChannelId(long accountKey, long mailboxKey) {
        Elog.warnWithTag(tag, "getChannelId");
        // Gives the same id as getDefaultChannelId whatever account or mailbox is asked for.
        return NotificationChannel.DEFAULT_CHANNEL_ID;
    }

    @Override
    public String getDefaultChannelId() {
        Elog.warnWithTag(tag, "getDefaultChannelId");
        return NotificationChannel.DEFAULT_CHANNEL_ID;
    }

    @Override
    @VisibleForTesting
    public void createChannelForMailbox(long mailboxKey) {
        Elog.warnWithTag(tag, "createChannelForMailbox");
    }

    @Override
    public void removeAllMailboxChannelsForAccount(long accountKey) {
        Elog.warnWithTag(tag, "removeAllMailboxChannelsForAccount");
    }

    @Override
    public void removeChannelForMailbox(long mailboxKey) {
        Elog.warnWithTag(tag, "removeChannelForMailbox");
    }

    @Override
    public void removeAll() {
        Elog.warnWithTag(tag, "removeAll");
    }

    @Override
    public NotificationChannel getChannel(long accountKey, long mailboxKey) {
        Elog.warnWithTag(tag, "getChannel");
        // Null matches the base class's not-found result, so callers already cope with it.
        return null;
    }

    @Override
    public void accountRemoved(long accountKey) {
        Elog.warnWithTag(tag, "accountRemoved");
    }

    @Override
    public void accountCreated(long accountKey) {
        Elog.warnWithTag(tag, "accountCreated");
    }

    @Override
    public void initNecessaryChannels(@NonNull Context context) {
        // Unlike the base version, no maintenance channel is made and no init message is sent.
        Elog.warnWithTag(tag, "initNecessaryChannels");
    }
}
