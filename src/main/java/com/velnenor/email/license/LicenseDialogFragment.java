/*
 * Shows the app's license text in a dialog with no title bar. The static show method creates the
 * fragment and adds it under TAG. When the view is built, it reads an HTML text asset, renders it
 * as styled text in the body view, and sets the button to close the dialog. A read error is logged
 * and leaves the body with whatever text was read, or blank.
 */
package com.velnenor.email.license;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.mail.log.Elog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseDialogFragment extends DialogFragment {

    /**
     * Also used as the fragment tag passed to show, so the dialog can be looked up by this tag in
     * the FragmentManager.
     */
    public static final String TAG = "LicenseDialogFragment";

    /**
     * Show the dialog
     * @param fm A FragmentManager
     */
    public static void show(FragmentManager fm) {
        final LicenseDialogFragment dialog = new LicenseDialogFragment();
        dialog.show(fm, TAG);
    }

    /**
     * Reads the content of a text file under assets, line by line
     * @param context Context for getting assets
     * @param filepath The assets file name
     * @return The content of the file, or what was read before an error occurred
     */
    private String readAssetContent(Context context, String filepath) {
        final AssetManager assetManager = context.getAssets();
        final StringBuilder out = new StringBuilder();
        try (final InputStream is = assetManager.open(filepath);
             final BufferedReader reader =
                     new BufferedReader(new InputStreamReader(is))) {
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                // readLine drops line endings and none are added back, so lines join directly:
                // "<p>a" then "b</p>" become "<p>ab</p>". Words split across lines run together.
                out.append(nextLine);
            }
        } catch (IOException e) {
            // Lines appended before the failure are kept; if the asset cannot be opened the result
            // is an empty string.
            Elog.errorWithThrowable(LicenseDialogFragment.class, "readFileContent failed", e);
        }
        return out.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing getTheme() keeps the fragment's current theme and only removes the title area.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.license_dialog, container);
        // The asset is read on the main thread each time the view is created.
        String fileContent = readAssetContent(getActivity(),"license_html.txt");
        TextView licenseTextView = (TextView) rootView.findViewById(
                R.id.license_dialog_body_text_view);
        licenseTextView.setText(Html.fromHtml(fileContent));

        Button dismissButton = (Button) rootView.findViewById(R.id.license_dialog_dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog and removes this fragment from its FragmentManager.
                dismiss();
            }
        });

        return rootView;
    }
}
