package com.velnenor.email.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;

/**
 * Draws a handle over a FastScrollView, fades it after inactivity, and lets the user drag it to
 * scroll the wrapped child. Subclasses must keep the (Context, FastScrollView) constructor.
 */
public class FastScroller {

    /**
     * The fade is driven by redraws rather than repeated posts. run() starts the clock, and
     * drawScrollbar keeps invalidating until the alpha reaches 0.
     */
    public class ScrollFade implements Runnable {

        public static final int ALPHA_MAX = 255;

        /** Total time to fade, in ms. */
        public static final long FADE_DURATION = 200;

        /** Point in time, in ms, where fading began. */
        long mStartTime;

        /** The length of the fade */
        long mFadeDuration;

        public boolean mStarted;

        /**
         * Returns the alpha for the scrollbar handle (thumb).
         *
         * @return Alpha value between 0 and ALPHA_MAX
         */
        int getAlpha() {
            if (!mStarted) {
                return ALPHA_MAX;
            }

            long now = SystemClock.uptimeMillis();
            if (now > mStartTime + mFadeDuration) {
                return 0;
            }

            // Fades linearly. For example, 100 ms into a 200 ms fade gives 255 - 25500 / 200 =
            // 128.
            return (int) (ALPHA_MAX - ((now - mStartTime) * ALPHA_MAX) / mFadeDuration);
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            if (!mStarted) {
                // Started, start fading the scrollbar
                startFade();
                mFastScrollView.invalidate();
            } 
            
            // Only the handle strip is invalidated; later frames come from drawScrollbar's own
            // invalidate.
            if (getAlpha() > 0) {
                int y = mScrollbarTopY;
                int viewWidth = mFastScrollView.getWidth();
                mFastScrollView.invalidate(0,y, viewWidth, y + mScrollbarHeight);
            } else {
                mStarted = false;
                removeScrollbar();
            }
        }

        void startFade() {
            mFadeDuration = FADE_DURATION;
            mStartTime = SystemClock.uptimeMillis();
            mStarted = true;
        }
    }

    protected final FastScrollView mFastScrollView;

    /** Whether the scrollbar is visible or not. */
    private boolean mScrollbarVisible;
    protected int mOldSectionIndex;
    protected Drawable mCurrentScrollbar;
    private boolean mDragging;
    protected final Context mContext;
    private Handler mHandler;
    /** Width of the touchable area of the scrollbar. */
    private int mScrollbarTouchWidth;
    protected SectionIndexerPercentage mSectionIndexable;
    /** Height of the scroll bar drawable. */
    protected int mScrollbarHeight;
    /** Width of the scroll bar drawable. */
    private int mScrollbarWidth;
    private ScrollFade mScrollFade;
    private boolean mIsRightToLeft;
	protected boolean mChangedBounds;
	private View mDraggingView;
	private int mFastscrollerStartFadeDelay;
	private int mPreviousPositionY;
    boolean mOnlySliderIsTouchable;
    
    /** The max position that the Scrollerbar can have, i.e FastScrollView.getHeight - mScrollbarHeight */
	private int mMaxScrollerbarY;
    /** The top position of the Scrollerbar */
    protected int mScrollbarTopY;

    public FastScroller(Context context, FastScrollView fastScrollView) {
        mScrollFade = new ScrollFade();
        mHandler = new Handler();
        mFastScrollView = fastScrollView;
        mContext = context;
        init();
    }

    private void init() {
        // Without this, the layout skips its own drawing and the handle would never be painted.
        mFastScrollView.setWillNotDraw(false);
        // The RTL check is made once at construction. For RTL, both the handle and its touch strip
        // sit on the left edge.
        mIsRightToLeft = UiUtilities.isRtlLocale();
        mScrollbarTouchWidth = mContext.getResources().getDimensionPixelSize(R.dimen.fast_scroller_touch_width);
    }

    /**
     * Set the top position of the scrollbar, will not bring the scrollbar outside the limit of the FastScrollView.
     * @param y
     */
    private void setBoundedScrollbarPosition(int y) {
        // Clamps the top to [0, view height - handle height]. min is applied last, so a view
        // shorter than the handle gets a negative top.
        mScrollbarTopY = Math.max(y, 0);
        mScrollbarTopY = Math.min(mScrollbarTopY, mFastScrollView.getHeight() - mScrollbarHeight);
    }

