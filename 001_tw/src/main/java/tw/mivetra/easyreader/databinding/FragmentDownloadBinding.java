/*
 * Binds the download screen's layout to typed view references. inflate builds the tree from
 * R.layout.fragment_download and passes its root to bind. bind looks up seven children by ID and
 * stops at the first one that is absent. The resulting object keeps the root and those children in
 * final fields, so callers read views directly instead of searching for them.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;

public final class FragmentDownloadBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView msg;

  @NonNull
  public final LinearLayout msgPanel;

  @NonNull
  public final ContentLoadingProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final TextView sortOrderInfo;

  private FragmentDownloadBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull TextView msg, @NonNull LinearLayout msgPanel,
      @NonNull ContentLoadingProgressBar progress, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull TextView sortOrderInfo) {
    this.rootView = rootView;
    this.button = button;
    this.msg = msg;
    this.msgPanel = msgPanel;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.sortOrderInfo = sortOrderInfo;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater apply the parent's layout params
    // but still return the layout root, which bind needs. The add happens separately, so parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the constructor and lands on the error path. id is
    // assigned before each search, so after a break it holds the first missing view's ID. The
    // order is button, msg, msg_panel, progress, recycler_view, refresh_layout, then
    // textview_sort_order_info.
    missingId: {
      id = R.id.button;
      Button button = rootView.findViewById(id);
      if (button == null) {
        break missingId;
      }

      id = R.id.msg;
      TextView msg = rootView.findViewById(id);
      if (msg == null) {
        break missingId;
      }

      id = R.id.msg_panel;
      LinearLayout msgPanel = rootView.findViewById(id);
      if (msgPanel == null) {
        break missingId;
      }

      id = R.id.progress;
      ContentLoadingProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = rootView.findViewById(id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.textview_sort_order_info;
      TextView sortOrderInfo = rootView.findViewById(id);
      if (sortOrderInfo == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new FragmentDownloadBinding((LinearLayout) rootView, button, msg, msgPanel, progress,
          recyclerView, refreshLayout, sortOrderInfo);
    }
    // getResourceName turns the numeric ID into a readable name of the form package:id/progress
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
