/*
 * Binds R.layout.fragment_recentreading, whose root is a SwipeRefreshLayout serving as the
 * swipe-refresh view. bind finds msg, progress and recycler_view by ID and reuses the cast root
 * for swipeRefresh. Any absent child makes bind throw NullPointerException naming it, and an
 * instance exists only when all three are present.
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

public final class FragmentRecentreadingBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView msg;

  @NonNull
  public final ContentLoadingProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Identical to rootView, because bind assigns it from a cast of the root rather than an ID
   * search.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private FragmentRecentreadingBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView msg,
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
  public static FragmentRecentreadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation. When attachToParent is true, parent
    // must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_recentreading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecentreadingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first. Checks run msg, progress, recycler_view, and the
    // first failure jumps out to the exception.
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

      // rootView is cast twice here and once above, and all casts yield the same object. A
      // non-SwipeRefreshLayout root throws ClassCastException at the first cast.
      return new FragmentRecentreadingBinding((SwipeRefreshLayout) rootView, msg, progress,
          recyclerView, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
