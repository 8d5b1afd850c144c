package com.velnenor.email.view;

/**
 * Provides call backs when list has been scrolled to maximum allowed position
 */
public class ListPositionListener {
    /**
     * Called when list has been scrolled to top
     * @param isScrollbarRefreshEnabled whether top and bottom callback events should be handled
     */
    public void onTopReached(final boolean isScrollbarRefreshEnabled) {
    }

    /**
     * Called when list has been scrolled to bottom
     * @param isScrollbarRefreshEnabled whether top and bottom callback events should be handled
     */
    public void onBottomReached(final boolean isScrollbarRefreshEnabled) {
    }
}
