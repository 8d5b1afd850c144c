/*
 * Makes the docked subject field a handle for the compose scroll view. Each touch on it shows the
 * soft keyboard, a drag scrolls the compose scroll view by the gesture distance, and a single tap
 * focuses the touched view. The touch listener is attached when the container joins a window and
 * removed when it leaves. The scroll view is searched from the grandparent, so the container needs
 * a grandparent that holds it.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.richtexteditor.MessageComposeScrollview;

/**
 * Provides the logic for the docked subject field-- gesture checking, affecting docking subject
 * EditText field when docking subject is clicked.
 */
public class MessageComposeDockingContainer extends LinearLayout
        implements View.OnTouchListener {
    private ComposeSubjectEditText mDockingSubject;
    private MessageComposeScrollview mMessageComposeScrollview;

    private GestureDetector mGestureDetector;
    /**
     * Set on every touch before the detector runs, so onSingleTapUp focuses the view of the
     * current touch.
     */
    private View mTouchedView;
    private final GestureDetector.SimpleOnGestureListener mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(final MotionEvent e) {
            // Returning true on down makes the detector's result consume the gesture, so later
            // move and up events keep arriving for onScroll and onSingleTapUp.
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                                final float distanceX, final float distanceY) {
            // The distances are the last position minus the current one, so scrolling by them
            // makes the content follow the finger.
            mMessageComposeScrollview.scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            mTouchedView.requestFocus();
            return super.onSingleTapUp(e);
        }
    };

    public MessageComposeDockingContainer(final Context context) {
        super(context);
    }

    public MessageComposeDockingContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageComposeDockingContainer(final Context context,
                                          final AttributeSet attrs,
                                          final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MessageComposeDockingContainer(final Context context,
                                          final AttributeSet attrs,
                                          final int defStyleAttr,
                                          final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initViews() {
        mMessageComposeScrollview = (MessageComposeScrollview) UiUtilities.findRequiredChildView(
                ((ViewGroup) this.getParent().getParent()),
                R.id.message_compose_scrollview);

        mDockingSubject = (ComposeSubjectEditText) UiUtilities
                .findRequiredChildView(this, R.id.subject);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new detector is built on every attach, and the views are looked up again each time.
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        initViews();
        mDockingSubject.setOnTouchListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps a detached subject field from calling back into this container.
        mDockingSubject.setOnTouchListener(null);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        mTouchedView = v;
        // Runs for every touch event, moves included, before gesture detection.
        UiUtilities.showSoftKeyboard(getContext(), v);

        return mGestureDetector.onTouchEvent(event);
    }

}
