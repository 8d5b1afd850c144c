package com.sonyericsson.email.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velnenor.email.activity.setup.AccountSettingsUtils.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The branded provider turns the customization's operator accounts into server settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandedProviderLookupTest {

    private static Provider lookup(String address) {
        Context context = RuntimeEnvironment.getApplication();
        return new AccountProvider.ProviderLookup(AccountProvider.AccountDataProviders.BRANDED)
                .findProvider(context, address, "secret");
    }

    @Test
    public void operatorDomainGivesItsServersAndLoginForm() {
        Provider imap = lookup("joe@operator-mail.example");
        assertEquals("imap+ssl://imap.operator-mail.example", imap.incomingUriTemplate);
        assertEquals(993, imap.incomingPort);
        assertEquals("smtp+ssl://smtp.operator-mail.example", imap.outgoingUriTemplate);
        assertEquals(465, imap.outgoingPort);
        // this operator logs in with the whole address, in and out
        assertEquals("joe@operator-mail.example", imap.incomingUsername);
        assertEquals("joe@operator-mail.example", imap.outgoingUsername);
        // 900 s from the operator defaults
        assertEquals(15, imap.syncInterval);

        // this one with the user name alone
        Provider pop = lookup("ann@mobilenet.example");
        assertEquals("pop3+tls://pop.mobilenet.example", pop.incomingUriTemplate);
        assertEquals("ann", pop.incomingUsername);

        assertNull(lookup("joe@elsewhere.example"));
    }
}
