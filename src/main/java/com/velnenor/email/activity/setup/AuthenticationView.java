/*
 * Compound view for entering server credentials, showing either a password field or the label of
 * an OAuth sign-in. setAuthenticationInfo picks the mode from a HostAuth, updateViews switches
 * which children are visible, and hasCredentials and getPassword let the host screen read the
 * result. The child views are bound in onFinishInflate, and the other methods use those fields.
 * The mode, label and password are kept across recreation in a Bundle.
 */
package com.velnenor.email.activity.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.emailcommon.provider.Credential;
import com.velnenor.emailcommon.provider.HostAuth;

public class AuthenticationView extends LinearLayout {

	private boolean useOAuth;
	private View oauthWrapper;
	private TextView oauthLabel;
	private EditText passwordEdit;
	private CheckBox showPasswordCheckBox;
	private TextView headerView;

	/**
	 * Reveals or masks the password; it is attached only by enableShowPasswordToggle.
	 */
	private CompoundButton.OnCheckedChangeListener showPasswordListener =
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					passwordEdit.setInputType(isChecked
							? InputType.TYPE_CLASS_TEXT |
									InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			};

	public AuthenticationView(Context context) {
		this(context, null);
	}

	public AuthenticationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates the children into this layout; the child fields are bound later, in
	 * onFinishInflate.
	 */
	public AuthenticationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.authentication_view, this, true);
	}

	/**
	 * Update the layout's visibility
	 */
	private void updateViews() {
		// The header text follows the mode, and focus moves to whichever of the OAuth wrapper and
		// the password field is visible.
		headerView.setVisibility(VISIBLE);
		headerView.setText(useOAuth
				? R.string.authentication_label
				: R.string.account_setup_incoming_password_label);
		if (useOAuth) {
			// show the OAuth views, hide the password field
			oauthWrapper.setVisibility(VISIBLE);
			oauthLabel.setVisibility(VISIBLE);
			passwordEdit.setVisibility(GONE);
			oauthWrapper.requestFocusFromTouch();
		} else {
			oauthWrapper.setVisibility(GONE);
			oauthLabel.setVisibility(GONE);
			passwordEdit.setVisibility(VISIBLE);
			passwordEdit.requestFocus();
		}
	}

	/**
	 * Checks the password for spaces again after every edit and before the credentials are
	 * checked.
	 */
	private void refreshPasswordState() {
		AccountSettingsUtils.validatePasswordSpaces(getContext(), passwordEdit);
	}

	private String getLabel() {
		return oauthLabel.getText().toString();
	}

	public void addPasswordWatcher(TextWatcher textWatcher) {
		passwordEdit.addTextChangedListener(textWatcher);
	}

	public void enableShowPasswordToggle(boolean hasOAuth) {
		// Not shown when OAuth is used, because the password field is hidden in that mode.
		if (getResources().getBoolean(R.bool.show_password_visible_checkbox) && !hasOAuth) {
			showPasswordCheckBox.setOnCheckedChangeListener(showPasswordListener);
			showPasswordCheckBox.setVisibility(VISIBLE);
		}
	}

	public boolean hasCredentials() {
		refreshPasswordState();
		// OAuth counts as credentials even when the password field is empty.
		return useOAuth || !TextUtils.isEmpty(passwordEdit.getText());
	}

	public String getPassword() {
		return passwordEdit.getText().toString();
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		oauthWrapper = UiUtilities.findRequiredChildView(this, R.id.oauth_wrapper);
		passwordEdit = (EditText) UiUtilities.findRequiredChildView(this, R.id.password_edit);
		oauthLabel = (TextView) UiUtilities.findRequiredChildView(this, R.id.oauth_label);
		headerView = (TextView) findViewById(R.id.authentication_header);
		showPasswordCheckBox = (CheckBox) findViewById(R.id.account_show_password);
		addPasswordWatcher(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshPasswordState();
			}
		});
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State that is not a Bundle is ignored entirely, including the superclass state. A Bundle
		// restores the mode, label and password and then refreshes which views are visible.
		if (state instanceof Bundle) {
			Bundle b = (Bundle) state;
			super.onRestoreInstanceState(b.getParcelable("super_state"));
			useOAuth = b.getBoolean("save_use_oauth");
			oauthLabel.setText(b.getString("save_label_string"));
			passwordEdit.setText(b.getString("save_password"));
			updateViews();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The keys match those read in onRestoreInstanceState, and the password is stored in plain
		// text in this Bundle.
		bundle.putParcelable("super_state", super.onSaveInstanceState());
		bundle.putBoolean("save_use_oauth", useOAuth);
		bundle.putString("save_label_string", getLabel());
		bundle.putString("save_password", getPassword());
		return bundle;
	}

	/**
	 * Update the authentications info according to the provided set of credentials.
	 *
	 * @param auth HostAuth which describes authentication credentials, either a password
	 *             or an OAuth credential
	 */
	public void setAuthenticationInfo(HostAuth auth) {
		// Flag 0x10 on the host selects OAuth. If no credential is stored, the view falls back to
		// password mode and removes the credential from the host. In OAuth mode the password field
		// is left as it was.
		useOAuth = ((auth.mFlags & 0x10) != 0);
		if (useOAuth) {
			// show the label of the OAuth provider, or fall back to a password
			Credential credential = auth.getCredential(getContext());
			if (credential != null) {
				String label = AccountSettingsUtils.getSignedInLabel(getContext(), credential.providerId);
				oauthLabel.setText(label);
			} else {
				useOAuth = false;
				auth.removeCredential();
			}
		} else {
			passwordEdit.setText(auth.mPassword);
		}
		updateViews();
		refreshPasswordState();
	}

	@Override
	public void setEnabled(boolean enabled) {
		UiUtilities.setChildrenEnabled(this, enabled); // visually indicate enabling or disabling view
	}
}
