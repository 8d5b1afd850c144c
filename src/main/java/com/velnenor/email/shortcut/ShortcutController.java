package com.velnenor.email.shortcut;

import static android.support.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.RestrictTo;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.velnenor.email.R;
import com.velnenor.email.Throttle;
import com.velnenor.email.activity.Welcome;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.mail.log.Elog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for all shortcut-related work that involves the system's ShortcutManager:
 * keeping the dynamic shortcut list in sync with the account list, updating pinned shortcuts
 * and disabling shortcuts of deleted accounts.
 *
 * For shortcut information on Android, see the official
 * <a href="https://developer.android.com/guide/topics/ui/shortcuts.html">Android Developers Guide</a>
 *
 * This class should be accessed through {@link #initialize} and {@link #getInstance}.
 * All {@link AnyThread} methods can be called from any thread, but as possible, ensure all other operations happen on a single thread.
 *
 * Use initialize(Context) to initialize the class even if the Android version is below 25. It will inject
 * a version of this class that does none of the work above. After 25 you will be able to safely use
 * the other methods in this class.
 */
public class ShortcutController {
    private static final String TAG = "ShortcutController";
    /**
     * Assigned only inside the synchronized initialize(); getInstance() reads it without locking
     * and throws until then.
     */
    private static ShortcutController instance;

    private final ShortcutManager shortcutManager;

    private Pattern inboxShortcutPattern;

    private HandlerThread handlerThread;
    private Handler handler;

    private AccountInboxObserver accountInboxObserver;

    /**
     * Used only by NullShortcutController: there is no manager, pattern, thread or observer, so
     * every subclass override must avoid touching them.
     */
    private ShortcutController() {
        shortcutManager = null;
    }

    @VisibleForTesting
    ShortcutController(@NonNull Context context, final ShortcutManager shortcutManager) {
        this.shortcutManager = shortcutManager;
        // A shortcut id is the prefix followed by the account UUID (see getShortcutId), so group 1
        // gives the UUID back. "(.+)" needs at least one character, so an id equal to the bare
        // prefix does not match.
        inboxShortcutPattern = Pattern.compile(context.getResources().getString(R.string.account_inbox_shortcut_prefix) + "(.+)$");
        // Registration happens during construction, before initialize() stores the instance, so
        // the first sync can start before getInstance() succeeds.
        startObserving(context);
        Elog.warnWithTag(TAG, "Created ShortcutController instance");
    }

    /**
     * See {@link ShortcutInfo.Builder}.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private ShortcutInfo.Builder createShortcutBuilder(@NonNull Context context, @NonNull Account account) {
        return buildShortcutBuilder(context, account.getUuid(), account.getDisplayName());
    }

    /**
     * Builds a shortcut builder from an account's UUID and name, so that it can be used both for an existing
     * Account and for an Account that has been deleted from the database.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private ShortcutInfo.Builder buildShortcutBuilder(@NonNull Context context, String uuid, String name) {
        return new ShortcutInfo.Builder(context, getShortcutId(context, uuid)).setShortLabel(name).setLongLabel(name);
    }

    /**
     * ShortcutController must be accessed through this method since the constructor is for unit testing and therefore package-private.
     * You must call {@link #initialize} before getting the instance, otherwise an {@link IllegalStateException} will be thrown.
     */
    public static ShortcutController getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Trying to get instance before creating it");
        }
        return instance;
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private String getEmailFromShortcutId(String id) {
        Matcher matcher = inboxShortcutPattern.matcher(id);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            throw new IllegalStateException("Couldn't extract email address from shortcut id: " + id);
        }
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private void createDynamicShortcut(@NonNull Context context, @NonNull Account account, int rank) {
        ShortcutInfo.Builder shortcutBuilder = createShortcutBuilder(context, account);

        // The rank equals the account's list index; syncDynamicShortcuts uses it to index the
        // account list.
        shortcutBuilder.setRank(rank);
        shortcutBuilder.setIcon(createShortcutIcon(context));

        Intent shortcutIntent = getShortcutIntent(context, account);
        shortcutBuilder.setIntent(shortcutIntent);
        shortcutBuilder.setDisabledMessage(getDisabledMessage(context));

        ShortcutInfo shortcut = shortcutBuilder.build();

        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
        Elog.warnWithTag(TAG, "Created new shortcut for account " + account.getUuid());
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private Intent getShortcutIntent(@NonNull Context context, @NonNull Account account) {
        long mailboxId = account.getInboxId(context);
        return Welcome.createMailboxIntent(context, mailboxId);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static synchronized void initialize(@NonNull Context applicationContext) {
        if (instance != null) {
            Elog.infoFormattedWithTag(TAG, "Initializing ShortcutController but it was already initialized");
            return;
        }

        // Below N_MR1 the null object is installed, so callers never need their own version check.
        instance = ApiHelper.isNMr1OrLater() ? new ShortcutController(applicationContext, applicationContext.getSystemService(ShortcutManager.class)) : new NullShortcutController();
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    @WorkerThread
    private void updateShortcutForUuid(@NonNull Context context, String uuid) {
        ShortcutInfo.Builder shortcutBuilder;
        Account account = Account.findByUuid(context, uuid);

        // For a deleted account only the id and disabled message are set. Unset fields are left as
        // they are by updateShortcuts, so the label and intent already on the shortcut stay.
        if (account == null) {
            Elog.warnWithTag(TAG, "Updating disabled shortcut for account with uuid " + uuid);
            shortcutBuilder = new ShortcutInfo.Builder(context, getShortcutId(context, uuid));
        } else {
            shortcutBuilder = createShortcutBuilder(context, account);
            Intent shortcutIntent = getShortcutIntent(context, account);
            shortcutBuilder.setIntent(shortcutIntent);
        }

        shortcutBuilder.setDisabledMessage(getDisabledMessage(context));

        ShortcutInfo shortcut = shortcutBuilder.build();

        shortcutManager.updateShortcuts(Collections.singletonList(shortcut));
        Elog.warnWithTag(TAG, "Updated shortcut for account " + uuid);
    }

    /**
     * Recreates the list of dynamic shortcuts based on the given account list.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    @WorkerThread
    private void recreateDynamicShortcuts(@NonNull Context context, List<Account> accountList) {
        // Remove the existing dynamic shortcuts and create new ones
        int activeAccountCount = accountList.size();
        // Read before the removal below. Manifest shortcuts count against the per-activity limit:
        // with a limit of 5 and 1 manifest shortcut, 4 accounts get shortcuts, ranked 0 to 3.
        int availableSlots = getAvailableShortcutSlots();

        // Everything is removed first, so an empty account list leaves no dynamic shortcuts.
        shortcutManager.removeAllDynamicShortcuts();

        for (int i = 0; i < availableSlots; i++) { // the shortcut order corresponds to the order in the account list
            if (i < activeAccountCount) {
                createDynamicShortcut(context, accountList.get(i), i);
            } else {
                break;
            }
        }
        Elog.warnWithTag(TAG, "Recreated the dynamic shortcut list");
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private boolean hasDynamicShortcuts() {
        return !getDynamicShortcuts().isEmpty();
    }

    /**
     * Get the number of manifest shortcuts. These shortcuts are defined in the manifest.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private int getManifestShortcutCount() {
        return shortcutManager.getManifestShortcuts().size();
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private String getShortcutId(@NonNull Context context, String uuid) {
        return context.getResources().getString(R.string.account_inbox_shortcut_prefix) + uuid;
    }

    /**
     * Get the number of shortcut slots available. The maximum number of shortcuts per activity is determined by Android, but some may be
     * used up by manifest shortcuts.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private int getAvailableShortcutSlots() {
        // With a limit of 5 and 2 manifest shortcuts this gives 3.
        return shortcutManager.getMaxShortcutCountPerActivity() - getManifestShortcutCount();
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private void updatePinnedShortcuts(@NonNull Context context) {
        for (ShortcutInfo shortcut : shortcutManager.getPinnedShortcuts()) {
            // Dynamic shortcuts are refreshed by updateAllShortcuts' own loop. Manifest ids do not
            // carry the account prefix and would make getEmailFromShortcutId throw.
            if (shortcut.isDynamic() || shortcut.isDeclaredInManifest()) {
                continue;
            }

            String uuid = getEmailFromShortcutId(shortcut.getId());
            updateShortcutForUuid(context, uuid);
        }
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private Icon createShortcutIcon(@NonNull Context context) {
        return Icon.createWithResource(context, R.drawable.ic_account_inbox_shortcut);
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private List<ShortcutInfo> getDynamicShortcuts() {
        return shortcutManager.getDynamicShortcuts();
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private String getDisabledMessage(@NonNull Context context) {
        return context.getResources().getString(R.string.toast_account_not_found);
    }

    /**
     * Created lazily, once; all observer callbacks and posted updates then run one after another
     * on this background thread.
     */
    private void ensureHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("EmailShortcutThread", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Iterate through the complete list of available shortcuts and update them individually.
     */
    private void updateAllShortcuts(Context context) {
        // A shortcut that is both dynamic and pinned is updated here and again in
        // updatePinnedShortcuts.
        for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
            String uuid = getEmailFromShortcutId(shortcut.getId());
            updateShortcutForUuid(context, uuid);
        }
        updatePinnedShortcuts(context);
        Elog.warnWithTag(TAG, "Updated all shortcuts");
    }

    private void refreshPinnedShortcuts(Context context) {
        updatePinnedShortcuts(context);
    }

    /**
     * Should be called with the applicationContext to ensure that the context used for registration lives as long as the ShortcutController itself.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    @RestrictTo(value = LIBRARY_GROUP)
    protected void startObserving(@NonNull Context applicationContext) {
        // The handler must exist before the observer, because both the observer and its throttle
        // are bound to it.
        ensureHandlerThread();
        accountInboxObserver = new AccountInboxObserver(handler, applicationContext);
        accountInboxObserver.register();
        // With no dynamic shortcuts yet, pinned ones are refreshed and a sync is forced instead of
        // waiting for a database change.
        if (!hasDynamicShortcuts()) {
            handler.post(() -> refreshPinnedShortcuts(applicationContext));
            // This must follow register(): onChange ignores notifications while observing is
            // false.
            accountInboxObserver.dispatchChange(true, null);
        }
    }

    /**
     * Marks a pinned shortcut as disabled. This keeps outdated shortcuts from persisting on the home screen.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void disablePinnedShortcut(@NonNull Context context, String uuid) {
        // The id is derived exactly as at creation, so this matches the shortcut built for the
        // same UUID.
        shortcutManager.disableShortcuts(Collections.singletonList(getShortcutId(context, uuid)));
        Elog.warnWithTag(TAG, "Disabled pinned shortcut for account " + uuid);
    }

    /**
     * When the accounts change, iterate through the list of dynamic shortcuts and compare them to the current email database value.
     * If the length or content of the list has changed, delete the whole shortcut list and recreate it from scratch.
     *
     * Protected visibility for unit testing.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    @VisibleForTesting
    protected void syncDynamicShortcuts(@NonNull Context context, List<Account> accountList) {
        int maxCount = getAvailableShortcutSlots();
        // Slice the list of accounts in case the user has more than the maximum allowed number of shortcuts
        accountList = accountList.subList(0, Math.min(accountList.size(), maxCount));
        int newCount = accountList.size();
        List<ShortcutInfo> dynamicShortcuts = getDynamicShortcuts();
        int oldCount = dynamicShortcuts.size();
        // Different counts mean the list must be rebuilt. With equal counts each shortcut is
        // checked against the account at its rank, e.g. rank 2 against the third account.
        boolean hasChanged = newCount != oldCount;

        if (!hasChanged) {
            for (ShortcutInfo shortcut : dynamicShortcuts) {
                // Safe only because ranks were assigned 0..n-1 by recreateDynamicShortcuts and the
                // counts are equal here.
                String cursorEmail = accountList.get(shortcut.getRank()).getUuid();
                String shortcutEmail = getEmailFromShortcutId(shortcut.getId());

                if (!cursorEmail.equals(shortcutEmail)) {
                    hasChanged = true;
                }
            }
        }
        Elog.infoFormattedWithTag(TAG, "Old shortcut list size: " + oldCount + ". New shortcut list size: " + newCount + "."
                + "\nList changed: " + hasChanged);

        if (hasChanged) {
            recreateDynamicShortcuts(context, accountList);
        }
    }

    /**
     * Public method to request an update of all shortcuts. Will do nothing but return immediately if the Android Version is below N_MR1.
     * Can be called from any thread, and all heavy work is delegated to another Thread.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    @AnyThread
    public void requestShortcutUpdate(@NonNull Context context) {
        // The work is queued on the shortcut thread; the given context is held until the update
        // runs.
        handler.post(() -> updateAllShortcuts(context));
    }

    /**
     * Listen to changes in Mailbox and Account tables.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private class AccountInboxObserver extends ContentObserver implements Runnable {
        private final Uri inboxUri;
        private final Uri accountDeleteUri;
        private final ContentResolver contentResolver;
        private final Context context;
        private final Throttle throttle;
        /**
         * Written by register/unregister and read in onChange and run on the handler thread, so
         * volatile keeps the flag visible across threads.
         */
        private volatile boolean observing;

        AccountInboxObserver(Handler handler, Context context) {
            super(handler);
            // Uri for tracking changes in the Mailboxes table.
            this.inboxUri = Mailbox.CONTENT_URI;
            // Uri for tracking deletion of an Account from the Accounts table.
            this.accountDeleteUri = Account.NOTIFIER_URI.buildUpon().appendEncodedPath("delete").build();
            this.context = context;
            this.contentResolver = context.getContentResolver();
            // Bursts of notifications are collapsed by the throttle into runs of this observer's
            // run() on the same handler.
            this.throttle = new Throttle("AccountInboxObserver", this, handler, 1000, 5000);
        }

        void unregister() {
            if (!observing)
                return;
            throttle.cancelPending();
            contentResolver.unregisterContentObserver(this);
            observing = false;
        }

        /**
         * Registers observer for Mailbox changes and Account deletions.
         */
        void register() {
            // Unregistering first prevents double registration; it does nothing when not
            // observing.
            unregister();
            // Descendant URIs are observed too, so changes to a single mailbox row also trigger a
            // sync.
            contentResolver.registerContentObserver(inboxUri, true, this);
            contentResolver.registerContentObserver(accountDeleteUri, true, this);
            observing = true;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made by this process also trigger a sync.
            return true;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A notification can still arrive after unregister(); it is dropped.
            if (!observing) // if this observer is currently unregister-ing or already unregistered
                return;
            throttle.scheduleNext();
        }

        @Override
        public void run() {
            if (!observing)
                return;
            // A null cursor gives an empty list, which removes all dynamic shortcuts.
            try (Cursor c = contentResolver.query(Account.CONTENT_URI, null, null, null, null)) {
                List<Account> accountList = new LinkedList<>();
                if (c != null) {
                    // A new Account is made for each row because the list keeps references;
                    // reusing one object would fill the list with the last row.
                    for (Account account = null; c.moveToNext(); ) {
                        if (account == null)
                            account = new Account();
                        account.restore(c);
                        accountList.add(account);
                        account = null;
                    }
                }
                // Runs on the handler thread, serialised with other shortcut work.
                syncDynamicShortcuts(context, accountList);
            }
        }
    }

    /**
     * Null object implementation of {@link ShortcutController}. Used for unsupported platforms.
     */
    private static class NullShortcutController extends ShortcutController {
        /**
         * Goes through the private no-arg constructor, so no thread or observer is ever created.
         */
        private NullShortcutController() {
        }

        @Override
        protected void startObserving(@NonNull Context applicationContext) {
        }

        @Override
        public void disablePinnedShortcut(@NonNull Context context, String uuid) {
        }

        @Override
        public void requestShortcutUpdate(@NonNull Context context) {
        }
    }
}
