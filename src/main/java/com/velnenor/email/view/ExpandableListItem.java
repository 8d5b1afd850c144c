package com.velnenor.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base implementation of a ListView item's that can be animated when expanding or contracting.
 */
public class ExpandableListItem extends RelativeLayout {

    protected Context mContext;
    /**
     * A value of -1 means the item is not animating. Any other value scales the measured height.
     */
    private float mHeightPercent = -1.0f;
    private int mRealHeight;

    /**
     * @see View#View(Context)
     */
    public ExpandableListItem(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * @see View#View(Context, AttributeSet)
     */
    public ExpandableListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * @see View#View(Context, AttributeSet, int)
     */
    public ExpandableListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Get the height when not animation.
     *
     * @return Int
     */
    public int getRealHeight() {
        return mRealHeight;
    }

    /**
     * Query if animating.
     *
     * @return True, if animating.
     */
    public boolean isAnimating() {
        return mHeightPercent != -1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child layout is measured only when no real height is cached or when not animating.
        // During an animation the cached height is reused so the content keeps its full size.
        if (mRealHeight == 0 || mHeightPercent == -1.0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mRealHeight = getMeasuredHeight();
        }
        if (mHeightPercent != -1) {
            // Example: a real height of 200 at 0.25 gives 50 px, with the cast truncating toward
            // zero. A header percent above 1 makes the item taller than its real height.
            int measuredHeight = (int) (mRealHeight * mHeightPercent);
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }

    /**
     * Called right before the first onUpdateAnimation call is made. At this point the subclass
     * is allowed to do any layout changes to this view or its children.
     */
    public void onPreAnimation(float heightStartPercent, int realHeight) {
        mHeightPercent = heightStartPercent;
        mRealHeight = realHeight;
        // Transient state keeps the list from recycling this view in the middle of the animation.
        setHasTransientState(true);
    }

    /**
     * Called right after the last onUpdateAnimation call is made.
     */
    public void onPostAnimation() {
        mHeightPercent = -1;
        // Clearing the cached height forces the next measure to compute it again.
        mRealHeight = 0;
        setHasTransientState(false);
    }

    /**
     * Called when a animation update is made. At this point the subclass is not allowed to do
     * any layout changes to this view or its children.
     *
     * When the AnimationListener is marked for Layout then it set
     * {@link ExpandableListItem#mHeightPercent} but it will NOT call the onMeasure function and
     * change the apperance of the view. Therefor the subclass must do any layout changes in this
     * function that needs to be changed when {@link ExpandableListItem#onPreAnimation()} is called.
     *
     * @param heightPercent Percent, the height the View will scale to.
     */
    public void onUpdateAnimation(float heightPercent) {
        // Layout is requested only when the value actually changes.
        if (mHeightPercent != heightPercent) {
            requestLayout();
        }
        mHeightPercent = heightPercent;
    }
}
