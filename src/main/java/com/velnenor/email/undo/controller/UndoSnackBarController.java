package com.velnenor.email.undo.controller;

import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.view.View;

import com.velnenor.email.undo.ui.UiOperationCallback;
import com.velnenor.emailcommon.utility.Utility;

/**
 * A generic UI component controller that shows pending undoable operations in a snack bar
 * and implements UiOperationCallback.
 */
public class UndoSnackBarController implements View.OnClickListener, UiOperationCallback {

    /**
     * The controller is a single process-wide instance shared by every snack bar controller.
     */
    private final UndoController undoController = UndoController.getInstance();
    private Snackbar snackBar;
    /**
     * Stays null with the view-only constructor. Dismissals are then not reported.
     */
    private Callback listener = null;
    private View anchorView;

    /**
     * A client may implement this callback to get notified when
     * the snack bar has been dismissed.
     */
    public interface Callback {
        /**
         * Called when snack bar is dismissed.
         */
        void onSnackBarDismissed();

        /**
         * Get anchor view. It must not be `null`.
         */
        View getAnchorView();
    }

    /**
     * Constructor.
     */
    public UndoSnackBarController(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Create an instance.
     */
    public UndoSnackBarController(Callback listener, int numUnreadMessages, boolean hasData) {
        this.listener = listener;
        // listener must be non-null here. The anchor view is read only once.
        this.anchorView = listener.getAnchorView();
    }

    private final Snackbar.Callback snackBarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            // Only the action button cancels. Swipes and the dismiss from hideNothing leave the
            // operation to execute at its timeout.
            if (event == Snackbar.Callback.DISMISS_EVENT_ACTION) {
                undoController.cancelPending();
                if (listener != null) {
                    listener.onSnackBarDismissed();
                }
            }
        }

        @Override
        public void onShown(Snackbar snackbar) {
            super.onShown(snackbar);
        }
    };

    private void createSnackBar(String message, int buttonTextResId) {
        // LENGTH_INDEFINITE keeps the bar until hideNothing, the action or a swipe dismisses it.
        // Each call replaces snackBar without dismissing the previous bar.
        snackBar = Snackbar.make(anchorView, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(buttonTextResId, this);
        snackBar.addCallback(snackBarCallback);
    }

    public void refresh() {
        showPendingOperation();
    }

    /**
     * Display an entire operation and request it from the controller, which prepares and
     * executes the operation after a timeout. If the operation should be canceled instead of
     * executed, call controller's {@link UndoController#cancelPending()}.
     * @param operation The operation to attach to the controller.
     */
    public void showOperation(@NonNull final CancelableOperation operation) {
        // The bar is created but not shown. showNothing shows it when the controller's post
        // reaches the main thread.
        createSnackBar(operation.getMessage(), operation.getActionTextResId());
        // Must come before requestOperation, whose posted showNothing dereferences the callback.
        operation.setCallback(this);
        UndoController.getInstance().requestOperation(operation, Utility.getMainThreadHandler());
    }

    /** This method will hide a snack bar from the UI */
    public void  dismissSnackBar() {
        if (snackBar != null && snackBar.isShown()) {
            snackBar.dismiss();
        }
    }

    /**
     * Show the pending operation. It will display the type message and the corresponding button
     * text for the entire operation behind the scene. If none is pending, nothing happens. If none
     * is pending, nothing is done and nothing displayed.
     */
    public void showPendingOperation() {
        // The main-thread handler makes showNothing and hideNothing run on the UI thread.
        Pair<String, Integer> pendingOperation = undoController.attachPendingOperation(this, Utility.getMainThreadHandler());
        // Both values are null when nothing is pending.
        if (pendingOperation.first != null && pendingOperation.second != null) {
            createSnackBar(pendingOperation.first, pendingOperation.second.intValue());
            showNothing();
        }
    }


    @Override
    public void showNothing() {
        if (snackBar != null) {
            snackBar.show();
        }
    }

    @Override
    public void hideNothing() {
        if (snackBar != null && snackBar.isShown()) {
            snackBar.dismiss();
        }
    }

    /**
     * Cancellation is handled in snackBarCallback on DISMISS_EVENT_ACTION. setAction only needs a
     * non-null listener to show the button.
     */
    @Override
    public void onClick(View view) {}

}
