/*
 * Passes scroll position changes from a single-child scroll view to two optional listeners. A
 * fast-scroll listener gets the raw offset, height and range on every change. A scrolling listener
 * gets throttled scroll events and top/bottom events. fling runs a separate ScrollerCompat only to
 * predict where the fling will stop, and onScrollChanged uses that prediction to hold back
 * intermediate events when the fling will end at an edge. Edge and drag callbacks go through a
 * main-thread Handler with one reusable runnable, which each new event cancels and reposts.
 * onFinishInflate must run before a scrolling listener receives changes, since it sets the child
 * and the handler.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.emailcommon.utility.Utility;

/**
 * A customized version of {@link MessageScrollView} supporting
 * {@link OnFastScrollListener} and {@link ScrollingListener}
 */
public class FastscrollableMessageScrollView extends MessageScrollView implements FastScrollable {
    /**
     * A repeated hit on the same edge within 420 ms (this delay plus DRAGGING_ANIMATION_DELAY) of
     * the previous one is reported at once; any other edge hit waits this long.
     */
    private static final int REACH_END_ANIMATION_DELAY = 120; //ms
    private static final int DRAGGING_ANIMATION_DELAY = 300; //ms
    /**
     * Sentinel for mFinalY when no fling is being tracked; the edge checks in onScrollChanged
     * compare mFinalY only with 0 and mContentHeight.
     */
    private static final int INACTIVE_FLING = -1;
    /**
     * Quiet period after the last scroll change before mFinalY is reset to INACTIVE_FLING.
     */
    private static final int SCROLL_END_CHECK_INTERVAL = 50; //ms
    private static final int THROTTLE_MILLISECONDS = 100;//ms

    /**
     * Never moves the view; it only computes the predicted end offset of a fling.
     */
    private ScrollerCompat mScroller;
    private OnFastScrollListener mFastScrollListener;
    private View mChild;
    private ScrollingListener mScrollingListener;
    private Handler mUiHandler;
    /**
     * Last event reported or scheduled. Starting as ON_TOP means scrolling up to offset 0 fires no
     * top event until some other event type has been recorded.
     */
    private EventType mLastEventType = EventType.ON_TOP;
    private boolean mIsDragging;
    /**
     * One shared instance: setType replaces the pending type, so removing and reposting it leaves
     * only the latest event scheduled.
     */
    private ScrollableRunnable mCallbackUpdateRunnable = new ScrollableRunnable();
    private long mTimeOfLastTop;
    private long mTimeOfLastBottom;
    /**
     * Maximum scroll offset, computed at the start of each fling; it stays 0 until the first
     * fling.
     */
    private int mContentHeight;
    private long mTimeOfLastEvent;
    private int mThrottleMilliseconds = THROTTLE_MILLISECONDS;
    /**
     * Predicted final Y of the current fling, or INACTIVE_FLING once scrolling has been quiet for
     * SCROLL_END_CHECK_INTERVAL.
     */
    private int mFinalY = INACTIVE_FLING;

    public FastscrollableMessageScrollView(final Context context) {
        this(context, null);
    }

