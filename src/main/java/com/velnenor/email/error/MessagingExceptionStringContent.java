/*
 * Holds a title and a message string resource id for one error, both set once by the constructor
 * and read back unchanged through the two getters.
 */
package com.velnenor.email.error;

import android.support.annotation.StringRes;

/**
 * The title and message string resources shown for one messaging error.
 */
public class MessagingExceptionStringContent {
    @StringRes
    private final int mTitleResId;
    @StringRes
    private final int mMessageResId;

    public MessagingExceptionStringContent(@StringRes int titleResId, @StringRes int messageResId) {
        mTitleResId = titleResId;
        mMessageResId = messageResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getMessageResId() {
        return mMessageResId;
    }
}
