/*
 * Lets the user pick or install the S/MIME key alias that is handed back to the calling activity.
 * LoadCerts runs as an EmailAsyncTask that reads the aliases and certificate subjects from
 * SmimeKeyStore, then opens a chooser dialog backed by CertificateAdapter. The chooser's install
 * button opens a PKCS#12 file picker. The picked file goes to SmimeDialogFragment, whose onInstall
 * or onDialogCancelled callback reloads the list, which reopens the chooser. awaitingFileResult is
 * kept across activity recreation and stops the chooser from showing while a file is being picked
 * or installed.
 */
package com.velnenor.smime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.email.R;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;

public class InstallSmimeCertActivity extends FragmentActivity implements
        SmimeDialogFragment.SmimeDialogFragmentListener {

    /**
     * Alias the caller passed in as SMIME_ALIAS; every cancel path returns it unchanged.
     */
    private String initialCertificate;
    private String certificateUri;
    /**
     * Alias to return. The OK button replaces it with the checked row's alias, or with null for
     * the placeholder row.
     */
    private String selectedCertificate;
    private final SmimeKeyStore keyStore = new SmimeKeyStore();
    private final EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();
    private CertificateAdapter adapter;
    /**
     * List-view position of the row to pre-check. Position 0 is the header, 1 is the placeholder
     * row, and 2 onward are the aliases. It stays 1 when the current alias is not found.
     */
    private int selectedIndex;
    private DialogFragment dialogFragment = null;
    /**
     * True from launching the file picker until the install succeeds or is cancelled. It is saved
     * as is_shown, so a recreated activity neither reloads the list nor shows the chooser in the
     * meantime.
     */
    private boolean awaitingFileResult = false;

    /**
     * Reverses the comma-separated components of a distinguished name and rejoins them with bare
     * commas, e.g. "CN=A,O=B,C=DE" becomes "C=DE,O=B,CN=A".
     */
    private String reverseComponents(String name) {
        String[] components = name.split(",");
        StringBuilder ordered = new StringBuilder(name.length());
        for (int i = components.length - 1; i >= 0; i--) {
            if (i != components.length - 1) {
                ordered.append(',');
            }
            ordered.append(components[i]);
        }
        return ordered.toString();
    }

    private void showSmimeDialog(Uri uri) {
        dialogFragment = SmimeDialogFragment.newInstance(uri);
        dialogFragment.show(getSupportFragmentManager(), "SmimeDialogFragment");
    }

    /**
     * Always reports RESULT_OK, so a cancel hands back the initial alias rather than a cancelled
     * result.
     */
    private void returnSelectedCertificate() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SMIME_ALIAS", selectedCertificate);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-pkcs12");
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
        awaitingFileResult = true;
    }

    private void loadCertificates() {
        new LoadCerts(tracker, this).execute();
    }

    private void showCertificateChooser() {
        // The header and footer are added to the list, so each adapter index is the list position
        // minus one.
        TextView headerView = (TextView) View.inflate(this, R.layout.cert_chooser_header, null);
        View footerView = View.inflate(this, R.layout.cert_chooser_footer, null);
        final ListView listView = (ListView) View.inflate(this, R.layout.cert_chooser, null);
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setItemChecked(position, true);
                adapter.setCheckedPosition(position);
                adapter.notifyDataSetChanged();
                // Converts the list position to an adapter index past the header. Choosing the
                // placeholder row stores its label here, but the OK button recomputes the alias
                // from the checked position.
                selectedCertificate = adapter.certificates.get(position - 1).first;
            }
        });
        listView.setItemChecked(selectedIndex, true);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCertificate = initialCertificate;
                returnSelectedCertificate();
                dialog.cancel();
            }
        });
        Resources res = getResources();
        String title;
        // A single entry means only the placeholder row exists. No OK button is offered then, so
        // the user can only cancel or install.
        if (adapter.certificates.size() == 1) {
            title = res.getString(R.string.title_no_certs);
        } else {
            title = res.getString(R.string.title_select_cert);
            // With exactly one certificate, list position 2 is that certificate, so it is
            // pre-checked.
            if (adapter.certificates.size() == 2) {
                listView.setItemChecked(2, true);
            }
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Position 1 (the placeholder) gives index 0 and so null; position 3 gives
                    // index 2, the second stored alias.
                    int index = listView.getCheckedItemPosition() - 1;
                    selectedCertificate = index > 0 ?
                            adapter.getCertificate(index).first : null;
                    returnSelectedCertificate();
                }
            });
        }
        builder.setTitle(title);
        builder.setCancelable(true);
        // getCallingPackage is null unless the activity was started for a result.
        String requestingApp = String.format(
                res.getString(R.string.requesting_application), getCallingPackage());
        headerView.setText(requestingApp);
        String installMsg = String.format(res.getString(R.string.install_new_cert_message),
                ".pfx", ".p12");
        TextView textView = (TextView) footerView.findViewById(R.id.cert_chooser_install_message);
        textView.setText(installMsg);
        Button button = (Button) footerView.findViewById(R.id.cert_chooser_install_button);
        // The dialog is created before the install listener is attached so that listener can
        // dismiss it before the picker opens.
        final AlertDialog alertDialog = builder.create();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                launchFilePicker();
            }
        });
        // Back presses and outside taps act like the Cancel button and return the initial alias.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectedCertificate = initialCertificate;
                returnSelectedCertificate();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Stores the PKCS#12 file at uri under alias with the given password. On success the new alias
     * becomes the selection and the list reloads, which reopens the chooser. On failure only a
     * toast is shown and awaitingFileResult stays set.
     */
    @Override
    public void onInstall(String alias, String pass, Uri uri) {
        Resources res = getResources();
        try {
            keyStore.savePkcs12PrivateKey(uri, pass, alias, this);
            String message = res.getString(R.string.cert_is_added, alias);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            selectedCertificate = alias;
            awaitingFileResult = false;
            loadCertificates();
        } catch (Exception e) {
            Toast.makeText(this, res.getString(R.string.cert_not_saved), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDialogCancelled() {
        awaitingFileResult = false;
        // Looks the dialog up by the tag that showSmimeDialog used, so a dialog restored after
        // recreation is found too.
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
                "SmimeDialogFragment");
        fragment.dismiss();
        loadCertificates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked file's URI is kept in certificateUri and saved with the instance
                // state.
                Uri uri = resultData.getData();
                showSmimeDialog(uri);
                certificateUri = uri.toString();
            } else {
                // The picker was cancelled or failed, so the flag is cleared and the chooser
                // reopens.
                awaitingFileResult = false;
                loadCertificates();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the placeholder row until LoadCerts finds the selected alias.
        selectedIndex = 1;
        // A restored state keeps the in-progress selection and picker flag instead of rereading
        // the intent.
        if (savedInstanceState != null) {
            initialCertificate = savedInstanceState.getString("initial_certificate");
            selectedCertificate = savedInstanceState.getString("selected_certificate");
            certificateUri = savedInstanceState.getString("certificate_uri");
            awaitingFileResult = savedInstanceState.getBoolean("is_shown", false);
        } else {
            initialCertificate = getIntent().getStringExtra("SMIME_ALIAS");
            selectedCertificate = initialCertificate;
            awaitingFileResult = false;
        }
        // While a file pick or install is pending, onInstall, onDialogCancelled or
        // onActivityResult reloads the list later.
        if (!awaitingFileResult) {
            loadCertificates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LoadCerts tasks are created with this tracker, so pending loads are cancelled together
        // with the activity.
        tracker.cancelAll();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("initial_certificate", initialCertificate);
        outState.putString("selected_certificate", selectedCertificate);
        outState.putString("certificate_uri", certificateUri);
        outState.putBoolean("is_shown", awaitingFileResult);
    }

    /**
     * Adapter over (alias, subject) pairs whose index 0 is the placeholder row. checkedPosition is
     * an adapter index that drives each row's radio button.
     */
    private class CertificateAdapter extends BaseAdapter {

        int checkedPosition;
        private List<Pair<String, String>> certificates;

        private CertificateAdapter(List<Pair<String, String>> certificates, int checkedPosition) {
            this.certificates = certificates;
            this.checkedPosition = setCheckedPosition(checkedPosition);
        }

        public Pair<String, String> getCertificate(int position) {
            return certificates.get(position);
        }

        /**
         * Takes a list position and stores it as an adapter index, subtracting one for the header.
         * For example, position 2 checks adapter index 1, the first alias.
         */
        public int setCheckedPosition(int checkedPosition) {
            this.checkedPosition = checkedPosition - 1;
            return this.checkedPosition;
        }

        @Override
        public int getCount() {
            return certificates.size();
        }

        @Override
        public Object getItem(int position) {
            return getCertificate(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows reuse convertView with a ViewHolder tag to avoid repeated findViewById calls.
            ViewHolder viewHolder;
            View view = convertView;
            Context context = InstallSmimeCertActivity.this;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.cert_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.aliasView = (TextView) view.findViewById(R.id.cert_item_alias);
                viewHolder.subjectView = (TextView) view.findViewById(R.id.cert_item_subject);
                viewHolder.selectedRadio = (RadioButton) view.findViewById(R.id.cert_item_selected);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.aliasView.setText(certificates.get(position).first);
            viewHolder.subjectView.setText(certificates.get(position).second);
            viewHolder.selectedRadio.setChecked(position == checkedPosition);
            return view;
        }
    }

    class LoadCerts extends EmailAsyncTask<Void, Void, List<Pair<String, String>>> {

        private final Context context;

        public LoadCerts(EmailAsyncTask.Tracker tracker, Context context) {
            super(tracker);
            this.context = context;
        }

        /**
         * Returns one more entry than there are aliases. The first is the placeholder pair, which
         * uses the no-cert label as both alias and subject; each alias then follows with the
         * subject at the same index.
         */
        private List<Pair<String, String>> buildCertificateList(
                List<String> aliases, List<String> subjects) {
            if (aliases.size() != subjects.size()) {
                throw new IllegalArgumentException("List have to have same size.");
            }
            List<Pair<String, String>> certificates = new ArrayList<Pair<String, String>>(
                    aliases.size());
            String noCertIsSet = InstallSmimeCertActivity.this.getResources().getString(
                    R.string.no_cert_is_set);
            certificates.add(new Pair<String, String>(noCertIsSet, noCertIsSet));
            for (int i = 0; i < aliases.size(); i++) {
                certificates.add(new Pair(aliases.get(i), subjects.get(i)));
            }
            return certificates;
        }

        /**
         * Counter i tracks each alias's list position. It starts at 1 for the placeholder, so the
         * first alias gets 2. An alias with no certificate is removed and i is stepped back, which
         * keeps later positions aligned. With aliases a, b, c where b has no certificate, c gets
         * position 3. The matching position is written to selectedIndex, which onPostExecute
         * reads.
         */
        @Override
        protected List<Pair<String, String>> doInBackground(Void... params) {
            List<String> aliases = keyStore.listAliases(context);
            List<String> subjects = new ArrayList<String>(aliases.size());
            int i = 1;
            Iterator<String> iterator = aliases.iterator();
            while (iterator.hasNext()) {
                i++;
                String alias = iterator.next();
                X509Certificate c = (X509Certificate) keyStore.getCertificateWithFallback(
                        alias, context);
                if (c != null) {
                    if (alias.equals(selectedCertificate)) {
                        selectedIndex = i;
                    }
                    // Re-parses the encoded subject as a BouncyCastle X500Name to get its string
                    // form, which reverseComponents then reorders for display.
                    X500Name name = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
                    String subject = name.toString();
                    subjects.add(reverseComponents(subject));
                } else {
                    iterator.remove();
                    i--;
                }
            }
            return buildCertificateList(aliases, subjects);
        }

        @Override
        protected void onPostExecute(List<Pair<String, String>> result) {
            // The adapter is rebuilt on every load, so the chooser reflects a newly installed
            // alias and the updated selectedIndex.
            adapter = new CertificateAdapter(result, selectedIndex);
            // Showing is skipped while a file pick is pending; a later reload shows the chooser.
            if (!awaitingFileResult) {
                showCertificateChooser();
            }
        }
    }

    private static class ViewHolder {
        TextView aliasView;
        TextView subjectView;
        RadioButton selectedRadio;
    }
}
