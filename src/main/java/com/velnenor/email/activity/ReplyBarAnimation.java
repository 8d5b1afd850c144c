/*
 * Animates the reply bar's width between its own height when collapsed and the message holder's
 * width minus a margin on each side when expanded, while fading, sliding, padding and typing out
 * the reply, reply-all and forward labels. start(expanding) records the current geometry and
 * paddings and picks the target. Each frame, applyTransformation drives the helper methods from
 * the interpolated time and resizes the bar through its layout params. cancel() stores the
 * reply-all position and the progress reached, so that a later start() made in ANIMATING state can
 * resume with a shorter duration. The state and the relayout flag are set from outside through the
 * public setters.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.view.ReplyBar;

import java.util.Locale;

/**
 * Animates the reply bar between its collapsed and expanded widths.
 */
public class ReplyBarAnimation extends Animation {
    private Context context;
    private ReplyBar replyBar;
    private ReplyBar.MessageViewActions messageViewActions;
    private TextView replyAllText;
    private TextView replyText;
    private TextView forwardText;
    private int itemWidth;
    private int startWidth;
    private int targetWidth;
    /**
     * Progress reached when cancel() ran; start() scales the full duration by it when resuming.
     */
    private float cancelledProgress;
    private float startX;
    private float replyAllStartX;
    /**
     * Reply-all x captured by cancel(); resumed expanding frames move the label from here toward
     * replyAllTargetX.
     */
    private float cancelledX;
    private int[] locationInWindow = new int[2];
    private int replyAllTargetX;
    private float progress;
    private int margin;
    private float textSize;
    private float itemPadding;
    private int replyPaddingStart;
    private int forwardPaddingEnd;
    /**
     * Direction chosen by the last start(); every per-frame helper branches on it.
     */
    private boolean expanding;
    private boolean relayoutPending;
    private boolean ltr;
    private String forwardLabel;
    private String replyLabel;
    private String replyAllLabel;
    private CancelledAnimationState state;

    public ReplyBarAnimation(ReplyBar replyBar) {
        this.replyBar = replyBar;
        context = this.replyBar.getContext();
        messageViewActions = this.replyBar.getMessageViewActions();
        replyText = messageViewActions.getReplyTextView();
        replyAllText = messageViewActions.getReplyAllTextView();
        forwardText = messageViewActions.getForwardTextView();
        margin = (int) context.getResources().getDimension(
                R.dimen.message_view_fragment_general_margin);
        textSize = replyText.getTextSize();
        itemPadding = context.getResources().getDimension(R.dimen.message_view_reply_bar_items_padding);
        Locale locale = Locale.getDefault();
        // Taken from the default locale rather than from the view; collapsing frames use it to
        // decide on which side reply-all overlaps reply.
        ltr = (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_LTR);
        replyLabel = context.getString(R.string.reply_action);
        replyAllLabel = context.getString(R.string.reply_all_action);
        forwardLabel = context.getString(R.string.forward_action);
        itemWidth = (int) context.getResources().getDimension(R.dimen.action_bar_custom_item_width);

        setInterpolator(new DecelerateInterpolator());
        // Keeps the last frame's transformation applied after the animation ends.
        setFillAfter(true);
    }

    /**
     * Updates the vertical translation of the text views according to the
     * animation expanding or collapsing state.
     *
     * @param progress
     *            The progress of the animation, [0 - 1].
     */
    private void setTextTranslation(float progress) {
        if (expanding) {
            // The offset is half the text size minus 3 pixels. While expanding it shrinks to 0 as
            // progress reaches 1, so the labels rise into place. While collapsing it grows from 0
            // instead.
            replyText.setTranslationY((1 - progress) * ((textSize/2) - 3));
            replyAllText.setTranslationY((1 - progress) * ((textSize/2) - 3));
            forwardText.setTranslationY((1 - progress) * ((textSize/2) - 3));
        } else {
            replyText.setTranslationY(progress * ((textSize/2) - 3));
            replyAllText.setTranslationY(progress * ((textSize/2) - 3));
            forwardText.setTranslationY(progress * ((textSize/2) - 3));
        }
    }

