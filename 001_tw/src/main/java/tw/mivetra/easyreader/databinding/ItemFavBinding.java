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
import tw.mivetra.easyreader.data.FavNote;
import tw.mivetra.easyreader.ui.mynovels.FavsFragVM;

/**
 * Binding for the favourites row. tvFav is the binding of an included layout, not a view.
 */
public abstract class ItemFavBinding extends ViewDataBinding {
  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final IncludeFavoriteBinding tvFav;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final LinearLayout tvRoot;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTag;

  @NonNull
  public final TextView tvUpd;

  @NonNull
  public final ImageView vMenu;

  @Bindable
  protected FavNote mFavNote;

  @Bindable
  protected String mTitle;

  @Bindable
  protected String mSubtitle;

  @Bindable
  protected String mUrl;

  @Bindable
  protected FavsFragVM mViewModel;

  /**
   * Views are passed in layout order. tvFav is the binding of the included layout.
   */
  protected ItemFavBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView cover, IncludeFavoriteBinding tvFav, LinearLayout tvRoot, ImageView vMenu,
      TextView tvName, TextView tvAuthor, TextView tvTag, TextView tvStatus, TextView tvUpd,
      TextView tvCount) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cover = cover;
    this.tvAuthor = tvAuthor;
    this.tvCount = tvCount;
    this.tvFav = tvFav;
    this.tvName = tvName;
    this.tvRoot = tvRoot;
    this.tvStatus = tvStatus;
    this.tvTag = tvTag;
    this.tvUpd = tvUpd;
    this.vMenu = vMenu;
  }

  public abstract void setFavNote(@Nullable FavNote favNote);

  /**
   * Only favNote and viewModel have getters. title, subtitle and url can only be set.
   */
  @Nullable
  public FavNote getFavNote() {
    return mFavNote;
  }

  public abstract void setTitle(@Nullable String title);

  public abstract void setSubtitle(@Nullable String subtitle);

  public abstract void setUrl(@Nullable String url);

  public abstract void setViewModel(@Nullable FavsFragVM viewModel);

  @Nullable
  public FavsFragVM getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default binding component.
   */
  @NonNull
  public static ItemFavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates item_fav. When attachToRoot is true, the row is added to root as well as returned.
   */
  @NonNull
  public static ItemFavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemFavBinding>inflateInternal(inflater, R.layout.item_fav, root, attachToRoot, component
        );
  }
}
