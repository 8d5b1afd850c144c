package com.velnenor.emailcommon.service;

import android.content.Context;

import com.velnenor.email.ResourceHelper;

/**
 * Account information that the Exchange side asks of the mail app. Both run in this one
 * application, so the calls go straight to the app's classes.
 */
public class AccountServiceProxy {

    private final Context mContext;

    public AccountServiceProxy(Context context) {
        mContext = context;
    }

    /** The colour that the app shows for the account. */
    public int getAccountColor(long accountId) {
        return ResourceHelper.getInstance(mContext).getAccountColor(accountId, mContext);
    }
}
