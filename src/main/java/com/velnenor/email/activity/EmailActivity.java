/*
 * Hosts the email UI in one activity that passes nearly every lifecycle, menu, key, fragment and
 * configuration callback to a UIControllerBase, chosen as two-pane or one-pane at creation.
 * onCreate builds the controller first and sets up the toolbar. It then either restores saved
 * state or opens the account, mailbox and message described by the launch intent, and sends the
 * user to the welcome screen when the intent yields no message list context. Static helpers build
 * the search and view intents this activity reads back. mResumed and mLastConfiguration carry
 * state between callbacks, and tracked async tasks are cancelled on destroy.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.velnenor.email.MessageListContext;
import com.velnenor.email.R;
import com.velnenor.email.SomcDateUtil;
import com.velnenor.email.SortType;
import com.velnenor.email.provider.RefreshStatusMonitor;
import com.velnenor.email.undo.controller.UndoController;
import com.velnenor.emailcommon.ApiHelper;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.IntentUtilities;
import com.velnenor.mail.log.Elog;

public class EmailActivity extends ThemedAppCompatActivity implements FragmentInstallable {

    /*
     * Tracks the activity's async tasks so that pending ones can be cancelled
     * when the activity gets destroyed.
     */
    private final EmailAsyncTask.Tracker mAsyncTracker = new EmailAsyncTask.Tracker();

    /**
     * Chosen once in createUiController and used by nearly every callback below, so it must be set
     * before any of them runs.
     */
    private UIControllerBase mUiController;
    /**
     * True from onCreate and from each onResume until onSaveInstanceState clears it; read through
     * isUiResumed.
     */
    private boolean mResumed;
    /**
     * Configuration seen last, diffed in onConfigurationChanged to find which fields changed; it
     * starts as a copy of the resources configuration in onCreate.
     */
    private Configuration mLastConfiguration;

    /**
     * Lets the controller's parts hear about a draft saved by an activity started for result;
     * onActivityResult uses the primary callback, and the fallback only when there is no primary.
     */
    public interface SnackBarCallback {
        public void onDraftSaved(long draftId);

        public void onSnackBarDismissed();
    }

    /**
     * Builds an ACTION_SEARCH intent back to this activity, carrying account, mailbox, query and
     * sort under the same extra keys the activity reads.
     */
    public static Intent createSearchIntent(Activity sourceActivity, long accountId, long mailboxId,
            String query, SortType sort) {
        Intent intent = new Intent(sourceActivity, EmailActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("MAILBOX_ID", mailboxId);
        intent.putExtra("QUERY_STRING", query);
        intent.putExtra("SORT_TYPE", sort);
        intent.setAction(Intent.ACTION_SEARCH);
        return intent;
    }

    /**
     * Creates an intent that opens the given account, and optionally a mailbox and a message.
     *
     * @param accountId The ID of the account to open. Must not be -1.
     * @param mailboxId The ID of the mailbox to display, or -1.
     * @param messageId The ID of the message to display, or -1.
     *
     * @throws IllegalArgumentException if accountId is -1, or if messageId is specified
     *         but mailboxId is not.
     */
    public static Intent createViewIntent(Context context, long accountId, long mailboxId,
            long messageId) {
        if (accountId == -1L) {
            throw new IllegalArgumentException("accountId must have value different from -1");
        }
        Intent result = IntentUtilities.createActivityIntent(context, EmailActivity.class);
        result.putExtra("ACCOUNT_ID", accountId);
        // A mailbox of -1 is left out of the extras altogether rather than stored as -1.
        if (mailboxId != -1L) {
            result.putExtra("MAILBOX_ID", mailboxId);
        }
        if (messageId != -1L) {
            if (mailboxId == -1L) {
                throw new IllegalArgumentException("messageId can not exist without mailboxId");
            }
            result.putExtra("MESSAGE_ID", messageId);
        }
        return result;
    }

    /**
     * Returns the comma-separated string under intent_extra_data_key split into fields, but only
     * when there are exactly three; "a,b,c" gives three fields, while "a,b" or a missing bundle or
     * key gives null. Because split drops trailing empty fields, "a,b," also gives null. The value
     * is cast to String, so a value of any other type throws ClassCastException.
     */
    public static String[] parseExtraData(Bundle intentExtras) {
        if (intentExtras != null) {
            Object obj = intentExtras.get("intent_extra_data_key");
            if (obj != null) {
                String extras[] = ((String) obj).split(",");
                if (extras.length == 3) {
                    return extras;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the message to show. When parseExtraData yields three fields, the third is parsed
     * as a long and used as the id. Otherwise, or when it parses to -1, the MESSAGE_ID extra is
     * used, with -1 as its default. A third field that is not a number makes Long.parseLong throw
     * NumberFormatException, and an intent with no extras gives -1.
     */
    private long getMessageId(Intent intent) {
       long msgId = -1L;
       Bundle bundle = intent.getExtras();
       if (bundle != null) {
           long accountId = -1L;
           if (parseExtraData(bundle) != null) {
                accountId = Long.parseLong(parseExtraData(bundle)[2]);
           }
           if (accountId == -1L) {
               msgId = intent.getLongExtra("MESSAGE_ID", -1L);
           } else {
               msgId = accountId;
           }
       }
       return msgId;
    }

    /**
     * Picks the controller from UiUtilities.isTwoPaneEnabled; the choice holds for the life of
     * this activity instance.
     */
    private void createUiController() {
        if (UiUtilities.isTwoPaneEnabled(this)) {
            mUiController = new UIControllerTwoPane(this);
        } else {
            mUiController = new UIControllerOnePane(this);
        }
    }

    protected void selectMailbox(long mailboxId) {
        mUiController.selectMailbox(mailboxId);
    }

    /**
     * Only the change to not loading is passed on; the start of loading is ignored.
     */
    protected void onLoadingChanged(boolean isLoading) {
        if (!isLoading) {
            mUiController.onLoadingFinished();
        }
    }

    @Override
    public void installFragment(Fragment fragment) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, "onInstallFragment fragment=" + fragment);
        }

        mUiController.onInstallFragment(fragment);
    }

    @Override
    public void uninstallFragment(Fragment fragment) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, this + " onUninstallFragment fragment=" + fragment);
        }

        mUiController.onUninstallFragment(fragment);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller sees each key first, and the framework handles only the keys it declines.
        boolean isKeyHandled = mUiController.dispatchKeyEvent(event);
        if (!isKeyHandled) {
            isKeyHandled = super.dispatchKeyEvent(event);
        }
        return isKeyHandled;
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        // Fragments that add or remove menu items ask here, under the same block.
        invalidateOptionsMenu();
    }

    @Override
    public void invalidateOptionsMenu() {
        // While the controller refuses, calls from here and from supportInvalidateOptionsMenu
        // leave the menu as it is.
        if (mUiController.canInvalidateOptionsMenu()) {
            super.invalidateOptionsMenu();
        }
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemedAppCompatActivity.ThemeStyle.TOOLBAR;
    }

    public boolean isUiResumed() {
        return mResumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result with request code 5 and result code 3 is handled; any other result is
        // left to super.
        if (requestCode == 5 && resultCode == 3) {
            SnackBarCallback callback = null;
            if (mUiController.getPrimarySnackBarCallback() != null) {
                callback = mUiController.getPrimarySnackBarCallback();
            } else if (mUiController.getFallbackSnackBarCallback() != null) {
                callback = mUiController.getFallbackSnackBarCallback();
            }
            if (callback != null && data != null) {
                // A draftId of 0, which is also the default when the extra is absent, means no
                // draft and is not reported.
                long draftId = data.getLongExtra("draftId", 0L);
                if (draftId != 0L) {
                    callback.onDraftSaved(draftId);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, "onBackPressed");
        }
        // Pending undo actions are committed first, so they run before the screen may be left.
        UndoController.getInstance().executePending();
        // When the controller does not consume back and no caller waits for a result (no calling
        // package), the task is moved behind others to keep the activity alive, and the activity
        // finishes only if that fails. When a caller is waiting, the activity finishes so the
        // caller gets control back.
        if (!mUiController.onBackPressed(true)) {
            if (getCallingPackage() == null) {
                if (!moveTaskToBack(false)) {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            // mLastConfiguration is first set in onCreate, so this relies on onCreate having run.
            int configDiff = mLastConfiguration.diff(configuration);

            boolean registeredConfigChanged = (configDiff & (ActivityInfo.CONFIG_SCREEN_SIZE
                    | ActivityInfo.CONFIG_KEYBOARD_HIDDEN | ActivityInfo.CONFIG_KEYBOARD)) != 0;
            boolean orientationChanged = (configDiff & ActivityInfo.CONFIG_ORIENTATION) != 0;

            // On multi-window capable platforms, the controller is told only when screen size or
            // keyboard state changed without an orientation change; a rotation sets
            // CONFIG_ORIENTATION and is ignored here even if the size changed too.
            if (ApiHelper.hasMultiWindow()) {
                if (!registeredConfigChanged || orientationChanged) {
                    Elog.info(this.getClass(), "onConfigurationChanged called, registered " +
                            "configs haven't changed or screen size's changed but also orientation;" +
                            " ignoring.");
                    return;
                }
            }

            mUiController.onConfigurationChanged(configuration);
        } finally {
            mLastConfiguration = configuration;
            super.onConfigurationChanged(configuration);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, this + " onCreate");
        }
        // Created before super.onCreate, so mUiController already exists for any callback that
        // reaches this activity during it, such as installFragment.
        createUiController();
        super.onCreate(savedInstanceState);
        mLastConfiguration = new Configuration(getResources().getConfiguration());

        mResumed = true;

        setContentView(mUiController.getLayoutId());

        Toolbar toolbar = (Toolbar) findViewById(R.id.email_activity_toolbar);
        setSupportActionBar(toolbar);
        // The controller hears the view is ready only after the layout and toolbar are in place,
        // and before any state is restored or content opened.
        mUiController.onActivityViewReady();
        // Saved state takes precedence over the intent, so a recreated activity returns to where
        // it was instead of reopening the launch target.
        if (savedInstanceState != null) {
            mUiController.restoreInstanceState(savedInstanceState);
        } else {
            final Intent intent = getIntent();
            final MessageListContext mlcInfo = MessageListContext.forIntent(this, intent);
            // When the intent gives no usable context, the activity shows the welcome flow and
            // finishes without calling onActivityCreated.
            if (mlcInfo == null) {
                Welcome.startWelcome(this);
                finish();
                return;
            }
            // Launches flagged from_link go through openFromLink; both paths take the message id
            // from getMessageId.
            boolean fromEmailLink = intent.getBooleanExtra("from_link", false);
            if (fromEmailLink) {
                mUiController.openFromLink(mlcInfo, getMessageId(intent));
            } else {
                mUiController.open(mlcInfo, getMessageId(intent));
            }
        }
        // Reached on both the restore path and the intent path, after the controller has content
        // to work with.
        mUiController.onActivityCreated();
        MessageListItemCache.configure(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        mUiController.onCreateOptionsMenu(inflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, "onDestroy");
        }
        // Tracked async tasks are cancelled before the controller is torn down.
        mAsyncTracker.cancelAll();
        mUiController.onActivityDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only search intents are handled, and the query is read from the SearchManager.QUERY
        // extra.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mUiController.onSearchQuery(intent.getExtras().getString(SearchManager.QUERY));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = mUiController.onOptionsItemSelected(item);
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    protected void onPause() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, "onPause");
        }
        super.onPause();
        // To clear the cache of SomcDateUtil.
        SomcDateUtil.clearCache();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The framework's result is returned as is; the controller only adjusts items in the menu.
        boolean isPrepared = super.onPrepareOptionsMenu(menu);
        mUiController.onPrepareOptionsMenu(menu);
        return isPrepared;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mUiController.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, "onResume");
        }
        super.onResume();

        mResumed = true;
        mUiController.onActivityResume();

        // Refresh status is updated on every resume, using the application context.
        RefreshStatusMonitor.update(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, "onSaveInstanceState");
        }
        mUiController.onSaveInstanceState(outState);
        // Cleared after saving state, so isUiResumed reports false from here until the next
        // onResume.
        mResumed = false;
    }

    @Override
    protected void onStart() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, "onStart");
        }
        super.onStart();
        mUiController.onActivityStart();
    }

    @Override
    protected void onStop() {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(EmailActivity.class, "onStop");
        }
        super.onStop();
        // The controller is told after super, as in onStart.
        mUiController.onActivityStop();
    }

}
