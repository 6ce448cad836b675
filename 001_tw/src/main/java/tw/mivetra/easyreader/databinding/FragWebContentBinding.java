/*
 * Holds the views of the frag_web_content layout, including a nested IncludeProgressLoadingBinding
 * for the included loading layout, and gives the same inflate and bind entry points as the other
 * bindings. No variable is declared, so apart from the nested binding nothing here is bound to
 * data; the final fields are set once by the protected constructor.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.ui.widget.MyWebView;

/** Generated binding of R.layout.frag_web_content. */
public abstract class FragWebContentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout contentContainer;

  /**
   * Nested binding for the included loading layout; the subclass passes invalidation, pending
   * checks, the lifecycle owner and each binding pass on to it.
   */
  @NonNull
  public final IncludeProgressLoadingBinding loadingLayout;

  @NonNull
  public final View overlayView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final MyWebView webView;

  /**
   * Arguments come in field order, not bindings-array order; the subclass picks each one from its
   * array index.
   */
  protected FragWebContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout contentContainer,
      IncludeProgressLoadingBinding loadingLayout,
      View overlayView,
      SwipeRefreshLayout refreshLayout,
      MyWebView webView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentContainer = contentContainer;
    this.loadingLayout = loadingLayout;
    this.overlayView = overlayView;
    this.refreshLayout = refreshLayout;
    this.webView = webView;
  }

  @NonNull
  public static FragWebContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the default DataBindingComponent from DataBindingUtil, which is null unless one was
    // set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragWebContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated layout is added to root, as with LayoutInflater.
    return ViewDataBinding.<FragWebContentBinding>inflateInternal(inflater, R.layout.frag_web_content, root, attachToRoot, component);
  }

  @NonNull
  public static FragWebContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static FragWebContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent and without attaching; the caller adds the root view itself.
    return ViewDataBinding.<FragWebContentBinding>inflateInternal(inflater, R.layout.frag_web_content, null, false, component);
  }

  public static FragWebContentBinding bind(@NonNull View view) {
    // view must be the root of a frag_web_content layout; an existing binding tagged on it is
    // returned.
    return DataBindingUtil.bind(view);
  }
}
