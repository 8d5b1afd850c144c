/*
 * Extends the support Toolbar so that elevation changes are applied to the parent view instead of
 * the toolbar itself, remembering the parent's first elevation so it can be put back later. It
 * also saves and restores the toolbar's instance state in a caller-supplied Bundle under a fixed
 * key. It tracks whether the action view was collapsed, a flag that ToolbarController reads when
 * search collapses.
 */
package com.velnenor.email.toolbar;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

/**
 * A toolbar extension used in Email.
 */
public class EmailToolbar extends Toolbar {

    private float savedElevation = -1;
    private boolean actionCollapsed = false;

    public EmailToolbar(Context context) {
        super(context);
    }

    public EmailToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void flatten() {
        setElevation(0);
    }

    public void restoreState(Bundle savedState) {
        super.onRestoreInstanceState(savedState.getParcelable("emailToolbarSaveState"));
    }

    public void setActionCollapsed(boolean collapsed) {
        actionCollapsed = collapsed;
    }

    public void restoreElevation() {
        // If we've never set the elevation the savedElevation has not been initialized yet.
        setElevation(savedElevation == -1 ? 0 : savedElevation);
    }

    public void saveState(Bundle saveState) {
        // The overflow popup is closed before saving, so the saved state never records it as open.
        if (isOverflowMenuShowing()) {
            hideOverflowMenu();
        }
        saveState.putParcelable("emailToolbarSaveState", super.onSaveInstanceState());
    }

    public boolean isActionCollapsed() {
        return actionCollapsed;
    }

    @Override
    public void collapseActionView(){
        actionCollapsed = true;
        super.collapseActionView();
    }

    @Override
    public void setElevation(float elevation) {
        // The parent's elevation is captured only on the first call, before it is overwritten, so
        // restoreElevation returns to that original value; later calls leave it unchanged.
        if (savedElevation == -1) {
            savedElevation = ((View) getParent()).getElevation();
        }
        ((View)getParent()).setElevation(elevation);
    }
}
