/*
 * Builds the intent that requests installing an S/MIME certificate under the given alias.
 */
package com.velnenor.smime;

import android.content.Intent;

public final class SmimeIntent {

    public static Intent createInstallIntent(String alias) {
        Intent i = new Intent("com.velnenor.smime.INSTALL_SMIME_CERT");
        i.putExtra("SMIME_ALIAS", alias);
        return i;
    }
}
