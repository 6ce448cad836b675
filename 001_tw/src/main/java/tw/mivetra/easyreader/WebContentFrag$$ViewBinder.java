package tw.mivetra.easyreader;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

/**
 * Every view is required, so a layout without one of these ids fails at bind time instead of
 * leaving a null field.
 */
public class WebContentFrag$$ViewBinder<T extends WebContentFrag> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview_container, "field 'mContainer'");
    target.mContainer = finder.castView(view, R.id.webview_container, "field 'mContainer'");
    view = finder.findRequiredView(source, R.id.webview, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webview, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    // mProgress is declared as a plain View, so no cast is needed.
    target.mProgress = view;
    view = finder.findRequiredView(source, R.id.horizontal_progress, "field 'mWebProgress'");
    target.mWebProgress = finder.castView(view, R.id.horizontal_progress, "field 'mWebProgress'");
  }

  /**
   * After unbinding all view fields are null, which is why the fragment null-checks mWebView.
   */
  @Override public void unbind(T target) {
    target.mContainer = null;
    target.mWebView = null;
    target.mProgress = null;
    target.mWebProgress = null;
  }
}
