/*
 * Binds R.layout.fragment_web_content, whose root is a ConstraintLayout holding a WebView inside
 * refresh and container layouts. bind first finds the included progress-loading layout and wraps
 * it in its own IncludeProgressLoadingBinding. It then looks up layout_webview_container,
 * progress, refresh_layout and webview by ID. A missing view raises NullPointerException naming
 * it, and the instance is built only once all five references are found.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;

public final class FragmentWebContentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Nested binding for the included layout, giving access to that layout's own views through one
   * field.
   */
  @NonNull
  public final IncludeProgressLoadingBinding progressLoading;

  @NonNull
  public final RelativeLayout layoutWebviewContainer;

  @NonNull
  public final ContentLoadingProgressBar progress;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final WebView webView;

  private FragmentWebContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull IncludeProgressLoadingBinding progressLoading,
      @NonNull RelativeLayout layoutWebviewContainer, @NonNull ContentLoadingProgressBar progress,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull WebView webView) {
    this.rootView = rootView;
    this.progressLoading = progressLoading;
    this.layoutWebviewContainer = layoutWebviewContainer;
    this.progress = progress;
    this.refreshLayout = refreshLayout;
    this.webView = webView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that bind receives the ConstraintLayout root. A null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_web_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The include's root is found by the include ID and then handed to
      // IncludeProgressLoadingBinding.bind. That nested bind runs before the remaining lookups
      // here, so its failures surface first.
      id = R.id.include_progress_loading;
      View includeProgressLoading = rootView.findViewById(id);
      if (includeProgressLoading == null) {
        break missingId;
      }
      IncludeProgressLoadingBinding binding_includeProgressLoading = IncludeProgressLoadingBinding.bind(includeProgressLoading);

      // id must be reassigned here because the nested bind above did not change it. Checks
      // continue with layout_webview_container, progress, refresh_layout, then webview.
      id = R.id.layout_webview_container;
      RelativeLayout layoutWebviewContainer = rootView.findViewById(id);
      if (layoutWebviewContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ContentLoadingProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = rootView.findViewById(id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here.
      return new FragmentWebContentBinding((ConstraintLayout) rootView,
          binding_includeProgressLoading, layoutWebviewContainer, progress, refreshLayout, webView);
    }
    // Converts the recorded ID to a resource name such as package:id/webview for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