    public FastscrollableMessageScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mScroller = ScrollerCompat.create(getContext());
    }

    @Override
    public void fling(final int velocityY) {
        super.fling(velocityY);
        // For example, a child bottom of 2000 and a view height of 800 give 1200, the largest
        // offset the prediction may reach.
        mContentHeight = getChildAt(0).getBottom() - getHeight();
        // Replays the same fling from the current offset with X fixed at 0, clamped to
        // 0..mContentHeight, so getFinalY gives the edge-clamped end point.
        mScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, mContentHeight);
        mFinalY = mScroller.getFinalY();
    }

    @Override
    public int getVerticalScreenSize() {
        return getHeight();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The scroll logic reads child 0 as the whole content, so any other child count is
        // rejected at inflation.
        if (getChildCount() != 1) {
            throw new IllegalStateException("This scroll view has to have exactly one child");
        }
        mChild = getChildAt(0);
        mUiHandler = Utility.getMainThreadHandler();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mIsDragging = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mIsDragging = false;
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        // The fast-scroll listener gets every change, unthrottled, even when no scrolling listener
        // is set.
        if (mFastScrollListener != null) {
            mFastScrollListener.onScroll(t, getHeight(), computeVerticalScrollRange());
        }
        if (mScrollingListener == null) {
            return;
        }

        final long current = SystemClock.uptimeMillis();

        final int childBottom = mChild.getBottom();
        int height = getHeight();

        // Restarts the 50 ms quiet timer on every change, so mFinalY is reset only after scrolling
        // has been still for that long.
        mUiHandler.removeCallbacks(mOnScrollEndedRunnable);
        mUiHandler.postDelayed(mOnScrollEndedRunnable, SCROLL_END_CHECK_INTERVAL);

        // Bottom is reached when the visible bottom meets the child's bottom while moving down,
        // and only once until another event is recorded. For example, with height 800 and child
        // bottom 2000, it is reached at t 1200.
        boolean isBottomReached =
                (height + t >= childBottom) && t > oldt
                        && mLastEventType != EventType.ON_BOTTOM;
        boolean isTopReached = t <= 0 &&  t < oldt && mLastEventType != EventType.ON_TOP;
        // Intermediate events are throttled to one per mThrottleMilliseconds (100 ms). They are
        // suppressed while the fling is known to end at an edge (mFinalY 0 or mContentHeight);
        // INACTIVE_FLING lets them through.
        boolean isIntermediateScrollEventAllowed = mTimeOfLastEvent + mThrottleMilliseconds < current
                && mFinalY != 0 && mFinalY != mContentHeight ;
        // A fling predicted to end at an edge right after a drag event cancels the pending drag
        // callback instead of delivering it.
        boolean isSwitchFromTouchToScroll = (mFinalY == 0 || mFinalY == mContentHeight)
                && mLastEventType == EventType.ON_SCROLL_DRAG;
        if (isTopReached) {
            mUiHandler.removeCallbacks(mCallbackUpdateRunnable);
            // A top hit within 420 ms of the previous one is reported at once. Otherwise it is
            // posted 120 ms later, and a later edge, intermediate or switch event can still cancel
            // it.
            if (mTimeOfLastTop + REACH_END_ANIMATION_DELAY + DRAGGING_ANIMATION_DELAY
                    > current) {
                mScrollingListener.onTopOrBottomReached();
            } else {
                mCallbackUpdateRunnable.setType(EventType.ON_TOP);
                mUiHandler.postDelayed(mCallbackUpdateRunnable, REACH_END_ANIMATION_DELAY);
            }
            mLastEventType = EventType.ON_TOP;
            mTimeOfLastEvent = current;
            mTimeOfLastTop = current;
        } else if (isBottomReached) {
            mUiHandler.removeCallbacks(mCallbackUpdateRunnable);
            if (mTimeOfLastBottom + REACH_END_ANIMATION_DELAY + DRAGGING_ANIMATION_DELAY
                    > current) {
                mScrollingListener.onTopOrBottomReached();
            } else {
                mCallbackUpdateRunnable.setType(EventType.ON_BOTTOM);
                mUiHandler.postDelayed(mCallbackUpdateRunnable, REACH_END_ANIMATION_DELAY);
            }
            mLastEventType = EventType.ON_BOTTOM;
            mTimeOfLastEvent = current;
            mTimeOfLastBottom = current;
        } else if (isIntermediateScrollEventAllowed) {
            // A fling scroll is reported directly, once per run of fling changes. While dragging,
            // the drag event is pushed back 300 ms on each allowed change, so onScroll fires 300
            // ms after the last allowed change.
            if (mLastEventType != EventType.ON_SCROLL_FLING && !mIsDragging) {
                mUiHandler.removeCallbacks(mCallbackUpdateRunnable);
                mScrollingListener.onScroll();
                mLastEventType = EventType.ON_SCROLL_FLING;
            } else if (mIsDragging) {
                mUiHandler.removeCallbacks(mCallbackUpdateRunnable);
                mCallbackUpdateRunnable.setType(EventType.ON_SCROLL_DRAG);
                mUiHandler.postDelayed(mCallbackUpdateRunnable, DRAGGING_ANIMATION_DELAY);
                mLastEventType = EventType.ON_SCROLL_DRAG;
            }
            // The throttle timestamp advances even when neither branch fired, such as during an
            // already reported fling.
            mTimeOfLastEvent = current;

        } else if (isSwitchFromTouchToScroll) {
            mUiHandler.removeCallbacks(mCallbackUpdateRunnable);
        }
    }

    @Override
    public void setOnFastScrollListener(final OnFastScrollListener listener) {
        mFastScrollListener = listener;
    }

    @Override
    public void updateFastscrollDraggingState(final boolean isDragging) {
        //it's not required to implement it
    }

    /**
     * Don't update states if scroller is inactive
     */
    Runnable mOnScrollEndedRunnable = new Runnable() {
        public void run() {
            // Lets intermediate events through again and ends edge suppression until the next
            // fling.
            mFinalY = INACTIVE_FLING;
        }
    };

    /**
     * Sets scrolling listener
     * @param listener scrolling listener
     */
    public void setScrollingListener(final ScrollingListener listener) {
        // The runnable reads mScrollingListener when it runs, so without this a pending callback
        // would go to the new listener.
        if (mScrollingListener != null) {
            mUiHandler.removeCallbacks(mCallbackUpdateRunnable);
        }
        mScrollingListener = listener;
    }

    /**
     * Event listener to be notified about general scroll state changes
     */
    public interface ScrollingListener {
        /**
         * Called both for flinging events and scrollbar dragging events
         */
        void onScroll();

        /**
         * Called when top or bottom of scrolling container is reached by any type of scrolling -
         * flinging or dragging
         */
        void onTopOrBottomReached();
    }

    /**
     * Types of scrolling action that are handled
     */
    private enum EventType {
        ON_TOP,
        ON_BOTTOM,
        ON_SCROLL_FLING,
        ON_SCROLL_DRAG,
    }

    /**
     * Used to send callbacks to client after a scrolling action is succesfully recognized as
     * pause or end
     */
    private class ScrollableRunnable implements Runnable {
        private EventType mType;

        public void run() {
            // ON_SCROLL_FLING is never passed to setType, because fling scrolls are reported
            // directly, so it falls through to default.
            switch (mType) {
                case ON_BOTTOM:
                case ON_TOP:
                    mScrollingListener.onTopOrBottomReached();
                    break;
                case ON_SCROLL_DRAG:
                    mScrollingListener.onScroll();
                    break;
                default:
                    break;
            }
        }

        public void setType(final EventType type) {
            mType = type;
        }
    }

}
