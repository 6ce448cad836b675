/*
 * Gives typed access to the my-download layout. Its progress bar, list and pull-to-refresh
 * container are final fields filled once by the constructor, and a MyDownloadFragVM slot is kept
 * for a subclass to bind. Every inflate overload ends in inflateInternal with
 * R.layout.frag_my_download. The overloads without a component pass DataBindingUtil's default one,
 * and bind attaches to a view that is already inflated.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.mynovels.MyDownloadFragVM;

/** Generated binding of R.layout.frag_my_download. */
public abstract class FragMyDownloadBinding extends ViewDataBinding {
  /**
   * FragMyDownloadBindingImpl sets its visibility from the model's loading value.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @Bindable
  protected MyDownloadFragVM mViewModel;

  /**
   * The three views come from positions 1 to 3 of the array that the subclass builds with
   * mapBindings. The int is the number of LiveData slots the subclass observes.
   */
  protected FragMyDownloadBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar progressBar,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
  }

  public abstract void setViewModel(@Nullable MyDownloadFragVM viewModel);

  @Nullable
  public MyDownloadFragVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragMyDownloadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragMyDownloadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragMyDownloadBinding>inflateInternal(inflater, R.layout.frag_my_download, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the root is not attached and is laid out only once the caller
   * adds it somewhere.
   */
  @NonNull
  public static FragMyDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragMyDownloadBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<FragMyDownloadBinding>inflateInternal(inflater, R.layout.frag_my_download, null, false, component);
  }

  public static FragMyDownloadBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
