package com.velnenor.email.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.annotation.Keep;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velnenor.emailcommon.utility.Utility;

import java.util.ArrayList;

/**
 * Class that handles all animations for {@link ExpandableListItem} in a {@link ListView}.
 */
public class ExpandableAnimationHandler {

    /**
     * Both values are in milliseconds.
     */
    private static final int ANIMATION_DURATION = 300;
    private static final int ABORT_ANIMATION_TIMER = 100;
    private ObjectAnimator mAnimator;
    private ArrayList<ExpandableListItem> mAnimationItems = new ArrayList<ExpandableListItem>();
    private ExpandableListItem mAnimationHeader;

    private int mAnimationHeight;
    private int mMaxAnimationHeight;
    private int mFirstAddedPosition;
    private int mLastAddedPosition;
    private String mAnimationId;

    private int mHeaderStartHeight;
    private float mHeaderHeightDeltaPercent;

    private boolean mExpanding;
    private BaseAdapter mAdapter;
    private ListView mListView;
    private View mClickedHeader;

    /**
     * Constructor.
     *
     * @param adapter BaseAdapter
     * @param listView ListView
     */
    public ExpandableAnimationHandler(BaseAdapter adapter, ListView listView){
        mAdapter = adapter;
        mListView = listView;
    }

    /**
     * Runs from the animator's end callback and from the abort timer. Every item is restored and
     * the list is re-enabled before the state is cleared. notifyDataSetChanged comes last so rows
     * are rebound at their normal heights.
     */
    private void animationEnd() {
        if (mAnimationHeader != null) {
            mAnimationHeader.onPostAnimation();
        }

        for (ExpandableListItem item : mAnimationItems) {
            item.onPostAnimation();
        }
        mListView.setEnabled(true);
        mAnimationItems.clear();
        mAnimator = null;
        mAnimationId = null;
        mClickedHeader = null;
        mAnimationHeader = null;
        mAdapter.notifyDataSetChanged();
    }

    private boolean canAddMoreToAnimation() {
        // Items stop joining once their summed height reaches the visible space below the clicked
        // header.
        return mAnimator != null && mAnimationHeight < mMaxAnimationHeight;
    }

    /**
     * Adds a {@link ExpandableListItem} header to the animation.
     *
     * Make sure that the header measured height is same as the mClickedHeader measured height,
     * otherwise the ListView might get weird half visible items.
     *
     * The header should only be added once.
     *
     * @param header ExpandableListItem
     */
    public void addAnimationHeader(ExpandableListItem header) {
        mAnimationHeader = header;
        mAnimationHeader.requestLayout();
        // A height spec of 0 is UNSPECIFIED, so the header is measured at its natural height for
        // the list's width.
        mAnimationHeader.measure(View.MeasureSpec.makeMeasureSpec(mListView.getMeasuredWidth(),
                View.MeasureSpec.EXACTLY), 0);
        // Example: the clicked header was 100 px and the new header measures 80 px. Then 100 / 80
        // - 1 = 0.25, and onPreAnimation gets 1.25, so the header starts at its old 100 px.
        mHeaderHeightDeltaPercent = mHeaderStartHeight / (float) mAnimationHeader
                .getMeasuredHeight() - 1.0f;
        mAnimationHeader.onPreAnimation(mHeaderHeightDeltaPercent + 1.0f,
                mAnimationHeader.getMeasuredHeight());
    }

    /**
     * Adds a {@link ExpandableListItem} to the animation.
     *
     * The first added item sets the first position of the animation, each added item sets the
     * last position of the animation.
     *
     * @param item ExpandableListItem
     * @param listViewPosition Int, the list view position of the item.
     * @return True, if item was added to the animation.
     */
    public boolean addAnimationItem(ExpandableListItem item, int listViewPosition) {
        // Duplicates are rejected, as are items that arrive once the animation is full or has
        // ended.
        if (!canAddMoreToAnimation() || mAnimationItems.contains(item)) {
            return false;
        }
        item.requestLayout();
        item.measure(View.MeasureSpec.makeMeasureSpec(mListView.getMeasuredWidth(),
                View.MeasureSpec.EXACTLY), 0);
        // Expanding items start at zero height and contracting ones at full height.
        item.onPreAnimation(mExpanding ? 0.0f : 1.0f, item.getMeasuredHeight());
        if (mAnimationItems.isEmpty()) {
            mFirstAddedPosition = listViewPosition;
        }
        mLastAddedPosition = listViewPosition;
        mAnimationHeight += item.getMeasuredHeight();
        mAnimationItems.add(item);
        // The first accepted item starts the animator. Later items join the animation while it
        // runs.
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
        return true;
    }

    /**
     * Compares a string id with the current animations string id.
     *
     * @param animationId String
     * @return True if the input is equal to the current animation id.
     */
    public boolean equalsAnimationId(String animationId) {
        // animationId must not be null. The result is false when no animation is running, because
        // mAnimationId is then null.
        return animationId.equalsIgnoreCase(mAnimationId);
    }

