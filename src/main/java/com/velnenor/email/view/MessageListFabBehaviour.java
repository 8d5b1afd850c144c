/*
 * Lifts the attached view above a snackbar and above the view with id agenda_container by setting
 * a negative translationY whenever either one changes. The visible height of each is stored, and
 * the lift is recomputed from both. When both are present, the agenda adds a fixed margin and the
 * snackbar adds only the part taller than the agenda; otherwise the larger single offset applies.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.email.R;

/**
 * Keeps the FAB above the foreground: the snackbar and the agenda preview.
 */
public class MessageListFabBehaviour extends CoordinatorLayout.Behavior<View> {

    private float translationYDueToSnackbar = 0;
    private float translationYDueToAgenda = 0;
    private float agendaContainerHeight = 0;

    public MessageListFabBehaviour(final Context context, final AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout
                || dependency.getId() == R.id.agenda_container;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final View child, final View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        // Visible part of the dependency: its height minus how far it has slid down. For example,
        // height 200 translated by 50 gives 150.
        final float dependencyTranslationY = dependency.getHeight() - dependency.getTranslationY();

        if (dependency instanceof Snackbar.SnackbarLayout) {
            translationYDueToSnackbar = dependencyTranslationY;
        } else if (dependency.getId() == R.id.agenda_container) {
            agendaContainerHeight = dependencyTranslationY;
            // A showing agenda lifts the view by a fixed margin rather than by its height, because
            // the height is stored separately for the combined case.
            if (agendaContainerHeight > 0) {
                translationYDueToAgenda = child.getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.message_compose_fab_margin);
            } else {
                translationYDueToAgenda = 0;
            }
        }

        float translationY = 0;
        if (translationYDueToSnackbar != 0 && translationYDueToAgenda != 0) {
            // For example, snackbar 150, agenda 100 and margin 16 give 16 + 150 - 100 = 66. A
            // snackbar no taller than the agenda adds nothing beyond the margin.
            if (translationYDueToSnackbar > agendaContainerHeight) {
                translationY = translationYDueToAgenda + translationYDueToSnackbar - agendaContainerHeight;
            } else {
                translationY = translationYDueToAgenda;
            }
        } else {
            translationY = Math.max(translationYDueToSnackbar, translationYDueToAgenda);
        }

        // Negative because an upward lift means moving toward smaller Y.
        child.setTranslationY(translationY * -1);
        return true;
    }
}
