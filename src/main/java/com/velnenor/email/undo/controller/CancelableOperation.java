package com.velnenor.email.undo.controller;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.google.common.base.Preconditions;
import com.velnenor.email.undo.ui.UiOperationCallback;

/**
 * An operation wrapper object that contains all steps of a typical (undoable) operation. The steps are
 * executed at prescribed times controlled by the controller. However, the granularity of the
 * steps is decided by the concrete class. It also uses a callback object that is attached
 * later by the controller.
 */
public abstract class CancelableOperation {

    /**
     * Null until setCallback runs. It is set on the UI thread and read on the worker thread
     * through getCallback.
     */
    private UiOperationCallback callback;

    /**
     * Pre-execute phase of the operation. This will be called when the operation is queued and
     * could be canceled.
     */
    @WorkerThread
    abstract void prepare();

    /**
     * Finalize / commit the operation.
     */
    @WorkerThread
    abstract void complete();

    /**
     * Run the cancel phase of the operation.
     */
    @WorkerThread
    abstract void cancel();

    /**
     * Run the execution phase of the operation.
     */
    @WorkerThread
    abstract void execute();

    /**
     * Return an appropriate description of the operation. It is used to display in the UI.
     * @return A string that contains a message describing the operation.
     */
    public abstract String getMessage();

    /**
     * Return a resource Id for an action string. It can be "undo" or "dismiss", e.g., in a
     * undo snack bar approach.
     * @return A string resource Id of the action.
     */
    public abstract int getActionTextResId();

    /**
     * Attach a ui callback to the operation.
     * @param callback The callback to set.
     */
    @UiThread
    public void setCallback(@NonNull UiOperationCallback callback) {
        // A null argument throws NullPointerException here, so an already attached callback stays
        // in place.
        Preconditions.checkNotNull(callback);
        this.callback = callback;
    }

    /**
     * Return the current callback object.
     * @return The concrete Callback.
     */
    @WorkerThread
    @NonNull
    public UiOperationCallback getCallback() {
        // Returns null if setCallback never ran. The controller's posted tasks dereference the
        // result directly, so a callback must be attached before they run.
        return callback;
    }

    @Override
    public String toString() {
        // Subclasses append their own fields after this prefix.
        return getClass().getSimpleName() + "; Callback = " + callback + ";";
    }
}
