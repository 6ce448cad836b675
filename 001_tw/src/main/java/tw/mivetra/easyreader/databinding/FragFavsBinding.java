/*
 * Gives typed access to the frag_favs layout's guideline, list and pull-to-refresh views, plus the
 * view model that the generated subclass reads for the message and progress views. All inflate
 * overloads end in ViewDataBinding.inflateInternal with R.layout.frag_favs, and those without a
 * component pass DataBindingUtil's default. bind wraps a view that was inflated earlier.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.mynovels.FavsFragVM;

/** Generated binding of R.layout.frag_favs. */
public abstract class FragFavsBinding extends ViewDataBinding {
  /**
   * Captured by id; no binding pass writes to it.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  /**
   * Read once per binding pass and replaced through setViewModel, which the subclass pairs with a
   * rebind request.
   */
  @Bindable
  protected FavsFragVM mViewModel;

  protected FragFavsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Guideline guideline,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.guideline = guideline;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
  }

  public abstract void setViewModel(@Nullable FavsFragVM viewModel);

  @Nullable
  public FavsFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragFavsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragFavsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragFavsBinding>inflateInternal(inflater, R.layout.frag_favs, root, attachToRoot, component);
  }

  @NonNull
  public static FragFavsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragFavsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates detached, with no parent, so the caller must place the root.
    return ViewDataBinding.<FragFavsBinding>inflateInternal(inflater, R.layout.frag_favs, null, false, component);
  }

  public static FragFavsBinding bind(@NonNull View view) {
    // The generic result of DataBindingUtil.bind is inferred as this binding type.
    return DataBindingUtil.bind(view);
  }
}
