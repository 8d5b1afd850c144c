package com.velnenor.email.activity.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;

/**
 * Common base of the server settings screens (Exchange, outgoing): holds the form state, tells
 * the host activity whether "next" may be pressed, and starts the settings check.
 */
public abstract class AccountServerBaseFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity. The activities name these methods differently, so each pair is joined
     * and an activity implements one name of each.
     */
    public interface Callback {
        default void onCheckSettingsResult(int result, int setupMode) {
            onSettingsChecked(result, setupMode);
        }
        default void onSettingsChecked(int result, int setupMode) {
            onCheckSettingsResult(result, setupMode);
        }
        default void showCheckSettings(int setupMode, AccountServerBaseFragment fragment) {
            showCheckSettingsFragment(setupMode, fragment);
        }
        default void showCheckSettingsFragment(int setupMode, AccountServerBaseFragment fragment) {
            showCheckSettings(setupMode, fragment);
        }
        default void onNextEnabled(boolean enabled) {
            setNextEnabled(enabled);
        }
        default void setNextEnabled(boolean enabled) {
            onNextEnabled(enabled);
        }
    }

    protected Context mContext;
    protected String mProtocol;
    protected HostAuth mHostAuth;
    protected boolean mCredentialsLocked;
    private Callback mCallback;
    private boolean mFormValid;

    /** "Done" or "next" on the keyboard acts as the next button once the form is valid. */
    protected final TextView.OnEditorActionListener mEditorActionListener =
            new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                    && mFormValid) {
                onNext();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    protected View inflateLayout(int layoutId, LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(layoutId, container, false);
    }

    /** Locks a field that the user may not change; a tap explains why. */
    protected void setUneditable(final EditText field, final String reason) {
        field.setKeyListener(null);
        field.setFocusable(false);
        field.setOnClickListener(v -> Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show());
    }

    protected void setFormValid(boolean valid) {
        mFormValid = valid;
        if (mCallback != null) {
            mCallback.onNextEnabled(valid);
        }
    }

    @Override
    public void onClick(View view) {
    }

    /** Next was pressed: read the form and start the check. */
    public void onNext() {
        saveSettings();
    }

    /** Asks the host activity to run the settings check for this screen. */
    protected void startSettingsCheck(long accountId, String address, String credential,
            int setupMode) {
        if (mCallback != null) {
            mCallback.showCheckSettings(setupMode, this);
        }
    }

    /**
     * Called by AccountCheckSettingsFragment when the check ends. The settings of an account
     * that already exists are written at once; a new account is saved at the end of setup.
     */
    public void onCheckSettingsComplete(int result, int setupMode) {
        Account account = SetupData.getAccount();
        if (result == 0 && account != null && account.isSaved()) {
            saveAccount();
        }
        if (mCallback != null) {
            mCallback.onCheckSettingsResult(result, setupMode);
        }
    }

    /** The settings check failed with the given error; 3: a client certificate is required. */
    public void handleSetupError(int errorCode) {
    }

    /** Server settings found by autodiscover (state 0) or its failure. */
    public void forwardHostAuth(int state, HostAuth hostAuth) {
    }

    protected abstract void updateTitle();

    /** Writes the checked settings of an existing account. */
    public abstract void saveAccount();

    public abstract void onFinishSetup();

    /** Reads the form into the setup account and starts the check. */
    public abstract void saveSettings();
}
