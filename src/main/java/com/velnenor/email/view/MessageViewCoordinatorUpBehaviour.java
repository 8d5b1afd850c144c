package com.velnenor.email.view;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Coordinator behaviour class for when Snackbar is shown.
 * The behaviour moves necessary views over the Snackbar so they are still shown.
 */
public class MessageViewCoordinatorUpBehaviour extends CoordinatorLayout.Behavior<View> {

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only Snackbar layouts drive this behaviour; other siblings are ignored.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    /**
     * The child is lifted by the Snackbar's visible height. For example, a 48 px Snackbar at
     * translation 0 gives -48, and while it slides in at translation 48 it gives 0. Math.min never
     * lets the child move down.
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Translate the child to more negative values so it goes above the snackbar
        child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
        // Returning true reports that the child's position changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        // When the snackbar is removed, set the child to it's original position
        child.setTranslationY(0);
    }
}