    /**
     * Translate the position of the viewstrop to the position of the scrollbottom
     * and set the position of the scrollbar in pixels.
     *
     * @param position The position of the slider
     */
    private void setScrollbarPositionFromScrolledToPosition(int position) {
        // For example, a scrollable distance of 1000 px and a maximum top of 200 give a scaling of
        // 0.2, so position 500 puts the top at 100.
        setBoundedScrollbarPosition((int) (position * getScaling()));
    }

    /**
     * Calculate the top position taking the height into account and putting
     * y at about the center of the height, thats bounded by the limit of FastScrollView.
     *
     * @param height The height of the viewstrop
     * @param y
     * @return The top pixel of the top of the slider
     */
    protected int calculateTopY(int height, int y) {
        int scrollbarHalfHeight = height / 2;
        // For example, with a view of 800, height 100 and y 400, the top is 350; with y 20, it
        // clamps to 0.
        return Math.max(0, Math.min(mFastScrollView.getHeight() - height, y - scrollbarHalfHeight));
    }

    public void draw(Canvas canvas) {
        if (!mScrollbarVisible) {
            return;
        }

        // Draw the scrollbar
        drawScrollbar(canvas, getScrollerbarCenterY());

        if (mDragging) {
        	drawWhenDragging(canvas, getScrollerbarCenterY());
        }
    }

    /**
     * Draw thehandle of the scrollbar.
     * 
     * @param canvas
     * @param scrollBarCenterY The Y coordinate to draw in
     */
    protected void drawScrollbar(Canvas canvas, final int scrollBarCenterY) {

        final int x = mFastScrollView.getWidth();
        final int alpha = mScrollFade.getAlpha();
        mCurrentScrollbar.setAlpha(alpha);

        // The handle narrows as it fades. For example, width 20 at alpha 128 draws 20 * 128 / 255
        // = 10 px.
        final int width = (mScrollbarWidth * alpha) / ScrollFade.ALPHA_MAX;

        final int left = mIsRightToLeft ? 0 : x - width;
        final int right = mIsRightToLeft ? width : x;

        mCurrentScrollbar.setBounds(left, 0, right, mScrollbarHeight);
        mChangedBounds = true;

        // Bounds start at y 0, so the canvas is shifted to the handle's top and shifted back
        // afterwards.
        canvas.translate(0, mScrollbarTopY);
        mCurrentScrollbar.draw(canvas);
        canvas.translate(0, -mScrollbarTopY);

        // Reaching alpha 0 while drawing ends the fade and hides the scrollbar.
        if (alpha == 0) {
            mScrollFade.mStarted = false;
            removeScrollbar();
        } else {
            // Keep on drawing
            mFastScrollView.invalidate(0, mScrollbarTopY, x, mScrollbarTopY + mScrollbarHeight);
        }
    }

	/**
     * Hook for drawing while the scrollbar is being dragged.
     * @param canvas
     * @param scrollBarCenterY The Y coordinate to draw in
     */
    protected void drawWhenDragging(Canvas canvas, final int scrollBarCenterY) {
       
    }
    
    protected Object getCurrentSection() {
    	return getSectionByIndex(getCurrentSectionIndex());
    }

    protected int getCurrentSectionIndex() {
    	if (mSectionIndexable != null) {
    		return mSectionIndexable.getSectionForPercentage(getPercentage());
    	}
    	return -1;
    }

    /**
     * Retrieves the view to be shown based on the section text while dragging the scrollbar
     * 
     * @return the view which represents the section.
     */
    public View getDraggingView() {
        return mDraggingView;
    }

    /**
     * Retrieves the delay when scrollbar will start fading.
     * 
     * @return The time where FastScroller will start it's fade in ms
     */
    public int getFastscrollerStartFadeDelay() {
        return mFastscrollerStartFadeDelay;
    }

    /**
     * Translate the position of the scrollbar to a value from 0 to 1
     *
     * @return An value between 0 and 1
     */
    protected float getPercentage() {
        // Gives 0 with the handle at the top and 1 at the maximum top position.
        return (float) mScrollbarTopY / (float) mMaxScrollerbarY;
    }

    /**
     * Retrieves the ratio between the max of the viewstrop and the height of the drawable.
     * If the scrollable distance is negative or zero it returns 1
     * 
     * @return
     */
    protected float getScaling() {       
        int maxValue = getVerticalScrollRange() - mFastScrollView.getVerticalScreenSize();
       // When the content does not exceed the screen, 1 is returned, so positions pass through
       // unscaled.
       return maxValue > 0 ? mMaxScrollerbarY / (float) maxValue : 1;
    }

    /**
     * Returns the runnable that fades the scrollbar.
     * 
     * @return
     */
    public ScrollFade getScrollFade() {
        return mScrollFade;
    }

