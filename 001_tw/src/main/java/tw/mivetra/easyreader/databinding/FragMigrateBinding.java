/*
 * Gives typed access to the migrate screen's layout and keeps one MigrateFragVM reference for a
 * subclass to bind against. The static inflate and bind methods create an instance or attach one
 * to an existing view. The two- and three-argument inflate calls fall back to DataBindingUtil's
 * default component, so every inflate ends in inflateInternal with R.layout.frag_migrate.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.migrate.MigrateFragVM;

/** Generated binding of R.layout.frag_migrate. */
public abstract class FragMigrateBinding extends ViewDataBinding {
  @Bindable
  protected MigrateFragVM mViewModel;

  protected FragMigrateBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * FragMigrateBindingImpl stores the model, sets its dirty bit and requests a rebind. A null
   * model is allowed and leaves the message text empty.
   */
  public abstract void setViewModel(@Nullable MigrateFragVM viewModel);

  @Nullable
  public MigrateFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragMigrateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragMigrateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragMigrateBinding>inflateInternal(inflater, R.layout.frag_migrate, root, attachToRoot, component);
  }

  @NonNull
  public static FragMigrateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragMigrateBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<FragMigrateBinding>inflateInternal(inflater, R.layout.frag_migrate, null, false, component);
  }

  /**
   * Returns the binding already attached to the view, or creates one for it through
   * DataBindingUtil.
   */
  public static FragMigrateBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
