package com.velnenor.email.promotion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that consumes no touches, so swipes never change the page. Touches pass through to child
 * and parent views, and page changes come only from code.
 */
public class PromotionViewPager extends ViewPager {

    public PromotionViewPager(Context context) {
        super(context);
    }

    public PromotionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //Don't intercept any touch event here
        return false;
    }

    // Fixes a lint error (no override of performClick while overriding onTouch)
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Don't handle any touch event here
        return false;
    }
}
