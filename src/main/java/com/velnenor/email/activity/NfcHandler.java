/*
 * Supplies an NFC push message carrying the selected account's email address as a mailto URI.
 * create() registers the handler with the device's NFC adapter, refreshAccount() caches the
 * address from the controller's selected account, and createNdefMessage() turns that cached value
 * into a single-record NDEF message whenever a push is requested.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.text.TextUtils;

import com.velnenor.emailcommon.provider.Account;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A helper class to handle NFC related functions.
 */
public class NfcHandler implements NfcAdapter.CreateNdefMessageCallback {
    final UIControllerBase controller;
    final Activity activity;

    // Email address of the current account, cached by refreshAccount() so that
    // createNdefMessage() doesn't hit the database.
    String accountEmail;

    public NfcHandler(UIControllerBase controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    private static NdefMessage buildUriMessage(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        byte[] email;
        try {
            email = URLEncoder.encode(text, "UTF-8").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        byte[] content = new byte[email.length + 1];
        content[0] = 0x06; // Prepend string with "mailto:"

        System.arraycopy(email, 0, content, 1, email.length);
        NdefRecord ndefUri = new NdefRecord(
                NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_URI,
                new byte[0],
                content);
        return new NdefMessage(new NdefRecord[] { ndefUri });
    }

    /**
     * Create an NfcHandler instance and start listening to "push" requests.
     * If the device doesn't support NFC, this will return a null.
     */
    public static NfcHandler create(UIControllerBase controller, Activity activity) {
        // A null adapter means the device has no NFC, so no handler is registered and callers must
        // cope with a null result.
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            return null;
        }
        final NfcHandler nfch = new NfcHandler(controller, activity);
        adapter.setNdefPushMessageCallback(nfch, activity);
        return nfch;
    }

    /**
     * With no account selected the cached address is cleared, but if the selected account can't be
     * loaded the previously cached address is kept unchanged.
     */
    public void refreshAccount() {
        String account = null;
        if (controller.hasAccountSelected()) {
            long accountId = controller.getSelectedAccountId();
            Account selected = Account.loadById(activity, accountId);
            if (selected == null) {
                return;
            }
            account = selected.emailAddress;
        }
        accountEmail = account;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // Nothing is offered for push until refreshAccount() has cached an address.
        if (accountEmail != null) {
            return buildUriMessage(accountEmail);
        }
        return null;
    }
}
