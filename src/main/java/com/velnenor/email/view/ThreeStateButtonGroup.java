package com.velnenor.email.view;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Groups ThreeStateButtons so that clicking one selects it and unselects the others.
 *
 */
public class ThreeStateButtonGroup {
    private Set<ThreeStateButton> mButtons;

    public ThreeStateButtonGroup(ThreeStateButton... buttons) {
        // Views use identity equality, so duplicate arguments collapse to one entry. Iteration
        // order is unspecified.
        mButtons = Sets.newHashSet(buttons);
    }

    public void resetAll() {
        for (ThreeStateButton button : mButtons) {
            button.setState(ThreeStateButton.State.INITIAL);
        }
    }
    /**
     * Marks the given button as selected and all other buttons in the group as unselected.
     */
    public void setClicked(ThreeStateButton clickedButton) {
        // Checked before any state changes, so a rejected button leaves the group untouched. With
        // an empty group this always throws.
        if(!mButtons.contains(clickedButton)) {
            throw new IllegalStateException("Passed button is not in group!");
        }

        for (ThreeStateButton button : mButtons) {
            button.setState(button == clickedButton ? ThreeStateButton.State.SELECTED : ThreeStateButton.State.UNSELECTED);
        }
    }
}
