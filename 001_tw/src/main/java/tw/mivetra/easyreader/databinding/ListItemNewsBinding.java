/*
 * Declares the news list row's typed views (summary, time and title) and its two variables, a
 * NewsFragVM and a MyNews, which the subclass sets and binds; it also inflates the row from
 * R.layout.list_item_news.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.models.MyNews;
import tw.mivetra.easyreader.ui.NewsFragVM;

public abstract class ListItemNewsBinding extends ViewDataBinding {
  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  /**
   * Both variables are written only through the abstract setters, which also mark the binding
   * dirty.
   */
  protected NewsFragVM mViewModel;

  protected MyNews mNews;

  protected ListItemNewsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView summary, TextView time, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.summary = summary;
    this.time = time;
    this.title = title;
  }

  /**
   * Takes effect on the next binding pass, as do both setters.
   */
  public abstract void setViewModel(@Nullable NewsFragVM viewModel);

  public abstract void setNews(@Nullable MyNews news);

  @NonNull
  public static ListItemNewsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot) {
    // Passes the default component, which may be null, to the overload below.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  public static ListItemNewsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout and returns its binding cast to this type.
    return ViewDataBinding.<ListItemNewsBinding>inflateInternal(inflater, R.layout.list_item_news, root, attachToRoot, component);
  }
}
