/*
 * Draws and drives a message list row that the user drags sideways. Dragging right reveals a
 * delete area with a sliding trash can whose lid opens. Dragging left reveals an organize area
 * that a SwipeableOrganizeUI draws and handles. handleTouch follows the finger and its velocity,
 * then either bounces the row back or runs a dismiss animation, and the animator end listeners
 * move swipeState through STARTED, PENDING_DELETE or PENDING_ORGANIZE, DELETED and back to
 * NOT_STARTED. The inherited swipeOffset carries all horizontal motion: the @Keep setters write it
 * for ObjectAnimators and onDraw reads it. While animationState is ANIMATING, touches are ignored
 * and the animate and layout methods start nothing new; getSavedState and restoreState carry the
 * state, running animators included, across a save and restore.
 */
package com.velnenor.email.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Keep;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.email.R;
import com.velnenor.email.activity.setup.GeneralPreferences;
import com.velnenor.emailcommon.utility.Utility;

/**
 * Message List Item including handling for swipe to organize or delete.
 */
public class SwipeableMessageListItem extends MessageListItem {

    /**
     * The static fields on this line and the seven lines below are shared by all instances. init
     * fills them from resources, and onTouchEvent reloads displayDeleteDialog from preferences on
     * each touch down.
     */
    private static int touchSlop;
    private static String undoText;
    private static String deleteText;
    private static Bitmap undoBitmap;
    private static Bitmap trashCanBitmap;
    private static Bitmap trashCanLidBitmap;
    private static boolean flingToDeleteEnabled;
    private static boolean displayDeleteDialog;
    /**
     * These hold the finger position at ACTION_DOWN. When a swipe begins, handleTouch rebases
     * downX, so deltaX then counts from the point where the swipe started, while deltaY still
     * counts from the original touch.
     */
    private float downY;
    private float downX;
    /**
     * Holds the X of the previous move event, so each move adds only its own step to swipeOffset
     * instead of the total drag.
     */
    private float lastX;
    private float deltaY;
    private float deltaX;
    /**
     * Holds 0 for no announcement, 1 for undo, 2 for the right half and 3 for the left half of a
     * pending organize row. onHoverEvent compares against it so one region is announced only once
     * while the pointer stays in it.
     */
    private int hoverState;
    /**
     * drawIndicators reads this to choose between the pressed and the normal delete background.
     */
    private boolean deleteActionPressed;
    private AccessibilityManager accessibilityManager;
    /**
     * At 255 the trash can is fully visible and the undo or delete indicators are fully
     * transparent. The cross-fade animator lowers it to 0, and setSwipeState puts it back to 255
     * on NOT_STARTED.
     */
    private int crossFadeAlpha = 255;
    /**
     * -1 means measure normally. Any other value is forced as the measured height by onMeasure,
     * and layoutFirstLine animates it down to 0.
     */
    private int animHeight = -1;
    private AnimationState animationState = AnimationState.IDLE;
    private SwipeState swipeState = SwipeState.NOT_STARTED;
    /**
     * Each of these animator fields is non-null only while its animation runs: end listeners and
     * loadDividerDrawable set it back to null, and getSavedState saves only the non-null ones.
     */
    private ObjectAnimator bounceAnimator;
    private ObjectAnimator dismissAnimator;
    private ObjectAnimator deleteAnimator;
    private ObjectAnimator crossFadeAnimator;
    private SwipeableItemListener swipeableItemListener;
    private VelocityTracker velocityTracker;
    /**
     * Because these paints are static, an alpha that drawIndicators sets while drawing one item is
     * still set when the next item draws.
     */
    private static final TextPaint undoTextPaint = new TextPaint();
    private static final TextPaint bitmapPaint = new TextPaint();
    private static final TextPaint deleteTextPaint = new TextPaint();
    private static final Paint deleteBackgroundPaint = new Paint();
    private static final Paint deleteBackgroundPressedPaint = new Paint();
    private SwipeableOrganizeUI organizeUi;

    /**
     * State of item.
     */
    public static enum SwipeState {
        NOT_STARTED,
        /**
         * Entered on the first horizontal move of a gesture.
         */
        STARTED,
        /**
         * Entered when a leftward dismiss animation ends. From then on onTouchEvent passes touches
         * to organizeUi.
         */
        PENDING_ORGANIZE,
        /**
         * Entered when a rightward dismiss animation ends. The undo or delete indicator shows, and
         * touches go through handlePendingTouch.
         */
        PENDING_DELETE,
        /**
         * Entered when the height-collapse animation from layoutFirstLine ends.
         */
        DELETED
    }

    /**
     * State of animation.
     */
    public static enum AnimationState {
        IDLE,
        /**
         * The finger drives swipeOffset directly.
         */
        SWIPING,
        /**
         * An animator owns the offset, height or alpha. handleTouch ignores input, and
         * animateBounce, animateDismiss, layoutFirstLine and layoutSecondLine return early.
         */
        ANIMATING
    }

