/*
 * Reports list scrolling and section changes to a fast-scroll listener, and reports reaching the
 * top or bottom to a position listener. setAdapter swaps the adapter and registers an
 * AdapterDataSetObserver, which builds a fresh SectionIndexerPercentageAdapter from the adapter on
 * every data change; window attach and detach re-register or drop that observer. onScroll forwards
 * a scroll only when the list is longer than its visible window and the offset actually moved,
 * then checks the edges. Edge callbacks are held back while the fast-scroll thumb is dragged and
 * re-checked when the drag state changes.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

public class FastScrollListView extends SwipeableListView implements FastScrollable {

    private OnFastScrollListener mOnFastScrollListener;
    private AdapterDataSetObserver mDataSetObserver;
    private ListPositionListener mListPositionListener;
    private ListAdapter mAdapter;
    /**
     * Visible item count from the last forwarded scroll; it stays 0 until one arrives, so before
     * that hasEnoughItems is true for any list.
     */
    private int mVisibleItemCount;
    private boolean mIsDragging;
    /**
     * Last vertical scroll offset seen by onScroll, so repeated calls at the same offset are not
     * forwarded.
     */
    private int mOldScrollY;

    private class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            if (mOnFastScrollListener != null) {
                mOnFastScrollListener.onSectionsChanged(createPercentageAdapter());
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            if (mOnFastScrollListener != null) {
                mOnFastScrollListener.onSectionsChanged(createPercentageAdapter());
            }
            smoothScrollBy(0, 0);
        }
    }

    public FastScrollListView(Context context) {
        super(context);
    }

    public FastScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private SectionIndexerPercentageAdapter createPercentageAdapter() {
        return new SectionIndexerPercentageAdapter((SectionIndexer) mAdapter, mAdapter.getCount());
    }

    private final boolean isFirstItemShowing() {
        return computeVerticalScrollOffset() <= 0;
    }

    /**
     * True only when the final adapter position is the last visible child and fits entirely inside
     * the view.
     */
    private final boolean isLastItemShowing() {
        final int count = getCount();
        final int lastVisiblePosition = count - 1;
        if (lastVisiblePosition >= 0 && lastVisiblePosition == getLastVisiblePosition()) {
            final View last = getChildAt(getChildCount() - 1);
            final int lastItemHeight = last.getHeight();
            if (lastItemHeight > 0) {
                // Fraction of the last item inside the view: height 1000, top 900 and item height
                // 100 give 1.0, which counts as shown; top 950 gives 0.5, which does not. An item
                // of zero height returns false.
                float comparePercent = (float) (getHeight() - last.getTop()) / lastItemHeight;
                return comparePercent >= 1;
            }
        }
        return false;
    }

    private void shouldSendPositionCallback() {
        if (mListPositionListener != null && !mIsDragging) {
            // Tells listeners whether the list fills at least as many rows as were last visible.
            final boolean hasEnoughItems = getCount() >= mVisibleItemCount;
            if (isFirstItemShowing()) {
                mListPositionListener.onTopReached(hasEnoughItems);
            }
            if (isLastItemShowing()) {
                mListPositionListener.onBottomReached(hasEnoughItems);
            }
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public int getVerticalScreenSize() {
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only rebuilds the observer that onDetachedFromWindow dropped, so an attach right after
        // setAdapter does not register a second one.
        if (mAdapter != null && mDataSetObserver == null) {
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mDataSetObserver = null;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Skips lists that fit on screen, for example 5 items with 5 visible.
        if (totalItemCount - visibleItemCount > 0) {
            int newScrollY = computeVerticalScrollOffset();
            if (mOnFastScrollListener != null && newScrollY != mOldScrollY) {
                mOnFastScrollListener.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
                mVisibleItemCount = visibleItemCount;
                shouldSendPositionCallback();
            }
            mOldScrollY = newScrollY;
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter must lose its observer before replacement, or its changes would keep
        // rebuilding sections for the new one.
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        super.setAdapter(mAdapter);
        if (mAdapter != null) {
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        if (mAdapter instanceof SectionIndexer) {
            mOnFastScrollListener.onSectionsChanged(createPercentageAdapter());
        }
    }

    public void setListPositionListener(ListPositionListener listener) {
        mListPositionListener = listener;
    }

    @Override
    public void setOnFastScrollListener(OnFastScrollListener listener) {
        mOnFastScrollListener = listener;
    }

    @Override
    public void updateFastscrollDraggingState(boolean isDragging) {
        mIsDragging = isDragging;
        // Edge callbacks were suppressed during the drag, so the edges are checked again as soon
        // as the state changes.
        shouldSendPositionCallback();
    }
}
