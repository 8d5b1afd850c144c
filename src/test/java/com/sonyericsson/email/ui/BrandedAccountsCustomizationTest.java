/*
 * Checks under Robolectric that the branded accounts adapter and the Customization singleton
 * expose the operator accounts from the app's customization data. The adapter's rows and addresses
 * are checked first. Then an address lookup is checked: fields an entry leaves out are filled from
 * the defaults, and the returned data can be changed without touching the stored branded accounts.
 */
package com.sonyericsson.email.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.email.utils.customization.AccountData;
import com.sonyericsson.email.utils.customization.Customization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The branded accounts list shows the operator accounts of the shipped customization data.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandedAccountsCustomizationTest {

    @Test
    public void listShowsTheOperatorAccountsThenExchangeAndOther() {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter reads the customization data when it is built, so nothing else needs setting
        // up.
        BrandedAccountsListAdapter adapter = new BrandedAccountsListAdapter(context);
        // two operator accounts, then "Exchange" and "Other"
        assertEquals(4, adapter.getCount());
        assertEquals("@operator-mail.example", adapter.getAccountAddress(0));
        assertEquals("@mobilenet.example", adapter.getAccountAddress(1));
        // The row after the operator accounts has no address, which tells it apart from an
        // operator row.
        assertNull(adapter.getAccountAddress(2));
        // With a null convertView the adapter builds a new row, and the test expects that row to
        // be a TextView holding the branding name.
        TextView first = (TextView) adapter.getView(0, null, new FrameLayout(context));
        assertEquals("Operator Mail", first.getText().toString());
    }

    @Test
    public void accountsTakeTheOperatorDefaultsAndCallersGetCopies() {
        Context context = RuntimeEnvironment.getApplication();
        Customization customization = Customization.getInstance(context);
        // The address is given in mixed case and still matches the lower-case operator domain, so
        // the lookup must ignore case.
        AccountData operator = customization.findAccountData(context, "joe@Operator-Mail.example");
        // sync interval and its options are left out of the entry and come from <default>
        assertEquals(900, operator.getSyncInterval());
        assertEquals(5, operator.getSyncIntervalOptions().length);
        assertEquals("imap", operator.getProtocol());

        operator.setServerHost("changed.example");
        // The stored first branded account keeps its host after the change, so findAccountData
        // handed out a copy.
        assertEquals("imap.operator-mail.example",
                customization.getBrandedAccounts(context)[0].getServerHost());
        assertNull(customization.findAccountData(context, "unknown.example"));
        // A bare domain passed to getAccountDataFor finds nothing here, though the same domain
        // matches inside a full address above.
        assertNull(customization.getAccountDataFor(context, "operator-mail.example"));
        assertEquals("global", customization.getDefaultAccountData().getBrandingName());
    }
}
