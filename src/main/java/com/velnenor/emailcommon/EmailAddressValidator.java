package com.velnenor.emailcommon;

import android.text.TextUtils;
import android.widget.AutoCompleteTextView;

import com.velnenor.emailcommon.mail.Address;

/**
 * Email address validator used for emails provided by the user. Ignore any
 * specifications provided by various RFCs and only deny addresses with no
 * domain or account specification.
 */
public class EmailAddressValidator implements AutoCompleteTextView.Validator {
    /**
     * Removes any invalid parts of the email address. This method is not
     * implemented.
     *
     * @see android.widget.AutoCompleteTextView.Validator
     *      #fixText(java.lang.CharSequence)
     */
    @Override
    public CharSequence fixText(CharSequence invalidText) {
        // Always returns empty text, whatever the input; no attempt is made to repair the address.
        return "";
    }

    /**
     * Check the email string against EmailAddressValidator, rejecting
     * only addresses that have no domain or account specified.
     * @see android.widget.AutoCompleteTextView.Validator
     *      #isValid(java.lang.CharSequence)
     */
    @Override
    public boolean isValid(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            // Empty string is invalid
            return false;
        }

        // Not empty string, so check if parsedAddresses contains anything
        Address[] parsedAddresses = Address.parse(text.toString());
        // Valid when parsing yields at least one address, so a string holding several addresses
        // also counts as valid.
        return parsedAddresses.length > 0;
    }
}
