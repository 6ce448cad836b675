/*
 * Holds typed references into R.layout.fragment_favs. inflate creates the view tree and bind
 * resolves the root plus seven children, so the instance is only built once all seven are found. A
 * missing child raises NullPointerException naming its resource, and a non-LinearLayout root
 * raises ClassCastException. Callers then use the public final fields instead of calling
 * findViewById.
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

public final class FragmentFavsBinding {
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

  private FragmentFavsBinding(@NonNull LinearLayout rootView, @NonNull Button button,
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
  public static FragmentFavsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; adding the root to it is a separate step. That
    // step requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_favs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first records its ID in id, so the shared failure path below can report exactly
    // which view is absent. Checks run button, msg, msg_panel, progress, recycler_view,
    // refresh_layout, textview_sort_order_info. Only the first missing view is reported.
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

      return new FragmentFavsBinding((LinearLayout) rootView, button, msg, msgPanel, progress,
          recyclerView, refreshLayout, sortOrderInfo);
    }
    // The resource name, such as package:id/msg, is appended to the message so a broken layout is
    // easy to locate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
