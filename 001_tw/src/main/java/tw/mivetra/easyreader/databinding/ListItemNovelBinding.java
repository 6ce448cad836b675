/*
 * Abstract data-binding holder for a novel list row. It holds final references to the cover and
 * more-options images and to the category, intro, author, tag, update and title text views, plus
 * two binding variables: a Novel and a Boolean favorite flag. The setters are abstract, for a
 * concrete subclass to fill in, and the getters return the m-prefixed protected fields. Instances
 * come from inflate with R.layout.list_item_novel, or from bind.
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
import tw.mivetra.easyreader.dao.Novel;

/** Generated binding of R.layout.list_item_novel. */
public abstract class ListItemNovelBinding extends ViewDataBinding {
  @NonNull
  public final TextView categoryView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final ImageView moreOptions;

  @NonNull
  public final TextView introView;

  @NonNull
  public final TextView authorView;

  @NonNull
  public final TextView tagView;

  @NonNull
  public final TextView updateView;

  @NonNull
  public final TextView title;

  @Bindable
  protected Boolean mFavorite;

  @Bindable
  protected Novel mNovel;

  /**
   * The last parameter is named nameView but is stored in the field title, so subclasses pass the
   * title view in that position.
   */
  protected ListItemNovelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView categoryView,
      ImageView cover,
      ImageView moreOptions,
      TextView introView,
      TextView authorView,
      TextView tagView,
      TextView updateView,
      TextView nameView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.categoryView = categoryView;
    this.cover = cover;
    this.moreOptions = moreOptions;
    this.introView = introView;
    this.authorView = authorView;
    this.tagView = tagView;
    this.updateView = updateView;
    this.title = nameView;
  }

  /**
   * The flag is read back through getFavorite, which returns mFavorite. The setter and getter
   * names differ, so search for both when tracing the flag.
   */
  public abstract void setFavorited(@Nullable Boolean favorite);

  @Nullable
  public Boolean getFavorite() {
    return mFavorite;
  }

  public abstract void setNovel(@Nullable Novel novel);

  /**
   * Null until a subclass stores a Novel in mNovel.
   */
  @Nullable
  public Novel getNovel() {
    return mNovel;
  }

  @NonNull
  public static ListItemNovelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ListItemNovelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListItemNovelBinding>inflateInternal(inflater, R.layout.list_item_novel, root, attachToRoot, component);
  }

  @NonNull
  public static ListItemNovelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /** Takes the DataBindingComponent as an Object. */
  @NonNull
  public static ListItemNovelBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // With a null parent and no attach, the row gets no container layout parameters until it is
    // added to a parent.
    return ViewDataBinding.<ListItemNovelBinding>inflateInternal(inflater, R.layout.list_item_novel, null, false, component);
  }

  public static ListItemNovelBinding bind(@NonNull View view) {
    // Cast to ListItemNovelBinding on return; a view from another layout throws
    // ClassCastException.
    return DataBindingUtil.bind(view);
  }
}
