package com.sonyericsson.email.utils;

import android.content.Context;

import com.velnenor.email.R;
import com.velnenor.mail.log.Elog;

/**
 * Available options when setting account name.
 */
public enum AccountNameType {
    INVALID(-1),
    NONE(0),
    EMAIL(1),
    DOMAIN(2);

    private int mAccountNameType;

    /**
     * Constructor.
     * @param value The XML value id for the account name type option.
     */
    private AccountNameType(final int value) {
        mAccountNameType = value;
    }

    /**
     * Returns the account name type for the device.
     * @param context A context object.
     * @return A AccountNameType value corresponding to the device.
     */
    public static AccountNameType getAccountNameType(final Context context) {
        // INVALID is the fallback when the resource value matches no option. A resource value of
        // -1 also yields INVALID, because the loop matches INVALID's own value.
        AccountNameType accountNameType = INVALID;
        int accountNameTypeValue = context.getResources().getInteger(
                R.integer.email_account_name_style);
        for (AccountNameType type : values()) {
            if (type.mAccountNameType == accountNameTypeValue) {
                accountNameType = type;
                break;
            }
        }
        // This only logs. Callers still receive INVALID and have to handle it themselves.
        if (INVALID == accountNameType) {
            String className = AccountNameType.class.getName();
            Elog.info(AccountNameType.class, "invalid " + className + ": "
                    + accountNameTypeValue);
        }
        return accountNameType;
    }

}
