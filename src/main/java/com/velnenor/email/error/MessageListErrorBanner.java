/*
 * Shows one error event at a time in a banner above the message list, styled by the event's
 * severity. showEvent fills the title, description, icon and background, records the event for
 * clicks and makes the banner visible. Non-recoverable events start a 3-second timer that fades
 * the banner out through hideRunnable. currentSeverity decides which later events may replace the
 * one shown, and it returns to LOW when the banner hides. The child views are looked up in
 * onFinishInflate, so inflation must finish before showEvent is called.
 */
package com.velnenor.email.error;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.emailcommon.mail.MessagingException;

/**
 * This class has the responsibility of showing different kind of error messages
 * in the message list.
 *
 */
public class MessageListErrorBanner extends RelativeLayout implements View.OnClickListener {
    private ImageView checkIcon;
    private TextView contentView;
    private TextView titleView;
    private View dividerView;
    /**
     * Created with the constructing thread's looper, so both delayed and immediate hides run on
     * that thread.
     */
    private Handler handler = new Handler();
    private MessagingException.ErrorSeverity currentSeverity = MessagingException.ErrorSeverity.LOW;
    private OnClickCallback clickCallback;
    /**
     * Null until the first showEvent, so a click before then passes null to the callback.
     */
    private MessagingErrorEvent currentEvent;
    private OnFinishDismissListener finishDismissListener;

    /**
     * Shared by the auto-hide timer and hideNow, so one removeCallbacks call cancels either.
     */
    private Runnable hideRunnable = new Runnable() {
        public void run() {
            resetAndHide();
        }
    };

    public interface OnClickCallback {
        /**
         * Reports that the error has been clicked
         * @param event the clicked event
         * @param view the layout
         */
        public void onErrorClicked(MessagingErrorEvent event, View view);
    }

    public interface OnFinishDismissListener {
        /**
         * Called when the error has been hidden (with animation)
         */
        public void onDismissFinished();
    }

    public MessageListErrorBanner(Context context) {
        this(context, null);
    }

    public MessageListErrorBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageListErrorBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
    }
    /**
     * Shows the banner, fading it in if {@code visible} is true and showing it
     * at once otherwise.
     *
     * @param visible whether the banner is shown with a fade-in animation
     */
    private void setVisibilityAnimated(boolean visible) {
        if (visible) {
            startFadeAnimation(visible);
        } else {
            // Alpha is reset because a finished fade-out leaves the view transparent, and a banner
            // shown without animation would otherwise stay invisible.
            setVisibility(VISIBLE);
            // Ensure that the view is opaque
            setAlpha(1);
        }
    }

    private void bindViews() {
        checkIcon = (ImageView) findViewById(R.id.message_list_error_banner_check_done);
        titleView = (TextView) findViewById(R.id.message_list_error_banner_message_title);
        contentView = (TextView) findViewById(R.id.message_list_error_banner_message_content);
        dividerView = findViewById(R.id.message_list_error_banner_message_divider);
    }

    private void startFadeAnimation(final boolean visible) {
        final Animator animator = createFadeAnimator(visible);
        if (animator != null) {
            animator.start();
        }
    }

    /**
     * A fade-in makes the view visible when it starts. A fade-out sets GONE only when it ends and
     * then notifies finishDismissListener, so the listener fires after the animation, not when the
     * hide is requested.
     */
    private Animator createFadeAnimator(final boolean show) {
        int animatorId = show ? android.R.animator.fade_in : android.R.animator.fade_out;
        Animator animator = AnimatorInflater.loadAnimator(getContext(), animatorId);

        if (animator == null) {
            return null;
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    setVisibility(View.GONE);
                    if (finishDismissListener != null) {
                        finishDismissListener.onDismissFinished();
                    }
                }
            }
        });
        animator.setTarget(this);

        return animator;
    }

    private void scheduleHide() {
        // Removing first keeps a single pending hide, so a second non-recoverable event within 3
        // seconds restarts the full 3000 ms delay.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000);
    }

    private void resetAndHide() {
        startFadeAnimation(false);
        // Severity returns to LOW as soon as the fade starts, not when it ends.
        currentSeverity = MessagingException.ErrorSeverity.LOW;
    }

    private void setActionImage(MessagingErrorEvent event) {
        checkIcon.setImageResource(event.getSeverityIcon());
        // The icon and divider show only for critical events; the icon resource is still set when
        // they stay hidden.
        int visibility = event.isCritical() ? VISIBLE : GONE;
        dividerView.setVisibility(visibility);
        checkIcon.setVisibility(visibility);
    }

    private void setDescription(MessagingErrorEvent event) {
        contentView.setText(event.getErrorDescription(getContext()));
        int color = event.isLowSeverity() ? android.R.color.black : android.R.color.white;
        contentView.setTextColor(getResources().getColor(color));
    }

    private void setTitle(MessagingErrorEvent event) {
        if (event.isNotLowSeverity()) {
            titleView.setText(event.getErrorTitle(getContext()));
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * This will hide immediately.
     */
    public void hideNow() {
        // Pending delayed hides are cancelled, and the hide is posted rather than run inline, so
        // it runs on the handler's thread after the current message.
        handler.removeCallbacks(hideRunnable);
        handler.post(hideRunnable);
    }

    /**
     * Shows an event into this.
     *
     * @param event the event to show
     * @param isAnimated if the event should replace with animation
     */
    public void showEvent(final MessagingErrorEvent event, boolean isAnimated) {
        MessagingException.ErrorSeverity severity = event.getSeverity();
        // Enum compareTo follows declaration order. An event whose severity is declared after
        // currentSeverity in ErrorSeverity is ignored, while an equal or earlier one replaces the
        // banner content.
        if (severity.compareTo(currentSeverity) > 0) {
            return;
        }

        setBackgroundResource(event.getSeverityColor(getContext()));
        setTitle(event);
        setDescription(event);
        setActionImage(event);
        currentEvent = event;
        // Recoverable events get no timer and stay until hideNow runs or a later non-recoverable
        // event schedules a hide.
        if (!event.isRecoverable()) {
            scheduleHide();
        }
        currentSeverity = severity;
        // The flag only chooses a fade-in or an instant display; this call never hides the banner.
        setVisibilityAnimated(isAnimated);
    }

    @Override
    public void onClick(View v) {
        if (clickCallback != null) {
            clickCallback.onErrorClicked(currentEvent, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only once inflation finishes, and the set helpers dereference these
        // fields.
        bindViews();
    }

    public void setOnClickCallback(OnClickCallback callback) {
        this.clickCallback = callback;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        // Only the banner itself may be passed, as the constructor does; any other listener
        // throws, so outside code registers through setOnClickCallback.
        if (l != this) {
            throw new IllegalArgumentException("Don't call this method. " +
                    "Call setOnClickCallback instead");
        }
    }

    public void setOnFinishDismissListener(OnFinishDismissListener finishDismissListener) {
        this.finishDismissListener = finishDismissListener;
    }
}