    /**
     * Returns the top Y coordinate of the scrollbar.
     *
     * @return The top Y coordinate of the scrollbar.
     */
    public int getScrollbarTopY() {
        return mScrollbarTopY;
    }
    
    /**
     * Get position to be used to draw the middle of the scrollbar
     *
     * @return The focus position of the scrollbar.
     */
    protected int getScrollerbarCenterY() {
        return mScrollbarTopY + (mScrollbarHeight / 2);
    }

    /**
     * Never returns null. A missing indexer, an index out of range (including -1) or a null entry
     * all give "".
     */
    protected Object getSectionByIndex(int index) {
    	Object[] sections = null;
       	if (mSectionIndexable != null) {
    		sections = mSectionIndexable.getSections();
    	
	    	if (index >= 0 && sections != null && index < sections.length) {
	    		Object section = sections[index];
	            if (section == null) {
	            	return "";
	            }
	    		return section;
	    	} 
    	}
    	return "";
    }

    /**
     * Returns the total length of the list.
     *
     * @return The total length of the list.
     */
    protected int getVerticalScrollRange() {
    	return mFastScrollView.getVerticalScrollRange();
    }

    /**
     * Shows the scrollbar and schedules its fade.
     * 
     * @param y the position of vertical scrollbar.
     */
    protected void handleScrollbar(final int y) {
        // Recorded so that onScroll with an unchanged position returns early.
        mPreviousPositionY = y;
        // Re-shows the handle when hidden or mid-fade. Clearing mStarted afterwards restores full
        // alpha, because getAlpha returns ALPHA_MAX while not started.
        if (!mScrollbarVisible || mScrollFade.mStarted) {
            mScrollbarVisible = true;
            mCurrentScrollbar.setAlpha(ScrollFade.ALPHA_MAX);
            mFastScrollView.invalidate();
        }

        mHandler.removeCallbacks(mScrollFade);
        mScrollFade.mStarted = false;
        // No fade is scheduled during a drag; ACTION_UP in onTouchEvent schedules it instead.
        if (!mDragging) {
            mHandler.postDelayed(mScrollFade, getFastscrollerStartFadeDelay());
        }
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * Determines whether the coordinates are within the bounds of the scroll bar.
     *
     * @param event The motion event.
     *
     * @return Whether the coordinates are within the bounds of the scroll bar.
     */
    public boolean isTouchingScrollbar(MotionEvent event) {
        // When mOnlySliderIsTouchable is false, the whole height of the touch strip counts as the
        // scrollbar.
        boolean withinYBorders = (event.getY() >= mScrollbarTopY && event.getY() <= mScrollbarTopY
                + mScrollbarHeight) | !mOnlySliderIsTouchable;               
                
        final int barLeft;
        final int barRight;

        if (mIsRightToLeft) {
            barLeft = 0;
            barRight = mScrollbarTouchWidth;
        } else {
            barLeft = mFastScrollView.getWidth() - mScrollbarTouchWidth;
            barRight = mFastScrollView.getWidth();
        }

        // The touch strip width comes from fast_scroller_touch_width and is independent of the
        // drawable width.
        boolean withinXBorders = event.getX() >= barLeft && event.getX() <= barRight;

        return  withinXBorders && withinYBorders;
    }

    /**
     * Let the fast scroller handle touch events that starts at the fast
     * scroller.
     *
     * @param ev The motion event.
     * @return {@code true} if the event should be consumed.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN on a visible handle starts a drag at this stage.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mScrollbarVisible && isTouchingScrollbar(ev)) {
                mDragging = true;
                startDragging();
                return true;
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.email.view.OnFastScrollListener#onScroll(int, int, int)
     */
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An unchanged position does nothing at all, not even restarting the fade timer.
        if (firstVisibleItem == mPreviousPositionY) {
            return;
        }
        // The handle only follows the content when the content is at least as tall as the view.
        // During a drag, the finger position owns the handle instead.
        if (getVerticalScrollRange() >= mFastScrollView.getHeight() && !mDragging) {
            setScrollbarPositionFromScrolledToPosition(firstVisibleItem);
            updateScrollbarBound();
        }
        
        handleScrollbar(firstVisibleItem);        
    }
    
    /**
     * The section have been changed, define what should be done here
     * 
     */
    protected void onSectionChanged(int newSection, int oldSection) {
    	// Override this when needed
    }

