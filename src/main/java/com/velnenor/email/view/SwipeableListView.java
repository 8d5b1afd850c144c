package com.velnenor.email.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.MessagesAdapter;
import com.velnenor.email.activity.SwipeableMessageListItem;
import com.velnenor.email.activity.SwipeableMessageListItem.AnimationState;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.mail.log.Elog;

/**
 * A {@link ListView} that supports the swipe actions.
 */
public class SwipeableListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * True from the first non-idle scroll state until idle again. While it is true, all swipe
     * handling is bypassed.
     */
    private boolean mScrolling;

    private SwipeableMessageListItem mSwipeView;

    // Motion down coordinates
    private float mStartX;
    private float mStartY;

    private boolean mIntercepted;

    /**
     * Width of the strip along the leading edge (left, or right in RTL) where a new touch is left
     * to the list.
     */
    private int mEdgePadding;

    private int mTouchSlop;

    private MessagesAdapter mAdapter;

    // Hold information about if the current layout direction is right to left or left to right.
    private boolean mIsRightToLeft;

    public SwipeableListView(Context context) {
        super(context);
        init(context);
    }
    /**
     * Initialize this class with basic parameters.
     */
    private void init(Context context) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        Resources res = context.getResources();
        mEdgePadding = res.getDimensionPixelSize(R.dimen.swipe_edge_padding);
        // Read once, so a later locale change does not move the edge strip.
        mIsRightToLeft = UiUtilities.isRtlLocale();

        setOnScrollListener(this);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Passes a copy of the event as a cancel event to the list's own touch handling.
     *
     * @param event MotionEvent
     */
    private void sendCancelEventToParent(MotionEvent event) {
        // Works on a copy so the caller's event keeps its real action; the copy is recycled after
        // use.
        event = MotionEvent.obtain(event);
        event.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(event);
        event.recycle();
    }

    private boolean shouldIgnoreSwipe(MotionEvent event) {
        if (mScrolling) {
            return true;
        }
        if (!Preferences.getInstance(getContext()).isSwipeToOrganizeOrDelete()) {
            return true;
        }
        float eventX = event.getX();

        // A swipe already under way keeps receiving events even inside the edge strip. The
        // scrolling and preference checks still come first.
        if (mSwipeView != null) {
            return false;
        }
        return (!mIsRightToLeft && eventX < mEdgePadding ||
                mIsRightToLeft && eventX > getWidth() - mEdgePadding);
    }

    /**
     * Find out if the list view is currently scrolling or not.
     *
     * @return True if the list view is scrolling.
     */
    public boolean isScrolling() {
        return mScrolling;
    }

    /**
     * @return True if there is a list item currently being swiped.
     */
    public boolean isSwiping() {
        return mSwipeView != null &&
                mSwipeView.getAnimationState() != AnimationState.IDLE;
    }

    @Override
    protected void layoutChildren() {
        try {
            // ListView throws IllegalStateException when adapter content changes without
            // notifyDataSetChanged. Here the layout pass is logged and dropped instead of
            // crashing.
            super.layoutChildren();
        } catch (IllegalStateException e) {
            Elog.printError(SwipeableListView.class, "layoutChildren(): IllegalStateException catched");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture never continues a row from an earlier one.
            mSwipeView = null;
        }
        if (shouldIgnoreSwipe(event)) {
            return super.onInterceptTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                mIntercepted = false;
                // pointToPosition gives -1 off any row, so the index is negative and getChildAt
                // returns null. The instanceof test below then falls through to the list.
                View itemView = getChildAt(pointToPosition((int) event.getX(),
                        (int) event.getY()) - getFirstVisiblePosition());
                if (!(itemView instanceof SwipeableMessageListItem)) {
                    return super.onInterceptTouchEvent(event);
                }
                // Down touch inside a list item, start handling touch here:
                mSwipeView = (SwipeableMessageListItem) itemView;
                mSwipeView.handleTouch(event, mIntercepted);
                // A row still animating from an earlier swipe takes the whole gesture away from
                // the list.
                if (mSwipeView.getAnimationState() == AnimationState.ANIMATING) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float deltaX = Math.abs(event.getX() - mStartX);
                float deltaY = Math.abs(event.getY() - mStartY);

                // Lean more towards horizontal
                boolean moved = ((deltaX > deltaY *2) && deltaX > mTouchSlop);
                if (moved) {
                    // Cancel the list's own handling of this touch sequence
                    sendCancelEventToParent(event);

                    // ... and from this point on, consume all events of this touch sequence.
                    mIntercepted = true;
                    // Returning true routes the rest of the gesture to onTouchEvent and sends
                    // ACTION_CANCEL to the child.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Do nothing.
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrolling = scrollState != OnScrollListener.SCROLL_STATE_IDLE;
        // Any scroll clears swipe states, so rows do not stay half-swiped while the list moves.
        if (mScrolling && mAdapter != null) {
            mAdapter.clearSwipeStates();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shouldIgnoreSwipe(event)) {
            return super.onTouchEvent(event);
        }

        View itemView;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                itemView = getChildAt(pointToPosition((int) event.getX(),
                        (int) event.getY()) - getFirstVisiblePosition());
                if (!(itemView instanceof SwipeableMessageListItem)) {
                    return super.onTouchEvent(event);
                }
                mSwipeView = (SwipeableMessageListItem) itemView;
                mSwipeView.handleTouch(event, mIntercepted);
                // The row took the down event as a swipe, so the list must not also treat it as a
                // tap or the start of a scroll.
                if (mSwipeView.getSwipeState() != SwipeableMessageListItem.SwipeState.NOT_STARTED) {
                    sendCancelEventToParent(event);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mSwipeView != null) {
                    AnimationState startingState = mSwipeView.getAnimationState();
                    if (mSwipeView.handleTouch(event, mIntercepted)) {
                        if (startingState == AnimationState.IDLE) {
                            // There was something in the event stream that made us think that the
                            // touch sequence should be part of this list. Send a cancel event to
                            // the parent, so that it don't react on the touch.
                            sendCancelEventToParent(event);
                            // Stops this list and its ancestors from intercepting until the
                            // gesture ends.
                            requestDisallowInterceptTouchEvent(true);
                        }
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mSwipeView != null) {
                    if (mSwipeView.handleTouch(event, mIntercepted)) {
                        mSwipeView = null;
                        return true;
                    }
                }
                // Cleared on both paths so the next gesture starts fresh; a stale mSwipeView would
                // bypass the edge-strip check.
                mSwipeView = null;
                break;
        }
        return super.onTouchEvent(event);
    }
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Only a MessagesAdapter gets its swipe states cleared on scroll.
        if (adapter instanceof MessagesAdapter) {
            mAdapter = (MessagesAdapter) adapter;
        } else {
            mAdapter = null;
        }
    }

}
