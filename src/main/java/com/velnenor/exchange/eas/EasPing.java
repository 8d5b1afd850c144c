package com.velnenor.exchange.eas;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.PingParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.utility.TaskUtilities;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Ping: a long-held request that the server answers when one of the pushed folders changes or
 * the heartbeat runs out. Changed folders get a sync request.
 */
public class EasPing extends EasOperation {
    /** Sync interval of a mailbox or account that is pushed. */
    public static final int CHECK_INTERVAL_PUSH = -2;
    /** Heartbeat (seconds) asked for first; the server may correct it (status 5). */
    static final int DEFAULT_HEARTBEAT = 8 * 60;
    private static final int MIN_HEARTBEAT = 60;
    private static final int MAX_HEARTBEAT = 28 * 60;
    /** The request waits this much longer than the heartbeat before it counts as broken. */
    private static final int EXTRA_TIMEOUT_SECONDS = 30;

    private final android.accounts.Account mAmAccount;
    private int mHeartbeat = DEFAULT_HEARTBEAT;
    private volatile boolean mRestart;
    private final ArrayList<String> mFolderIds = new ArrayList<>();
    private final ArrayList<Long> mMailboxIds = new ArrayList<>();

    public EasPing(Context context, Account account, android.accounts.Account amAccount) {
        super(context, account);
        mAmAccount = amAccount;
    }

    /**
     * Whether the account is pushed: its sync interval is push. Its mailboxes may come later, with
     * a folder sync, whose end starts the ping again.
     */
    public static boolean wantsPing(Context context, Account account) {
        return account != null && account.syncInterval == CHECK_INTERVAL_PUSH;
    }

    public android.accounts.Account getAmAccount() {
        return mAmAccount;
    }

    /**
     * Sends one ping and waits for its answer.
     *
     * @return the ping status (see {@link PingParser}), or a negative RESULT_ code.
     */
    public int doPing() {
        loadFolders();
        if (mFolderIds.isEmpty()) {
            // No pushed folder yet (or no longer): their folder sync starts the ping again
            EasFolderSync.requestFolderSync(mAmAccount);
            return PingParser.STATUS_FOLDER_REFRESH_NEEDED;
        }
        int result = performOperation();
        synchronized (this) {
            if (mRestart) {
                mRestart = false;
                resetStopped();
                return PingParser.STATUS_EXPIRED;
            }
        }
        return result;
    }

    /** Stops the ping for good; a restart asked for before it is dropped. */
    public synchronized void stop() {
        mRestart = false;
        abort();
    }

    /** Breaks off the ping in progress; the ping loop sends a new one. */
    public synchronized void restart() {
        mRestart = true;
        abort();
    }

    private void loadFolders() {
        mFolderIds.clear();
        mMailboxIds.clear();
        try (Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                new String[] {"_id", "serverId", "type"},
                // The inbox syncs as often as the account (EasFolderSync)
                "accountKey=? AND (syncInterval=? OR type=0)",
                new String[] {String.valueOf(getAccountId()), String.valueOf(CHECK_INTERVAL_PUSH)},
                null)) {
            while (c != null && c.moveToNext()) {
                mMailboxIds.add(c.getLong(0));
                mFolderIds.add(c.getString(1) + "\n" + c.getInt(2));
            }
        }
    }

    @Override
    protected String getCommand() {
        return "Ping";
    }

    @Override
    protected int getTimeout() {
        return (mHeartbeat + EXTRA_TIMEOUT_SECONDS) * 1000;
    }

    @Override
    protected HttpEntity getRequestEntity() {
        Serializer s = new Serializer();
        s.start(837).data(840, String.valueOf(mHeartbeat)).start(841);
        for (String folder : mFolderIds) {
            int split = folder.indexOf('\n');
            int type = Integer.parseInt(folder.substring(split + 1));
            s.start(842).data(843, folder.substring(0, split));
            s.data(844, type == 65 ? "Calendar" : type == 66 ? "Contacts"
                    : type == 67 ? "Tasks" : "Email");
            s.end();
        }
        s.end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        if (response.isEmpty()) {
            return PingParser.STATUS_EXPIRED;
        }
        PingParser parser = new PingParser(response.getInputStream());
        parser.parse();
        int status = parser.getPingStatus();
        switch (status) {
            case PingParser.STATUS_CHANGES_FOUND:
                requestSyncs(parser.getSyncList());
                break;
            case PingParser.STATUS_REQUEST_HEARTBEAT_OUT_OF_BOUNDS:
                int limit = parser.getHeartbeatInterval();
                if (limit > 0) {
                    mHeartbeat = Math.max(MIN_HEARTBEAT, Math.min(MAX_HEARTBEAT, limit));
                }
                break;
            case PingParser.STATUS_FOLDER_REFRESH_NEEDED:
                EasFolderSync.requestFolderSync(mAmAccount);
                break;
            default:
                break;
        }
        return status;
    }

    /** Requests a sync of each changed folder. */
    private void requestSyncs(ArrayList<String> serverIds) {
        for (String serverId : serverIds) {
            for (int i = 0; i < mFolderIds.size(); i++) {
                String folder = mFolderIds.get(i);
                if (folder.startsWith(serverId + "\n")) {
                    int type = Integer.parseInt(folder.substring(folder.indexOf('\n') + 1));
                    String authority = type == 65 ? CalendarContract.AUTHORITY
                            : type == 66 ? ContactsContract.AUTHORITY
                            : type == 67 ? TaskUtilities.TASKS_AUTHORITY : EmailContent.AUTHORITY;
                    Bundle extras = new Bundle(2);
                    extras.putLong(EasFullSyncOperation.EXTRA_MAILBOX_ID, mMailboxIds.get(i));
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    Elog.info(EasPing.class, "Ping: changes in mailbox " + mMailboxIds.get(i));
                    ContentResolver.requestSync(mAmAccount, authority, extras);
                }
            }
        }
    }
}