    /**
     * Updates the text views with the correct label during the animation.
     * @param progress progress [0 - 1], or -1 to clear the labels.
     */
    private void updateTexts(float progress) {
        // -1 is the value start() passes when collapsing, to empty all labels at once.
        if (progress == -1) {
            replyText.setText("");
            replyAllText.setText("");
            forwardText.setText("");
            return;
        }

        // Reveal the labels faster than the animation itself.
        progress *= 1.7;
        if (progress > 1) {
            progress = 1;
        }
        // When collapsing, every label is empty, so each frame sets empty text.
        String fw = expanding ? forwardLabel : "";
        String reply = expanding ? replyLabel : "";
        String replyAll = expanding ? replyAllLabel : "";
        int forwardLength = (int) (fw.length() * progress);
        int replyLength = (int) (reply.length() * progress);
        int replyAllLength = (int) (replyAll.length() * progress);
        replyText.setText(reply.substring(0, replyLength));
        replyAllText.setText(replyAll.substring(0, replyAllLength));
        forwardText.setText(fw.substring(0, forwardLength));
    }

    /**
     * Updates the items' padding during the animation.
     *
     * @param progress
     *            The progress of the animation, [0 - 1].
     */
    private void updatePadding(float progress) {
        int sign = expanding ? 1 : -1;
        // When expanding, both paddings move by the same amount from the values captured in
        // start() toward itemPadding. For example, with itemPadding 24 and a captured forward end
        // padding of 8, progress 0.5 adds 8, giving 16. When collapsing, the difference is 0, so
        // the captured paddings are restored.
        int forwardDiff = expanding ? (int) (itemPadding - forwardPaddingEnd) : 0;
        int padding = (int) (forwardDiff * progress * sign);
        replyText.setPaddingRelative(replyPaddingStart + padding, replyText.getPaddingTop(),
                replyText.getPaddingEnd(), replyText.getPaddingBottom());
        forwardText.setPaddingRelative(forwardText.getPaddingStart(), forwardText.getPaddingTop(),
                forwardPaddingEnd + padding, forwardText.getPaddingBottom());
    }

    /**
     * Sets that the animation is already ended and is ready to be restarted.
     */
    public void markEnded() {
        // END differs from ANIMATING, so the next start() uses the full duration.
        state = CancelledAnimationState.END;
    }

    /**
     * Applies alpha (0 to 255) to each label's color list; start() passes 0 when collapsing.
     */
    public void setTextAlpha(int alpha) {
        replyText.setTextColor(replyText.getTextColors().withAlpha(alpha));
        replyAllText.setTextColor(replyAllText.getTextColors().withAlpha(alpha));
        forwardText.setTextColor(forwardText.getTextColors().withAlpha(alpha));
    }

    /**
     * Sets the cancelled-animation state.
     * @param state the new state.
     */
    public void setState(CancelledAnimationState state) {
        this.state = state;
    }