    /**
     * Listener for swipe actions.
     */
    public interface SwipeableItemListener {
        /**
         * Called when the read state is toggled by a swipe.
         *
         * @param item the swiped item
         */
        void onToggleRead(MessageListItem item);

        /**
         * Called when a schedule action has been performed.
         *
         * @param item the swiped item
         */
        void onSchedule(MessageListItem item);

        /**
         * Called when a move to folder action has been performed.
         *
         * @param item the swiped item
         */
        void onMoveToFolder(MessageListItem item);

        /**
         * Called when an unschedule action has been performed.
         *
         * @param item the swiped item
         */
        void onUnschedule(MessageListItem item);

        /**
         * Called when the swipe state has changed.
         *
         * @param swipeState the swipe state
         * @param item the swiped item
         */
        void onSwipeStateChanged(SwipeState swipeState, SwipeableMessageListItem item);
    }

    /**
     * Layout Item.
     *
     * @param context the context
     */
    public SwipeableMessageListItem(Context context) {
        super(context);
    }


    /**
     * Update the animation state if values are restored from saved state.
     *
     * @param state the restored state
     */
    public void restoreState(SavedState state) {
        // Assigning the fields directly, instead of going through setSwipeState, means the
        // listener is not told about the restored state.
        swipeState = state.swipeState;
        animationState = state.animationState;
        animHeight = state.animHeight;
        crossFadeAlpha = state.crossFadeAlpha;

        setDrawTranslationX(state.translationX);

        // A row restored mid-drag has no finger left on it, so it settles. For a width of 1000 and
        // an offset of 400, 400 exceeds the 250 quarter width, so it animates the remaining 600
        // over 200 ms. At 250 or less it bounces back to 0.
        if (animationState == AnimationState.SWIPING) {
            if (swipeOffset <= getWidth() * 0.25f) {
                layoutTexts();
            } else {
                animateDismiss(getWidth() - swipeOffset, 200);
            }
        }

        // Each saved animation is rebuilt from its property values and duration, started, then
        // moved to its saved play time so it resumes mid-flight. These starts do not check
        // animationState.
        if (state.bounceAnimation != null) {
            bounceAnimator = createAnimator(state.bounceAnimation);
            bounceAnimator.addListener(getBounceAnimationListener());
            bounceAnimator.start();
            bounceAnimator.setCurrentPlayTime(state.bounceAnimation.currentPlayTime);
        }

        if (state.dismissAnimation != null) {
            dismissAnimator = createAnimator(state.dismissAnimation);
            dismissAnimator.addListener(getDismissAnimationListener());
            dismissAnimator.start();
            dismissAnimator.setCurrentPlayTime(state.dismissAnimation.currentPlayTime);
        }

        if (state.deleteAnimation != null) {
            deleteAnimator =  createAnimator(state.deleteAnimation);
            deleteAnimator.addListener(getDeleteAnimationListener());
            deleteAnimator.start();
            deleteAnimator.setCurrentPlayTime(state.deleteAnimation.currentPlayTime);
        }

        if (state.crossFadeAnimation != null) {
            crossFadeAnimator =  createAnimator(state.crossFadeAnimation);
            crossFadeAnimator.addListener(getCrossFadeAnimationListener());
            crossFadeAnimator.start();
            crossFadeAnimator.setCurrentPlayTime(state.crossFadeAnimation.currentPlayTime);
        }
    }

