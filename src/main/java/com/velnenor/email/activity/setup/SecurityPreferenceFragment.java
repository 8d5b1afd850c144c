/*
 * Shows and edits an account's S/MIME settings: the certificate alias, whether to sign and
 * encrypt, and which signing and encryption algorithms to use. The account is either loaded off
 * the main thread by LoadAccountTask or taken from saved state. Only then is the preference XML
 * inflated and wired up by initPreferences. refreshFromAlias then combines the account flags, the
 * server policies and the chosen alias to set the controls. Edits only set mModified.
 * saveAccountSettings writes the state of the controls back to the account row, either right after
 * a certificate is picked or in onPause.
 */
package com.velnenor.email.activity.setup;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Html;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.security.SmimeHandler;
import com.velnenor.email.security.SmimeHandlerFactory;
import com.velnenor.email.security.SmimePolicies;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.PermissionsHelper;
import com.velnenor.smime.SmimeIntent;

public class SecurityPreferenceFragment extends PreferenceFragmentCompat {
    private Context mContext;
    private Account mAccount;
    private SmimeHandler mSmimeHandler;

    private SwitchPreferenceCompat mDigitalSignaturePref;
    private SwitchPreferenceCompat mEncryptionPref;
    private ListPreference mSigningAlgorithmPref;
    private ListPreference mEncryptionAlgorithmPref;
    private Preference mPrivateKeyAliasPreference;

    /**
     * Set by the change listeners and by a successful certificate pick, and cleared by
     * initPreferences and saveAccountSettings. This way onPause writes only when something changed
     * since the last save.
     */
    private boolean mModified;

    /**
     * Loads the account in the background and inflates the preferences only once it arrives,
     * because initPreferences reads mAccount straight away.
     */
    private static class LoadAccountTask extends AsyncTask<Void, Void, Account> {
        private final SecurityPreferenceFragment fragment;
        private final long accountId;

        LoadAccountTask(SecurityPreferenceFragment fragment, long accountId) {
            this.fragment = fragment;
            this.accountId = accountId;
        }

        @Override
        protected Account doInBackground(Void... args) {
            // Reads fragment.mContext, which onCreatePreferences sets before it starts the task.
            return Account.restoreAccountWithId(fragment.mContext, accountId);
        }

        @Override
        protected void onPostExecute(Account account) {
            onAccountLoaded(account);
        }

