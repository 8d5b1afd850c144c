/*
 * Runs the reply bar's collapse and expand animation and swaps which actions are shown. Scroll and
 * top-or-bottom events call animateReplyBar, which builds a single ReplyBarAnimation on first use,
 * runs it in the direction given by mAnimateReplyBarExpanding, and starts nothing while a relayout
 * is pending. The shared listener flips that flag when each run ends. The nested
 * MessageViewActions must be the first child; its fixed child order supplies the reply-all and
 * forward labels and the fab holder, and its own visibility decides whether animating is allowed.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.email.activity.ReplyBarAnimation;

public class ReplyBar extends LinearLayout {
    /**
     * Lets an outside listener learn when each run of the reply bar animation begins and ends;
     * both calls come from the shared animation listener.
     */
    public interface AnimationStatus {
        void animationStarted();
        void animationEnded();
    }
    private ImageButton mFabHolder;
    private TextView mForward;
    private TextView mReplyAll;
    /**
     * True when the next run will expand the bar, so the bar counts as expanded while this is
     * false; it starts false and flips at the end of every run.
     */
    private boolean mAnimateReplyBarExpanding;
    private ReplyBarAnimation mReplyBarAnimation;
    /**
     * Follows whether MessageViewActions is visible; while it is false, animateReplyBar starts
     * nothing.
     */
    private boolean mShouldAnimateReplyToolbar = true;
    private AnimationStatus mAnimationStatusListener;
    public ReplyBar(Context context) {
        super(context);
    }

    public ReplyBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ReplyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shared by every run started here; it keeps the relayout-pending flag set for the length of a
     * run, so animateReplyBar cannot start an overlapping one.
     */
    private final Animation.AnimationListener mAnimationListener =
        new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mReplyBarAnimation.setRelayoutPending(true);
            if (mAnimationStatusListener != null) {
                mAnimationStatusListener.animationStarted();
            }
            // Before an expanding run, forward and reply-all are shown and the fab holder hidden,
            // so the labels appear during the motion.
            if (mAnimateReplyBarExpanding) {
                setActionsVisibility(true);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            mReplyBarAnimation.setRelayoutPending(false);
            clearAnimation();
            // Flipping here makes the next run go the other way, e.g. after a collapse the flag
            // becomes true and the next call expands.
            mAnimateReplyBarExpanding = !mAnimateReplyBarExpanding;
            // When the animation reports isInit, another run starts at once in the new direction
            // instead of finishing; otherwise the run is settled and marked ended.
            if (mReplyBarAnimation.isInit()) {
                mReplyBarAnimation.setState(ReplyBarAnimation.CancelledAnimationState.ANIMATING);
                animateReplyBar();
            } else {
                // The flag is already flipped, so true here means a collapse just finished: the
                // labels are hidden and the fab holder shown.
                if (mAnimateReplyBarExpanding) {
                    setActionsVisibility(false);
                } else {
                    //Pretending to have completed the full animation if not completed
                    mReplyBarAnimation.setTextAlpha(255);
                }
                mReplyBarAnimation.markEnded();
            }
            if (mAnimationStatusListener != null) {
                mAnimationStatusListener.animationEnded();
            }
        }
    };

    private void resetAnimation() {
        mReplyBarAnimation.start(mAnimateReplyBarExpanding);
        // A one-millisecond duration makes the run finish almost at once, so the bar snaps to the
        // other state while still passing through the listener.
        mReplyBarAnimation.setDuration(1);
        mReplyBarAnimation.setAnimationListener(mAnimationListener);
        startAnimation(mReplyBarAnimation);
    }
    /**
     * Passing true shows forward and reply-all and hides the fab holder; passing false does the
     * reverse.
     */
    private void setActionsVisibility(boolean hidden) {
        mForward.setVisibility(hidden? VISIBLE: GONE);
        mFabHolder.setVisibility(hidden? GONE: VISIBLE);
        mReplyAll.setVisibility(hidden? VISIBLE: GONE);
    }

    public void animateReplyBar() {
        if (mReplyBarAnimation == null) {
            mReplyBarAnimation = new ReplyBarAnimation(this);
        }
        // The pending check stops a second call during a run from restarting it; setting the flag
        // here, and not only in onAnimationStart, also blocks calls that arrive before the run
        // begins.
        if (!mReplyBarAnimation.isRelayoutPending() && mShouldAnimateReplyToolbar){
            mReplyBarAnimation.setRelayoutPending(true);
            mReplyBarAnimation.start(mAnimateReplyBarExpanding);
            mReplyBarAnimation.setAnimationListener(mAnimationListener);
            startAnimation(mReplyBarAnimation);
        }
    }

    /**
     * Assumes the first child is a MessageViewActions; any other layout fails with a
     * ClassCastException.
     */
    public MessageViewActions getMessageViewActions() {
        return (MessageViewActions) getChildAt(0);
    }

    /**
     * @return True when text is visible and toolbar is at the bottom of messageView.
     */
    public boolean isReplyBarExpanded() {
        return  !mAnimateReplyBarExpanding;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views are cached once inflation finishes, so the listener and setActionsVisibility
        // depend on this having run.
        final MessageViewActions messageViewActions = getMessageViewActions();
        mReplyAll = messageViewActions.getReplyAllTextView();
        mForward = messageViewActions.getForwardTextView();
        mFabHolder = messageViewActions.getFabHolder();
    }

    /**
     * Only an expanded bar reacts, and it collapses on scroll.
     */
    public void onScroll() {
        if (!mAnimateReplyBarExpanding) {
            animateReplyBar();
        }
    }

    /**
     * A collapsed bar expands again; an expanded bar that is in the middle of a collapse has that
     * run cancelled instead.
     */
    public void onTopOrBottomReached() {
        if (mAnimateReplyBarExpanding) {
            animateReplyBar();
        } else {
            if (mReplyBarAnimation != null && mReplyBarAnimation.isRelayoutPending()
                    && mReplyBarAnimation.hasStarted()) {
                mReplyBarAnimation.cancel();
            }
        }
    }

    /**
     * Set AnimationStatus callback to be used to indicate whether the animation has started/ended.
     *
     * @param listener AnimationStatus
     */
    public void setAnimationStatusListener(AnimationStatus listener) {
        mAnimationStatusListener = listener;
    }


    public static class MessageViewActions extends RelativeLayout {
        public MessageViewActions(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public MessageViewActions(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MessageViewActions(Context context) {
            super(context);
        }


        public TextView getReplyTextView() {
            return (TextView) getChildAt(0);
        }

        public TextView getReplyAllTextView() {
            return (TextView) getChildAt(1);
        }

        /**
         * Child order is fixed: 0 is reply, 1 is reply-all, and 2 is a FrameLayout holding forward
         * at 0 and the fab holder at 1.
         */
        public TextView getForwardTextView() {
            return (TextView) ((FrameLayout) getChildAt(2)).getChildAt(0);
        }

        public ImageButton getFabHolder() {
            return (ImageButton) ((FrameLayout) getChildAt(2)).getChildAt(1);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // Reads its own visibility, not that of changedView, so hiding only an ancestor leaves
            // the flag unchanged; the parent must be a ReplyBar.
            ReplyBar replyBar = (ReplyBar) this.getParent();
            replyBar.mShouldAnimateReplyToolbar = this.getVisibility() == View.VISIBLE;

            if (replyBar.mReplyBarAnimation != null &&
                    !replyBar.mShouldAnimateReplyToolbar) {
                // When the actions are hidden while the bar is collapsed, the current animation is
                // dropped and resetAnimation runs a near-instant one, bypassing the visibility
                // check in animateReplyBar. When that run ends, the flag flips and
                // isReplyBarExpanded returns true.
                if (replyBar.mAnimateReplyBarExpanding) {
                    replyBar.clearAnimation();
                    replyBar.resetAnimation();
                }
            }

        }
    }

}
