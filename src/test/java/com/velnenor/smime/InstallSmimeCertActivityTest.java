package com.velnenor.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.enterprise.service.SmimeKeyStoreService;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Installing a PKCS#12 file through the certificate chooser that the security settings start
 * (SmimeIntent): install button, file picker, password dialog, key store.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallSmimeCertActivityTest {
    private static final String EMAIL = "alice@example.com";
    /** Runs the activity's background tasks (LoadCerts) when the test says so. */
    private final PausedExecutorService mBackground = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        Keys.setUpPlatform();
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
    }

    /** Finishes the activity's pending background tasks and delivers their results. */
    private void finishBackgroundWork() {
        while (mBackground.hasQueuedTasks()) {
            mBackground.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        mBackground.shutdownNow();
        Keys.tearDownPlatform();
    }

    private InstallSmimeCertActivity pickFile(File p12) {
        InstallSmimeCertActivity activity = Robolectric.buildActivity(
                InstallSmimeCertActivity.class, SmimeIntent.createInstallIntent(null)).setup().get();
        finishBackgroundWork();
        ShadowDialog.getLatestDialog().findViewById(R.id.cert_chooser_install_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(p12)));
        finishBackgroundWork();
        return activity;
    }

    private void enterAndInstall(InstallSmimeCertActivity activity, String password) {
        SmimeDialogFragment dialog = (SmimeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SmimeDialogFragment");
        ((TextView) dialog.getView().findViewById(R.id.pkcs12alias)).setText(EMAIL);
        ((TextView) dialog.getView().findViewById(R.id.pkcs12password)).setText(password);
        dialog.getView().findViewById(R.id.dialog_ok_button).performClick();
        finishBackgroundWork();
    }

    @Test
    public void installsPkcs12UnderTheAliasGiven() throws Exception {
        Keys user = Keys.issue(EMAIL);
        InstallSmimeCertActivity activity = pickFile(
                user.writePkcs12(activity().getCacheDir(), "alice.p12"));
        enterAndInstall(activity, new String(Keys.PASSWORD));

        assertEquals(activity.getString(R.string.cert_is_added, EMAIL),
                ShadowToast.getTextOfLatestToast());
        SmimeKeyStore store = new SmimeKeyStore();
        assertEquals(user.key, store.getPrivateKeyByAlias(EMAIL, activity));
        assertEquals(user.chain[0],
                (X509Certificate) store.getCertificateWithFallback(EMAIL, activity));
        // The chooser is shown again, listing the new alias
        assertTrue(store.listAliases(activity).contains(EMAIL));
    }

    @Test
    public void wrongPasswordInstallsNothing() throws Exception {
        Keys user = Keys.issue(EMAIL);
        InstallSmimeCertActivity activity = pickFile(
                user.writePkcs12(activity().getCacheDir(), "alice.p12"));
        enterAndInstall(activity, "wrong");

        assertEquals(activity.getString(R.string.cert_not_saved),
                ShadowToast.getTextOfLatestToast());
        assertFalse(new SmimeKeyStore().listAliases(activity).contains(EMAIL));
    }

    private static android.content.Context activity() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Keys and certificates made for a test run: a CA that the device trusts, and users whose
     * certificates it issues, written as PKCS#12 files. Also sets up what the device platform
     * provides: Bouncy Castle as its PKCS#12/BKS provider and the S/MIME key store service.
     */
    static final class Keys {
        static final char[] PASSWORD = "secret".toCharArray();
        private static final X500Name CA_NAME = new X500Name("CN=Test CA,O=Velnenor Test");
        private static KeyPair sCaKeys;
        private static X509Certificate sCaCert;
        private static long sSerial = 1;

        final PrivateKey key;
        final X509Certificate[] chain;

        private Keys(PrivateKey key, X509Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }

        /** The platform's providers and its key store service, as a device with S/MIME has them. */
        static void setUpPlatform() throws Exception {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            Context context = RuntimeEnvironment.getApplication();
            ComponentName service = new ComponentName("com.velnenor.enterprise.service",
                    SmimeKeyStoreService.class.getName());
            shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    service, new SmimeKeyStoreService().onBind(null));
            // The connection reaches a worker thread without waiting for the main looper, which
            // the test thread holds
            shadowOf(RuntimeEnvironment.getApplication())
                    .setBindServiceCallsOnServiceConnectedDirectly(true);
            trustCa(context);
        }

        /** Leaves Bouncy Castle last again, where the app itself adds it, for other tests. */
        static void tearDownPlatform() {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            Security.addProvider(new BouncyCastleProvider());
            for (String name : new String[] {"", "Type", "Password"}) {
                System.clearProperty("javax.net.ssl.trustStore" + name);
            }
        }

        private static synchronized void trustCa(Context context) throws Exception {
            if (sCaKeys == null) {
                sCaKeys = rsa();
                sCaCert = certificate(CA_NAME, sCaKeys.getPublic(), null);
            }
            java.security.KeyStore trust = java.security.KeyStore.getInstance("JKS", "SUN");
            trust.load(null, null);
            trust.setCertificateEntry("ca", sCaCert);
            File file = new File(context.getCacheDir(), "trusted-ca.jks");
            try (FileOutputStream out = new FileOutputStream(file)) {
                trust.store(out, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        }

        /** A user with a key and a certificate for email, issued by the test CA. */
        static Keys issue(String email) throws Exception {
            KeyPair keys = rsa();
            X509Certificate cert = certificate(new X500Name("CN=" + email), keys.getPublic(), email);
            return new Keys(keys.getPrivate(), new X509Certificate[] {cert, sCaCert});
        }

        /** Writes the key and chain as a PKCS#12 file protected by PASSWORD. */
        File writePkcs12(File dir, String name) throws Exception {
            java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
            p12.load(null, null);
            p12.setKeyEntry("key", key, PASSWORD, chain);
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                p12.store(out, PASSWORD);
            }
            return file;
        }

        private static KeyPair rsa() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }

        private static X509Certificate certificate(X500Name subject, PublicKey publicKey, String email)
                throws Exception {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME,
                    BigInteger.valueOf(sSerial++), new Date(now - 3600000L),
                    new Date(now + 30 * 86400000L), subject, publicKey);
            if (email == null) {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                builder.addExtension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            } else {
                builder.addExtension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
            }
            return new JcaX509CertificateConverter().getCertificate(builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(sCaKeys.getPrivate())));
        }

        /** Runs work off the main thread, as the app's senders and loaders do, looping the main thread. */
        static <T> T offMainThread(Callable<T> work) throws Exception {
            FutureTask<T> task = new FutureTask<T>(work);
            new Thread(task).start();
            while (!task.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return task.get();
        }
    }
}
