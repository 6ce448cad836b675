/*
 * Binds R.layout.fragment_novelsearchall, a search screen rooted in a SwipeRefreshLayout. bind
 * resolves layout_search_panel, msg, progress, recycler_view and searchview_search_field by ID. It
 * takes the refresh layout from the root itself. A missing view stops binding with a
 * NullPointerException naming it, and a root of another type fails with ClassCastException.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;

public final class FragmentNovelsearchallBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final LinearLayout layoutSearchPanel;

  @NonNull
  public final TextView msg;

  @NonNull
  public final ContentLoadingProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Same object as rootView. It is taken from the root by a cast, so there is no ID lookup for it.
   */
  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final SearchView searchField;

  private FragmentNovelsearchallBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull LinearLayout layoutSearchPanel, @NonNull TextView msg,
      @NonNull ContentLoadingProgressBar progress, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull SearchView searchField) {
    this.rootView = rootView;
    this.layoutSearchPanel = layoutSearchPanel;
    this.msg = msg;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.searchField = searchField;
  }

  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNovelsearchallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout root for bind. The optional addView below requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_novelsearchall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNovelsearchallBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search so the failure path can name the missing view. Lookups
    // stop at the first absent one.
    missingId: {
      id = R.id.layout_search_panel;
      LinearLayout layoutSearchPanel = rootView.findViewById(id);
      if (layoutSearchPanel == null) {
        break missingId;
      }

      id = R.id.msg;
      TextView msg = rootView.findViewById(id);
      if (msg == null) {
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

      // The root view itself is the refresh layout
      SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView;

      // id is set again here because the cast just above leaves it holding recycler_view's ID.
      id = R.id.searchview_search_field;
      SearchView searchField = rootView.findViewById(id);
      if (searchField == null) {
        break missingId;
      }

      return new FragmentNovelsearchallBinding((SwipeRefreshLayout) rootView, layoutSearchPanel, msg,
          progress, recyclerView, refreshLayout, searchField);
    }
    // The numeric ID is resolved to its resource name, for example package:id/progress, and
    // reported in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
