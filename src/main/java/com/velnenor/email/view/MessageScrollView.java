package com.velnenor.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * The scroll view around a message. A child that scrolls by itself (the message web view) marks
 * itself touched; while it is, this view leaves the gesture to it instead of intercepting it.
 */
public class MessageScrollView extends ScrollView {

    /** A view that reports whether it has handled a touch since it was last cleared. */
    public interface Touchable {
        boolean wasTouched();

        void clearTouched();
    }

    public MessageScrollView(Context context) {
        super(context);
    }

    public MessageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Public, for FastScrollable, which reads the range to size the scroll thumb. */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            clearTouched(this);
        }
        boolean intercept = super.onInterceptTouchEvent(ev);
        return intercept && !wasTouched(this);
    }

    private static void clearTouched(View view) {
        if (view instanceof Touchable) {
            ((Touchable) view).clearTouched();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearTouched(group.getChildAt(i));
            }
        }
    }

    private static boolean wasTouched(View view) {
        if (view instanceof Touchable && ((Touchable) view).wasTouched()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (wasTouched(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
