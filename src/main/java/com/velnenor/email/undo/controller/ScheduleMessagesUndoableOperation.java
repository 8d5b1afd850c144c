/*
 * Schedules messages for a given time through the Controller, in the phases that UndoController
 * drives. When shouldSync is set, prepare marks the ids pending as the request is queued, and
 * complete or cancel clear that mark again. Execute always calls scheduleMessages once the delay
 * ends. So a cancel leaves the messages unscheduled, because scheduling happens only in execute.
 */
package com.velnenor.email.undo.controller;

import android.content.Context;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.schedule.SchedulingTextUtils;

import java.util.Arrays;

/**
 * An operation wrapper that represents scheduling messages.
 */
public class ScheduleMessagesUndoableOperation extends CancelableOperation {
    private final Context context;
    private final long[] messageIds;
    private final long scheduleTime;
    private final boolean shouldSync;

    /**
     * Constructor.
     *
     * @param context The application context.
     * @param messageIds A list of target ids.
     */
    public ScheduleMessagesUndoableOperation(Context context, long[] messageIds,
            long scheduleTime, boolean shouldSync) {
        // Only the application context is kept, so a queued operation does not keep the caller's
        // Activity alive while it waits for its timeout.
        this.context = context.getApplicationContext();
        this.messageIds = messageIds;
        this.scheduleTime = scheduleTime;
        this.shouldSync = shouldSync;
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
        controller.scheduleMessages(context, messageIds, scheduleTime);
    }

    @Override
    public String getMessage() {
        // The text is built from the schedule time and the number of ids, not from the ids
        // themselves.
        return SchedulingTextUtils.getScheduledText(context, scheduleTime, messageIds.length);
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
