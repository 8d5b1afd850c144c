/*
 * Shows and edits an account's automatic-reply settings: an on/off switch, an optional start and
 * end time, and separate reply messages for inside and outside senders. onCreate builds the views
 * and sets a default range from the current hour to one day later. It then starts a background
 * load through Controller, and applySettings writes the loaded OofSettings into the switch, check
 * boxes, text fields and the mStartTime/mEndTime objects. Enabled state flows from the switch
 * through setControlsEnabled and the update helpers, while the picker callbacks keep the end after
 * the start. Saving validates the form, buildSettings turns the views back into an OofSettings,
 * and a second background task sends it.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.email.utils.DeviceType;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.view.DateOrTimePicker;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.OofSettings;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.settings.widget.SwitchBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class AccountSetupOof extends ThemedAppCompatActivity implements DialogInterface.OnCancelListener,
        View.OnClickListener, DateOrTimePicker.OnDateTimeListener {

    /**
     * Shared by formatDateText and formatTimeText. formatDateRange writes into this builder
     * through the formatter, so each call clears it first or old text would be prefixed.
     */
    private static StringBuilder sDateBuilder = new StringBuilder(50);
    /**
     * Bound to the default locale when the class loads; formatDateText checks this locale to
     * choose its Spanish branch.
     */
    private static Formatter sDateFormater = new Formatter(sDateBuilder, Locale.getDefault());

    private static final String EXTRA_ACCOUNT = "account";
    /**
     * Keys for saved instance state: the start and end instants in millis, and whether a load was
     * still running.
     */
    private static final String SAVES_START = "start_time";
    private static final String SAVES_END = "end_time";
    private static final String SAVES_LOADING = "loading";
    /**
     * Account whose id is passed to each Controller call; read from the intent in onCreate.
     */
    private Account mAccount;
    private SwitchBar mSwitchBar;
    private ScrollView mScrollView;
    private CheckBox mInsideCheckBox;
    private CheckBox mOutsideCheckBox;
    private CheckBox mTimeRangeCheckBox;
    private EditText mInsideMessage;
    private EditText mOutsideMessage;
    private Spinner mOutsideContactsRange;
    private Button mStartDateButton;
    private Button mEndDateButton;
    private Button mStartTimeButton;
    private Button mEndTimeButton;
    private TextView mTimeRangeLabel;
    private TextView mFromLabel;
    private TextView mToLabel;
    private TextView mAutoReplyLabel;
    private TextView mInsideLabel;
    private TextView mOutsideLabel;
    private Button mSaveButton;
    private Button mCancelButton;
    /**
     * Start and end of the reply window. They are created in onCreate and then changed in place by
     * the pickers, applySettings and updateTimeRange.
     */
    private Time mStartTime;
    private Time mEndTime;
    /**
     * True when the last loaded settings had replies on (state 1 or 2); setControlsEnabled falls
     * back to it when disabling.
     */
    private boolean mOofEnabled;
    /**
     * Device zone captured at view setup, used for both Time objects and for all date and time
     * formatting.
     */
    private String mTimezone;
    private ProgressDialog mProgressDialog;
    /**
     * Running load task, or null after cancel or destroy; onSaveInstanceState reads its status.
     */
    private AsyncTask<Void, Void, Bundle> mLoadTask;
    /**
     * Last validation toast, kept so the next one can cancel it first.
     */
    private Toast mToast;
    /**
     * Set once the progress dialog is cancelled, so a late load result is ignored.
     */
    private boolean mCancelled = false;
    /**
     * Whether the context-item path may save. It is true after a good load or while controls are
     * enabled, and false after a failed load.
     */
    private boolean isCanSave;

    public static void start(Activity activity, Account account) {
        // Opens this screen in edit mode with the account parcelled into the extra that onCreate
        // reads back.
        Intent i = new Intent(activity, AccountSetupOof.class);
        i.setAction(Intent.ACTION_EDIT);
        i.putExtra(EXTRA_ACCOUNT, account);
        activity.startActivity(i);
    }

    private void onTimeRangeToggled(CompoundButton compoundButton, boolean isCheck) {
        // Re-runs end clamping and recomputes whether the date and time buttons are usable.
        updateTimeRange();
    }

    private void onInsideToggled(CompoundButton compoundButton, boolean isCheck) {
        // The field's enabled state follows the box. Focus moves only when the whole form is on
        // and the box was just checked, so unchecking the box or a disabled form leaves focus
        // alone.
        updateInsideMessage();
        // Focus the message field
        if (mSwitchBar.isChecked() && isCheck) {
            mInsideMessage.requestFocus();
        }
    }

    /**
     * initialize related view
     */
    private void initViews() {
        // The layout must be inflated before any findViewById below; requireNonNull fails fast if
        // the theme provides no action bar.
        setContentView(R.layout.account_setup_oof);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM);

        // Starts off; only applySettings sets it to true.
        mOofEnabled = false;
        mStartDateButton = (Button) findViewById(R.id.start_date);
        mEndDateButton = (Button) findViewById(R.id.end_date);
        mStartTimeButton = (Button) findViewById(R.id.start_time);
        mEndTimeButton = (Button) findViewById(R.id.end_time);
        mTimeRangeLabel = (TextView) findViewById(R.id.time_range_lable);
        mFromLabel = (TextView) findViewById(R.id.from_label);
        mToLabel = (TextView) findViewById(R.id.to_label);
        mAutoReplyLabel = (TextView) findViewById(R.id.auto_reply_lable);
        mInsideLabel = (TextView) findViewById(R.id.inside_lable);
        mOutsideLabel = (TextView) findViewById(R.id.outside_lable);

        mTimeRangeCheckBox = (CheckBox) findViewById(R.id.is_time_range);
        mInsideCheckBox = (CheckBox) findViewById(R.id.is_inside);
        mOutsideCheckBox = (CheckBox) findViewById(R.id.is_outside);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Get the parent container in order to update the padding
        ViewGroup container = (ViewGroup) findViewById(R.id.oof);
        // Only tablets in landscape get the wider start and end padding; top and bottom padding
        // are kept.
        if (UiUtilities.isLandscapeOnDevice(this, DeviceType.TABLET)) {
            // Horizontal padding is adapted on tablets
            int padding = getResources()
            .getDimensionPixelSize(R.dimen.settings_start_end_padding);
            container.setPaddingRelative(padding, container.getPaddingTop(),
                    padding, container.getPaddingBottom());
        }
        mSwitchBar = (SwitchBar) findViewById(R.id.switch_bar);
        mSwitchBar.show();
        // Listeners are attached before any load finishes, so later setChecked calls from
        // applySettings run the same handlers as user taps.
        mSwitchBar.addOnSwitchChangeListener(this::onSwitchChanged);
        mTimeRangeCheckBox.setOnCheckedChangeListener(this::onTimeRangeToggled);
        mInsideCheckBox.setOnCheckedChangeListener(this::onInsideToggled);
        mOutsideCheckBox.setOnCheckedChangeListener(this::onOutsideToggled);
        mInsideMessage = (EditText) findViewById(R.id.inside_message);
        mOutsideMessage = (EditText) findViewById(R.id.outside_message);

        mOutsideContactsRange = (Spinner) findViewById(R.id.outside_contacts_range);
        mOutsideContactsRange.setEnabled(false);
        // The sender-range spinner stays disabled until updateOutsideMessage enables it. Position
        // 1 is the default, which buildSettings maps to also replying to unknown senders.
        mOutsideContactsRange.setSelection(1);

        mSaveButton = (Button) findViewById(R.id.save);
        mSaveButton.setOnClickListener(this);
        mCancelButton = (Button) findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(this);

        // Captured once; dates keep showing in this zone for the life of the activity.
        mTimezone = Time.getCurrentTimezone();
    }

    private void onOutsideToggled(CompoundButton compoundButton, boolean isCheck) {
        // Same pattern as the inside box: the field follows the box, and focus moves only when the
        // switch is on and the box was just checked.
        updateOutsideMessage();
        // Focus the message field
        if (mSwitchBar.isChecked() && isCheck) {
            mOutsideMessage.requestFocus();
        }
    }

    /**
     * when switch status is changed, related controller should be changed.
     * @param view switch
     * @param isChecked new selector.
     */
    private void onSwitchChanged(SwitchCompat view, boolean isChecked) {
        // Each control's enabled state is recomputed from the new switch value; turning the switch
        // on also scrolls back to the top.
        setControlsEnabled(isChecked);
        if (isChecked) {
            mScrollView.scrollTo(0, 0);
        }
    }

    private void loadOofSettings() {
        // The dialog is created only once. It is indeterminate and cancelable, and it reports a
        // cancel to onCancel, which stops the task.
        if (mProgressDialog == null) { // create dialog
            mProgressDialog = ProgressDialog.show(AccountSetupOof.this, "",
                    UiUtilities.createSizedString(this
                            .getString(R.string.eas_email_strings_oof_retrieving_dialog),
                            R.dimen.progress_dialog_font_size, this), true, true, this);
        }
        // Fetches the settings off the UI thread; the Bundle returned by Controller is handled in
        // onPostExecute, back on the UI thread.
        mLoadTask = new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                Controller controller = Controller.getInstance(getApplication());
                Bundle cb = controller.getOofSettings(getBaseContext(), mAccount.id, null);
                return cb;
            }

            /**
             * handle {@link Bundle} data
             * @param cb
             */
            void handleLoadResult(Bundle cb) {
                // When the user cancels the load, we should give up.
                if (mProgressDialog == null || mCancelled) {
                    return;
                }
                // An error code of -1 is the only success case. A null Bundle or any other code
                // shows a toast and blocks the context-item save.
                if (cb != null
                        && cb.getInt("oof_error_code") == -1) {
                    OofSettings settings = (OofSettings) cb
                            .getParcelable("oof_settings");
                    // Set before applySettings, which may overwrite it through setControlsEnabled.
                    isCanSave = true;
                    applySettings(settings);
                } else {
                    showLoadError();
                    isCanSave = false;
                }
            }

            @Override
            protected void onPostExecute(Bundle result) {
                // Dismisses the dialog before handling the result. The field stays non-null here;
                // only onDestroy clears it.
                finishLoad(result);
            }

            /**
             * when asyncTask finished
             * @param cb
             */
            protected void finishLoad(Bundle cb) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                handleLoadResult(cb);
            }

            private void showLoadError() {
                Toast.makeText(AccountSetupOof.this, R.string.eas_email_strings_oof_retrieving_error_toast,
                        Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * when OOF settings is loaded, we need show it on UI.
     * @param settings oof settings
     */
    private void applySettings(OofSettings settings) {
        // A null settings object leaves the form unchanged.
        if (null == settings) {
            return;
        }
        // State 0 turns the switch off, 1 turns it on, and 2 turns it on with the time range
        // checked. When the switch already shows the wanted state, setControlsEnabled is called
        // directly; otherwise setChecked runs it through onSwitchChanged.
        if (settings.oofState == 0) {
            if (mSwitchBar.isChecked()) {
                mSwitchBar.setChecked(false);
            } else {
                setControlsEnabled(false);
            }
            mOofEnabled = false;
        } else if (settings.oofState == 1) {
            if (mSwitchBar.isChecked()) {
                setControlsEnabled(true);
            } else {
                mSwitchBar.setChecked(true);
            }
            mOofEnabled = true;
        } else if (settings.oofState == 2) {
            if (mSwitchBar.isChecked()) {
                setControlsEnabled(true);
            } else {
                mSwitchBar.setChecked(true);
            }
            // CompoundButton.setChecked calls its listener only when the state actually changes,
            // so the already-checked case calls updateTimeRange itself.
            if (mTimeRangeCheckBox.isChecked()) {
                updateTimeRange();
            } else {
                mTimeRangeCheckBox.setChecked(true);
            }
            mOofEnabled = true;
        }
        // Timestamps are parsed to millis, and a result of 0 is treated as unusable, so the
        // current value is kept. The zone is set before set() so the stored fields match the zone
        // used for formatting.
        if (settings.startTime != null) {
            long tempStartMillis = Utilities.parseTimestamp(settings.startTime);
            if (tempStartMillis != 0) {
                mStartTime.timezone = mTimezone;
                mStartTime.set(tempStartMillis);
            }
        }
        if (settings.endTime != null) {
            long tempEndMillis = Utilities.parseTimestamp(settings.endTime);
            if (tempEndMillis != 0) {
                mEndTime.timezone = mTimezone;
                mEndTime.set(tempEndMillis);
            }
        }
        // Buttons are redrawn once both times are in place; this also re-registers the picker
        // listeners.
        refreshTimeViews();
        if (!TextUtils.isEmpty(settings.internalMessage)) {
            mInsideMessage.setText(settings.internalMessage.trim());
        }
        if (!TextUtils.isEmpty(settings.externalKnownMessage)) {
            mOutsideMessage.setText(settings.externalKnownMessage.trim());
        }
        // Both outside messages share one field; when both are present, the unknown-sender message
        // is the one left showing.
        if (!TextUtils.isEmpty(settings.externalUnknownMessage)) {
            mOutsideMessage.setText(settings.externalUnknownMessage.trim());
        }
        // Outside replies count as on if either external flag is set. The spinner shows 1 when
        // unknown senders are included and 0 otherwise, the reverse of buildSettings.
        if (settings.externalKnownReplyEnabled || settings.externalUnknownReplyEnabled) {
            if (mOutsideCheckBox.isChecked()) {
                updateOutsideMessage();
            } else {
                mOutsideCheckBox.setChecked(true);
            }
            if (settings.externalUnknownReplyEnabled) {
                mOutsideContactsRange.setSelection(1);
            } else if (settings.externalKnownReplyEnabled) {
                mOutsideContactsRange.setSelection(0);
            }
        } else if (!mOutsideCheckBox.isChecked()) {
            // Either branch ends with the outside box off and the field state refreshed, either
            // directly or through the toggle listener.
            updateOutsideMessage();
        } else {
            mOutsideCheckBox.setChecked(false);
        }

        // Same direct-or-listener pattern for the inside box, so updateInsideMessage runs once in
        // every branch.
        if (settings.internalReplyEnabled) {
            if (!mInsideCheckBox.isChecked()) {
                mInsideCheckBox.setChecked(true);
            } else {
                updateInsideMessage();
            }
        } else {
            if (mInsideCheckBox.isChecked()) {
                mInsideCheckBox.setChecked(false);
            } else {
                updateInsideMessage();
            }
        }
        // Scrolls back to the top after the fields are filled.
        mScrollView.scrollTo(0, 0);
    }

    private void setControlsEnabled(boolean enabled) {
        // Enabling always allows saving; disabling keeps the loaded value. For example, if state 1
        // was loaded and the switch is then turned off, isCanSave stays true.
        isCanSave = enabled ? true : mOofEnabled;
        mTimeRangeCheckBox.setEnabled(enabled);
        updateTimeRange();
        mInsideCheckBox.setEnabled(enabled);
        if (enabled) {
            // Enabling forces the inside reply on, which fires onInsideToggled if the box was off;
            // the call below covers the case where it was already checked.
            mInsideCheckBox.setChecked(true);
        }
        updateInsideMessage();
        mOutsideCheckBox.setEnabled(enabled);
        updateOutsideMessage();

        boolean isSwitchOn = mSwitchBar.isChecked();
        // Labels read the switch directly rather than the enabled argument.
        mTimeRangeLabel.setEnabled(isSwitchOn);
        mAutoReplyLabel.setEnabled(isSwitchOn);
        mInsideLabel.setEnabled(isSwitchOn);
        mOutsideLabel.setEnabled(isSwitchOn);

        int stringId;
        // The description names the action a tap would take: off when controls are enabled, on
        // when they are not.
        if (enabled) {
            stringId = R.string.accessibility_oof_swich_off;
        } else {
            stringId = R.string.accessibility_oof_swich_on;
        }
        String contentDescription = getString(stringId);
        mSwitchBar.setContentDescription(contentDescription);
    }

    /**
     * update time range related time fields. if end time is before start
     * time, end time will be set to the start time.
     */
    private void updateTimeRange() {
        // Clamps the end to the start: for example, start 14:00 and end 13:00 gives end 14:00.
        // normalize(true) returns the millis used to redraw only the end buttons.
        if (mEndTime.before(mStartTime)) {
            mEndTime.set(mStartTime);
            final long normalizedStartMillis = mEndTime.normalize(true);
            formatDateText(mEndDateButton, normalizedStartMillis);
            formatTimeText(mEndTimeButton, normalizedStartMillis);
        }
        boolean isOn = mSwitchBar.isChecked() && mTimeRangeCheckBox.isChecked();
        // The start-time button stands in for the whole group, so the six views are toggled only
        // when the wanted state differs from it.
        if (mStartTimeButton.isEnabled() != isOn) {
            mStartTimeButton.setEnabled(isOn);
            mEndTimeButton.setEnabled(isOn);
            mStartDateButton.setEnabled(isOn);
            mEndDateButton.setEnabled(isOn);
            mFromLabel.setEnabled(isOn);
            mToLabel.setEnabled(isOn);
        }
    }

    private void updateOutsideMessage() {
        // The field and the sender-range spinner are usable only when both the switch and the
        // outside box are on; comparing with the current state avoids repeating the view calls.
        boolean isEnable = mSwitchBar.isChecked() && mOutsideCheckBox.isChecked();
        if (mOutsideMessage.isEnabled() != isEnable) {
            mOutsideMessage.setEnabled(isEnable);
            mOutsideMessage.setClickable(isEnable);
            mOutsideMessage.setFocusableInTouchMode(isEnable);
            mOutsideMessage.setFocusable(isEnable);
            mOutsideContactsRange.setEnabled(isEnable);
        }
    }

    private void updateInsideMessage() {
        // The inside field is usable only when both the switch and the inside box are on.
        boolean isEnable = mSwitchBar.isChecked() && mInsideCheckBox.isChecked();
        if (mInsideMessage.isEnabled() != isEnable) {
            mInsideMessage.setEnabled(isEnable);
            mInsideMessage.setClickable(isEnable);
            mInsideMessage.setFocusableInTouchMode(isEnable);
            mInsideMessage.setFocusable(isEnable);
        }
    }

    private OofSettings buildSettings() {
        OofSettings settings = new OofSettings();
        // Mirrors applySettings: 2 for switch plus range, 1 for the switch alone, and 0 for off.
        if (mSwitchBar.isChecked() && mTimeRangeCheckBox.isChecked()) {
            settings.oofState = 2;
        } else if (mSwitchBar.isChecked()) {
            settings.oofState = 1;
        } else {
            settings.oofState = 0;
        }
        // Times are sent as UTC with a literal Z suffix; for example, instant 0 becomes
        // 1970-01-01T00:00:00.000Z. toMillis(true) lets Time work out daylight time itself.
        SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formate.setTimeZone(TimeZone.getTimeZone("GMT"));
        settings.startTime = formate.format(new Date(mStartTime.toMillis(true)));
        settings.endTime = formate.format(new Date(mEndTime.toMillis(true)));

        settings.internalMessage = mInsideMessage.getText().toString();
        settings.externalKnownMessage = mOutsideMessage.getText().toString();
        // Both external messages are read from the single outside field.
        settings.externalUnknownMessage = mOutsideMessage.getText().toString();
        settings.internalReplyEnabled = mInsideCheckBox.isChecked();

        // With outside replies on, known senders are always included. Spinner position 0 leaves
        // unknown senders off, and position 1 turns them on.
        if (mOutsideCheckBox.isChecked()) {
            settings.externalKnownReplyEnabled = true;
            if (mOutsideContactsRange.getSelectedItemPosition() == 0) {
                settings.externalUnknownReplyEnabled = false;
            } else if (mOutsideContactsRange.getSelectedItemPosition() == 1) {
                settings.externalUnknownReplyEnabled = true;
            }
        } else {
            settings.externalKnownReplyEnabled = false;
            settings.externalUnknownReplyEnabled = false;
        }
        return settings;
    }

    /**
     * refresh related {@link View}.
     */
    private void refreshTimeViews() {
        // set the date
        long startMillis = mStartTime.toMillis(false);
        // toMillis(false) uses each Time's own DST flag; the two values feed both date and time
        // labels.
        long endMillis = mEndTime.toMillis(false);
        formatDateText(mStartDateButton, startMillis);
        formatDateText(mEndDateButton, endMillis);
        // set the time
        formatTimeText(mStartTimeButton, startMillis);
        formatTimeText(mEndTimeButton, endMillis);
        // register listener on date fields
        mStartDateButton.setOnClickListener(this::showStartDatePicker);
        // Listeners are set on every refresh; repeated calls just replace them.
        mEndDateButton.setOnClickListener(this::showEndDatePicker);
        mStartTimeButton.setOnClickListener(this::showStartTimePicker);
        mEndTimeButton.setOnClickListener(this::showEndTimePicker);
    }

    /**
     * show start time picker dialog
     * @param v
     */
    private void showStartTimePicker(View v) {
        // The picker opens at the current start hour and minute; the button type tells the
        // callback which field to change.
        DateOrTimePicker fragment = DateOrTimePicker.newInstance(
                DateOrTimePicker.ButtonType.START_TIME, mStartTime.hour, mStartTime.minute);
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * show end time picker dialog
     * @param v
     */
    private void showEndTimePicker(View v) {
        DateOrTimePicker fragment = DateOrTimePicker.newInstance(
                DateOrTimePicker.ButtonType.END_TIME, mEndTime.hour, mEndTime.minute);
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Show date picker from start
     * @param v
     */
    private void showStartDatePicker(View v) {
        // Time.month is zero-based and is passed unchanged, matching how onDateSet writes
        // monthOfYear back.
        DateOrTimePicker fragment = DateOrTimePicker.newInstance(
                DateOrTimePicker.ButtonType.START_DATE, mStartTime.year,
                mStartTime.month, mStartTime.monthDay);
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Show end date picker
     * @param v
     */
    private void showEndDatePicker(View v) {
        DateOrTimePicker fragment = DateOrTimePicker.newInstance(
                DateOrTimePicker.ButtonType.END_DATE, mEndTime.year, mEndTime.month,
                mEndTime.monthDay);
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Validate all required fields before save oof settings
     * @return if validate all fields passed, return true, else return false.
     */
    private boolean validateAndSave() {
        // Checks run in order, and the first failure picks the toast: an end time not in the
        // future, then an empty outside message, then an empty inside message. Each check applies
        // only while the switch and its own box are on. For example, with the range on and an end
        // of 09:00 at 10:00 today, the wrong-time toast is shown.
        int toastStringId;
        // end time should be later than current time when time range is enabled
        if (mSwitchBar.isChecked() && mTimeRangeCheckBox.isChecked()
                && mEndTime.toMillis(false) <= System.currentTimeMillis()) {
            if (mToast != null) {
                mToast.cancel();
            }
            toastStringId = R.string.eas_email_strings_oof_wrong_time_toast_txt;
        // require edit outside message if outside auto reply enabled.
        } else if (mSwitchBar.isChecked() && mOutsideCheckBox.isChecked()
                && TextUtils.isEmpty(mOutsideMessage.getText().toString())) {
            if (mToast != null) {
                mToast.cancel();
            }
            toastStringId = R.string.eas_email_strings_oof_outside_message_empty_toast_txt;
        } else {
            // require edit inside message if inside auto reply enabled.
            if (!mSwitchBar.isChecked() || !mInsideCheckBox.isChecked()
                    || !TextUtils.isEmpty(mInsideMessage.getText().toString())) {
                // all input passed, update oof settings to server.
                final OofSettings setting = buildSettings();
                // Reaching here means the switch is off, inside replies are off, or the inside
                // text is non-empty. Settings are built on the UI thread before the task starts,
                // so the background call never reads views.
                new AsyncTask<Void, Void, Bundle>() {

                    @Override
                    protected Bundle doInBackground(Void... params) {
                        Controller controller = Controller.getInstance(getApplication());
                        Bundle bundle = controller.setOofSettings(getBaseContext(),
                                mAccount.id, setting, null);
                        return bundle;
                    }

                    @Override
                    protected void onPostExecute(Bundle result) {
                        handleSaveResult(result);
                    }

                    /**
                     * handle update oof settings result
                     * @param result the {@link Bundle}
                     */
                    private void handleSaveResult(Bundle result) {
                        // Same success rule as loading: only error code -1 counts as success.
                        if (result != null && result.getInt("oof_error_code") == -1) {
                            Toast.makeText(AccountSetupOof.this,
                                    R.string.eas_email_strings_oof_saving_success_toast,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            showSaveError();
                        }
                    }

                    private void showSaveError() {
                        Toast.makeText(AccountSetupOof.this, R.string.eas_email_strings_oof_saving_error_toast,
                                Toast.LENGTH_SHORT).show();
                    }
                }.execute();
                // True means the save was started, not that it succeeded; the result toast comes
                // later.
                return true;
            }
            if (mToast != null) {
                mToast.cancel();
            }
            toastStringId = R.string.eas_email_strings_oof_inside_message_empty_toast_txt;
        }
        // Validation errors use a long toast, stored so the next failure can cancel it.
        mToast = Toast.makeText(this, toastStringId, Toast.LENGTH_LONG);
        mToast.show();
        return false;
    }

    /**
     * format date field
     */
    private void formatDateText(TextView button, long date) {
        // Formats a single instant in mTimezone with abbreviated weekday and month, plus day and
        // year.
        int formatFlags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                | DateUtils.FORMAT_ABBREV_MONTH;
        sDateBuilder.setLength(0);

        String dateRang = DateUtils.formatDateRange(this, sDateFormater, date, date,
                formatFlags, mTimezone).toString();
        // For Spanish, the text before the first comma comes from the abbreviated-weekday form,
        // and the rest comes from a second form built with the full weekday.
        if (sDateFormater.locale().getLanguage().equals(new Locale("es").getLanguage())) {
            sDateBuilder.setLength(0);
            formatFlags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
            String weekDayAndMonth = DateUtils.formatDateRange(this, sDateFormater, date, date,
                    formatFlags, mTimezone).toString();
            dateRang = dateRang.substring(0, dateRang.indexOf(",")) + weekDayAndMonth.substring(weekDayAndMonth.indexOf(","));
            button.setText(dateRang);
        } else {
            button.setText(dateRang);
        }
    }

    /**
     * format time field
     */
    private void formatTimeText(TextView button, long date) {
        // Follows the device 12/24-hour setting; the shared builder is cleared because the
        // formatter appends to it.
        int formatFlags = DateUtils.FORMAT_SHOW_TIME;
        if (DateFormat.is24HourFormat(this)) {
            formatFlags |= DateUtils.FORMAT_24HOUR;
        }

        sDateBuilder.setLength(0);
        button.setText(DateUtils.formatDateRange(this, sDateFormater, date, date,
                formatFlags, mTimezone).toString());
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Marks the load as abandoned before cancelling, so handleLoadResult ignores any result
        // that still arrives.
        mCancelled = true;
        if (mLoadTask != null) {
            Utility.cancelTask(mLoadTask);
            mLoadTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSaveButton) {
            boolean isSaveSuccessfull = validateAndSave();
            if (isSaveSuccessfull) {
                // Clickable is cleared so a second tap cannot start another save; finish runs 200
                // ms later on the button's handler.
                mSaveButton.setClickable(false);
                mSaveButton.postDelayed(this::finish, 200);
            }
        } else if (v == mCancelButton) {
            mCancelButton.setClickable(false);
            // Same delayed finish, with no save.
            mCancelButton.postDelayed(this::finish, 200);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts as true, so items other than home, or a state where saving is not allowed, fall
        // through to the superclass; only a failed validation blocks it.
        boolean isSaveSuccessfull = true;
        if (isCanSave) {
            final int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                isSaveSuccessfull = validateAndSave();
            }
        }

        return isSaveSuccessfull && super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle ssis) {
        super.onCreate(ssis);

        initViews();
        // Read account data from intent.
        Intent i = getIntent();
        mAccount = i.getParcelableExtra(EXTRA_ACCOUNT);

        // On a fresh start, the start time is the current time cut to a whole hour since the
        // epoch, and the end is one day later. For example, 7,500,000 ms becomes 7,200,000, and
        // the end is 7,200,000 + 86,400,000.
        if (null == ssis) {
            mStartTime = new Time();
            mEndTime = new Time();
            long mStartMillis = System.currentTimeMillis();
            mStartMillis = (mStartMillis / DateUtils.HOUR_IN_MILLIS) * DateUtils.HOUR_IN_MILLIS;
            long mEndMillis = mStartMillis + DateUtils.DAY_IN_MILLIS;

            if (mStartMillis != 0) {
                mStartTime.timezone = mTimezone;
                mStartTime.set(mStartMillis);
            }
            if (mEndMillis != 0) {
                mEndTime.timezone = mTimezone;
                mEndTime.set(mEndMillis);
            }
            // Both times must exist before loading, since applySettings and the toggle handlers
            // read them.
            loadOofSettings();
        } else {
            // Read back saved state
            mStartTime = new Time();
            mEndTime = new Time();
            mStartTime.set(ssis.getLong(SAVES_START));
            mEndTime.set(ssis.getLong(SAVES_END));
            // A load that had not finished before the activity was recreated is started again.
            if (ssis.getBoolean(SAVES_LOADING)) {
                loadOofSettings();
            }
        }
        // Runs in both paths so the buttons show the default or restored range straight away.
        refreshTimeViews();
    }

    @Override
    public void onDateSet(DateOrTimePicker.ButtonType buttonType, int year, int monthOfYear, int dayOfMonth) {
        // Both times are normalized first, so the millis are valid even when only one side
        // changes. For example, with start Mon 10:00 and end Mon 12:00, picking Tue for the start
        // moves the end to Tue 12:00. If the end is then still not after the start, its hour
        // becomes the start hour plus 1, and normalize rolls hour 24 into 00 of the next day.
        Time sTime = mStartTime;
        Time eTime = mEndTime;
        long sTimeInMillis = sTime.normalize(true);
        long eTimeInMillis = eTime.normalize(true);
        if (buttonType == DateOrTimePicker.ButtonType.START_DATE) {
            sTime.year = year;
            sTime.month = monthOfYear;
            sTime.monthDay = dayOfMonth;
            sTimeInMillis = sTime.normalize(true);
            if (!eTime.after(sTime)) {
                eTime.year = year;
                eTime.month = monthOfYear;
                eTime.monthDay = dayOfMonth;
                if (!eTime.after(sTime)) {
                    eTime.hour = sTime.hour + 1;
                }
                eTimeInMillis = eTime.normalize(true);
            }
        } else if (buttonType == DateOrTimePicker.ButtonType.END_DATE) {
            // The end date mirrors this: if the end is no longer after the start, the start takes
            // the end's date, and if it is still not after, the start hour becomes the end hour
            // minus 1.
            eTime.year = year;
            eTime.month = monthOfYear;
            eTime.monthDay = dayOfMonth;
            eTimeInMillis = eTime.normalize(true);
            if (!eTime.after(sTime)) {
                sTime.year = year;
                sTime.month = monthOfYear;
                sTime.monthDay = dayOfMonth;
                sTimeInMillis = sTime.normalize(true);
                if (!eTime.after(sTime)) {
                    sTime.hour = eTime.hour - 1;
                    sTimeInMillis = sTime.normalize(true);
                }
            }
        }
        // All four buttons are redrawn from the millis computed above, which are normalized values
        // even on the side that did not change.
        formatDateText(mStartDateButton, sTimeInMillis);
        formatDateText(mEndDateButton, eTimeInMillis);
        formatTimeText(mStartTimeButton, sTimeInMillis);
        formatTimeText(mEndTimeButton, eTimeInMillis);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any running load and clears the dialog field, which makes a late
        // handleLoadResult return early.
        if (mLoadTask != null) {
            Utility.cancelTask(mLoadTask);
            mLoadTask = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home from the options menu closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current start and end time
        outState.putLong(SAVES_START, mStartTime.normalize(true));
        outState.putLong(SAVES_END, mEndTime.normalize(true));
        // Records whether a load was still running, so onCreate can start it again.
        outState.putBoolean(SAVES_LOADING, mLoadTask != null
                && mLoadTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    @Override
    public void onTimeSet(DateOrTimePicker.ButtonType buttonType, int hourOfDay, int minute) {
        Time sTime = mStartTime;
        Time eTime = mEndTime;

        // For example, with start 10:00 and end 11:00, a new start of 11:30 leaves the end not
        // after the start, so the end hour becomes 12, giving 12:00 with its minutes kept. A start
        // at 23:xx pushes the end hour to 24, which normalize moves to 00 of the next day.
        long sTimeInMillis = sTime.normalize(true);
        long eTimeInMillis = eTime.normalize(true);
        if (buttonType == DateOrTimePicker.ButtonType.START_TIME) {
            sTime.hour = hourOfDay;
            sTime.minute = minute;
            sTimeInMillis = sTime.normalize(true);
            if (!eTime.after(sTime)) {
                eTime.hour = sTime.hour + 1;
                eTimeInMillis = eTime.normalize(true);
            }
        } else if (buttonType == DateOrTimePicker.ButtonType.END_TIME) {
            // The end side mirrors this: an end not after the start moves the start hour to one
            // below the end hour, and hour -1 is normalized into the previous day.
            eTime.hour = hourOfDay;
            eTime.minute = minute;
            eTimeInMillis = eTime.normalize(true);
            if (!eTime.after(sTime)) {
                sTime.hour = eTime.hour - 1;
                sTimeInMillis = sTime.normalize(true);
            }
        }
        formatDateText(mStartDateButton, sTimeInMillis);
        formatDateText(mEndDateButton, eTimeInMillis);
        formatTimeText(mStartTimeButton, sTimeInMillis);
        formatTimeText(mEndTimeButton, eTimeInMillis);
    }
}
