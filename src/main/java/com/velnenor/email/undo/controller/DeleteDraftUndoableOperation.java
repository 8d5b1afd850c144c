/*
 * Wraps a saved draft in an undoable operation whose only real work is in cancel. If the user
 * takes the discard action, the draft with draftId is deleted. Otherwise prepare, execute and
 * complete do nothing and the draft stays.
 */
package com.velnenor.email.undo.controller;

import android.content.Context;

import com.velnenor.email.Controller;
import com.velnenor.email.R;

public class DeleteDraftUndoableOperation extends CancelableOperation {

    public static final String TAG = "DeleteDraftUndoableOperation";
    private final Context context;
    private final long draftId;

    public DeleteDraftUndoableOperation(Context context, long draftId) {
        this.context = context;
        this.draftId = draftId;
    }

    @Override
    public void prepare() {}

    @Override
    public void complete() {}

    @Override
    public void cancel() {
        // Cancel is the discard path here, so it removes the draft rather than restoring anything.
        Controller.getInstance(context).deleteMessage(context, draftId);
    }

    @Override
    public void execute() {}

    @Override
    public String getMessage() {
        return context.getResources().getString(R.string.undo_snack_bar_message_saved_as_draft);
    }

    @Override
    public int getActionTextResId() {
        return R.string.discard_snack_bar_action;
    }
}
