/*
 * Deletes a set of messages through the Controller, in the phases that UndoController drives.
 * Prepare marks the ids pending as soon as the request is queued, and execute deletes them once
 * the timeout fires. Complete or cancel then clear the pending mark, so on undo the messages are
 * left as they were.
 */
package com.velnenor.email.undo.controller;

import android.content.Context;

import com.velnenor.email.Controller;
import com.velnenor.email.R;

import java.util.Arrays;

/**
 * An operation wrapper that represents deleting messages.
 */
public class DeleteMessagesUndoableOperation extends CancelableOperation {
    private final Context context;
    private final long[] messageIds;

    /**
     * Constructor.
     * @param context The application context.
     * @param messageIds A list of target ids.
     */
    public DeleteMessagesUndoableOperation(Context context, long[] messageIds) {
        this.context = context;
        this.messageIds = messageIds;
    }

    @Override
    void prepare() {
        Controller controller = Controller.getInstance(context);
        // Marking happens before the delay, so the messages are flagged pending while the undo bar
        // is still shown.
        controller.markMessagesPending(context, messageIds);
    }

    @Override
    void complete() {
        Controller controller = Controller.getInstance(context);
        controller.clearMessagesPending(context, messageIds);
    }

    @Override
    void cancel() {
        Controller controller = Controller.getInstance(context);
        controller.clearMessagesPending(context, messageIds);
    }

    @Override
    public void execute() {
        Controller controller = Controller.getInstance(context);
        controller.deleteMessages(context, messageIds);
    }

    @Override
    public String getMessage() {
        // The count both selects the plural form and fills the format argument, e.g. three ids
        // give the plural string for 3.
        return context.getResources().getQuantityString(
                R.plurals.undo_snack_bar_number_of_deleted, messageIds.length, messageIds.length);
    }

    @Override
    public int getActionTextResId() {
        return R.string.undo_snack_bar_action;
    }

    @Override
    public String toString() {
        return super.toString() + " messageIds = " + Arrays.toString(messageIds) + ";";
    }
}
