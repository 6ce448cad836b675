/*
 * Gives typed access to the frag_fav_sites layout: an add button, the list and its pull-to-refresh
 * container. It also holds the view model that the generated subclass reads to drive the status
 * views and the add button's visibility. The inflate overloads all end in
 * ViewDataBinding.inflateInternal with R.layout.frag_fav_sites, and those without a component use
 * DataBindingUtil's default. bind wraps an already inflated view.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.sites.FavSitesVM;

/** Generated binding of R.layout.frag_fav_sites. */
public abstract class FragFavSitesBinding extends ViewDataBinding {
  /**
   * Its visibility is rewritten on every binding pass from the view model's hasQuery value, so
   * setting it directly lasts only until the next pass.
   */
  @NonNull
  public final Button addButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @Bindable
  protected FavSitesVM mViewModel;

  protected FragFavSitesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button addButton,
      RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addButton = addButton;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
  }

  /**
   * The subclass shown marks dirty bit 0 and requests a rebind here.
   */
  public abstract void setViewModel(@Nullable FavSitesVM viewModel);

  @Nullable
  public FavSitesVM getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragFavSitesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragFavSitesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragFavSitesBinding>inflateInternal(inflater, R.layout.frag_fav_sites, root, attachToRoot, component);
  }

  @NonNull
  public static FragFavSitesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragFavSitesBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent and no attachment; the caller adds the root.
    return ViewDataBinding.<FragFavSitesBinding>inflateInternal(inflater, R.layout.frag_fav_sites, null, false, component);
  }

  public static FragFavSitesBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