    /**
     * Called by the view when it is resized.
     *
     * @param w Current width of this view.
     * @param h Current height of this view.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mCurrentScrollbar != null) {
            // Bounds assume the right edge; drawScrollbar sets them again on every frame.
            mCurrentScrollbar.setBounds(w - mScrollbarWidth, 0, w, mScrollbarHeight);
        }
        // For example, a view of 800 and a handle of 100 give a maximum top of 700.
        mMaxScrollerbarY = mFastScrollView.getHeight() - mScrollbarHeight;
    }

    /**
     * Let the fast scroller handle touch events that starts at the fastscroller.
     *
     * @param ev The motion event.
     * @return {@code true} if the event should be consumed.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isTouchingScrollbar(ev)) {
                mDragging = true;
                startDragging();
                // A pending fade is cancelled so the handle stays visible while it is held.
                mHandler.removeCallbacks(mScrollFade);
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mDragging) {
                mDragging = false;
                stopDragging();
                mHandler.removeCallbacks(mScrollFade);
                mHandler.postDelayed(mScrollFade, getFastscrollerStartFadeDelay());
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (mDragging) {
                float y = ev.getY();
                // The finger centers the handle. For example, y 400 with a 100 px handle gives top
                // 350, which is then clamped.
                setBoundedScrollbarPosition((int) (y - (mScrollbarHeight / (float) 2)));
                scrollTo(getPercentage());

                mFastScrollView.postInvalidateDelayed(100);

                return true;
            }
        }

        return false;
    }

    public void onViewsReady() {
    }

    protected void removeScrollbar() {
        mScrollbarVisible = false;
        mFastScrollView.invalidate();
    }

    /**
     * Scrolls the view when scrollbar is being dragged
     *
     * @param percentage Relative scroll position, from 0 to 1
     */
    protected void scrollTo(float percentage) {
        updateSections(getCurrentSectionIndex());
        // For example, a percentage of 0.5 with range 3000 and view height 800 gives a scrollY of
        // 1100.
        mFastScrollView.getChild().setScrollY((int) (percentage * (getVerticalScrollRange() - mFastScrollView.getHeight())));
    }

    
    /**
     * Sets the view to be shown based on the section text while dragging the scrollbar
     * @param view
     */
    public void setDraggingView(View view) {
        mDraggingView = view;
    }

    /**
     * Sets the delay when scrollbar will start fading.
     * 
     * @param fastscrollerStartFadeDelay The time for fastscroller to start fade in ms
     */
    public void setFastscrollerStartFadeDelay(int fastscrollerStartFadeDelay) {
        mFastscrollerStartFadeDelay = fastscrollerStartFadeDelay;
    }
    
    /**
     * @param scrollFade The scrollFade the set
     */
    public void setScrollFade(ScrollFade scrollFade) {
        mScrollFade = scrollFade;
    }

    /**
     * @param drawable The drawable to set
     */
    public void setScrollbarDrawable(Drawable drawable) {
        mCurrentScrollbar = drawable;
        mScrollbarWidth = mCurrentScrollbar.getIntrinsicWidth();
        mScrollbarHeight = mCurrentScrollbar.getIntrinsicHeight();
        mChangedBounds = true;
    }

    /**
     * This method kicks in when we start dragging the scroll bar.
     */
    protected void startDragging() {
        // Cancel any ongoing touch handling in the child.
        MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        // A synthetic CANCEL makes the child drop its own press or scroll handling before the drag
        // takes over.
        mFastScrollView.getChild().dispatchTouchEvent(cancelEvent);
        cancelEvent.recycle();
        
        if (mDraggingView != null) {
            mDraggingView.setVisibility(View.VISIBLE);
        }
        mFastScrollView.updateFastscrollDraggingState(true);
    }
    
    public void stop() {
        removeScrollbar();
    }
    
    /**
     * This method kicks in when we stop dragging the scroll bar.  
     */
    protected void stopDragging() {
        if (mDraggingView != null) {
        	mDraggingView.setVisibility(View.GONE);
        }
        mFastScrollView.updateFastscrollDraggingState(false);
    }
    
    protected void updateScrollbarBound() {
        // drawScrollbar sets mChangedBounds on every frame, so this resets the bounds to the right
        // edge after any drawn frame.
        if (mChangedBounds) {
            int x = mFastScrollView.getWidth();
            mCurrentScrollbar.setBounds(x - mScrollbarWidth, 0, x, mScrollbarHeight);
            mChangedBounds = false;
        }
    }

    protected void updateSections(int section) {
        // mOldSectionIndex starts at 0, so reaching section 0 first raises no onSectionChanged
        // call.
        if (section != mOldSectionIndex) {
            onSectionChanged(section, mOldSectionIndex);
            mOldSectionIndex = section;
        }
    }
}
