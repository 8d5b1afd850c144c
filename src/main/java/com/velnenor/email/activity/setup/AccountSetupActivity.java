/*
 * Base activity for each account setup step: it builds the shared first and second button bar,
 * sends clicks to two abstract handlers, and turns a chosen protocol into an account type that
 * must pass permission checks before the subclass hook onSetupStep runs. Setup progress lives in
 * the static SetupData, which is restored in onCreate and onRestoreInstanceState and saved in
 * onSaveInstanceState, and which is told the current step class on resume. A headless permission
 * handler fragment makes the runtime requests and reports denials to onPermissionsDenied, which
 * either asks again or advances. Each live step finishes when it receives a broadcast with action
 * "AccountSetupActivity.close".
 */
package com.velnenor.email.activity.setup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.helper.ProviderTaskFragment;
import com.velnenor.email.idd.IddReporter;
import com.velnenor.email.idd.events.AccountSelectedEvent;
import com.velnenor.email.runtimepermissions.AccountSetupPermissionHandler;
import com.velnenor.email.runtimepermissions.PermissionsHandler;
import com.velnenor.email.service.MailPushSecurity;
import com.velnenor.emailcommon.utility.PermissionsHelper;

/**
 * Activity that shows an account setup step.
 *
 * Handles the PermissionHandler.
 */
