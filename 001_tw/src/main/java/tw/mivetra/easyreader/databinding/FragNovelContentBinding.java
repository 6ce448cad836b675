/*
 * Declares the view references and the view-model slot for the novel reading screen's binding,
 * leaving the value-to-view wiring to a subclass that implements setViewModel. The constructor
 * only stores views the subclass has already located, so each field is final and set once, before
 * any binding runs.
 */
package tw.mivetra.easyreader.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.ui.novel.BaseNovelContentFragVM;
import tw.mivetra.easyreader.ui.widget.MyWebView;

public abstract class FragNovelContentBinding extends ViewDataBinding {
  @NonNull
  public final ImageView iconBookmark;

  /**
   * This is a child binding for an included layout rather than a plain view; the subclass
   * registers it as contained so its changes reach this binding.
   */
  @NonNull
  public final IncludeProgressLoadingBinding progressLoading;

  @NonNull
  public final LinearLayout layoutChapterContainer;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final TextView textBattery;

  @NonNull
  public final TextView textChapterScrollyPercent;

  @NonNull
  public final TextView textChapterTitle;

  @NonNull
  public final TextView textClock;

  /**
   * webView uses the app's own MyWebView type, while webViewFake is a plain WebView.
   */
  @NonNull
  public final MyWebView webView;

  @NonNull
  public final WebView webViewFake;

  /**
   * Changed only through setViewModel and may be null, in which case the subclass's bound values
   * fall back to defaults.
   */
  protected BaseNovelContentFragVM mViewModel;

  protected FragNovelContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView iconBookmark, IncludeProgressLoadingBinding progressLoading,
      LinearLayout layoutChapterContainer, ConstraintLayout rootLayout,
      SwipeRefreshLayout refreshLayout, TextView textBattery, TextView textChapterScrollyPercent,
      TextView textChapterTitle, TextView textClock, MyWebView webView, WebView webViewFake) {
    // _localFieldCount is the number of observable slots the subclass will register, passed
    // straight on to the base class.
    super(_bindingComponent, _root, _localFieldCount);
    this.iconBookmark = iconBookmark;
    this.progressLoading = progressLoading;
    this.layoutChapterContainer = layoutChapterContainer;
    this.rootLayout = rootLayout;
    this.refreshLayout = refreshLayout;
    this.textBattery = textBattery;
    this.textChapterScrollyPercent = textChapterScrollyPercent;
    this.textChapterTitle = textChapterTitle;
    this.textClock = textClock;
    this.webView = webView;
    this.webViewFake = webViewFake;
  }

  public abstract void setViewModel(@Nullable BaseNovelContentFragVM viewModel);
}
