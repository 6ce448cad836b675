/*
 * Holds the views for the novel list screen (the list, the pull-to-refresh container and the
 * status text) and the NovelListFragVM slot that a subclass fills through setViewModel. The
 * constructor stores views the subclass has already found; the root layout and progress bar are
 * kept privately by that subclass instead.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.ui.sites.NovelListFragVM;

public abstract class FragNovelListBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final TextView textStatus;

  protected NovelListFragVM mViewModel;

  protected FragNovelListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, TextView textStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.textStatus = textStatus;
  }

  public abstract void setViewModel(@Nullable NovelListFragVM viewModel);
}
