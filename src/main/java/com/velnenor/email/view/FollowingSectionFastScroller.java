/*
 * Shows a dragging view with the current section name while the fast-scroller thumb is dragged.
 * The view slides in when dragging starts and out when it stops, and a two-part flip plays when
 * the section changes during a drag. During the first half of the flip, getCurrentSectionIndex
 * reports the old index; the FlipStartAnimation listener sets and clears that flag and starts the
 * second half. onViewsReady must run before drawing while dragging, since it looks up the header
 * text field.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.email.R;

/**
 * A {@link FastScroller} implementation which also shows something extra when scrolling -
 * the <b>following</b> section as its header.
 */
@Keep
public class FollowingSectionFastScroller extends ListFastScroller {
    /**
     * The header field in the drag view holding the current following section name
     */
    private TextView mDraggingTextField;
    /**
     * True only from the start of mFlipStart until its end, or until dragging stops.
     */
    private boolean mIsAnimatingFlip = false;
    private int mOldSectionIndex;

    private final Animation mMoveIn =
            AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_end);
    private final Animation mMoveOut =
            AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_end);
    private final Animation mFlipStart =
            AnimationUtils.loadAnimation(mContext, R.anim.flip_start);
    private final Animation mFlipEnd =
            AnimationUtils.loadAnimation(mContext, R.anim.flip_end);

    /**
     * Creates the fast scroller.
     *
     * @param context The context of the application.
     * @param fastScrollView The fast scroller view.
     */
    public FollowingSectionFastScroller(final Context context, final FastScrollView fastScrollView) {
        super(context, fastScrollView);
        // Only the first half of the flip has a listener, because it must chain mFlipEnd and
        // toggle the flag.
        mFlipStart.setAnimationListener(new FlipStartAnimation());
    }

    @Override
    protected void drawScrollbar(final Canvas canvas, final int alpha) {
        // While dragging, the dragging view is drawn instead of the plain scrollbar.
        if (!isDragging()) {
            super.drawScrollbar(canvas, alpha);
        }
    }

    @Override
    protected void drawWhenDragging(final Canvas canvas, final int alpha) {
        mDraggingTextField.setText(
                getCurrentSection() != null ? getCurrentSection().toString() : null);
        // The dragging view is positioned through its top margin, so its layout params must be
        // RelativeLayout ones or the cast fails.
        final int y = calculateTopY(getDraggingView().getHeight(), alpha);
        final RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams)getDraggingView().getLayoutParams();
        lp.topMargin = y;
    }

    @Override
    protected int getCurrentSectionIndex() {
        if (mIsAnimatingFlip) {
            return mOldSectionIndex;
        }
        return super.getCurrentSectionIndex();
    }

    @Override
    protected void onSectionChanged(final int newSectionIndex, final int oldSectionIndex) {
        // Flips only while dragging, and keeps the old index so the first half of the flip still
        // reports it.
        if (isDragging()) {
            mOldSectionIndex = oldSectionIndex;
            getDraggingView().startAnimation(mFlipStart);
        }
    }

    @Override
    public void onViewsReady() {
        super.onViewsReady();
        mDraggingTextField = (TextView)getDraggingView().findViewById(R.id.scrollbar_header_name);
    }

    @Override
    protected void startDragging() {
        getDraggingView().startAnimation(mMoveIn);
        super.startDragging();
    }

    @Override
    protected void stopDragging() {
        getDraggingView().startAnimation(mMoveOut);
        // Clears the flag so a flip cut short by the end of dragging cannot leave
        // getCurrentSectionIndex stuck on the old index.
        mIsAnimatingFlip = false;
        super.stopDragging();
    }


    private class FlipStartAnimation extends AnimationListenerWrapper {
        @Override
        public void onAnimationEnd(final Animation animation) {
            // Cleared before the second half starts, so the new section index applies from then
            // on.
            mIsAnimatingFlip = false;
            getDraggingView().startAnimation(mFlipEnd);
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            mIsAnimatingFlip = true;
        }
    }
}
