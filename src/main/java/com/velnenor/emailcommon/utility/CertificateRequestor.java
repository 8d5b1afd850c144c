package com.velnenor.emailcommon.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;

/**
 * Lets the user pick, or install, a client certificate from the system key store and returns its
 * alias to the caller in the extra {@link #RESULT_ALIAS}.
 */
public class CertificateRequestor extends Activity {
    /** The data URI of the intent that starts this activity. */
    public static final Uri REQUEST_URI = Uri.parse("eas://com.velnenor.emailcommon/certrequest");
    public static final String RESULT_ALIAS = "CertificateRequestor.alias";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            KeyChain.choosePrivateKeyAlias(this, this::onAliasChosen, null, null, null, -1, null);
        }
    }

    private void onAliasChosen(String alias) {
        if (alias == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_ALIAS, alias));
        }
        finish();
    }
}
