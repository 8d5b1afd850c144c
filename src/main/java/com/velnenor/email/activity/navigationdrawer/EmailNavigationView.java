/*
 * Caps a NavigationView's measured width at the screen width minus the action bar height, which is
 * computed once at construction. The height comes from the theme's actionBarSize attribute, or
 * else from a fallback dimension resource, in which case an error is logged.
 */
package com.velnenor.email.activity.navigationdrawer;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velnenor.email.R;
import com.velnenor.mail.log.Elog;

/**
 * NavigationView whose width is limited to the screen width minus the action bar size
 */
public class EmailNavigationView extends NavigationView {
    // The width that the left drawer should not exceed
    private int maxWidth;

    public EmailNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        final int actionBarSize;
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            // Adding 0.5f before the int cast rounds to the nearest pixel, e.g. 55.6 px becomes
            // 56.
            actionBarSize = (int) (TypedValue.complexToDimension(tv.data, dm) + 0.5f);
        } else {
            actionBarSize = (int)(getContext().getResources().getDimension(R.dimen.action_bar_default_height) * dm.density + 0.5f);
            Elog.printError(getClass(), "EmailNavigationView: actionBarSize was not found");
        }
        maxWidth = dm.widthPixels - actionBarSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the smaller of the parent's size and maxWidth lets the drawer be narrower
        // but never wider; e.g. a parent size of 1080 with maxWidth 936 becomes AT_MOST 936.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
