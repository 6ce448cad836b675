/*
 * Gives typed access to the recent-reading layout. The list and its pull-to-refresh container are
 * final fields, and a RecentReadingFragVM is kept under the variable name vm, with the abstract
 * setVm left for a subclass to implement. Inflate overloads without a component use
 * DataBindingUtil's default, and all of them end in inflateInternal with
 * R.layout.frag_recent_reading. bind attaches to a view that is already inflated.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.main.RecentReadingFragVM;

/** Generated binding of R.layout.frag_recent_reading. */
public abstract class FragRecentReadingBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @Bindable
  protected RecentReadingFragVM mVm;

  /**
   * _localFieldCount is the number of observable slots the subclass tracks. The two views are
   * passed in already found.
   */
  protected FragRecentReadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
  }

  public abstract void setVm(@Nullable RecentReadingFragVM vm);

  @Nullable
  public RecentReadingFragVM getVm() {
    // Returns the stored model as it is, which is null if nothing has been assigned to mVm.
    return mVm;
  }

  @NonNull
  public static FragRecentReadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragRecentReadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragRecentReadingBinding>inflateInternal(inflater, R.layout.frag_recent_reading, root, attachToRoot, component);
  }

  @NonNull
  public static FragRecentReadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragRecentReadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and without attaching, so placing the root is left to the caller.
    return ViewDataBinding.<FragRecentReadingBinding>inflateInternal(inflater, R.layout.frag_recent_reading, null, false, component);
  }

  /**
   * Returns the existing binding of an inflated frag_recent_reading root, or creates one.
   */
  public static FragRecentReadingBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
