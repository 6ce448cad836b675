/*
 * Abstract data-binding holder for one bookmark list row. Besides final references to the row's
 * text views and its more-options image, it carries two binding variables: the BookmarkData shown
 * and a BookmarksViewModel. Their setters are abstract, so a concrete subclass writes the
 * protected fields, while the getters here only read them back. Rows are made by the inflate
 * overloads, which reach inflateInternal with R.layout.list_item_bookmark, or by bind on an
 * inflated row.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.ui.bookmarks.BookmarksViewModel;

/** Generated binding of R.layout.list_item_bookmark. */
public abstract class ListItemBookmarkBinding extends ViewDataBinding {
  @NonNull
  public final TextView infoView;

  @NonNull
  public final ImageView moreOptions;

  @NonNull
  public final TextView markView;

  @NonNull
  public final TextView siteNameView;

  @NonNull
  public final TextView addedTimeView;

  @NonNull
  public final TextView nameView;

  /**
   * Stays null until a subclass stores a value, so getBookmark returns null on a fresh binding.
   */
  @Bindable
  protected BookmarkData bookmark;

  /**
   * Typed as BookmarksViewModel, so this row can only be given that class or one of its
   * subclasses.
   */
  @Bindable
  protected BookmarksViewModel viewModel;

  protected ListItemBookmarkBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView infoView,
      ImageView moreOptions,
      TextView markView,
      TextView siteNameView,
      TextView addedTimeView,
      TextView nameView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.infoView = infoView;
    this.moreOptions = moreOptions;
    this.markView = markView;
    this.siteNameView = siteNameView;
    this.addedTimeView = addedTimeView;
    this.nameView = nameView;
  }

  /**
   * Accepts null; how the views react to it is left to the subclass implementation.
   */
  public abstract void setBookmark(@Nullable BookmarkData bookmark);

  @Nullable
  public BookmarkData getBookmark() {
    return bookmark;
  }

  public abstract void setViewModel(@Nullable BookmarksViewModel viewModel);

  @Nullable
  public BookmarksViewModel getViewModel() {
    return viewModel;
  }

  @NonNull
  public static ListItemBookmarkBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ListItemBookmarkBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // Passing a root with attachToRoot false gives the row its parent's layout parameters without
    // adding it to that parent.
    return ViewDataBinding.<ListItemBookmarkBinding>inflateInternal(inflater, R.layout.list_item_bookmark, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ListItemBookmarkBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ListItemBookmarkBinding>inflateInternal(inflater, R.layout.list_item_bookmark, null, false, component);
  }

  public static ListItemBookmarkBinding bind(@NonNull View view) {
    // Cast to ListItemBookmarkBinding on return; a view from another layout throws
    // ClassCastException.
    return DataBindingUtil.bind(view);
  }
}
