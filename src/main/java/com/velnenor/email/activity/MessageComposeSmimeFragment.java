/*
 * Manages the sign and encrypt check boxes on the compose screen and decides whether the account's
 * S/MIME policies allow sending. The host activity acts as the Callback, cast in onAttach, and
 * supplies the account, draft, recipients and S/MIME switches. The expected order is add, then
 * updatePolicies to load the account's policies, then refreshCheckBoxes to set visibility and
 * default checks, then validateSmime before sending. Check states survive recreation through the
 * saved instance state.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.sonyericsson.email.utils.DeviceType;
import com.velnenor.email.R;
import com.velnenor.email.security.SmimeHandlerFactory;
import com.velnenor.email.security.SmimePolicies;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.mail.log.Elog;

public class MessageComposeSmimeFragment extends Fragment {

    public static final String TAG = MessageComposeSmimeFragment.class.getSimpleName();

    private SmimePolicies smimePolicies;
    private Callback callback;
    private CheckBox signedCheckBox;
    private CheckBox encryptedCheckBox;

    /**
     * executePendingTransactions runs the commit right away, so the fragment is already added when
     * this returns.
     */
    public static MessageComposeSmimeFragment add(FragmentManager manager) {
        MessageComposeSmimeFragment fragment = new MessageComposeSmimeFragment();
        manager.beginTransaction()
                .add(R.id.smime_fragment_container, fragment, TAG)
                .commit();
        manager.executePendingTransactions();
        return fragment;
    }

    public interface Callback {
        boolean isSmimeEnabled();
        boolean isSmimeDisabled();
        boolean isEncryptAllowed();
        Account getAccount();
        EmailContent.Message getDraftMessage();
        Address[] getRecipients();
    }

    /**
     * If a signature is required by an enforced policy, the box is checked and locked. Otherwise
     * an unchecked box takes the draft's saved signed state when this is a draft with S/MIME info,
     * and the account flag when it is not. A box that is already checked stays checked.
     */
    private void updateSignedCheckBox(boolean isDraft, Account account) {
            if (account != null && !TextUtils.isEmpty(account.getCertificateAlias()) && SmimeUtility.isSmimeEnabled(getContext())) {
                setSignedVisible(true);

                if (smimePolicies.getSmimeEnforced()) {
                    signedCheckBox.setChecked(smimePolicies.getRequireSignature() || signedCheckBox.isChecked());
                    signedCheckBox.setEnabled(!smimePolicies.getRequireSignature());
                }

                if (!signedCheckBox.isChecked()) {
                    EmailContent.Message draftMessage = callback.getDraftMessage();
                    if (isDraft && draftMessage != null && draftMessage.hasSmimeInfo()) {
                        signedCheckBox.setChecked(draftMessage.isSigned());
                    } else {
                        // pre-check sign option when the account's digital signature flag is set
                        boolean hasDigitalSignatureSetting = (account.flags & 0x4000000) != 0;
                        signedCheckBox.setChecked(hasDigitalSignatureSetting);
                    }
                }
            } else {
                setSignedVisible(false);
            }
        }

    /**
     * Encryption is offered only when S/MIME is enabled, the account has a certificate alias, and
     * checkRecipients accepts the current recipients. Encryption must also be allowed, or the
     * draft must already have To recipients. Defaults then follow the same order as for signing:
     * policy, then draft state, then account flag.
     */
    private void updateEncryptedCheckBox(boolean isDraft, Account account) {
        EmailContent.Message draftMessage = callback.getDraftMessage();
        boolean hasRecipients = isDraft && !TextUtils.isEmpty(draftMessage.to);

        // Example: for a new message (isDraft false) with isEncryptAllowed false, the box is
        // hidden whatever the policy says. A draft with a saved To line can still show it.
        if ((!callback.isEncryptAllowed() && !hasRecipients)
                || !callback.isSmimeEnabled()
                || !hasSmimeHandler() || TextUtils.isEmpty(account.getCertificateAlias())) {
            setEncryptedVisible(false);
        } else {
            setEncryptedVisible(true);

            if (smimePolicies.getSmimeEnforced()) {
                encryptedCheckBox.setChecked(smimePolicies.getRequireEncryption() || encryptedCheckBox.isChecked());
                encryptedCheckBox.setEnabled(!smimePolicies.getRequireEncryption());
            }

            if (!encryptedCheckBox.isChecked()) {
                if (isDraft && draftMessage.hasSmimeInfo()) {
                    encryptedCheckBox.setChecked(draftMessage.isEncrypted());
                } else {
                    // pre-check encrypt option when the account's encryption flag is set
                    boolean hasEncryptedSetting = (account.flags & 0x8000000) != 0;
                    encryptedCheckBox.setChecked(hasEncryptedSetting);
                }
            }
        }
    }

    /**
     * When isSmimeDisabled is true, visible=true is overridden. A hidden box is also unchecked and
     * disabled, so isEncrypted reports false while the option cannot be seen.
     */
    private void setEncryptedVisible(boolean visible) {
        visible = visible && !callback.isSmimeDisabled();
        if (!visible) {
            encryptedCheckBox.setChecked(false);
        }
        encryptedCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        encryptedCheckBox.setEnabled(visible);
    }

    private void setSignedVisible(boolean visible) {
        // As with encryption, hiding unchecks the signed state.
        visible = visible && !callback.isSmimeDisabled();
        // When visible, the current check is kept; when hidden, the check is forced off.
        signedCheckBox.setChecked(visible && signedCheckBox.isChecked());
        signedCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        signedCheckBox.setEnabled(visible);
    }

    /**
     * Every state passes when the policy is not enforced, or when isSmimeDisabled is true.
     * Otherwise the first unmet requirement returns false, with signature checked before
     * encryption.
     */
    private boolean checkPolicies() {
        boolean smimeDisabled = callback.isSmimeDisabled();
        if (!smimePolicies.getSmimeEnforced()) {
            return true;
        }
        if (smimePolicies.getRequireSignature() && !signedCheckBox.isChecked() && !smimeDisabled) {
            Elog.printError(MessageComposeSmimeFragment.class, "Smime: Policy RequireSignedSmimeMessages is not fulfilled");
            return false;
        }
        if (smimePolicies.getRequireEncryption() && !encryptedCheckBox.isChecked() && !smimeDisabled) {
            Elog.printError(MessageComposeSmimeFragment.class, "Smime: Policy RequireEncryptedSmimeMessages is not fulfilled");
            return false;
        }
        return true;
    }

    /**
     * A MessagingException from checkRecipients is logged and treated as no usable handler.
     * Returning without one gives true.
     */
    private boolean hasSmimeHandler() {
        boolean hasSmime = false;
        try {
            SmimeHandlerFactory.getHandler().checkRecipients(getContext(), callback.getRecipients());
            hasSmime = true;
        } catch (MessagingException e) {
            String msg = e.getMessage();
            Elog.printError(MessageComposeSmimeFragment.class, "Smime: " + msg);
        }
        return hasSmime;
    }

    /**
     * Must run before refreshCheckBoxes or validateSmime, since both read smimePolicies.
     */
    public void updatePolicies(final Account account) {
        smimePolicies = SmimePolicies.create(getContext(), account);
    }

    public void refreshCheckBoxes(boolean isDraft) {
        Account account = callback.getAccount();
        updateSignedCheckBox(isDraft, account);
        updateEncryptedCheckBox(isDraft, account);
    }

    /**
     * A policy failure is reported before missing recipient certificates. Either one shows a long
     * toast and returns false, so callers such as onSendClicked do not send. Missing certificates
     * block sending only when encrypt is checked and S/MIME is not disabled.
     */
    public boolean validateSmime() {
        if (!checkPolicies()) {
            Toast.makeText(getContext(), R.string.message_compose_smime_policy_violation, Toast.LENGTH_LONG).show();
        } else if (encryptedCheckBox.isChecked() && !hasSmimeHandler() && !callback.isSmimeDisabled()) {
            Toast.makeText(
                    getContext(), R.string.message_compose_smime_missing_certificate_for_recipient,
                    Toast.LENGTH_LONG).show();
        } else {
            return true;
        }
        return false;
    }

    public boolean isSigned() {
        return signedCheckBox.isChecked();
    }

    public boolean isEncrypted() {
        return encryptedCheckBox.isChecked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast failure is rethrown with the context named, so a host that lacks the
            // interface fails when the fragment attaches.
            callback = (Callback) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement MessageComposeSmimeFragment.Listener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_compose_smime, container, false);

        signedCheckBox = (CheckBox) UiUtilities.findRequiredChildView(view, R.id.signed);
        encryptedCheckBox = (CheckBox) UiUtilities.findRequiredChildView(view, R.id.encrypted);

        // Restores the user's choices. A later refreshCheckBoxes keeps a checked box checked
        // unless it hides the box.
        if (savedInstanceState != null) {
            signedCheckBox.setChecked(savedInstanceState.getBoolean("sign_checked"));
            encryptedCheckBox.setChecked(savedInstanceState.getBoolean("encrypt_checked"));
        }

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // While isSmimeDisabled is true, adding attachments is disabled. On tablets the item is
        // always shown as an action.
        boolean isSmimeSmartCertButtonEnabled = callback.isSmimeDisabled();
        MenuItem addAttachment = menu.findItem(R.id.add_attachment);
        addAttachment.setEnabled(!isSmimeSmartCertButtonEnabled);

        if (DeviceType.isDeviceType(getContext(), DeviceType.TABLET)) {
            addAttachment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreateView.
        outState.putBoolean("sign_checked", signedCheckBox.isChecked());
        outState.putBoolean("encrypt_checked", encryptedCheckBox.isChecked());
    }
}
