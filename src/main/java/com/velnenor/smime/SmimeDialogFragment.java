/*
 * Shows a dialog asking for an alias and a password for the PKCS#12 file at a given URI. The URI
 * is passed as a string in the arguments bundle and parsed again in onCreateView. The hosting
 * activity must implement SmimeDialogFragmentListener, because clicks are delivered by casting
 * getActivity() to it. OK with a non-empty alias passes alias, password and URI to onInstall and
 * dismisses the dialog. An empty alias shows an error and keeps the dialog open.
 */
package com.velnenor.smime;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.email.R;

public class SmimeDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView aliasView;
    private TextView passwordView;
    private Uri uri;

    /**
     * The uri must be non-null, because its string form is stored under the key "uri" that
     * onCreateView reads back.
     */
    public static SmimeDialogFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putString("uri", uri.toString());
        SmimeDialogFragment smimeDialogFragment = new SmimeDialogFragment();
        smimeDialogFragment.setArguments(args);
        return smimeDialogFragment;
    }

    @Override
    public void onClick(View view) {
        // Only the OK button is checked by id. Every other registered click, which here is only
        // the cancel button, goes to onDialogCancelled.
        if (view.getId() == R.id.dialog_ok_button) {
            String alias = aliasView.getText().toString();
            if (!alias.isEmpty()) {
                ((SmimeDialogFragmentListener) getActivity()).onInstall(alias,
                        passwordView.getText().toString(), uri);
                dismiss();
            } else {
                aliasView.setError(getResources().getString(R.string.name_empty_error));
            }
        } else {
            ((SmimeDialogFragmentListener) getActivity()).onDialogCancelled();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.install_pkcs12_dialog, container, false);
        aliasView = (TextView) view.findViewById(R.id.pkcs12alias);
        passwordView = (TextView) view.findViewById(R.id.pkcs12password);
        View cancelButton = view.findViewById(R.id.dialog_cancel_button);
        Button okButton = (Button) view.findViewById(R.id.dialog_ok_button);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // Parsed from the arguments each time the view is created, so the value follows the
        // fragment if it is recreated.
        uri = Uri.parse(getArguments().getString("uri"));
        getDialog().setTitle(R.string.pkcs12_password_dialog_title);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public interface SmimeDialogFragmentListener {

        void onInstall(String alias, String password, Uri uri);

        void onDialogCancelled();
    }
}