public abstract class AccountSetupActivity extends ThemedAppCompatActivity implements View.OnClickListener,
        ProviderTaskFragment.TaskFragmentCallback, PermissionsHandler.Callback {
    /** Contains current account type (0 unspecified, 1 IMAP, 2 POP3, 3 Exchange). */
    private int accountType;

    /** Permissions handler */
    private AccountSetupPermissionHandler permissionHandler;

    /**
     * Assigned by setupButtons, so subclasses must call it before touching either button.
     */
    protected Button firstButton;
    protected Button secondButton;
    /**
     * True from onCreate, onStart and onResume until onSaveInstanceState; subclasses check it
     * before committing fragment transactions, which are not allowed once state has been saved.
     */
    protected boolean active;

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any subclass calls setContentView, because window features can only be
        // requested before content is set.
        supportRequestWindowFeature(1);
        // In case we are starting the activity for the second time
        // the SetupData object needs to be initialized properly.
        SetupData.restoreState(savedInstanceState);

        // A provider task fragment restored by the fragment manager after recreation is pointed at
        // this new instance, so its callbacks reach a live activity.
        ProviderTaskFragment setupProviderFragment = (ProviderTaskFragment) getSupportFragmentManager()
            .findFragmentByTag("provider_task");
        if (null != setupProviderFragment) {
            // Register as the callback object
            setupProviderFragment.setCallback(this);
        }
        // Reset on every create; onRestoreInstanceState overwrites it afterwards when a saved
        // state exists.
        accountType = 0;

        // Register closeReceiver
        registerReceiver(closeReceiver, new IntentFilter("AccountSetupActivity.close"));

        active = true;
        // Runs last, so the handler fragment exists before any protocol selection can request
        // permissions.
        initPermissionHandler(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Class<? extends Activity> setupActivity = SetupData.getCurrentActivity();
        // Clears the marker only if it still names this class, so a step that has already resumed
        // on top keeps its registration.
        if (setupActivity != null && setupActivity.equals(getClass())) {
            SetupData.setCurrentActivity((Class<? extends Activity>) null);
        }
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(closeReceiver);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        accountType = savedInstanceState.getInt("accountType");
        SetupData.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the visible step in SetupData; most static starters in AccountSetupBasics only
        // reinitialize SetupData while this marker is null.
        SetupData.setCurrentActivity(getClass());
        active = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so the account type survives recreation; onRestoreInstanceState reads it back
        // under the same key.
        outState.putInt("accountType", accountType);
        super.onSaveInstanceState(outState);
        SetupData.saveState(outState);
        // From here until the next start or resume, fragment commits would fail, so active gates
        // them.
        active = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    /**
     * Labels the buttons and applies styles defined for buttons in current theme.
     * Formats primary button (first button) for forward navigation if it is the only button.
     *
     * @param firstButtonTextId id of the resource with string for the first button
     * @param secondButtonTextId id of the resource with string for the second button or, if
     *        unnecessary, -1
     */
    protected void setupButtons(int firstButtonTextId, int secondButtonTextId) {
        firstButton = (Button) UiUtilities.findRequiredActivityView(this, R.id.btn_first);
        firstButton.setText(firstButtonTextId);
        firstButton.setOnClickListener(this);
        secondButton = (Button) UiUtilities.findRequiredActivityView(this, R.id.btn_second);
        // -1 gives a single-button bar: the second button is hidden and the first gets the forward
        // arrow, e.g. setupButtons(R.string.next_action, -1) yields one end-aligned next button.
        if (secondButtonTextId != -1) {
            secondButton.setText(secondButtonTextId);
            secondButton.setOnClickListener(this);
        } else {
            secondButton.setVisibility(View.GONE);
            styleNextButton(firstButton);
        }
        // A previous_action label becomes a left arrow with no text, aligned to the start; setting
        // the compound drawables here replaces any end drawable set above.
        boolean isBackButton = firstButtonTextId == R.string.previous_action;
        if (isBackButton) {
            // back button arrow pointing left
            firstButton.setText(null);
            firstButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_arrow_left, 0, 0, 0);
            firstButton.setGravity(Gravity.START | Gravity.CENTER);
        }

        // Next and finish labels get the forward arrow whichever slot they occupy.
        if (secondButtonTextId == R.string.next_action) {
            styleNextButton(secondButton);
        }
        if (firstButtonTextId == R.string.finish_setup_action) {
            styleNextButton(firstButton);
        }
    }

    /**
     * Styling "next" button to have the same style as the arrow "next" button.
     */
    private void styleNextButton(Button button) {
        // Resolves the theme attribute to a drawable resource; getResourceId falls back to 0,
        // which sets no drawable, and the TypedArray must be recycled after reading.
        TypedArray attr = getTheme().obtainStyledAttributes(
                new int[] { R.attr.accountSetupNextButtonSelector });
        int drawableResId = attr.getResourceId(0, 0);
        attr.recycle();
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableResId, 0);
        button.setGravity(Gravity.END | Gravity.CENTER);
    }

    /**
     * Hook that runs once the chosen account type has cleared its permission checks; the argument
     * is the accountType value, and subclasses override it to advance the flow.
     */
    protected void onSetupStep(int accountFlowType) {
    }

    /** {@inheritDoc} */
    @Override
    public void onProviderFound(AccountSettingsUtils.Provider provider) {
        // This is only implemented by concrete classes
    }

    /**
     * Checks for the EAS protocol first, then IMAP; any other string is treated as POP3. The
     * protocol must not be null, because equals is called on it.
     */
    protected void onProtocolSelected(String protocol) {
        if (protocol.equals(Protocol.getEasProtocol(this))) {
            onExchangeSelected();
        } else if (protocol.equals(Protocol.getImapProtocol(this))) {
            onImapSelected();
        } else { // POP
            onPop3Selected();
        }
    }

    /**
     * IMAP has no permission gate, so it advances at once and reports the selection.
     */
    protected void onImapSelected() {
        accountType = 1;
        onSetupStep(accountType);
        AccountSelectedEvent imapSelectedEvent = new AccountSelectedEvent(Protocol.getImapProtocol(this));
        IddReporter.getInstance().reportAsync(imapSelectedEvent);
    }

    protected void onExchangeSelected() {
        accountType = 3;
        // When push security is on and READ_SMS is missing, the SMS dialog is shown instead of
        // advancing; the selection event is reported either way.
        if (needsSmsPermission()) {
            showSmsPermissionDialog();
        } else {
            onSetupStep(accountType);
        }
        AccountSelectedEvent exchangeSelectedEvent = new AccountSelectedEvent(Protocol.getEasProtocol(this));
        IddReporter.getInstance().reportAsync(exchangeSelectedEvent);
    }

    protected void onPop3Selected() {
        accountType = 2;
        // When no optional permission is missing, the stored phone-permission-requested flag is
        // cleared and only the required set is checked; otherwise the phone permission path in
        // handlePermissions runs.
        if (hasNoOptionalPermissions()) {
            Preferences.getPreferences(this).clearPhonePermissionRequested();
            if (hasNoMissingPermissions()) {
                onSetupStep(accountType);
            } else {
                requestMissingPermissions();
            }
        } else {
            handlePermissions();
        }

        AccountSelectedEvent pop3SelectedEvent = new AccountSelectedEvent(Protocol.getPop3Protocol(this));
        IddReporter.getInstance().reportAsync(pop3SelectedEvent);
    }

    private void requestMissingPermissions() {
        // Returns early when nothing is missing, so the handler is never given an empty list.
        if (hasNoMissingPermissions()) {
            return;
        }
        String[] perms = PermissionsHelper.getMissingPermissions(this);
        requestPermissions2(perms);
    }

    private void requestPhonePermissions() {
        String[] perms = PermissionsHelper.getMissingPhonePermissions(this);
        requestPermissions2(perms);
    }

    /**
     * True once phone permission has been asked for before; handlePermissions then shows an
     * explanatory dialog instead of requesting directly.
     */
    private boolean shouldRequestPhone() {
        Preferences preferences = Preferences.getPreferences(this);
        return preferences.isPhonePermissionRequested();
    }

    private void requestPermissions2(String[] perms) {
        permissionHandler.addPermissionsAndRequest(perms);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener; subclasses decide what each click means.
        switch (view.getId()) {
            case R.id.btn_first :
                onFirstButtonClicked();
                break;
            case R.id.btn_second :
                onSecondButtonClicked();
                break;
            default :
                break;
        }
    }

    public abstract void onFirstButtonClicked();
    public abstract void onSecondButtonClicked();

    /** Close account setup if broadcast receiver receives broadcast with action "AccountSetupActivity.close" **/
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // finishAndRemoveTask closes this step and removes its task from the recent tasks
            // list.
            finishAndRemoveTask();
        }
    };

    @SuppressLint("InlinedApi")
    private void initPermissionHandler(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the handler, so it is looked
        // up by tag instead of being added again.
        if (savedInstanceState != null) {
            permissionHandler = (AccountSetupPermissionHandler)fragmentManager.findFragmentByTag(AccountSetupPermissionHandler.TAG);
        } else {
            permissionHandler = AccountSetupPermissionHandler.newInstance();
            // commitNow attaches the handler synchronously, so it can take requests before
            // onCreate returns.
            fragmentManager.beginTransaction().add(permissionHandler, AccountSetupPermissionHandler.TAG).commitNow();
        }
    }

    private void handlePermissions() {
        if (shouldRequestPhone()) {
            showPhonePermissionDialog();
        } else {
            requestPhonePermissions();
        }
    }

    /**
     * SMS is needed only when push security is enabled; without it, Exchange never waits on the
     * SMS dialog.
     */
    private boolean needsSmsPermission() {
        return MailPushSecurity.isPushSecurityEnabled(this) && !hasSmsPermission();
    }

    private boolean hasSmsPermission() {
        return PermissionsHelper.hasPermission(this, Manifest.permission.READ_SMS);
    }

    private boolean hasPhoneStatePermission() {
        return PermissionsHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
    }

    private boolean hasNoMissingPermissions() {
        return PermissionsHelper.getMissingPermissions(this).length == 0;
    }

    private boolean hasNoOptionalPermissions() {
        return PermissionsHelper.getMissingOptionalPermissions(this).length == 0;
    }

    private void showSmsPermissionDialog() {
        // Request code 5 asks for RECEIVE_WAP_PUSH
        int requestCode = 5;

        // The first time, a continue dialog is shown; once the SMS permission has been requested
        // before, a rationale dialog asks for RECEIVE_WAP_PUSH under request code 5, the code that
        // onPermissionsDenied watches for.
        DialogFragment dialog = Preferences.getPreferences(this).isSmsPermissionRequested()
                ? EmailPermissionsRationaleDialogFragment.newInstance(
                new String[] {Manifest.permission.RECEIVE_WAP_PUSH}, requestCode,
                R.string.email_sms_permission_txt)
                : EmailPermissionsContinueDialogFragment.newInstance(R.string.email_sms_permission_txt);

        dialog.show(getSupportFragmentManager(), null);
    }

    private void showPhonePermissionDialog() {
        DialogFragment dialog = EmailPermissionsContinueDialogWithActivityCallback
                    .newInstance(R.string.email_phone_required_permission_txt);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onPermissionsDenied(Integer[] deniedPermissionsRequestCodes) {
        // The first matching code decides: code 5 shows the SMS dialog again while SMS is still
        // needed, and code 8 goes back to the phone permission path; any other denial falls
        // through to the checks below.
        for (int requestCode : deniedPermissionsRequestCodes) {
            switch (requestCode) {
            case 5:
                if (needsSmsPermission()) {
                    showSmsPermissionDialog();
                    return;
                }
                break;
            case 8:
                handlePermissions();
                return;
            default:
                break;
            }
        }

        // A POP3 account that still lacks READ_PHONE_STATE loops back into the phone permission
        // path; everything else proceeds, e.g. a code 5 denial for Exchange with SMS no longer
        // needed breaks out of the loop and reaches onSetupStep(3).
        if (!hasPhoneStatePermission() && accountType == 2) {
            handlePermissions();
        } else {
            onSetupStep(accountType);
        }
    }
}
