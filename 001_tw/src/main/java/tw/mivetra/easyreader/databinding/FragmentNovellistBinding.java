/*
 * Binds R.layout.fragment_novellist, whose root is a SwipeRefreshLayout. bind searches for msg,
 * progress and recycler_view by ID. It uses the root itself as the swipe-refresh view, so rootView
 * and swipeRefresh refer to one object. A missing child raises NullPointerException with its
 * resource name, and a root of another type raises ClassCastException.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;

public final class FragmentNovellistBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView msg;

  @NonNull
  public final ContentLoadingProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Holds the same object as rootView. It is taken by casting the root, not by an ID lookup.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private FragmentNovellistBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView msg,
      @NonNull ContentLoadingProgressBar progress, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.msg = msg;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
  }

  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNovellistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout root itself. Any attaching is done
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_novellist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNovellistBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run msg, progress, then recycler_view. id is updated before each one so that the
    // error path reports the first view not found.
    missingId: {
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

      // The root view itself is the swipe refresh layout
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      // The root and swipeRefresh come from the same cast of rootView. A root that is not a
      // SwipeRefreshLayout already fails at that cast with ClassCastException.
      return new FragmentNovellistBinding((SwipeRefreshLayout) rootView, msg, progress, recyclerView,
          swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
