/*
 * Shows one folder's sync window. It loads the mailbox whose id is in the arguments under
 * "MAILBOX_ID" (-1 when absent) and closes the activity if no such mailbox exists. Otherwise it
 * uses the folder name as the title and writes any change of the sync_window list straight to that
 * mailbox's syncLookback column.
 */
package com.velnenor.email.activity.setup;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.velnenor.email.R;
import com.velnenor.emailcommon.provider.Mailbox;

/**
 * Settings of one folder (MailboxSettings): how far back it syncs. The mailbox id comes in the
 * arguments under "MAILBOX_ID".
 */
public class MailboxSettingsPreferenceFragment extends PreferenceFragmentCompat {
    private Mailbox mMailbox;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.mailbox_preferences);
        mMailbox = Mailbox.restoreMailboxWithId(getActivity(),
                getArguments().getLong("MAILBOX_ID", -1));
        // The return is needed because the lines below dereference mMailbox.
        if (mMailbox == null) {
            getActivity().finish();
            return;
        }
        getActivity().setTitle(mMailbox.displayName);
        final ListPreference window = (ListPreference) findPreference("sync_window");
        window.setValue(String.valueOf(mMailbox.syncLookback));
        // If syncLookback matches none of the list's entry values, getEntry is null and the
        // summary is empty.
        window.setSummary(window.getEntry());
        window.setOnPreferenceChangeListener((preference, newValue) -> {
            mMailbox.syncLookback = Integer.parseInt((String) newValue);
            ContentValues cv = new ContentValues();
            cv.put("syncLookback", mMailbox.syncLookback);
            mMailbox.update(getActivity(), cv);
            window.setValue((String) newValue);
            window.setSummary(window.getEntry());
            // Returning false keeps the framework from applying newValue itself. The listener has
            // already stored it in the mailbox row and set the value and summary.
            return false;
        });
    }
}
