/*
 * Shows a preferences fragment for one mailbox: openMailbox starts this activity with the mailbox
 * id as an extra, and onCreate passes that id on to the fragment as an argument.
 */
package com.velnenor.email.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.velnenor.email.activity.ThemedAppCompatActivity;

public class MailboxSettings extends ThemedAppCompatActivity {
    /**
     * The same key is used for the intent extra and the fragment argument.
     */
    private static final String MAILBOX_ID = "MAILBOX_ID";

    public static final void openMailbox(Context context, long mailboxId) {
        Intent intent = new Intent(context, MailboxSettings.class);
        intent.putExtra(MAILBOX_ID, mailboxId);
        context.startActivity(intent);
    }

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields the default -1, which closes the activity at once without showing
        // anything.
        final long mailboxId = getIntent().getLongExtra(MAILBOX_ID, -1);
        if (mailboxId == -1) {
            finish();
            return;
        }

        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would stack two copies.
        if (savedInstanceState == null) {
            MailboxSettingsPreferenceFragment frag = new MailboxSettingsPreferenceFragment();
            Bundle args = new Bundle();
            args.putLong(MAILBOX_ID, mailboxId);
            frag.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, frag)
                    .commit();
        }
        // 4 = show the home button as "up"
        getSupportActionBar().setDisplayOptions(4, 4);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back rather than opening a declared parent screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
