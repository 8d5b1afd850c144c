/*
 * Declares the four views of the hint_view_content layout, along with the hint model and click
 * listener bound to them. A subclass receives the views through the protected constructor. It
 * stores the two bound values through the abstract setters and pushes them into the views. Both
 * inflate overloads end in the four-argument one, which passes R.layout.hint_view_content to
 * DataBindingUtil.a and casts the result to this type.
 */
package com.velnenor.email.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.activity.hints.HintClickListener;
import com.velnenor.email.activity.hints.Hints;

public abstract class HintViewContentBinding extends ViewDataBinding {
  @NonNull
  public final TextView titleView;
  @NonNull
  public final Button primaryButton;
  @NonNull
  public final Button secondaryButton;
  @NonNull
  public final TextView descriptionView;
  /**
   * Read by the subclass both when the texts are rebound and when a button is clicked, so it may
   * still be null at either point.
   */
  @Bindable
  protected Hints.HintItemModel mHintItem;

  @Bindable
  protected HintClickListener mClickListener;

  protected HintViewContentBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
      , TextView titleView, Button primaryButton, Button secondaryButton, TextView descriptionView
      ) {
    super(bindingComponent, root, localFieldCount);
    this.titleView = titleView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.descriptionView = descriptionView;
  }
  /**
   * The implementation stores the model and marks all four texts for the next rebind pass.
   */
  public abstract void setHintItem(@Nullable Hints.HintItemModel hintItem);

  public abstract void setClickListener(@Nullable HintClickListener clickListener);

  @NonNull
  public static HintViewContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.a());
  }
  /**
   * The result is cast without a check, so this layout must yield a HintViewContentBinding.
   */
  @NonNull
  public static HintViewContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
    return (HintViewContentBinding)DataBindingUtil.a(inflater, R.layout.hint_view_content, root, attachToRoot, bindingComponent);
  }
}