    /**
     * Handle a touch event and process the swipe event if the state is correct.
     *
     * @param event MotionEvent
     * @return boolean true if handled, otherwise false.
     */
    public boolean handleTouch(MotionEvent event, boolean initialSwipe) {
        // A running bounce, dismiss or delete animation owns the row, so the gesture is left to
        // the caller.
        if (animationState == AnimationState.ANIMATING) {
            return false;
        }

        int action = event.getActionMasked();

        // Without a tracker from a preceding ACTION_DOWN, there is no gesture to follow.
        if (velocityTracker == null && action != MotionEvent.ACTION_DOWN) {
            return false; // No need to handle if we have no touch down
        }

        // Both deltas are computed before the switch, against the stored down point. ACTION_DOWN
        // then zeroes them for the new gesture.
        deltaX = event.getX() - downX;
        deltaY = event.getY() - downY;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                deltaX = 0;
                deltaY = 0;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                // Each gesture gets a fresh tracker, and any earlier tracker is recycled first.
                velocityTracker = VelocityTracker.obtain();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Server search results cannot be swiped away. Past half the width a toast
                // explains this, and any nonzero offset bounces back. The tracker is then recycled
                // below, and the method returns false.
                if (isServerSearch) {
                    if (swipeOffset > 0 && swipeOffset > (getWidth() / 2)) {
                        Utility.showToast(mContext, R.string
                                .email_message_server_search_swipe_to_delete_or_delete);
                    } else if (swipeOffset < 0 && Math.abs(swipeOffset) > (getWidth() / 2)) {
                        Utility.showToast(mContext, R.string
                                .email_message_server_search_swipe_to_organize);
                    }
                    if (swipeOffset != 0) {
                        animateBounce(-swipeOffset);
                    }
                } else {
                    // A gesture that never became horizontal needs no settling, so only the
                    // tracker is released.
                    if (swipeState == SwipeState.NOT_STARTED) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                        break;
                    }

                    velocityTracker.addMovement(event);
                    // Velocity is measured in pixels per second and capped at 4500 in either
                    // direction.
                    velocityTracker.computeCurrentVelocity(1000 /* px/sec */, 4500.0f);
                    float velocityX = velocityTracker.getXVelocity();
                    float currentTranslation = swipeOffset;

                    // In a pending state the row already sits a full width off, so one width is
                    // removed to measure the drag from that resting place. For a width of 1000 and
                    // an offset of 700, currentTranslation becomes -300.
                    if (swipeState == SwipeState.PENDING_DELETE
                            || swipeState == SwipeState.PENDING_ORGANIZE) {
                        currentTranslation += (currentTranslation < 0 ? +getWidth() : -getWidth());
                    }

                    // Don't let items that haven't reached the minimum swipe threshold
                    // be flung
                    if (isFlingDismiss(this, velocityX, deltaX, touchSlop)) {
                        // This is the distance still left to travel, signed by the drag direction.
                        // An offset of 400 at width 1000 leaves 600. The pending example of -300
                        // gives -700, which carries the offset from 700 to 0. The dismiss listener
                        // then resets the state to NOT_STARTED.
                        float finalTranslation = getWidth() - Math.abs(currentTranslation);
                        if (deltaX < 0) {
                            finalTranslation = -finalTranslation;
                        }
                        animateDismiss(finalTranslation, computeDuration(this,
                                Math.abs(finalTranslation), velocityX));
                    } else if (currentTranslation != 0) {
                        // A row that is not flung returns by the negated amount. In the pending
                        // example, 300 is added back to the offset of 700, giving 1000, so the row
                        // keeps its pending state.
                        animateBounce(-currentTranslation);
                    } else {
                        // The row is already at its resting place, so no animation is needed.
                        animationState = AnimationState.IDLE;
                        if (swipeOffset == 0.0f) {
                            setSwipeState(SwipeState.NOT_STARTED);
                        }
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    return true;
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;

            case MotionEvent.ACTION_MOVE:
                // This is the step since the previous move, not the total drag. Only this step is
                // applied to the offset.
                float moveDeltaX = event.getX() - lastX;
                lastX = event.getX();

                // The swipe continues once swiping has begun, when the caller forces it with
                // initialSwipe, or when the motion passes isHorizontalSwipe.
                if (animationState == AnimationState.SWIPING || initialSwipe
                        || isHorizontalSwipe(deltaX, deltaY, touchSlop)) {
                    if (swipeState == SwipeState.NOT_STARTED) {
                        setSwipeState(SwipeState.STARTED);
                    }

                    // We are swiping if moving far enough
                    if (animationState == AnimationState.IDLE) {
                        // The first swiping event only rebases downX and feeds the tracker. The
                        // offset starts moving on the next event.
                        animationState = AnimationState.SWIPING;
                        downX = event.getX();
                        velocityTracker.addMovement(event);
                    } else if (animationState == AnimationState.SWIPING) {
                        // deltaY is signed, so only a downward drag that outgrows the horizontal
                        // one cancels the swipe. The row bounces back and the event is left
                        // unhandled.
                        if (deltaY > Math.abs(deltaX)) {
                            animateBounce(-swipeOffset);
                            return false;
                        }

                        velocityTracker.addMovement(event);

                        offsetTranslation(moveDeltaX);
                    }
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    @Keep
    void setCrossFadeAlpha(int alpha) {
        this.crossFadeAlpha = alpha;
        invalidate();
    }

    /**
     * The "AnimHeight" animator calls this setter. requestLayout reruns onMeasure, which applies
     * the new height.
     */
    @Keep
    void setAnimHeight(int height) {
        this.animHeight = height;
        requestLayout();
    }

    /**
     * Save the current state.
     *
     * @return the saved state
     */
    public SavedState getSavedState() {
        SavedState savedState = new SavedState();
        savedState.swipeState = swipeState;
        savedState.animationState = animationState;
        savedState.translationX = swipeOffset;
        savedState.animHeight = animHeight;
        savedState.crossFadeAlpha = crossFadeAlpha;

        // Only running animators are non-null, so only in-flight animations are saved.
        if (bounceAnimator != null) {
            savedState.bounceAnimation = new SavedAnimationState(bounceAnimator);
        }

        if (dismissAnimator != null) {
            savedState.dismissAnimation = new SavedAnimationState(dismissAnimator);
        }

        if (deleteAnimator != null) {
            savedState.deleteAnimation = new SavedAnimationState(deleteAnimator);
        }

        if (crossFadeAnimator != null) {
            savedState.crossFadeAnimation = new SavedAnimationState(crossFadeAnimator);
        }
        return savedState;
    }

    /**
     * Creates the organize UI matching the schedule state.
     */
    @Override
    protected void bindViews() {

        // A scheduleState of 1 selects the scheduled organize UI, and any other value selects the
        // unscheduled one. The coordinates are handed to it before super.bindViews runs.
        if (scheduleState == 1) {
            organizeUi = new SwipeableOrganizeUIScheduled(this, getContext());
        } else {
            organizeUi = new SwipeableOrganizeUINotScheduled(this, getContext());
        }

        organizeUi.setCoordinates(layoutCoordinates);
        super.bindViews();
    }

    /**
     * @see com.velnenor.email.activity.MessageListItem#init(android.content.Context)
     */
    @Override
    protected void init(Context context) {
        // The accessibility manager is kept per instance. onHoverEvent checks it before announcing
        // anything.
        accessibilityManager = (AccessibilityManager) context.getSystemService(
                                                                Context.ACCESSIBILITY_SERVICE);

        // The static resources below are loaded only when the inherited stylesLoaded flag is set,
        // and all items then share them.
        if (stylesLoaded) {
            Resources res = context.getResources();
            // The slop is scaled for screen density. isFlingDismiss and isHorizontalSwipe use it
            // as the minimum travel.
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            undoText = res.getString(R.string.email_message_swipe_ui_undo);
            deleteText = res.getString(R.string.email_message_swipe_ui_delete);
            flingToDeleteEnabled =
                                    res.getBoolean(R.bool.message_list_enable_fling_to_delete);
            displayDeleteDialog =
                    GeneralPreferences.getBooleanPreference(mContext, "display_delete_message_dialog");

            undoTextPaint.setColor(res.getColor(R.color.swipe_ui_text_color));
            undoTextPaint.setAntiAlias(true);

            deleteTextPaint.setColor(res.getColor(R.color.swipe_ui_text_color
                                                  ));
            deleteTextPaint.setAntiAlias(true);

            deleteBackgroundPaint.setColor(res.getColor(R.color
                                                        .swipe_ui_to_delete_background_color));

            // Delete background color when the button is pressed.
            deleteBackgroundPressedPaint.setColor(res.getColor(R.color
                                                  .swipe_ui_to_delete_background_pressed_color));
            // These bitmaps are decoded once and shared. drawIndicators, drawTexts and rotateLid
            // all read them.
            undoBitmap = BitmapFactory.decodeResource(res, R.drawable.swipe_undo);
            trashCanBitmap = BitmapFactory.decodeResource(res, R.drawable.swipe_trash_can);
            trashCanLidBitmap = BitmapFactory.decodeResource(res, R.drawable.swipe_trash_can_lid);

        }
        super.init(context);
    }

    /**
     * Puts the row back to its at-rest state. Listeners are removed before each cancel, so the
     * onAnimationEnd that cancel triggers cannot change state. All swipe fields then return to
     * their defaults, the listener is cleared, and a relayout picks up the restored animHeight of
     * -1.
     */
    public void loadDividerDrawable() {
        if (bounceAnimator != null) {
            bounceAnimator.removeAllListeners();
            bounceAnimator.cancel();
            bounceAnimator = null;
        }

        if (dismissAnimator != null) {
            dismissAnimator.removeAllListeners();
            dismissAnimator.cancel();
            dismissAnimator = null;
        }

        if (deleteAnimator != null) {
            deleteAnimator.removeAllListeners();
            deleteAnimator.cancel();
            deleteAnimator = null;
        }

        if (crossFadeAnimator != null) {
            crossFadeAnimator.removeAllListeners();
            crossFadeAnimator.cancel();
            crossFadeAnimator = null;
        }

        messageId = -1;
        swipeState = SwipeState.NOT_STARTED;
        animationState = AnimationState.IDLE;
        deleteActionPressed = false;
        swipeableItemListener = null;
        animHeight = -1;
        crossFadeAlpha = 255;
        setDrawTranslationX(0.0f);
        requestLayout();
    }

    /**
     * Listener to be notified when performing an action (i.e. swipe).
     *
     * @param listener notifier
     */
    public void setSwipeableItemListener(SwipeableItemListener listener) {
        // The listener may be null. setSwipeState checks it before calling.
        swipeableItemListener = listener;
    }

    /**
     * Animates the item back to its resting position.
     */
    public void layoutTexts() {
        // Moving by the negated offset lands at 0, and the bounce listener then sets NOT_STARTED.
        // This does nothing while another animation runs.
        animateBounce(-swipeOffset);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // displayDeleteDialog is static, so each touch down reloads the preference. A change then
        // shows up without re-initialising.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            displayDeleteDialog = GeneralPreferences.getBooleanPreference(mContext,
                                                              "display_delete_message_dialog");
        }
        // Custom handling applies only to pending rows with no running animation. Every other case
        // goes to the parent class.
        if ((swipeState != SwipeState.PENDING_DELETE && swipeState != SwipeState.PENDING_ORGANIZE)
                || animationState == AnimationState.ANIMATING) {
            return super.onTouchEvent(event);
        }

        boolean handled = false;

        if (swipeState == SwipeState.PENDING_DELETE) {
            handled = handlePendingTouch(event);
        } else {
            // In PENDING_ORGANIZE, organizeUi interprets the tap and reports the chosen action to
            // the listener.
            handled = organizeUi.handleTouch(event, swipeableItemListener);
        }

        // A handled touch may change the pressed color or the organize drawing, so the row
        // redraws.
        if (handled) {
            invalidate();
            return true;

        }
        return super.onTouchEvent(event);

    }

    /**
     * Collapse the item's height and mark it as deleted.
     */
    public void layoutFirstLine() {
        // If an animation is already running, the row is not collapsed.
        if (animationState == AnimationState.ANIMATING) {
            return;
        }
        // setAnimHeight takes the height from its current value to 0 in 200 ms. The delete
        // listener then sets DELETED.
        deleteAnimator = ObjectAnimator.ofInt(SwipeableMessageListItem.this, "AnimHeight",
                                              getHeight(), 0);
        deleteAnimator.setDuration(200);
        deleteAnimator.addListener(getDeleteAnimationListener());
        animationState = AnimationState.ANIMATING;
        deleteAnimator.start();
    }

    /**
     * Returns the animation state.
     *
     * @return the state of the animation
     */
    public AnimationState getAnimationState() {
        return animationState;
    }

    public SwipeState getSwipeState() {
        return swipeState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a forced height, super.onMeasure runs only while layoutCoordinates is null.
        // Otherwise the width from the previous measure is reused with animHeight.
        if (animHeight != -1) {
            if (layoutCoordinates == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            setMeasuredDimension(getMeasuredWidth(), animHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // The organize UI is given the coordinates again after each measure.
        if (organizeUi != null) {
            organizeUi.setCoordinates(layoutCoordinates);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw positions the content from swipeOffset, so the offset is swapped for the
        // wrapped value and restored after drawing.
        float storedOffset = swipeOffset;
        float tmpOffset = swipeOffset;
        if (swipeOffset != 0) {
            // Draw the action area revealed by the swipe
            canvas.save();
            // The action area is a full-width panel placed so that it ends at the row edge. For a
            // width of 1000 and an offset of 300 the shift is -700, the panel spans -700 to 300,
            // and 0 to 300 shows. An offset of -300 shifts it by +700.
            canvas.translate(swipeOffset > 0.0f ? -getWidth() + swipeOffset
                             : +getWidth() + swipeOffset, 0.0f);

            if (swipeOffset > 0.0f) {
                // Swipe right to delete
                drawIndicators(canvas);
            } else {
                // Swipe left to organize
                organizeUi.drawOrganize(canvas, accentPaint, getContext());
            }

            canvas.restore();

            // Offsets beyond one width wrap, so the content comes back in from the other side. At
            // width 1000, an offset of 1200 draws as -800, -1200 draws as 800, and 2000 draws as
            // 0.
            if (swipeOffset < -getWidth()) {
                tmpOffset =
                        (getWidth() - (Math.abs(swipeOffset) - getWidth()));
            } else if (swipeOffset > getWidth()) {
                tmpOffset =
                        (-getWidth() + (Math.abs(swipeOffset) - getWidth()));
            }
        }

        swipeOffset = tmpOffset;
        super.onDraw(canvas);
        swipeOffset = storedOffset;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Hover handling only runs while accessibility is enabled. Otherwise the event goes
        // straight to the parent.
        if (accessibilityManager.isEnabled()) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_HOVER_ENTER
                    || action == MotionEvent.ACTION_HOVER_MOVE) {
                // The undo hint is announced once per entry. hoverState 1 stops a repeat while the
                // pointer moves.
                if (swipeState == SwipeState.PENDING_DELETE && hoverState != 1) {
                    hoverState = 1;
                    accessibilityManager.interrupt();
                    announceForAccessibility(getResources()
                                            .getString(R.string.email_message_swipe_ui_undo));
                } else if (swipeState == SwipeState.PENDING_ORGANIZE) {
                     // In a pending organize row, the right half announces the read toggle that
                     // fits the current isRead, and the left half announces the move action.
                     boolean hovering = event.getX() > (getWidth() / 2.0f);
                     if (hovering && hoverState != 2) {
                         hoverState = 2;
                         accessibilityManager.interrupt();
                         if (isRead) {
                             announceForAccessibility(getResources()
                                     .getString(R.string.email_message_swipe_ui_mark_as_unread));
                         } else {
                             announceForAccessibility(getResources()
                                                  .getString(R.string.email_message_swipe_ui_mark_as_read));
                         }
                     } else if (!hovering && hoverState != 3) {
                         hoverState = 3;
                         accessibilityManager.interrupt();
                         announceForAccessibility(getResources()
                                                  .getString(R.string.email_message_swipe_ui_move));
                     }
                }
            } else {
                // On exit or any other hover event, speech is interrupted only when the pointer
                // has left the row vertically. hoverState is cleared so the next entry announces
                // again.
                int y = (int) event.getY();
                if (y < 0 || y > getHeight()) {
                    accessibilityManager.interrupt();
                }
                hoverState = 0;
            }
        }
        return super.onHoverEvent(event);
    }

    /**
     * The duration is distance over speed, capped at 500 ms, with 200 ms when the velocity is
     * zero. For 600 px at 3000 px/s it gives 200 ms. For 600 px at 1000 px/s it would be 600 ms,
     * capped to 500.
     */
    private static int computeDuration(MessageListItem view, float swipeableAmount, float avgVelocity) {
        int boundedDuration = 500;
        int duration = 200;
        if (avgVelocity != 0) {
            duration = (int) Math.abs(1000 * swipeableAmount / avgVelocity);
            duration = Math.min(boundedDuration, duration);
        }
        return duration;
    }

    /**
     * ObjectAnimator maps "DrawTranslationX" to setDrawTranslationX, so this animates swipeOffset
     * with a decelerating curve.
     */
    private static ObjectAnimator createTranslationAnimator(View view, float from, float to,
                                                            int duration) {
        ObjectAnimator translationAnimator =
                ObjectAnimator.ofFloat(view, "DrawTranslationX", from, to);
        translationAnimator.setDuration(duration);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        return translationAnimator;
    }

    /**
     * The saved PropertyValuesHolders are re-targeted at this view. Every restored animator gets a
     * DecelerateInterpolator.
     */
    private ObjectAnimator createAnimator(SavedAnimationState s) {
        ObjectAnimator animator =
                ObjectAnimator.ofPropertyValuesHolder(SwipeableMessageListItem.this, s.values);
        animator.setDuration(s.duration);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /**
     * Either a fast fling, when flinging is enabled, or a drag of a quarter width qualifies. The
     * drag must also pass the slop in the same direction as the velocity. With width 1000 and slop
     * 16, a drag of 300 at 100 px/s passes. A drag of 300 at -100 px/s fails.
     */
    private static boolean isFlingDismiss(View view, float avgVelocity, float translation,
            int atLeastSlop) {
        return ((flingToDeleteEnabled && (Math.abs(avgVelocity) >= 500f)) ||
                (Math.abs(translation) >= view.getWidth() * 0.25f)) && (
                        (avgVelocity > 0 && translation > atLeastSlop) || (
                        avgVelocity < 0 && translation < -atLeastSlop));
    }

    /**
     * The drag must be more than twice as wide as it is tall, and wider than the slop. With slop
     * 16, dx 30 and dy 10 passes, since 30 > 20. dx 30 and dy 20 fails, since 30 < 40.
     */
    private static boolean isHorizontalSwipe(float deltaX, float deltaY, int atLeastSlop) {
        final float absDeltaX = Math.abs(deltaX);
        if ((absDeltaX > Math.abs(deltaY) * 2) && absDeltaX > atLeastSlop) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The target is relative to the current offset. The bounce lasts 200 ms, and nothing starts
     * while another animation runs.
     */
    private void animateBounce(float target) {
        if (animationState == AnimationState.ANIMATING) {
            return;
        }

        bounceAnimator = createTranslationAnimator(this,
                swipeOffset,
                swipeOffset + target, 200);
        bounceAnimator.addListener(getBounceAnimationListener());
        animationState = AnimationState.ANIMATING;
        bounceAnimator.start();
    }

    /**
     * The target is relative, as in animateBounce. The dismiss listener decides the resulting
     * state from the direction and the current state.
     */
    private void animateDismiss(float target, int duration) {
        if (animationState == AnimationState.ANIMATING) {
            return;
        }

        dismissAnimator = createTranslationAnimator(this, swipeOffset,
                swipeOffset + target, duration);
        dismissAnimator.addListener(getDismissAnimationListener());
        animationState = AnimationState.ANIMATING;
        dismissAnimator.start();
    }

    private void drawIndicators(Canvas canvas) {
        // The delete background fills the whole panel.
        canvas.drawRect(0.0f,
                        0.0f,
                        getWidth(),
                        getHeight(),
                        deleteActionPressed ? deleteBackgroundPressedPaint : deleteBackgroundPaint);
        // When displayDeleteDialog is true, the trash can and the delete label fade in with the
        // undo paint alpha rule, using 255 minus crossFadeAlpha. drawTexts then draws its own
        // trash can at full alpha.
        if (displayDeleteDialog) {
            bitmapPaint.setAlpha(255);
            deleteTextPaint.setAlpha(255 - crossFadeAlpha);

            deleteTextPaint.setTextSize(layoutCoordinates.deleteTextSize);
            canvas.drawBitmap(trashCanBitmap, layoutCoordinates.trashCanX,
                    layoutCoordinates.trashCanY, deleteTextPaint);
            canvas.drawBitmap(trashCanLidBitmap, layoutCoordinates.trashCanLidX,
                    layoutCoordinates.trashCanLidY, deleteTextPaint);

            canvas.drawText(deleteText, layoutCoordinates.deleteTextX,
                    layoutCoordinates.deleteTextBaseline - layoutCoordinates.deleteTextOffset,
                    deleteTextPaint);
        } else {
            // crossFadeAlpha runs from 255 to 0, so the trash can that drawTexts draws with
            // bitmapPaint fades out while the undo icon and text fade in.
            bitmapPaint.setAlpha(crossFadeAlpha);
            undoTextPaint.setAlpha(255 - crossFadeAlpha);

            undoTextPaint.setTextSize(layoutCoordinates.undoTextSize);
            // The undo bitmap uses the text paint, so it fades in together with the undo label.
            canvas.drawBitmap(undoBitmap, layoutCoordinates.undoX, layoutCoordinates.undoY,
                    undoTextPaint);

            canvas.drawText(undoText, layoutCoordinates.undoTextX,
                    layoutCoordinates.undoTextBaseline - layoutCoordinates.undoTextOffset,
                    undoTextPaint);
        }
        // The moving or resting trash can is drawn last, on top of the indicators.
        drawTexts(canvas);
    }

    private AnimatorListenerAdapter getBounceAnimationListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // NOT_STARTED is set only when the offset is exactly 0. A bounce back to a
                // full-width pending offset leaves the pending state unchanged.
                animationState = AnimationState.IDLE;
                if (swipeOffset == 0.0f) {
                    setSwipeState(SwipeState.NOT_STARTED);
                }
                bounceAnimator = null;
            }
        };
    }

    private void setDeleteActionPressed(boolean pressed) {
        // The row redraws so drawIndicators picks the matching background.
        deleteActionPressed = pressed;
        invalidate();
    }

    private AnimatorListenerAdapter getDeleteAnimationListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animationState = AnimationState.IDLE;
                // Going through setSwipeState reports DELETED to the listener.
                setSwipeState(SwipeState.DELETED);
                deleteAnimator = null;
            }
        };
    }

    private AnimatorListenerAdapter getCrossFadeAnimationListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the reference is cleared, so crossFadeAlpha stays at its final value of 0
                // until the state returns to NOT_STARTED.
                crossFadeAnimator = null;
            }
        };
    }

    private AnimatorListenerAdapter getDismissAnimationListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animationState = AnimationState.IDLE;

                // A positive offset after a fresh swipe means delete: the row enters
                // PENDING_DELETE and starts the cross-fade. A negative offset means organize. A
                // dismiss that started from a pending state ends the pending action.
                if ((swipeState == SwipeState.STARTED) && (swipeOffset > 0)) {
                    setSwipeState(SwipeState.PENDING_DELETE);
                    // animationState was set to IDLE above, before this call. Otherwise the guard
                    // in layoutSecondLine would stop the cross-fade from starting.
                    layoutSecondLine();
                } else if ((swipeState == SwipeState.STARTED) && (swipeOffset < 0)) {
                    setSwipeState(SwipeState.PENDING_ORGANIZE);
                } else if (swipeState == SwipeState.PENDING_DELETE
                                    || swipeState == SwipeState.PENDING_ORGANIZE) {
                    // A dismiss from a pending state ends at 0 or at a multiple of the width, so
                    // the offset is reset to 0 here.
                    setDrawTranslationX(0.0f);
                    setSwipeState(SwipeState.NOT_STARTED);
                }
                dismissAnimator = null;
            }
        };
    }

    private void setSwipeState(SwipeState state) {
        // Setting the same state again does nothing, so the listener never hears of a state it
        // already has.
        if (swipeState == state) {
            return;
        }
        swipeState = state;

        // Back at rest the trash can must be fully visible again. Any running cross-fade is
        // cancelled with its listeners removed first.
        if (state == SwipeState.NOT_STARTED) {
            crossFadeAlpha = 255;
            if (crossFadeAnimator != null) {
                crossFadeAnimator.removeAllListeners();
                crossFadeAnimator.cancel();
                crossFadeAnimator = null;
            }
        }

        if (swipeableItemListener != null) {
            swipeableItemListener.onSwipeStateChanged(swipeState, this);
        }
    }

    private void offsetTranslation(float deltaX) {
        // The drag is applied relative to the current offset. The setter then redraws.
        setDrawTranslationX(swipeOffset + deltaX);
    }

    @Keep
    void setDrawTranslationX(float drawX) {
        // Only drawing reads the offset, so invalidate is enough. No relayout is needed.
        swipeOffset = drawX;
        invalidate();
    }

    /**
     * Cross-fade from the trash can to the undo indicator.
     */
    private void layoutSecondLine() {
        if (animationState == AnimationState.ANIMATING) {
            return;
        }
        // setCrossFadeAlpha runs the value from 255 to 0 over 300 ms, and drawIndicators uses it
        // to trade the trash can for the indicator.
        crossFadeAnimator = ObjectAnimator.ofInt(SwipeableMessageListItem.this, "crossFadeAlpha",
                                                 255, 0);
        crossFadeAnimator.setDuration(300);
        crossFadeAnimator.addListener(getCrossFadeAnimationListener());
        crossFadeAnimator.start();
    }

    private boolean handlePendingTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // flagOverride records that the press began on this pending row. ACTION_UP acts
                // only when it is set, and ACTION_CANCEL clears it.
                flagOverride = true;
                setDeleteActionPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
                if (flagOverride) {
                    // swipeState is assigned directly, so the listener is not called. STARTED lets
                    // the bounce listener reach NOT_STARTED, or the delete listener reach DELETED.
                    swipeState = SwipeState.STARTED;

                    // The preference chooses the tap's outcome: collapse and delete, matching the
                    // delete label drawn, or bounce back, matching the undo label.
                    if (displayDeleteDialog) {
                        layoutFirstLine();
                    } else {
                        layoutTexts();
                    }
                    flagOverride = false;
                    setDeleteActionPressed(false);
                    return true;
                }
                setDeleteActionPressed(false);
                return false;
            case MotionEvent.ACTION_CANCEL:
                flagOverride = false;
                setDeleteActionPressed(false);
                return false;
        }

        return false;
    }

    private void drawTexts(Canvas canvas) {
        canvas.save();
        float startPoint;
        // While the finger is swiping the trash can moves with the drag. In other states it stays
        // at its layout position.
        if (swipeState == SwipeState.STARTED) {
            // For a 40 px trash can on a 1000 px row, the start point is 60. Swiping right moves
            // it to 1000 - 40 - 60 = 900.
            startPoint = trashCanBitmap.getWidth() * 1.5f;
            boolean swipingRight = swipeOffset > 0;
            if (swipingRight) {
                startPoint = getWidth() - trashCanBitmap.getWidth() - startPoint;
            }

            // With the same numbers this end point is 500 + 20 + 60 = 580.
            float animEndPoint = getWidth() / 2 + trashCanBitmap.getWidth() / 2.0f
                    + (trashCanBitmap.getWidth() * 1.5f);

            float lookBack = Math.abs(swipeOffset);
            // Past the end point the trash can follows the moving edge. A rightward drag of 700
            // places it at trashCanX + 300.
            if (lookBack >= animEndPoint) {
                startPoint = swipingRight ? layoutCoordinates.trashCanX + getWidth() - lookBack
                        : layoutCoordinates.trashCanX - (getWidth() - lookBack);

            }

            canvas.drawBitmap(trashCanBitmap, startPoint, layoutCoordinates.trashCanY,
                    bitmapPaint);

            // The canvas is moved to the lid origin, so the rotation pivot in rotateLid is
            // expressed in lid coordinates.
            canvas.translate(startPoint, layoutCoordinates.trashCanLidY);
            rotateLid(canvas);

            canvas.drawBitmap(trashCanLidBitmap, 0.0f, 0.0f,
                    bitmapPaint);
        } else {
            canvas.drawBitmap(trashCanBitmap, layoutCoordinates.trashCanX,
                    layoutCoordinates.trashCanY, bitmapPaint);
            canvas.drawBitmap(trashCanLidBitmap, layoutCoordinates.trashCanLidX,
                    layoutCoordinates.trashCanLidY, bitmapPaint);
        }
        canvas.restore();
    }

    private void rotateLid(Canvas canvas) {
        // For a 40 px trash can on a 1000 px row, opening starts at 100 px of drag and reaches
        // 130° after another 150 px. At 175 px the angle is -65. From 500 px it closes again, with
        // -65 at 575 px and 0 from 650 px.
        float openStartPoint = trashCanBitmap.getWidth() * 1.5f;

        openStartPoint += trashCanBitmap.getWidth();
        float openEndPoint = getWidth() * .50f;
        float openThreshold = getWidth() * .15f;

        float lookBack = Math.abs(swipeOffset);
        float angle = 0;

        if (lookBack > openEndPoint) {
            lookBack -= openEndPoint;
            angle = -130 + (130 * Math.min(lookBack / openThreshold, 1.0f));
        } else if (lookBack > openStartPoint) {
            lookBack -= openStartPoint;
            angle = -130 * Math.min(lookBack / openThreshold, 1.0f);
        } else {
            return;
        }

        // The pivot is the bottom-left corner of the lid, so the lid swings open like a hinge.
        canvas.rotate(angle, 0,
                      trashCanLidBitmap.getHeight());
    }

    /**
     * State of a the view.
     */
    public static class SavedState {
        /**
         * SavedState is a plain holder. getSavedState fills it and restoreState reads it back.
         */
        public SwipeState swipeState;
        public AnimationState animationState;
        public SavedAnimationState bounceAnimation;
        public SavedAnimationState dismissAnimation;
        public SavedAnimationState deleteAnimation;
        public SavedAnimationState crossFadeAnimation;
        public float translationX;
        public int animHeight;
        public int crossFadeAlpha;
    }

    /**
     * State of an animation.
     */
    public static class SavedAnimationState {
        public PropertyValuesHolder[] values;
        public long duration;
        public long currentPlayTime;

        /**
         * The property values, duration and elapsed time are enough for createAnimator and
         * restoreState to resume the animation at the same point.
         */
        public SavedAnimationState(ObjectAnimator animator) {
            values = animator.getValues();
            duration = animator.getDuration();
            currentPlayTime = animator.getCurrentPlayTime();
        }
    }
}
