/*
 * Binds a hint model and a click listener into a layout that holds a title, a description and two
 * buttons. Each setter stores its value, sets a bit in mDirtyFlags and requests a rebind. d() then
 * takes and clears those bits under the lock and updates only the views whose bits were set.
 * Button clicks come back through onViewClicked with the id given to each OnClickListener. They
 * are forwarded to whatever listener and model are current at click time.
 */
package com.velnenor.email.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.email.activity.hints.HintClickListener;
import com.velnenor.email.activity.hints.Hints;
import com.velnenor.email.generated.callback.OnClickListener;

public class HintViewContentBindingImpl extends HintViewContentBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final LinearLayout mboundView0;
    @Nullable
    private final View.OnClickListener mCallback2;
    @Nullable
    private final View.OnClickListener mCallback1;

    public HintViewContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, a(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    /**
     * Array positions: 0 is the root, 1 the description, 2 the title, 3 the secondary button and 4
     * the primary button.
     */
    private HintViewContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (Button) bindings[4]
            , (Button) bindings[3]
            , (TextView) bindings[1]
            );
        this.titleView.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.primaryButton.setTag(null);
        this.secondaryButton.setTag(null);
        this.descriptionView.setTag(null);
        a(root);
        // listeners
        mCallback2 = new OnClickListener(this, 2);
        // In d(), id 2 is attached to the primary button and id 1 to the secondary one;
        // onViewClicked switches on these ids.
        mCallback1 = new OnClickListener(this, 1);
        e();
    }

    /**
     * Overwrites any pending flags with 0x4, which matches both masks in d(), so the next pass
     * rewrites every text and reattaches both listeners.
     */
    @Override
    public void e() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        h();
    }

    @Override
    public boolean f() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setHintItem(@Nullable Hints.HintItemModel HintItem) {
        this.mHintItem = HintItem;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        a(1);
        super.h();
    }
    /**
     * No branch in d() tests flag 0x1, because the listener is read only in onViewClicked; a new
     * listener applies from the next click without touching the views.
     */
    @Override
    public void setClickListener(@Nullable HintClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        a(2);
        super.h();
    }

    @Override
    protected boolean a(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Flags are copied and zeroed under the lock, so a setter that runs during this pass leaves
     * its bit for the next pass instead of losing it.
     */
    @Override
    protected void d() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        CharSequence hintItemPrimaryText = null;
        HintClickListener clickListener = mClickListener;
        Hints.HintItemModel hintItem = mHintItem;
        CharSequence hintItemDescriptionLabel = null;
        CharSequence hintItemDescriptionText = null;
        CharSequence hintItemSecondaryText = null;

        // Example: after setHintItem alone the flags are 0x2, and 0x2 & 0x6 is nonzero, so the
        // texts are reread; after setClickListener alone, 0x1 & 0x6 is 0. A null model writes null
        // into all four views.
        if ((dirtyFlags & 0x6L) != 0) {
            if (hintItem != null) {
                hintItemDescriptionLabel = hintItem.getDescription();
                hintItemSecondaryText = hintItem.getContinueText();
                hintItemDescriptionText = hintItem.getTitle();
                hintItemPrimaryText = hintItem.getSkipText();
            }
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // As read here, the primary button shows getContinueText and the secondary button
            // shows getSkipText.
            TextViewBindingAdapter.a(this.titleView, hintItemDescriptionText);
            TextViewBindingAdapter.a(this.primaryButton, hintItemSecondaryText);
            TextViewBindingAdapter.a(this.secondaryButton, hintItemPrimaryText);
            TextViewBindingAdapter.a(this.descriptionView, hintItemDescriptionLabel);
        }
        // Only e() sets 0x4, so the listeners are attached on a full rebind, not on each model
        // change.
        if ((dirtyFlags & 0x4L) != 0) {
            this.primaryButton.setOnClickListener(mCallback2);
            this.secondaryButton.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void onViewClicked(int sourceId, View v) {
        boolean callbackArg_0 = false;
        // localize variables for thread safety
        HintClickListener clickListener = mClickListener;
        Hints.HintItemModel hintItem = mHintItem;


        // Id 2 calls onHintClicked and id 1 calls onHintDismissed, each with the current model;
        // without a listener the click is dropped.
        switch (sourceId) {
            case 2: {
                callbackArg_0 = clickListener != null;
                if (callbackArg_0) {
                    clickListener.onHintClicked(hintItem);
                }
                break;
            }
            case 1: {
                callbackArg_0 = clickListener != null;
                if (callbackArg_0) {
                    clickListener.onHintDismissed(hintItem);
                }
                break;
            }
        }
    }

    /**
     * This all-ones start value is replaced by 0x4 when the constructor calls e().
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): clickListener
        flag 1 (0x2L): hintItem
        flag 2 (0x4L): null
    flag mapping end*/
}
