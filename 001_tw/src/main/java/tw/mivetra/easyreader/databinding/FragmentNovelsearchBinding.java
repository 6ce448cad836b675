/*
 * Binds the search screen from R.layout.fragment_novelsearch, whose root is a SwipeRefreshLayout.
 * bind looks up ten child views by ID and reuses the root as refreshLayout instead of searching
 * for it. Any absent child raises NullPointerException with its resource name. The instance is
 * created only after all lookups succeed, and callers then read the public final fields.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;

public final class FragmentNovelsearchBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final Button buttonBig5;

  @NonNull
  public final Button buttonGbk;

  @NonNull
  public final LinearLayout layoutSearchPanel;

  @NonNull
  public final TextView msg;

  @NonNull
  public final LinearLayout msgPanel;

  @NonNull
  public final ContentLoadingProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Refers to the same object as rootView, because bind obtains it by casting the root.
   */
  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final SearchView searchField;

  @NonNull
  public final Spinner spinnerSearchType;

  private FragmentNovelsearchBinding(@NonNull SwipeRefreshLayout rootView, @NonNull Button button,
      @NonNull Button buttonBig5, @NonNull Button buttonGbk,
      @NonNull LinearLayout layoutSearchPanel, @NonNull TextView msg,
      @NonNull LinearLayout msgPanel, @NonNull ContentLoadingProgressBar progress,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull SearchView searchField, @NonNull Spinner spinnerSearchType) {
    this.rootView = rootView;
    this.button = button;
    this.buttonBig5 = buttonBig5;
    this.buttonGbk = buttonGbk;
    this.layoutSearchPanel = layoutSearchPanel;
    this.msg = msg;
    this.msgPanel = msgPanel;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.searchField = searchField;
    this.spinnerSearchType = spinnerSearchType;
  }

  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNovelsearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the root, not the parent, is passed to bind. A null parent
    // with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_novelsearch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNovelsearchBinding bind(@NonNull View rootView) {
    int id;
    // id is written before every search, so a break leaves it naming the first absent view. The
    // order is button, button_big5, button_gbk, layout_search_panel, msg, msg_panel, progress and
    // recycler_view. After those come the root cast, searview_search_field and
    // spinner_search_type.
    missingId: {
      id = R.id.button;
      Button button = rootView.findViewById(id);
      if (button == null) {
        break missingId;
      }

      id = R.id.button_big5;
      Button buttonBig5 = rootView.findViewById(id);
      if (buttonBig5 == null) {
        break missingId;
      }

      id = R.id.button_gbk;
      Button buttonGbk = rootView.findViewById(id);
      if (buttonGbk == null) {
        break missingId;
      }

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

      // The root view itself is the refresh layout
      SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView;

      // The refresh-layout step above reads no ID and leaves id at recycler_view's value, so id
      // must be reset here before the next lookup. If the root is not a SwipeRefreshLayout, that
      // step throws ClassCastException before this point.
      id = R.id.searview_search_field;
      SearchView searchField = rootView.findViewById(id);
      if (searchField == null) {
        break missingId;
      }

      id = R.id.spinner_search_type;
      Spinner spinnerSearchType = rootView.findViewById(id);
      if (spinnerSearchType == null) {
        break missingId;
      }

      // The root is cast again for the rootView field; it is the same object already stored in
      // refreshLayout.
      return new FragmentNovelsearchBinding((SwipeRefreshLayout) rootView, button, buttonBig5,
          buttonGbk, layoutSearchPanel, msg, msgPanel, progress, recyclerView, refreshLayout,
          searchField, spinnerSearchType);
    }
    // Reached only through a break. It converts the recorded numeric ID to a name like
    // package:id/msg for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
