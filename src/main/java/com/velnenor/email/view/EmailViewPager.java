package com.velnenor.email.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velnenor.mail.log.Elog;

public class EmailViewPager extends ViewPager {
  /**
   * Starts false, so every swipe is blocked until setFirstContentLoaded(true) is called.
   */
  private boolean mFirstContentLoaded;
  private boolean mSwipeEnabled = true;

  public EmailViewPager(Context context) {
    super(context);
  }

  public EmailViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public boolean isFirstContentLoaded() {
    return mFirstContentLoaded;
  }

  public boolean isSwipeEnabled() {
    return mSwipeEnabled;
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    // Never allowing swiping to a Page that has not loaded its contents
    boolean intercept = false;
    if (mSwipeEnabled && mFirstContentLoaded) {
      // An IllegalArgumentException from paging is logged and treated as not intercepted, so the
      // event still reaches the children.
      try {
        intercept = super.onInterceptTouchEvent(event);
      } catch (IllegalArgumentException e) {
        Elog.error(EmailViewPager.class, e.getMessage());
      }
    }
    return intercept;
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The old size is always reported to the superclass as 0x0
    super.onSizeChanged(w, h, 0, 0);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Never allowing swiping to a Page that has not loaded its contents
    if (mSwipeEnabled && mFirstContentLoaded) {
      try {
        return super.onTouchEvent(event);
      } catch (IllegalArgumentException e) {
        Elog.error(EmailViewPager.class, e.getMessage());
        return false;
      }
    }
    return false;
  }

  public void setFirstContentLoaded(boolean isFinished) {
    mFirstContentLoaded = isFinished;
  }

  public void setSwipeEnabled(boolean isEnabled) {
    mSwipeEnabled = isEnabled;
  }

}
