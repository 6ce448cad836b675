/*
 * Abstract data-binding holder for a favorite list row. It holds final non-null references to the
 * row's cover, more-options image and text views, plus five binding variables: the Favorite
 * itself, highlight and selection flags, an integer mode and a query string. The setters are
 * abstract and the getters only return the protected fields, so values go in through a concrete
 * subclass and come out through these getters. Rows are made through the inflate overloads with
 * R.layout.list_item_fav, or by bind.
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
import tw.mivetra.easyreader.data.Favorite;

/** Generated binding of R.layout.list_item_fav. */
public abstract class ListItemFavBinding extends ViewDataBinding {
  @NonNull
  public final TextView authorView;

  @NonNull
  public final ImageView coverView;

  @NonNull
  public final TextView lastChapterView;

  @NonNull
  public final ImageView moreOptions;

  @NonNull
  public final TextView siteNameView;

  @NonNull
  public final TextView modeInfoView;

  @NonNull
  public final TextView tagView;

  @NonNull
  public final TextView aliasView;

  @Bindable
  protected Favorite favorite;

  /**
   * The flags and the mode are boxed, so each can be null as well as a value; null is their state
   * before any setter runs.
   */
  @Bindable
  protected Boolean highlighted;

  @Bindable
  protected Integer mode;

  @Bindable
  protected String query;

  @Bindable
  protected Boolean selected;

  protected ListItemFavBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView authorView,
      ImageView coverView,
      TextView lastChapterView,
      ImageView moreOptions,
      TextView siteNameView,
      TextView modeInfoView,
      TextView tagView,
      TextView aliasView) {
    // The view arguments are stored one per field in the order given; ViewDataBinding keeps the
    // root and the component.
    super(_bindingComponent, _root, _localFieldCount);
    this.authorView = authorView;
    this.coverView = coverView;
    this.lastChapterView = lastChapterView;
    this.moreOptions = moreOptions;
    this.siteNameView = siteNameView;
    this.modeInfoView = modeInfoView;
    this.tagView = tagView;
    this.aliasView = aliasView;
  }

  public abstract void setFavorite(@Nullable Favorite favorite);

  @Nullable
  public Favorite getFavorite() {
    return favorite;
  }

  public abstract void setHighlighted(@Nullable Boolean highlighted);

  @Nullable
  public Boolean getHighlighted() {
    return highlighted;
  }

  /**
   * setMode takes an Integer rather than an int, so a caller may pass null.
   */
  public abstract void setMode(@Nullable Integer mode);

  @Nullable
  public Integer getMode() {
    return mode;
  }

  public abstract void setQuery(@Nullable String query);

  @Nullable
  public String getQuery() {
    return query;
  }

  public abstract void setSelected(@Nullable Boolean selected);

  @Nullable
  public Boolean getSelected() {
    return selected;
  }

  @NonNull
  public static ListItemFavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ListItemFavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // Every inflate overload ends here or in the two-argument form. Both hand inflateInternal the
    // same layout id and differ only in parent and attach.
    return ViewDataBinding.<ListItemFavBinding>inflateInternal(inflater, R.layout.list_item_fav, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemFavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ListItemFavBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ListItemFavBinding>inflateInternal(inflater, R.layout.list_item_fav, null, false, component);
  }

  public static ListItemFavBinding bind(@NonNull View view) {
    // Returns the binding cast to ListItemFavBinding; a view from another layout fails that cast
    // with ClassCastException.
    return DataBindingUtil.bind(view);
  }
}
