/*
 * Tracks refreshes started through the Controller singleton. The request methods mark an account
 * or mailbox id as refreshing before calling the Controller, and refuse a second request while
 * that id is still marked. The Controller's sync results and search errors reach `finished`
 * through a wrapper bound to a main-looper Handler. `finished` clears the marks, stamps the
 * last-refresh times and tells every registered listener. The sets and time maps have no lock; the
 * result callbacks touch them on the main thread. One instance exists per process, built lazily by
 * `getInstance`.
 */
package com.velnenor.email;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts refreshes (mailbox syncs, folder list syncs, sends) through the {@link Controller} and
 * keeps which accounts and mailboxes are refreshing and when each was last refreshed, for the
 * screens' progress and "last updated" views. Listeners are called on the main thread.
 */
public class RefreshManager {
    /** Folder lists older than this are refreshed again. */
    private static final long MAILBOX_LIST_STALE_MS = 60 * 60 * 1000L;

    /**
     * Callbacks that a screen registers to hear of refresh results; `folderId` carries the mailbox
     * id that the Controller reported.
     */
    public interface Listener {
        void onRefreshFinished(long accountId, long folderId);

        void onRefreshProgress(long accountId, long folderId, int progress);

        void onRefreshMessage(long accountId, long messageId, String subject);
    }

    /**
     * Created once under the class lock in `getInstance` and never replaced.
     */
    private static RefreshManager sInstance;

    /**
     * Holds the application context, so the process-wide instance keeps no activity alive; every
     * Controller and provider call below uses it, not the caller's context.
     */
    private final Context mContext;
    private final Controller mController;
    /**
     * The Controller result wrapper reposts each callback through this handler, so listener calls
     * and collection updates happen on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<>();
    /**
     * Account ids whose `refreshAccount` has not yet been matched by a result for that account.
     */
    private final Set<Long> mRefreshingAccounts = new HashSet<>();
    /**
     * Mailbox ids that are syncing; the mark lasts until a result names the mailbox or
     * `cancelSearch` drops it.
     */
    private final Set<Long> mRefreshingMailboxes = new HashSet<>();
    /**
     * Account id to the wall-clock time of its last finished result, failures included.
     */
    private final Map<Long, Long> mLastRefreshTimes = new HashMap<>();
    private final Map<Long, Long> mLastMailboxRefreshTimes = new HashMap<>();
    /**
     * Account id to the time `refreshMailboxList` was last asked for that account.
     */
    private final Map<Long, Long> mLastMailboxListTimes = new HashMap<>();

    private RefreshManager(Context context) {
        mContext = context.getApplicationContext();
        mController = Controller.getInstance(mContext);
        // Registered once for the life of the process; nothing here removes it.
        mController.addResultCallback(new ControllerResultUiThreadWrapper<>(mHandler,
                new Controller.Result() {
                    @Override
                    public void onSyncResult(MessagingException error, long accountId,
                            long mailboxId, int progress, long lastSyncTime) {
                        // The error is not looked at: a failed sync clears the marks and stamps
                        // the times just as a successful one does.
                        finished(accountId, mailboxId);
                    }

                    @Override
                    public void onProgress(long accountId, long mailboxId, int progress) {
                        // Iterates over a copy, so a listener may unregister itself inside the
                        // callback without a ConcurrentModificationException.
                        for (Listener l : new ArrayList<>(mListeners)) {
                            l.onRefreshProgress(accountId, mailboxId, progress);
                        }
                    }

                    @Override
                    public void onSearchError(MessagingException error, long accountId,
                            long mailboxId, int progress) {
                        // A failed server search ends the mailbox's refreshing state the same way
                        // a sync result does.
                        finished(accountId, mailboxId);
                    }
                }));
    }