        /**
         * The fragment may have been detached, or the task cancelled, while loading. In either
         * case nothing is inflated, since findPreference and getResources need an attached
         * fragment.
         */
        protected void onAccountLoaded(Account account) {
            if (!isCancelled() && fragment.isAdded()) {
                fragment.mAccount = account;
                fragment.addPreferencesFromResource(R.xml.security_preferences);
                fragment.initPreferences();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mContext = getActivity();
        mSmimeHandler = SmimeHandlerFactory.getHandler();

        // The account is parcelled in onSaveInstanceState. If that ran before the load finished,
        // the stored value is null, and the account is loaded again instead.
        if (savedInstanceState == null || savedInstanceState.getParcelable("account") == null) {
            Bundle args = getArguments();
            long accountId = args.getLong("accountId", -1);
            // THREAD_POOL_EXECUTOR runs this load alongside other AsyncTasks instead of queueing
            // it behind them on the default serial executor.
            new LoadAccountTask(this, accountId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // After e.g. a rotation do not wait for LoadAccountTask.
            mAccount = savedInstanceState.getParcelable("account");
            addPreferencesFromResource(R.xml.security_preferences);
            initPreferences();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the certificate install intent, started from the alias click listener
        // or after the storage permission is granted.
        if (requestCode == 1 &&
                resultCode == Activity.RESULT_OK) {
            // Marked before the null check, so a result without data is still saved later by
            // onPause.
            mModified = true;
            if (data != null) {
                // The picked alias goes into the controls first, because saveAccountSettings reads
                // their summaries rather than the account fields. Saving then clears mModified
                // again.
                refreshFromAlias(data.getStringExtra("SMIME_ALIAS"));
                saveAccountSettings();
            }
        }
    }

    @Override
    public void onPause() {
        if (mModified) {
            saveAccountSettings();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Code 2 is the storage permission request made from the alias click listener.
        if (requestCode == 2) {
            if (!PermissionsHelper.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Should the educational dialog be shown next time.
                boolean showRationale = shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                // After a denial, a false rationale result means the system will no longer show
                // the prompt. Storing this as blocked makes the next alias click show the
                // explanation dialog instead of calling requestPermissions again.
                Preferences.getPreferences(getActivity()).setReadStoragePermissionBlocked(!showRationale);
            } else {
                // On a grant, this continues exactly as a click with the permission already
                // present would.
                Intent intent = SmimeIntent.createInstallIntent(mAccount.getPrivateKeyAlias());
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts null if LoadAccountTask has not finished yet; onCreatePreferences treats a null
        // account as nothing saved and loads again.
        outState.putParcelable("account", mAccount);
        super.onSaveInstanceState(outState);
    }

    private void setupActionBar() {
        // Requires the host activity to be an AppCompatActivity with a support action bar. Because
        // this runs from onResume, the title and up arrow are set again each time the fragment
        // returns to the front.
        AppCompatActivity parent = (AppCompatActivity) mContext;
        ActionBar actionBar = parent.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setTitle(R.string.account_settings_security);
        actionBar.setSubtitle(null);
    }

    private void initPreferences() {
        // A freshly wired screen starts unmodified. The setChecked and setValue calls that follow
        // do not invoke the change listeners, so they do not set mModified.
        mModified = false;
        mPrivateKeyAliasPreference = findPreference("account_private_key_alias");
        mPrivateKeyAliasPreference.setSummary(mAccount.getPrivateKeyAlias());
        mPrivateKeyAliasPreference.setOnPreferenceClickListener(preference -> {
            // The storage read permission is checked on every click, and the install intent is
            // launched only when nothing is missing.
            String[] permissions = PermissionsHelper.getMissingPermissions(mContext,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            if (permissions.length > 0) {
                FragmentActivity context = getActivity();
                Preferences preferences = Preferences.getPreferences(context);

                // Once the refusal is recorded as blocked, requestPermissions would show no
                // prompt. Instead, a dialog names the missing permissions, joined by "; ".
                if (preferences.isReadStoragePermissionBlocked()) {
                    StringBuilder permissionName = new StringBuilder();
                    for (String permission : permissions) {
                        permissionName.append(PermissionsHelper.getPermissionName(context, permission))
                                .append("; ");
                    }

                    // trim removes only the final space, so two names A and B become "A; B;".
                    String permissionsList = permissionName.toString().trim();
                    EmailPermissionsContinueDialogFragment.newInstanceWithText(Html.fromHtml(String.format(
                            getString(R.string.email_storage_and_phone_permission_txt),
                            permissionsList))
                    ).show(context.getSupportFragmentManager(), null);
                } else {
                    // The answer arrives in onRequestPermissionsResult under the same code 2.
                    requestPermissions(permissions, 2);
                }
            } else {
                Intent intent = SmimeIntent.createInstallIntent(mAccount.getPrivateKeyAlias());
                startActivityForResult(intent, 1);
            }
            return true;
        });

        mDigitalSignaturePref = (SwitchPreferenceCompat) findPreference(
                "account_digital_signature");
        // Bit 0x4000000 of the account flags is read into this switch here, and
        // saveAccountSettings writes it back from the switch.
        mDigitalSignaturePref.setChecked((mAccount.getFlags() &
                0x4000000) != 0);
        mDigitalSignaturePref.setOnPreferenceChangeListener(mChangeListener);

        mSigningAlgorithmPref = (ListPreference) findPreference(
                "account_signing_algorithm");
        // Entries and entry values are the same names, so the stored value, the visible label and
        // the summary are one string. The summary set here is overwritten by refreshFromAlias at
        // the end of this method.
        String[] signingAlgorithms = mSmimeHandler.getSignatureAlgorithmNames();
        mSigningAlgorithmPref.setEntries(signingAlgorithms);
        mSigningAlgorithmPref.setEntryValues(signingAlgorithms);
        mSigningAlgorithmPref.setSummary(mSigningAlgorithmPref.getEntry());
        mSigningAlgorithmPref.setOnPreferenceChangeListener(
                (preference, newValue) -> onSigningAlgorithmChanged(preference, newValue));

        mEncryptionPref = (SwitchPreferenceCompat) findPreference(
                "account_encryption");
        // Bit 0x8000000 plays the same part for the encryption switch.
        mEncryptionPref.setChecked((mAccount.getFlags() &
                0x8000000) != 0);
        mEncryptionPref.setOnPreferenceChangeListener(mChangeListener);

        mEncryptionAlgorithmPref = (ListPreference) findPreference(
                "account_encryption_algorithm");
        String[] cryptoAlgorithms = mSmimeHandler.getCryptoAlgorithmNames();
        mEncryptionAlgorithmPref.setEntries(cryptoAlgorithms);
        mEncryptionAlgorithmPref.setEntryValues(cryptoAlgorithms);
        mEncryptionAlgorithmPref.setSummary(mEncryptionAlgorithmPref.getEntry());
        mEncryptionAlgorithmPref.setOnPreferenceChangeListener(
                (preference, newValue) -> onEncryptionAlgorithmChanged(preference, newValue));

        // Runs last, so the policies and the current alias override the plain account-based states
        // set above.
        refreshFromAlias(mAccount.getPrivateKeyAlias());
    }

    /**
     * Works out the checked and enabled state of each control in three layers. First come either
     * the server policies (when S/MIME is enforced) or the account's own values. The account flag
     * bits are then added, and finally the alias can switch everything off.
     */
    private void refreshFromAlias(String newAlias) {
        SmimePolicies policies = SmimePolicies.create(getActivity(), mAccount);

        String signingAlgorithm;
        String encryptionAlgorithm;

        boolean signingAlgorithmEnabled;
        boolean encryptionAlgorithmEnabled;
        boolean signingEnabled;
        boolean encryptionEnabled;

        boolean signingChecked;
        boolean encryptionChecked;

        // Under enforcement, an algorithm fixed by policy locks its list. A required signature or
        // encryption locks its switch in the on position.
        if (policies.getSmimeEnforced()) {

            if (policies.getSignatureAlgorithm() != null) {
                signingAlgorithmEnabled = false;
                signingAlgorithm = policies.getSignatureAlgorithm().name();
            } else {
                signingAlgorithmEnabled = true;
                signingAlgorithm = mAccount.getSigningAlgorithm();
            }

            if (policies.getCryptoAlgorithm() != null) {
                encryptionAlgorithmEnabled = false;
                encryptionAlgorithm = policies.getCryptoAlgorithm().name();
            } else {
                encryptionAlgorithmEnabled = true;
                encryptionAlgorithm = mAccount.getEncryptionAlgorithm();
            }

            if (policies.getRequireSignature()) {
                signingEnabled = false;
                signingChecked = true;
            } else {
                signingEnabled = true;
                signingChecked = false;
            }

            if (policies.getRequireEncryption()) {
                encryptionEnabled = false;
                encryptionChecked = true;
            } else {
                encryptionEnabled = true;
                encryptionChecked = false;
            }
        } else {
            signingAlgorithm = mAccount.getSigningAlgorithm();
            encryptionAlgorithm = mAccount.getEncryptionAlgorithm();
            signingChecked = (mAccount.flags & 0x4000000) != 0;
            encryptionChecked = (mAccount.flags & 0x8000000) != 0;
            signingAlgorithmEnabled = true;
            encryptionAlgorithmEnabled = true;
            signingEnabled = true;
            encryptionEnabled = true;
        }

        // ORed with the account bit in both branches, so an enforced policy that does not require
        // signing still shows the switch on when the account had it. For example, not required
        // gives false, but flag 0x4000000 set turns it to true.
        signingChecked = signingChecked || (mAccount.flags
                & 0x4000000) != 0;
        encryptionChecked = encryptionChecked || (mAccount.flags
                & 0x8000000) != 0;

        // When neither the policy nor the account gives an algorithm, the handler's default is
        // used, so the lists never hold a null value.
        if (signingAlgorithm == null) {
            signingAlgorithm = mSmimeHandler.getDefaultSignatureAlgorithm().name();
        }
        if (encryptionAlgorithm == null) {
            encryptionAlgorithm = mSmimeHandler.getDefaultCryptoAlgorithm().name();
        }

        Resources r = getResources();
        String noCert = r.getString(R.string.no_cert_is_set);
        // With no alias, or the placeholder text used when no certificate is set, every control is
        // forced unchecked and disabled, even over policy. The null summary is what
        // saveAccountSettings later stores as the alias.
        if (newAlias == null || noCert.equals(newAlias)) {
            mPrivateKeyAliasPreference.setSummary(null);
            signingChecked = false;
            encryptionChecked = false;
            signingEnabled = false;
            encryptionEnabled = false;
            signingAlgorithmEnabled = false;
            encryptionAlgorithmEnabled = false;
        } else {
            mPrivateKeyAliasPreference.setSummary(newAlias);
        }

        setSigningEnabled(signingEnabled, signingAlgorithmEnabled);
        setEncryptionEnabled(encryptionEnabled, encryptionAlgorithmEnabled);

        // Both summary and value are set, because saveAccountSettings reads the summary.
        mSigningAlgorithmPref.setSummary(signingAlgorithm);
        mSigningAlgorithmPref.setValue(signingAlgorithm);
        mDigitalSignaturePref.setChecked(signingChecked);

        mEncryptionAlgorithmPref.setSummary(encryptionAlgorithm);
        mEncryptionAlgorithmPref.setValue(encryptionAlgorithm);
        mEncryptionPref.setChecked(encryptionChecked);
    }

    private void setSigningEnabled(boolean enabled, boolean signingAlgorithmEnabled) {
        mDigitalSignaturePref.setEnabled(enabled);
        mSigningAlgorithmPref.setEnabled(signingAlgorithmEnabled);
    }

    private void setEncryptionEnabled(boolean enabled, boolean encryptionAlgorithmEnabled) {
        mEncryptionPref.setEnabled(enabled);
        mEncryptionAlgorithmPref.setEnabled(encryptionAlgorithmEnabled);
    }

    /**
     * Returning true lets the ListPreference store the new value. The summary copy is the one that
     * saveAccountSettings saves.
     */
    private boolean onSigningAlgorithmChanged(Preference preference, Object newValue) {
        mSigningAlgorithmPref.setSummary((String) newValue);
        mModified = true;
        return true;
    }

    private boolean onEncryptionAlgorithmChanged(Preference preference, Object newValue) {
        mEncryptionAlgorithmPref.setSummary((String) newValue);
        mModified = true;
        return true;
    }

    /**
     * Shared by both switches. Their state is read back through isChecked at save time, so only
     * the modified mark is needed here.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener =
            new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            mModified = true;
            return true;
        }
    };

    /**
     * Rebuilds the S/MIME fields from the current controls rather than from tracked edits, so it
     * can run any time after initPreferences.
     */
    private void saveAccountSettings() {
        mModified = false;
        Activity context = getActivity();
        int flags = mAccount.getFlags();

        // Clean out smime flags
        flags &= 0xf1ffffff;

        // Each summary is cast to String. The alias summary is null when no certificate is set, so
        // null is stored then.
        mAccount.setPrivateKeyAlias((String) mPrivateKeyAliasPreference.getSummary());
        mAccount.setSigningAlgorithm((String) mSigningAlgorithmPref.getSummary());
        mAccount.setEncryptionAlgorithm((String) mEncryptionAlgorithmPref.getSummary());

        // The mask above cleared bits 0x0e000000, which include 0x4000000 and 0x8000000, so an
        // unchecked switch leaves its bit off. For example, flags 0x0c000001 with only encryption
        // checked end as 0x08000001.
        if (mDigitalSignaturePref.isChecked()) {
            flags |= 0x4000000;
        }

        if (mEncryptionPref.isChecked()) {
            flags |= 0x8000000;
        }
        mAccount.setFlags(flags);

        ContentValues cv = AccountSettingsUtils.toContentValues(mAccount);
        mAccount.update(context, cv);
    }
}
