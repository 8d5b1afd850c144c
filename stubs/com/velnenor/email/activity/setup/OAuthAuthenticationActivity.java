/*
 * Stand-in for the OAuth sign-in activity (a provider's sign-in service, not available here).
 * It signs nobody in: it says so and returns no credentials, so the caller
 * (AccountSetupPassword) goes on with the password path.
 */
package com.velnenor.email.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.velnenor.email.R;

public class OAuthAuthenticationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, R.string.oauth_sign_in_unavailable, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
