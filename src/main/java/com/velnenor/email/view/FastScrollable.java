/*
 * Contract for the one child FastScrollView wraps: it supplies scroll sizes, takes scroll
 * callbacks and learns when dragging starts or stops.
 */
package com.velnenor.email.view;

public interface FastScrollable {
    public int getVerticalScreenSize();

    /**
     * FastScroller subtracts getVerticalScreenSize from this to get the scrollable distance, and
     * uses a scaling of 1 when that is zero or less.
     */
    public int computeVerticalScrollRange();

    public void setOnFastScrollListener(OnFastScrollListener onFastScrollListener);

    public void updateFastscrollDraggingState(boolean draggstate);
}
