package com.velnenor.email.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velnenor.email.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A layout that wraps a {@link FastScrollable} child and maintains a FastScroller that can be
 * used to make it easier to scroll to different sections of the child.
 * Use {@link #setFastScrollEnabled(boolean)} to enable/disable the FastScroller.
 * @see FastScroller
 */
public class FastScrollView extends RelativeLayout implements OnFastScrollListener {

    /**
     * The view that "is" wrapped by this class.
     */
    private View mChild;

    private FastScrollable mFastScrollable;

    private FastScroller mFastScroller;
    private boolean mFastScrollEnabled;

    /**
     * This constructor always throws, so the view can only be created with an AttributeSet, as
     * layout inflation does.
     */
    public FastScrollView(Context context) {
        super(context);
        throw new IllegalArgumentException("This constructor must not be called");
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public FastScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    /**
     * The TypedArray is recycled in finally, so it is released even when creating the scroller
     * throws.
     */
    private void initViews(final Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FastScrollView, defStyle,
                0);
        try {
            initViews(context, attrs, defStyle, a);
        } finally {
            a.recycle();
        }
    }

    /**
     * Uses the base FastScroller unless the string at index 2 names another class. That class must
     * extend FastScroller and have a public (Context, FastScrollView) constructor.
     */
    private void initViews(final Context context, AttributeSet attrs, int defStyle, TypedArray a) {
        // Try to instantiate the FastScroller to use
        final String className = a.getString(2);
        try {
            Class<? extends FastScroller> fastScrollerClass;
            Constructor<? extends FastScroller> constructor = FastScroller.class.getConstructor(
                    Context.class, FastScrollView.class);

            if (!TextUtils.isEmpty(className)) {
                // This cast is unchecked, so nothing here verifies that the named class extends
                // FastScroller.
                fastScrollerClass = (Class<? extends FastScroller>) Class.forName(className);
                constructor = fastScrollerClass.getConstructor(Context.class, FastScrollView.class);
            }
            // Every reflection failure below becomes an IllegalArgumentException, so inflation
            // fails rather than leaving mFastScroller null.
            mFastScroller = constructor.newInstance(context, FastScrollView.this);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        // Defaults: fast scroll off, only the slider touchable, and a 1500 ms delay before the
        // fade starts.
        setFastScrollEnabled(a.getBoolean(1, false));
        mFastScroller.mOnlySliderIsTouchable = a.getBoolean(4, true);
        int scrollerInitialFadeDelay = a.getInt(3, 1500);
        mFastScroller.setFastscrollerStartFadeDelay(scrollerInitialFadeDelay);
        // The handle is always this themed drawable, and its intrinsic size becomes the scrollbar
        // size.
        Drawable handleDrawable = context.getDrawable(R.drawable.scrollbar_handle_themed);
        mFastScroller.setScrollbarDrawable(handleDrawable);
        // A nonzero id is inflated as the dragging view. Because attachToRoot is false, the view
        // is only added once a FastScrollable child arrives in addView.
        final int resourceId = a.getResourceId(0, 0);
        if (resourceId != 0) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View draggingView = layoutInflater.inflate(resourceId, this, false);
            mFastScroller.setDraggingView(draggingView);
        }
    }

    /**
     * <b>NOTE:</b> This method has been overrided because of that this view is just a wrapper to
     * FastScroller.
     * 
     * @see android.view.ViewGroup#addView(android.view.View, int,
     *      android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The child is attached first. If it contains a FastScrollable with id android.R.id.list,
        // that nested view is wrapped instead of the child itself.
        super.addView(child, index, params);
        final View listView = child.findViewById(android.R.id.list); 
		if (listView != null && listView instanceof FastScrollable) {
        	child = listView;
        }

        if (child instanceof FastScrollable) {
            // Only one FastScrollable may be wrapped, and a second one throws.
            if (mFastScrollable != null) {
                throw new IllegalArgumentException("Max 1 fastScrollable on " + getClass());
            }
            mChild = child;
            mFastScrollable = (FastScrollable) child;
            // The listener is set before onViewsReady, so the scroller can rely on scroll
            // callbacks reaching it.
            mFastScrollable.setOnFastScrollListener(this);
            View draggingView = mFastScroller.getDraggingView();
            if (draggingView != null) {
                // This nested addView call adds a view that is not FastScrollable, so it is
                // attached without being wrapped. It stays GONE until a drag starts.
                addView(draggingView);
                draggingView.setVisibility(View.GONE);
            }
            mFastScroller.onViewsReady();
        } else if (getChildCount() < 1) {
            throw new IllegalArgumentException("First child: " + mChild.getClass()
                    + " must be a " + FastScrollable.class);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        // The scroller is drawn after the children, so the handle sits on top of them.
        super.draw(canvas);
        if (mFastScrollEnabled) {
            mFastScroller.draw(canvas);
        }
    }

    /**
     * @return The wrapped {@link #mChild} view
     */
    public View getChild() {
        return mChild;
    }

    /**
     * Retrieves the size of the vertical area in the list which shows the items.
     * This is also the height of the fastscroller.
     * 
     * @return the height of the view item the list.
     */
    public int getVerticalScreenSize() {
        // Requires a FastScrollable child to have been added.
        return mFastScrollable.getVerticalScreenSize();
    }

    /**
     * Retrieves the total height of the list.
     * 
     * @return the height of the list.
     */
    public int getVerticalScrollRange() {
        return mFastScrollable.computeVerticalScrollRange();
    }

    /**
     * @return Whether we are enabled
     */
    public boolean isFastScrollEnabled() {
        return mFastScrollEnabled;
    }

    /**
     * Retrieve whether the fastscroller is being dragged, (a result from
     * {@link FastScroller#isDragging()}
     * 
     * @return true if scroller is being dragged, false otherwise.
     */
    public boolean isFastScrollerDragging() {
        // When fast scroll is disabled, this returns false without asking the scroller.
        return mFastScrollEnabled ? mFastScroller.isDragging() : false;
    }

    /**
     * Retrieve whether position is touching the scrollbar or not, (a result from
     * {@link FastScroller#isTouchingScrollbar(MotionEvent)}
     * 
     * @param event motion event
     * @return true if position is touching the scrollbar, false otherwise.
     */
    public boolean isTouchingScrollbar(MotionEvent event) {
        return mFastScrollEnabled ? mFastScroller.isTouchingScrollbar(event) : false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming ACTION_DOWN takes the gesture from the child, so the rest of it arrives in
        // onTouchEvent here.
        if (mFastScrollEnabled && mFastScroller.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.email.view.OnFastScrollListener#onScroll(int, int, int)
     */
    @Override
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	if (mFastScrollEnabled) {
    		mFastScroller.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    	}
    }

    /* (non-Javadoc)
     * @see android.view.View#onScrollChanged(int, int, int, int)
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mFastScrollEnabled) {
            // While enabled, the pixel offset, height and range are fed through the item-based
            // onScroll signature, and super is not called.
            mFastScroller.onScroll(t, getHeight(), computeVerticalScrollRange());
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.email.view.OnFastScrollListener#onSectionsChanged(SectionIndexerPercentage)
     */
    @Override
    public void onSectionsChanged(SectionIndexerPercentage adapter) {
        // The indexer is stored even while disabled, so sections are available if fast scroll is
        // enabled later.
        mFastScroller.mSectionIndexable = adapter;
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scroller's maximum top position is only recomputed here, so it follows size
        // changes made while disabled too, for fast scroll enabled later.
        mFastScroller.onSizeChanged(w, h, oldw, oldh);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFastScrollEnabled && mFastScroller.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#scrollTo(int, int)
     */
    @Override
    public void scrollTo(int x, int y) {
        // Scrolling is forwarded to the wrapped child; this layout itself is not scrolled by this
        // call.
        mChild.scrollTo(x, y);
    }

    /**
     * Sets whether fastscroll is enabled
     */
    public void setFastScrollEnabled(boolean enabled) {
        // Only a flag. Disabling stops drawing and event forwarding, but leaves scroller state and
        // any pending fade untouched.
        mFastScrollEnabled = enabled;
    }

    /**
     * Update the dragging state
     * 
     * @param dragging
     */
    public void updateFastscrollDraggingState(boolean dragging) {
        mFastScrollable.updateFastscrollDraggingState(dragging);
    }
}
