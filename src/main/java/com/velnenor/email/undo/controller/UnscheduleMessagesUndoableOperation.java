/*
 * Removes the schedule from a set of messages through the Controller, in the phases that
 * UndoController drives. When shouldSync is true, prepare marks the ids pending at request time,
 * and complete or cancel clear that mark. Execute always calls unscheduleMessages, so an undone
 * request never reaches it and the messages keep their existing schedule.
 */
package com.velnenor.email.undo.controller;

import android.content.Context;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.schedule.SchedulingTextUtils;

import java.util.Arrays;

/**
 * An operation wrapper that represents unscheduling messages.
 */
public class UnscheduleMessagesUndoableOperation extends CancelableOperation {
    private final Context context;
    private final long[] messageIds;
    private final boolean shouldSync;

    /**
     * Constructor.
     *
     * @param context A context, might be application sontext
     * @param messageIds A list of target ids.
     * @param syncOnServer If true, this operation will also be sync on server side
     */
    public UnscheduleMessagesUndoableOperation(Context context, long[] messageIds,
            boolean syncOnServer) {
        // Only the application context is kept, so the queued operation does not hold a caller's
        // Activity alive while it waits in the controller.
        this.context = context.getApplicationContext();
        this.messageIds = messageIds;
        // The constructor argument syncOnServer is stored as shouldSync. It gates only the pending
        // marks, not the unschedule call itself.
        shouldSync = syncOnServer;
    }

    @Override
    void prepare() {
        if (shouldSync) {
            Controller controller = Controller.getInstance(context);
            controller.markMessagesPending(context, messageIds);
        }
    }

    @Override
    void complete() {
        if (shouldSync) {
            Controller controller = Controller.getInstance(context);
            controller.clearMessagesPending(context, messageIds);
        }
    }

    @Override
    void cancel() {
        if (shouldSync) {
            Controller controller = Controller.getInstance(context);
            controller.clearMessagesPending(context, messageIds);
        }
    }

    @Override
    public void execute() {
        Controller controller = Controller.getInstance(context);
        controller.unscheduleMessages(context, messageIds);
    }

    @Override
    public String getMessage() {
        // Unlike the scheduling text, this passes the whole id array to SchedulingTextUtils
        // instead of a count.
        return SchedulingTextUtils.getUnscheduledText(context, messageIds);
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
