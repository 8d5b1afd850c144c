/*
 * A pull-to-refresh container. The refresh gesture runs only when the fast scroller is neither
 * touched nor dragged and the list is neither swiping nor scrolling. Otherwise both interception
 * and touch handling report the event as unhandled, leaving it to the children. canChildScrollUp
 * defers to the list's own upward-scroll check, so a refresh starts only at the list top. Both
 * child views are looked up in onFinishInflate, which must run before any touch reaches this
 * layout.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velnenor.email.R;
import com.velnenor.mail.log.Elog;

/**
 * ListSwipeRefreshLayout
 * This class is specifically used for SwipeableListView. It deals with the
 * interactions between FastScrollView, SwipeableListView and SwipeRefreshLayout in order to
 * determine whether or not the pull to refresh action should be active or not.
 */
public class ListSwipeRefreshLayout extends SwipeRefreshLayout {
    private SwipeableListView mSwipeableListView;
    private FastScrollView mFastScrollView;

    public ListSwipeRefreshLayout(final Context context) {
        super(context);
    }

    public ListSwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isTouchingOrDraggingFastScroller(final MotionEvent ev) {
        return mFastScrollView.isTouchingScrollbar(ev) || mFastScrollView.isFastScrollerDragging();
    }

    @Override
    public boolean canChildScrollUp() {
        // A direction of -1 asks whether the list can still scroll toward its start.
        return mSwipeableListView.canScrollList(-1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSwipeableListView = (SwipeableListView) findViewById(android.R.id.list);
        mFastScrollView = (FastScrollView) findViewById(R.id.fastScrollerView);

        // Places the progress indicator's end position at a fixed pixel dimension, with no
        // scaling.
        final int baseTargetDimen = getResources().getDimensionPixelSize(
                R.dimen.pull_to_refresh_progress_end_target);
        setProgressViewEndTarget(false, baseTargetDimen);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean isEventIntercepted = false;
        if (!isTouchingOrDraggingFastScroller(ev) &&
                !mSwipeableListView.isSwiping() && !mSwipeableListView.isScrolling()) {
            isEventIntercepted = super.onInterceptTouchEvent(ev);
        }
        return isEventIntercepted;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        boolean isTouchEventHandled = false;
        if (!isTouchingOrDraggingFastScroller(ev) &&
                !mSwipeableListView.isSwiping() && !mSwipeableListView.isScrolling()) {
            try {
                isTouchEventHandled = super.onTouchEvent(ev);
            } catch (final IllegalArgumentException e) {
                // Log and report the event as unhandled instead of crashing.
                Elog.errorWithThrowable(ListSwipeRefreshLayout.class, "onTouchEvent problem", e);
            }
            return isTouchEventHandled;
        }
        return false;
    }
}
