/*
 * Reuses the delete confirmation dialog and its callback flow for discarding a message being
 * composed, replacing only the button label and the message text. No message count is stored, and
 * the overridden getMessage never reads one.
 */
package com.velnenor.email.activity;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.velnenor.email.R;

public class DeleteMessageComposeConfirmationDialog extends DeleteMessageConfirmationDialog {

    /**
     * A null target leaves the callback to the hosting activity.
     */
    public static DeleteMessageComposeConfirmationDialog newInstance(Fragment target) {
        DeleteMessageComposeConfirmationDialog dialog = new DeleteMessageComposeConfirmationDialog();

        if (target != null) {
            dialog.setTargetFragment(target, 0);
        }

        return dialog;
    }

    @Override
    protected String getPositiveLabel(Resources resources) {
        return resources.getString(R.string.message_compose_discard_action);
    }

    @Override
    protected String getMessage(Resources resources) {
        return resources.getString(R.string.message_compose_discard_confirm);
    }
}
