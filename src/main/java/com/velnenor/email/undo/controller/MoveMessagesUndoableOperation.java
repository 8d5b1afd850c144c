package com.velnenor.email.undo.controller;

import android.content.Context;

import com.velnenor.email.Controller;
import com.velnenor.email.R;

import java.util.Arrays;

/**
 * An operation wrapper that represents moving messages to a destination folder.
 */
public class MoveMessagesUndoableOperation extends CancelableOperation {
    private final Context context;
    private final long destinationId;
    private final String destinationName;
    private final long[] messageIds;
    /**
     * Gates only the pending mark and its clearing. moveMessages runs either way.
     */
    private final boolean syncOnServer;

    /**
     * Constructor.
     * @param context The application context.
     * @param messageIds A list of target ids.
     * @param destinationId The destination folder id.
     * @param destinationName The name of target folder
     * @param syncOnServer If true, this operation will also be sync on server side
     */
    public MoveMessagesUndoableOperation(Context context, long[] messageIds,
            long destinationId, String destinationName, boolean syncOnServer) {
        this.context = context;
        this.messageIds = messageIds;
        this.destinationId = destinationId;
        this.destinationName = destinationName;
        this.syncOnServer = syncOnServer;
    }

    @Override
    void prepare() {
        // complete and cancel test the same flag, so a clear only happens where prepare set a
        // mark.
        if (syncOnServer) {
            Controller controller = Controller.getInstance(context);
            controller.markMessagesPending(context, messageIds);
        }
    }

    @Override
    void complete() {
        if (syncOnServer) {
            Controller controller = Controller.getInstance(context);
            controller.clearMessagesPending(context, messageIds);
        }
    }

    @Override
    void cancel() {
        if (syncOnServer) {
            Controller controller = Controller.getInstance(context);
            controller.clearMessagesPending(context, messageIds);
        }
    }

    @Override
    public void execute() {
        Controller controller = Controller.getInstance(context);
        // Runs whether or not syncOnServer is set.
        controller.moveMessages(context, messageIds, destinationId);
    }

    @Override
    public String getMessage() {
        // The quantity comes first, then the format arguments in order. Two ids moved to a folder
        // named Archive pass (2, 2, "Archive").
        return context.getResources().getQuantityString(
                R.plurals.undo_snack_bar_number_of_moved_to_dest_folder,
                messageIds.length, messageIds.length, destinationName);
    }

    @Override
    public int getActionTextResId() {
        return R.string.undo_snack_bar_action;
    }

    @Override
    public String toString() {
        return super.toString() + " messageIds = " + Arrays.toString(messageIds)
                + "; mDestinationId = " + destinationId + "; mDestinationName = " + destinationName
                + ";";
    }
}
