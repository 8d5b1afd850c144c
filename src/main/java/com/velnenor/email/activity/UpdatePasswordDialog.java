/*
 * A dialog that asks for a new password for the account named in its arguments. OK saves the
 * password to that account's receive HostAuth row in the background and then starts Welcome for
 * the account. Cancel deletes the account in the background. The OK button is enabled only while
 * the password field is non-empty; onStart sets its first state and afterTextChanged keeps it in
 * sync. A checkbox switches the field between masked and visible text. showDialog uses a fixed
 * tag, so repeated calls through it do not stack dialogs.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.mail.log.Elog;

public class UpdatePasswordDialog extends DialogFragment
        implements DialogInterface.OnClickListener,
        TextWatcher,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Null until onStart, because AlertDialog creates its buttons only when shown. That is why
     * afterTextChanged checks it for null.
     */
    private Button mPositiveButton;
    private EditText mPassword;
    /**
     * The arguments are keyed "accountId" and "emailAddress" and read back in onClick and
     * onCreateDialog. Fragment arguments survive recreation, so the ids do too.
     */
    public static UpdatePasswordDialog newInstance(long accountId, String emailAddress) {
        Bundle args = new Bundle();
        args.putLong("accountId", accountId);
        args.putString("emailAddress", emailAddress);
        UpdatePasswordDialog dialog = new UpdatePasswordDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private void updatePassword(final Activity activity, final long accountId) {
        // The text is read on the UI thread before the task starts, so the background code never
        // touches the view.
        final String password = mPassword.getText().toString();
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                Account account = Account.getAccountById(activity, accountId);
                if (account != null) {
                    final ContentValues cv = new ContentValues();
                    // Writes only the password column of the HostAuth row referenced by
                    // hostAuthKeyRecv. If the account is missing, the error is logged and nothing
                    // is written, but onSuccess still starts Welcome.
                    cv.put("password", password);
                    HostAuth.updateById(activity, HostAuth.CONTENT_URI,
                            account.hostAuthKeyRecv, cv);
                } else {
                    Elog.errorFormatted(UpdatePasswordDialog.class,
                            "updatePassword: Account with id %d is null, ", accountId);
                }
                return null;
            }

            @Override
            protected void onSuccess(Void nil) {
                // Runs after the background write finishes, so Welcome starts after the update.
                Welcome.startWelcomeForAccount(activity, accountId);
            }
        }.executeSerial();
    }

    public static void showDialog(FragmentManager fm, long accountId, String emailAddress) {
        // The tag lookup makes a second call while a dialog is attached do nothing.
        if (!isShowing(fm)) {
            UpdatePasswordDialog.newInstance(accountId, emailAddress)
                    .show(fm, "UpdatePasswordDialog");
        }
    }

    public static boolean isShowing(FragmentManager fm) {
        return fm.findFragmentByTag("UpdatePasswordDialog") != null;
    }

    private void deleteAccountInBackground(final Activity activity, final long accountId) {
        // Deletes off the UI thread with no result or callback back to the dialog.
        EmailAsyncTask.runAsync(new Runnable() {
            @Override
            public void run() {
                deleteAccount(activity, accountId);
            }
        });
    }

    private static void deleteAccount(Activity activity, long accountId) {
        Controller controller = Controller.getInstance(activity);
        controller.deleteAccount(activity, accountId);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mPositiveButton != null) {
            // An empty field disables OK. Example: clearing the last character disables it, and
            // typing one enables it again.
            mPositiveButton.setEnabled(!TextUtils.isEmpty(s));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Changing the input type to a password variation switches the font to monospace, so
            // the typeface is reset to sans-serif in both cases. The selection is then moved to
            // the end so the cursor stays after the text.
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        mPassword.setTypeface(Typeface.SANS_SERIF);
        Editable editText = mPassword.getText();
        Selection.setSelection(editText, editText.length());
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        final FragmentActivity activity = getActivity();
        final Bundle args = getArguments();
        // The account id comes from the arguments, and any button other than OK or Cancel is
        // ignored.
        final long accountId = args.getLong("accountId");
        switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
                updatePassword(activity, accountId);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                deleteAccountInBackground(activity, accountId);
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog hosts the view.
        View view = layoutInflater.inflate(R.layout.update_password_dialog, null);

        final String emailAddress = getArguments().getString("emailAddress");
        final String message =
                getActivity().getString(R.string.account_setup_push_update_password_dlg_message,
                        emailAddress);

        mPassword = (EditText) view.findViewById(R.id.password);
        mPassword.addTextChangedListener(this);
        CheckBox showPasswordCheckBox = (CheckBox) view.findViewById(R.id.show_password);
        showPasswordCheckBox.setOnCheckedChangeListener(this);

        // Both buttons share this fragment as listener, and onClick tells them apart by the button
        // constant.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.account_setup_push_failed_dlg_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Buttons only exist once the dialog has started, so the reference is taken here. The
        // initial state follows any text already in the field: empty makes OK disabled, and
        // restored text makes it enabled.
        mPositiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        Editable editText = mPassword.getText();
        mPositiveButton.setEnabled(!TextUtils.isEmpty(editText));
    }
}
