/*
 * Declares the text-chapter list row's typed views (icon, statusView and title) and its two
 * variables, a PagedTxtChaptersFragVM and a PagedTxtChapter, which a subclass sets and binds; it
 * also inflates the row from R.layout.list_item_txt_chapter.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.PagedTxtChapter;
import tw.mivetra.easyreader.ui.novel.PagedTxtChaptersFragVM;

public abstract class ListItemTxtChapterBinding extends ViewDataBinding {
  @NonNull
  public final ImageView icon;

  /**
   * statusView is typed only as View, so only generic View operations are available on it without
   * a cast.
   */
  @NonNull
  public final View statusView;

  @NonNull
  public final TextView title;

  /**
   * Both variables are protected, so they are written through the abstract setters, which the
   * subclass implements.
   */
  protected PagedTxtChaptersFragVM mViewModel;

  protected PagedTxtChapter mChapter;

  /**
   * _localFieldCount is the number of observed data slots the subclass needs.
   */
  protected ListItemTxtChapterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView icon, View statusView, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.statusView = statusView;
    this.title = title;
  }

  public abstract void setViewModel(@Nullable PagedTxtChaptersFragVM viewModel);

  public abstract void setChapter(@Nullable PagedTxtChapter chapter);

  @NonNull
  public static ListItemTxtChapterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot) {
    // Falls back to the default DataBindingComponent, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  public static ListItemTxtChapterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout and returns its binding cast to this type.
    return ViewDataBinding.<ListItemTxtChapterBinding>inflateInternal(inflater, R.layout.list_item_txt_chapter, root, attachToRoot, component);
  }
}
