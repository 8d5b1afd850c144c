package com.velnenor.email.notification.channel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnenor.mail.log.Elog;

/**
 * Class responsible for handling asynchronous channel operations
 */
class ChannelHandler extends Handler {

    private static final String tag = ChannelHandler.class.getSimpleName();
    private final ChannelManager channelManager;
    private final Context context;

    /**
     * Class constructor
     *
     * @param looper to use for processing messages
     * @param channelManager that owns this handler
     * @param context context of the channel manager
     */
    ChannelHandler(Looper looper, ChannelManager channelManager, Context context) {
        super(looper);
        this.channelManager = channelManager;
        this.context = context;
    }

    /**
     * Constructs a message with the supplied variable args parameter. Only the first value is
     * used.
     *
     * @param msgId id of the message
     * @param ids the message contents
     * @return constructed message
     */
    private Message createMessage(int msgId, long... ids) {
        Message msg = obtainMessage(msgId);
        Bundle bundle = new Bundle();
        // Only ids[0] is read, so the ids below need at least one value or indexing throws. Other
        // ids, such as 6, get an empty bundle.
        switch (msgId) {
            case 1: // remove all mailbox channels for account
                bundle.putLong("accountKey", ids[0]);
                break;

            case 5: // account created
                bundle.putLong("accountKey", ids[0]);
                break;

            case 4: // account removed
                bundle.putLong("accountKey", ids[0]);
                break;

            case 0: // remove mailbox channel
                bundle.putLong("mailboxKey", ids[0]);
                break;

            case 3: // add mailbox channel
                bundle.putLong("mailboxKey", ids[0]);
                break;
        }
        msg.setData(bundle);
        return msg;
    }

    /**
     * Posts a command to the handler queue
     *
     * @param msgId Constant value of the operation
     * @param ids Arguments that should match the operation
     */
    void postCommand(int msgId, long... ids) {
        sendMessage(createMessage(msgId, ids));
    }

    /**
     * Handles posted command operations.
     *
     * @param msg Posted message.
     */
    @Override
    public void handleMessage(Message msg) {
        // A message carries only one of the two keys; the missing one reads as -1.
        long mailboxId = msg.getData().getLong("mailboxKey", -1);
        long accountId = msg.getData().getLong("accountKey", -1);

        switch (msg.what) {
            case 3: // add mailbox channel
                Elog.warnWithTag(tag, "Add mailbox channel: " + mailboxId);

                // try-with-resources also closes the cursor on the early return, and skips close
                // when the query returned null.
                try (Cursor cursor = ChannelQueries.queryMailboxById(context, mailboxId)) {
                    if (cursor == null || cursor.getCount() == 0) {
                        return;
                    }

                    if (cursor.moveToFirst()) {
                        channelManager.createMailboxChannelFromCursor(context, cursor);
                    }
                }
                break;

            case 0: // remove mailbox channel
                Elog.warnWithTag(tag, "Remove mailbox channel: " + mailboxId);
                // ChannelManager.removeChannelForMailbox deletes the channel itself before posting
                // this; here only the mailbox flags are reset.
                ChannelQueries.disableNotifications(context, mailboxId);
                break;

            case 5: // account created
                try (Cursor cursor = ChannelQueries.queryAccountById(context, accountId)) {
                    if (cursor == null || cursor.getCount() == 0) {
                        return;
                    }

                    if (cursor.moveToFirst()) {
                        channelManager.createAccountChannel(context,
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("emailAddress")),
                                cursor.getInt(cursor.getColumnIndex("flags")),
                                cursor.getString(cursor.getColumnIndex("ringtoneUri")));
                    }
                }
                break;

            case 4: // account removed
                Elog.warnWithTag(tag, "Account removed: " + accountId);
                // The group id equals the account channel id; deleting the group also removes the
                // channels assigned to it.
                channelManager.deleteChannelGroup(ChannelUtils.getAccountGroupId(accountId));
                break;

            case 1: // remove all mailbox channels for account
                Elog.warnWithTag(tag, "Remove all mailbox channels for account: " + accountId);
                channelManager.removeAccountChannels(accountId);
                break;

            // Descriptions are patched first on existing channels. Account channels come before
            // mailbox channels so each account group exists before mailbox channels are assigned
            // to it.
            case 6: // init necessary channels
                channelManager.updateChannelDescriptions(context);
                channelManager.createAccountChannels(context);
                channelManager.createMailboxChannels(context);
                return;

            default:
                // Thrown on the handler thread, not to the caller of postCommand.
                throw new IllegalArgumentException("Unsupported message type: " + msg.what);
        }
    }

}
