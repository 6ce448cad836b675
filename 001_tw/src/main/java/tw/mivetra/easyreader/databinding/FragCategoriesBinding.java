/*
 * Exposes the views of the frag_categories layout as typed fields and keeps the view model that
 * the generated subclass renders into them. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with R.layout.frag_categories. The overloads without a component
 * fill in DataBindingUtil's default one, and the root-less forms inflate detached. bind wraps a
 * view already inflated from the layout instead of creating one. Any object returned is a concrete
 * subclass, which implements setViewModel.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.sites.CategoriesFragVM;

/** Generated binding of R.layout.frag_categories. */
public abstract class FragCategoriesBinding extends ViewDataBinding {
  @NonNull
  public final TextView nameView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @Bindable
  protected CategoriesFragVM mViewModel;

  protected FragCategoriesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView nameView,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nameView = nameView;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
  }

  /**
   * Implemented by the generated subclass, which also marks the views dirty and schedules a
   * rebind.
   */
  public abstract void setViewModel(@Nullable CategoriesFragVM viewModel);

  @Nullable
  public CategoriesFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragCategoriesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates to the four-argument form with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragCategoriesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragCategoriesBinding>inflateInternal(inflater, R.layout.frag_categories, root, attachToRoot, component);
  }

  @NonNull
  public static FragCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragCategoriesBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller must add the root view itself, for
    // example by returning it from a fragment's onCreateView.
    return ViewDataBinding.<FragCategoriesBinding>inflateInternal(inflater, R.layout.frag_categories, null, false, component);
  }

  public static FragCategoriesBinding bind(@NonNull View view) {
    // The generic result of DataBindingUtil.bind is inferred as this binding type.
    return DataBindingUtil.bind(view);
  }
}
