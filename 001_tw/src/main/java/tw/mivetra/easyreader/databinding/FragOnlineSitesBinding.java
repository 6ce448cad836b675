/*
 * Holds the view references for the online sites screen (a button, progress bar, list,
 * pull-to-refresh container and status text) plus the OnlineSitesVM slot set through setViewModel,
 * which a subclass implements to push view-model values into these views. Each view field is final
 * and assigned once in the constructor from views the subclass has already located.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.ui.sites.OnlineSitesVM;

public abstract class FragOnlineSitesBinding extends ViewDataBinding {
  @NonNull
  public final Button button;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final TextView textStatus;

  protected OnlineSitesVM mViewModel;

  protected FragOnlineSitesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button button, ContentLoadingProgressBar progressBar, RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout, TextView textStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.textStatus = textStatus;
  }

  public abstract void setViewModel(@Nullable OnlineSitesVM viewModel);
}
