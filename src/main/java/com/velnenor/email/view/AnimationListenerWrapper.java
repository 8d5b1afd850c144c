package com.velnenor.email.view;

import android.view.animation.Animation;

/**
 * An animation listener that does nothing, so subclasses override only the events they need.
 */
public class AnimationListenerWrapper implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
