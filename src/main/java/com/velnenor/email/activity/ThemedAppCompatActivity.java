package com.velnenor.email.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.velnenor.email.Email;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;

/** An implementation of {@link AppCompatActivity} that can apply a theme. **/
public abstract class ThemedAppCompatActivity extends AppCompatActivity {

    /** An enumeration of theme styles it is possible to apply to this activity. **/
    public enum ThemeStyle {
        NONE,
        NO_ACTION_BAR,
        ACCENT_BACKGROUND_NO_ACTION_BAR,
        TRANSPARENT_NO_ANIM,
        TRANSPARENT,
        ACCENT_BACKGROUND_NO_ACTION_BAR_SETUP_FLOW,
        TOOLBAR,
        DIALOG,
    }

    /**
     * Records the theme applied in onCreate, so onResume can detect a later preference change.
     */
    private boolean appliedDarkTheme;

    /**
     * Starts a new instance of the activity, encapsulated in a transition.
     *
     * {@see #getIntent}
     */
    public void finishWithAnimation() {
        overridePendingTransition(R.anim.send_email_fade_in, R.anim.send_email_slide_out);
        // Restarts with the current intent, or with a plain explicit intent for this class when
        // there is none.
        startActivity(getIntent() != null ? getIntent() : new Intent(this, this.getClass()));
        finish();
    }

    /**
     * @return The theme style to use for this activity.
     */
    public abstract ThemeStyle getThemeStyle();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before super.onCreate so the theme is set before any views are inflated.
        appliedDarkTheme = SystemUiUtilities.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The cast requires the application class to be Email.
        Email emailApplication = (Email) getApplication();
        emailApplication.dispatchActivityEvent(requestCode, this);
    }

    @Override
    protected void onResume() {
        final Preferences preferences = Preferences.getInstance(this);
        final boolean darkTheme = preferences.isUseDarkTheme();
        // Recreates only when the stored preference differs from the applied theme. The new
        // instance applies the theme again in onCreate.
        if ((darkTheme && !appliedDarkTheme)
                || (appliedDarkTheme && !darkTheme)) {
            recreate();
        }
        super.onResume();
    }
}