    /**
     * On the first call the context only seeds the instance; later calls ignore their argument.
     */
    public static synchronized RefreshManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RefreshManager(context);
        }
        return sInstance;
    }

    /**
     * Both ids come from one Controller result. An account-level check is cleared only when its
     * result carries that account id, and the inbox only when the result carries the inbox id.
     */
    private void finished(long accountId, long mailboxId) {
        mRefreshingAccounts.remove(accountId);
        mRefreshingMailboxes.remove(mailboxId);
        long now = System.currentTimeMillis();
        mLastRefreshTimes.put(accountId, now);
        mLastMailboxRefreshTimes.put(mailboxId, now);
        for (Listener l : new ArrayList<>(mListeners)) {
            l.onRefreshFinished(accountId, mailboxId);
        }
    }

    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** Syncs a mailbox of the account; false if it is refreshing already. */
    public boolean refreshMailbox(Context context, long accountId, long mailboxId,
            boolean userRequest) {
        // `Set.add` returns false when the id is already there, which makes the check and the mark
        // one step. For example, two taps on mailbox 7 start one sync; the second returns false
        // until `finished(…, 7)` removes 7.
        if (!mRefreshingMailboxes.add(mailboxId)) {
            return false;
        }
        // The caller's `context` argument is not used; the application context goes to the
        // Controller.
        mController.syncMailbox(mContext, accountId, mailboxId, userRequest);
        return true;
    }

    /** Refreshes the list of a mailbox (its account found from it). */
    public boolean refreshMessageList(Context context, long mailboxId, long folderId,
            boolean userRequest) {
        // When there is no mailbox row, nothing is marked and false is returned, so no progress is
        // shown for it.
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
        if (mailbox == null) {
            return false;
        }
        return refreshMailbox(context, mailbox.accountKey, mailboxId, userRequest);
    }

    /** Syncs more of the mailbox (its next messages come with the next sync window). */
    public boolean loadMoreMessages(Context context, long mailboxId, long folderId) {
        // Goes through the user-requested path, so it is refused while that mailbox is still
        // refreshing.
        return refreshMessageList(context, mailboxId, folderId, true);
    }

    /** Checks the account's inbox for new mail and sends its outbox. */
    public boolean refreshAccount(Context context, long accountId, boolean userRequest) {
        // The same add-as-check as `refreshMailbox`, but keyed by account, so a second `checkMail`
        // for an account waits for its first result.
        if (!mRefreshingAccounts.add(accountId)) {
            return false;
        }
        // The mailbox of type 0 is marked too, so `isMessageListRefreshing` and
        // `isResolvedAccountRefreshing` report progress for it during the account check.
        long inboxId = Mailbox.findMailboxOfType(mContext, accountId, 0);
        mRefreshingMailboxes.add(inboxId);
        mController.checkMail(mContext, accountId, userRequest);
        return true;
    }

    public boolean syncAccount(Context context, long accountId, boolean userRequest) {
        return refreshAccount(context, accountId, userRequest);
    }

    public void refreshAllAccounts(Context context) {
        // `userRequest` is passed as true for every account; an account already refreshing is
        // skipped by `refreshAccount`.
        for (Account account : Account.loadAllAccounts(mContext)) {
            refreshAccount(context, account.id, true);
        }
    }

    /** Syncs the account's folder list (with its inbox). */
    public boolean refreshMailboxList(Context context, long accountId, boolean userRequest) {
        // The time is stamped when the list is asked for, whether or not `refreshAccount` starts a
        // new refresh, so `isMailboxListStale` stays false for the next hour either way.
        mLastMailboxListTimes.put(accountId, System.currentTimeMillis());
        return refreshAccount(context, accountId, userRequest);
    }

    public boolean isMailboxListStale(long accountId) {
        Long time = mLastMailboxListTimes.get(accountId);
        // Stale when never listed (null), or older than one hour. For example, a list taken 61
        // minutes ago gives 3,660,000 ms, which is over 3,600,000.
        return time == null || System.currentTimeMillis() - time > MAILBOX_LIST_STALE_MS;
    }

    public void sendPendingMessages(Context context, long accountId, boolean resend) {
        // Sending sets no refreshing mark, so no progress state follows from it.
        mController.sendPendingMessages(mContext, accountId);
    }

    public void sendPendingMessagesForAllAccounts(Context context, boolean resend) {
        for (Account account : Account.loadAllAccounts(mContext)) {
            sendPendingMessages(context, account.id, resend);
        }
    }

    /** Marks a server search as done, so its progress is no longer shown. */
    public void cancelSearch(long accountId, long mailboxId) {
        // Drops only the mark; no listener is called, and the last-refresh times are not touched.
        mRefreshingMailboxes.remove(mailboxId);
    }

    public boolean isMessageListRefreshing(long mailboxId) {
        return mRefreshingMailboxes.contains(mailboxId);
    }

    public boolean isAccountRefreshing(long accountId) {
        return mRefreshingAccounts.contains(accountId);
    }

    public boolean isRefreshingAllAccounts() {
        // True while any account check is outstanding, whether or not `refreshAllAccounts` started
        // it.
        return !mRefreshingAccounts.isEmpty();
    }

    /** Whether the mailbox that an account resolved to (its inbox) is refreshing. */
    public boolean isResolvedAccountRefreshing(long resolvedId) {
        return mRefreshingMailboxes.contains(resolvedId);
    }

    public long getLastRefreshTime(long accountId) {
        Long time = mLastRefreshTimes.get(accountId);
        // 0 stands for an account that has no finished result since the process started.
        return time == null ? 0 : time;
    }

    public long getLastResolvedRefreshTime(long resolvedId) {
        Long time = mLastMailboxRefreshTimes.get(resolvedId);
        return time == null ? 0 : time;
    }
}
