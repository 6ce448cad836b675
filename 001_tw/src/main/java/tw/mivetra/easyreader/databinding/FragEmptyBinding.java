/*
 * Typed binding for a layout with no named views and no variables, so it offers only the inflate
 * and bind factories. The inflate overloads all reach ViewDataBinding.inflateInternal with
 * R.layout.frag_empty, filling in DataBindingUtil's default component when none is passed.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;

/** Generated binding of R.layout.frag_empty. */
public abstract class FragEmptyBinding extends ViewDataBinding {
  /**
   * There are no view fields to assign. The local field count is passed through for change
   * tracking, and the subclass shown passes zero.
   */
  protected FragEmptyBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static FragEmptyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragEmptyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragEmptyBinding>inflateInternal(inflater, R.layout.frag_empty, root, attachToRoot, component);
  }

  @NonNull
  public static FragEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragEmptyBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflated without a parent or attachment, which leaves placement to the caller.
    return ViewDataBinding.<FragEmptyBinding>inflateInternal(inflater, R.layout.frag_empty, null, false, component);
  }

  public static FragEmptyBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
