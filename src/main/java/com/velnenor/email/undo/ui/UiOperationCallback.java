package com.velnenor.email.undo.ui;

import android.support.annotation.UiThread;

/**
 * Callback informing the UI about UI operations.
 */
public interface UiOperationCallback {

    /**
     * Informs the provider of the callback that there is nothing to show.
     *
     * Method should be called on UI thread.
     */
    @UiThread
    void showNothing();

    /**
     * Informs the provider of the callback that there is nothing to hide.
     *
     * Method should be called on UI thread.
     */
    @UiThread
    void hideNothing();
}
