/*
 * Shows a message file passed to the app in a VIEW intent by putting a MessageFileViewFragment on
 * screen, and closes at once when the intent has no data URI.
 */
package com.velnenor.email.activity;

import android.os.Bundle;

/**
 * Shows a message file (.eml) that another app opens with a VIEW intent, in a
 * MessageFileViewFragment.
 */
public class MessageFileView extends ThemedAppCompatActivity {

    @Override
    public ThemeStyle getThemeStyle() {
        return ThemeStyle.NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() == null) {
            finish();
            return;
        }
        // Only on a first creation: after a restart the fragment manager restores the earlier
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            MessageFileViewFragment fragment = new MessageFileViewFragment();
            fragment.setFileArguments(getIntent().getData().toString(), 0);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }
}
