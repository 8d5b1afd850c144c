/*
 * Layout that passes the checked state through to a checkable child, so a row can be checked as a
 * whole. Without such a child it reports unchecked and ignores setChecked and toggle.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A view group that knows about its {@link Checkable} child.
 *
 */
public class CheckableLayout extends RelativeLayout implements Checkable {

    private Checkable mCheckable;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mCheckable != null ? mCheckable.isChecked() : false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int childCount = getChildCount();
        // Only direct children are scanned, and the last Checkable one wins; mCheckable stays null
        // until inflation finishes.
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            if (v instanceof Checkable) {
                mCheckable = (Checkable) v;
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (mCheckable != null) {
            mCheckable.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (mCheckable != null) {
            mCheckable.toggle();
        }
    }
}