    /**
     * Configures the animation and sets its duration.
     * @param expanding is the animation expanding or collapsing.
     */
    public void start(boolean expanding) {
        // Full-length duration in milliseconds.
        long duration = 420;

        // The duration calculates in respect to the progress of the
        // previous animation that was canceled.
        if (state == CancelledAnimationState.ANIMATING) {
            // For example, a run cancelled at progress 0.5 resumes with 211 ms. The +1 keeps the
            // duration above zero when the run was cancelled at progress 0.
            duration = (long) (cancelledProgress * 420) + 1;
        }

        setDuration(duration);

        this.progress = 0;
        this.expanding = expanding;
        // These baselines must be read before any frame changes the paddings, because
        // updatePadding adds its delta to them.
        replyPaddingStart = this.replyText.getPaddingStart();
        forwardPaddingEnd = this.forwardText.getPaddingEnd();
        startWidth = this.replyBar.getWidth();
        replyBar.getLocationInWindow(locationInWindow);
        startX = replyBar.getX();
        replyAllStartX = replyAllText.getX();
        if (this.expanding) {
            // For example, a holder 1000 wide with a margin of 16 gives a target of 968. With
            // itemWidth 100, reply-all is centred at x 434.
            targetWidth = UiUtilities.findRequiredActivityView(
                    (Activity) context, R.id.message_holder).getWidth() - 2 * margin;
            replyAllTargetX = (targetWidth / 2) - (itemWidth / 2);
            replyAllText.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.ic_reply_all, 0, 0);
        } else {
            // The collapsed bar is as wide as it is tall. Its labels are hidden immediately rather
            // than faded.
            targetWidth = this.replyBar.getHeight();
            setTextAlpha(0);
            updateTexts(-1);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.animation.Animation#applyTransformation(float,
     * android.view.animation.Transformation)
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int height;
        float fraction;
        this.progress = interpolatedTime;
        if (expanding) {
            // Linear interpolation of the width despite the variable's name; the value is written
            // to layout params as the width.
            height = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
            replyText.setAlpha(interpolatedTime);
            forwardText.setAlpha(interpolatedTime);

            if (state == CancelledAnimationState.ANIMATING) {
                // Reply-all moves only on a resumed run, from where the cancelled run left it to
                // the centre.
                int x = (int) cancelledX
                        + (int) ((replyAllTargetX - cancelledX) * interpolatedTime);
                replyAllText.setX(x);
            }

            updateTexts(interpolatedTime);
        } else {
            height = startWidth - (int) ((startWidth - targetWidth) * interpolatedTime);

            // Reply fades twice as fast as the animation and is transparent at the halfway point.
            // Reply-all stays at its start x, shifted by any change in the bar's own x since
            // start(). Once reply-all reaches reply, it is pinned to reply's x and reply is
            // hidden.
            if (ltr) {
                // Fade the reply text while the replyAll text is on its right side
                if (replyAllText.getX() > replyText.getX()) {
                    replyText.setAlpha(1 - 2 * interpolatedTime);
                    fraction = startX
                            // support translate view case and decrease startX
                            - replyBar.getX()
                            + replyAllStartX;
                    replyAllText.setX(fraction);
                } else {
                    replyText.setAlpha(0);
                    fraction = replyText.getX();
                    replyAllText.setX(fraction);
                }

            } else {
                // Fade the reply text while the replyAll text is on its left side
                if ((replyAllText.getX() < replyText.getX()) && replyText.getX() != 0) {
                    replyText.setAlpha(1 - 2 * interpolatedTime);
                    fraction = replyAllStartX;
                    replyAllText.setX(fraction);
                } else {
                    replyText.setAlpha(0);
                    fraction = replyText.getX();
                    replyAllText.setX(fraction);
                }
            }
            // Forward fades linearly over the whole collapse.
            forwardText.setAlpha(1 - interpolatedTime);
        }
        setTextTranslation(interpolatedTime);
        updatePadding(interpolatedTime);
        // The width is written straight into the layout params, so requestLayout is needed for
        // each frame's width to take effect.
        this.replyBar.getLayoutParams().width = height;
        this.replyBar.requestLayout();
    }

    public void setRelayoutPending(boolean relayoutPending) {
        this.relayoutPending = relayoutPending;
    }

    public boolean isInit() {
        return state == CancelledAnimationState.INIT;
    }

    public boolean isRelayoutPending(){
        return relayoutPending;
    }

    @Override
    public void cancel() {
        // Stops the animation on the bar and resets the state to INIT. It then records the
        // position and progress that a resumed start() uses.
        replyBar.clearAnimation();
        state = CancelledAnimationState.INIT;
        cancelledX = replyAllText.getX();
        cancelledProgress = progress;
    }

    @Override
    public boolean willChangeBounds() {
        // The bar's size changes on every frame.
        return true;
    }

    /**
     * States of a cancelled animation.
     */
    public enum CancelledAnimationState {
        INIT,
        ANIMATING,
        END,
    }
}
