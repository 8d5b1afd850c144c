/*
 * Shows the welcome screen before account setup and starts the setup flow from its Get started
 * button, passing on whether to exit once setup ends. launch sets FLAG_ACTIVITY_NO_HISTORY and the
 * click handler finishes this screen, so it does not stay behind the setup screens.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.sonyericsson.email.utils.DeviceType;
import com.velnenor.email.R;
import com.velnenor.email.activity.ThemedAppCompatActivity;

/**
 * Welcome screen shown before the account setup flow is started.
 */
public class AccountWelcomeSplashScreen extends ThemedAppCompatActivity {

    /**
     * The extra is read back under the same key in onGetStartedClicked; NO_HISTORY keeps this
     * screen out of the back stack once the user leaves it.
     */
    public static void launch(Activity activity, boolean isSetupFinished) {
        Intent intent = new Intent(activity, AccountWelcomeSplashScreen.class);
        intent.putExtra("exit_after_setup", isSetupFinished);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }

    /**
     * The activity chain should start here.
     * @param v Current view
     */
    private void onGetStartedClicked(View v) {
        // Defaults to false when the screen was started without launch.
        boolean exitAfterSetupFinished = getIntent().getBooleanExtra("exit_after_setup", false);

        AccountSetupBasics.startSetup(this, exitAfterSetupFinished);

        // Only the splash finishes: the setup flow just started runs in this same task.
        finish();
    }

    /**
     * Scrolls view to bottom
     *
     * @param scrollView on which fullScroll() is applied.
     */
    private static void scrollToBottom(ScrollView scrollView) {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Override
    public ThemedAppCompatActivity.ThemeStyle getThemeStyle() {
        return ThemedAppCompatActivity.ThemeStyle.ACCENT_BACKGROUND_NO_ACTION_BAR_SETUP_FLOW;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_setup_splash_screen);
        final AccountWelcomeSplashScreen activity = this;
        findViewById(R.id.welcome_splash_getstarted_button).setOnClickListener(view -> {
                activity.onGetStartedClicked(view);
            });

        // Tablets use landscape and other devices use portrait; the user variants still allow the
        // reversed orientation when rotation is allowed.
        setRequestedOrientation(DeviceType.isDeviceType(this, DeviceType.TABLET)
                ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        ScrollView scrollView = (ScrollView) findViewById(R.id.account_setup_scroll_view);

        // findViewById can return null, so the scroll view is checked first; the scroll is posted
        // so it runs after layout.
        if (scrollView != null) {
            scrollView.post(() -> {
                scrollToBottom(scrollView);
            });
        }
    }
}