    /**
     * Get the current animation id.
     *
     * @return String
     */
    public String getAnimationId() {
        return mAnimationId;
    }

    /**
     * Is the list view animating or not.
     *
     * @return True if animating.
     */
    public boolean isAnimating() {
        return  mAnimator != null;
    }

    /**
     * Query if a item is part of the current animation or not.
     *
     * @param animationId String
     * @param listViewPosition Int, the ListView position to test.
     * @return True if listViewPosition is part of current animation.
     */
    public boolean isPartOfAnimation(String animationId, int listViewPosition) {
        // While room remains, any position with a matching id belongs to the animation. Once it is
        // full, only positions from the first to the last added item do.
        return mAnimator != null && animationId.equalsIgnoreCase(mAnimationId)
                && (canAddMoreToAnimation()
                || (listViewPosition >= mFirstAddedPosition
                && listViewPosition <= mLastAddedPosition));
    }

    /**
     * Prepares the animation handler to start an animation from the view header.
     *
     * @param header View
     */
    public void prepareToStartAnimation(View header) {
        if (!isAnimating()) {
            mClickedHeader = header;
        }
    }

    /**
     * Value function for the animator.
     *
     * This function should be marked keep because otherwise it might be deleted by ProGuard.
     *
     * @param value Float
     */
    @Keep
    void setAnimationPercent(float value) {
        if (mAnimationHeader != null) {
            // The header percent is 1 + d * (1 - value). With d = 0.25 it goes from 1.25 at value
            // 0 to 1.0 at value 1.
            mAnimationHeader.onUpdateAnimation(1.0f - mHeaderHeightDeltaPercent * value
                    + mHeaderHeightDeltaPercent);
        }
        int size = mAnimationItems.size();
        int i = 0;
        if (mExpanding) {
            // Items open one after another in the order they were added. Example: heights 50 and
            // 50 at value 0.75 give 75 px, so the first item is full and the second is at 25 / 50
            // = 0.5.
            float mCurrentItemHeight = (mAnimationHeight) * value;
            for (; i < size; i++) {
                ExpandableListItem item = mAnimationItems.get(i);
                float realHeight = item.getRealHeight();
                if (mCurrentItemHeight < realHeight) {
                    item.onUpdateAnimation(mCurrentItemHeight / realHeight);
                    break;
                } else {
                    item.onUpdateAnimation(1.0f);
                    mCurrentItemHeight -= realHeight;
                }
            }
        } else {
            // Contracting works the same way but starts from the last added item.
            i = size - 1;
            float mCurrentItemHeight = (mAnimationHeight) * value;
            for (; i >= 0; i--) {
                ExpandableListItem item = mAnimationItems.get(i);
                float realHeight = item.getRealHeight();
                if (mCurrentItemHeight < realHeight) {
                    item.onUpdateAnimation(1.0f - (mCurrentItemHeight / realHeight));
                    break;
                } else {
                    item.onUpdateAnimation(0.0f);
                    mCurrentItemHeight -= realHeight;
                }
            }
        }
    }

    /**
     * Starts an animation with an ID and false/true value that indicates is the animation will
     * expand or not.
     *
     * When this function is called the ListView is prepared, and when the animation ends all
     * items get their {@link ExpandableListItem#onPostAnimation()} functions called.
     *
     * If the animation has not been started after ABORT_ANIMATION_TIMER ms, it is ended and all
     * items are reset. The timer starts when this function is called.
     *
     * @param animationId String
     * @param expanding Boolean, if the animationId will expand or contract
     */
    public void startAnimation(String animationId, boolean expanding) {
        // A call is ignored while an animation runs or if prepareToStartAnimation was not called
        // first.
        if (mAnimator != null || mClickedHeader == null) {
            return;
        }
        mExpanding = expanding;
        mAnimationItems.clear();
        mAnimationHeader = null;
        mAnimationId = animationId;
        mAnimationHeight = 0;
        mFirstAddedPosition = -1;
        mLastAddedPosition = -1;
        mHeaderStartHeight = mClickedHeader.getMeasuredHeight();
        // Max Animation height equals the divider the ListView actually can see.
        mMaxAnimationHeight = mListView.getMeasuredHeight() - (mClickedHeader.getTop()
                + mHeaderStartHeight / 2);

        // "AnimationPercent" is resolved by reflection to setAnimationPercent, so renaming either
        // one stops the animation.
        mAnimator = ObjectAnimator.ofFloat(this,
                "AnimationPercent", 0, 1);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Touch input is disabled for the whole run and re-enabled only in animationEnd.
                mListView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationEnd();
            }
        });
        // The animator only starts when addAnimationItem accepts an item. If none arrives within
        // the timeout, this ends the animation so the list is not left half prepared.
        Utility.getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAnimator != null && !mAnimator.isStarted()) {
                    animationEnd();
                }
            }
        }, ABORT_ANIMATION_TIMER);
    }
}
