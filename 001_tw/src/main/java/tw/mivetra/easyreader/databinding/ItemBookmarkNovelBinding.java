/*
 * Declares the view handles and bindable variables for a bookmark list row, and leaves the
 * variable setters abstract for a subclass to implement. Callers inflate the item_bookmark_novel
 * layout through a static inflate method, then set bookmark, label and viewModel. The subclass
 * turns each set into a rebind. The nine view fields are assigned once in the constructor and are
 * final. The three m-prefixed variables are read both when views are refreshed and when a click is
 * handled.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.BookmarkData;
import tw.mivetra.easyreader.ui.mynovels.BookmarksFragVM;

public abstract class ItemBookmarkNovelBinding extends ViewDataBinding {
  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final ImageView favIcon;

  @NonNull
  public final ImageView noteIcon;

  @NonNull
  public final LinearLayout llMain;

  @NonNull
  public final ImageView moreButton;

  /**
   * The current row data, read by the subclass at bind time and again when a tap fires, so a
   * recycled row acts on whichever bookmark was set last.
   */
  @Bindable
  protected BookmarkData mBookmark;

  @Bindable
  protected String mLabel;

  @Bindable
  protected BookmarksFragVM mViewModel;

  @NonNull
  public final TextView labelView;

  @NonNull
  public final TextView tagView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView urlView;

  /**
   * The subclass must pass the views in exactly this order; _localFieldCount is the number of
   * LiveData slots the subclass may observe.
   */
  protected ItemBookmarkNovelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView coverImage, ImageView favIcon, ImageView noteIcon, LinearLayout llMain,
      ImageView moreButton, TextView labelView, TextView tagView, TextView titleView,
      TextView urlView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.coverImage = coverImage;
    this.favIcon = favIcon;
    this.noteIcon = noteIcon;
    this.llMain = llMain;
    this.moreButton = moreButton;
    this.labelView = labelView;
    this.tagView = tagView;
    this.titleView = titleView;
    this.urlView = urlView;
  }

  public abstract void setBookmark(@Nullable BookmarkData bookmark);

  public abstract void setLabel(@Nullable String label);

  public abstract void setViewModel(@Nullable BookmarksFragVM viewModel);

  /**
   * Uses the default binding component; call the four-argument overload to supply a different
   * component.
   */
  @NonNull
  public static ItemBookmarkNovelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ItemBookmarkNovelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemBookmarkNovelBinding>inflateInternal(inflater, R.layout.item_bookmark_novel, root, attachToRoot, component
        );
  }
}
