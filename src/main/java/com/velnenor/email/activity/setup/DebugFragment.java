/*
 * Runs a debug settings screen whose checkboxes write developer flags to Preferences and push them
 * into the logger and app-wide settings, and whose buttons run one-off maintenance actions.
 * onCreateView inflates the layout and seeds each checkbox from stored or live state, and only
 * then registers this fragment as the listener. onCheckedChanged keeps the logging options
 * consistent by toggling dependent checkboxes, which re-enters onCheckedChanged for each box it
 * changes. Every one of those calls ends by reapplying preferences through Email.applyPreferences,
 * and onClick dispatches the button actions.
 */
package com.velnenor.email.activity.setup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.email.Email;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.service.MailService;
import com.velnenor.email.service.attachment.AttachmentDownloadService;
import com.velnenor.emailcommon.Logging;
import com.velnenor.mail.log.Elog;

public class DebugFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set in onCreateView before any listener is registered, so the change handler can rely on it
     * being non-null.
     */
    private Preferences mPrefs;
    private CheckBox mPlainDebugLoggingCheckBox;
    private CheckBox mDebugLoggingCheckBox;
    private CheckBox mExchangeProtocolLoggingCheckBox;
    private CheckBox mExchangeFileLoggingCheckBox;

    /**
     * Clears the WebView cache. The WebView is only created for this purpose.
     */
    private void clearWebViewCache() {
        // Always destroy the WebView to release its memory.
        WebView webViewToDestroy = new WebView(getActivity());
        // clearCache(true) acts on the application's WebView cache, disk files included, so one
        // temporary instance is enough; the finally block still destroys it when clearing throws.
        try {
            webViewToDestroy.clearCache(true);
            Elog.info(DebugFragment.class, "Cleared WebView cache.");
        } finally {
            webViewToDestroy.destroy();
        }
    }

    /**
     * Handles every checkbox by view id and keeps the logging options in a chain: file logging
     * needs protocol logging, and protocol logging and debug logging both need plain debug
     * logging. Calling setChecked on a box whose state changes runs this method again for that
     * box. So checking file logging checks protocol logging, which then checks plain debug
     * logging, and the chain stops once each dependent box already matches.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.debug_logging:
                mPrefs.setDebugLogging(isChecked);
                Elog.setLoggingEnabled(isChecked);
                // If debug logging is enable, plain debug logging needs to be enabled.
                if (isChecked && !mPlainDebugLoggingCheckBox.isChecked()) {
                    mPlainDebugLoggingCheckBox.setChecked(true);
                }
                break;

            case R.id.debug_force_one_minute_refresh:
                // MailService.refreshMail is called straight after storing the flag, so the
                // refresh logic runs with the new value.
                mPrefs.setForceOneMinuteRefresh(isChecked);
                MailService.refreshMail(getActivity());
                break;

            case R.id.debug_enable_strict_mode:
                mPrefs.setStrictMode(isChecked);
                Email.setDebugEnabled(isChecked);
                break;

            case R.id.exchange_protocol_logging:
                mPrefs.setExchangeLogging(isChecked);
                // The plain debug box then runs its own case with isChecked true, which changes
                // nothing further.
                if (isChecked && !mPlainDebugLoggingCheckBox.isChecked()) {
                    mPlainDebugLoggingCheckBox.setChecked(true);
                }
                // If protocol debug logging is disabled, file logging needs to be disabled too.
                if (!isChecked && mExchangeFileLoggingCheckBox.isChecked()) {
                    mExchangeFileLoggingCheckBox.setChecked(false);
                }
                break;

            case R.id.exchange_file_logging:
                mPrefs.setExchangeFileLogging(isChecked);
                // If file logging is enabled, protocol logging needs to be enabled too.
                if (isChecked && !mExchangeProtocolLoggingCheckBox.isChecked()) {
                    mExchangeProtocolLoggingCheckBox.setChecked(true);
                }
                break;

            case R.id.plain_debug_logging:
                mPrefs.setPlainDebugLogging(isChecked);
                Elog.setMinLevel(isChecked ? Elog.LogLevel.DEBUG : Elog.LogLevel.PRODUCTION);
                // If plain debug logging is disabled, debug logging and exchange protocol
                // logging need to be disabled too.
                if (!isChecked) {
                    // Unchecking cascades: clearing protocol logging re-enters its case with
                    // isChecked false, which clears file logging in turn, so all four logging
                    // boxes end up off.
                    if (mDebugLoggingCheckBox.isChecked()) {
                        mDebugLoggingCheckBox.setChecked(false);
                    }
                    if (mExchangeProtocolLoggingCheckBox.isChecked()) {
                        mExchangeProtocolLoggingCheckBox.setChecked(false);
                    }
                }
                break;
        }

        // Runs after every case, including each nested call from a cascade, so one click can apply
        // preferences several times; ids without a case still reach it.
        Email.applyPreferences(getActivity());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_webview_cache:
                clearWebViewCache();
                break;
            case R.id.dump_attachment_service:
                AttachmentDownloadService.dumpState();
                break;
            case R.id.clear_shared_preferences:
                // Uses getContext rather than the cached mPrefs, and nothing here resyncs the
                // checkboxes already shown after the preferences are cleared.
                Preferences.getInstance(getContext()).clearAllPreferences();
                break;
            case R.id.dump_shared_preferences:
                Preferences.getInstance(getContext()).dumpPreferences();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Logging.PROTOCOL_LOGGING) {
            Elog.verbose(DebugFragment.class, "AccountSetupBasicsFragment onCreateView");
        }
        View view = inflater.inflate(R.layout.debug, container, false);
        mPrefs = Preferences.getInstance(getActivity());
        // The version lines are fixed literals formatted into the resource strings, not values
        // read at run time.
        TextView shaView = (TextView)UiUtilities.findRequiredChildView(view, R.id.sha_version);
        String shaString = getString(R.string.debug_version_fmt, "bef7536a40");
        shaView.setText(shaString);
        TextView nameView = (TextView)view.findViewById(R.id.version_name);
        String nameString = getString(R.string.debug_version_name_fmt, "15.0.A.1.20");
        nameView.setText(nameString);

        mPlainDebugLoggingCheckBox = (CheckBox)UiUtilities.findRequiredChildView(view,
                R.id.plain_debug_logging);
        mPlainDebugLoggingCheckBox.setChecked(mPrefs.isPlainDebugLogging());
        mDebugLoggingCheckBox =
                (CheckBox)UiUtilities.findRequiredChildView(view, R.id.debug_logging);
        // Seeded from the live Elog state rather than from Preferences, unlike the other boxes.
        mDebugLoggingCheckBox.setChecked(Elog.isLoggingEnabled());

        mExchangeProtocolLoggingCheckBox = (CheckBox)UiUtilities.findRequiredChildView(view,
                R.id.exchange_protocol_logging);
        mExchangeFileLoggingCheckBox = (CheckBox)UiUtilities.findRequiredChildView(view,
                R.id.exchange_file_logging);

        // Listeners are attached only after each box's initial setChecked, so seeding writes no
        // preferences and starts no cascades.
        mPlainDebugLoggingCheckBox.setOnCheckedChangeListener(this);
        mDebugLoggingCheckBox.setOnCheckedChangeListener(this);
        mExchangeProtocolLoggingCheckBox.setChecked(mPrefs.isExchangeLogging());
        mExchangeFileLoggingCheckBox.setChecked(mPrefs.isExchangeFileLogging());
        mExchangeProtocolLoggingCheckBox.setOnCheckedChangeListener(this);
        mExchangeFileLoggingCheckBox.setOnCheckedChangeListener(this);
        UiUtilities.findRequiredChildView(view, R.id.clear_webview_cache).setOnClickListener(this);
        UiUtilities.findRequiredChildView(view, R.id.dump_attachment_service).setOnClickListener(
                this);
        CheckBox checkBox = (CheckBox)UiUtilities.findRequiredChildView(view,
                R.id.debug_force_one_minute_refresh);
        checkBox.setChecked(mPrefs.isForceOneMinuteRefresh());
        checkBox.setOnCheckedChangeListener(this);
        checkBox = (CheckBox)UiUtilities.findRequiredChildView(view,
                R.id.debug_enable_strict_mode);
        checkBox.setChecked(mPrefs.isStrictMode());
        checkBox.setOnCheckedChangeListener(this);
        view.findViewById(R.id.clear_shared_preferences).setOnClickListener(this);
        view.findViewById(R.id.dump_shared_preferences).setOnClickListener(this);
        return view;
    }
}
