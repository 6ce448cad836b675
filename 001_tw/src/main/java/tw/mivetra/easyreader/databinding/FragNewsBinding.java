/*
 * Gives typed access to the news layout. The loading indicator, list, pull-to-refresh container
 * and status text are final fields set once in the constructor, and a NewsFragVM reference is kept
 * for a subclass to bind. All inflate overloads end in inflateInternal with R.layout.frag_news,
 * and those without a component use DataBindingUtil's default. bind attaches to a view that is
 * already inflated.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.NewsFragVM;

/** Generated binding of R.layout.frag_news. */
public abstract class FragNewsBinding extends ViewDataBinding {
  /**
   * A ContentLoadingProgressBar, whose show() and hide() enforce a minimum delay before showing
   * and a minimum time on screen, so quick loads do not flash it.
   */
  @NonNull
  public final ContentLoadingProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final TextView textStatus;

  @Bindable
  protected NewsFragVM mViewModel;

  /**
   * _localFieldCount is the number of observable slots the subclass tracks. The four views arrive
   * already found, in this order.
   */
  protected FragNewsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ContentLoadingProgressBar progressBar,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout,
      TextView textStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.textStatus = textStatus;
  }

  public abstract void setViewModel(@Nullable NewsFragVM viewModel);

  @Nullable
  public NewsFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragNewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragNewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragNewsBinding>inflateInternal(inflater, R.layout.frag_news, root, attachToRoot, component);
  }

  @NonNull
  public static FragNewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragNewsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Not attached to any parent, so the caller places the root view where it is needed.
    return ViewDataBinding.<FragNewsBinding>inflateInternal(inflater, R.layout.frag_news, null, false, component);
  }

  /**
   * Returns the binding for an inflated frag_news root, or creates one if the view has none yet.
   */
  public static FragNewsBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
