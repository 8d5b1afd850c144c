/*
 * A toggle button that also tracks one of three states and maps each state to a checked and
 * enabled pair. It keeps that state across instance-state saving by wrapping the parent's saved
 * state in a Bundle.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * This class implements a three state button. It has an initial state and two
 * additional states selected/unselected. This is useful when a particular button
 * need to know whether it's clicked or not.
 */
public class ThreeStateButton extends ToggleButton {
    private final static String TAG = "ThreeStateButton";
    private final static String EXTRA_STATE = TAG + ".state";
    private final static String EXTRA_SUPER_INSTANCE_STATE = TAG + ".super_instance_state";

    /**
     * Ordinals are what get saved and restored, so reordering these constants changes which state
     * a saved value restores.
     */
    enum State {
        INITIAL,
        SELECTED,
        UNSELECTED;

        /**
         * An int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
         */
        public static State fromInt(int value) {
            return values()[value];
        }
    }

    private State mCurrentState;

    public ThreeStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ThreeStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThreeStateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ThreeStateButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        mCurrentState = State.INITIAL;
        setState(State.INITIAL);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is unwrapped here; any other Parcelable goes to the parent unchanged. The
        // parent state is restored after setState, so its own saved checked value is applied last.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            setState(State.fromInt(bundle.getInt(EXTRA_STATE)));
            state = bundle.getParcelable(EXTRA_SUPER_INSTANCE_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_STATE, mCurrentState.ordinal());
        bundle.putParcelable(EXTRA_SUPER_INSTANCE_STATE, super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    /**
     * INITIAL is unchecked and enabled, SELECTED is checked and enabled, and UNSELECTED is
     * unchecked and disabled, so an unselected button stops taking clicks.
     */
    void setState(State state) {
        mCurrentState = state;

        switch (mCurrentState) {
            case INITIAL:
                setChecked(false);
                setEnabled(true);
                break;

            case SELECTED:
                setChecked(true);
                setEnabled(true);
                break;

            case UNSELECTED:
                setChecked(false);
                setEnabled(false);
                break;

            default:
                break;
        }
    }
}
