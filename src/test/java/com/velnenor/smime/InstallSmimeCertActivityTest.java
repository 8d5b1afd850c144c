package com.velnenor.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.velnenor.email.R;

import java.io.File;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Installing a PKCS#12 file through the certificate chooser that the security settings start
 * (SmimeIntent): install button, file picker, password dialog, key store.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallSmimeCertActivityTest {
    private static final String EMAIL = "alice@example.com";

    @Before
    public void setUp() throws Exception {
        SmimeTestKeys.setUpPlatform();
    }

    @After
    public void tearDown() {
        SmimeTestKeys.tearDownPlatform();
    }

    private InstallSmimeCertActivity pickFile(File p12) {
        InstallSmimeCertActivity activity = Robolectric.buildActivity(
                InstallSmimeCertActivity.class, SmimeIntent.createInstallIntent(null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.cert_chooser_install_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(p12)));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void enterAndInstall(InstallSmimeCertActivity activity, String password) {
        SmimeDialogFragment dialog = (SmimeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SmimeDialogFragment");
        ((TextView) dialog.getView().findViewById(R.id.pkcs12alias)).setText(EMAIL);
        ((TextView) dialog.getView().findViewById(R.id.pkcs12password)).setText(password);
        dialog.getView().findViewById(R.id.dialog_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installsPkcs12UnderTheAliasGiven() throws Exception {
        SmimeTestKeys user = SmimeTestKeys.issue(EMAIL);
        InstallSmimeCertActivity activity = pickFile(
                user.writePkcs12(activity().getCacheDir(), "alice.p12"));
        enterAndInstall(activity, new String(SmimeTestKeys.PASSWORD));

        assertEquals(activity.getString(R.string.cert_is_added, EMAIL),
                ShadowToast.getTextOfLatestToast());
        SmimeKeyStore store = new SmimeKeyStore();
        assertEquals(user.key, store.getPrivateKeyByAlias(EMAIL, activity));
        assertEquals(user.chain[0],
                (X509Certificate) store.getCertificateWithFallback(EMAIL, activity));
        // The chooser is shown again, listing the new alias
        assertEquals(true, store.listAliases(activity).contains(EMAIL));
    }

    @Test
    public void wrongPasswordInstallsNothing() throws Exception {
        SmimeTestKeys user = SmimeTestKeys.issue(EMAIL);
        InstallSmimeCertActivity activity = pickFile(
                user.writePkcs12(activity().getCacheDir(), "alice.p12"));
        enterAndInstall(activity, "wrong");

        assertEquals(activity.getString(R.string.cert_not_saved),
                ShadowToast.getTextOfLatestToast());
        assertNull(new SmimeKeyStore().getPrivateKeyByAlias(EMAIL, activity));
    }

    private static android.content.Context activity() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
